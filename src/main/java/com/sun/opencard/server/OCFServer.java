/*
 * Static registry that starts and stops OpenCard, gives each registered card service factory and
 * card terminal a numeric index, and issues numbered client and card handles kept in shared
 * tables. initializeOCF must run first, because every lookup by card or terminal name reads the
 * two index tables it fills. Card handles store the card and terminal indexes, and name-based
 * lookups scan those handles for a match. Client/card associations are kept as OCFPair entries in
 * a separate list. A property listener registered when the class loads re-resolves cards held by
 * the fallback factory once a matching ATR property changes.
 */
package com.sun.opencard.server;

import com.sun.opencard.common.OCFConstants;
import com.sun.opencard.common.OCFDebug;
import com.sun.opencard.service.unknowncard.UnknownCardServiceFactory;
import com.sun.opencard.utils.OCFUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import opencard.core.event.CardTerminalEvent;
import opencard.core.service.CardServiceFactory;
import opencard.core.service.CardServiceRegistry;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;

/**
 * The OCFServer maintains various operations for operating on
 * OCFClientHandle objects and OCFCardHandle objects. It also defines the
 * interface with OpenCard.
 */

public class OCFServer {

    /**
     * Next values to hand out; handle numbering starts at 1, so a returned 0 can mean "no handle".
     */
    private static long	curInstance = 1;
    private static long	curClientHandle = 1;
    private static long	curCardHandle = 1;
    
    /**
     * Maps a Long handle value to its OCFClientHandle.
     */
    private static Hashtable        clientHandles = new Hashtable();
    /**
     * Maps a Long handle value to its OCFCardHandle; removeHandle removes entries from it.
     */
    private static Hashtable 	    cardHandles = new Hashtable();
    private static Vector           pairs = new Vector();
    /**
     * Maps a factory name to its Long index, assigned by initializeOCF in registry enumeration
     * order starting at 0.
     */
    private static Hashtable	    cardsRegistered = new Hashtable();
    /**
     * Maps a terminal name to its Long index, numbered from 0 in the same way as the factories.
     */
    private static Hashtable	    terminalsRegistered = new Hashtable();

    private static float            OCF_version = 1.0f;

    private static UnknownCardServiceFactory unknownCardServiceFactory;

    static private ATRPropertyChangeListener propertyChangeListener = 
	new ATRPropertyChangeListener();

    static {
	// Runs once when the class loads, so ATR changes reach updateCardHandles even before
	// initializeOCF is called.
	OCFUtils.addPropertyChangeListener(propertyChangeListener);
    }
    
    /**
     * Add the OCFPair to the (server private) array of OCFPair objects.
     */
    public static void	addPair(OCFPair pair) {
	pairs.addElement(pair);
    }

    /**
     * Check its version if it is compatible with this OCFServer.
     */
    public static boolean	checkVersion(float version) {

        // Older or equal clients pass: 0.9 and 1.0 return true, 1.1 returns false.
        if (version <= OCF_version) { 
            return true;
	} else {
            return false;
	}
    }

    public static synchronized long	createCardHandle(
	CardTerminalEvent event, String cardName, String cardTerminalName)
	throws Exception {

	// Null names and the any-card or any-reader wildcards get no handle, and 0 is returned
	// instead.
	if ((cardName == null) || (cardTerminalName == null))
	    return 0;

	if (cardName.equals(OCFConstants.OCF_WaitForCardSpec_AnyCard) || 
	    cardTerminalName.equals(OCFConstants.OCF_WaitForCardSpec_AnyReader))
	    return 0;

	debug("createCardHandle", "");

	int cardType = 0;
	// Both names must already be registered by initializeOCF; an unknown name yields null, and
	// unboxing it throws.
	long cardIndex = ((Long)cardsRegistered.get(cardName)).longValue();
	long cardTerminalIndex = 
	    ((Long)terminalsRegistered.get(cardTerminalName)).longValue();
	
	OCFCardHandle cardHandle = new OCFCardHandle(
		    (short)cardType, cardIndex, cardTerminalIndex,
		    curCardHandle, event, cardName, cardTerminalName);

	// The handle's own instance number is also its key, so getCardHandle(long) and removeHandle
	// can find it again.
	cardHandles.put(new Long(curCardHandle), cardHandle);
	
	// increment to next available instance
	return curCardHandle++;
        
    }

    /**
     * Synchronized with createCardHandle, so two callers never get the same number; the first call
     * returns 1, the next 2.
     */
    public static synchronized long	createClientHandle(String name) {

	OCFClientHandle	clientHandle = new OCFClientHandle(name, curClientHandle);
	clientHandles.put(new Long(curClientHandle), clientHandle);
	
	// increment to next available instance
	return curClientHandle++;
        
    }
    

