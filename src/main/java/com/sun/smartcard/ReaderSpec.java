package com.sun.smartcard;

/**
 * The reader a client waits in: a reader name, or by default the client's
 * default reader (any reader when it has none).
 */
public class ReaderSpec
{
  private String readerName;

  public ReaderSpec()
  {
    this("WaitForCardSpec_DefaultReader");
  }

  public ReaderSpec(String readerName)
  {
    this.readerName = readerName;
  }

  public String getReaderName()
  {
    return this.readerName;
  }

  public String toString()
  {
    return this.readerName;
  }
}
