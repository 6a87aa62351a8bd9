package com.sun.opencard.service.common;

import opencard.core.OpenCardException;
import opencard.core.service.CardService;
import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.opt.terminal.ISOCommandAPDU;

public class PassThruCardService extends CardService {

    protected void initialize(CardServiceScheduler ch, SmartCard smartcard,
                           boolean arg) throws CardServiceException {
        super.initialize(ch, smartcard, arg);
    }

    public ResponseAPDU sendAPDU(CommandAPDU capdu) throws OpenCardException {
        ResponseAPDU resp;
        resp = getCardChannel().sendCommandAPDU(capdu);
        OCFCardException.checkStatus(resp.sw());
        return resp;
    }

    protected ResponseAPDU sendAPDU(ISOCommandAPDU capdu)
                                            throws OpenCardException {
        ResponseAPDU resp;
        resp = getCardChannel().sendCommandAPDU(capdu);
        OCFCardException.checkStatus(resp.sw());
        return resp;
    }

    public ResponseAPDU sendCommandAPDU(byte[] a) {

        ResponseAPDU resp = null;
        try {
            CommandAPDU cmd = null;
            setupPassThruService();
            cmd = new CommandAPDU(a);
            resp = sendAPDU(cmd);
            OCFCardException.checkStatus(resp.sw());
        } catch (Exception E) {
            E.printStackTrace();
            resp = null;
        } finally {
            releaseCardChannel();
        } 

        return resp;
    }  
 
    protected void setupPassThruService()
                    throws CardServiceException, CardTerminalException {
        allocateCardChannel();
    }    

    public void testMyself(byte[] a) {
        System.out.println("bytes");
        System.out.println(a);

        try {   
            setupPassThruService();
            CommandAPDU cmd = new CommandAPDU(a);
            ResponseAPDU resp = sendAPDU(cmd);
            System.out.println("resp data"+resp.data());
        } catch (Exception E) {
            E.printStackTrace();
        } finally {
            releaseCardChannel();
        }    
    } 

}
