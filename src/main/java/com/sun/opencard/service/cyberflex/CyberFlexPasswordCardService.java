package com.sun.opencard.service.cyberflex;

import opencard.core.service.CardService;

/**
 * 
 * CyberFlex Password Card Service, extends CardService. Not implemented now
 *
 */
public class CyberFlexPasswordCardService 
    extends CardService
{
    /**
     * Constructor.
     *
     */
    public CyberFlexPasswordCardService(){
        // Only calls the CardService constructor; this class adds no operations of its own.
        super();
    }
}
