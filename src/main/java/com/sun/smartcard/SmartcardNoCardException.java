package com.sun.smartcard;

/**
 * Status OCF_NoCard: no card, with or without a message.
 */
public class SmartcardNoCardException extends SmartcardException {
  public SmartcardNoCardException()
  {
  }

  public SmartcardNoCardException(String message)
  {
    super(message);
  }
}
