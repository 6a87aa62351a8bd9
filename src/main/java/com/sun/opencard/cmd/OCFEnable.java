/*
 * Turns smart card login on for dtlogin and dtsession. After the root check it sets the clients'
 * smart card properties and then rewrites /etc/pam.conf so that those services use
 * pam_smartcard.so.1. The PAM step reads the whole file into a buffer, rewrites the matching
 * lines, and adds an auth entry for any service that had no entry. Only then does it overwrite the
 * file. run calls initialize before enable.
 */
package com.sun.opencard.cmd;

import com.sun.smartcard.Smartcard;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Enables smart card login for dtlogin and dtsession.
 */
public class OCFEnable extends OCFCommand {

    public void enable() throws Exception {
        if (OCFAdmin.getuid(null) != 0)
            prtError("Cmd.ShouldBeRoot");
        enableCDEForSC();
        enablePAMForSC();
    }

    public void enableCDEForSC() throws Exception {
        Smartcard dtlogin = new Smartcard("dtlogin", "1");
        dtlogin.setClientProperty("root.useSmartCard", "True");
        Smartcard dtsession = new Smartcard("dtsession", "1");
        dtsession.setClientProperty("root.useSmartCard", "True");
        // Besides turning smart card use on, dtsession gets its card removal settings: removal
        // timeout 0, reauthentication after removal, reauth timeout 20 and logout wait 30.
        dtsession.setClientProperty("root.cardRemovalTimeout", "0");
        dtsession.setClientProperty("root.ignoreCardRemoval", "False");
        dtsession.setClientProperty("root.reauthAfterCardRemoval", "True");
        dtsession.setClientProperty("root.reauthTimeout", "20");
        dtsession.setClientProperty("root.cardRemovalLogoutWait", "30");
    }

    public void enablePAMForSC() throws Exception {
        boolean foundDtlogin = false;
        boolean foundDtsession = false;
        BufferedReader in = null;
        in = new BufferedReader(new FileReader("/etc/pam.conf"));
        String line = null;
        StringBuffer out = new StringBuffer();
        while((line = in.readLine()) != null) {
            // Every line starting with dtlogin is replaced by one pam_smartcard line for the first
            // of auth, account, session or password found in it. The flag records that the service
            // already had entries.
            if(line.startsWith("dtlogin")) {
                foundDtlogin = true;
                if(line.indexOf("auth") != -1)
                    out.append("dtlogin auth required   /usr/lib/security/pam_smartcard.so.1\n");
                else if(line.indexOf("account") != -1)
                    out.append("dtlogin account required   /usr/lib/security/pam_smartcard.so.1\n");
                else if(line.indexOf("session") != -1)
                    out.append("dtlogin session required   /usr/lib/security/pam_smartcard.so.1\n");
                else if(line.indexOf("password") != -1)
                    out.append("dtlogin password required   /usr/lib/security/pam_smartcard.so.1\n");
            } else if(line.startsWith("dtsession")) {
                foundDtsession = true;
                // Works as the dtlogin branch does, except that session is searched for after the
                // leading "dtsession", so the service name alone does not match.
                if(line.indexOf("auth") != -1)
                    out.append("dtsession auth required   /usr/lib/security/pam_smartcard.so.1\n");
                else if(line.indexOf("account") != -1)
                    out.append("dtsession account required   /usr/lib/security/pam_smartcard.so.1\n");
                else if(line.indexOf("session", "dtsession".length()) != -1)
                    out.append("dtsession session required   /usr/lib/security/pam_smartcard.so.1\n");
                else if(line.indexOf("password") != -1)
                    out.append("dtsession password required   /usr/lib/security/pam_smartcard.so.1\n");
            } else {
                out.append(line + "\n");
            }
        }
        in.close();

        // A service with no entry at all gets only an auth line, appended after all the original
        // lines.
        if(!foundDtlogin)
            out.append("dtlogin auth required   /usr/lib/security/pam_smartcard.so.1\n");
        if(!foundDtsession)
            out.append("dtsession auth required   /usr/lib/security/pam_smartcard.so.1\n");

        PrintStream outstr = null;
        outstr = new PrintStream(new FileOutputStream("/etc/pam.conf"));
        outstr.println(out.toString());
        outstr.close();
        // PrintStream swallows IOExceptions, so checkError after close is what detects a failed
        // write of the rewritten file.
        if (outstr.checkError())
            throw new IOException("could not write /etc/pam.conf");
    }

    public void run(String[] argv) throws Exception {
        initialize();
        enable();
    }

}
