package com.sun.smartcard;

import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Vector;

/** 
This class is a representation of the smartcard on the java client side 
and is used for getting services associated with the smartcard object.
The card object returned by a call to <B>Smartcard.waitForCardInserted()</B> or
in the vector as a result of a call to <B>Smartcard.getCardList()</B>
is an instance of the Card.
<BR><BR>
It allows or provides get and set access to properties associated 
with the smartcard. Properties are provided in the form of (property name, 
property value) pairs, which are stored by the smartcard daemon.
<BR><BR>

*/

public class Card
{
    private Smartcard sc;
    private long cardHandle;
    private OCFClientSocket server;
    /**  This is a predefined property name for the PIN Card Service
    */
    public static final String PIN_CARD_SERVICE = "com.sun.smartcard.PinCardService";
    /**  This is a predefined property name for the User Info Card Service
    */
    public static final String USERINFO_CARD_SERVICE = "com.sun.smartcard.UserInfoCardService";
    /**  This is a predefined property name for the Key Import Card Service
    */
    public static final String KEYIMPORT_CARD_SERVICE = "com.sun.smartcard.KeyImportCardService";
    /**  This is a predefined property name for the Cardlet Admin Card Service
    */
    public static final String CARDLETADMIN_CARD_SERVICE = "com.sun.smartcard.CardletAdminCardService";
    /**  This is a predefined property name for the Signature Card Service
    */
    public static final String SIGNATURE_CARD_SERVICE = "com.sun.smartcard.SignatureCardService";
    /** This is a predefined property for the Pass Thru Card Service 
    */
    public static final String PASSTHRU_CARD_SERVICE = "com.sun.smartcard.PassThruCardService";
    
    private Card() {
    }
    
    /**
     * Each Card opens its own OCFClientSocket, and every card service built from it opens another,
     * so one card can hold several sockets.
     */
    protected Card(Smartcard sc, long hnd) throws SmartcardException {
    	this.sc = sc; 
    	cardHandle = hnd;
    	server = new OCFClientSocket();
    }
    
/** 
 * This method deletes a card property.
 * @param name String name of property whose value is to be deleted
*/
	public void deleteProperty(String name) 
		throws SmartcardException 
    {
    	// Parameter order is client handle, card handle, property name. The daemon matches by
    	// position, so the order must not change.
    	Vector p = new Vector();
    	p.add(new Long(sc.getClientHandle()));
    	p.add(new Long(cardHandle));
    	p.add(name);
    	String param = OCFEncoder.encode(p);
		String result = server.serverResponse("OCF", 
					"OCFService", "deleteCardProperty", param);
		// The decoded values are discarded; decoding is done only so that a non-success status is
		// thrown as an exception.
		OCFDecoder.decode(result);
    }

    
    /**
     * Equality looks only at the card handle, so two Card objects from different Smartcard
     * instances with the same handle count as equal.
     */
    public boolean equals(Object cd) {
	    if (!(cd instanceof Card)) {return false; }
	    else if (((Card)cd).cardHandle == cardHandle) { return true; }
	    return false;
    }
    
    protected long getCardHandle() { return (cardHandle); }

/** 
 * This method returns the card name
 * @return String name of card 
*/
    public String getCardName() throws SmartcardException {
    	// Unlike the property calls, this request sends only the card handle and no client handle.
    	Vector p = new Vector();
    	p.add(new Long(cardHandle));
    	String param = OCFEncoder.encode(p);
		String result = server.serverResponse("OCF", 
					"OCFService", "getCardType", param);
		Vector results = OCFDecoder.decode(result);
		// A reply with a status line and no values decodes to null, which is returned as a null
		// name.
		if (results==null || results.size()==0) return null;
		return (String) results.elementAt(0);
	}

	/**
	 * Calls a method of a card service of the server on this card, with the
	 * client handle, the card handle and args, and decodes the reply.
	 */
	Vector callCardService(String service, String method, Object[] args)
		throws SmartcardException {
    	Vector p = new Vector();
    	p.add(new Long(sc.getClientHandle()));
    	p.add(new Long(cardHandle));
		for (int i = 0; i < args.length; i++)
			p.add(args[i]);
		String result = server.serverResponse("CardService", service, method,
			OCFEncoder.encode(p));
		return OCFDecoder.decode(result);
	}

