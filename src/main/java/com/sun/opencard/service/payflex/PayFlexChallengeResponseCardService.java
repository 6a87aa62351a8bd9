/*
 * Answers a challenge on a PayFlex card. getCardChallengeReply sends the challenge in one command
 * and then fetches a 6-byte reply with a second command, both through a sendAPDU that passes each
 * status word to OCFCardException.checkStatus. setupChallengeResponse allocates the channel and
 * marks its state, which must happen before any command is sent.
 */
package com.sun.opencard.service.payflex;

import com.sun.opencard.service.common.ChallengeResponseCardService;
import com.sun.opencard.service.common.OCFCardException;

import opencard.core.OpenCardException;
import opencard.core.service.CardChannel;
import opencard.core.service.CardServiceException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

/**
 * PayFlex implementation of the "ChallengeResponseCardService" class.
 */

public class
  PayFlexChallengeResponseCardService
  extends ChallengeResponseCardService  
{
  /**
   * The label is ignored. The fifth header byte is 8, matching the 8 data bytes that the 13-byte
   * array leaves after the header. A longer challenge makes arraycopy throw, and a shorter one
   * leaves trailing zero bytes. The second command asks for 6 bytes, and the data of its response
   * is returned.
   */
  private byte[]
    getCardChallengeReply(String challengeResponseLabel, byte[] challenge)
    throws OCFCardException, OpenCardException
  {
    // Our label is a place holder for domain identification.
    // Our challenge is an 8 byte block.

    byte[] setChallenge = new byte[13];

    setChallenge[0] = (byte)0x00;
    setChallenge[1] = (byte)0x88;
    setChallenge[2] = (byte)0x00;
    setChallenge[3] = (byte)0x00;
    setChallenge[4] = (byte)0x08;

    System.arraycopy(challenge, 0, setChallenge, 5, challenge.length );

    sendAPDU(new CommandAPDU(setChallenge));

    byte[] getResponse = new byte[5];

    getResponse[0] = (byte)0x00;
    getResponse[1] = (byte)0xC0;
    getResponse[2] = (byte)0x00;
    getResponse[3] = (byte)0x00;
    getResponse[4] = (byte)0x06;  // Our response is 0x6 long

    ResponseAPDU challengeResponse = sendAPDU(new CommandAPDU(getResponse));

    return challengeResponse.data();
  }

	private ResponseAPDU
		sendAPDU(CommandAPDU apdu)
		throws OpenCardException {
		ResponseAPDU resp = getCardChannel().sendCommandAPDU(apdu);
		OCFCardException.checkStatus(resp.sw());
		return resp;
	}

 /**
  * Allocates the channel and sets the state marker, comparing by reference. No command is sent to
  * the card.
  */
 private void
   setupChallengeResponse()
   throws CardServiceException, CardTerminalException 
 {

 	allocateCardChannel();
   CardChannel channel = getCardChannel();
   // If already selected, return


   if (channel.getState() == PayFlexConstants.payflexAccessAID) {
   	return;
   }

   // payflex must be selected
   channel.setState(PayFlexConstants.payflexAccessAID);

 }
    

}
