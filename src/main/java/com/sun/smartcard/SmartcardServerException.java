package com.sun.smartcard;

/**
 * The OCF server cannot be reached, or answers no OCF reply, with or without a message.
 */
public class SmartcardServerException extends SmartcardException {
  public SmartcardServerException()
  {
  }

  public SmartcardServerException(String message)
  {
    super(message);
  }
}
