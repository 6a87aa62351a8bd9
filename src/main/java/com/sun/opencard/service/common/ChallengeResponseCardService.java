/*
 * Verifies a card by challenge and response. challenge draws eight random bytes and selects the
 * applet unless the channel state shows it already selected. It then sends the application type
 * with the challenge, encrypts the same bytes on the host with the DES key from the server
 * properties, and compares the first six bytes of both. Any exception or mismatch inside the try
 * gives false, and the card channel allocated there is released in finally.
 */
package com.sun.opencard.service.common;

import com.sun.ami.crypto.AMI_Crypto;
import com.sun.opencard.utils.OCFUtils;

import java.security.SecureRandom;

import opencard.core.OpenCardException;
import opencard.core.service.CardChannel;
import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.ResponseAPDU;
import opencard.opt.terminal.ISOCommandAPDU;

public class ChallengeResponseCardService extends OCFCardService {

	private static final int RESPONSE_LENGTH = 6;
	private static final int DES_BLOCK_SIZE = 8;
	private static final int DES_KEY_SIZE = 8;

	protected OCFCode ocf_codes;

	public boolean challenge(String appType, String userID) 
		throws OpenCardException, OCFCardException {
	
		byte challengeData[] = new byte[DES_BLOCK_SIZE];
		SecureRandom	random=null;

		try{
			random = SecureRandom.getInstance("SHA1PRNG");
		}catch (Exception e){
			e.printStackTrace();
		}
			
		random.nextBytes(challengeData);
	
		try {

			setupChallengeResponse();

			byte[] responseData = getCardChallengeReply(appType, challengeData);

			byte[] key = getKey(appType, userID);

			byte[] IV = getIV(userID);

			// encrypt the challenge locally and compare with the card's reply
			AMI_Crypto amic = new AMI_Crypto();
			amic.ami_init();
			amic.ami_des3des_encrypt("DES", challengeData, challengeData.length, 
			    2, key, IV);
			byte answer[] = amic.getOutputData();
			amic.ami_end();

			// Only RESPONSE_LENGTH bytes are compared; a reply shorter than that throws an index
			// exception, which the catch turns into false.
			for(int i=0; i<RESPONSE_LENGTH; i++)
				if (responseData[i] != answer[i])
					return false;

			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			releaseCardChannel();
		}
		return false;
	}

	/**
	 * Sends the zero-padded application type followed by the challenge
	 * to the card and returns its reply.
	 */
	private byte[] getCardChallengeReply(String appType, byte[] data) 
		throws OCFCardException, OpenCardException
	{
		// Zero-padding the application type to APPTYPE_LENGTH bytes puts the eight challenge bytes
		// at a fixed offset; the APDU asks for six bytes back.
		byte[] command = ServiceUtil.paddingZero(appType.getBytes(), ocf_codes.APPTYPE_LENGTH_Byte());
		command = ServiceUtil.arrayJoin(command, data);

		ISOCommandAPDU apdu = new ISOCommandAPDU(
			ocf_codes.UserClassByte(), ocf_codes.CHALLENGE_RESPONSE_Byte(), 0, 0, command, RESPONSE_LENGTH);
		ResponseAPDU response = sendAPDU(apdu);
		return response.data();
	}

	/**
	 * Derives the IV used to encrypt/decrypt the challenge/response validation.
	 */
	protected byte[] getIV(String userID)
	{
		byte data[] = new byte[DES_BLOCK_SIZE];
		for(int i=0; i<data.length; i++)
			data[i]=0;
		return data;
	}

	/**
	 * Derives the keys used to encrypt/decrypt the challenge/response validation.
	 *
	 * The key is read as a hex string from the server properties; null when it is missing.
	 */
	protected byte[] getKey(String appType, String userID)
	{
		byte key[] = new byte[DES_KEY_SIZE];

		try {
			
			// The property name joins appType and userID, so app and u1 give
			// ocf.server.keys.chkey.app.u1, and the value must be exactly 16 characters.
			String htmp = OCFUtils.getProperty(
			"ocf.server.keys.chkey." + appType + "." + userID, null);
			if (htmp.length() != DES_KEY_SIZE*2)
				return null;

			char htmp2[] = htmp.toCharArray();
			for(int i=0; i<key.length; i++) {
				short s1, s2;
				// A character above '@' is taken as a letter, so 'A' minus 55 is 10, while digits
				// minus 48 give 0 to 9; the pair "1F" becomes 1*16+15 = 31.
				if (htmp2[2*i] > '@')
					s1 = (short)(htmp2[2*i]-55);
				else
					s1 = (short)(htmp2[2*i]-48);
				if (htmp2[2*i+1] > '@')
					s2 = (short)(htmp2[2*i+1]-55);
				else
					s2 = (short)(htmp2[2*i+1]-48);
				key[i] = (byte)(s1*16+s2);
			}
			return key;
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	protected void initialize(CardServiceScheduler cs,
        SmartCard sc, boolean e) throws CardServiceException
	{
		super.initialize(cs, sc, e);
    }

	private ResponseAPDU sendAPDU(ISOCommandAPDU apdu) 
		throws OpenCardException
	{
		ResponseAPDU response = getCardChannel().sendCommandAPDU(apdu);
		// The status word is checked before the reply is returned, so callers get a reply only
		// after OCFCardException.checkStatus has accepted it.
		OCFCardException.checkStatus(response.sw());
		return response;
	}

	/**
	 * Allocates the card channel and selects the applet unless the channel
	 * already holds its AID as state.
	 */
	private void setupChallengeResponse() 
		throws CardServiceException, CardTerminalException
	{
		allocateCardChannel();
		CardChannel cc = getCardChannel();

		// The state is compared by identity with ==, so the SELECT is skipped only when the state
		// is the same array object that AIDBytes returned.
		if (cc.getState() == ocf_codes.AIDBytes())
			return;

		ISOCommandAPDU apdu = new ISOCommandAPDU(
			ocf_codes.Select_CLAByte(), ocf_codes.Select_INSByte(), 4, 0, ocf_codes.AIDBytes());
		try {
			sendAPDU(apdu);
		} catch (OpenCardException ocfe) {
			ocfe.printStackTrace();
			throw new CardServiceException(ocfe.getMessage());
		}
		// Recording the AID as channel state lets a later call on the same channel skip the
		// SELECT.
		cc.setState(ocf_codes.AIDBytes());
	}

}
