package com.sun.smartcard;

/**
 * How a wait for a card ends: flag 0x1 does not wait when no card is there,
 * and a timeout in milliseconds (0: the server's longest wait). By default
 * the wait blocks until a card comes.
 */
public class TimeoutSpec
{
  private int flags;
  private int timeout;

  public TimeoutSpec()
  {
    this(0, 0);
  }

  public TimeoutSpec(int flags, int timeout)
  {
    this.flags = flags;
    this.timeout = timeout;
  }

  public int getFlags()
  {
    return this.flags;
  }

  public int getTimeout()
  {
    return this.timeout;
  }
}
