/*
 * Stand-in for the OpenCard Framework (not served by any registry), written
 * from this project's calls only. start() has the class named by the system
 * property OpenCard.loaderClassName load the settings, then registers the
 * factories of OpenCard.services (class names, space-separated) and the
 * terminals that the factories of OpenCard.terminals make (entries separated
 * by spaces, each "factoryClass|arg|arg|..."), and opens those terminals.
 * A SmartCard is the card in one slot; its card services come from the
 * factories that know the card.
 */
package opencard.core.service;

import java.util.Enumeration;
import java.util.StringTokenizer;

import opencard.core.event.CardTerminalEvent;
import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalFactory;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.Slot;
import opencard.core.util.OpenCardConfigurationProvider;

public class SmartCard {
    private final Slot slot;
    private final CardServiceScheduler scheduler;

    private SmartCard(Slot slot) {
        this.slot = slot;
        this.scheduler = new CardServiceScheduler(slot);
    }

    public static synchronized void start() throws Exception {
        String loader = System.getProperty("OpenCard.loaderClassName");
        if (loader != null) {
            ((OpenCardConfigurationProvider) Class.forName(loader).newInstance()).loadProperties();
        }
        CardServiceRegistry services = CardServiceRegistry.getRegistry();
        StringTokenizer st = new StringTokenizer(System.getProperty("OpenCard.services", ""));
        while (st.hasMoreTokens()) {
            services.addToEnd((CardServiceFactory) Class.forName(st.nextToken()).newInstance());
        }
        CardTerminalRegistry terminals = CardTerminalRegistry.getRegistry();
        st = new StringTokenizer(System.getProperty("OpenCard.terminals", ""));
        while (st.hasMoreTokens()) {
            String[] entry = st.nextToken().split("\\|");
            String[] args = new String[entry.length - 1];
            System.arraycopy(entry, 1, args, 0, args.length);
            try {
                CardTerminalFactory f = (CardTerminalFactory) Class.forName(entry[0]).newInstance();
                f.open();
                f.createCardTerminals(terminals, args);
            } catch (Exception e) {
                System.err.println("OpenCard.terminals " + entry[0] + ": " + e);
            }
        }
        for (Enumeration e = terminals.getCardTerminals(); e.hasMoreElements();) {
            CardTerminal t = (CardTerminal) e.nextElement();
            try {
                t.open();
            } catch (Exception ex) {
                System.err.println("Cannot open terminal " + t.getName() + ": " + ex);
            }
        }
    }

    public static synchronized void shutdown() {
        CardTerminalRegistry.getRegistry().closeAll();
        CardServiceRegistry.getRegistry().removeAll();
    }

    public static SmartCard getSmartCard(CardTerminalEvent ev) throws CardTerminalException {
        return new SmartCard(ev.getSlot());
    }

    /** Waits until some terminal holds a card that offers the requested service. */
    public static SmartCard waitForCard(CardRequest req) throws Exception {
        while (true) {
            for (Enumeration e = CardTerminalRegistry.getRegistry().presentCards().elements(); e.hasMoreElements();) {
                SmartCard card = new SmartCard((Slot) e.nextElement());
                if (card.serviceClass(req.serviceClass) != null) {
                    return card;
                }
            }
            Thread.sleep(100);
        }
    }

    private Class serviceClass(Class wanted) throws CardTerminalException {
        CardID id = slot.getCardID();
        if (id == null) {
            return null;
        }
        for (Enumeration f = CardServiceRegistry.getRegistry().getCardServiceFactories(); f.hasMoreElements();) {
            CardServiceFactory factory = (CardServiceFactory) f.nextElement();
            if (factory.knows(id)) {
                for (Enumeration c = factory.cardServiceClasses(id); c.hasMoreElements();) {
                    Class offered = (Class) c.nextElement();
                    if (wanted.isAssignableFrom(offered)) {
                        return offered;
                    }
                }
            }
        }
        return null;
    }

    /** A new service of the first offered class that is a wanted, or null. */
    public CardService getCardService(Class wanted, boolean blocking) throws Exception {
        Class c = serviceClass(wanted);
        if (c == null) {
            return null;
        }
        CardService service = (CardService) c.newInstance();
        service.initialize(scheduler, this, blocking);
        return service;
    }

    public void close() {
        scheduler.channel.setState(null);
    }
}
