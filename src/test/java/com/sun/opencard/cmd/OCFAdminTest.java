/*
 * Tests the OCFAdmin command by running it as a separate process against the server that
 * TestServer.start() brings up, then checking what it prints, its exit status and the state it
 * leaves behind. The enable/disable test writes a known /etc/pam.conf, then checks the rewritten
 * lines and the client properties read back through Smartcard clients. The card test loads and
 * unloads an applet on a virtual card and writes a user profile that it reads back through the
 * card services. The last test checks refusals for a non-root user and for bad argument
 * combinations.
 */
package com.sun.opencard.cmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.opencard.http.TestServer;
import com.sun.smartcard.Card;
import com.sun.smartcard.Cards;
import com.sun.smartcard.PinCardService;
import com.sun.smartcard.Smartcard;
import com.sun.smartcard.UserInfoCardService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.VirtualCard;

class OCFAdminTest {

    /**
     * The real system file, so the enable/disable test needs write access to /etc.
     */
    static final Path PAM = Paths.get("/etc/pam.conf");
    static Smartcard sc;

    /**
     * Runs once before all tests, because every admin call and Smartcard client needs the server
     * up; sc is the client that the card test opens its virtual card with.
     */
    @BeforeAll
    static void server() throws Exception {
        TestServer.start();
        sc = new Smartcard("admin");
    }

    /** Runs OCFAdmin with args in a JVM of its own; its output, then its exit status. */
    static String[] admin(List<String> prefix, String classPath, String... args) throws Exception {
        // The main class goes first, so args is exactly what OCFAdmin sees; for example,
        // admin("init", "-L") runs OCFAdmin init -L.
        List<String> all = new ArrayList<>(List.of("com.sun.opencard.cmd.OCFAdmin"));
        all.addAll(List.of(args));
        // prefix is passed through to TestServer.java; the non-root test uses it for a setpriv
        // command.
        Process p = TestServer.java(prefix, classPath, all.toArray(new String[0]));
        String out = TestServer.output(p);
        // exitValue() throws IllegalThreadStateException while the process still runs, so it is
        // read only after the output.
        return new String[] { out, String.valueOf(p.exitValue()) };
    }

    static String[] admin(String... args) throws Exception {
        return admin(List.of(), System.getProperty("java.class.path"), args);
    }

