/*
 * Turns string and byte arguments into calls on a KeyImportCardService and packs each outcome into
 * the encoded string from OCFReturnValues. authorize passes the access decision to
 * ServiceUtil.authorize and treats any exception as a refusal. The import methods parse a
 * certificate or a PKCS#8 RSA key, put in a "default" alias when none is given, and hand the PIN
 * bytes and the object to the card service. The read methods fetch certificates back and return
 * them base64-encoded under "list". Failures inside the try blocks come back as OCF_EXCEPTION with
 * the exception message rather than being thrown.
 */
package com.sun.opencard.service.common;

import com.sun.ami.common.SunAMI;
import com.sun.opencard.common.OCFConstants;
import com.sun.opencard.common.OCFDebug;
import com.sun.opencard.common.OCFReturnValues;
import com.sun.opencard.opt.security.CertificateAlias;
import com.sun.opencard.opt.security.CertificateRef;
import com.sun.opencard.opt.security.PrivateKeyAlias;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Enumeration;

import opencard.core.service.CardService;
import opencard.core.service.CardServiceException;
import opencard.core.terminal.CardTerminalException;
import opencard.opt.security.PrivateKeyRef;

import sun.security.x509.X509CertImpl;

public
class INT_KeyImportCardService
{
    // reads all remaining lines and decodes them as base64
    private static byte[] LoadSingleCert(BufferedReader in)
                  throws Exception {

        String line = null;
        StringBuffer buffer = new StringBuffer();
        byte[] data = null;
        Base64.Decoder decoder = Base64.getMimeDecoder();

        // An input with no lines returns null, not an empty array, while a single blank line goes
        // on to decode to an empty array.
        if ((line = in.readLine()) == null) 
             return null;   

        // Lines are joined with no separators, and the MIME decoder skips characters outside the
        // base64 alphabet, such as whitespace, instead of rejecting them.
        while (line != null) {
            buffer.append(line);
            line = in.readLine();
        } 

        data = decoder.decode(buffer.toString());
        return data;
    }

    // builds an X.509 certificate from its encoded bytes
    private static X509CertImpl ParseCert(byte[] certData) throws Exception {

        ByteArrayInputStream bis = null;
        X509CertImpl cert = null;
        bis = new ByteArrayInputStream(certData);
        cert = new X509CertImpl(bis);

        return cert;
    }

    public boolean authorize(CardService cs,
                             String owner,
                             String currentUID,
                             String methodName)
    {
        boolean auth;    
        try { 

           OCFDebug.debugln("INT_KeyImportCardService::Invoking KeyImportCardService");
           OCFDebug.debugln(" method with owner =  " +  owner  + " currentUID = " + currentUID);
           // Any exception here is caught and reported as false, so a caller cannot tell an error
           // from a denial.
           auth = ServiceUtil.authorize(cs, owner, currentUID, methodName);
        }
        catch (Exception e) {

           return false;
        }
        return auth;
    }

    public String importCertificate(CardService cs,
                                    String pin,
                                    CertificateRef alias,
                                    byte[] certData)
           throws Exception
    {
          OCFReturnValues values = 
                       new OCFReturnValues(OCFConstants.OCF_SUCCESS, null);

          X509CertImpl x509cert = null;

          try {
             // When certData is null nothing is parsed, and the null x509cert is still passed to
             // the card service below.
             if (certData != null)     {

                 // parse the encoded data into an X.509 certificate object
                 x509cert = ParseCert(certData);
                 System.out.println("cert is: " + x509cert.toString()); 
             }

             // The PIN is masked in the console output and reaches the card only as bytes in the
             // platform default charset.
             System.out.println("pin is: ****"); 
             System.out.println("alias is: " + alias); 

             // use "default" as the alias when none is given
             if (alias == null) {
                 alias = new CertificateAlias("default"); 
             }
             ((KeyImportCardService) cs).importCertificate( pin.getBytes(), 
                                                            alias, 
                                                            x509cert);
          }
          catch (Exception e) {

             // Parse errors, a null pin, a cs that is not a KeyImportCardService and card failures
             // all end up here and return a status instead of throwing.
             values.setMessage(e.getMessage());
             values.setStatus(OCFConstants.OCF_EXCEPTION);                
             return values.getReturnValues();  
          }
          return values.getReturnValues();  
    }

