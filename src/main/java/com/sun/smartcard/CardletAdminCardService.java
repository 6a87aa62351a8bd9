package com.sun.smartcard;

import java.util.Hashtable;
import java.util.Vector;

/**
The Cardlet Admin Card Service loads applets on a card and unloads them.
The applet and its settings go in a property table, whose keys start with
the card's name (for example <B>IButton.aid</B>, <B>IButton.binary</B>).
<BR><BR>
As in any other card service support, the OCF can call the 
<B>card.getCardService(Card.CARDLETADMIN_CARD_SERVICE)</B> 
method to dynamically load a library at runtime to support the card.
*/
public class CardletAdminCardService {
	Card card;

	public CardletAdminCardService(Card card) 
		throws SmartcardException {
		this.card = card;
	}

	private Vector call(String method, Object[] args) 
		throws SmartcardException {
		return card.callCardService("CardletAdminCardService", method, args);
	}

	public Vector listApplets() 
		throws SmartcardException {
		Vector results = call("listApplets", new Object[0]);
		if (results == null || results.size() == 0) return null;
		return (Vector) results.elementAt(0);
	}

	public void loadApplet(String pin, Hashtable properties) 
		throws SmartcardException {
		call("loadApplet", new Object[] { pin, properties });
	}

	public void unloadAllApplets(String pin) 
		throws SmartcardException {
		call("unloadAllApplets", new Object[] { pin });
	}

	public void unloadApplet(String pin, String aid) 
		throws SmartcardException {
		call("unloadApplet", new Object[] { pin, aid });
	}
}
