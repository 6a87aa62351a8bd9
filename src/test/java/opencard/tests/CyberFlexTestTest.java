/*
 * Runs the opencard.tests.CyberFlexTest program in another Java process against a virtual
 * CyberFlex card, checking that it accepts the right PIN and reports status 9101 for a wrong one.
 * The card listens on its own port, and a property loader points the program at that port only.
 */
package opencard.tests;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.opencard.http.TestServer;
import com.sun.opencard.utils.OCFPropertyFileLoader;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.VirtualCard;

class CyberFlexTestTest {

    /**
     * Equal to the 0x8C80 in the terminal address below, so the program's reader finds this card.
     */
    static final int PORT = 0x8C80;

    /** The settings file's configuration, with one IFD reader of its own, as the test server holds the others. */
    public static class OwnReaderLoader extends OCFPropertyFileLoader {
        /**
         * Sets OpenCard.terminals after the base loader has run, so IFD2 on this test's port is
         * the only reader the program configures.
         */
        public void loadProperties() throws Exception {
            super.loadProperties();
            System.setProperty("OpenCard.terminals", "com.sun.opencard.terminal.IFDCardTerminal.IFDCardTerminalFactory"
                    + "|IFD2|vpcd|/dev/null:0x8C80|/usr/lib/pcsc/drivers/serial/libifdvpcd.so");
        }
    }

    static String cyberFlexTest(String... args) throws Exception {
        // The -D option picks the loader above for the launched program; the rest are
        // CyberFlexTest's own arguments.
        List<String> all = new ArrayList<>(List.of("-DOpenCard.loaderClassName=" + OwnReaderLoader.class.getName(),
                "opencard.tests.CyberFlexTest"));
        all.addAll(List.of(args));
        return TestServer.output(TestServer.java(all.toArray(new String[0])));
    }

    @Test
    void pinTestValidatesTheCardsPinAndReportsAWrongOne() throws Exception {
        // The card's PIN is 1234, so "4321" below is the wrong one.
        VirtualCard card = new VirtualCard("CyberFlex", PORT, "1234");
        try {
            card.start();
            String out = cyberFlexTest("pin", "validate", "1234");
            assertTrue(out.contains("pin is correct"), out);
            out = cyberFlexTest("pin", "validate", "4321");
            assertTrue(out.contains("9101 Invalidate User Pin"), out);
        } finally {
            // Stopped even when a check fails, so the port is free for the next test.
            card.stop();
        }
    }
}
