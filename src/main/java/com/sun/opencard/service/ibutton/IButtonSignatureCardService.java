/*
 * Signs with iButton cards by sending APDUs over the OCF card channel, using the iButton code
 * table for its command bytes. setup must run before any command: it allocates the channel and
 * selects the applet by AID, then marks the channel state so later setups skip the select.
 * sendAPDU turns an unexpected status word, or a nonzero error code in the data, into a
 * CardServiceException.
 */
package com.sun.opencard.service.ibutton;

import com.sun.opencard.service.common.IButtonException;
import com.sun.opencard.service.common.ServiceUtil;
import com.sun.opencard.service.common.SignatureCardService;

import java.security.PrivateKey;

import opencard.core.OpenCardException;
import opencard.core.service.CardChannel;
import opencard.core.service.CardServiceException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.ResponseAPDU;
import opencard.opt.terminal.ISOCommandAPDU;

public class IButtonSignatureCardService extends SignatureCardService {
    int apdu_status;
    private PrivateKey privKey; 

    public IButtonSignatureCardService() {
	// Supplies the class byte, instruction byte and AID that setup uses.
	ocf_codes = new IButtonCode();
    }
    
    public ResponseAPDU sendAPDU(ISOCommandAPDU cmd)
	throws OpenCardException
    {

    	System.out.println( " printing cmd APDU ");
    	for (int i=0; i<cmd.getBytes().length; i++) {
		System.out.print(Integer.toHexString(cmd.getBytes()[i]));
     	}

	ResponseAPDU resp_apdu = this.getCardChannel().sendCommandAPDU(cmd);

        System.out.println(IButtonException.errorString(resp_apdu.sw()));
	
        // Only 0x9000 and 0x6F00 get past here; any other status word is turned into a message and
        // thrown.
        if (resp_apdu.sw() != 0x9000 &&
                resp_apdu.sw() != 0x6F00) {

	    throw new CardServiceException(IButtonException.errorString(resp_apdu.sw()));
        }

	// Reached only for 0x6F00 with data. The first two data bytes form an error code: data
	// starting 00 00 gives 0 and the response is returned, while any nonzero code throws.
	if ( resp_apdu.sw() != 0x9000 && resp_apdu.data() != null ) {

	    System.out.println("resp: ");
	    System.out.println("resp data length: " + resp_apdu.data().length);
    	    short resp = ServiceUtil.byteArrayToShort(resp_apdu.data(), 0);
	    System.out.println("resp: " + resp);
	    for (int i=0; i<resp_apdu.data().length; i++) {
		System.out.print(Integer.toHexString(resp_apdu.data()[i]));
	    }

	    if ( resp != 0) {
	        throw new CardServiceException(IButtonException.errorByte(resp_apdu.data()));  
	    } 

	}
    	return resp_apdu;
    }

    public void setup()
	throws CardServiceException, CardTerminalException
    {
	this.allocateCardChannel();
	CardChannel card_channel = this.getCardChannel();
	// Compares by reference with the array stored by setState at the end, so a channel already
	// selected this way gets no second SELECT.
	if (card_channel.getState() == ocf_codes.AIDBytes())
	    return;

	ISOCommandAPDU sapdu;
	// P1 4 with P2 0 is the ISO 7816-4 select-by-name form, naming the applet by its AID.
	sapdu = new ISOCommandAPDU(ocf_codes.Select_CLAByte(),
				   ocf_codes.Select_INSByte(),
				   4,
				   0,
				   ocf_codes.AIDBytes());

	try {
	    sendAPDU(sapdu);
	} catch(OpenCardException e) {
	    throw new CardServiceException(e.getMessage());
	}

	card_channel.setState(ocf_codes.AIDBytes());
    }
}
