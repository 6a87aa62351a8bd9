/*
 * Decides whether this card service factory supports a card, either by matching its ATR against a
 * space-separated list read from a server property named after the card, or by an application ID
 * listed in validAIDs. The cardServiceClasses method returns whatever subclasses put into
 * services, whatever the card ID.
 */
package com.sun.opencard.service.common;

import com.sun.opencard.common.OCFConstants;
import com.sun.opencard.utils.OCFUtils;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import opencard.core.terminal.CardID;

/**
 * Provides method(s) to instantiate services and confirms that a
 * given ATR is one that is supported
 *
 */
abstract public class CardServiceFactory extends opencard.core.service.CardServiceFactory {

    private final String cardName;
    /**
     * Subclasses add entries here; the constructor leaves it empty.
     */
    protected final Vector services;
    protected final Vector validAIDs;

    protected CardServiceFactory(String cardName) {
        this.cardName = cardName;
        services = new Vector();
        validAIDs = new Vector(); 
    }

    /**
     * A list of services is returned.
     */
    public Enumeration cardServiceClasses(CardID cid) {
        return services.elements();
    }

    public boolean knows(String aid) {
        // A null or empty aid is always treated as known.
        if (aid == null || aid.equals("") || validAIDs.contains(aid))
            return true;

        return false;
    }

    public boolean knows(CardID cid) {
        String validATRList = null;
        try {
            // A missing property defaults to an empty list, so no ATR matches; any exception gives
            // false.
            validATRList = OCFUtils.getProperty(
                       OCFConstants.OCF_SERVER_PROPERTY_PREFIX + cardName + 
                       ".ATR", ""); 
        } catch (Exception e) { e.printStackTrace(); return false; }
        
        String cardATR = ServiceUtil.toHexString(cid.getATR());
        
        StringTokenizer st = new StringTokenizer(validATRList, " ");

        while (st.hasMoreTokens()) {
            String tmp = st.nextToken();

            // Matching ignores case, so "3B02" and "3b02" are treated as the same ATR.
            if (cardATR.equalsIgnoreCase(tmp))
                return true;
        }

        return false;
    }

    /**
     * getName
     * @returns name of card supported by this service
     */
    public String getName() {
        return cardName;
    }
}
