package com.sun.smartcard;

/**
 * A user profile kept on a card: the application (profile tag) it is for,
 * and the user's name.
 */
public class UserInfo
{
  private String type;
  private String name;

  public UserInfo(String type, String name)
  {
    this.type = type;
    this.name = name;
  }

  public String getType()
  {
    return this.type;
  }

  public String getName()
  {
    return this.name;
  }
}
