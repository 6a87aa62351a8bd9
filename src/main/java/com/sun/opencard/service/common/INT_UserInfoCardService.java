/*
 * Adapts UserInfoCardService calls for string-based callers and wraps each result in an
 * OCFReturnValues string. authorize lets getUserInfo through without a check and sends every other
 * method name to ServiceUtil.authorize. setUserInfo first makes an eight-byte DES key with odd
 * parity in each byte and stores its hex form as a property named from the uitag and username
 * through OCFUtils. Only then does it write a UserInfo with the name, key and tag to the card. The
 * remaining methods forward PIN bytes and tags to the card and report failures as OCF_EXCEPTION
 * with the message.
 */
package com.sun.opencard.service.common;

import com.sun.opencard.common.OCFConstants;
import com.sun.opencard.common.OCFDebug;
import com.sun.opencard.common.OCFReturnValues;
import com.sun.opencard.utils.OCFUtils;

import java.security.SecureRandom;

import opencard.core.service.CardService;

public class INT_UserInfoCardService {

       
       public boolean authorize(CardService cs,
                                String owner,
                                String currentUID,
                                String methodName)
       {
           boolean auth;
           try { 
                 OCFDebug.debugln("INT_UserInfoCardService::Invoking UserInfoCardService method with owner =  " +  owner  + " currentUID = " + currentUID); 
                 // getUserInfo is allowed for any owner and UID. A null methodName throws here,
                 // and the catch turns that into false.
                 if (methodName.equals("getUserInfo"))
                     return true;

                 auth = ServiceUtil.authorize(cs, owner, currentUID, methodName); 
           }
           catch (Exception e) {
             
              return false;
           }
           return auth;
        }

         public String deleteUserInfo(CardService cs,
                                       String admPin,
                                       String uitag)
                throws Exception
         {
               OCFReturnValues values = 
                           new OCFReturnValues(OCFConstants.OCF_SUCCESS, null);  
               OCFDebug.debugln("INT_UserInfoCardService::Invoking UserInfoCardServicemethod with pin =  ****"); 

               // admPin is sent with the tag as bytes in the platform default charset.
               try {
                    ((UserInfoCardService) cs).deleteUserInfo( admPin.getBytes(),
                                                               uitag ); 
               }
               catch (Exception e) {
               
                   values.setMessage(e.getMessage());
                   values.setStatus(OCFConstants.OCF_EXCEPTION);  
                   return values.getReturnValues(); 
               }
               return values.getReturnValues();
         }
         public String getUserInfo(CardService cs,
                                   String pin, 
                                   String uitag)
                throws Exception
         {
             OCFReturnValues values = 
                         new OCFReturnValues(OCFConstants.OCF_SUCCESS, null); 
   
             UserInfo ui = null;
               
             OCFDebug.debugln("INT_UserInfoCardService::Invoking UserInfoCardServicemethod with pin =  ****");  
             try {
                  // Only the tag reaches the card; the pin argument is not sent.
                  ui = ((UserInfoCardService) cs).getUserInfo( uitag ); 
             }
             catch (Exception e) {
                 
                 values.setMessage(e.getMessage());
                 values.setStatus(OCFConstants.OCF_EXCEPTION);                
                 return values.getReturnValues();  
             }

             // These lines are outside the try, so a null UserInfo from the card throws
             // NullPointerException to the caller instead of producing an OCF_EXCEPTION status.
             values.addReturnParam("uitag", uitag);
             values.addReturnParam("username", ui.getName());
                
             return values.getReturnValues();
         }
         public String getUserPassword(CardService cs,
                                       String pin,
                                       String uitag)
                throws Exception
         {
             OCFReturnValues values = 
                         new OCFReturnValues(OCFConstants.OCF_SUCCESS, null); 
   
             String pwd = null;                
             OCFDebug.debugln("INT_UserInfoCardService::Invoking UserInfoCardServicemethod with pin =  ****"); 

             // The PIN goes to the card with the tag, and on success the password string it
             // returns is placed in the reply beside the tag.
             try {
                  pwd = ((UserInfoCardService) cs).getUserPassword( pin.getBytes(), 
                                                                    uitag );
            }
            catch (Exception e) {
                  
                  values.setMessage(e.getMessage());
                  values.setStatus(OCFConstants.OCF_EXCEPTION); 
                  return values.getReturnValues(); 
            }
            values.addReturnParam("uitag", uitag);
            values.addReturnParam("password", pwd);
                 
            return values.getReturnValues();
         }

