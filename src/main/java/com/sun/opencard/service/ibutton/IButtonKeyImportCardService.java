/*
 * Selects the iButton applet and sends commands over an OpenCard channel, taking the SELECT bytes
 * and applet AID from IButtonCode. setup allocates the channel and skips the SELECT when the
 * channel state already holds the AID array. Otherwise it sends the SELECT through sendAPDU and
 * records the AID as channel state only on success. sendAPDU logs and sends each command and turns
 * rejected status words into CardServiceException.
 */
package com.sun.opencard.service.ibutton;

import com.sun.opencard.service.common.IButtonException;
import com.sun.opencard.service.common.KeyImportCardService;
import com.sun.opencard.service.common.ServiceUtil;

import java.security.PrivateKey;
import java.security.cert.Certificate;

import opencard.core.OpenCardException;
import opencard.core.service.CardChannel;
import opencard.core.service.CardServiceException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.ResponseAPDU;
import opencard.opt.terminal.ISOCommandAPDU;

/**
 * This Service allows the user to import RSA key pairs and certificates into
 * iButton Java Cards.  This class is similar to IButtonCardletAdminCardService.
 */



public class IButtonKeyImportCardService extends KeyImportCardService {

    int apdu_status;
    private Certificate cert;
    private PrivateKey privKey;

    /**
     * Initialize the iButton card key importation card service.
     *
     */
    public IButtonKeyImportCardService(){//


        // ocf_codes provides the SELECT CLA and INS and the AID that setup uses.
        ocf_codes = new IButtonCode();

    }

    /**
     * This method sends the APDU command to the card.
     *
     * @param cmdAPDU
     * @return responseAPDU
     */

    public ResponseAPDU sendAPDU(ISOCommandAPDU cmdAPDU) throws OpenCardException{//

        // Stricter than the admin service: a 0x6F00 reply passes only when it carries at least two
        // data bytes and ServiceUtil.byteArrayToShort of them at offset 0 is zero. A 0x6F00 reply
        // with shorter or no data, and every other non-9000 status, throws.
        System.out.println(" printing cmd APDU ");
        for(int i=0;i<cmdAPDU.getBytes().length;i++)
          System.out.print(Integer.toHexString(cmdAPDU.getBytes()[i]));
        ResponseAPDU result = getCardChannel().sendCommandAPDU(cmdAPDU);
        System.out.println(IButtonException.errorString(result.sw()));
        if (result.sw() != 0x9000 && (result.sw() != 0x6f00 || result.data() == null
                || result.data().length < 2)) {
           throw new CardServiceException(IButtonException.errorString(result.sw()));
        }
        if (result.sw() != 0x9000 ) {
            System.out.println("resp: ");
            System.out.println("resp data length: "+result.data().length);
            short resp = ServiceUtil.byteArrayToShort(result.data(), 0);
            System.out.println("resp: "+resp);
            for(int i = 0;i<result.data().length;i++)
                System.out.print(Integer.toHexString(result.data()[i]));
            if (resp!= 0) {
                throw new CardServiceException(IButtonException.errorByte(result.data()));

            }
        }
        return result;
    }


    /**
     * Select the iButton applet.
    */
    public void setup()
        throws CardServiceException,CardTerminalException{


        // The channel stays allocated on return, and the state check uses ==, so it matches only
        // the same array object.
        allocateCardChannel();
        CardChannel currentChannel = getCardChannel();
        if (currentChannel.getState() == ocf_codes.AIDBytes()){

            return;
        }
        ISOCommandAPDU selectCommand = new ISOCommandAPDU(
                            ocf_codes.Select_CLAByte(), ocf_codes.Select_INSByte(),
            (byte)0x04, (byte)0x00, ocf_codes.AIDBytes()
        );
        try {
            sendAPDU(selectCommand);
        } catch (OpenCardException oce){

            throw new CardServiceException(oce.getMessage());
        }
        // Set only after sendAPDU accepted the SELECT, so a failed SELECT leaves the state
        // unchanged.
        currentChannel.setState(ocf_codes.AIDBytes());
    }


}
