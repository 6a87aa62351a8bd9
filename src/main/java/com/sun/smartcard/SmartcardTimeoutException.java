package com.sun.smartcard;

/**
 * Status OCF_Timeout: the wait ended before the event, with or without a message.
 */
public class SmartcardTimeoutException extends SmartcardException {
  public SmartcardTimeoutException()
  {
  }

  public SmartcardTimeoutException(String message)
  {
    super(message);
  }
}
