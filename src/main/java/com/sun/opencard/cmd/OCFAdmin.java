package com.sun.opencard.cmd;

import com.sun.security.auth.module.UnixSystem;

import java.util.Arrays;
import java.util.Locale;

/**
 * The admin command: OCFAdmin enable | disable | load ... | init ...
 * runs OCFEnable, OCFDisable, OCFLoad or SolarisAuthAppletInit with the
 * remaining arguments.
 */
public class OCFAdmin {

    /**
     * The uid of the running process.
     */
    public static long getuid(String user) {
        return new UnixSystem().getUid();
    }

    public static void main(String[] argv) throws Exception {
        String command = (argv.length > 0) ? argv[0] : "";
        String[] args = (argv.length > 0) ? Arrays.copyOfRange(argv, 1, argv.length) : argv;

        if (command.equals("enable"))
            new OCFEnable().run(args);
        else if (command.equals("disable"))
            new OCFDisable().run(args);
        else if (command.equals("load"))
            new OCFLoad().run(args);
        else if (command.equals("init"))
            new SolarisAuthAppletInit().run(args);
        else {
            System.out.println(CmdUtils.getMessageBundle(Locale.getDefault())
                               .getString("OCFAdmin.usage"));
            System.exit(1);
        }
    }
}
