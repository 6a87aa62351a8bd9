/*
 * Stand-in for the OpenCard Framework (not served by any registry), written
 * from this project's calls only: the card service factories in use, in the
 * order they were added.
 */
package opencard.core.service;

import java.util.Enumeration;
import java.util.Vector;

import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminalException;

public class CardServiceRegistry {
    private static final CardServiceRegistry registry = new CardServiceRegistry();

    private final Vector factories = new Vector();

    public static CardServiceRegistry getRegistry() {
        return registry;
    }

    public void addToEnd(CardServiceFactory factory) {
        factories.addElement(factory);
    }

    public void removeAll() {
        factories.removeAllElements();
    }

    public Enumeration getCardServiceFactories() {
        return ((Vector) factories.clone()).elements();
    }

    /** The first factory that knows the card, or null. */
    public CardServiceFactory find(CardID cardID) throws CardTerminalException {
        for (Enumeration e = getCardServiceFactories(); e.hasMoreElements();) {
            CardServiceFactory f = (CardServiceFactory) e.nextElement();
            if (f.knows(cardID)) {
                return f;
            }
        }
        return null;
    }
}
