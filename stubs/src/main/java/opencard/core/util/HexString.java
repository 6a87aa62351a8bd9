/*
 * Stand-in for the OpenCard Framework (not served by any registry), written
 * from this project's calls only: hex text of bytes and status words.
 */
package opencard.core.util;

public class HexString {
    public static String hexifyShort(int value) {
        return String.format("%04X", value & 0xFFFF);
    }

    public static String hexify(byte[] data) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; data != null && i < data.length; i++) {
            buf.append(String.format("%02X", data[i] & 0xFF));
        }
        return buf.toString();
    }
}
