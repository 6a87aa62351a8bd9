/*
 * Defines the card's constants as methods. Subclasses supply the lengths and instruction bytes for
 * a particular card. The RSA class byte and the key-loading instruction codes used by
 * KeyImportCardService have fixed defaults here, which a subclass may override since they are not
 * final.
 */
package com.sun.opencard.service.common;

public abstract class OCFCode {

    public OCFCode() {
    }

    public abstract byte[] AIDBytes();

    public abstract byte USERPIN_LENGTH_Byte();

    public abstract byte USERPASS_LENGTH_Byte();

    public abstract byte USERUID_LENGTH_Byte();

    public abstract byte ID_LENGTH_Byte();

    public abstract byte SHARED_SECRET_LENGTH_Byte();

    public abstract byte APPTYPE_LENGTH_Byte();

    public abstract byte USERNAME_LENGTH_Byte();

    public abstract byte DEFAULT_LENGTH_Byte();

    public abstract byte ISSUER_PIN_LENGTH_Byte();

    /**
     * Length the PIN is zero-padded to before it prefixes each command in KeyImportCardService.
     */
    public abstract byte USER_PIN_LENGTH_Byte();

    public abstract byte ClassByte();

    public abstract byte VERFIFY_SIGNED_DATA_Byte();

    public abstract byte IMPORT_PRIVATE_KEY_Byte();

    public abstract byte SIGN_DATA_Byte();

    public abstract byte IMPORT_CERTIFICATE_Byte();

    public abstract byte UserClassByte();

    public abstract byte SET_USERPIN_Byte();

    public abstract byte CHANGE_USERPIN_Byte();

    public abstract byte SET_USERPASS_Byte();

    public abstract byte SET_USERUID_Byte();

    public abstract byte SET_USERNAME_Byte();

    public abstract byte SET_APPTYPE_Byte();

    public abstract byte GET_USERPASS_Byte();

    public abstract byte GET_USERUID_Byte();

    public abstract byte GET_USERNAME_Byte();

    public abstract byte GET_APPTYPE_Byte();

    public abstract short SIG_LENGTH_Byte();

    public abstract byte ISSUER_TRIES_Byte();

    public abstract byte USER_TRIES_Byte();

    public abstract byte SIGN_HASH_Byte();

    public abstract byte Select_CLAByte();

    public abstract byte Select_INSByte();

    public abstract byte VERFIFY_SIGNED_HASH_Byte();

    public abstract byte READ_CERTIFICATE_Byte();

    public abstract byte VALIDATE_USERPIN_Byte();

    /**
     * Instruction byte whose reply importCertificate compares with the certificate alias.
     */
    public byte GET_ALIAS_Byte() {
        return 7;
    }

    /**
     * Class byte for every command KeyImportCardService sends, including its literal INS 12, 13
     * and 21 commands.
     */
    public byte Select_RSAByte() {
        return (byte) 0x80;
    }

    public byte SET_PUBEXP_Byte() {
        return 1;
    }

    /**
     * Instruction codes for loading key parts. importPrivateKey sends SET_ID, SET_MOD, SET_PRIVEXP
     * and then CREATE_PRIVKEY, each with the padded PIN first.
     */
    public byte SET_MOD_Byte() {
        return 0;
    }

    public byte SET_PRIVEXP_Byte() {
        return 2;
    }

    public byte SET_ID_Byte() {
        return 3;
    }

    public byte CREATE_PRIVKEY_Byte() {
        return 20;
    }

    public byte CHALLENGE_RESPONSE_Byte() {
        return 86;
    }

    public byte CHECK_RSA_PIN_Byte() {
        return 15;
    }

}
