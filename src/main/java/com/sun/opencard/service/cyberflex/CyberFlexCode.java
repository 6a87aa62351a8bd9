package com.sun.opencard.service.cyberflex;

import com.sun.opencard.service.common.OCFCode;
import com.sun.opencard.service.common.ServiceUtil;

/**
* CyberFlex codes for the functionality exported by the card.
*/

public class CyberFlexCode extends OCFCode {

  //=======================================================================
  /**
  * The <code>cyberFlexAccessAID</code> - the application identifier
  */
  private byte[] cyberflexAccessAID = new byte[8];

  /**
   * These status words repeat the ones in CyberFlexConstants. Both sets must be changed together
   * to stay equal.
   */
  static final short SW_BAD_USER_PIN            = (short)0x9101;
  static final short SW_BAD_ISSUER_PIN          = (short)0x9102;
  static final short SW_BAD_INS_SEQUENCE        = (short)0x9103;
  static final short SW_CARD_LOCKED             = (short)0x9104;
  static final short SW_EXCEED_MAX_LENGTH       = (short)0x9106;
  static final short SW_PASSWORD_NOT_SET        = (short)0x9107;
  static final short SW_APP_NOT_EXIST           = (short)0x9108;

  /**
   * The string is reparsed on every call and stored in the field, so the initial eight-byte array
   * is replaced on the first call.
   */
  public byte[] AIDBytes() {
    cyberflexAccessAID = ServiceUtil.parseHexString("A000000062030400");
    return cyberflexAccessAID;
  }


  /**
  * The <code>ID_LENGTH_Byte()</code> code
  */
  public byte ID_LENGTH_Byte() {
    // Several values here differ from the like-named constants in CyberFlexConstants. For example,
    // this ID length is 8 while ID_LENGTH there is 0x10, so the two sets cannot be swapped for
    // each other.
    return (byte)0x08;
  }

  /**
  * The <code>USERNAME_LENGTH_Byte()</code> code
  */
  public byte USERNAME_LENGTH_Byte() {
    return (byte)0x08;
  }

  /**
  * The <code>USERPASS_LENGTH_Byte()</code> code
  */
  public byte USERPASS_LENGTH_Byte() {
    return (byte)0x08;
  }

  /**
  * The <code>APPTYPE_LENGTH_Byte()</code> code
  */
  public byte APPTYPE_LENGTH_Byte() {
    return (byte)0x08;
  }

  /**
   * The <code>USERUID_LENGTH_Byte()</code> code
   */
  public byte USERUID_LENGTH_Byte() {
    return (byte)0x08;
  }

  /**
  * The <code>DEFAULT_LENGTH_Byte()</code> code
  */
   public byte DEFAULT_LENGTH_Byte() {
    return (byte)0x08;
  }

  /**
  * The <code>ISSUER_PIN_LENGTH_Byte()</code> code
  */
  public byte ISSUER_PIN_LENGTH_Byte() {
    return (byte)0x08;
  }

  /**
  * The <code>ISSUER_TRIES_Byte()</code> code
  */
  public byte ISSUER_TRIES_Byte() {
    return (byte)0x08;
  }

  /**
  * The <code>USER_PIN_LENGTH_Byte()</code> code
  */
  public byte USER_PIN_LENGTH_Byte() {
    return (byte)0x08;
  }

  /**
  * The <code>USERPIN_LENGTH_Byte()</code> code
  */
  public byte USERPIN_LENGTH_Byte() {
    return (byte)0x08;
  }

  /**
  * The <code>USER_TRIES_Byte()</code> code
  */
  public byte USER_TRIES_Byte() {
    return (byte)0x08;
  }

  /**
  * The <code>SHARED_SECRET_LENGTH_Byte()</code> code
  */
  public byte SHARED_SECRET_LENGTH_Byte() {
    return (byte)0x08;
  }

 /**
  * The <code>UserClassByte()</code> code
  */
  public  byte UserClassByte() {
    // A CLA of 0x80 has the high bit set, which ISO 7816-4 reserves for proprietary commands.
    // ClassByte and Select_CLAByte return the interindustry class 0x00.
    return (byte)0x80;
  }

  /**
  * The <code>Select_CLAByte()</code> code
  */
  public  byte Select_CLAByte() {
    return (byte)0x00;
  }

  /**
  * The <code>Select_INSByte()</code> code
  */
  public  byte Select_INSByte() {
    // 0xA4 is the ISO 7816-4 SELECT instruction, the same value as SEL in
    // CyberFlexCardletAdminCardService.
    return (byte)0xA4;
  }

  /**
  * The <code>Select_RSAByte()</code> code
  */
  public  byte Select_RSAByte() {
    return (byte)0x80;
  }

  /**
  * The <code>ClassByte()</code> code
  */
  public  byte ClassByte() {
    return (byte)0x00;
  }

