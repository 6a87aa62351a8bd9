/*
 * Wraps SignatureCardService for string-based callers. authorize passes the access decision to
 * ServiceUtil.authorize and denies on any exception. sign forwards the PIN bytes, key reference,
 * algorithm name and message to the card and returns the signature as hex under "signedData". Card
 * or cast failures come back as OCF_EXCEPTION with the exception message instead of being thrown.
 */
package com.sun.opencard.service.common;

import com.sun.opencard.common.OCFConstants;
import com.sun.opencard.common.OCFDebug;
import com.sun.opencard.common.OCFReturnValues;

import opencard.core.service.CardService;
import opencard.opt.security.PrivateKeyRef;

public class INT_SignatureCardService {

        
        public boolean authorize(CardService cs,
                                 String owner,
                                 String currentUID,
                                 String methodName)
        {  
           boolean auth;

           try { 
                 OCFDebug.debugln("INT_SignatureCardService:: Invoking SignatureCardService");
	         OCFDebug.debugln(" method with owner =  " +  owner  + " currentUID = " + currentUID);
                 // Exceptions from ServiceUtil.authorize are swallowed and become false.
                 auth = ServiceUtil.authorize(cs, owner, currentUID, methodName); 
           }
           catch (Exception e) {
             
              return false;
           }
           return auth;
        }
        public String sign(CardService cs,
                           String pin,
                           PrivateKeyRef alias,
                           String algorithm,
                           byte[] messageToSign)
               throws Exception
        {
                  OCFReturnValues values = 
                             new OCFReturnValues(OCFConstants.OCF_SUCCESS, null);
                  byte[] signature = null;

                  System.out.print("INT_SignatureCardService::Invoking SignatureCardService");
                  System.out.println(" method with pin =  ****"); 
                  // The PIN is sent as bytes in the platform default charset. The alias and
                  // algorithm pass through unchecked, so the card service alone decides whether
                  // they are acceptable.
                  try {

                       signature = ((SignatureCardService) cs).sign(pin.getBytes(), 
                                                                    alias, 
                                                                    algorithm, 
                                                                    messageToSign);
                  }
                  catch (Exception e) {

                     values.setMessage(e.getMessage());
                     values.setStatus(OCFConstants.OCF_EXCEPTION);
                     return values.getReturnValues(); 
                  }

                  // This is reached only when sign returned without throwing, and the hex
                  // signature is the only return parameter added.
                  values.addReturnParam("signedData", 
                                         ServiceUtil.toHexString(signature));

                  return values.getReturnValues();  
        }
}