         public String setUserInfo(CardService cs, 
                                   String pin,
                                   String uitag, 
                                   String username)
                throws Exception
         {
             String sDESKey = new String("");

             // Generates a random DES key for the newly-created user.
             try {
                 // If SHA1PRNG is unavailable, NoSuchAlgorithmException lands in the catch below
                 // and no key is stored.
                 SecureRandom r = SecureRandom.getInstance("SHA1PRNG");
                 byte[] bDESKey = new byte[8];
                 r.nextBytes(bDESKey);
                 
                 for (int i = 0; i < 8; i++) {
                     // Shifting a negative byte sign-extends it, but a shift of at most 7 followed
                     // by masking with 0x1 still isolates bit i. For example, 0x00 has no set
                     // bits, so its XOR is 0 and the low bit flips to give 0x01. 0x07 has three
                     // set bits, so its XOR is 1 and it stays 0x07.
                     byte b0 = (byte) ((bDESKey[i] >> 0) & 0x1);
                     byte b1 = (byte) ((bDESKey[i] >> 1) & 0x1);
                     byte b2 = (byte) ((bDESKey[i] >> 2) & 0x1);
                     byte b3 = (byte) ((bDESKey[i] >> 3) & 0x1);
                     byte b4 = (byte) ((bDESKey[i] >> 4) & 0x1);
                     byte b5 = (byte) ((bDESKey[i] >> 5) & 0x1);
                     byte b6 = (byte) ((bDESKey[i] >> 6) & 0x1);
                     byte b7 = (byte) ((bDESKey[i] >> 7) & 0x1);

                     // flip the low bit if needed so each byte has odd parity
                     bDESKey[i] ^= (byte) (~(b0 ^ b1 ^ b2 ^ b3 ^ b4 ^ b5 ^ b6 ^ b7) & 0x1);
                 }
                 
                 // Each byte becomes two uppercase hex digits, so the key string is always 16
                 // characters. 0x0A is padded to "0A", and masking with 0xff keeps 0xC3 as "C3"
                 // instead of "FFFFFFC3".
                 for (int i = 0; i < bDESKey.length; i++) {
                     if ((bDESKey[i]&0xff) < 16) {
                         sDESKey += "0";
                     }
                     sDESKey += Integer.toHexString(bDESKey[i]&0xff).toUpperCase();
                 }
                 // store DES key for this UID
                 OCFUtils.setProperty(new String("ocf.server.keys.chkey." + uitag + "." + username), sDESKey);
             } catch (Exception e) {                 
                 OCFDebug.debugln("INT_UserInfoCardService::ERROR in generating DES key");
                 // keyError starts as success and is switched to OCF_EXCEPTION, so a key failure
                 // returns before the card is contacted.
                 OCFReturnValues keyError = 
                         new OCFReturnValues(OCFConstants.OCF_SUCCESS, null); 
                 keyError.setMessage(e.getMessage());
                 keyError.setStatus(OCFConstants.OCF_EXCEPTION);
                 return keyError.getReturnValues(); 
             }
             
             // The property is already written at this point. If the card call below fails, the
             // stored key stays in place with no matching card entry.
             OCFReturnValues values = 
                         new OCFReturnValues(OCFConstants.OCF_SUCCESS, null); 
             // The hex key string stored as the property is the same one handed to the card inside
             // the UserInfo.
             UserInfo ui = new UserInfo(username, sDESKey, uitag);
                
             OCFDebug.debugln("INT_UserInfoCardService::Invoking UserInfoCardServicemethod with pin =  ****"); 
             try {           
                  ((UserInfoCardService) cs).setUserInfo( pin.getBytes(),
                                                          ui ); 
             }
             catch (Exception e) {
        
                  values.setMessage(e.getMessage());
                  values.setStatus(OCFConstants.OCF_EXCEPTION);
                  return values.getReturnValues(); 
             }
             return values.getReturnValues(); 
         }
         public String setUserPassword(CardService cs, 
                                       String pin,
                                       String uitag,
                                       String newpassword)
                throws Exception
         {
             OCFReturnValues values = 
                         new OCFReturnValues(OCFConstants.OCF_SUCCESS, null);  
  
             OCFDebug.debugln("INT_UserInfoCardService::Invoking UserInfoCardServicemethod with pin =  ****"); 

             // The arguments go to the card in the order pin, new password, tag, which differs
             // from this method's parameter order.
             try { 
                  ((UserInfoCardService) cs).setUserPassword(pin.getBytes(), newpassword, uitag);                          
             }
             catch (Exception e) {

                 values.setMessage(e.getMessage());
                 values.setStatus(OCFConstants.OCF_EXCEPTION);                 
                 return values.getReturnValues();
             }
             return values.getReturnValues();
         }
}
