package com.sun.smartcard;

/**
 * The card a client waits for: a card name, or by default the client's
 * default card (any card when it has none).
 */
public class CardSpec
{
  private String cardName;

  public CardSpec()
  {
    this("WaitForCardSpec_DefaultCard");
  }

  public CardSpec(String cardName)
  {
    this.cardName = cardName;
  }

  public String getCardName()
  {
    return this.cardName;
  }
}
