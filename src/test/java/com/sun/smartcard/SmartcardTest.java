package com.sun.smartcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.opencard.http.TestServer;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SmartcardTest {

    @BeforeAll
    static void server() throws Exception {
        TestServer.start();
    }

    @Test
    void clientRegistersListsCardsAndKeepsItsProperties() throws Exception {
        Smartcard sc = new Smartcard("demo");
        assertTrue(Collections.list(sc.cardsConfigured()).containsAll(List.of("CyberFlex", "IButton", "PayFlex")));
        assertEquals(Set.of("Pin", "Password", "ChallengeResponse"),
                Set.copyOf(Collections.list(sc.listCardAuthMechanisms("CyberFlex"))));
        sc.setClientProperty("root.useSmartCard", "True");
        assertEquals("True", sc.getClientProperty("root.useSmartCard"));
        assertEquals("True", sc.getClientProperty("root.useSmartCard", "False"));
        assertTrue(Collections.list(sc.clientProperties()).contains("root.useSmartCard"));
        assertTrue(Collections.list(sc.listClients()).contains("demo"));
        sc.deleteClientProperty("root.useSmartCard");
        assertEquals("False", sc.getClientProperty("root.useSmartCard", "False"));
        sc.cleanup();
    }

    @Test
    void serverStatusesComeBackAsTheirExceptions() throws Exception {
        Smartcard sc = new Smartcard("statuses");
        assertThrows(SmartcardCardNotSupportedException.class, () -> sc.cardServices("NoSuchCard"));
        assertThrows(SmartcardCardNotSupportedException.class, () -> sc.listCardAuthMechanisms("NoSuchCard"));
        assertThrows(SmartcardNoSuchPropertyException.class, () -> sc.getProperty("no.such.property"));
        assertThrows(SmartcardParameterErrorException.class, () -> sc.deleteProperty(null));
        assertThrows(SmartcardInvalidVersionException.class, () -> new Smartcard("old", "0"));
        sc.cleanup();
    }

    @Test
    void plusInAValueSurvivesTheTrip() throws Exception {
        Smartcard sc = new Smartcard("plus");
        String value = ">>>?";   // base64 "Pj4+Pw==" holds a '+'
        sc.setProperty("test.plus", value);
        assertEquals(value, sc.getProperty("test.plus"));
        sc.deleteProperty("test.plus");
        sc.cleanup();
    }

    @Test
    void noServerIsAServerException() throws Exception {
        String port = System.getProperty("ocf.server.port");
        int free;
        try (ServerSocket s = new ServerSocket(0)) {
            free = s.getLocalPort();
        }
        System.setProperty("ocf.server.port", String.valueOf(free));
        try {
            assertNotEquals(port, String.valueOf(free));
            assertThrows(SmartcardServerException.class, () -> new Smartcard());
        } finally {
            System.setProperty("ocf.server.port", port);
        }
    }
}
