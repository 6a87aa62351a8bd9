package com.sun.smartcard;

/**
 * Status OCF_NoSuchProperty: the property is not set, with or without a message.
 */
public class SmartcardNoSuchPropertyException extends SmartcardException {
  public SmartcardNoSuchPropertyException()
  {
  }

  public SmartcardNoSuchPropertyException(String message)
  {
    super(message);
  }
}
