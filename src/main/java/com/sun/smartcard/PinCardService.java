package com.sun.smartcard;

import java.util.Vector;

/** 
The Pin Card Service lets an application validate the PIN of a card, 
change it, and lock or unlock the card.
<BR><BR>
As in any other card service support, the OCF can call the 
<B>card.getCardService(Card.PIN_CARD_SERVICE)</B> 
method to dynamically load a library at runtime to support the card.

*/

public class PinCardService {

  	/**
  	 * Each service instance opens its own socket, separate from the Card's socket.
  	 */
  	OCFClientSocket server;
	Card card;

   	/**
   	  * This constructor is for a PinCardService object.
        @param card Card object  that the service will support
        @exception com.sun.smartcard.SmartcardException Thrown if the gold card daemon has an exception
    */

	public PinCardService(Card card) 
		throws SmartcardException {
		server = new OCFClientSocket();
		this.card = card;
	}


    /* For testing */
    public static void main(String argv[])
    {
		Smartcard sc = null;

		try {
			sc = new Smartcard("client1");
			
			Card card = sc.waitForCardInserted(new CardSpec(), 
								new ReaderSpec(), new AIDSpec(), new TimeoutSpec());
			System.out.println("Card inserted: " + card);

			PinCardService pc = (PinCardService) card.getCardService(Card.PIN_CARD_SERVICE);

			if (pc.validatePin("$$$$java")) 
				System.out.println("Valid Pin");

			System.out.println("Is Card Locked ? " + pc.isLocked());

			if (pc.validateAndUnlock("$$$$java")) 
				System.out.println("Unlocked card");

			System.out.println("Is Card Locked ? " + pc.isLocked());

			// Locking an already locked card is reported as SmartcardCardLockedException.
			try {
				pc.lock();
			} catch (SmartcardCardLockedException se) {
				System.out.println("Card Already Locked!");
			}

			System.out.println("Is Card Locked ? " + pc.isLocked());

			// After the change, validating with the old PIN is expected to print "Invalid Pin".
			pc.changePin("$$$$java", "12345678");
			if (pc.validatePin("$$$$java")) 
				System.out.println("Valid Pin");
			else
				System.out.println("Invalid Pin");

			// The original PIN is restored so the test can be run again on the same card.
			pc.changePin("12345678", "$$$$java");
			if (pc.validateAndUnlock("$$$$java")) 
				System.out.println("Unlocked card");

		} catch (java.lang.Exception e) {
			e.printStackTrace();
	   }
		if (sc != null)
	    	sc.cleanup();
    }
	
   /** 
      * This method is used to change the PIN that will authenticate access to the card.
      * @param oldPIN 	String old  PIN that will authenticate access to the card.
      * @param newPIN 	String new PIN that will authenticate access to the card.
	  * @exception com.sun.smartcard.SmartcardException Thrown if the gold card daemon has an exception
	*/
	public void changePin(String oldPIN, String newPIN) 
		throws Exception {
		// The order is client handle, card handle, old PIN, new PIN.
		Vector vec = new Vector();
				
		vec.add(new Long(card.getClientHandle()));
		vec.add(new Long(card.getCardHandle()));
		vec.add(oldPIN);
		vec.add(newPIN);
		String param = OCFEncoder.encode(vec);
    	
		String result = server.serverResponse("CardService", 
			"PinCardService", "changePin", param);
		// Decoding is done only to turn a failure status into an exception.
		OCFDecoder.decode(result);
	}


   /** 
      * This method returns the lock state of the card.
      * @return boolean true if the card is locked, false otherwise
      * @exception com.sun.smartcard.SmartcardException Thrown if the gold card daemon has an exception
    */ 

	public boolean isLocked() 
			throws Exception {

		Vector vec = new Vector();
				
		vec.add(new Long(card.getClientHandle()));
		vec.add(new Long(card.getCardHandle()));
		String param = OCFEncoder.encode(vec);

		String result = server.serverResponse("CardService", 
			"PinCardService", "isLocked", param);

		// The daemon reports the lock state as a status that decode throws. A locked status gives
		// true and an unlocked status gives false. A plain success status also gives false, and
		// any other exception propagates.
		try {
			OCFDecoder.decode(result);
		} catch (SmartcardCardLockedException cle){
			return (true);
		} catch (SmartcardCardUnlockedException cue) {
			return (false);
		}
		return (false);
	}

   /** 
      * This method locks the card. To access the card again, the application will have to validate the PIN. 
      * @exception com.sun.smartcard.SmartcardException Thrown if the gold card daemon has an exception
   */ 

	public void lock() 
		throws Exception {

		Vector vec = new Vector();
				
		vec.add(new Long(card.getClientHandle()));
		vec.add(new Long(card.getCardHandle()));
		String param = OCFEncoder.encode(vec);
    	
		String result = server.serverResponse("CardService", 
			"PinCardService", "lock", param);
		// Decoding is done only to turn a failure status into an exception.
		OCFDecoder.decode(result);
	}
	


	
   /** 
      * This method validates the PIN.
      * @param PIN PIN that will authenticate access to the card.
      * @return true if the PIN is valid, false otherwise
      * @exception com.sun.smartcard.SmartcardException Thrown if the gold card daemon has an exception
    */ 
	
	public boolean validatePin(String PIN) 
		throws Exception {

		Vector vec = new Vector();
				
		vec.add(new Long(card.getClientHandle()));
		vec.add(new Long(card.getCardHandle()));
		vec.add(PIN);
		String param = OCFEncoder.encode(vec);
    	
		String result = server.serverResponse("CardService", 
			"PinCardService", "validatePin", param);

		// Only a verify-error status counts as a wrong PIN and returns false; every other failure
		// propagates to the caller.
		try {
			OCFDecoder.decode(result);
		} catch (SmartcardVerifyErrorException self) {
			return false;
		}
		return true;
	}

   /** 
      * This method validates the PIN and unlocks the card if the PIN is valid.
      * @param PIN PIN that will authenticate access to the card
      * @return true if the PIN is valid, false otherwise
      * @exception com.sun.smartcard.SmartcardException Thrown if the gold card daemon has an exception
   */ 
	
	public boolean validateAndUnlock(String PIN) 
		throws Exception {

		Vector vec = new Vector();
				
		vec.add(new Long(card.getClientHandle()));
		vec.add(new Long(card.getCardHandle()));
		vec.add(PIN);
		String param = OCFEncoder.encode(vec);
    	
		String result = server.serverResponse("CardService", 
			"PinCardService", "validateAndUnlock", param);
		try {
			// As in validatePin, only a verify-error status returns false, and other failures
			// propagate.
			OCFDecoder.decode(result);
		} catch (SmartcardVerifyErrorException self) {
			return false;
		}
		return true;
	}

}
