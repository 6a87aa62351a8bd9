package com.sun.opencard.opt.security;

import java.security.PublicKey;

/*
 * This is a container interface used to store a certificate reference object.
 */
public interface CertificateRef extends PublicKey {

}
