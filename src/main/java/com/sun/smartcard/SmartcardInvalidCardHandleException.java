package com.sun.smartcard;

/**
 * Status OCF_InvalidCardHandle: a card handle the server does not know, with or without a message.
 */
public class SmartcardInvalidCardHandleException extends SmartcardException {
  public SmartcardInvalidCardHandleException()
  {
  }

  public SmartcardInvalidCardHandleException(String message)
  {
    super(message);
  }
}
