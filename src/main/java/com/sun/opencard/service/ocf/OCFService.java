package com.sun.opencard.service.ocf;

import com.sun.opencard.common.OCFConstants;
import com.sun.opencard.common.OCFDebug;
import com.sun.opencard.common.OCFException;
import com.sun.opencard.common.OCFGlobals;
import com.sun.opencard.common.OCFReturnValues;
import com.sun.opencard.server.OCFCardHandle;
import com.sun.opencard.server.OCFClientHandle;
import com.sun.opencard.server.OCFServer;
import com.sun.opencard.service.common.ChallengeResponseCardService;
import com.sun.opencard.service.common.PinCardService;
import com.sun.opencard.service.common.ServiceUtil;
import com.sun.opencard.service.common.UserInfoCardService;
import com.sun.opencard.utils.OCFUtils;

import java.util.Enumeration;

import opencard.core.service.CardServiceFactory;
import opencard.core.service.CardServiceRegistry;
import opencard.core.terminal.CardID;

public class OCFService {

    // the auth mechanisms, and the card services they work through
    private static final String[] AUTH_MECHANISMS =
	{ "Pin", "Password", "ChallengeResponse" };
    private static final Class[] AUTH_SERVICES = { PinCardService.class,
	UserInfoCardService.class, ChallengeResponseCardService.class };

    static {
	OCFUtils.initializeExistingCardATRProperties();
    }

    private void debug(String sBuf1, String sBuf2) {

	try {

	    StringBuffer sb = new StringBuffer();
	    sb.append("OCFService::");
	    sb.append(sBuf1);
	    sb.append(" ");
	    sb.append(sBuf2);

	    OCFDebug.debugln(sb.toString());
	} catch (Exception ex) {
	    // if OCFDebug.debugln fails, we don't wan't to
	    // stop the system.  therefore, ignore ALL the exceptions
	}
    }

    /**
     * The method the client calls on specific <code>CardHandle</code>
     * to delete the named <code>CardProperty</code>.
     *
     * @param fClientHandle
     * the caller's identifier
     * @param fCardHandle
     * the card the method is operating on
     * @param fKey
     * the name of the <CardProperty</code> to delete
     * @return
     * if the operation
     * succeeds, returns a
     * <code>ReturnStatus</code> value of OCF_SUCCESS.
     * If the named <code>CardProperty</code> does not exist,
     * the <code>ReturnStatus</code> value is OCF_NOSUCH_PROPERTY.
     */
    public String deleteCardProperty(OCFClientHandle fClientHandle,
								  OCFCardHandle fCardHandle,
								  String fKey)
								  throws Exception {
	OCFReturnValues retVal = new OCFReturnValues(OCFConstants.OCF_SUCCESS, null);
	Object value = fCardHandle.deleteProperty(fKey);
	if (value == null)
	    retVal.setStatus(OCFConstants.OCF_NOSUCH_PROPERTY);
	return retVal.getReturnValues();
    }

    /**
     * The method the client calls to delete a
     * client defined property.  The <code>fKey</code>
     * parameter identifies the property name to be
     * deleted. If a <code>fKey</code> property doesn't
     * exist, OCF_NOSUCH_PROPERTY is returned. If
     * property can't be deleted, OCF_UNAUTHORIZED_ACCESS
     * is returned.
     *
     * @param fClientHandle the identifier for the client
     * @param fKey the name of the property to delete
     */
    public String deleteClientProperty(OCFClientHandle fClientHandle,
								  String fKey)
								  throws Exception {
	OCFReturnValues retVal = new OCFReturnValues(OCFConstants.OCF_SUCCESS, null);

	if ((fKey.startsWith(OCFConstants.OCF_ROOT)) &&
        (! OCFGlobals.getCurrentUID().equals(OCFConstants.ROOT_USER)) &&
        (! OCFGlobals.getCurrentUID().equals(OCFConstants.NO_UID_AVAILABLE)))
		retVal.setStatus(OCFConstants.OCF_UNAUTHORIZED_ACCESS);
	else {
		StringBuffer propName = new StringBuffer(OCFConstants.OCF_CLIENT_PROPERTY_PREFIX);
		propName.append(fClientHandle.getName());
		propName.append(".");
		propName.append(fKey);

		if (OCFUtils.deleteProperty(propName.toString()) == null)
			retVal.setStatus(OCFConstants.OCF_NOSUCH_PROPERTY);
	}
	return retVal.getReturnValues();
    }

