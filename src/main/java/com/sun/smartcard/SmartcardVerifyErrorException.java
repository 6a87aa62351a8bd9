package com.sun.smartcard;

/**
 * Status OCF_VerifyError: the card refused the PIN, with or without a message.
 */
public class SmartcardVerifyErrorException extends SmartcardException {
  public SmartcardVerifyErrorException()
  {
  }

  public SmartcardVerifyErrorException(String message)
  {
    super(message);
  }
}
