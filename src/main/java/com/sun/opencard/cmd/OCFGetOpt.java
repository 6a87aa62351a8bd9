package com.sun.opencard.cmd;

/**
 * Parses command line options as POSIX getopt does. The option string
 * lists the option letters; a letter followed by ':' takes an argument,
 * attached ("-Ppin") or as the next word ("-P pin"). Options end at the
 * first word that is not one, or after "--".
 */
public class OCFGetOpt {

    /** Print a message on an unknown option or a missing argument. */
    public boolean optErr = false;

    private String[] argv;
    private String optString;
    private int optIndex = 0;         // the word being parsed
    private int charIndex = 1;        // the letter in it
    private String optArg = null;

    public OCFGetOpt(String[] argv, String optString) {
        this.argv = argv;
        this.optString = optString;
    }

    /**
     * The next option letter; '?' for an unknown option or a missing
     * argument; -1 when the options end.
     */
    public int getopt() {
        optArg = null;
        if (charIndex == 1) {
            if (optIndex >= argv.length || !argv[optIndex].startsWith("-")
                || argv[optIndex].length() < 2)
                return -1;
            if (argv[optIndex].equals("--")) {
                optIndex++;
                return -1;
            }
        }
        String word = argv[optIndex];
        char c = word.charAt(charIndex++);
        int at = optString.indexOf(c);
        boolean last = (charIndex >= word.length());

        if (c == ':' || at == -1) {
            if (optErr)
                System.err.println("illegal option -- " + c);
            next(last);
            return '?';
        }
        if (at + 1 < optString.length() && optString.charAt(at + 1) == ':') {
            if (!last) {
                optArg = word.substring(charIndex);
            } else if (optIndex + 1 < argv.length) {
                optArg = argv[++optIndex];
            } else {
                if (optErr)
                    System.err.println("option requires an argument -- " + c);
                next(true);
                return '?';
            }
            next(true);
        } else {
            next(last);
        }
        return c;
    }

    private void next(boolean wordDone) {
        if (wordDone) {
            optIndex++;
            charIndex = 1;
        }
    }

    public String optArgGet() {
        return optArg;
    }

    /** The index of the first word after the options. */
    public int optIndexGet() {
        return optIndex;
    }
}