    /**
     * The method the client calls to delete a
     * featureServer property.  The <code>fKey</code>
     * parameter identifies the property name to be
     * deleted. If a <code>fKey</code> property doesn't
     * exist, OCF_NOSUCH_PROPERTY is returned. If
     * property can't be deleted, OCF_UNAUTHORIZED_ACCESS
     * is returned.
     *
     * @param fKey the name of the property to delete
     */
    public String deleteProperty(String fKey) throws Exception {
	OCFReturnValues retVal = new OCFReturnValues(OCFConstants.OCF_SUCCESS, null);

	/** Verify permission to delete the property **/
	if ((! OCFGlobals.getCurrentUID().equals(OCFConstants.ROOT_USER)) &&
            (! OCFGlobals.getCurrentUID().equals(OCFConstants.NO_UID_AVAILABLE)))
		retVal.setStatus(OCFConstants.OCF_UNAUTHORIZED_ACCESS);
	else {
		if (!fKey.startsWith(OCFConstants.OCF_OPENCARD_PROPERTY_PREFIX))
			fKey = OCFConstants.OCF_SERVER_PROPERTY_PREFIX + fKey;
		if (OCFUtils.deleteProperty(fKey) == null)
			retVal.setStatus(OCFConstants.OCF_NOSUCH_PROPERTY);
    	}
	return retVal.getReturnValues();
    }

    public String deregister(OCFClientHandle fClientHandle)
		    throws Exception {
	OCFReturnValues retVal = new OCFReturnValues(OCFConstants.OCF_SUCCESS, null);
	OCFServer.removeClientHandle(fClientHandle);
	CTListeningService.listener.deregister(fClientHandle);
	return retVal.getReturnValues();
    }

    /**
     * The method the client calls on specific <code>CardHandle</code>
     * to get the ATR of the card in that terminal.
     *
     * @param fCardHandle
     * the <code>CardHandle</code> value
     * @return
     * the method returns a <code>ReturnStruct</code> whose
     * <code>ReturnStatus is OCF_SUCCESS
     * and whose data structure contains a string that represents the ATR
     */
    public String getATR(OCFCardHandle fCardHandle)
		      throws Exception {
	byte[] atr = fCardHandle.getATR();
	OCFReturnValues retVal = new OCFReturnValues(OCFConstants.OCF_SUCCESS, null);
	retVal.addReturnParam("value", ServiceUtil.toHexString(atr));
	return retVal.getReturnValues();
    }

    /**
     * The method the client calls on specific <code>CardHandle</code>
     * to read a value of the named <code>CardProperty</code>.
     *
     * @param fClientHandle
     * the caller's identifier
     * @param fCardHandle
     * the card to return the value of
     * @param fKey
     * the <CardProperty</code> value to return
     * @return
     * if the operation
     * succeeds, returns a
     * <code>ReturnStatus</code> value OCF_SUCCESS
     * and a value of the <code>CardProperty</code>.
     * If the <code>CardProperty</code> does not exist,
     * the <code>ReturnStatus</code> value is OCF_NOSUCH_PROPERTY
     * and the value is NULL.
     */
    public String getCardProperty(OCFClientHandle fClientHandle,
								  OCFCardHandle fCardHandle,
								  String fKey)
								  throws Exception {
	OCFReturnValues retVal = new OCFReturnValues(OCFConstants.OCF_SUCCESS, null);
	Object value = fCardHandle.getProperty(fKey);
	if (value == null)
	    retVal.setStatus(OCFConstants.OCF_NOSUCH_PROPERTY);
	else
		retVal.addReturnParam("value", String.valueOf(value));
	return retVal.getReturnValues();
    }

