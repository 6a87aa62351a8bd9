package com.sun.smartcard;

/**
 * Status OCF_ServiceNotSupported: the card has no such card service, with or without a message.
 */
public class SmartcardServiceNotSupportedException extends SmartcardException {
  public SmartcardServiceNotSupportedException()
  {
  }

  public SmartcardServiceNotSupportedException(String message)
  {
    super(message);
  }
}
