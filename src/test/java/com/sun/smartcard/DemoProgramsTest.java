/*
 * Inserts a CyberFlex card in the IFD reader, then runs three demo programs in JVMs of their own
 * against the same server and checks what they print. The PIN and pass-thru demos run to their end
 * through output. The Smartcard demo is read line by line instead, so the card can be removed
 * while it is still running.
 */
package com.sun.smartcard;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.opencard.http.TestServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.jupiter.api.Test;

import stubs.VirtualCard;

class DemoProgramsTest {

    @Test
    void demoProgramsRunOnACyberFlexCard() throws Exception {
        VirtualCard virtual = new VirtualCard("CyberFlex", VirtualCard.VPCD_PORT, "$$$$java");
        try {
            // The card stays inserted for the first two demos; nothing removes it until the
            // Smartcard demo reaches its removal step.
            Cards.insert(new Smartcard("demos"), virtual, "IFD");
            String pin = TestServer.output(TestServer.java("com.sun.smartcard.PinCardService"));
            assertTrue(pin.contains("Valid Pin\nIs Card Locked ? true\nUnlocked card\nIs Card Locked ? false\n"
                    + "Is Card Locked ? true\nInvalid Pin\nUnlocked card\n"), pin);
            String passThru = TestServer.output(TestServer.java("com.sun.smartcard.PassThruCardService"));
            assertTrue(passThru.contains("Card inserted: ") && passThru.contains("com.sun.smartcard.SmartcardException"),
                    passThru);

            Process smartcard = TestServer.java("com.sun.smartcard.Smartcard");
            BufferedReader lines = new BufferedReader(new InputStreamReader(smartcard.getInputStream()));
            String out = TestServer.until(lines, "AuthMech: ");
            // Pause after the AuthMech line before the card stops; the second until then reads on
            // up to the "Card removed: " line, and out holds both parts for the checks below.
            Thread.sleep(1000);
            virtual.stop();
            out += TestServer.until(lines, "Card removed: ");
            for (String key : new String[] { "Card: CyberFlex", "Reader: IFD", "Server Property: CyberFlex.ATR Value: 3B024346",
                    "Name of Card inserted: CyberFlex\nName of Reader : IFD\nSlotID : 0",
                    "CardService: CyberFlexPinCardService", "AuthMech: ", "Card removed: " }) {
                assertTrue(out.contains(key), out);
            }
        } finally {
            virtual.stop();
        }
    }
}
