/*
 * Claims a card for the iButton services when its ATR matches one of the space-separated ATRs in
 * the ocf.server.IButton.ATR property, and then offers the same fixed list of seven card service
 * classes whatever the card ID. AID matching accepts the one listed AID, or a null or empty AID.
 */
package com.sun.opencard.service.ibutton;

import com.sun.opencard.common.OCFDebug;
import com.sun.opencard.service.common.ServiceUtil;
import com.sun.opencard.utils.OCFUtils;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import opencard.core.service.CardServiceFactory;
import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminalException;

public class IButtonServiceFactory extends CardServiceFactory{

    /**
     * Static list shared by all instances; knows(String) checks it by string equality.
     */
    private static Vector validAIDs = new Vector();

    static {     
	validAIDs.addElement(new String("A000000062030400"));
    }


    private static Vector services;


    static {       
        services = new Vector();

	services.addElement(IButtonUserInfoCardService.class);
	services.addElement(IButtonPinCardService.class);
	services.addElement(IButtonKeyImportCardService.class);
	services.addElement(IButtonCardletAdminCardService.class);
	services.addElement(IButtonSignatureCardService.class);
	services.addElement(IButtonPassThruCardService.class);
	services.addElement(IButtonChallengeResponseCardService.class);
    }

    /**
     * The card ID is ignored, so every card this factory claims gets the services in the order
     * they were added above.
     */
    public Enumeration cardServiceClasses(CardID cardid) {
        return services.elements();
    }

    public String getName() {
	return "IButton";
    }

    public boolean knows(String aid) {
	// A null or empty AID means the waiter set no AID constraint, so this factory matches it.
	if ((aid == null) || (aid.equals("")))
	    return true;
    	return (validAIDs.contains(aid));
    }

    public boolean knows(CardID p_id)
    {
        try {
    	    // Read the server's property file to see whether the card
    	    // belongs to this card service.
            String atrs = OCFUtils.getProperty("ocf.server.IButton.ATR", null);
    	    // multiple ATRs(space separated) are allowed in ocf.properties.
    	    // so we compare against each of the ATR of the  property file.
    	    OCFDebug.debugln("ATRs:"+atrs);
    	    // If the property is absent, atrs is null and the tokenizer throws; the catch below
    	    // then leads to false. Each hex token becomes a CardID that is compared with the
    	    // card's own.
    	    StringTokenizer st = new StringTokenizer(atrs, " ");
    	    CardID cid;
    	    while(st.hasMoreTokens()) {
    	 	cid = new CardID(ServiceUtil.parseHexString(st.nextToken()));
    	 	if(p_id.equals(cid)) {
		    OCFDebug.debugln(this.getClass().getName() + " recognizes " + p_id);
    		    return true;
                } 
	    }
        } catch (CardTerminalException e){
        } catch (Exception e2){
	}
        return false;
    }

}
