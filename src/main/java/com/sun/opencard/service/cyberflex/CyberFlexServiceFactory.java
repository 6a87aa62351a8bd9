package com.sun.opencard.service.cyberflex;

import com.sun.opencard.common.OCFDebug;
import com.sun.opencard.service.common.ServiceUtil;
import com.sun.opencard.utils.OCFUtils;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import opencard.core.service.CardServiceFactory;
import opencard.core.terminal.CardID;

/**
 * Offers the CyberFlex card services, for cards whose ATR appears in the ocf.server.CyberFlex.ATR
 * property.
 */
public class CyberFlexServiceFactory extends CardServiceFactory
{

	private static Vector services = new Vector();
	private static Vector validAIDs = new Vector();
	static Class userInfoCardServiceClass;
	static Class pinCardServiceClass;
	static Class passThruCardServiceClass;
	static Class challengeResponseCardServiceClass;
	static Class keyImportCardServiceClass;
	static Class signatureCardServiceClass;
	static Class cardletAdminCardServiceClass;

	/**
	 * A missing service class throws NoClassDefFoundError here, so the factory class itself fails
	 * to initialize.
	 */
	static
	{
		validAIDs.addElement(new String("A000000062030400"));
		// The static fields are still null at this point, so every class is loaded through
		// classForName.
		services.addElement(userInfoCardServiceClass != null ? (Object) userInfoCardServiceClass
				: (Object) (userInfoCardServiceClass = classForName("com.sun.opencard.service.cyberflex.CyberFlexUserInfoCardService")));
		services.addElement(pinCardServiceClass != null ? (Object) pinCardServiceClass
				: (Object) (pinCardServiceClass = classForName("com.sun.opencard.service.cyberflex.CyberFlexPinCardService")));
		services.addElement(passThruCardServiceClass != null ? (Object) passThruCardServiceClass
				: (Object) (passThruCardServiceClass = classForName("com.sun.opencard.service.cyberflex.CyberFlexPassThruCardService")));
		services.addElement(challengeResponseCardServiceClass != null ? (Object) challengeResponseCardServiceClass
				: (Object) (challengeResponseCardServiceClass = classForName("com.sun.opencard.service.cyberflex.CyberFlexChallengeResponseCardService")));
		services.addElement(keyImportCardServiceClass != null ? (Object) keyImportCardServiceClass
				: (Object) (keyImportCardServiceClass = classForName("com.sun.opencard.service.cyberflex.CyberFlexKeyImportCardService")));
		services.addElement(signatureCardServiceClass != null ? (Object) signatureCardServiceClass
				: (Object) (signatureCardServiceClass = classForName("com.sun.opencard.service.cyberflex.CyberFlexSignatureCardService")));
		services.addElement(cardletAdminCardServiceClass != null ? (Object) cardletAdminCardServiceClass
				: (Object) (cardletAdminCardServiceClass = classForName("com.sun.opencard.service.cyberflex.CyberFlexCardletAdminCardService")));
	}

	/**
	 * The same service list is returned for every card.
	 */
	public Enumeration cardServiceClasses(CardID cid)
	{
		return services.elements();
	}

	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	public String getName()
	{
		return "CyberFlex";
	}

	/**
	 * A null or empty AID also counts as known.
	 */
	public boolean knows(String aid)
	{
		if (aid == null || aid.equals("") || validAIDs.contains(aid))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Only exact whole-ATR matches are accepted. If the property is absent, or an entry fails to
	 * parse (printed), the result is false.
	 */
	public boolean knows(CardID cid)
	{
		try
		{
			// space-separated list of accepted ATRs in hex
			String ok_atr_list = OCFUtils.getProperty("ocf.server.CyberFlex.ATR", null);
			if (ok_atr_list != null)
			{
				StringTokenizer atr_valid = new StringTokenizer(ok_atr_list, " ");
				while (atr_valid.hasMoreTokens())
				{
					String curr_atr = atr_valid.nextToken();
					OCFDebug.debugln("CyberFlexServiceFactory : <knows(cid)> testing ATR="
							+ curr_atr);
					if (cid.equals(new CardID(ServiceUtil.parseHexString(curr_atr))))
						return true;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
}
