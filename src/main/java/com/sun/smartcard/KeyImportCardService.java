package com.sun.smartcard;

import java.util.Enumeration;
import java.util.Vector;

/**
The Key Import Card Service puts an RSA private key (PKCS#8) and certificates
(DER) on a card under a tag, and reads the certificates back. The server
uses the PIN that <B>PinCardService.validateAndUnlock()</B> unlocked the card
with.
<BR><BR>
As in any other card service support, the OCF can call the 
<B>card.getCardService(Card.KEYIMPORT_CARD_SERVICE)</B> 
method to dynamically load a library at runtime to support the card.
*/
public class KeyImportCardService {
	Card card;

	public KeyImportCardService(Card card) 
		throws SmartcardException {
		this.card = card;
	}

	private Vector call(String method, Object[] args) 
		throws SmartcardException {
		return card.callCardService("KeyImportCardService", method, args);
	}

	public void importCertificate(String tag, byte[] der) 
		throws SmartcardException {
		call("importCertificate", new Object[] { tag, der });
	}

	public void importPrivateKey(String tag, byte[] pkcs8) 
		throws SmartcardException {
		call("importPrivateKey", new Object[] { tag, pkcs8 });
	}

	/**
	 * The certificates on the card, each a String of its DER in base64.
	 */
	public Enumeration readCertificates() 
		throws SmartcardException {
		Vector results = call("readCertificates", new Object[0]);
		if (results == null || results.size() == 0) return null;
		return ((Vector) results.elementAt(0)).elements();
	}
}
