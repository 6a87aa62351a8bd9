package com.sun.smartcard;

/**
 * Status OCF_InvalidClientHandle: a client handle the server did not issue, with or without a message.
 */
public class SmartcardInvalidClientHandleException extends SmartcardException {
  public SmartcardInvalidClientHandleException()
  {
  }

  public SmartcardInvalidClientHandleException(String message)
  {
    super(message);
  }
}
