/*
 * Stand-in for the OpenCard Framework (not served by any registry), written
 * from this project's calls only: the base of a card reader driver. Drivers
 * report insertions and removals through cardInserted/cardRemoved, which hand
 * them to the listeners of the CardTerminalRegistry.
 */
package opencard.core.terminal;

import java.util.Properties;
import java.util.Vector;

import opencard.core.event.CardTerminalEvent;

public abstract class CardTerminal {
    protected String name;
    protected String address;
    protected Vector slots = new Vector();

    protected CardTerminal(String name, String type, String address) throws CardTerminalException {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    /** Makes sure the slots 0 to n-1 exist. */
    protected void addSlots(int n) {
        for (int i = slots.size(); i < n; i++) {
            slots.addElement(new Slot(this, i));
        }
    }

    public Slot getSlot(int id) {
        return (Slot) slots.elementAt(id);
    }

    public Slot[] slots() {
        Slot[] all = new Slot[slots.size()];
        slots.copyInto(all);
        return all;
    }

    protected void cardInserted(int slot) {
        CardTerminalRegistry.getRegistry().fire(new CardTerminalEvent(getSlot(slot)), true);
    }

    protected void cardRemoved(int slot) {
        CardTerminalRegistry.getRegistry().fire(new CardTerminalEvent(getSlot(slot)), false);
    }

    public SlotChannel openSlotChannel(int slot) {
        return new SlotChannel(getSlot(slot));
    }

    public synchronized CardID reset(int slot, int ms) throws CardTerminalException {
        return internalReset(slot, ms);
    }

    /** One command at a time reaches the reader. */
    public synchronized ResponseAPDU sendAPDU(int slot, CommandAPDU apdu, int ms)
            throws CardTerminalException {
        return internalSendAPDU(slot, apdu, ms);
    }

    protected Properties internalFeatures(Properties features) {
        return features;
    }

    public abstract void open() throws CardTerminalException;

    public abstract void close() throws CardTerminalException;

    public abstract CardID getCardID(int slot) throws CardTerminalException;

    public abstract CardID getCardID(int slot, int ms) throws CardTerminalException;

    public abstract boolean isCardPresent(int slot) throws CardTerminalException;

    protected abstract CardID internalReset(int slot, int ms) throws CardTerminalException;

    protected abstract ResponseAPDU internalSendAPDU(int slot, CommandAPDU apdu, int ms)
            throws CardTerminalException;
}
