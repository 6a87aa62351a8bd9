/*
 * Stand-in for the OpenCard Framework (not served by any registry), written
 * from this project's calls only: an ISO 7816-4 command built from its header,
 * its data and its expected length (le -1: no Le; le 0: Le byte 00).
 */
package opencard.opt.terminal;

import opencard.core.terminal.CommandAPDU;

public class ISOCommandAPDU extends CommandAPDU {
    public ISOCommandAPDU(int cla, int ins, int p1, int p2) {
        this(cla, ins, p1, p2, null, -1);
    }

    public ISOCommandAPDU(int cla, int ins, int p1, int p2, byte[] data) {
        this(cla, ins, p1, p2, data, -1);
    }

    public ISOCommandAPDU(int cla, int ins, int p1, int p2, byte[] data, int le) {
        super(encode(cla, ins, p1, p2, data, le));
    }

    private static byte[] encode(int cla, int ins, int p1, int p2, byte[] data, int le) {
        int lc = (data == null) ? 0 : data.length;
        byte[] apdu = new byte[4 + (lc > 0 ? 1 + lc : 0) + (le >= 0 ? 1 : 0)];
        apdu[0] = (byte) cla;
        apdu[1] = (byte) ins;
        apdu[2] = (byte) p1;
        apdu[3] = (byte) p2;
        if (lc > 0) {
            apdu[4] = (byte) lc;
            System.arraycopy(data, 0, apdu, 5, lc);
        }
        if (le >= 0) {
            apdu[apdu.length - 1] = (byte) le;
        }
        return apdu;
    }
}
