/*
 * Stand-in for the SCM Microsystems SmartOS driver library (a vendor jar no
 * registry serves), written from this project's calls only: hears a card
 * arrive (0xA0) and leave (0xA1).
 */
package com.scmmicro.smartos.core;

public interface SessionListener {
    void cardMovement(byte code);
}
