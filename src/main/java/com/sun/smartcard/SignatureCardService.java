package com.sun.smartcard;

import java.util.HexFormat;
import java.util.Vector;

/**
The Signature Card Service signs data on a card with the private key
imported under a tag. The server uses the PIN that
<B>PinCardService.validateAndUnlock()</B> unlocked the card with.
<BR><BR>
As in any other card service support, the OCF can call the 
<B>card.getCardService(Card.SIGNATURE_CARD_SERVICE)</B> 
method to dynamically load a library at runtime to support the card.
*/
public class SignatureCardService {
	Card card;

	public SignatureCardService(Card card) 
		throws SmartcardException {
		this.card = card;
	}

	/**
	 * The signature of data, by the key of the tag, with the algorithm
	 * ("RSA": PKCS#1 with SHA-1).
	 */
	public byte[] sign(String tag, String algorithm, byte[] data) 
		throws SmartcardException {
		Vector results = card.callCardService("SignatureCardService", "sign",
			new Object[] { tag, algorithm, data });
		if (results == null || results.size() == 0) return null;
		// The server sends the signature in hex.
		return HexFormat.of().parseHex(new String((byte[]) results.elementAt(0)));
	}
}
