/*
 * Lets a server request block until a card is inserted or removed, or check for a card already in
 * a reader. One listener, registered with the terminal registry when the class loads, forwards
 * terminal events to each waiting instance. A request first sets _event and the reader, card and
 * AID filters. It may then replay present cards through ExistingCardListener, and then it blocks
 * in waitForCardEvent on the instance's own monitor. cardInserted, cardRemoved and deregister set
 * _eventRcvd and notify that monitor. The outcome and any card handle are packed into an
 * OCFReturnValues string.
 */
package com.sun.opencard.service.ocf;

import com.sun.opencard.common.OCFConstants;
import com.sun.opencard.common.OCFDebug;
import com.sun.opencard.common.OCFReturnValues;
import com.sun.opencard.server.OCFCardHandle;
import com.sun.opencard.server.OCFClientHandle;
import com.sun.opencard.server.OCFServer;
import com.sun.opencard.utils.OCFUtils;

import opencard.core.service.CardServiceFactory;
import opencard.core.terminal.CardTerminalRegistry;

public class CTListeningService {

    /**
     * Bit flags tested against _event by cardInserted and cardRemoved.
     */
    final private short CARD_INSERTED = 0x01;
    final private short CARD_REMOVED = 0x02;
    final private long MAX_BLOCKING_TIME = 900000; // 15 minutes(in milli secs)

    /**
     * Set by every wake-up, deregister included; nothing in this class sets it back to false.
     */
    private boolean _eventRcvd = false;
    private long _cardHandle = 0;
    private short _event = 0;
    private String _waitForCard = OCFConstants.OCF_WaitForCardSpec_AnyCard;
    private String _waitForRdr =  OCFConstants.OCF_WaitForCardSpec_AnyReader;
    private String _waitForAid = null;
    private OCFCardHandle _waitForCardHandle = null;
    private long _clientHandleValue = 0;

	
    /**
     * Shared by all instances; each waiting instance is added to it for the length of its wait.
     */
    static OCF_CTListener listener = new OCF_CTListener();
    static {
	debug("static init", "installing listener");
    	CardTerminalRegistry.getRegistry().addCTListener(listener);
    }

    void cardInserted(long ch, String cardName, String readerName, CardServiceFactory cardfactory) {
	// An insert wakes the waiter only if it asked for inserts and the reader, the card name and
	// the AID all match. The AID test is left to the card's factory; the iButton factory accepts a
	// null or empty _waitForAid.
	if (((_event & CARD_INSERTED) != 0) &&
    	    (_waitForRdr.equals(OCFConstants.OCF_WaitForCardSpec_AnyReader) ||  _waitForRdr.equals(readerName)) &&
	    (_waitForCard.equals(OCFConstants.OCF_WaitForCardSpec_AnyCard) || _waitForCard.equals(cardName)) &&
	    (cardfactory.knows(_waitForAid))) {
	    debug("cardInserted", "");
	    synchronized(this) {
		_cardHandle = ch;
		_eventRcvd = true;
		this.notify();
	    }
	}
    }
 
    void cardRemoved(OCFCardHandle cardhandle) {
	// A null _waitForCardHandle lets any removal match; the removed card's instance value becomes
	// _cardHandle.
	if (((_event & CARD_REMOVED) != 0) &&
	    (_waitForCardHandle == null || _waitForCardHandle.equals(cardhandle))) {
	    debug("cardRemoved", "");
	    synchronized(this) {
		_cardHandle = cardhandle.getInstance();
		_eventRcvd = true;
		this.notify();
	    }
	}
    }

    private static void debug(String s1, String s2) {
	try {
	    OCFDebug.debugln("CTListeningService : <"+s1+"> " + s2);
        } catch (Exception e) { }
    }
    
