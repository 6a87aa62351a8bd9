package com.sun.smartcard;

/**
 * Status OCF_ParameterError: a missing or malformed parameter, with or without a message.
 */
public class SmartcardParameterErrorException extends SmartcardException {
  public SmartcardParameterErrorException()
  {
  }

  public SmartcardParameterErrorException(String message)
  {
    super(message);
  }
}
