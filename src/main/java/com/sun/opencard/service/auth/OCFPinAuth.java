/*
 * Drives a two-call PIN exchange kept in the client's authentication state under "PIN". The first
 * call only stores a new entry in state ENTER_PIN and asks the client for a PIN. A later call in
 * that state checks the PIN typed into chal against the card's PIN service and, on success, hands
 * the PIN to the card handle. Password authentication reads this stored PIN to fetch the card
 * password.
 */
package com.sun.opencard.service.auth;

import com.sun.opencard.common.OCFConstants;
import com.sun.opencard.common.OCFDebug;
import com.sun.opencard.common.OCFReturnValues;
import com.sun.opencard.server.OCFCardHandle;
import com.sun.opencard.server.OCFClientHandle;
import com.sun.opencard.service.common.PinCardService;
import com.sun.opencard.utils.OCFUtils;

import opencard.core.service.SmartCard;

public class OCFPinAuth extends OCFAuth {

    /**
     * Equals 0, the same value written on success, so a call after a good PIN validates chal
     * again; failures write state 1.
     */
    private final int ENTER_PIN     = 0;

    // OCF entry point for Pin Authentication. 
    /**
     * authenticate : This is the interface for performing pin 
     *                authentication with smart cards.
     * Parameters : 
     * ch      : client handle holding the authentication state 
     * cih     : card handle 
     * chal    : pin entered by the user 
     * uid     : unique id for a specific pin service
     * mode    : operation mode
     */

    public String authenticate(OCFClientHandle ch,
                               OCFCardHandle cih, String chal,
                               String uid, int mode) throws Exception {
        OCFDebug.debugln("In OCFPinAuth::authenticate");
        OCFReturnValues retVal = new 
                OCFReturnValues(OCFConstants.OCFAUTH_SUCCESS, null);
        OCFAuthenticate auth = getAuth(ch); 
        OCFPinAuthData pa = (OCFPinAuthData)
                                  auth.getAuthData("PIN");
        // A return status of 2 goes with each OCFAUTH_OP reply here, asking the client for input.
        if (pa == null) {                  // First attempt
            auth.setAuthData("PIN", new OCFPinAuthData(chal, uid, ENTER_PIN));
            retVal.setStatus(OCFConstants.OCFAUTH_OP);
            retVal.addReturnParam("tag", OCFConstants.OCFAUTH_ENTER_PIN);
            auth.setRetStatus(2);
            setAuth(ch, auth);
            return retVal.getReturnValues();
        } 

        OCFDebug.debugln("OCFAuthenticationService::status = " + pa.getState());
        switch (pa.getState()) {

        case ENTER_PIN: {
            // The PIN is recorded before validation, so the entry holds the last PIN typed even if
            // the card rejects it.
            pa.setPin(chal);
            Class cardClass = OCFUtils.getClass("PinCardService", "cardservicelocations");
            SmartCard sc = cih.getSmartCard();
            if (sc == null) {
                retVal.setStatus(OCFConstants.OCF_NOCARD);
                pa.setState(1);
                auth.setRetStatus(1);
            } else {
                PinCardService ps = (PinCardService) OCFUtils.getCardService(sc, cardClass, cih);

            if (ps == null) {
                retVal.setStatus(OCFConstants.OCF_SERVICE_NOT_SUPPORTED);
                pa.setState(1);
                auth.setRetStatus(1);
                sc.close();
            } else {
                // chal is passed as bytes in the platform default charset; false marks the PIN
                // invalid.
                if (ps.validateAndUnlock(chal.getBytes()) == false) {
                    retVal.setStatus(OCFConstants.OCFAUTH_INVALID_PIN);
                    pa.setState(1);
                    auth.setRetStatus(1);

                } else {
                        pa.setState(0);
                        auth.setRetStatus(0);
                        cih.setPin(chal);
                    }
                    sc.close();
                }
            }
            // Failures set the return status to 1, so the entry is written back with setAuth only
            // after a successful validation.
            if (auth.getRetStatus() != 1) {
                auth.setAuthData("PIN", pa);
                setAuth(ch, auth);
            }
            break;
        }     
        // Any other state, such as the 1 set after a failure, restarts the exchange by asking for
        // the PIN again.
        default: {
            pa.setState(ENTER_PIN);
            retVal.setStatus(OCFConstants.OCFAUTH_OP);
            retVal.addReturnParam("tag", OCFConstants.OCFAUTH_ENTER_PIN);
            auth.setRetStatus(2);
        }
        } // switch

        return retVal.getReturnValues();
    }
}
