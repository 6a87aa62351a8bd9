package com.sun.smartcard;

/**
 * The applet a waited-for card must know: an AID in hex, or by default any.
 */
public class AIDSpec
{
  private String aid;

  public AIDSpec()
  {
    this("WaitForCardSpec_AnyAID");
  }

  public AIDSpec(String aid)
  {
    this.aid = aid;
  }

  public String getAID()
  {
    return this.aid;
  }
}
