/*
 * Wraps a private key alias string as a PrivateKeyRef: getAlias returns the constructor's string,
 * while algorithm, encoding and format return null.
 */
package com.sun.opencard.opt.security;

import opencard.opt.security.PrivateKeyRef;

public class PrivateKeyAlias implements PrivateKeyRef {

    String alias = "";

    public PrivateKeyAlias(String alias) {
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
