package com.sun.smartcard;

/**
 * Status OCF_VersionMismatch: a client version the server does not support, with or without a message.
 */
public class SmartcardVersionMismatchException extends SmartcardException {
  public SmartcardVersionMismatchException()
  {
  }

  public SmartcardVersionMismatchException(String message)
  {
    super(message);
  }
}
