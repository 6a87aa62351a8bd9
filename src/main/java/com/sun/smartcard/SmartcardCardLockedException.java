package com.sun.smartcard;

/**
 * Status OCF_CardLocked: the card is locked, with or without a message.
 */
public class SmartcardCardLockedException extends SmartcardException {
  public SmartcardCardLockedException()
  {
  }

  public SmartcardCardLockedException(String message)
  {
    super(message);
  }
}