    /* If a thread of this client is blocked waiting for an event then wake it up
     */
    void deregister(long pid) {
	// Compares with the client handle value cached by waitForCardEvent; the woken waiter then
	// reports success, because it sees _eventRcvd true.
	if(_clientHandleValue == pid) {
	    synchronized(this) {
		_eventRcvd = true;
		this.notify();
	    }
	}	
    }

    public static void getATRsOfExistingCards(){
	debug("updateCurrentATRs", "");
	try {
	    // Replays insert events for cards already in readers through the shared listener.
	    CardTerminalRegistry.getRegistry().createEventsForPresentCards(listener);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    private String getExistingCard() throws Exception {
	debug("getExistingCard", "");
	ExistingCardListener ecl = new ExistingCardListener(this);
	CardTerminalRegistry.getRegistry().createEventsForPresentCards(ecl);
	// Read right after the replay, so a card counts as present only if ExistingCardListener
	// matched it during createEventsForPresentCards.
	return _eventRcvd?OCFConstants.OCF_SUCCESS:OCFConstants.OCF_NOCARD;
    }

    public String isCardPresent(OCFClientHandle clientHandle, String card, String reader) throws Exception {
	debug("isCardPresent", "");
	_event = CARD_INSERTED;
   	// A null AID leaves _waitForAid as it was.
   	String retVal = setExpectedEvent(clientHandle.getName(), card, reader, null);
    	if( retVal.equals(OCFConstants.OCF_SUCCESS) )
	    retVal = getExistingCard();
	return new OCFReturnValues(retVal, null).getReturnValues();
    }    

    private String setExpectedEvent(String clientName, String card, String reader, String aid) throws Exception{
	debug("setExpectedEvent", "");
	Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
	if (OCFServer.noReadersConfig())
            	return OCFConstants.OCF_NO_READERS_CONFIGURED;

        if (OCFServer.noCardsConfig())
            	return OCFConstants.OCF_NO_CARDS_CONFIGURED;

   	String prop = OCFConstants.OCF_CLIENT_PROPERTY_PREFIX + clientName;
	    
        // The DefaultReader spec is replaced by the property named by the client prefix, the
        // client name and ".defaultreader", falling back to any reader.
        if (reader.equals(OCFConstants.OCF_WaitForCardSpec_DefaultReader)) {
        	_waitForRdr = OCFUtils.getProperty(prop+".defaultreader", 
                                OCFConstants.OCF_WaitForCardSpec_AnyReader);
        }
        else if (!reader.equals(OCFConstants.OCF_WaitForCardSpec_AnyReader) && !OCFServer.isSupportedReader(reader)) {
		return OCFConstants.OCF_RDR_NOT_SUPPORTED;
	} else {
		_waitForRdr = reader;
	}
	    
	// DefaultCard is resolved the same way through ".defaultcard", falling back to any card.
	if (card.equals(OCFConstants.OCF_WaitForCardSpec_DefaultCard)) {
        	_waitForCard = OCFUtils.getProperty(prop+".defaultcard", 
               		                 OCFConstants.OCF_WaitForCardSpec_AnyCard);
	}
        else if (!card.equals(OCFConstants.OCF_WaitForCardSpec_AnyCard) && !OCFServer.isSupportedCard(card)) {
                    	return OCFConstants.OCF_CARD_NOT_SUPPORTED;
	} else {
		_waitForCard = card;
	}

	// A null AID, or the Any AID, leaves _waitForAid as it was. A missing default AID is empty,
	// which every factory knows as Any.
	if (aid != null) {
		if (aid.equals(OCFConstants.OCF_WaitForCardSpec_DefaultAID)) {
			_waitForAid = OCFUtils.getProperty(prop+".defaultaid", "");
		} else if (!aid.equals(OCFConstants.OCF_WaitForCardSpec_AnyAID)) {
			_waitForAid = aid;
		}
	}

    	debug("setExpectedEvent", "card = " + _waitForCard + " rdr = " + _waitForRdr+ " aid = " + _waitForAid);
	return OCFConstants.OCF_SUCCESS;
   }


    private String waitForAnyCardEvent(OCFClientHandle clientHandle, short event) throws Exception {
   	// No filters are set here, so the ones this instance already holds apply; on a new instance
   	// that is any reader and any card.
   	_event = event;
   	String wfce =  waitForCardEvent(clientHandle, 0);
	OCFReturnValues ocfrv = new OCFReturnValues(wfce, null);
	if( _cardHandle != 0 )
	    ocfrv.addReturnParam("cardhandle", String.valueOf(_cardHandle));
        return ocfrv.getReturnValues();
    }

    public String waitForAnyCardInserted(OCFClientHandle clientHandle) throws Exception {
	debug("waitForAnyCardInserted", "");
	return waitForAnyCardEvent(clientHandle, CARD_INSERTED);
    }

    public String waitForAnyCardRemoved(OCFClientHandle clientHandle) throws Exception {
	    debug("waitForAnyCardRemoved", "");
	    return waitForAnyCardEvent(clientHandle, CARD_REMOVED);
    }

    private String waitForCardEvent(OCFClientHandle clientHandle, long timeout) throws Exception {
	    debug("waitForCardEvent", "");
	   // Zero means the longest allowed wait, 900000 ms (15 minutes); the removal and any-card
	   // waits always pass zero.
	   if(timeout == 0) {
		timeout = MAX_BLOCKING_TIME;
   	   }
	   // Registered before blocking so that events arriving during the wait reach this instance.
	   long key = listener.addWaitingService(this);// key to be used to remove this from table
	   _clientHandleValue = clientHandle.getValue(); //cache clientHandle's value
	  
	   synchronized(this) {
		// Checked under the lock the notifiers take, so an event delivered after registering is
		// not missed; wait returns on notify or when the timeout runs out.
		if(_eventRcvd == false) {
			wait(timeout);
		}
   	   }
 	  /* Done blocking, now remove this from table. */
	 
	   listener.removeWaitingService(key);
	 
	   return (_eventRcvd)? OCFConstants.OCF_SUCCESS : OCFConstants.OCF_TIMEOUT;
    }
    
    public String waitForCardInserted(OCFClientHandle clientHandle, String cardspec,
                       String reader, String aid, int flags, long timeout) throws Exception {

    	debug("waitForCardInserted", "timeout="+timeout);

	_event = CARD_INSERTED;
        String retVal = setExpectedEvent(clientHandle.getName(), cardspec, reader, aid);
        if (retVal.equals(OCFConstants.OCF_SUCCESS)) {
        	// A matching present card ends the request at once; otherwise it blocks for the
        	// timeout, unless OCF_NOBLOCK is set in flags.
        	retVal = getExistingCard();
        	
		if( retVal.equals(OCFConstants.OCF_NOCARD) ){
           		if( (flags &  OCFConstants.OCF_NOBLOCK) == 0) {
				retVal = waitForCardEvent(clientHandle, timeout);
			}
       		}
	}
    	/* Create return values */
	OCFReturnValues ocfrv = new OCFReturnValues(retVal, null);
	// _cardHandle is still 0 when no card matched, so a handle is added only after a match.
	if( _cardHandle != 0 ) {
	    debug("waitForCardInserted", "returning with :  cardhandle = " + _cardHandle);
	    ocfrv.addReturnParam("cardhandle", String.valueOf(_cardHandle));
	}
	return ocfrv.getReturnValues();
    }

    public String waitForCardRemoved(OCFClientHandle clientHandle, OCFCardHandle ch) throws Exception {
	debug("waitForCardRemoved", "card handle = " + ch);

	_event = CARD_REMOVED;
	// Set before waiting so that cardRemoved accepts only the removal of this card; a null ch
	// accepts any.
	_waitForCardHandle = ch;

	String retVal =  waitForCardEvent(clientHandle, 0);
	OCFReturnValues ocfrv = new OCFReturnValues(retVal, null);
	return ocfrv.getReturnValues();
    }

}
