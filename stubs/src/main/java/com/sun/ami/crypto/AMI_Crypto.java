/*
 * Stand-in for the AMI crypto library's AMI_Crypto (not served by any
 * registry): the DES encryption its one caller asks for, done with the JDK's
 * cipher in CBC mode with the IV given (the mode argument is not read).
 */
package com.sun.ami.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AMI_Crypto {
    private byte[] output;

    public void ami_init() {
        output = null;
    }

    public void ami_des3des_encrypt(String alg, byte[] data, int length, int mode,
                                    byte[] key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance(alg + "/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, alg), new IvParameterSpec(iv));
        output = cipher.doFinal(data, 0, length);
    }

    public byte[] getOutputData() {
        return output;
    }

    public void ami_end() {
        output = null;
    }
}
