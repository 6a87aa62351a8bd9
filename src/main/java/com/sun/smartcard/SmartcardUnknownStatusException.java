package com.sun.smartcard;

/**
 * A reply that does not begin with a status, with or without a message.
 */
public class SmartcardUnknownStatusException extends SmartcardException {
  public SmartcardUnknownStatusException()
  {
  }

  public SmartcardUnknownStatusException(String message)
  {
    super(message);
  }
}
