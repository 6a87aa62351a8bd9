/*
 * Stand-in for the SCM Microsystems SmartOS driver library (a vendor jar no
 * registry serves), written from this project's calls only: bytes passed to
 * and from the reader.
 */
package com.scmmicro.smartos.util;

public class Buffer {
    private byte[] data;

    public Buffer(int size) {
        data = new byte[size];
    }

    public void setData(byte[] data, int length) {
        this.data = new byte[length];
        System.arraycopy(data, 0, this.data, 0, length);
    }

    public byte[] getData() {
        return data;
    }
}
