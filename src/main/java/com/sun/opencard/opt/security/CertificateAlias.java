/*
 * Wraps a certificate alias string as a public key whose algorithm, encoding and format are all
 * null; only getAlias returns data.
 */
package com.sun.opencard.opt.security;

public class CertificateAlias implements CertificateRef {

    String alias = "";

    public CertificateAlias(String alias) {
        this.alias = alias;
    }

    public String getAlgorithm() {
        return null;
    }

    public String getAlias() {
        return this.alias;
    }

    public byte[] getEncoded() {
        return null;
    }

    public String getFormat() {
        return null;
    }

}
