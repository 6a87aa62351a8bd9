/*
 * Produces an RSA signature on the card. sign zero-pads the PIN, pads the message with the
 * inherited hashPadData, selects the applet through setup, and sends both in one command,
 * returning the response data. sendAPDU records the status word and runs the shared status check.
 * The channel is released in a finally block.
 */
package com.sun.opencard.service.cyberflex;

import com.sun.opencard.service.common.OCFCardException;
import com.sun.opencard.service.common.ServiceUtil;
import com.sun.opencard.service.common.SignatureCardService;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

import opencard.core.OpenCardException;
import opencard.core.service.CardChannel;
import opencard.core.service.CardServiceException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.ResponseAPDU;
import opencard.opt.security.PrivateKeyRef;
import opencard.opt.terminal.ISOCommandAPDU;

public class CyberFlexSignatureCardService extends SignatureCardService
{
	/**
	 * Status word of the latest response, set by sendAPDU.
	 */
	int apdu_status;
	private PrivateKey privKey;

	public CyberFlexSignatureCardService()
	{
		ocf_codes = new CyberFlexCode();
	}

	public ResponseAPDU sendAPDU(ISOCommandAPDU apdu) throws OpenCardException
	{
		ResponseAPDU response;
		response = getCardChannel().sendCommandAPDU(apdu);
		apdu_status = response.sw();
		OCFCardException.checkStatus(response.sw());
		return response;
	}

	/**
	 * The channel state marks the applet as selected. The == test compares references, and a
	 * failed select reaches the caller.
	 */
	public void setup() throws CardServiceException, CardTerminalException
	{
		allocateCardChannel();
		CardChannel m_channel = getCardChannel();
		if (m_channel.getState() == ocf_codes.AIDBytes())
			return;
		ISOCommandAPDU command_apdu = new ISOCommandAPDU(
				ocf_codes.Select_CLAByte(), 
				ocf_codes.Select_INSByte(), 4, 0,
				ocf_codes.AIDBytes());
		try
		{
			sendAPDU(command_apdu);
		}
		catch (OpenCardException e)
		{
			e.printStackTrace();
			throw new CardServiceException(e.getMessage());
		}
		m_channel.setState(ocf_codes.AIDBytes());
	}

	/**
	 * Only the algorithm name "RSA" is accepted, and any other name throws before setup allocates
	 * the channel. The PIN goes in front of the padded message under instruction 0x48. Card and
	 * terminal errors become CardServiceException.
	 */
	public byte[] sign(byte pinData[], PrivateKeyRef refKey, String algorithm,
			byte message[]) throws CardServiceException, InvalidKeyException,
			CardTerminalException
	{
		System.out.println("enter my signing fucntion ....");
		ResponseAPDU response;
		try
		{
			byte pin[] = ServiceUtil.paddingZero(pinData, ocf_codes
					.USER_PIN_LENGTH_Byte());
			if (!algorithm.equals("RSA"))
				throw new CardServiceException(algorithm + " not supported");
			setup();
			int keyLength = 128;
			String paddingSchema = "default";
			byte padded[] = hashPadData(message);
			byte my_command[] = ServiceUtil.arrayJoin(pin, padded);
			// Prints the padded block and then the card's response as hex.
			ServiceUtil.printhex(padded);
			ISOCommandAPDU command_apdu = new ISOCommandAPDU(
					ocf_codes.Select_RSAByte(), 0x48, 0, 0, my_command);
			response = sendAPDU(command_apdu);
			ServiceUtil.printhex(response.data());
		}
		catch (OpenCardException e)
		{
			throw new CardServiceException(e.getMessage());
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new CardServiceException(e.getMessage());
		}
		finally
		{
			releaseCardChannel();
		}
		// Reached only when sendAPDU returned normally, so response is set.
		return response.data();
	}
}
