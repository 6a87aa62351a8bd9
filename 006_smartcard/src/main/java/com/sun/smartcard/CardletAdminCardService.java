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
  	OCFClientSocket server;
	Card card;

	public CardletAdminCardService(Card card) 
		throws SmartcardException {
		server = new OCFClientSocket();
		this.card = card;
	}

	// The order is client handle, card handle, then the arguments.
	private Vector call(String method, Object[] args) 
		throws SmartcardException {
		Vector vec = new Vector();
		vec.add(new Long(card.getClientHandle()));
		vec.add(new Long(card.getCardHandle()));
		for (int i = 0; i < args.length; i++)
			vec.add(args[i]);
		String param = OCFEncoder.encode(vec);
		String result = server.serverResponse("CardService", 
			"CardletAdminCardService", method, param);
		return OCFDecoder.decode(result);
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
