/*
 * Adapter that runs a challenge-response check or an authorization check on a CardService and
 * reports the outcome. authenticate encodes a pass as OCF_SUCCESS and a failed challenge as
 * OCF_VERIFY_ERROR, letting exceptions from the card service propagate; authorize returns false on
 * any exception.
 */
package com.sun.opencard.service.common;

import com.sun.opencard.common.OCFConstants;
import com.sun.opencard.common.OCFDebug;
import com.sun.opencard.common.OCFReturnValues;

import opencard.core.OpenCardException;
import opencard.core.service.CardService;

public class INT_ChallengeResponseCardService {

	/**
	 * Logging failures are swallowed so that they never affect the result.
	 */
	private void debug(String method, String msg) {
	    try {
		OCFDebug.debugln("INT_ChallengeResponseCardService::" +
		    method + ", " + msg);
	    } catch (Exception e) {
	    }
	}

	public String authenticate(CardService cs, String cardTerminalName, String appType, String userID)
      	throws OpenCardException {
        
		debug("authenticate", "appTag=" + appType + ", userName=" + userID);

		OCFReturnValues ocfrv = new OCFReturnValues();
		// The service must be a ChallengeResponseCardService; otherwise the cast throws and the
		// exception reaches the caller.
		if (((ChallengeResponseCardService)cs).challenge(appType, userID)) {
		    debug("authenticate", "success");
		    ocfrv.setStatus(OCFConstants.OCF_SUCCESS);
		} else {
		    debug("authenticate", "failed");
		    ocfrv.setStatus(OCFConstants.OCF_VERIFY_ERROR);
		}
      
		return ocfrv.getReturnValues();
	}
	
    public boolean authorize(CardService cs, String cardName, 
			     String cardTerminalName, String command) {

	try {
	    debug("authorize", "Invoking ChallengeResponseCardService");
	    OCFDebug.debugln("\twith owner =  " + cardName + 
		" currentUID = " + cardTerminalName);
	    // Any exception during the check is treated as a refusal.
	    return ServiceUtil.authorize(cs, cardName, 
					 cardTerminalName, command);
	} catch (Exception e) {
	    return false;
	}
    }
    
}
