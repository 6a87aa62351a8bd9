package com.sun.smartcard;

/**
 * Status OCF_NoCardsConfigured: no card families configured, with or without a message.
 */
public class SmartcardNoCardsConfiguredException extends SmartcardException {
  public SmartcardNoCardsConfiguredException()
  {
  }

  public SmartcardNoCardsConfiguredException(String message)
  {
    super(message);
  }
}
