package com.sun.smartcard;

/**
 * Status OCF_UnauthorizedAccess: the caller may not do this, with or without a message.
 */
public class SmartcardUnauthorizedAccessException extends SmartcardException {
  public SmartcardUnauthorizedAccessException()
  {
  }

  public SmartcardUnauthorizedAccessException(String message)
  {
    super(message);
  }
}
