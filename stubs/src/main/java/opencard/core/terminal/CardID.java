/*
 * Stand-in for the OpenCard Framework (not served by any registry), written
 * from this project's calls only: a card's ATR (in a slot). Two IDs are equal
 * when their ATRs are.
 */
package opencard.core.terminal;

import java.util.Arrays;

import opencard.core.util.HexString;

public class CardID {
    private final byte[] atr;

    public CardID(byte[] atr) {
        this.atr = atr;
    }

    public CardID(Slot slot, byte[] atr) {
        this(atr);
    }

    public byte[] getATR() {
        return atr;
    }

    public boolean equals(Object o) {
        return (o instanceof CardID) && Arrays.equals(atr, ((CardID) o).atr);
    }

    public int hashCode() {
        return Arrays.hashCode(atr);
    }

    public String toString() {
        return "CardID " + HexString.hexify(atr);
    }
}
