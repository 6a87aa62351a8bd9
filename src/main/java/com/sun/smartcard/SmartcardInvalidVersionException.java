package com.sun.smartcard;

/**
 * A client version the client refuses, with or without a message.
 */
public class SmartcardInvalidVersionException extends SmartcardException {
  public SmartcardInvalidVersionException()
  {
  }

  public SmartcardInvalidVersionException(String message)
  {
    super(message);
  }
}
