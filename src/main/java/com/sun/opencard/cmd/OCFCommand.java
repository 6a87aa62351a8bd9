package com.sun.opencard.cmd;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Base of the admin commands that OCFAdmin runs.
 */
public abstract class OCFCommand {

    protected static ResourceBundle messages;

    /**
     * Loads the message bundle for the smart card framework's locale.
     */
    protected void initialize() {
        try {
            Locale loc = CmdUtils.initLocale();
            messages = CmdUtils.getMessageBundle(loc);
        }
        catch (Exception e) {
            // trouble loading messageBundle ??
            System.out.println(e.getMessage());
            System.exit(1);
        }
    } /* initialize */

    /**
     * Prints the message of key and exits with status 1.
     */
    protected void prtError(String key) {
        System.out.println(messages.getString(key));
        System.exit(1);
    }

    public abstract void run(String[] argv) throws Exception;
}
