package com.sun.smartcard;

/**
 * Waits for card removals and tells the client's card listeners, until the
 * client is cleaned up.
 */
class CardRemovedThread extends CardInsertedThread
{
  CardRemovedThread(Smartcard sc)
  {
    super(sc);
  }

  protected Card waitForCard()
    throws SmartcardException, InterruptedException
  {
    return this.sc.waitForAnyCardRemoved();
  }

  protected void tell(CardListener listener, Card card)
  {
    listener.cardRemoved(card);
  }
}