    /**
     * Logging failures are swallowed so that debug output can never disturb the caller.
     */
    private static void		debug(String method, String msg) {
	try {
	    OCFDebug.debugln("OCFServer : <" + method + "> " + msg);
	} catch (Exception e) {
	}
    }
    

    public static OCFCardHandle	getCardHandle(long value) {

	return ((OCFCardHandle)cardHandles.get(new Long(value)));
    }

    public static long	getCardHandle(String cardName, 
	String cardTerminalName) {

	debug("getCardHandle", "");

	// confirm the parameters
	if ((cardName == null) || (cardTerminalName == null))
	    return 0;

	// As in createCardHandle, both names must be registered or the unboxing throws.
	long cardIndex = ((Long)cardsRegistered.get(cardName)).longValue();
	long cardTerminalIndex = 
	    ((Long)terminalsRegistered.get(cardTerminalName)).longValue();

	// Linear scan; Hashtable order is unspecified, so if several handles match, which id comes
	// back is not fixed. Returns 0 when none match.
	Enumeration globalHandles = cardHandles.keys();
	while (globalHandles.hasMoreElements()) {
	    Long handleID = (Long)globalHandles.nextElement();
	    OCFCardHandle cardHandle = 
		(OCFCardHandle)cardHandles.get(handleID);
	    if (cardHandle.matches(cardIndex, cardTerminalIndex))
		return handleID.longValue();
	}

	return 0;
    }

    public static OCFClientHandle	getClientHandle(long value) {

	return ((OCFClientHandle)clientHandles.get(new Long(value)));
    }

    public static OCFCardHandle	getHandle(String cardName, 
	String cardTerminalName) throws Exception {

	// Unlike getCardHandle, this passes the raw Long indexes (null for unknown names) and returns
	// the handle object or null.
	Enumeration allHandles = cardHandles.elements();
	while (allHandles.hasMoreElements()) {
	    debug("getHandle", "checking available handle for " +
	      cardName + " " + cardTerminalName);
	    OCFCardHandle cardHandle = (OCFCardHandle)allHandles.nextElement();
	    if (cardHandle.matches(
		(Long)cardsRegistered.get(cardName),
		(Long)terminalsRegistered.get(cardTerminalName))) {
		return cardHandle;
		} 
	}

	return null;

    }

    public static OCFPair	getPair(
	OCFClientHandle clientHandle, OCFCardHandle cardHandle) {
	
	// Matches on equals of both handles and returns the first pair found, or null.
	for (int i = 0; i < pairs.size(); i++) {
	    OCFPair pair = (OCFPair)pairs.elementAt(i);
	    if (pair.getClientHandle().equals(clientHandle) && 
		pair.getCardHandle().equals(cardHandle))
		return pair;
	}
	return null;
    }

    public static void initializeOCF() throws Exception {
	try{
		long count;

		debug("initializeOCF", "");

		// OpenCard must be started before either registry is queried.
		SmartCard.start();

		CardServiceRegistry csr = CardServiceRegistry.getRegistry();
		
		// fallback factory for cards not claimed by any other factory

		unknownCardServiceFactory = new UnknownCardServiceFactory();
		// Registered before the factory list is read, so the fallback factory gets an index and a
		// name entry like any other factory.
		csr.addToEnd(unknownCardServiceFactory);

		Enumeration allCards = csr.getCardServiceFactories();
		count = 0;
		while (allCards.hasMoreElements()) {
	    	cardsRegistered.put(
				((CardServiceFactory)allCards.nextElement()).getName(),
				new Long(count++));
		}

		CardTerminalRegistry ctr = CardTerminalRegistry.getRegistry();
		Enumeration allTerminals = null;

		// A failure listing terminals is only logged; the terminal table then stays empty and
		// noReadersConfig reports true.
		try {
	    	allTerminals = ctr.getCardTerminals();
		} catch (Exception vme) {
	    	OCFDebug.debugln(vme.toString());
	    	OCFDebug.debugln(vme.getMessage());
	    	vme.printStackTrace();
		}

		count = 0;	
		if (allTerminals != null) {
	    	while (allTerminals.hasMoreElements()) {
				terminalsRegistered.put(
				   ((CardTerminal)allTerminals.nextElement()).getName(),
				   new Long(count++));
	    	}
		}

		debug("initializeOCF", "complete Cards Configured = " + 
			cardsRegistered.size() + " Terms Configured = " + 
			terminalsRegistered.size());
	} catch (Exception e) {
		// Every failure is printed here and swallowed, so callers return normally even though the
		// method declares Exception.
		e.printStackTrace();
	}
    }

    public static boolean	isSupportedCard(String cardName) {
	return cardsRegistered.containsKey(cardName);
    }

    public static boolean	isSupportedReader(String cardTerminal) {
	return terminalsRegistered.containsKey(cardTerminal);
    }

