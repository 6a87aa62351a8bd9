package com.sun.smartcard;

import java.util.Vector;

/**
The User Info Card Service reads and writes the user profiles of a card:
for each application (profile tag) a user name and a password. The server
uses the PIN that <B>PinCardService.validateAndUnlock()</B> unlocked the card
with.
<BR><BR>
As in any other card service support, the OCF can call the 
<B>card.getCardService(Card.USERINFO_CARD_SERVICE)</B> 
method to dynamically load a library at runtime to support the card.
*/
public class UserInfoCardService {
	Card card;

	public UserInfoCardService(Card card) 
		throws SmartcardException {
		this.card = card;
	}

	private Vector call(String method, Object[] args) 
		throws SmartcardException {
		return card.callCardService("UserInfoCardService", method, args);
	}

	public void deleteUserInfo(String type) 
		throws SmartcardException {
		call("deleteUserInfo", new String[] { type });
	}

	/**
	 * The second value of the reply.
	 */
	private String value(Vector results) {
		if (results == null || results.size() < 2) return null;
		return (String) results.elementAt(1);
	}

	/**
	 * The profile of the application, or null when the reply holds none.
	 */
	public UserInfo getUserInfo(String type) 
		throws SmartcardException {
		String name = value(call("getUserInfo", new String[] { type }));
		if (name == null) return null;
		return new UserInfo(type, name);
	}

	public String getUserPassword(String type) 
		throws SmartcardException {
		return value(call("getUserPassword", new String[] { type }));
	}

	public void setUserInfo(UserInfo info) 
		throws SmartcardException {
		call("setUserInfo", new String[] { info.getType(), info.getName() });
	}

	public void setUserPassword(String type, String password) 
		throws SmartcardException {
		call("setUserPassword", new String[] { type, password });
	}
}
