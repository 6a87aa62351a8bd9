/*
 * Stand-in for the OpenCard Framework (not served by any registry), written
 * from this project's calls only: the bytes of an APDU.
 */
package opencard.core.terminal;

import opencard.core.util.HexString;

public class APDU {
    protected byte[] buffer;
    protected int length;

    protected APDU(byte[] buf, int length) {
        this.buffer = new byte[length];
        System.arraycopy(buf, 0, this.buffer, 0, length);
        this.length = length;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getLength() {
        return length;
    }

    public byte[] getBytes() {
        return (byte[]) buffer.clone();
    }

    public String toString() {
        return HexString.hexify(buffer);
    }
}
