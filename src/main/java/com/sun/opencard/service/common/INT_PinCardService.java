/*
 * Maps PIN requests onto a PinCardService. changePin, validateAndUnlock and validatePin send PIN
 * strings to the card as bytes and map an exception or a false result to OCF_VERIFY_ERROR.
 * isLocked and lock answer from the pin string alone without touching the card. authorize passes
 * the decision to ServiceUtil.authorize and returns false on any exception. Each result is the
 * encoded string of an OCFReturnValues.
 */
package com.sun.opencard.service.common;

import com.sun.opencard.common.OCFConstants;
import com.sun.opencard.common.OCFDebug;
import com.sun.opencard.common.OCFReturnValues;

import opencard.core.service.CardService;

public class INT_PinCardService {

        public boolean authorize(CardService cs,
                                 String owner,
                                 String currentUID,
                                 String methodName)
        { 
       
            boolean auth;

            try {
                 OCFDebug.debugln("INT_PinCardService::Invoking PinCardService method with owner =  " +  owner  + " currentUID = " + currentUID);    
                 // An exception from ServiceUtil.authorize is treated as a denial, so callers
                 // cannot tell an error from a refusal.
                 auth = ServiceUtil.authorize(cs, owner, currentUID, methodName); 
            }
            catch (Exception e) {
                    return false;
            }

            return auth;
        }

        public String changePin(CardService cs,
                                String pin,
                                String oldPin,
                                String newPin)
              throws Exception
        {
            OCFReturnValues values = 
                        new OCFReturnValues(OCFConstants.OCF_SUCCESS, null);

            OCFDebug.debugln("INT_PinCardService::Invoking PinCardService method with pin =  ****"); 

            int numRetries = 0;

            // Only oldPin and newPin reach the card, each as bytes in the platform default
            // charset. The pin argument plays no part, and a null oldPin or newPin is caught
            // below.
            try {

                 ((PinCardService) cs).changePin( oldPin.getBytes(),
                                                  newPin.getBytes()); 
            }
            catch (Exception e) {
                  e.printStackTrace();

                  values.setMessage(e.getMessage());
                  // A card failure here becomes OCF_VERIFY_ERROR with the message, not
                  // OCF_EXCEPTION as in the import and signature adapters.
                  values.setStatus(OCFConstants.OCF_VERIFY_ERROR); 
                  return values.getReturnValues();  
            }
            return values.getReturnValues();  
        }
        public String validateAndUnlock(CardService cs,
                                        String owner,
                                        String newPin)
               throws Exception
        {
              OCFReturnValues values = 
                            new OCFReturnValues(OCFConstants.OCF_SUCCESS, null);
            
              int numRetries = 0;
              boolean b;

              OCFDebug.debugln("INT_PinCardService::Invoking PinCardService method with pin =  ****"); 

              try {
                  // A false result and a thrown exception both give OCF_VERIFY_ERROR. Only the
                  // exception path attaches a message, so a rejected PIN returns the status alone.
                  b = ((PinCardService) cs).validateAndUnlock( newPin.getBytes() ); 
              }
              catch (Exception e) {

                  values.setMessage(e.getMessage());
                  values.setStatus(OCFConstants.OCF_VERIFY_ERROR); 
                  return values.getReturnValues();  
              }

              if (b == false)  {
                  values.setStatus(OCFConstants.OCF_VERIFY_ERROR); 
              }
              return values.getReturnValues();  
        }
        public String validatePin(CardService cs,
                                  String owner,
                                  String newPin)
               throws Exception
        {
              OCFReturnValues values = 
                            new OCFReturnValues(OCFConstants.OCF_SUCCESS, null);
            
              int numRetries = 0;
              boolean b;

              OCFDebug.debugln("INT_PinCardService::Invoking PinCardService method with pin =  ****"); 

              try {
                  // Outcomes map as in validateAndUnlock, except that a card exception also prints
                  // its stack trace; owner is not sent.
                  b = ((PinCardService) cs).validatePin( newPin.getBytes()); 
              }
              catch (Exception e) {

                  e.printStackTrace();
                  values.setMessage(e.getMessage());
                  values.setStatus(OCFConstants.OCF_VERIFY_ERROR); 
                  return values.getReturnValues();  
              }

              if (b == false)  {
                  values.setStatus(OCFConstants.OCF_VERIFY_ERROR); 
              }
              return values.getReturnValues();  
        }

        /**
         * The card is unlocked while its handle holds the PIN that
         * validateAndUnlock stored; pin is "" when it holds none.
         */
        public String isLocked(CardService cs,
                               String pin)
        {
              // Only the empty string counts as locked, and any other value reports
              // OCF_CARD_UNLOCKED without asking the card. A null pin throws NullPointerException
              // to the caller, since nothing here catches it.
              if (pin.equals(""))
                  return new OCFReturnValues(OCFConstants.OCF_CARD_LOCKED, null).getReturnValues();
              return new OCFReturnValues(OCFConstants.OCF_CARD_UNLOCKED, null).getReturnValues();
        }

        /**
         * Locks the card again: on success the dispatcher clears the PIN
         * of the handle. A card already locked answers OCF_CARD_LOCKED.
         */
        public String lock(CardService cs,
                           String pin)
        {
              // Nothing is sent to the card: a non-empty pin gives OCF_SUCCESS, and a null pin
              // throws NullPointerException.
              if (pin.equals(""))
                  return new OCFReturnValues(OCFConstants.OCF_CARD_LOCKED, null).getReturnValues();
              return new OCFReturnValues(OCFConstants.OCF_SUCCESS, null).getReturnValues();
        }
}