    /**
     * The method the client calls on specific <code>CardHandle</code>
     * to get the type of card in that terminal.
     *
     * @param fCardHandle
     * the <code>CardHandle</code> value
     * @return
     * the method returns a <code>ReturnStruct</code> whose
     * <code>ReturnStatus</code> is OCF_SUCCESS
     * and whose data structure contains a string that represents the
     * card type.
     */
    public String getCardType(OCFCardHandle fCardHandle)
		       throws Exception {
	OCFReturnValues retVal = new OCFReturnValues(OCFConstants.OCF_SUCCESS, null);
	retVal.addReturnParam("value", fCardHandle.getCardName());
	return retVal.getReturnValues();
    }

    /**
     * The method the client calls to get the value of a
     * client defined property.  The <code>fKey</code>
     * parameter identifies the property name.  The
     * corresponding value is return in the value field.
     * If the property cannot be read, the status is OCF_NOSUCH_PROPERTY.
     */
    public String getClientProperty(OCFClientHandle fClientHandle,
						      String fKey)
						      throws Exception {

	OCFReturnValues retVal = new OCFReturnValues(OCFConstants.OCF_SUCCESS, null);
	if (fKey.startsWith(OCFConstants.OCF_CLIENT_RAW_PROPERTY_PREFIX))
		fKey = fKey.substring(OCFConstants.OCF_CLIENT_RAW_PROPERTY_PREFIX.length());
	StringBuffer propName = new StringBuffer(OCFConstants.OCF_CLIENT_PROPERTY_PREFIX);
	propName.append(fClientHandle.getName());
	propName.append(".");
	propName.append(fKey);

	try {
		retVal.addReturnParam("value", OCFUtils.getProperty(propName.toString(), null));
	}
	catch (OCFException ex) {
		retVal.setStatus(OCFConstants.OCF_NOSUCH_PROPERTY);
	}
	return retVal.getReturnValues();
    }

    /**
     * The method the client calls to get the value of a
     * featureServer property.  The <code>fKey</code>
     * parameter identifies the property name.  The
     * corresponding value is return in the value field.
     * If the property cannot be read, the status is OCF_NOSUCH_PROPERTY.
     *
     */
    public String getProperty(String fKey) throws Exception {
	OCFReturnValues retVal = new OCFReturnValues(OCFConstants.OCF_SUCCESS, null);
	if ((fKey.startsWith("keys")) &&
        (! OCFGlobals.getCurrentUID().equals(OCFConstants.ROOT_USER)) &&
        (! OCFGlobals.getCurrentUID().equals(OCFConstants.NO_UID_AVAILABLE))) {
		/** User does not have permission to get property value **/
		retVal.setStatus(OCFConstants.OCF_UNAUTHORIZED_ACCESS);
	}
	else {
		if (!fKey.startsWith(OCFConstants.OCF_OPENCARD_PROPERTY_PREFIX))
			fKey = OCFConstants.OCF_SERVER_PROPERTY_PREFIX+fKey;
		try {
			retVal.addReturnParam("value",
						  OCFUtils.getProperty(fKey, null)); }
		catch(OCFException ex) {
			retVal.setStatus(OCFConstants.OCF_NOSUCH_PROPERTY);
		}
    	}
	return retVal.getReturnValues();
    }

    /**
     * The method the client calls on specific <code>CardHandle</code>
     * to get name of the terminal in which the card is inserted.
     *
     * @param fCardHandle
     * the <code>CardHandle</code> value identifying
     * the card to return data about.
     * @return
     * the method returns a <code>ReturnStruct</code> whose
     * <code>ReturnStatus</code> value is OCF_SUCCESS,
     * and whose data structure is the reader name.
     */
    public String getReaderName(OCFCardHandle fCardHandle)
			 throws Exception {
	OCFReturnValues retVal = new OCFReturnValues(OCFConstants.OCF_SUCCESS, null);
	retVal.addReturnParam("value", fCardHandle.getReaderName());
	return retVal.getReturnValues();
    }

    /**
     * The method the client calls on specific <code>CardHandle</code>
     * to get the slot id of the reader that client is interested in.
     *
     * @param fCardHandle
     * the <code>CardHandle</code> value identifying
     * the card to return data about.
     * @return
     * the method returns a <code>ReturnStruct</code> whose
     * <code>ReturnStatus</code> value is OCF_SUCCESS
     * and whose data structure is the slot id.
     */
    public String getSlotID(OCFCardHandle fCardHandle)
				  throws Exception {
	OCFReturnValues retVal = new OCFReturnValues(OCFConstants.OCF_SUCCESS, null);
	retVal.addReturnParam("slotid", String.valueOf(fCardHandle.getSlotID()));
	return retVal.getReturnValues();
    }

