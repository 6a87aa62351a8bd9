/*
 * Checks how cards and readers are found through one shared client: a card inserted after
 * restartOCF, its ATR and its card properties, events delivered to a listener on the SCM reader,
 * and the exceptions waitForCardInserted throws. Waits that need a card to arrive go through
 * Cards, which starts the card only after the wait has begun.
 */
package com.sun.smartcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.opencard.http.TestServer;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.VirtualCard;

class ReaderTest {

    static Smartcard sc;

    @BeforeAll
    static void server() throws Exception {
        TestServer.start();
        sc = new Smartcard("readers");
    }

    @Test
    void cardInsertedAfterARestartIsFoundAndRemoved() throws Exception {
        assertTrue(Collections.list(sc.readersConfigured()).containsAll(List.of("IFD", "SCM")));
        // Restarting before the card is inserted means the restarted server must be the one that
        // finds it.
        sc.restartOCF();
        Cards.use(sc, new VirtualCard("CyberFlex", VirtualCard.VPCD_PORT, "1234"), "IFD", card -> {
            assertEquals("CyberFlex", card.getCardName());
            assertEquals("IFD", card.getReaderName());
            assertEquals(0, card.getSlotID());
            assertTrue(sc.cardPresent(new CardSpec("CyberFlex"), new ReaderSpec("IFD")));
            // A further wait on IFD returns the card that is already present, with the same
            // handle.
            assertEquals(card.getCardHandle(), sc.waitForCardInserted(new CardSpec(), new ReaderSpec("IFD"),
                    new AIDSpec("WaitForCardSpec_DefaultAID"), new TimeoutSpec(1, 0)).getCardHandle());
            // getATR takes only the card handle; the decoded value must match the CyberFlex.ATR
            // server property.
            String reply = TestServer.get("/OCF/OCFService/getATR?long=" + TestServer.encode(String.valueOf(card.getCardHandle())));
            assertEquals("3B024346", TestServer.value(reply, "value"));

            card.setProperty("owner", "alice");
            assertEquals("alice", card.getProperty("owner"));
            assertTrue(Collections.list(card.properties()).contains("owner"));
            card.deleteProperty("owner");
            // Once deleted, the property throws instead of coming back as null.
            assertThrows(SmartcardNoSuchPropertyException.class, () -> card.getProperty("owner"));
        });
        // Cards.use has removed the card by now, so IFD must report no card.
        assertFalse(sc.cardPresent(new CardSpec(), new ReaderSpec("IFD")));
    }

    @Test
    void listenerHearsACardComeAndGoInTheSCMReader() throws Exception {
        Smartcard listening = new Smartcard("listener");
        LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
        // The listener belongs to its own client. Events go into a queue, so the test thread can
        // poll with a timeout. An exception from the card's names is queued as text, so it shows
        // up in the failed assertion.
        listening.addCardListener(new CardListener() {
            public void cardInserted(Card card) {
                try {
                    events.add("inserted " + card.getCardName() + " in " + card.getReaderName());
                } catch (SmartcardException e) {
                    events.add(e.toString());
                }
            }

            public void cardRemoved(Card card) {
                events.add("removed");
            }
        });
        VirtualCard payflex = new VirtualCard("PayFlex", VirtualCard.SCM_PORT, "1234");
        try {
            // Pause before the card starts, so its arrival comes after the listener was added.
            Thread.sleep(1000);
            payflex.start();
            assertEquals("inserted PayFlex in SCM", events.poll(20, TimeUnit.SECONDS));
            payflex.stop();
            assertEquals("removed", events.poll(20, TimeUnit.SECONDS));
        } finally {
            payflex.stop();
            listening.cleanup();
        }
    }

    @Test
    void waitRules() throws Exception {
        // Three separate cases: no card arrives in IFD before the timeout, the card name is
        // unknown, and the reader name is unknown. Each maps to its own exception type.
        assertThrows(SmartcardNoCardException.class, () -> sc.waitForCardInserted(new CardSpec(),
                new ReaderSpec("IFD"), new AIDSpec(), new TimeoutSpec(1, 0)));
        assertThrows(SmartcardCardNotSupportedException.class, () -> sc.waitForCardInserted(
                new CardSpec("NoSuchCard"), new ReaderSpec(), new AIDSpec(), new TimeoutSpec(1, 0)));
        assertThrows(SmartcardReaderNotSupportedException.class, () -> sc.waitForCardInserted(
                new CardSpec(), new ReaderSpec("NoSuchReader"), new AIDSpec(), new TimeoutSpec(1, 0)));
    }
}
