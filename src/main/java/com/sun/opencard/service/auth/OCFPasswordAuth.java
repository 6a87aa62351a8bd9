/*
 * Runs password authentication as a multi-call exchange whose progress is kept in the client's
 * authentication state under "PASSWORD". On the first call it tries to read a password stored on
 * the card, using the PIN saved by PIN authentication, and either sends it straight to the client
 * for validation or asks the client to supply one. Later calls forward the typed password for
 * validation, then turn the client's verdict, passed in through mode, into success or an
 * invalid-password status.
 */
package com.sun.opencard.service.auth;

import com.sun.opencard.common.OCFConstants;
import com.sun.opencard.common.OCFDebug;
import com.sun.opencard.common.OCFReturnValues;
import com.sun.opencard.server.OCFCardHandle;
import com.sun.opencard.server.OCFClientHandle;
import com.sun.opencard.service.common.OCFCardException;
import com.sun.opencard.service.common.UserInfo;
import com.sun.opencard.service.common.UserInfoCardService;

import opencard.core.service.SmartCard;

public class OCFPasswordAuth extends OCFAuth {

    /**
     * Values kept as the entry's state: GET_PASSWORD waits for the user to type a password,
     * VALIDATE_PASSWORD waits for the client's verdict on the password sent out.
     */
    private final int GET_PASSWORD  = 0;
    private final int VALIDATE_PASSWORD  = 1;

    // OCF entry point for Password Authentication. 
    /**
     * authenticate : This is the interface for performing 
     *               password authentication with smart cards.
     * Parameters : 
     * ch      : client handle holding the authentication state 
     * cih     : card handle 
     * chal    : password entered by the user 
     * uid     : unique id for a specific user info service
     * mode    : operation mode
     */

    public String authenticate( OCFClientHandle ch,
                                OCFCardHandle cih, String chal,
                                String uid, int mode) throws Exception {
        OCFDebug.debugln("In OCFPasswordAuth::authenticate");
        OCFReturnValues retVal = new OCFReturnValues(OCFConstants.OCFAUTH_SUCCESS, null);
        String password = null;
        OCFAuthenticate auth = getAuth(ch); 
        OCFPasswordAuthData up = (OCFPasswordAuthData)
                               auth.getAuthData("PASSWORD");
        String cardName;
        // Check for Smart Cart
        SmartCard sc = cih.getSmartCard();
        if (sc == null) {
            retVal.setStatus(OCFConstants.OCF_NOCARD);
            auth.setRetStatus(1);
            return retVal.getReturnValues();
        } 
        cardName = cih.getCardName();
        // The service class is built from the card name; a card named PayFlex resolves to
        // com.sun.opencard.service.payflex.PayFlexUserInfoCardService, and a name with no such
        // class makes Class.forName throw.
        Class cardClass = Class.forName("com.sun.opencard." + "service." +
                                           cardName.toLowerCase() + "." + cardName
                                           + "UserInfoCardService");
        UserInfoCardService ui = (UserInfoCardService)
                      sc.getCardService(cardClass, false);
        if (ui == null) {
            retVal.setStatus(OCFConstants.OCF_SERVICE_NOT_SUPPORTED);
            auth.setRetStatus(1);
            sc.close();
            return retVal.getReturnValues();
        }
 
        // The finally block closes the card on every path from here, exceptions included, but the
        // entry is saved only when no exception escapes.
        try {
        if (up == null) {                  // First attempt
            // Without a stored PIN entry the card is asked with an empty byte array.
            byte[] pin = "".getBytes();
            if (auth.getAuthData("PIN") != null)
                pin =  ((OCFPinAuthData) auth.getAuthData("PIN"))
                             .getPin().getBytes();
            up  = new OCFPasswordAuthData(chal, uid, GET_PASSWORD);
            try {
             password = ui.getUserPassword(pin, uid);
            // Some cards signal a missing password through a status
            // word; those are tolerated, everything else is rethrown
            } catch (OCFCardException e) {
                 // Only CyberFlex or IButton messages containing 9101, and PayFlex messages
                 // containing 6300, are swallowed, leaving password null; any other card or
                 // message is rethrown.
                 if (cardName.equals("CyberFlex") 
                        || cardName.equals("IButton")) { 
                     if (e.getMessage().indexOf("9101") == -1)
                         throw e;
                 } else if (cardName.equals("PayFlex")) {
                     if (e.getMessage().indexOf("6300") == -1)
                         throw e;
                 }
                 else
                     throw e;
            }
            // A non-empty card password goes to the client for validation at once; otherwise the
            // client is asked for one, and uid is saved as the tag so the next call can look up
            // the user.
            if ((password != null) && (!password.equals(""))) {
                UserInfo ud = ui.getUserInfo(uid);
                retVal.setStatus(OCFConstants.OCFAUTH_OP);
                retVal.addReturnParam("tag", OCFConstants.OCFAUTH_VALIDATE_PASSWORD);
                retVal.addReturnParam("uitag", uid);
                retVal.addReturnParam("username", ud.getName());
                retVal.addReturnParam("password", password);

                auth.setRetStatus(2);
                up.setState(VALIDATE_PASSWORD);

            } else {
                retVal.setStatus(OCFConstants.OCFAUTH_OP);
                retVal.addReturnParam("tag", OCFConstants.OCFAUTH_GET_PASSWORD);

                auth.setRetStatus(2);
                up.setState(GET_PASSWORD);
                up.setTag(uid);
            }
        } else {
            switch (up.getState()) {

            case GET_PASSWORD: {
                // The user record comes from the tag saved on the first call, while uitag echoes
                // the uid of this call.
                UserInfo ud = ui.getUserInfo(up.getTag());
                retVal.setStatus(OCFConstants.OCFAUTH_OP);
                retVal.addReturnParam("tag", OCFConstants.OCFAUTH_VALIDATE_PASSWORD);
                retVal.addReturnParam("uitag",uid);
                retVal.addReturnParam("username", ud.getName());
                retVal.addReturnParam("password", chal);
                        
                auth.setRetStatus(2);
                up.setState(VALIDATE_PASSWORD);
                break;
            }
            // Only mode 5 counts as a pass, which resets the state to GET_PASSWORD for the next
            // round; any other mode reports an invalid password and stays in VALIDATE_PASSWORD.
            case VALIDATE_PASSWORD: {
                if (mode == 5) {
                    retVal.setStatus(OCFConstants.OCFAUTH_SUCCESS);
                    auth.setRetStatus(0);
                    up.setState(GET_PASSWORD);
                    
                } else {
                    retVal.setStatus(OCFConstants.OCFAUTH_INVALID_PASSWORD);
                    auth.setRetStatus(1);
                    up.setState(VALIDATE_PASSWORD);
                }
                break;
            }
            } // switch
        }
        } finally {
            sc.close();
        }
        auth.setAuthData("PASSWORD", up);
        setAuth(ch, auth);
        OCFDebug.debugln("PasswordAuth Returing : " + retVal);
        return retVal.getReturnValues();
    }

}
