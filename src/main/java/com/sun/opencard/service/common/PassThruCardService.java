/*
 * Sends caller-built APDUs to the card unchanged and turns error status words into exceptions.
 * Both sendAPDU overloads use the card channel that is already allocated and run
 * OCFCardException.checkStatus on the reply, so only 0x90xx replies are returned. sendCommandAPDU
 * and testMyself allocate the channel, send, and release it in finally.
 */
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

    public PassThruCardService() {
    }

    public ResponseAPDU sendAPDU(CommandAPDU command) throws OpenCardException {
        ResponseAPDU response = getCardChannel().sendCommandAPDU(command);
        // Throws OCFCardException for any status word outside 0x90xx, so callers never receive a
        // failing response.
        OCFCardException.checkStatus(response.sw());
        return response;
    }

    protected ResponseAPDU sendAPDU(ISOCommandAPDU isoCommand)
        throws OpenCardException
    {
        ResponseAPDU response = getCardChannel().sendCommandAPDU(isoCommand);
        OCFCardException.checkStatus(response.sw());
        return response;
    }

    public ResponseAPDU sendCommandAPDU(byte bytes[])
    {
        ResponseAPDU response = null;
        try {
            setupPassThruService();
            // Errors, including status-word failures, are printed and swallowed, so a null return
            // is the only sign that the command failed.
            response = sendAPDU(new CommandAPDU(bytes));
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        finally {
            releaseCardChannel();
        }
        return response;
    }

    /**
     * Must run before either sendAPDU overload, because those call getCardChannel without
     * allocating a channel.
     */
    protected void setupPassThruService()
        throws CardServiceException, CardTerminalException
    {
        allocateCardChannel();
    }

    public void testMyself(byte bytes[])
    {
        System.out.println("bytes");
        System.out.println(bytes);
        ResponseAPDU response = null;
        try {
            setupPassThruService();
            response = sendAPDU(new CommandAPDU(bytes));
            System.out.println((new StringBuffer("resp data")).append(response.data()).toString());
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        finally {
            releaseCardChannel();
        }
    }

    protected void initialize(CardServiceScheduler scheduler, SmartCard card, boolean exclusive)
        throws CardServiceException
    {
        super.initialize(scheduler, card, exclusive);
    }
}
