package com.sun.opencard.cmd;

import com.sun.security.auth.module.UnixSystem;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Locale;

/**
 * The admin command: OCFAdmin enable | disable | load ... | init ...
 * runs OCFEnable, OCFDisable, OCFLoad or SolarisAuthAppletInit with the
 * remaining arguments.
 */
public class OCFAdmin {

    /**
     * The uid of the named user, or of the running process when user is null.
     */
    public static long getuid(String user) throws Exception {
        if (user == null)
            return new UnixSystem().getUid();
        BufferedReader in = new BufferedReader(new FileReader("/etc/passwd"));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                String[] fields = line.split(":");
                if (fields.length > 2 && fields[0].equals(user))
                    return Long.parseLong(fields[2]);
            }
        } finally {
            in.close();
        }
        throw new Exception("Unknown user: " + user);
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
