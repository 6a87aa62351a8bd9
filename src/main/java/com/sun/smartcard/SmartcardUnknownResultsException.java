package com.sun.smartcard;

/**
 * A reply without the values the call needs, with or without a message.
 */
public class SmartcardUnknownResultsException extends SmartcardException {
  public SmartcardUnknownResultsException()
  {
  }

  public SmartcardUnknownResultsException(String message)
  {
    super(message);
  }
}
