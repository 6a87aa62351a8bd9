/*
 * Stand-in for the OpenCard Framework (not served by any registry), written
 * from this project's calls only: a card's answer, data then SW1 SW2.
 */
package opencard.core.terminal;

public class ResponseAPDU extends APDU {
    public ResponseAPDU(byte[] raw) {
        super(raw, raw.length);
    }

    public byte sw1() {
        return buffer[length - 2];
    }

    public byte sw2() {
        return buffer[length - 1];
    }

    /** The status word, unsigned. */
    public int sw() {
        return ((sw1() & 0xFF) << 8) | (sw2() & 0xFF);
    }

    /** The data bytes, or null when the card sent only the status word. */
    public byte[] data() {
        if (length <= 2) {
            return null;
        }
        byte[] data = new byte[length - 2];
        System.arraycopy(buffer, 0, data, 0, data.length);
        return data;
    }
}
