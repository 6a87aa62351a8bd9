package com.sun.opencard.service.cyberflex;

/** 
*  Interface that encapsulates all the constants for the CyberFlex service
*/
public
interface CyberFlexConstants {
    
    
  //=======================================================================
    
  /**
  * The <code>cyberflexAccessAID</code> - the application identifier
  */
    
  byte[] cyberflexAccessAID = initCyberflexAccessAID();
    /**
     * A static method in an interface needs Java 8 or later. It runs once, when the interface is
     * initialized, to fill cyberflexAccessAID.
     */
    static byte[] initCyberflexAccessAID() {
      // Sixteen bytes is the upper bound loadApplet_ accepts for an AID.
      byte[] b = new byte[16];
      // Each byte holds its own index, 0x00 to 0x0f, so b[10] is 0x0a.
      b[0]=(byte)0x00;
      b[0+1]=(byte)0x01;
      b[0+2]=(byte)0x02;
      b[0+3]=(byte)0x03;
      b[0+4]=(byte)0x04;
      b[0+5]=(byte)0x05;
      
      b[0+6]=(byte)0x06;
      b[0+7]=(byte)0x07;
      b[0+8]=(byte)0x08;
      b[0+9]=(byte)0x09;
      b[0+10]=(byte)0x0a;
      b[0+11]=(byte)0x0b;
      b[0+12]=(byte)0x0c;
      b[0+13]=(byte)0x0d;
      b[0+14]=(byte)0x0e;
      b[0+15]=(byte)0x0f;
      // Interface fields are implicitly public static final, which fixes the reference but not the
      // contents. A write into this array by any user is seen by every implementer.
      return b;
  }
    
  /**
  * The <code>CC_CLA</code> constant
  */
  byte  CC_CLA = (byte)0x00;
 /**
  * The <code>USER_CLA</code> constant
  */
  byte  USER_CLA = (byte)0x00;
 /**
  * The <code>SELECT_CLA</code> constant
  */
  byte  SELECT_CLA = (byte)0x00;
 /**
  * The <code>SELECT_INS</code> constant
  */
  byte  SELECT_INS = (byte)0xA4;
  
  /**
  * The <code>GET_USERNAME</code> constant
  */
  byte GET_USERNAME = (byte)0x5A;

 /**
  * The <code>SET_USERNAME</code> constant
  */
  byte SET_USERNAME = (byte)0x5C;

 /**
  * The <code>GET_USERPASS</code> constant
  */
  byte GET_USERPASS = (byte)0x56;

 /**
  * The <code>SET_USERPASS</code> constant
  */
  byte SET_USERPASS = (byte)0x58;

 /**
  * The <code>GET_USERUID</code> constant
  */
  byte GET_USERUID = (byte)0x52;

 /**
  * The <code>SET_USERUID</code> constant
  */
  byte SET_USERUID = (byte)0x54;

 /**
  * The <code>VALIDATE_USER_PIN</code> constant
  */
  byte VALIDATE_USER_PIN = (byte)0x36;

 /**
  * The <code>CHANGE_USER_PIN</code> constant
  */
  byte CHANGE_USER_PIN = (byte)0x38;

 /**
  * The <code>SET_USER_PIN</code> constant
  */
  byte SET_USER_PIN = (byte)0x3A;

 /**
  * The <code>XOR_CHALLENGE_RESPONSE</code> constant
  */
  byte XOR_CHALLENGE_RESPONSE = (byte)0x50;

 /**
  * The <code>SHA1_VERIFY_RESPONSE</code> constant
  */
  byte SHA1_VERIFY_RESPONSE = (byte)0x4E;

 /**
  * The <code>GET_APPTYPE</code> constant
  */
  byte GET_APPTYPE = (byte)0x60;

 /**
  * The <code>SET_APPTYPE</code> constant
  */
  byte SET_APPTYPE = (byte)0x62;

 /**
  * The <code>UNBLOCK_ISSUER_PIN</code> constant
  */
  byte UNBLOCK_ISSUER_PIN = (byte)0x74;

 /**
  * The <code>UNBLOCK_USER_PIN</code> constant
  */
  byte UNBLOCK_USER_PIN = (byte)0x76;

 /**
  * The <code>RESET_ISSUER_PIN</code> constant
  */
  byte RESET_ISSUER_PIN = (byte)0x78;

