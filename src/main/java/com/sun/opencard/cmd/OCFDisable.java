/*
 * Turns smart card login off for the dtlogin and dtsession clients. It requires root, sets each
 * client's root.useSmartCard property to False, then rewrites /etc/pam.conf so that the dtlogin
 * and dtsession entries use pam_unix.so.1. run calls initialize before disable. The property step
 * runs before the file rewrite, so a failure while rewriting leaves the properties already
 * changed.
 */
package com.sun.opencard.cmd;

import com.sun.smartcard.Smartcard;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Disables smart card login for dtlogin and dtsession.
 */
public class OCFDisable extends OCFCommand {

    public void disable() throws Exception {
        if (OCFAdmin.getuid(null) != 0)
            prtError("Cmd.ShouldBeRoot");
        disableCDEForSC();
        disablePAMForSC();
    }

    public void disableCDEForSC() throws Exception {
        Smartcard dtlogin = new Smartcard("dtlogin", "1");
        dtlogin.setClientProperty("root.useSmartCard", "False");
        Smartcard dtsession = new Smartcard("dtsession", "1");
        dtsession.setClientProperty("root.useSmartCard", "False");
    }

    public void disablePAMForSC() throws Exception {

        BufferedReader in = null;
        StringBuffer out = new StringBuffer();
        in = new BufferedReader(new FileReader("/etc/pam.conf"));
        String line;
        while((line = in.readLine()) != null) {
            // Each dtlogin line is replaced by one fixed pam_unix line for the first module type
            // found in its text, tested in the order auth, account, session, password; a dtlogin
            // line containing none of these words is not copied at all.
            if(line.startsWith("dtlogin")) {
                if(line.indexOf("auth") != -1)
                    out.append(
                        "dtlogin auth required   /usr/lib/security/pam_unix.so.1\n");
                else if(line.indexOf("account") != -1)
                    out.append(
                       "dtlogin account required   /usr/lib/security/pam_unix.so.1\n");
                else if(line.indexOf("session") != -1)
                    out.append(
                       "dtlogin session required   /usr/lib/security/pam_unix.so.1\n");
                else if(line.indexOf("password") != -1)
                    out.append(
                       "dtlogin password required   /usr/lib/security/pam_unix.so.1\n");
            } else if(line.startsWith("dtsession")) {
                // The session test below starts searching after the leading "dtsession", because
                // that name itself contains "session"; searching from index 0 would match every
                // dtsession line.
                if(line.indexOf("auth") != -1)
                    out.append(
                       "dtsession auth required   /usr/lib/security/pam_unix.so.1\n");
                else if(line.indexOf("account") != -1)
                    out.append(
                       "dtsession account required   /usr/lib/security/pam_unix.so.1\n");
                else if(line.indexOf("session", "dtsession".length()) != -1)
                    out.append(
                       "dtsession session required   /usr/lib/security/pam_unix.so.1\n");
                else if(line.indexOf("password") != -1)
                    out.append(
                       "dtsession password required   /usr/lib/security/pam_unix.so.1\n");
            } else {
                out.append(line + "\n");
            }
        }
        // The whole file is held in the buffer before it is reopened for writing, since opening
        // the FileOutputStream truncates /etc/pam.conf.
        in.close();

        PrintStream outstr = null;
        outstr = new PrintStream(new FileOutputStream("/etc/pam.conf"));
        outstr.println(out.toString());
        outstr.close();
        // PrintStream methods never throw IOException, so checkError is the only way to learn that
        // writing or closing the file failed.
        if (outstr.checkError())
            throw new IOException("could not write /etc/pam.conf");
    }


    public void run(String[] argv) throws Exception {
        initialize();
        disable();
    }

}
