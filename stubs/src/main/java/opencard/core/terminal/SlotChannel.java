/*
 * Stand-in for the OpenCard Framework (not served by any registry), written
 * from this project's calls only: direct use of one slot of a terminal.
 */
package opencard.core.terminal;

public class SlotChannel {
    private final Slot slot;

    SlotChannel(Slot slot) {
        this.slot = slot;
    }

    public CardID reset(int ms) throws CardTerminalException {
        return slot.getCardTerminal().reset(slot.getSlotID(), ms);
    }

    public ResponseAPDU sendAPDU(CommandAPDU apdu) throws CardTerminalException {
        return slot.getCardTerminal().sendAPDU(slot.getSlotID(), apdu, -1);
    }

    public void close() {
    }
}
