package com.sun.opencard.service.payflex;

import com.sun.opencard.service.common.ServiceUtil;
import com.sun.opencard.utils.OCFUtils;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import opencard.core.service.CardServiceFactory;
import opencard.core.terminal.CardID;

public class PayFlexServiceFactory extends CardServiceFactory
{
    private static Vector services = new Vector();
    private static Vector validAIDs = new Vector();

    static {

		// AID accepted by knows(String). The match is exact and case-sensitive.
		validAIDs.addElement(new String("A000000062030400"));
       
		// Runs once, when the class initialises. A missing class raises NoClassDefFoundError,
		// which propagates and stops the factory class from initialising.
		services.addElement(PayFlexUserInfoCardService.class);

		services.addElement(PayFlexPinCardService.class);
		
		services.addElement(PayFlexPassThruCardService.class);

		services.addElement(PayFlexChallengeResponseCardService.class);

		services.addElement(PayFlexCardletAdminCardService.class);

	}

    /**
     * Returns the same list for every card, because cardID is not consulted.
     */
    public Enumeration cardServiceClasses(CardID cardID)  {        	
			return services.elements();
		}

    public String getName() { return "PayFlex"; }

    public boolean knows(String cardType)
	{
		// A null or empty card type is accepted as well as the listed AID.
		if((cardType == null) || (cardType.equals("")) || (validAIDs.contains(cardType)))
			return true;
		else
			return false;
	}

	public boolean knows(CardID cardID) {
		
		//	Determine CardType with ATR

		System.out.println(new StringBuffer("ATR : ").append(cardID.toString()).toString());
				   
		String ATR = null;
		
		try {
			// The property lists ATRs as hex tokens separated by spaces; none when it is unset. If
			// the lookup throws, ATR stays null.
			ATR = OCFUtils.getProperty("ocf.server.PayFlex.ATR", "");
		} catch (Exception e) {e.printStackTrace();}

		StringTokenizer st = new StringTokenizer(ATR, " ");
		String token = null;

		while(st.hasMoreTokens()) {
			token = st.nextToken();
			// The card's ATR must equal one token byte for byte. Tokens are tried in order and the
			// first match wins.
			if(Arrays.equals(cardID.getATR(), ServiceUtil.parseHexString(token))) {
				return true;
			}
		}
		return false;
	}
}
