package com.sun.smartcard;

/**
 * Status OCF_DuplicateClient, with or without a message.
 */
public class SmartcardDuplicateClientException extends SmartcardException {
  public SmartcardDuplicateClientException()
  {
  }

  public SmartcardDuplicateClientException(String message)
  {
    super(message);
  }
}
