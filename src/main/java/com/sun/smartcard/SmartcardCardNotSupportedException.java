package com.sun.smartcard;

/**
 * Status OCF_CardNotSupported: a card name the server does not know, with or without a message.
 */
public class SmartcardCardNotSupportedException extends SmartcardException {
  public SmartcardCardNotSupportedException()
  {
  }

  public SmartcardCardNotSupportedException(String message)
  {
    super(message);
  }
}
