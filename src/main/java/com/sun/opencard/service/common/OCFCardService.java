/*
 * Holds a process-wide PIN in a static field that starts from an eight-byte default. get_ocf_pin
 * returns that array itself, and set_ocf_pin stores the caller's array.
 */
package com.sun.opencard.service.common;

import opencard.core.service.CardService;

public class OCFCardService extends CardService {

    public OCFCardService() {
    }

    public static byte[] get_ocf_pin() {
        return ocf_pin;
    }

    public static void set_ocf_pin(byte pin[]) {
        ocf_pin = pin;
    }

    // default PIN
    private static byte ocf_pin[] = {
        0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30
    };

}