    public static Enumeration	listSupportedCards() {

	// Returns the live key enumeration of the shared table, not a snapshot.
	return (cardsRegistered.keys());

    }

    public static Enumeration	listSupportedReaders() {

	return (terminalsRegistered.keys());

    }

    /**
     * Return true if no card service factories are registered.
     */
    public static boolean	noCardsConfig() {
    
	if (cardsRegistered.size() == 0)
	    return true;
	else
	    return false;

    }

    /**
     * Return true if no card terminals are registered.
     */
    public static boolean	noReadersConfig() {
    
	if (terminalsRegistered.size() == 0)
	    return true;
	else
	    return false;

    }

    /**
     * Remove the clientHandle from the internal maintenance.
     */
    public static synchronized void	removeClientHandle(
    OCFClientHandle	clientHandle) throws Exception {

	// The handle is closed before its table entry is dropped, so a close failure leaves it
	// registered.
	clientHandle.close();

	clientHandles.remove(new Long(clientHandle.getValue()));
        
    }
    

    /**
     * Remove the cardHandle from the internal maintenance.
     */
    public static OCFCardHandle	removeHandle(
	int cardType, String cardTerminalName) throws Exception {

	Enumeration allHandles = cardHandles.elements();
	while (allHandles.hasMoreElements()) {
	    debug("removeHandle", "checking available handle for " +
		cardType + " " + cardTerminalName);
	    OCFCardHandle cardHandle = 
		(OCFCardHandle)allHandles.nextElement();
	    // Only the first handle matching slot type and reader is removed, closed and returned;
	    // null if none match.
	    if (cardHandle.matchesSlotAndReader(cardType, cardTerminalName)) {
		cardHandles.remove(new Long(cardHandle.getInstance()));
		cardHandle.close();
		return cardHandle;
	    }
	}

	return null;

    }

    public static void	removePair(OCFClientHandle clientHandle, OCFCardHandle cardHandle) {
	
	// Every pair equal to both handles is removed.
	for (int i = 0; i < pairs.size(); i++) {
	    OCFPair pair = (OCFPair)pairs.elementAt(i);
	    if (pair.getClientHandle().equals(clientHandle) && 
		pair.getCardHandle().equals(cardHandle))
		pairs.remove(i);
	}
    }

    public static void	shutdownOCF() throws Exception {

	SmartCard.shutdown();
	
    }

    private static void updateCardHandles() {
	debug("updateCardHandles", cardHandles.size() + " handles");

	CardServiceRegistry csr = CardServiceRegistry.getRegistry();
	Enumeration allHandles = cardHandles.elements();
	while (allHandles.hasMoreElements()) {
	    OCFCardHandle cardHandle = (OCFCardHandle)allHandles.nextElement();
	    String currentName = cardHandle.getCardName();
	    debug("updateCardHandles", "current name = " + currentName);

	    // Only cards still named after the fallback factory are re-resolved; cards already claimed
	    // by a real factory are left as they are.
	    if (unknownCardServiceFactory.getName().equals(currentName)) { 
		CardServiceFactory csf = null;
		try {
			// Looks the card ID up again; a terminal error is logged and that handle keeps its
			// current name.
			csf = csr.find(cardHandle.getCardID());
		}catch (CardTerminalException cte){
			debug("updateCardHandles", cte.getMessage());
		}
		if (csf != null) {
		    String newName = csf.getName();
		    debug("updateCardHandles", "new card name is " + newName);
		    // The new factory's index comes from the table built by initializeOCF.
		    cardHandle.updateCardNameAndCardServiceFactory(newName,
			(Long)cardsRegistered.get(newName));
		}
	    }
	}
	

    }
   
    /**
     * Watches OCFUtils property changes and refreshes card handles when a card's ATR property is
     * updated.
     */
    static private class ATRPropertyChangeListener 
    implements PropertyChangeListener {

	private void debug(String method, String msg) {
	    try {
		OCFDebug.debugln("ATRPropertyChangeListener : <" + 
		    method + "> " + msg);
	    } catch (Exception e) {
	    }
	}

	public void propertyChange(PropertyChangeEvent event) {
	    String propertyName = event.getPropertyName();
	    // Fires for names under the server prefix ending in "ATR" except those ending in ".0.ATR",
	    // so prefix + ".1.ATR" triggers a refresh and prefix + ".0.ATR" does not.
	    if ((!propertyName.endsWith(".0.ATR")) && 
		(propertyName.endsWith("ATR")) && 
		(propertyName.startsWith(
		    OCFConstants.OCF_SERVER_PROPERTY_PREFIX))) {
		    debug("propertyChange", propertyName + " changed");
		OCFServer.updateCardHandles();
	    }
	}

    }

}
