/*
 * Stand-in for the OpenCard Framework (not served by any registry), written
 * from this project's calls only: a card event of one slot.
 */
package opencard.core.event;

import opencard.core.terminal.Slot;

public class CardTerminalEvent {
    private final Slot slot;

    public CardTerminalEvent(Slot slot) {
        this.slot = slot;
    }

    public Slot getSlot() {
        return slot;
    }
}
