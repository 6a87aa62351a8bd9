/*
 * Sends requests to the server that TestServer runs and checks the status of each reply: an
 * unknown client handle, an unknown method, an unparseable parameter and a bad request type each
 * get their own answer, and a card handle must survive Java serialization.
 */
package com.sun.opencard.http;

import static com.sun.opencard.http.TestServer.encode;
import static com.sun.opencard.http.TestServer.get;
import static com.sun.opencard.http.TestServer.status;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.opencard.server.OCFCardHandle;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

class OCFServerTest {

    @Test
    void answersErrorsWithTheirStatus() throws Exception {
        // Query parameters are named by the type of their value; here long carries a client handle
        // the server never issued.
        assertEquals("OCF_InvalidClientHandle",
                status(get("/OCF/OCFService/listClientProperties?long=" + encode("987654"))));
        String reply = get("/OCF/OCFService/noSuchMethod");
        assertEquals("OCF_Exception", status(reply));
        assertTrue(reply.contains("noSuchMethod"));
        // "one" cannot be parsed as a float, which gives OCF_ParameterError rather than
        // OCF_Exception.
        assertEquals("OCF_ParameterError",
                status(get("/OCF/OCFService/register?String=" + encode("x") + "&float=" + encode("one"))));
        reply = get("/<b>/OCFService/register");
        // The request type is echoed HTML-escaped, so <b> appears only as &lt;b&gt;.
        assertTrue(reply.contains("Invalid request type: &lt;b&gt;") && !reply.contains("<b>"), reply);
        // respond builds the reply straight from a request line, without a socket.
        assertTrue(OpenCardHandler.respond(0, "GET /OCF/OCFService/noSuchMethod HTTP/1.0").contains("OCF_Exception"));
    }

    @Test
    void cardHandleIsSerializable() throws Exception {
        assertDoesNotThrow(() -> new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(
                new OCFCardHandle((short) 0, 1, 1, 1, null, "CyberFlex", "IFD")));
    }
}
