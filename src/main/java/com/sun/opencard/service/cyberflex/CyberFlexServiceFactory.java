/*
 * Tells the OpenCard framework which card services handle CyberFlex cards, and whether a card or
 * an applet belongs to it. A card is recognized by matching its ATR against a space-separated hex
 * list read from a property. An applet is recognized by one registered AID, and a null or empty
 * AID is accepted too.
 */
package com.sun.opencard.service.cyberflex;

import com.sun.opencard.common.OCFDebug;
import com.sun.opencard.service.common.ServiceUtil;
import com.sun.opencard.utils.OCFUtils;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import opencard.core.service.CardServiceFactory;
import opencard.core.terminal.CardID;

public class CyberFlexServiceFactory extends CardServiceFactory
{

	/**
	 * Service classes offered for each recognized card, in registration order.
	 */
	private static Vector services = new Vector();
	private static Vector validAIDs = new Vector();

	static
	{
		validAIDs.addElement(new String("A000000062030400"));
		services.addElement(CyberFlexUserInfoCardService.class);
		services.addElement(CyberFlexPinCardService.class);
		services.addElement(CyberFlexPassThruCardService.class);
		services.addElement(CyberFlexChallengeResponseCardService.class);
		services.addElement(CyberFlexKeyImportCardService.class);
		services.addElement(CyberFlexSignatureCardService.class);
		services.addElement(CyberFlexCardletAdminCardService.class);
	}

	public Enumeration cardServiceClasses(CardID cid)
	{
		// The card ID is not consulted; every card gets all seven services.
		return services.elements();
	}

	public String getName()
	{
		return "CyberFlex";
	}

	public boolean knows(String aid)
	{
		// Null and empty AIDs count as known, as does an exact match of the single registered hex
		// string.
		if (aid == null || aid.equals("") || validAIDs.contains(aid))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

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
					// Each token is parsed from hex and compared by CardID equality, and the first
					// match returns true. A missing property, no match, or an exception while
					// parsing gives false.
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
