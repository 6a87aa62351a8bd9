/*
 * Gathers the shared constants for talking to an iButton applet: the identifier used to select it,
 * the class and instruction bytes for each APDU command, field lengths and retry counts, and the
 * card-specific status words. Implementing classes read these values directly, and nothing here
 * holds state or needs a call order.
 */
package com.sun.opencard.service.ibutton;

public interface IButtonConstants {

    /**
     * Five ASCII bytes used as the AID when selecting the applet; the array is public and mutable,
     * so any write through this reference changes the value every user sees.
     */
    public static final byte[] ibuttonAccessAID = new byte[] {
	(byte) 'n', (byte) 'e', (byte) 'w', (byte) '3', (byte) '3' };

    /*
     * Class bytes
     */

    //
    // Class:
    //
    //     CsCc   CsCc    CsCc      CsCc
    // 0000 0000 0000 0000 [ X X X ] [ C
    // l a s s ]
    //                                         Chain
    // : 1 => Command has more segments to come
    //                      Secure Msg Flag
    // : 1 => Conditional Secure Messaging
    //

    //
    // Cluster Codes (Cs)
    //
    public static final byte CC_CLA = (byte) 0x00;

    // User Class Byte
    public static final byte USER_CLA = (byte) 0x00;

    public static final byte SELECT_CLA = (byte) 0x00;
    /**
     * 0xA4 is above the byte range, so the cast stores it as -92; received instruction bytes must
     * be compared as bytes with the same cast, not as ints.
     */
    public static final byte SELECT_INS = (byte) 0xA4;

    /**
     * APDU commands 
     */
    // === application type
    public static final byte GET_APPTYPE = (byte) 0x60;

    public static final byte SET_APPTYPE = (byte) 0x4E;

    // === user name
    public static final byte GET_USERNAME = (byte) 0x5A;

    public static final byte SET_USERNAME = (byte) 0x5C;

    // === user password
    public static final byte GET_USERPASS = (byte) 0x56;

    public static final byte SET_USERPASS = (byte) 0x58;

    // === user UID
    public static final byte GET_USERUID = (byte) 0x52;

    public static final byte SET_USERUID = (byte) 0x54;

    // === User PIN
    public static final byte VALIDATE_USER_PIN = (byte) 0x36;

    public static final byte CHANGE_USER_PIN = (byte) 0x38;

    public static final byte SET_USER_PIN = (byte) 0x3A;

    //
    //  Cryptoservice operation
    //
    public static final byte XOR_CHALLENGE_RESPONSE = (byte) 0x50;

     public static final byte SHA1_VERIFY_RESPONSE = (byte) 0x4E;
 
    //
    // Security
    //
    public static final byte GETID = (byte) 0x60;

    public static final byte SETID = (byte) 0x62;

    //
    // PIN
    //
    public static final byte UNBLOCK_ISSUER_PIN = (byte) 0x74;

    public static final byte UNBLOCK_USER_PIN = (byte) 0x76;   

    public static final byte RESET_ISSUER_PIN = (byte) 0x78;   

    public static final byte RESET_USER_PIN = (byte) 0x7A;

    public static final byte GET_USER_PIN = (byte) 0x7E;

    /**
     * Values above 0x7F, such as 0x81 and 0x82 here, become negative bytes after the cast (-127
     * and -126).
     */
    public static final byte ISSUER_PIN = (byte) 0x81;

    public static final byte USER_PIN = (byte) 0x82;

    //
    // Signature
    //
    public static final byte SIGN_DATA = (byte) 0x90;

    public static final byte SIGN_HASH = (byte) 0x92;

    public static final byte VERFIFY_SIGNED_DATA = (byte) 0x94;

    public static final byte VERFIFY_SIGNED_HASH = (byte) 0x96;

    //
    // Certificate
    //
    public static final byte IMPORT_CERTIFICATE = (byte) 0x98;

    public static final byte IMPORT_PRIVATE_KEY = (byte) 0x9A;

    //
    // Read User Certificate
    public static final byte READ_CERTIFICATE = (byte) 0x9C;

    /**
     * constant may be used by iButton applets
     */
    public static final short CHALLENGE_LENGTH = (short) 8;

    /**
     * All lengths count bytes; the challenge and signature lengths are shorts while the rest are
     * bytes, and mixing them in arithmetic promotes both to int.
     */
    public static final short SIG_LENGTH = (short) 8;

    public static final byte ID_LENGTH = (byte) 16;

    public static final byte USERNAME_LENGTH = (byte) 8;

    public static final byte APPTYPE_LENGTH = (byte) 8;

    public static final byte USERPASS_LENGTH = (byte) 8;

    public static final byte USERUID_LENGTH = (byte) 8;

    public static final byte DEFAULT_LENGTH = (byte) 8;

    public static final byte ISSUER_PIN_LENGTH = (byte) 8;

    public static final byte ISSUER_TRIES = (byte) 3;

    public static final byte USER_PIN_LENGTH = (byte) 8;

    public static final byte USER_TRIES = (byte) 3;

    public static final byte SHARED_SECRET_LENGTH = (byte) 8;

    //
    // Status Word
    //
    public static final short SW_BAD_USER_PIN = (short)0x9101;
    /**
     * These status words share the high byte 0x91 and differ only in the low byte; as shorts,
     * 0x9102 (37122) is stored as -28414, so compare them against a received SW held as a short.
     */
    public static final short SW_BAD_ISSUER_PIN = (short)0x9102;
    public static final short SW_BAD_INS_SEQUENCE = (short)0x9103;
    public static final short SW_CARD_LOCKED = (short)0x9104;
    public static final short SW_EXCEED_MAX_LENGTH = (short)0x9106;
    public static final short SW_PASSWORD_NOT_SET = (short)0x9107;
    public static final short SW_APP_NOT_EXIST    = (short)0x9108;
}
