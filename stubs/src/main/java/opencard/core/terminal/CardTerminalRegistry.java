/*
 * Stand-in for the OpenCard Framework (not served by any registry), written
 * from this project's calls only: the terminals in use and the listeners of
 * their card events. Listeners stay across SmartCard.shutdown()/start().
 */
package opencard.core.terminal;

import java.util.Enumeration;
import java.util.Vector;

import opencard.core.event.CTListener;
import opencard.core.event.CardTerminalEvent;

public class CardTerminalRegistry {
    private static final CardTerminalRegistry registry = new CardTerminalRegistry();

    private final Vector terminals = new Vector();
    private final Vector listeners = new Vector();

    public static CardTerminalRegistry getRegistry() {
        return registry;
    }

    public void add(CardTerminal terminal) {
        terminals.addElement(terminal);
    }

    public Enumeration getCardTerminals() {
        return ((Vector) terminals.clone()).elements();
    }

    /** The slots of every terminal that hold a card now. */
    public Vector presentCards() {
        Vector present = new Vector();
        for (Enumeration e = getCardTerminals(); e.hasMoreElements();) {
            CardTerminal t = (CardTerminal) e.nextElement();
            Slot[] slots = t.slots();
            for (int i = 0; i < slots.length; i++) {
                try {
                    if (t.isCardPresent(i)) {
                        present.addElement(slots[i]);
                    }
                } catch (CardTerminalException ex) {
                    // a terminal that is closed already
                }
            }
        }
        return present;
    }

    /**
     * Closes and forgets every terminal, telling the listeners first of the
     * cards that go with them; the listeners stay.
     */
    public void closeAll() {
        for (Enumeration e = presentCards().elements(); e.hasMoreElements();) {
            fire(new CardTerminalEvent((Slot) e.nextElement()), false);
        }
        for (Enumeration e = getCardTerminals(); e.hasMoreElements();) {
            try {
                ((CardTerminal) e.nextElement()).close();
            } catch (Exception ex) {
                // a terminal that is closed already
            }
        }
        terminals.removeAllElements();
    }

    public void addCTListener(CTListener l) {
        listeners.addElement(l);
    }

    /** Tells l of every card present now, before returning. */
    public void createEventsForPresentCards(CTListener l) {
        for (Enumeration e = presentCards().elements(); e.hasMoreElements();) {
            l.cardInserted(new CardTerminalEvent((Slot) e.nextElement()));
        }
    }

    void fire(CardTerminalEvent ev, boolean inserted) {
        Vector copy = (Vector) listeners.clone();
        for (int i = 0; i < copy.size(); i++) {
            CTListener l = (CTListener) copy.elementAt(i);
            if (inserted) {
                l.cardInserted(ev);
            } else {
                l.cardRemoved(ev);
            }
        }
    }
}
