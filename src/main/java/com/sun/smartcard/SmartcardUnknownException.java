package com.sun.smartcard;

/**
 * A status that has no exception class of its own, with or without a message.
 */
public class SmartcardUnknownException extends SmartcardException {
  public SmartcardUnknownException()
  {
  }

  public SmartcardUnknownException(String message)
  {
    super(message);
  }
}
