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

    /**
     * Closes and forgets every terminal, telling the listeners first of the
     * cards that go with them; the listeners stay.
     */
    public void closeAll() {
        for (Enumeration e = getCardTerminals(); e.hasMoreElements();) {
            CardTerminal t = (CardTerminal) e.nextElement();
            Slot[] slots = t.slots();
            try {
                for (int i = 0; i < slots.length; i++) {
                    if (t.isCardPresent(i)) {
                        fire(new CardTerminalEvent(slots[i]), false);
                    }
                }
                t.close();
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
        for (Enumeration e = getCardTerminals(); e.hasMoreElements();) {
            CardTerminal t = (CardTerminal) e.nextElement();
            Slot[] slots = t.slots();
            for (int i = 0; i < slots.length; i++) {
                try {
                    if (t.isCardPresent(i)) {
                        l.cardInserted(new CardTerminalEvent(slots[i]));
                    }
                } catch (CardTerminalException ex) {
                    ex.printStackTrace();
                }
            }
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
