package com.sun.opencard.http;

import static com.sun.opencard.http.TestServer.encode;
import static com.sun.opencard.http.TestServer.get;
import static com.sun.opencard.http.TestServer.status;
import static com.sun.opencard.http.TestServer.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class OCFServerTest {

    @Test
    void registersAClientAndListsTheConfiguredCards() throws Exception {
        String reply = get("/OCF/OCFService/register?String=" + encode("demo") + "&float=" + encode("1.0"));
        assertEquals("OCF_Success", status(reply));
        assertNotNull(value(reply, "clienthandle"));

        reply = get("/OCF/OCFService/listCardsConfigured");
        List<String> cards = Arrays.asList(value(reply, "list").trim().split(" "));
        assertTrue(cards.containsAll(List.of("CyberFlex", "IButton", "PayFlex", "UnknownCard")), cards.toString());
    }

    @Test
    void answersErrorsWithTheirStatus() throws Exception {
        assertEquals("OCF_InvalidClientHandle",
                status(get("/OCF/OCFService/listClientProperties?long=" + encode("987654"))));
        String reply = get("/OCF/OCFService/noSuchMethod");
        assertEquals("OCF_Exception", status(reply));
        assertTrue(reply.contains("noSuchMethod"));
        assertEquals("OCF_ParameterError",
                status(get("/OCF/OCFService/register?String=" + encode("x") + "&float=" + encode("one"))));
    }

    @Test
    void serverPropertySetIsReadBackFromTheSettingsFile() throws Exception {
        String value = "a+b/" + System.nanoTime();
        assertEquals("OCF_Success",
                status(get("/OCF/OCFService/setProperty?String=" + encode("test.color") + "&String=" + encode(value))));
        assertEquals(value, value(get("/OCF/OCFService/getProperty?String=" + encode("test.color")), "value"));
        assertTrue(Files.readString(Paths.get("/etc/smartcard/opencard.properties")).contains("ocf.server.test.color"));
        assertEquals("OCF_Success", status(get("/OCF/OCFService/deleteProperty?String=" + encode("test.color"))));
        assertEquals("OCF_NoSuchProperty", status(get("/OCF/OCFService/getProperty?String=" + encode("test.color"))));
    }
}
