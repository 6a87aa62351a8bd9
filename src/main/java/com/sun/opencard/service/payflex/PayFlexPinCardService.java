/*
 * Verifies and changes the card holder PIN on a PayFlex card by sending raw APDUs. Each public
 * operation allocates the channel through setupPinService, selects root file 3F00 and then
 * dedicated file 5F00, sends a verify-key or change-key command for key PIN_KEY, and releases the
 * channel in a finally block. isValidated keeps the last validation result; clearPin and setPin do
 * nothing and deletePin always throws.
 */
package com.sun.opencard.service.payflex;

import com.sun.opencard.service.common.OCFCardException;
import com.sun.opencard.service.common.PinCardService;
import com.sun.opencard.service.common.ServiceUtil;

import opencard.core.OpenCardException;
import opencard.core.service.CardChannel;
import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.opt.terminal.ISOCommandAPDU;

public class PayFlexPinCardService 
	extends PinCardService
{
    /**
     * Status word of the latest response, set before it is checked.
     */
    int     apdu_status;
    boolean isValidated   = false;
    
    private  byte[] changeKey(byte key_info, byte[] old_key, byte[] new_key){
		
		// The command is 5 header bytes plus 16 data bytes, so old_key and new_key must be 16
		// bytes together; for example, two 8-byte padded PINs fill positions 5-12 and 13-20, and
		// longer arrays make arraycopy throw.
		byte[] command=new byte[21];
		byte[] transKey = new byte[16];
		System.arraycopy(old_key, 0 , transKey, 0 , old_key.length);
		System.arraycopy(new_key, 0 , transKey, old_key.length , new_key.length);

		//	CLA
		command[0] = PayFlexConstants.CC_CLA;
		// INSTRUCTION
		command[1] = PayFlexConstants.CHANGE_KEY;
		// KEY VARIANT
		command[2] = PayFlexConstants.DEFAULT_KEY;
		// KEY ID
		command[3] = key_info;
		// DATA LENGTH
		command[4] = (byte)0x10;
		// DATA
		System.arraycopy(old_key, 0, command, 5, old_key.length);
		System.arraycopy(new_key, 0, command, 5+old_key.length, new_key.length);
		
		
		return command;
    }
		

   public void changePin(byte[] old_pin, byte[] new_pin)
		throws OpenCardException, OCFCardException   
	{
		changeUserPin(old_pin, new_pin);
	}
    	
	public void changeUserPin(byte[] oldPin, byte[] newPin)
		throws OpenCardException, OCFCardException
	{
	
		byte[] data = null;
	
		try{
		
			setupPinService();

			// Pads each PIN to the 8 bytes that changeKey's 16-byte data area expects.
			oldPin = ServiceUtil.paddingFF(oldPin, 8);
			newPin = ServiceUtil.paddingFF(newPin, 8);

			// Selecting root and then the dedicated file leaves DF 5F00 current before the
			// change-key command is sent.
			sendAPDU(new CommandAPDU(selectRoot()));
			sendAPDU(new CommandAPDU(selectDedicatedFile()));
    		data = changeKey(PayFlexConstants.PIN_KEY, oldPin, newPin);
			sendAPDU(new CommandAPDU(data));
		}

		finally{releaseCardChannel();}
	}
	
	public void clearPin()
		throws OpenCardException, OCFCardException   
	{
	}

	public void deletePin()
		throws OpenCardException, OCFCardException 
	{
		throw new OCFCardException(0,
				"service not implemented for MicroPayFlex");

	}	
 
	// initialize the service with a given card and a dispatcher
	protected void initialize(CardServiceScheduler dispatcher,
			SmartCard card, boolean b)
		throws CardServiceException
	{
		super.initialize(dispatcher, card, b);
	}
	
    private byte[] selectDedicatedFile(){

		byte[] cmd = new byte[7];

		// CLA
		cmd[0] = (byte)0x00;
		// INSTRUCTION
		cmd[1] = PayFlexConstants.SELECT_FILE;
		// PARAM1
		cmd[2] = (byte)0x00;
		// PARAM2
		cmd[3] = (byte)0x00;
		// LENGTH
		cmd[4] = (byte)0x02;
		// ID1
		cmd[5] = (byte)0x5f;
		// ID2
		cmd[6] = (byte)0x00;
		
		
		return cmd;
    }

    private byte[] selectRoot(){

		byte[] cmd = new byte[7];

		// CLA
		cmd[0] = (byte)0x00;
		// INSTRUCTION
		cmd[1] = PayFlexConstants.SELECT_FILE;
		// PARAM1
		cmd[2] = (byte)0x00;
		// PARAM2
		cmd[3] = (byte)0x00;
		// LENGTH
		cmd[4] = (byte)0x02;
		// ID1
		cmd[5] = (byte)0x3f;
		// ID2
		cmd[6] = (byte)0x00;
		
		
		return cmd;
    }

   private ResponseAPDU sendAPDU(CommandAPDU commandAPDU)
	throws OpenCardException
    {
		ResponseAPDU rapdu = getCardChannel().sendCommandAPDU(commandAPDU);
		apdu_status = rapdu.sw();
		OCFCardException.checkStatus(rapdu.sw());
		return rapdu;
    }
    
    //send ISO Command APDU
    private ResponseAPDU sendAPDU(ISOCommandAPDU commandAPDU)
	throws OpenCardException, OCFCardException
    {
		ResponseAPDU rapdu = getCardChannel().sendCommandAPDU(commandAPDU);	
	
		// 0x9f: response data pending, fetch it with GET RESPONSE
		if (rapdu.sw1() == (byte)0x9f) {

			// In the GET RESPONSE header, CLA, P1 and P2 stay zero and Le is SW2, the number of
			// bytes waiting; the status of this second response replaces the first.
			byte[] cmd = new byte[5];
			cmd[1] = PayFlexConstants.GET_RESPONSE;
			cmd[4] = rapdu.sw2();

			rapdu = getCardChannel().sendCommandAPDU(new CommandAPDU(cmd));
		} 
		apdu_status = rapdu.sw();
		OCFCardException.checkStatus(rapdu.sw());
		
		return rapdu;
    }

    public void setPin(byte[] pin)
       throws OpenCardException, OCFCardException
    {
	}

	private void setupPinService()
		throws OpenCardException, OCFCardException
	{
		allocateCardChannel();
		CardChannel cardChannel = getCardChannel();
		
		// setState is skipped only when the state is the very same constant array object.
		if(cardChannel.getState() == PayFlexConstants.payflexAccessAID)
			return;
		
		cardChannel.setState(PayFlexConstants.payflexAccessAID); 
	}
    
	public boolean validateAndUnlock(byte[] pin)
		throws OpenCardException, OCFCardException

	{
		// Cleared first, so a thrown exception leaves false rather than the previous result.
		isValidated = false;
		isValidated = validateUserPin(pin);
		return isValidated;
	}

	public boolean validatePin(byte[] pin)
		throws OpenCardException, OCFCardException

	{
		isValidated = false;
		// Any failure, including a wrong-PIN status or an over-long PIN, is swallowed here and
		// reported as false; validateAndUnlock lets the same exceptions propagate.
		try {
			isValidated = validateUserPin(pin);
		} catch (Exception e) {
			isValidated = false;
			System.out.println("Invalid Pin");
		}

		return isValidated;
	 }	

	private boolean validateUserPin(byte[] pin)
		throws OpenCardException, OCFCardException
	{

		boolean validated = false;
		byte[] data = null;
	
		try{
		
			setupPinService();
		
			// PINs longer than 8 bytes are rejected before any command is sent, and the finally
			// block still releases the channel.
			if(pin.length > 0x8) {
				throw new OCFCardException(PayFlexConstants.SW_EXCEED_MAX_LENGTH, "invalid parameter length");
			}

			data=ServiceUtil.paddingFF(pin, 8);
			sendAPDU(new CommandAPDU(selectRoot()));
			sendAPDU(new CommandAPDU(selectDedicatedFile()));
			data = verifyKeyAPDU(PayFlexConstants.PIN_KEY, data);
			ResponseAPDU apdu_resp = sendAPDU(new CommandAPDU(data));
			// Only status 9000 counts as validated; any other status that checkStatus lets through
			// leaves the result false.
			if((apdu_resp.sw1() == (byte)0x90) && (apdu_resp.sw2() == 0))
				validated = true;
	
		}
	
		finally{releaseCardChannel();}
		
		return validated;
    }



	private byte[] verifyKeyAPDU(byte key_info, byte[] key_value)
	{
		
		// The length byte is fixed at 8 while the array grows with key_value, so callers pass the
		// 8-byte padded PIN to keep the two in step.
		byte[] command=new byte[5+key_value.length];

		//	CLA
		command[0] = PayFlexConstants.CC_CLA;
		// INSTRUCTION
		command[1] = PayFlexConstants.VERIFY_KEY;
		// KEY VARIANT
		command[2] = PayFlexConstants.DEFAULT_KEY;
		// KEY ID
		command[3] = key_info;
		// DATA LENGTH
		command[4] = (byte)0x08;
		// DATA
		System.arraycopy(key_value, 0, command, 5, key_value.length);
		return command;
	}

		
}
