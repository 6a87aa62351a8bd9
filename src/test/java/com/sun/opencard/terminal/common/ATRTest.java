package com.sun.opencard.terminal.common;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

class ATRTest {

    /** T=1 in TD1, so a check byte follows: the XOR of T0, TD1 and TCK is zero; TS is not in it. */
    @Test
    void checkByteCoversTheBytesAfterTS() throws Exception {
        assertNotNull(ATR.read(new ByteArrayInputStream(new byte[] { 0x3B, (byte) 0x80, 0x01, (byte) 0x81 })));
        assertNull(ATR.read(new ByteArrayInputStream(new byte[] { 0x3B, (byte) 0x80, 0x01, (byte) 0x80 })));
    }
}