 /**
  * The <code>RESET_USER_PIN</code> constant
  */
  byte RESET_USER_PIN = (byte)0x7A;

 /**
  * The <code>GET_USER_PIN</code> constant
  */
  byte GET_USER_PIN = (byte)0x7E;

 /**
  * The <code>ISSUER_PIN</code> constant
  */
  byte ISSUER_PIN = (byte)0x81;

 /**
  * The <code>USER_PIN</code> constant
  */
  byte USER_PIN = (byte)0x82;

 /**
  * The <code>SIGN_DATA</code> constant
  */
  byte SIGN_DATA = (byte)0x90;

 /**
  * The <code>SIGN_HASH</code> constant
  */
  byte SIGN_HASH = (byte)0x92;

 /**
  * The <code>VERFIFY_SIGNED_DATA</code> constant
  */
  byte VERFIFY_SIGNED_DATA = (byte)0x94;

 /**
  * The <code>VERFIFY_SIGNED_HASH</code> constant
  */
  byte VERFIFY_SIGNED_HASH = (byte)0x96;

 /**
  * The <code>IMPORT_CERTIFICATE</code> constant
  */
  byte IMPORT_CERTIFICATE = (byte)0x98;

 /**
  * The <code>IMPORT_PRIVATE_KEY</code> constant
  */
  byte IMPORT_PRIVATE_KEY = (byte)0x9a;

 /**
  * The <code>READ_CERTIFICATE</code> constant
  */
  byte READ_CERTIFICATE = (byte)0x9c;

 /**
  * The <code>CHALLENGE_LENGTH</code> constant
  */
  short CHALLENGE_LENGTH = (short)0x08;

 /**
  * The <code>SIG_LENGTH</code> constant
  */
  short SIG_LENGTH = (short)0x08;

 /**
  * The <code>ID_LENGTH</code> constant
  */
  byte ID_LENGTH = (byte)0x10;

 /**
  * The <code>USERNAME_LENGTH</code> constant
  */
  byte USERNAME_LENGTH = (byte)0x08;

 /**
  * The <code>USERPASS_LENGTH</code> constant
  */
  byte USERPASS_LENGTH = (byte)0x08;

 /**
  * The <code>APPTYPE_LENGTH</code> constant
  */
  byte APPTYPE_LENGTH = (byte)0x08;

 /**
  * The <code>USERUID_LENGTH</code> constant
  */
  byte USERUID_LENGTH = (byte)0x08;

 /**
  * The <code>DEFAULT_LENGTH</code> constant
  */
  byte DEFAULT_LENGTH = (byte)0x08;

 /**
  * The <code>ISSUER_PIN_LENGTH</code> constant
  */
  byte ISSUER_PIN_LENGTH = (byte)0x08;

 /**
  * The <code>ISSUER_TRIES</code> constant
  */
  byte ISSUER_TRIES = (byte)0x03;

 /**
  * The <code>USER_PIN_LENGTH</code> constant
  */
  byte USER_PIN_LENGTH = (byte)0x08;

 /**
  * The <code>USER_TRIES</code> constant
  */
  byte USER_TRIES = (byte)0x03;

 /**
  * The <code>SHARED_SECRET_LENGTH</code> constant
  */
  byte SHARED_SECRET_LENGTH = (byte)0x08;
  

 /**
  * The <code>SW_BAD_USER_PIN</code> status word
  */
static final short SW_BAD_USER_PIN            = (short)0x9101;
 /**
  * The <code>SW_BAD_ISSUER_PIN</code> status word
  */
static final short SW_BAD_ISSUER_PIN          = (short)0x9102;
 /**
  * The <code>SW_BAD_INS_SEQUENCE</code> status word
  */
static final short SW_BAD_INS_SEQUENCE        = (short)0x9103;
 /**
  * The <code>SW_CARD_LOCKED</code> status word
  */
static final short SW_CARD_LOCKED             = (short)0x9104;
 /**
  * The <code>SW_EXCEED_MAX_LENGTH</code> status word
  */
static final short SW_EXCEED_MAX_LENGTH       = (short)0x9106;
 /**
  * The <code>SW_PASSWORD_NOT_SET</code> status word
  */
static final short SW_PASSWORD_NOT_SET        = (short)0x9107;

 /**
  * The <code>SW_APP_NOT_EXIST</code> status word
  */
static final short SW_APP_NOT_EXIST           = (short)0x9108;
  
} // endof interface
