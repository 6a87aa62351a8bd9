package com.sun.smartcard;

/**
 * Status OCF_ReaderNotSupported: a reader name the server does not know, with or without a message.
 */
public class SmartcardReaderNotSupportedException extends SmartcardException {
  public SmartcardReaderNotSupportedException()
  {
  }

  public SmartcardReaderNotSupportedException(String message)
  {
    super(message);
  }
}