    /**
     * The method the client calls to check whether a card is present
     * in a reader.
     *
     * @param fClientHandle
     * the <code>ClientHandle</code> value identifying the caller
     * @param fReader
     * the name of the reader
     * @param fCardName
     * the name of the card
     */
    public String isCardPresent(OCFClientHandle fClientHandle,
							 String fReader,
							 String fCardName)
			     throws Exception {
	CTListeningService func = new CTListeningService();
	return func.isCardPresent(fClientHandle, fReader, fCardName);
    }

    /**
     * The method the client calls to get a listing of property names
     * which have a defined value for a specific card.
     *
     * @param fCardHandle
     * the <code>CardHandle</code> value identifying
     * the card to return data about.
     * @return
     * the method returns a <code>ReturnStruct</code> whose
     * <code>ReturnStatus</code> value is OCF_SUCCESS
     * and whose data structure is a list of strings.
     */
    public String listCardProperties(OCFClientHandle fClientHandle,
						       OCFCardHandle fCardHandle)
						       throws Exception {
	OCFReturnValues retVal = new OCFReturnValues(OCFConstants.OCF_SUCCESS, null);
	String list = "";
	Enumeration e = fCardHandle.listProperties();

	while (e.hasMoreElements()) {
		String propName = ((String) e.nextElement());
		list += propName + " ";
	}
	retVal.addReturnParam("list", list);
	return retVal.getReturnValues();
    }

    /**
     * Returns a list of the card service class names offered
     * by the factory registered for the named card.
     *
     */
    public String listCardServices(String fCardName) throws Exception {
	OCFDebug.debugln("OCFService::listCardServices");
	OCFReturnValues retVal = new OCFReturnValues(OCFConstants.OCF_SUCCESS, null);
	Object o = null;
	CardID cardin = null;
	Enumeration eu = CardServiceRegistry.getRegistry().getCardServiceFactories();
	String list = "";

	while (eu.hasMoreElements()) {
		CardServiceFactory csf = (CardServiceFactory)eu.nextElement();

		if (csf.getName().equals(fCardName)) {// csf supports this card
			Enumeration ce = csf.cardServiceClasses(cardin);

			while (ce.hasMoreElements()) {
				Class classObject = (Class) ce.nextElement();
				String className = classObject.getName().substring(
							classObject.getName().lastIndexOf(".")+1);
				list += className;
				list += " ";
			}
		}
	}
	if (list.equals(""))
		retVal.setStatus(OCFConstants.OCF_CARD_NOT_SUPPORTED);
	else
		retVal.addReturnParam("list", list);
	return retVal.getReturnValues();
    }

    /**
     * Returns a list of the auth mechanisms (Pin, Password,
     * ChallengeResponse) whose card service the factory registered
     * for the named card offers.
     */
    public String listCardAuthMechanisms(String fCardName) throws Exception {
	OCFReturnValues retVal = new OCFReturnValues(OCFConstants.OCF_SUCCESS, null);
	Enumeration eu = CardServiceRegistry.getRegistry().getCardServiceFactories();
	String list = "";

	while (eu.hasMoreElements()) {
		CardServiceFactory csf = (CardServiceFactory)eu.nextElement();

		if (csf.getName().equals(fCardName)) {// csf supports this card
			Enumeration ce = csf.cardServiceClasses(null);

			while (ce.hasMoreElements()) {
				Class classObject = (Class) ce.nextElement();
				for (int i = 0; i < AUTH_SERVICES.length; i++)
					if (AUTH_SERVICES[i].isAssignableFrom(classObject))
						list += AUTH_MECHANISMS[i] + " ";
			}
		}
	}
	if (list.equals(""))
		retVal.setStatus(OCFConstants.OCF_CARD_NOT_SUPPORTED);
	else
		retVal.addReturnParam("list", list);
	return retVal.getReturnValues();
    }

