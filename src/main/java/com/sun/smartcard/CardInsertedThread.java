/*
 * Blocks on the client's server wait for a card insertion and passes each returned card to every
 * registered listener, looping until the wait returns null after cleanup; subclasses override
 * waitForCard and tell to watch removals instead.
 */
package com.sun.smartcard;

import java.util.Enumeration;

/**
 * Waits for card insertions and tells the client's card listeners, until the
 * client is cleaned up.
 */
class CardInsertedThread extends Thread
{
  protected Smartcard sc;

  CardInsertedThread(Smartcard sc)
  {
    this.sc = sc;
  }

  protected Card waitForCard()
    throws SmartcardException, InterruptedException
  {
    return this.sc.waitForAnyCardInserted();
  }

  protected void tell(CardListener listener, Card card)
  {
    listener.cardInserted(card);
  }

  public void run()
  {
    try {
      Card card;
      while ((card = waitForCard()) != null) {
	// Holding the table's lock keeps listeners from being added or removed while they are being
	// told.
	synchronized (this.sc.cardListeners) {
	  Enumeration listeners = this.sc.cardListeners.elements();
	  while (listeners.hasMoreElements())
	    tell((CardListener) listeners.nextElement(), card);
	}
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
