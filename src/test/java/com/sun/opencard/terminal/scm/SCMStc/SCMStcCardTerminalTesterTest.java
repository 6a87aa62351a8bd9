/*
 * Runs the SCMStc tester program in a JVM of its own against a PayFlex card on the SCM port, then
 * drives an SCMStcCardTerminal directly in this JVM. The server's hold on that reader is released
 * with shutdownOCF before either phase and taken back with restartOCF in the finally block. The
 * finally block first stops the card and destroys the tester process, so nothing else still holds
 * the port when the server restarts.
 */
package com.sun.opencard.terminal.scm.SCMStc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.opencard.http.TestServer;
import com.sun.opencard.server.OCFServer;
import com.sun.smartcard.Smartcard;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminalException;

import org.junit.jupiter.api.Test;

import stubs.VirtualCard;

class SCMStcCardTerminalTesterTest {

    @Test
    void testerAnswersAnAPDUAndSeesTheCardLeaveAndComeBack() throws Exception {
        // Registered before the server's readers are shut down; this client is the one used in the
        // finally block to restart OCF and to deregister.
        Smartcard sc = new Smartcard("tester");
        OCFServer.shutdownOCF();                    // the server's SCM reader lets go of port 35964
        VirtualCard payflex = new VirtualCard("PayFlex", VirtualCard.SCM_PORT, "1234");
        Process tester = null;
        try {
            payflex.start();
            // The tester gets "set" and a SELECT APDU as arguments. Its output is read line by
            // line, so each until call blocks until the tester prints the named prompt or its
            // output ends.
            tester = TestServer.java("com.sun.opencard.terminal.scm.SCMStc.SCMStcCardTerminalTester", "set",
                    "00A40000023F00");
            BufferedReader lines = new BufferedReader(new InputStreamReader(tester.getInputStream()));
            String out = TestServer.until(lines, "EXTRACT the card");
            assertTrue(out.contains("The response from the card :\n9000\n"), out);
            // Stopping the card answers the "EXTRACT the card" prompt; the tester should then ask
            // for the card again.
            payflex.stop();
            out = TestServer.until(lines, "INSERT the card");
            // until also returns when the output ends, so endsWith fails if the tester exited
            // without printing the prompt.
            assertTrue(out.endsWith("INSERT the card\n"), out);
            payflex.start();
            assertEquals(0, tester.waitFor());

            payflex.stop();   // a reader of the test's own waits for the card while it is inserted
            SCMStcCardTerminal terminal = new SCMStcCardTerminal("SCMStc", "SCMStc", "");
            terminal.open();
            try {
                // getCardID blocks until a card is in slot 0, so it runs in the background. A
                // CardTerminalException is wrapped so the future completes exceptionally and
                // id.get rethrows it.
                CompletableFuture<CardID> id = CompletableFuture.supplyAsync(() -> {
                    try {
                        return terminal.getCardID(0, 10);
                    } catch (CardTerminalException e) {
                        throw new CompletionException(e);
                    }
                });
                // The pause lets the background wait begin before the card is started, so the
                // terminal sees a card arrive rather than one already present.
                Thread.sleep(1000);
                payflex.start();
                assertNotNull(id.get(5, TimeUnit.SECONDS));
            } finally {
                terminal.close();
            }
        } finally {
            // This runs on every path, including an assertion failing between a start and its stop
            // above.
            payflex.stop();
            if (tester != null) {
                tester.destroy();
                tester.waitFor();
            }
            sc.restartOCF();
            sc.cleanup();
        }
    }
}
