package com.sun.smartcard;

import java.util.Vector;

/** 
	The Pass Thru Card Service is a support class to enable the card to communicate with APDUs. 
	Any cards that do not have class files in the gold card reader can use this class 
	to communicate with the card from an application using the OCF interface.
	<BR><BR>
	As in any other card service support, the OCF can call the 
	<B>card.getCardService(Card.PASSTHRU_CARD_SERVICE)</B> 
	method to dynamically load a library at runtime to support the card.
*/
public class PassThruCardService {

  	/**
  	 * Each service instance opens its own socket, separate from the Card's socket.
  	 */
  	OCFClientSocket server;
	Card card;
	
   	/**
   	  * Constructor for a passthruCardservice.
      * @param card
      * @exception com.sun.smartcard.SmartcardException thrown if the Daemon giver an error
    */
    public PassThruCardService(Card card) throws SmartcardException {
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
		
    		PassThruCardService passthruCard = 
			(PassThruCardService) card.getCardService(Card.PASSTHRU_CARD_SERVICE);

			byte [] cmd = (new String("Hello")).getBytes();
			byte [] response = passthruCard.sendCommandAPDU(cmd);
			System.out.println("Response :");
			if ( response != null) {

				System.out.println("\tStatusWord: ");
				// The first two bytes are printed as the status word, which assumes the response
				// has at least two bytes.
				for (int i=0; i<2; i++) {
					System.out.print(response[i]);
				}
				System.out.println("\tOutputData: ");
				for (int i=2; i<response.length; i++) {
					System.out.print(response[i]);
				}
			} else {
				System.out.println(" No Response");
			}

		} catch (Exception e) {
			e.printStackTrace();
	   }
		if (sc != null)
	    	sc.cleanup();
    }

	/** This method is used to write an APDU to the card and receive its response.
	  * @param cmd APDU  byte Array to be sent to the card
	  * @return byte reponse APDU
      * @exception com.sun.smartcard.SmartcardException thrown if the Daemon giver an error
    */

    public byte [] sendCommandAPDU(byte [] cmd) 
    	throws SmartcardException {
		
		Vector vec = new Vector();
		
		// The order is client handle, card handle, then the command bytes, which are encoded with
		// the "[B" tag.
		vec.add(new Long(card.getClientHandle()));
		vec.add(new Long(card.getCardHandle()));
		vec.add(cmd);
		String param = OCFEncoder.encode(vec);
    	
		String result = server.serverResponse("CardService",
			"PassThruCardService", "sendCommandAPDU", param);

		Vector results = OCFDecoder.decode(result);
		// The response is the second decoded value. It is converted back to bytes with the default
		// charset. A reply with fewer than two values throws, and a null list gives a
		// NullPointerException.
		String ret = (String) results.elementAt(1);
		return ret.getBytes();
	}
}