    public String importPrivateKey(CardService cs,
                                   String pin,
                                   PrivateKeyRef alias,
                                   byte[] keyEncoded) 
   
           throws InvalidKeyException, 
                  CardServiceException, 
                  CardTerminalException 
    {
          OCFReturnValues values = 
                       new OCFReturnValues(OCFConstants.OCF_SUCCESS, null);
    
          PrivateKey key;

          System.out.print("INT_KeyImportCardService::Invoking KeyImportCardService"); 
          System.out.println("  method with pin =  ****"); 


          // register the SunAMI provider if it is not installed yet
          Provider pr = Security.getProvider("SunAMI");
          // Insertion at position 1 gives SunAMI first preference in later provider lookups such
          // as the RSA KeyFactory below. The registration is JVM-wide, so later calls find it and
          // skip this step. It runs outside the try, so a failure here propagates.
          if (pr == null) {
                 pr = new com.sun.ami.common.SunAMI();
                 Security.insertProviderAt(pr, 1); 
          }

          try {
              // A malformed encoding raises InvalidKeySpecException, and a null one raises
              // NullPointerException. Neither is an InvalidKeyException, so both reach the generic
              // catch with their own message.
              PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyEncoded);
              KeyFactory fact = KeyFactory.getInstance("RSA");
              key = fact.generatePrivate(keySpec);

              // use "default" as the alias when none is given
              if (alias == null) {
                  alias = new PrivateKeyAlias("default"); 
              }
    
              ((KeyImportCardService) cs).importPrivateKey( pin.getBytes(), 
                                                            alias, 
                                                            key);
          }
          catch (InvalidKeyException ike) {
              // Only an InvalidKeyException gets the fixed message "InvalidKey". This catch must
              // come before the general Exception handler.
              values.setMessage("InvalidKey");
              values.setStatus(OCFConstants.OCF_EXCEPTION);                
              return values.getReturnValues();  
          }
          catch (Exception e) {

              values.setMessage(e.getMessage());
              values.setStatus(OCFConstants.OCF_EXCEPTION);                
              return values.getReturnValues();  
          }
          return values.getReturnValues();  
    }

    public String readCertificate(CardService cs,
                                  String pin,
                                  String owner,
                                  String fileType,
                                  String password)
                  throws Exception
    {
         OCFReturnValues values = 
                       new OCFReturnValues(OCFConstants.OCF_SUCCESS, null);
    
         String s = "";

         try { 

              // Only owner, fileType and password reach the card. A null result or one that is not
              // an X509CertImpl fails here or at getEncoded and goes through the catch.
              X509CertImpl cert = (X509CertImpl) ((KeyImportCardService) cs).
                                                    readCertificate(owner,
                                                    fileType,password );
      
              byte[] certEncoded = cert.getEncoded();
              s = Base64.getEncoder().encodeToString(certEncoded);
         }
         catch (Exception e) {
 
            values.setMessage(e.getMessage());
            values.setStatus(OCFConstants.OCF_EXCEPTION);                
            return values.getReturnValues();  
         }

         // On failure the method has already returned, so "list" is present only on success and
         // then holds one certificate.
         values.addReturnParam("list", s);

         return values.getReturnValues();  
    }

    public String readCertificates(CardService cs,String pin )
                  throws Exception
    {
         OCFReturnValues values = 
                       new OCFReturnValues(OCFConstants.OCF_SUCCESS, null);

         String list = "";

         try { 

              // Each element must be a byte[] DER certificate. Any other type raises
              // ClassCastException, which is caught below.
              Enumeration certEnum = ((KeyImportCardService) cs).readCertificates().elements();

              while (certEnum.hasMoreElements()) {

                     byte[] certEncoded = (byte[]) certEnum.nextElement();

                     // base64: raw DER would be split at its space bytes
                     list += " " + Base64.getEncoder().encodeToString(certEncoded); 
              }
         }
         catch (Exception e) {
 
            values.setMessage(e.getMessage());
            values.setStatus(OCFConstants.OCF_EXCEPTION);                
            return values.getReturnValues();  
         }

         // Every entry is prefixed by a space. Two certificates give " <b64a> <b64b>" with a
         // leading space, and no certificates give an empty string.
         values.addReturnParam("list", list);

         return values.getReturnValues();  
    }
}
