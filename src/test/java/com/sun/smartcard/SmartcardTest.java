/*
 * Covers client-level calls that need no card: registration, the card and auth mechanism listings,
 * client and server properties, and how server statuses become exception types. Each test
 * registers its own client and deregisters it with cleanup at the end.
 */
package com.sun.smartcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.opencard.http.TestServer;

import java.nio.file.Files;
import java.nio.file.Paths;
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
    void clientRegistersListsCardsAndKeepsItsPropertiesUntilItDeregisters() throws Exception {
        Smartcard sc = new Smartcard("smartcardTest");
        assertTrue(Collections.list(sc.cardsConfigured()).containsAll(List.of("CyberFlex", "IButton", "PayFlex")));
        assertEquals(Set.of("Pin", "Password", "ChallengeResponse"),
                Set.copyOf(Collections.list(sc.listCardAuthMechanisms("CyberFlex"))));
        // The default given to getClientProperty is used only once the property is gone; while the
        // property is set, its stored value wins.
        sc.setClientProperty("root.useSmartCard", "True");
        assertEquals("True", sc.getClientProperty("root.useSmartCard"));
        assertEquals("True", sc.getClientProperty("root.useSmartCard", "False"));
        assertTrue(Collections.list(sc.clientProperties()).contains("root.useSmartCard"));
        assertTrue(Collections.list(sc.listClients()).contains("smartcardTest"));
        sc.deleteClientProperty("root.useSmartCard");
        assertEquals("False", sc.getClientProperty("root.useSmartCard", "False"));
        sc.cleanup();
        // After cleanup the client handle is no longer valid, so any further call throws.
        assertThrows(SmartcardInvalidClientHandleException.class, () -> sc.clientProperties());
    }

    @Test
    void serverPropertyIsKeptInTheSettingsFile() throws Exception {
        Smartcard sc = new Smartcard("properties");
        String value = ">>>?" + System.nanoTime();   // base64 "Pj4+Pz..." holds a '+'
        sc.setProperty("test.plus", value);
        assertEquals(value, sc.getProperty("test.plus"));
        // The server property is written into opencard.properties under the ocf.server. prefix.
        // TestServer.start keeps that file, so it is put back when the JVM ends.
        assertTrue(Files.readString(Paths.get("/etc/smartcard/opencard.properties")).contains("ocf.server.test.plus"));
        sc.deleteProperty("test.plus");
        assertThrows(SmartcardNoSuchPropertyException.class, () -> sc.getProperty("test.plus"));
        sc.cleanup();
    }

    @Test
    void serverStatusesComeBackAsTheirExceptions() throws Exception {
        Smartcard sc = new Smartcard("statuses");
        assertThrows(SmartcardCardNotSupportedException.class, () -> sc.cardServices("NoSuchCard"));
        assertThrows(SmartcardCardNotSupportedException.class, () -> sc.listCardAuthMechanisms("NoSuchCard"));
        assertThrows(SmartcardParameterErrorException.class, () -> sc.deleteProperty(null));
        // A client asking for version "0" is refused at registration.
        assertThrows(SmartcardInvalidVersionException.class, () -> new Smartcard("old", "0"));
        // A success status of the authentication kind decodes to null instead of throwing.
        assertEquals(null, OCFDecoder.decode("OCFstatus=OCFAuth_Success\n"));
        sc.cleanup();
    }
}
