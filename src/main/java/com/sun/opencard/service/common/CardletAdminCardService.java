package com.sun.opencard.service.common;

import java.util.Hashtable;
import java.util.Vector;

import opencard.core.OpenCardException;
import opencard.core.service.CardService;
import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.SmartCard;
import opencard.core.terminal.ResponseAPDU;
import opencard.opt.terminal.ISOCommandAPDU;

   /**
    * Abstract CardService to be implemented by each *_CardletAdmin class.
    * Implementations handle commands and responses with smart cards that
    * carry a card administrator applet able to list, load and unload
    * applets.
    */
public abstract class CardletAdminCardService extends CardService {

    protected OCFCode ocf_codes;

    protected void initialize(CardServiceScheduler cs,
        SmartCard sc, boolean e) throws CardServiceException {
        super.initialize(cs, sc, e);
    }
        
    public abstract Vector listApplets() throws CardServiceException;

    public abstract void loadApplet(Hashtable hash) 
	throws CardServiceException;

    public abstract ResponseAPDU sendAPDU(ISOCommandAPDU apdu) 
	throws OpenCardException, OCFCardException;

    public abstract void setup() throws OpenCardException, OCFCardException;

    public abstract void unloadAllApplets(byte[] aid) 
	throws CardServiceException;

    public abstract void unloadApplet(byte[] aid, String name) 
	throws CardServiceException;

}
