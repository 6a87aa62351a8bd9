/*
 * Receives replayed insert events for cards already in readers, on behalf of one
 * CTListeningService. Each card the server has a handle for is passed to that service's
 * cardInserted, which applies the request's filters. Removal events are ignored.
 */
package com.sun.opencard.service.ocf;

import com.sun.opencard.common.OCFDebug;
import com.sun.opencard.server.OCFServer;

import opencard.core.event.CTListener;
import opencard.core.event.CardTerminalEvent;
import opencard.core.service.CardServiceFactory;
import opencard.core.service.CardServiceRegistry;
import opencard.core.terminal.CardID;
import opencard.core.terminal.Slot;

class ExistingCardListener implements CTListener
{
    CTListeningService svc = null;

	ExistingCardListener(CTListeningService ctls){
		svc = ctls;
	}

	public void cardInserted(CardTerminalEvent ctEvent)
    {
	try {
	    debug("cardInserted", "Event Rcvd");
            Slot slot = ctEvent.getSlot();
            /* determine the physical inserted card's Card Service */
            CardID card_id = slot.getCardID();
	    // The registry picks the factory that claims this card ID. Its name is the card name the
	    // filters compare, and the factory itself does the AID test.
	    CardServiceFactory csf = CardServiceRegistry.getRegistry().find(card_id);
	    String cardread = csf.getName();
	    String reader = slot.getCardTerminal().getName();
	    
	    // The server's handle for this card in this reader; 0 means it has none yet.
	    long ch = OCFServer.getCardHandle(cardread, reader);	
	    debug("cardInserted", cardread+ " found in " + reader + ", handle=" + ch);
	    // A card the card listener has not yet given a handle is reported by it, once it has one.
	    if (ch != 0)
	        svc.cardInserted(ch, cardread, reader, csf);
	} catch (Exception e ) {
	    // Any exception is printed and this card is skipped, so the service sees no match for it.
	    e.printStackTrace();
	}
    }
    

    private static void debug(String s1, String s2) {
	try {
	    OCFDebug.debugln("ExistingCardListener : <"+s1+"> " + s2);
        } catch (Exception e) { }
    }

    public void cardRemoved(CardTerminalEvent event) {
    }

}
