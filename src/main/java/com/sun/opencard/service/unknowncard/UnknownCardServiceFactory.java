package com.sun.opencard.service.unknowncard;

import java.util.Enumeration;
import java.util.Vector;

import opencard.core.service.CardServiceFactory;
import opencard.core.terminal.CardID;

/**
 *
 * This factory accomodates all cards that aren't claimed by any previously
 * inserted factory.
 */
public class UnknownCardServiceFactory extends CardServiceFactory {

    private static Vector services;

    static {
        // If the pass-thru service class cannot be loaded, NoClassDefFoundError is thrown
        // here, so initializing this factory class fails.
        services = new Vector();

        // Provide appropriate CardServices here.
        services.addElement(
                UnknownCardPassThruCardService.class);
    }

    /**
     * card services available for this card
     */
    public Enumeration cardServiceClasses(CardID cardID) {
        // Every card ID gets the same single-entry list, whatever it contains.
        return services.elements();
    }

    /**
     * human-readable name of this card service factory
     */
    public String getName() {
        return "UnknownCard";
    }

    /**
     * tells if this factory is able to create the given card service
     */
    public boolean knows(String serviceClassName) {
        // Claims every service class name.
        return true;
    }

    /**
     * tells if this factory knows the given cardID
     */
    public boolean knows(CardID cardID) {
        // Accepts any card ID, so this factory takes whatever card is offered to it.
        return true;
    }
}