    /**
     * Returns a list of names of cards configured for this
     * feature server.
     *
     */
    public String listCardsConfigured() throws Exception{
	OCFReturnValues retVal = new OCFReturnValues(OCFConstants.OCF_SUCCESS, null);
	String list = "";
	Enumeration e = OCFServer.listSupportedCards();
	while (e.hasMoreElements())
		list += e.nextElement() + " ";
	retVal.addReturnParam("list", list);
	return retVal.getReturnValues();
    }

    /**
     * The method the client calls to get a listing of
     * property names for a specific client.
     *
     * @param fClientHandle
     * the client  identifier
     * @return
     * the method returns a <code>ReturnStruct</code> whose
     * <code>ReturnStatus</code> value is OCF_SUCCESS
     * and whose data structure is a list of strings
     */
    public String listClientProperties(OCFClientHandle fClientHandle)
		      throws Exception{
	OCFReturnValues retVal = new OCFReturnValues(OCFConstants.OCF_SUCCESS, null);
	String clName = "";
	String list = "";
	Enumeration e = OCFUtils.listPropertyNames();

	while (e.hasMoreElements()) {
		String propName = ((String) e.nextElement());
		if (propName.startsWith(OCFConstants.OCF_CLIENT_PROPERTY_PREFIX+
								fClientHandle.getName() + ".")) {
			clName = propName.substring(OCFConstants.
					OCF_CLIENT_PROPERTY_PREFIX.length() +
					fClientHandle.getName().length() +1);
			list += clName + " ";
		}
	}
	retVal.addReturnParam("list", list);
	return retVal.getReturnValues();
    }

    /*
     * The methods are used to provide support for multiple clients
     */
    public String listClients() throws Exception {
	OCFReturnValues retVal = new OCFReturnValues(OCFConstants.OCF_SUCCESS, null);
	OCFDebug.debugln("OCFService::listClients");
	String clName = "";

	String list = "";

	Enumeration e = OCFUtils.listPropertyNames();

	while (e.hasMoreElements()) {
		String propName = ((String) e.nextElement());
		if (propName.startsWith(OCFConstants.OCF_CLIENT_PROPERTY_PREFIX)){
			String propNamePrefixRemoved = propName.substring(OCFConstants.
					OCF_CLIENT_PROPERTY_PREFIX.length(), propName.length());
			clName = propNamePrefixRemoved.substring(0,
								propNamePrefixRemoved.indexOf("."));

			if ((" " + list).indexOf(" " + clName + " ") == -1) {
				list += clName + " ";
			}
		}
	}
	retVal.addReturnParam("list", list);
	return retVal.getReturnValues();
    }

    /**
     * The method the client calls to get a listing of featureServer
     * property names.
     * If a client holds the "root" user id, then the method returns
     * a <code>ReturnStruct</code> whose
     * <code>ReturnStatus</code> value is OCF_SUCCESS
     * and whose data structure is a list of strings
     * If a client does not hold a "root" user id, then this method 
     * returns a <code>ReturnStruct</code> whose
     * <code>ReturnStatus</code> is OCF_UNAUTHORIZED_ACCESS
     */
    public String listProperties() throws Exception {
	OCFReturnValues retVal = new OCFReturnValues(OCFConstants.OCF_SUCCESS, null);	
	OCFDebug.debugln("OCFService::listProperties");
	String list = "";
	if ((! OCFGlobals.getCurrentUID().equals(OCFConstants.ROOT_USER)) &&
            (! OCFGlobals.getCurrentUID().equals(OCFConstants.NO_UID_AVAILABLE)))
		retVal.setStatus(OCFConstants.OCF_UNAUTHORIZED_ACCESS);
	else {
		Enumeration e = OCFUtils.listPropertyNames();
		while (e.hasMoreElements()) {
			String propName = ((String) e.nextElement());
			if (propName.startsWith(OCFConstants.OCF_CLIENT_PROPERTY_PREFIX)){
				continue;   /** skip client related properties **/
			}
			if (propName.startsWith(OCFConstants.OCF_SERVER_PROPERTY_PREFIX)) {
				/** Strip the server property prefix **/
				list += propName.substring(OCFConstants.OCF_SERVER_PROPERTY_PREFIX.
					length()) + " ";
			}
			else
				list += propName + " ";
		}
		retVal.addReturnParam("list", list);
    	}
	return retVal.getReturnValues();
    }

