/*
 * Checked SmartcardException subtype with no-arg and message-carrying constructors.
 */
package com.sun.smartcard;

public class SmartcardCardUnlockedException extends SmartcardException {
  public SmartcardCardUnlockedException()
  {
  }

  public SmartcardCardUnlockedException(String message)
  {
    super(message);
  }
}
