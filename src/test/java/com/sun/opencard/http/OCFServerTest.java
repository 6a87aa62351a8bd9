package com.sun.opencard.http;

import static com.sun.opencard.http.TestServer.encode;
import static com.sun.opencard.http.TestServer.get;
import static com.sun.opencard.http.TestServer.status;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class OCFServerTest {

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
}
