package com.sun.opencard.service.ibutton;

import com.sun.opencard.service.common.OCFCode;
import com.sun.opencard.service.common.ServiceUtil;

/**
 * This class defines the APDU parameters for the iButton.
 */
public class IButtonCode extends OCFCode{



    private byte[] ibuttonAID = new byte[8];

    static final short SW_BAD_USER_PIN = (short)0x9101;
    static final short SW_BAD_ISSUER_PIN = (short)0x9102;
    static final short SW_BAD_INS_SEQUENCE = (short)0x9103;
    static final short SW_CARD_LOCKED = (short)0x9104;
    static final short SW_EXCEED_MAX_LENGTH = (short)0x9106;
    static final short SW_PASSWORD_NOT_SET = (short)0x9107;
    static final short SW_APP_NOT_EXIST = (short)0x9108;

    /**
     * "CLA" byte is always the same.
     */
    public byte ClassByte (){//
        // The same CLA value is returned for every command that uses it.
        return (byte)0x00;
    }

    /**
     * "CLA" byte is always the same for "Select Applet" method.
     */
    public byte Select_CLAByte () {
        return (byte)0x00;
    }

    /**
     * The instruction to be put into INS field of the "Select Applet" APDU.
     */
    public byte Select_INSByte (){
        // 0xA4 is the ISO 7816-4 SELECT instruction.
        return (byte)0xA4;
    }

    /**
     * These length helpers all return 8, the same as PIN_SIZE in the applet load header.
     */
    public byte USERNAME_LENGTH_Byte(){//
        return (byte)8;
    }

    public byte USERPASS_LENGTH_Byte(){//
        return (byte)8;
    }

    public byte USERPIN_LENGTH_Byte(){//
        return (byte)8;
    }

    public byte USERUID_LENGTH_Byte(){//
        return (byte)8;
    }

    /**
     * The instructions to be put into INS field in the APDU is shown below.
     */
    public byte CHALLENGE_RESPONSE_Byte () {
        // Same value as GET_USERPASS_Byte (0x56).
        return (byte)0x56;
    }

    public byte DEFAULT_LENGTH_Byte (){
        return (byte)0x08;
    }

    public byte USER_TRIES_Byte () {
        return (byte)0x08;
    }

    public byte ISSUER_TRIES_Byte () {
        return (byte)0x08;
    }

    public byte USER_PIN_LENGTH_Byte () {
        return (byte)0x08;
    }

    public byte ISSUER_PIN_LENGTH_Byte () {
        return (byte)0x08;
    }

    public byte SHARED_SECRET_LENGTH_Byte () {
        return (byte)0x08;
    }

    /**
     * "CLA" byte for user commands.
     */
    public byte UserClassByte () {
        // User commands use CLA 0x03 rather than the 0x00 returned by ClassByte.
        return (byte)0x03;
    }

    /**
     * The instructions to be put into INS field in the APDU is shown below.
     */
    public byte VALIDATE_USERPIN_Byte () {
        return (byte)0x36;
    }

    public byte SET_USERPIN_Byte () {//
        return (byte)0x3a;
    }

    public byte CHANGE_USERPIN_Byte () {//
        return (byte)0x38;
    }

    public byte SET_USERUID_Byte () {//
        return (byte)0x54;
    }

    /**
     * The instructions to be put into INS field in the APDU is shown below.
     */
    public byte GET_USERUID_Byte () {//
        return (byte)0x52;
    }

    public byte SET_USERPASS_Byte () {//
        return (byte)0x58;
    }

    /**
     * The instructions to be put into INS field in the APDU is shown below.
     */
    public byte GET_USERPASS_Byte () {//
        return (byte)0x56;
    }

    public byte SET_USERNAME_Byte () {//
        return (byte)0x5c;
    }

    /**
     * The instructions to be put into INS field in the APDU is shown below.
     */
    public byte GET_USERNAME_Byte () {//
        return (byte)0x5a;
    }

    public byte SET_APPTYPE_Byte () {//
        return (byte)0x4e;
    }

    /**
     * The instructions to be put into INS field in the APDU is shown below.
     */
    public byte GET_APPTYPE_Byte () { //
        return (byte)0x60;
    }
    public byte APPTYPE_LENGTH_Byte () { //
        // The int constant 8 fits in a byte, so Java narrows it without a cast.
        return  8;
    }

    public byte ID_LENGTH_Byte () {
        return  8;
    }

    /**
     * Returns short, unlike the other length helpers.
     */
    public short SIG_LENGTH_Byte () {
        return (short)8;
    }

    /**
     * The instructions to be put into INS field in the APDU is shown below.
     */
    public byte IMPORT_CERTIFICATE_Byte () { //
        return (byte)0x98;
    }

    /**
     * The instructions to be put into INS field in the APDU is shown below.
     */
    public byte READ_CERTIFICATE_Byte () { //
        return (byte)0x9c;
    }

    /**
     * The instructions to be put into INS field in the APDU is shown below.
     */
    public byte IMPORT_PRIVATE_KEY_Byte () { //
        return (byte)0x9a;
    }

    /**
     * The instructions to be put into INS field in the APDU is shown below.
     */
    public byte SIGN_HASH_Byte () { //
        return (byte)0x15;
    }
    /**
     * The instructions to be put into INS field in the APDU is shown below.
     */
    public byte SIGN_DATA_Byte () { //
        return (byte)0x90;
    }
    /**
     * The instructions to be put into INS field in the APDU is shown below.
     */
    public byte VERFIFY_SIGNED_HASH_Byte () { //
        return (byte)0x64;
    }
    /**
     * The instructions to be put into INS field in the APDU is shown below.
     */
    public byte VERFIFY_SIGNED_DATA_Byte () { //
        return (byte)0x94;
    }


    /**
     * it returns the AIDBytes ;namely, "A000000062030400".
     */
    public byte[] AIDBytes(){//
        // 16 hex digits give an 8-byte AID, within the 5..16 bytes parseAID accepts. The string is
        // parsed again on every call.
        return ServiceUtil.parseHexString("A000000062030400");
    }

}
