/*
 * Stand-in for the SCM Microsystems SmartOS driver library (a vendor jar no
 * registry serves), written from this project's calls only: a reader, known
 * by the name, type and address it is given. The stand-in reader waits for
 * the card stand-in (stubs.VirtualCard) on the loopback port that the address
 * names, or on port 35964 when the address names none.
 */
package com.scmmicro.smartos.physical;

public abstract class Drive {
    public static final int DEFAULT_PORT = 35964;

    private String address;

    public void setInitializer(String name, String type, String address) {
        this.address = address;
    }

    public int getPort() {
        try {
            return Integer.parseInt(address.trim());
        } catch (RuntimeException e) {
            return DEFAULT_PORT;
        }
    }
}
