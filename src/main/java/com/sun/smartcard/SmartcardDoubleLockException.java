package com.sun.smartcard;

/**
 * Status OCF_DoubleLock: the card is locked already, with or without a message.
 */
public class SmartcardDoubleLockException extends SmartcardException {
  public SmartcardDoubleLockException()
  {
  }

  public SmartcardDoubleLockException(String message)
  {
    super(message);
  }
}
