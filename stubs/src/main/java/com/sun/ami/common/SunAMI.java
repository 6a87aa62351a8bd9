/*
 * Stand-in for the SunAMI security provider of the AMI crypto library (not
 * served by any registry). The callers install it only so that RSA keys can
 * be read; the JDK's own providers do that, so it offers nothing itself.
 */
package com.sun.ami.common;

import java.security.Provider;

public class SunAMI extends Provider {
    public SunAMI() {
        super("SunAMI", "1.0", "stand-in provider");
    }
}