  /**
  * The <code>GET_USERNAME_Byte()</code> code
  */
  public  byte GET_USERNAME_Byte() {
    return (byte)0x5A;
  }

  /**
  * The <code>GET_USERPASS_Byte()</code> code
  */
  public  byte GET_USERPASS_Byte() {
    // This value equals CHALLENGE_RESPONSE_Byte, so an instruction byte of 0x56 alone cannot tell
    // the two apart.
    return (byte)0x56;
  }

  /**
  * The <code>GET_USERUID_Byte()</code> code
  */
  public byte GET_USERUID_Byte() {
    // This has the same value as CHECK_RSA_PIN_Byte.
    return (byte)0x52;
  }

  /**
  * The <code>VALIDATE_USERPIN_Byte()</code> code
  */
  public byte VALIDATE_USERPIN_Byte() {
    return (byte)0x36;
  }

  /**
  * The <code>SET_USERPIN_Byte()</code> code
  */
  public byte SET_USERPIN_Byte() {
    return (byte)0x3A;
  }

  /**
  * The <code>CHANGE_USERPIN_Byte()</code> code
  */
  public byte CHANGE_USERPIN_Byte() {
    return (byte)0x38;
  }

  /**
  * The <code>CHALLENGE_RESPONSE_Byte()</code> code
  */
  public  byte CHALLENGE_RESPONSE_Byte() {
    return (byte)0x56;
  }

  /**
  * The <code>GET_APPTYPE_Byte()</code> code
  */
  public byte GET_APPTYPE_Byte() {
    return (byte)0x60;
  }

  /**
  * The <code>SET_APPTYPE_Byte()</code> code
  */
  public byte SET_APPTYPE_Byte() {
    return (byte)0x4E;
  }

  /**
  * The <code>SET_USERUID_Byte()</code> code
  */
  public byte SET_USERUID_Byte() {
    return (byte)0x54;
  }

  /**
  * The <code>SET_USERNAME_Byte()</code> code
  */
  public byte SET_USERNAME_Byte() {
    return (byte)0x5C;
  }

  /**
  * The <code>SET_USERPASS_Byte()</code> code
  */
  public byte SET_USERPASS_Byte() {
    return (byte)0x58;
  }

  /**
  * The <code>CHECK_RSA_PIN_Byte()</code> code
  */

  public byte CHECK_RSA_PIN_Byte() {
    return (byte)0x52;
  }


  /**
  * The <code>GET_ALIAS_Byte()</code> code
  */
  public byte GET_ALIAS_Byte() {
    return (byte)0x32;
  }


  /**
  * The <code>SET_ID_Byte()</code> code
  */
  public byte SET_ID_Byte() {
    return (byte)0x30;
  }

  /**
  * The <code>CREATE_PRIVKEY_Byte()</code> code
  */
  public byte CREATE_PRIVKEY_Byte() {
    return (byte)0x46;
  }


  /**
  * The <code>SIG_LENGTH_Byte()</code> code
  */
  public short SIG_LENGTH_Byte() {
    // Returns a short despite the Byte suffix in its name.
    return (short)0x08;
  }

  /**
  * The <code>SET_PRIVEXP_Byte()</code> code
  */
  public byte SET_PRIVEXP_Byte() {
    return (byte)0x42;
  }

  /**
  * The <code>SET_MOD_Byte()</code> code
  */
  public byte SET_MOD_Byte() {
    return (byte)0x40;
  }

  /**
  * The <code>SET_PUBEXP_Byte()</code> code
  */
  public byte SET_PUBEXP_Byte() {
    return (byte)0x44;
  }

  /**
  * The <code>IMPORT_CERTIFICATE_Byte()</code> code
  */
  public byte IMPORT_CERTIFICATE_Byte() {
    return (byte)0x98;
  }

  /**
  * The <code>IMPORT_PRIVATE_KEY_Byte()</code> code
  */
  public byte IMPORT_PRIVATE_KEY_Byte() {
    return (byte)0x9a;
  }

  /**
  * The <code>READ_CERTIFICATE_Byte()</code> code
  */
  public byte READ_CERTIFICATE_Byte() {
    return (byte)0x9c;
  }

  /**
  * The <code>VERFIFY_SIGNED_HASH_Byte()</code> code
  */

  public byte VERFIFY_SIGNED_HASH_Byte() {
    return (byte)0x64;
  }

  /**
  * The <code>VERFIFY_SIGNED_DATA_Byte()</code> code
  */
  public byte VERFIFY_SIGNED_DATA_Byte() {
    return (byte)0x94;
  }

  /**
  * The <code>SIGN_HASH_Byte()</code> code
  */
  public byte SIGN_HASH_Byte() {
    return (byte)0x92;
  }

  /**
  * The <code>SIGN_DATA_Byte()</code> code
  */
  public  byte SIGN_DATA_Byte() {
    return (byte)0x90;
  }

}