	/**
	 * The service argument is a fully qualified class name, such as the *_CARD_SERVICE constants.
	 * The class must have a public constructor taking a Card. Reflection failures propagate as
	 * plain Exception.
	 */
	public Object getCardService(String service) throws Exception {
		Class cls = Class.forName(service);
		Class argTypes[] = new Class[1];
		argTypes[0] = Class.forName("com.sun.smartcard.Card");
		
		Constructor cs = cls.getConstructor(argTypes);
		Object args[] = new Object[1];
		args[0] = this;
		return cs.newInstance(args);
	}
	
    protected long getClientHandle() { return sc.getClientHandle(); }
	
/** 
 * This method returns a String to the property value
 * @return property value 
 * @param name property name (String)
*/
    public String getProperty(String name) 
		throws SmartcardException {
    	// The order is client handle, card handle, then name, matching deleteProperty and
    	// setProperty.
    	Vector p = new Vector();
    	p.add(new Long(sc.getClientHandle()));
    	p.add(new Long(cardHandle));
    	p.add(name);
    	String param = OCFEncoder.encode(p);
		String result = server.serverResponse("OCF", 
					"OCFService", "getCardProperty", param);
		Vector results = OCFDecoder.decode(result);
		if (results==null || results.size()==0) return null;
		return (String) results.elementAt(0);
	}

/** 
 * This method returns the reader associated with the card
 * @return String name of reader 
 */
	public String getReaderName() 
		throws SmartcardException {
    	Vector p = new Vector();
    	p.add(new Long(cardHandle));
    	String param = OCFEncoder.encode(p);
		String result = server.serverResponse("OCF", 
					"OCFService", "getReaderName", param);
		Vector results = OCFDecoder.decode(result);
		if (results==null || results.size()==0) return null;
		return (String) results.elementAt(0);
	}

/** 
 * This method returns the slot ID of the card
 * @return Integer slot ID 
 */
	public int getSlotID() 
		throws SmartcardException {
    	Vector p = new Vector();
    	p.add(new Long(cardHandle));
    	String param = OCFEncoder.encode(p);
		String result = server.serverResponse("OCF", 
					"OCFService", "getSlotID", param);
		Vector results = OCFDecoder.decode(result);
		// An empty reply yields 0, which is the same value as slot 0.
		if (results==null || results.size()==0) return 0;
		// The decoder produces an Integer for values tagged "int" or "slotid"; any other tag makes
		// this cast fail.
		return ((Integer) results.elementAt(0)).intValue();
	}

/** 
 * This method returns an enumeration of property names with the smartcard
 * @return enumeration of property names 
 */
	public Enumeration properties() 
		throws SmartcardException {
    	Vector p = new Vector();
    	p.add(new Long(sc.getClientHandle()));
    	p.add(new Long(cardHandle));
    	String param = OCFEncoder.encode(p);
		String result = server.serverResponse("OCF", "OCFService", "listCardProperties", param);
		Vector results = OCFDecoder.decode(result);
		if (results==null) return null;
		// The first decoded value must be a Vector, which only a "list" tag produces. Its entries
		// are the property names, split on spaces.
		Vector list = (Vector) results.elementAt(0);
		if (list==null) return null;
		return (list.elements());
    }

    /** 
 * This method sets a property value; if the property already exists, its value is overwritten; otherwise, 
 * creates a new property using the name provided
 * @param name String name of property whose value needs to be set
 * @param value String property value
  */

	public void setProperty(String name, String value) 
			throws SmartcardException {
    	// The order is client handle, card handle, name, value. A null value is sent as the text
    	// "null".
    	Vector p = new Vector();
    	p.add(new Long(sc.getClientHandle()));
    	p.add(new Long(cardHandle));
    	p.add(name);
    	p.add(value);
		String param = OCFEncoder.encode(p);
		String result = server.serverResponse("OCF", "OCFService", "setCardProperty", param);
		OCFDecoder.decode(result);
    }

    
    public String toString() { 
    	// This shows both handles, so it triggers a call to the Smartcard each time.
    	return new String("Client Handle: " + sc.getClientHandle() +
				" Card Handle: " + cardHandle); 
    }

/** 
 * This method uses the daemon to wait for a smartcard to be removed from the reader
 */
    public void waitForCardRemoved() 
		throws SmartcardException {
	    // The wait is done by the owning Smartcard, which is passed this card.
	    sc.waitForCardRemoved(this);
	}
    
}
