/*
 * Signs a challenge with an RSA key held on the card, while subclasses supply the channel setup
 * and the APDU transport. sign sends the padded PIN in a GET_ALIAS command and requires the reply
 * to equal the key reference's alias bytes. It then SHA-1 hashes the challenge, wraps the hash in
 * a DER DigestInfo and pads it to a 128-byte PKCS#1 v1.5 type 1 block. Finally it sends the PIN
 * and the block with instruction 0x15 and returns the response data as the signature.
 */
package com.sun.opencard.service.common;

import com.sun.opencard.opt.security.PrivateKeyAlias;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import opencard.core.OpenCardException;
import opencard.core.service.CardService;
import opencard.core.service.CardServiceException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.ResponseAPDU;
import opencard.opt.security.PrivateKeyRef;
import opencard.opt.terminal.ISOCommandAPDU;

import sun.security.util.DerOutputStream;
import sun.security.x509.AlgorithmId;

public abstract class SignatureCardService extends CardService {

 /**
  * Block length in bytes, which matches a 1024-bit RSA modulus.
  */
 private int MOD_LEN  = 128;
 protected OCFCode ocf_codes;

 protected byte[] hashPadData(byte[] data) throws NoSuchAlgorithmException, CardServiceException
 {
  MessageDigest SHA1digest;
  byte[] hash = null;

  SHA1digest = MessageDigest.getInstance("SHA1");
  SHA1digest.reset();
  SHA1digest.update(data);
  hash = SHA1digest.digest();
  System.out.println("length of hash "+hash.length);
  DerOutputStream out = new DerOutputStream();
  DerOutputStream a = new DerOutputStream();

  AlgorithmId SHA1id;
  SHA1id = AlgorithmId.get("SHA1");
  try {
   SHA1id.encode(a);
   a.putOctetString(hash);
   // DER SEQUENCE tag
   out.write((byte)0x30, a);
   data = ((ByteArrayOutputStream) out).toByteArray();
  } catch (Exception e) {
   throw new CardServiceException(e.getMessage());
  }
  return (padHash(data, MOD_LEN));
 }

 protected byte[] padHash(byte[] hash, int len) {
  byte[] m = new byte[len];
  m[0] = 0x00;
  m[1] = 0x01;
  // The block layout is 00 01 FF…FF 00 data. For a 35-byte input and len 128, indices 2–91 get
  // 0xFF, index 92 keeps Java's zero default as the separator, and the input fills indices 93–127.
  for(int i=2;i<len-1-hash.length;i++)
   m[i]=(byte)0xFF;
  m[m.length-hash.length]=0x00;
  System.arraycopy(hash,0,m,m.length-hash.length,hash.length);
  return(m);
 }

 // send apdu
 public abstract ResponseAPDU sendAPDU(ISOCommandAPDU cmd)
  throws OpenCardException, OCFCardException ;

 /**
  * sign calls this after the algorithm check and before its first sendAPDU.
  */
 public abstract void setup()
  throws OpenCardException, OCFCardException;

 //  
 // sign the challenge based on the given private key reference. 
 // 
 public byte[] sign(byte[] pin, PrivateKeyRef keyRef,
  String algorithm, byte[] challenge)
  throws CardServiceException, InvalidKeyException,CardTerminalException
 {
  try {
   byte[] signature;
   System.out.println("into Signature card service :");
   pin = ServiceUtil.paddingZero( pin, ocf_codes.USER_PIN_LENGTH_Byte());
   byte[] alias;

   if(!algorithm.equals("RSA"))
    throw new CardServiceException(algorithm+" not supported");

   setup();
   // A keyRef that is not a PrivateKeyAlias throws ClassCastException here.
   alias = ((PrivateKeyAlias)keyRef).getAlias().getBytes();

   byte[] data = new byte[pin.length+1];
   data[0] = (byte)pin.length;
   System.arraycopy(pin, 0, data, 1, pin.length);
   ResponseAPDU rsp = sendAPDU(new ISOCommandAPDU(ocf_codes.Select_RSAByte(),
    ocf_codes.GET_ALIAS_Byte(),(byte)0x00,(byte)0x00, data));
   System.out.println("alias1... ");
   for(int i=0;i<alias.length;i++)
    System.out.print(Integer.toHexString(alias[i]));
   System.out.println("alias2... ");
   for(int i=0;i<rsp.data().length;i++)
    System.out.print(Integer.toHexString(rsp.data()[i]));
   // Signing goes on only when the card, given this PIN, returns exactly the alias bytes of
   // keyRef.
   if(!Arrays.equals(rsp.data(),alias)) {
    throw new CardServiceException("wrong alias");
   } else {
    System.out.println("valid alias");
   }

   data = hashPadData(challenge);
   // The length prefix of the 128-byte block is cast to byte, so it is sent as 0x80.
   byte[] sig_data = ServiceUtil.arrayJoin(pin, data);
   rsp = sendAPDU(new ISOCommandAPDU(ocf_codes.Select_RSAByte(),
    0x15,(byte)0x00,(byte)0x00,
    sig_data,(byte)0x00));
   if( rsp.data() != null ){
    for(int i=0;i<rsp.data().length;i++)
     System.out.print(Integer.toHexString(rsp.data()[i]));
   }
   signature = rsp.data();
   return signature;
  } catch (NoSuchAlgorithmException e) {
   throw new CardServiceException(e.getMessage());
  }
  catch (OpenCardException e) {
   throw new CardServiceException(e.getMessage());
  }
 }

}
