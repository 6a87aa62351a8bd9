/*
 * Gives a caller raw access to the card. setupPassThruService allocates a card channel and tags
 * its state with the PayFlex access AID array. sendAPDU forwards one command on that channel and
 * records its status word, and testMyself chains the two for a single command supplied by the
 * caller, releasing the channel in its finally block.
 */
package com.sun.opencard.service.payflex;

import com.sun.opencard.service.common.OCFCardException;
import com.sun.opencard.service.common.PassThruCardService;
import com.sun.opencard.service.common.ServiceUtil;

import opencard.core.OpenCardException;
import opencard.core.service.CardChannel;
import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.opt.terminal.ISOCommandAPDU;


public class PayFlexPassThruCardService extends PassThruCardService
{	
	
	/**
	 * Status word of the latest response, stored before the check, so it stays set even if that
	 * check throws.
	 */
	int apdu_status;
	
	//  Initializes the service with a given card and a dispatcher
	protected void initialize(CardServiceScheduler dispatcher, SmartCard card, boolean interactive)
		throws CardServiceException
	{
		super.initialize(dispatcher, card, interactive);
	}
    
	public ResponseAPDU sendAPDU(CommandAPDU commandAPDU)
	throws OpenCardException
	{
		ResponseAPDU rapdu = getCardChannel().sendCommandAPDU(commandAPDU);
		apdu_status = rapdu.sw();
		OCFCardException.checkStatus(rapdu.sw());  
		return rapdu;
    }
	
	//send ISO Command APDU
	protected ResponseAPDU sendAPDU(ISOCommandAPDU commandAPDU)
	throws OpenCardException
	{
		ResponseAPDU rapdu = getCardChannel().sendCommandAPDU(commandAPDU);
		apdu_status = rapdu.sw();
		OCFCardException.checkStatus(rapdu.sw());  
		return rapdu;
		}

	//	Activates the PAYFLEX service
	protected void setupPassThruService()
		throws CardServiceException, CardTerminalException
	{
		allocateCardChannel();
		CardChannel cardChannel = getCardChannel();
		
		// This is a reference comparison, so only a state set with this same constant array object
		// counts as already set; an equal copy would not.
		if(cardChannel.getState() == PayFlexConstants.payflexAccessAID)
			return;
		
		cardChannel.setState(PayFlexConstants.payflexAccessAID); 
	}

	public void testMyself(byte[] testAppCmd){

		try {

			// Setup must come first because sendAPDU uses whatever channel is currently allocated.
			setupPassThruService();
			
			
			//	Send the given command unchanged

			CommandAPDU challengeAPDU =new CommandAPDU(testAppCmd) ;		 	
			ResponseAPDU respAPDU=sendAPDU(challengeAPDU);

			// Prints only the response data bytes, not the status word, and any exception is
			// printed rather than passed on.
			System.out.println(new StringBuffer("resp data").append(ServiceUtil.toHexString(respAPDU.data())).toString());
		}
		catch (Exception e) { e.printStackTrace();
							}
		finally { releaseCardChannel(); }
		
	}
    
}
