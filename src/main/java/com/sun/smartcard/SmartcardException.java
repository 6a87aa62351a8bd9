package com.sun.smartcard;

/**
 * Base of the exceptions of the smart card client, with or without a message.
 */
public class SmartcardException extends Exception {
  public SmartcardException()
  {
  }

  public SmartcardException(String message)
  {
    super(message);
  }
}
