/*
 * Runs a challenge-response check against the inserted card and caches the result in the client's
 * authentication state under "ChallengeResponse". A cached entry with state 0 means a passed
 * challenge, so the method returns success without touching the card. Otherwise it looks up the
 * user's name for uid through a user-info service and asks the challenge-response service to
 * challenge it. The entry state and setRetStatus both use 0 for a pass and 1 for a failure.
 */
package com.sun.opencard.service.auth;

import com.sun.opencard.common.OCFConstants;
import com.sun.opencard.common.OCFDebug;
import com.sun.opencard.common.OCFReturnValues;
import com.sun.opencard.server.OCFCardHandle;
import com.sun.opencard.server.OCFClientHandle;
import com.sun.opencard.service.common.ChallengeResponseCardService;
import com.sun.opencard.service.common.UserInfo;
import com.sun.opencard.service.common.UserInfoCardService;
import com.sun.opencard.utils.OCFUtils;

import opencard.core.service.SmartCard;

public class OCFChallengeResponseAuth extends OCFAuth {

    /**
     * authenticate : This is the interface for performing Challenge Response 
     *                authentication with smart cards.
     * Parameters : 
     * ch      : client handle holding the authentication state 
     * cih     : card handle 
     * owner   : user or applet id 
     * uid     : unique id for a specific Challenge Response service
     * mode    : operation mode
     */

    public String authenticate(OCFClientHandle ch,
                               OCFCardHandle cih, String owner,
                               String uid, int mode) throws Exception {
        OCFDebug.debugln("In OCFChallengeResponseAuth::authenticate");
        OCFReturnValues retVal = new
             OCFReturnValues(OCFConstants.OCFAUTH_SUCCESS, null);
        // get OCFAuthentication object from OCFClientHandle    
        OCFAuthenticate auth = getAuth(ch);
        OCFChallengeResponseAuthData cr = (OCFChallengeResponseAuthData)
                                          auth.getAuthData("ChallengeResponse");
        
        // A missing entry or a nonzero state restarts the exchange, so a failed challenge is
        // retried from scratch on the next call.
        if (cr == null || cr.getState() != 0) { 
            // this is first time, or the last challenge failed: get challenge words from card 
            cr = new OCFChallengeResponseAuthData(owner, uid, 0);
            
            Class cardClass = OCFUtils.getClass("UserInfoCardService",
                                                "cardservicelocations");
            SmartCard sc = cih.getSmartCard();
            // These early returns neither store the new entry nor call setAuth, so the next call
            // takes this branch again.
            if (sc == null) {
                retVal.setStatus(OCFConstants.OCF_NOCARD);
                cr.setState(1);
                auth.setRetStatus(1);
                return retVal.getReturnValues();
            } 
            UserInfoCardService ui = (UserInfoCardService) 
                            OCFUtils.getCardService(sc, cardClass, cih);

            if (ui == null) {
                retVal.setStatus(OCFConstants.OCF_SERVICE_NOT_SUPPORTED);
                cr.setState(1);
                auth.setRetStatus(1);
                sc.close();
                return retVal.getReturnValues();
            }

            // The name from this user record, together with uid, is what the card is challenged
            // with.
            UserInfo user =   ui.getUserInfo(uid);

            ChallengeResponseCardService cr1 = (ChallengeResponseCardService) OCFUtils.getCardService(sc, 
                                                                OCFUtils.getClass("ChallengeResponseCardService"
                                                                    , "cardservicelocations"), cih);
            if (cr1 == null) {
                retVal.setStatus(OCFConstants.OCF_SERVICE_NOT_SUPPORTED);
                cr.setState(1);
                auth.setRetStatus(1);
                sc.close();
                return retVal.getReturnValues();
            }

            // The card service decides the outcome; false switches the reply to OCFAUTH_FAILURE,
            // while true leaves the initial success status.
            if (!cr1.challenge(uid, user.getName())) {
                retVal.setStatus(OCFConstants.OCFAUTH_FAILURE);
                cr.setState(1);
                auth.setRetStatus(1);
            } else {
                cr.setState(0);
                auth.setRetStatus(0);
            }
  
            // Both outcomes close the card before the entry is stored, so only a completed
            // challenge, passed or failed, changes the cached state.
            sc.close();

            // write back the auth data into authenticate object
            auth.setAuthData("ChallengeResponse", cr);
            setAuth(ch, auth);
        }
        return retVal.getReturnValues();
    }
}
