/*
 * Wraps a public key alias string as a PublicKeyRef: getAlias returns the constructor's string,
 * while algorithm, encoding and format return null.
 */
package com.sun.opencard.opt.security;

import opencard.opt.security.PublicKeyRef;

public class PublicKeyAlias implements PublicKeyRef {

    String alias = "";

    public PublicKeyAlias(String alias) {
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
