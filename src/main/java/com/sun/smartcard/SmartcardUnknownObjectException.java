package com.sun.smartcard;

/**
 * A value type the encoder or the decoder does not know, with or without a message.
 */
public class SmartcardUnknownObjectException extends SmartcardException {
  public SmartcardUnknownObjectException()
  {
  }

  public SmartcardUnknownObjectException(String message)
  {
    super(message);
  }
}
