/*
 * Adapts PassThruCardService for the dispatcher. authorize defers to ServiceUtil.authorize, and
 * sendCommandAPDU forwards a raw command APDU and reports the result as an OCFReturnValues string.
 */
package com.sun.opencard.service.common;

import com.sun.opencard.common.OCFConstants;
import com.sun.opencard.common.OCFDebug;
import com.sun.opencard.common.OCFReturnValues;

import opencard.core.service.CardService;
import opencard.core.terminal.ResponseAPDU;

public class INT_PassThruCardService {

       public boolean authorize(CardService cs,
                                String owner,
                                String currentUID,
                                String methodName)
       {  
          boolean auth;

          try {
                OCFDebug.debugln("INT_PassThruCardService::Invoking PassThruCardService");
      	        // Any exception from the logging or from ServiceUtil.authorize yields false
      	        // instead of propagating.
      	        OCFDebug.debugln(" method with owner =  " +  owner  + " currentUID = " + currentUID);               auth = ServiceUtil.authorize(cs, owner, currentUID, methodName); 
          } 
          catch (Exception e) {
             return false;
          }
          return auth;
       }

       public String sendCommandAPDU(CardService cs,
                                     String pin,
                                     byte[] commandApdu)
              throws Exception
       {
            OCFReturnValues values = 
                        new OCFReturnValues(OCFConstants.OCF_SUCCESS, null);

            System.out.print("INT_PassThruCardService::Invoking PassThruCardService"); 

            byte[] byteArray = null;
            ResponseAPDU response = null;
            try {
                  // A service that is not a PassThruCardService throws here, and the catch reports
                  // it as OCF_EXCEPTION with the exception's message.
                  response = ((PassThruCardService) cs).sendCommandAPDU(commandApdu);
                  byteArray = response.getBytes();
            
            } 
            catch (Exception e) {

               values.setMessage(e.getMessage());
               values.setStatus(OCFConstants.OCF_EXCEPTION);                
               return values.getReturnValues();  
            }

            // the response in hex, then its bytes with the status word first
            values.addReturnParam("value", 
                                   ServiceUtil.toHexString(byteArray));
            byte[] data = response.data();
            // Both entries use the name value. new String decodes sw1, sw2 and the data with the
            // platform's default charset, and a null data array adds nothing after the status
            // bytes.
            values.addReturnParam("value", new String(new byte[] { response.sw1(), response.sw2() })
                                  + (data == null ? "" : new String(data)));

            return values.getReturnValues();  
       }    
}
