package com.sun.opencard.terminal.scm.SCMStc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.opencard.http.TestServer;
import com.sun.opencard.server.OCFServer;
import com.sun.smartcard.Smartcard;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.jupiter.api.Test;

import stubs.VirtualCard;

class SCMStcCardTerminalTesterTest {

    @Test
    void testerAnswersAnAPDUAndSeesTheCardLeaveAndComeBack() throws Exception {
        Smartcard sc = new Smartcard("tester");
        OCFServer.shutdownOCF();                    // the server's SCM reader lets go of port 35964
        VirtualCard payflex = new VirtualCard("PayFlex", VirtualCard.SCM_PORT, "1234");
        Process tester = null;
        try {
            payflex.start();
            tester = TestServer.java("com.sun.opencard.terminal.scm.SCMStc.SCMStcCardTerminalTester", "set",
                    "00A40000023F00");
            BufferedReader lines = new BufferedReader(new InputStreamReader(tester.getInputStream()));
            String out = TestServer.until(lines, "EXTRACT the card");
            assertTrue(out.contains("The response from the card :\n9000\n"), out);
            payflex.stop();
            out = TestServer.until(lines, "INSERT the card");
            assertTrue(out.endsWith("INSERT the card\n"), out);
            payflex.start();
            assertEquals(0, tester.waitFor());
        } finally {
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
