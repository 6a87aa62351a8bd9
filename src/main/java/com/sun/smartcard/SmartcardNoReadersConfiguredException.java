package com.sun.smartcard;

/**
 * Status OCF_NoReadersConfigured: no readers configured, with or without a message.
 */
public class SmartcardNoReadersConfiguredException extends SmartcardException {
  public SmartcardNoReadersConfiguredException()
  {
  }

  public SmartcardNoReadersConfiguredException(String message)
  {
    super(message);
  }
}