    /**
     * Returns a list of names of readers configured for the system
     */
    public String listReadersConfigured() throws Exception{
	OCFReturnValues retVal = new OCFReturnValues(OCFConstants.OCF_SUCCESS, null);
	String list = "";
	Enumeration e = OCFServer.listSupportedReaders();
	while (e.hasMoreElements())
		list += e.nextElement() + " ";
	retVal.addReturnParam("list", list);
	return retVal.getReturnValues();
    }

    /**
     * Locks the card for the calling client, waiting up to the given timeout.
     */
    public String lock(OCFClientHandle fClientHandle ,
				     OCFCardHandle fCardHandle, long fTimeout) {
	debug("lock", "timeout="+fTimeout);
	String realStatusValue = fCardHandle.lock(fClientHandle, fTimeout);
	debug("lock", realStatusValue);
	OCFReturnValues retVal = new OCFReturnValues(realStatusValue, null);
	return retVal.getReturnValues();
    }

    /**
     * Registers a client with the system.
     * The client should use the handle provided by this method for all
     * future communication with the system.
     */
    public String register(String fClientName, float version)
		    throws Exception {
	OCFDebug.debugln("OCFService::register ");
	OCFReturnValues retVal = new OCFReturnValues(OCFConstants.OCF_SUCCESS, null);
	if (OCFServer.checkVersion(version) == false) {
		retVal.setStatus(OCFConstants.OCF_INCORRECT_VERSION);
		return retVal.getReturnValues();
	}

	long value = OCFServer.createClientHandle(fClientName);
	retVal.addReturnParam("clienthandle", String.valueOf(value));

	OCFDebug.debugln("OCFService::register, client handle="+value);
	return retVal.getReturnValues();
    }

    public String restartOCF() throws Exception {
	OCFReturnValues retVal = new OCFReturnValues(OCFConstants.OCF_SUCCESS, null);
	if ((! OCFGlobals.getCurrentUID().equals(OCFConstants.ROOT_USER)) &&
            (! OCFGlobals.getCurrentUID().equals(OCFConstants.NO_UID_AVAILABLE)))
		retVal.setStatus(OCFConstants.OCF_UNAUTHORIZED_ACCESS);
	else {
	OCFServer.shutdownOCF();
	OCFServer.initializeOCF();
	}
	return retVal.getReturnValues();
    }

    /**
     * The method the client calls on specific <code>CardHandle</code>
     * to set a <code>CardProperty</code>.
     *
     * @param fClientHandle
     * the caller's identifier
     * @param fCardHandle
     * the card the method is operating on.
     * @param fKey
     * the name of the <CardProperty</code>
     * @param fValue
     *  the value of the <CardProperty</code>
     * @return
     * returns a <code>ReturnStatus</code> value
     * of OCF_SUCCESS.
     */
    public String setCardProperty(OCFClientHandle fClientHandle,
					OCFCardHandle fCardHandle, String fKey,
					String fValue) throws Exception {
	OCFReturnValues retVal = new OCFReturnValues(OCFConstants.OCF_SUCCESS, null);
	fCardHandle.setProperty(fKey, fValue);
	return retVal.getReturnValues();
    }

    /**
     * Sets a client defined property.
     * @param fClientHandle the client identifer
     * @param fKey the name of the property to set
     * @param fValue the value to set
     */
    public String setClientProperty(OCFClientHandle fClientHandle,
						    String fKey, String fValue)
						    throws Exception {
	OCFReturnValues retVal = new OCFReturnValues(OCFConstants.OCF_SUCCESS, null);
	if ((fKey.startsWith(OCFConstants.OCF_ROOT)) &&
		(! OCFGlobals.getCurrentUID().equals(OCFConstants.ROOT_USER)) &&
        (! OCFGlobals.getCurrentUID().equals(OCFConstants.NO_UID_AVAILABLE)))
		retVal.setStatus(OCFConstants.OCF_UNAUTHORIZED_ACCESS);
	else {
		StringBuffer propName = new StringBuffer(OCFConstants.OCF_CLIENT_PROPERTY_PREFIX);
		propName.append(fClientHandle.getName());
		propName.append(".");
		propName.append(fKey);
		OCFUtils.setProperty(propName.toString(), fValue);
	}
	return retVal.getReturnValues();
    }

