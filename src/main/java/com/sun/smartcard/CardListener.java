package com.sun.smartcard;

/**
 * Hears cards inserted and removed; see Smartcard.addCardListener.
 */
public interface CardListener
{
  public void cardInserted(Card card);

  public void cardRemoved(Card card);
}