    /** A copy of target/classes that another user can read. */
    static Path readableClasses() throws Exception {
        // The mode is given at creation because createTempDirectory otherwise makes a directory
        // that only its owner can open.
        Path copy = Files.createTempDirectory("classes", PosixFilePermissions.asFileAttribute(
                PosixFilePermissions.fromString("rwxr-xr-x")));
        Path classes = Paths.get("target/classes");
        try (Stream<Path> files = Files.walk(classes)) {
            // The cast turns the stream into a for loop, so the IOException from Files.copy can
            // propagate, which a lambda could not do; the walk lists each directory before its
            // contents.
            for (Path from : (Iterable<Path>) files::iterator) {
                Files.copy(from, copy.resolve(classes.relativize(from).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return copy;
    }

    @Test
    void enableAndDisableSetTheClientsAndPam() throws Exception {
        TestServer.keep(PAM);
        // dtlogin and dtsession are services that enable rewrites, while the other line must come
        // through unchanged.
        Files.writeString(PAM, "other auth required pam_unix.so.1\ndtlogin auth required pam_unix.so.1\n"
                + "dtsession auth required pam_unix.so.1\ndtsession password required pam_unix.so.1\n");
        // Index 1 is the exit status as a string; enable must also set root.useSmartCard and
        // root.reauthTimeout for the clients named dtlogin and dtsession.
        assertEquals("0", admin("enable")[1]);
        assertEquals("True", new Smartcard("dtlogin").getClientProperty("root.useSmartCard"));
        assertEquals("20", new Smartcard("dtsession").getClientProperty("root.reauthTimeout"));
        String text = Files.readString(PAM);
        // The module is rewritten as a full path, with three spaces before it.
        assertTrue(text.contains("dtlogin auth required   /usr/lib/security/pam_smartcard.so.1"), text);
        assertTrue(text.contains("dtsession auth required   /usr/lib/security/pam_smartcard.so.1"), text);
        assertTrue(text.contains("other auth required pam_unix.so.1"), text);
        assertTrue(text.contains("dtsession password required   /usr/lib/security/pam_smartcard.so.1"), text);

        // disable puts back pam_unix by its full path, not the short name the file started with.
        assertEquals("0", admin("disable")[1]);
        assertEquals("False", new Smartcard("dtlogin").getClientProperty("root.useSmartCard"));
        text = Files.readString(PAM);
        assertTrue(text.contains("dtlogin auth required   /usr/lib/security/pam_unix.so.1"), text);
        assertTrue(text.contains("dtsession password required   /usr/lib/security/pam_unix.so.1"), text);
    }

    @Test
    void loadUnloadAndInitACard() throws Exception {
        // The 200-byte zero-filled file is the image passed with -i; the finally block deletes it
        // even when an assertion fails.
        File applet = File.createTempFile("applet", ".bin");
        try {
            Files.write(applet.toPath(), new byte[200]);
            // The virtual card is built with "1234", the same value that -P and validateAndUnlock
            // use below, in the reader named IFD.
            Cards.use(sc, new VirtualCard("IButton", VirtualCard.VPCD_PORT, "1234"), "IFD", card -> {
                String[] load = admin("load", "-i", applet.getPath(), "-P", "1234", "-A", "A0000000620101");
                assertTrue(load[0].contains("Done."), load[0]);
                String[] unload = admin("load", "-u", "-A", "A0000000620101", "-P", "1234");
                assertTrue(unload[0].contains("Done."), unload[0]);
                load = admin("load", "-i", applet.getPath(), "-P", "1234", "-A", "A0000000620101");
                assertTrue(load[0].contains("Done."), load[0]);
                // An unload with no -A still succeeds, and the following unload of that AID then
                // fails, so the AID-less unload removed the applet.
                unload = admin("load", "-u", "-P", "1234");
                assertTrue(unload[0].contains("Done."), unload[0]);
                unload = admin("load", "-u", "-A", "A0000000620101", "-P", "1234");
                assertTrue(unload[0].contains("could not load or unload"), unload[0]);

                String[] list = admin("init", "-L");
                assertTrue(list[0].contains("application: application the user and password are for"), list[0]);
                // Fields are key=value words after the options; reading them back needs the card
                // unlocked with the PIN first.
                String[] init = admin("init", "-P", "1234", "application=login", "user=alice", "password=s3cret");
                assertEquals("0", init[1], init[0]);
                assertTrue(((PinCardService) card.getCardService(Card.PIN_CARD_SERVICE)).validateAndUnlock("1234"));
                UserInfoCardService users = (UserInfoCardService) card.getCardService(Card.USERINFO_CARD_SERVICE);
                assertEquals("alice", users.getUserInfo("login").getName());
                assertEquals("s3cret", users.getUserPassword("login"));
                // A wrong PIN makes init exit with 1 and print Invalid PIN.
                init = admin("init", "-P", "4321", "application=login", "user=bob");
                assertEquals("1", init[1]);
                assertTrue(init[0].contains("Invalid PIN."), init[0]);
            });
        } finally {
            applet.delete();
        }
    }

    @Test
    void commandsRefuseWhatTheyCannotDo() throws Exception {
        Path classes = readableClasses();
        try {
            // setpriv runs enable as uid and gid 65534 with no groups, using the readable copy
            // instead of the test's class path.
            String[] notRoot = admin(List.of("setpriv", "--reuid=65534", "--regid=65534", "--clear-groups"),
                    classes.toString(), "enable");
            assertEquals("1", notRoot[1]);
            assertTrue(notRoot[0].contains("You should be root"), notRoot[0]);
        } finally {
            try (Stream<Path> files = Files.walk(classes)) {
                // Reverse order deletes the deepest paths first, so each directory is empty by the
                // time it is removed.
                files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }

        // init without application= is a usage error, and so is load with both -u and -i.
        String[] init = admin("init", "-P", "1234", "user=alice");
        assertEquals("1", init[1]);
        assertTrue(init[0].startsWith("usage: OCFAdmin init"), init[0]);

        String[] load = admin("load", "-u", "-i", "pom.xml");
        assertEquals("1", load[1]);
        assertTrue(load[0].startsWith("usage: OCFAdmin load"), load[0]);
    }
}