    /**
     * Sets a featureServer property.
     * @param fKey the name of the property to set
     * @param fValue the value to set
     */
    public String setProperty(String fKey, String fValue)
		    throws Exception {
	OCFReturnValues retVal = new OCFReturnValues(OCFConstants.OCF_SUCCESS, null);
	if ((! OCFGlobals.getCurrentUID().equals(OCFConstants.ROOT_USER)) &&
            (! OCFGlobals.getCurrentUID().equals(OCFConstants.NO_UID_AVAILABLE)))
		retVal.setStatus(OCFConstants.OCF_UNAUTHORIZED_ACCESS);
	else {
		if (!fKey.startsWith(OCFConstants.OCF_OPENCARD_PROPERTY_PREFIX))
			fKey = OCFConstants.OCF_SERVER_PROPERTY_PREFIX+fKey;
		OCFUtils.setProperty(fKey, fValue);
	}
	return retVal.getReturnValues();
    }

    public String timeSinceValidated(OCFClientHandle fClientHandle,
							  OCFCardHandle fCardHandle)
							  throws Exception {
	OCFDebug.debugln("OCFService::timeSinceValidated");
	OCFReturnValues retVal = new OCFReturnValues(OCFConstants.OCF_SUCCESS, null);
	retVal.addReturnParam("timeSinceValidated",
		 String.valueOf(fCardHandle.getTimeSinceLastValidation()));
	return retVal.getReturnValues();
    }

    /**
     * The method the client calls to release control over a specific card.
     */
    public String unlock(OCFClientHandle fClientHandle,
				 OCFCardHandle fCardHandle) {
	debug("unlock", "");
	String realStatusValue = fCardHandle.unlock(fClientHandle);
	OCFReturnValues retVal = new OCFReturnValues(realStatusValue, null);
	return retVal.getReturnValues();
    }

    /**
     * The method the client calls to wait for any card to be inserted.
     *
     * @param fClientHandle
     * the <code>ClientHandle</code> value identifying the caller
     */
    public String waitForAnyCardInserted(OCFClientHandle fClientHandle)
					   throws Exception {
	CTListeningService func = new CTListeningService();
	return func.waitForAnyCardInserted(fClientHandle);
    }

    /**
     * The method the client calls to wait for any card to be removed.
     *
     * @param fClientHandle
     * the <code>ClientHandle</code> value identifying the caller
     */
    public String waitForAnyCardRemoved(OCFClientHandle fClientHandle)
					  throws Exception {
	CTListeningService func = new CTListeningService();
	return func.waitForAnyCardRemoved(fClientHandle);
    }

    /**
     * The method the client calls to wait for specific card to be inserted.
     *
     * @param fClientHandle
     * the <code>ClientHandle</code> value identifying the caller
     * @param fCardName
     * the name of the card to wait for.
     * @param fReader
     * the name of reader to wait for
     * @param fATR
     * the ATR of the card to wait for.
     */
    public String waitForCardInserted(OCFClientHandle fClientHandle,
					   String fCardName, String fReader,
					   String fATR, int fSlotID, long timeout)
					   throws Exception {
	CTListeningService func = new CTListeningService();
	return func.waitForCardInserted(fClientHandle, fCardName, fReader,
					    fATR, fSlotID, timeout);
    }

    /**
     * The method the client calls to wait for specific card to be removed.
     *
     * @param fClientHandle
     * the <code>ClientHandle</code> value identifying the caller
     * @param fCardHandle
     * the <code>CardHandle</code> value indentifying the card to
     * wait for removal.
     */
    public String waitForCardRemoved(OCFClientHandle fClientHandle,
					  OCFCardHandle fCardHandle)
					  throws Exception {
	CTListeningService func = new CTListeningService();
	return func.waitForCardRemoved(fClientHandle, fCardHandle);
    }

}
