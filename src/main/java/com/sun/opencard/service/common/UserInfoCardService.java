package com.sun.opencard.service.common;

import opencard.core.OpenCardException;
import opencard.core.service.CardChannel;
import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.ResponseAPDU;
import opencard.opt.terminal.ISOCommandAPDU;

public class UserInfoCardService extends OCFCardService {

  protected UserInfo userInfo = new UserInfo();
  protected String userName;
  protected String userPass;
  protected String uid;
  protected String appType;
  int apdu_status;
  
  protected OCFCode ocf_codes;

  /**
   * Delete the User Information from the SmartCard. Delete all the information with a given appType
   * such as user name, user password, user key, user ECC key, user DES key
   * <br>
   * @param user_pin the User's PIN for the application on the SmartCard.
   * @param appType   a string with length fix of 4, the rest will be padded with zero
   * If appType has less than 4 characters, the rest of them will be padded with zero
   * @exception OpenCardException an unrecoverable error has occurred.
   */   
  public void deleteUserInfo(byte[] user_pin, String appType) throws OpenCardException {
     try {
      setupUserInfo();
      byte[] appTypeBytes = ServiceUtil.paddingZero(appType.getBytes(), ocf_codes.APPTYPE_LENGTH_Byte() );

      // The body is the PIN padded to USER_PIN_LENGTH_Byte() followed by the padded appType. If
      // APPTYPE_LENGTH_Byte() is 4, "ab" is sent as 'a','b',0,0.
      byte[] data = 
        ServiceUtil.arrayJoin(
          ServiceUtil.paddingZero(user_pin, ocf_codes.USER_PIN_LENGTH_Byte() ), 
          appTypeBytes );
      
      // This uses the same instruction as setAppType; only P1 differs (0xff here, 0x00 there), so
      // the two calls must change together.
      ResponseAPDU response =         
        sendAPDU( new ISOCommandAPDU( ocf_codes.ClassByte(), 78, (byte) 0xff, 0, data )  ) ;

    } finally {
      // The channel is released even when sendAPDU throws on a bad status word.
      releaseCardChannel();
    } 
  }

  /**
   * Get the User Information from the SmartCard. Get all the information with a given appType name
   * user name, user password, user key, user ECC key, user DES key
   * <br>
   * @param   appType   a 16 chars string as the application type name
   * @return  The UserInfo structure for the given app.
   * @exception OpenCardException an unrecoverable error has occurred.
   * @exception OCFCardException an unrecoverable error has occurred.
    */ 
  public UserInfo getUserInfo(String appType) throws OpenCardException, OCFCardException {
      // getUserName also stores the name in userInfo; its failure reaches the caller. The same
      // field object is updated and returned on every call.
      userInfo.setName(getUserName(appType));
      userInfo.setAppType(appType);
      return userInfo;
  }
 
 /**
   * Get User Name from the SmartCard. 
   * It is designed to store as less information as possible.<br>
   * Therefore, the user name is stored in the base of appType on the SmartCard.<br>
   * The maximum length of userName is 16. So the data structure on the card is <br> 
   * userName length (1 byte) + userName<br>
   * 
   * i.e. user_name_match = appType + userName
   * <br>
   * @param   appType   a string with length fix of 4, the rest will be padded with zero
   * If appType has less than 4 characters, the rest of them will be padded with zero
   * @return  The user name.
   * @exception OpenCardException an unrecoverable error has occurred.
   */
  public String getUserName(String appType) throws OpenCardException {
    
    String userNameStr;

    try {
      setupUserInfo();
      byte[] appTypeBytes = ServiceUtil.paddingZero( appType.getBytes(), ocf_codes.USERNAME_LENGTH_Byte()  );
      
      // The body is one length byte followed by the padded appType. With a padded length of 16,
      // the body is 17 bytes and its first byte is 0x10.
      byte[] rawAPDU = new byte[appTypeBytes.length + 1 ];
      rawAPDU[0] = (byte) appTypeBytes.length;
      System.arraycopy(appTypeBytes, 0, rawAPDU, 1, appTypeBytes.length );

      ResponseAPDU response = 
            sendAPDU( new ISOCommandAPDU(ocf_codes.ClassByte(), ocf_codes.GET_USERNAME_Byte(), (byte) 0x00, (byte) 0x00, 
                          rawAPDU, (short) ocf_codes.USERNAME_LENGTH_Byte() ) );
      // trim() strips the trailing zero bytes of the padding, because String.trim removes all
      // chars up to U+0020, NUL included. The bytes are decoded with the platform default charset.
      userNameStr = new String( response.data() ).trim();
      userInfo.setName(userNameStr);

    } catch (Exception ex) {
      // Any failure, including a bad status word, reaches the caller with its message.
      throw new CardServiceException(ex.getMessage());
    } finally {
      releaseCardChannel();
    }
    return  userNameStr;
  }


  
  /**
   * Get the User password from the SmartCard for the given application name. 
   * It is designed to store as less information as possible.<br>
   * Therefore, the user password is stored in the base of appType on the SmartCard.<br>
   * It can be the direct data from a text password or other hashed data
   * i.e. user_pass_match = appType + userPass
   * In this implementation, it is assumed that userPass is stored with a length of 16 bytes. 
   * "1234" is a typical password. It is developer's responsibility to fill the rest with zero.<br>
   * 
   * <br>
   * @param   user_pin  the user pin on the SmartCard for the app
   * @param   appType   a string with length fix of 4, the rest will be padded with zero
   * If appType has less than 4 characters, the rest of them will be padded with zero
   * @return  The user password.
   * @exception OpenCardException an unrecoverable error has occurred.
   * @exception OCFCardException an unrecoverable error has occurred.
   */
  public String getUserPassword(byte[] user_pin, String appType)
    throws OpenCardException, OCFCardException {

    String userPassStr;

    try {
      setupUserInfo();
      	      
      byte[] data = 
        ServiceUtil.arrayJoin(
          ServiceUtil.paddingZero(user_pin, ocf_codes.USER_PIN_LENGTH_Byte()  ), 
          ServiceUtil.paddingZero( appType.getBytes(), ocf_codes.APPTYPE_LENGTH_Byte() ) );

      ResponseAPDU response = 
        sendAPDU( new ISOCommandAPDU(ocf_codes.ClassByte(), ocf_codes.GET_USERPASS_Byte(), (byte) 0x00, (byte) 0x00, 
                      data, (short) ocf_codes.USERPASS_LENGTH_Byte() ) );

      // trim() drops the zero padding, so stored passwords that end in spaces or control
      // characters come back shortened.
      userPassStr = new String( response.data() ).trim();

    } catch (Exception ex) {
      throw new CardServiceException(ex.getMessage());
    } finally {
      releaseCardChannel();
    }

    return  userPassStr;
  }

  /**
   * Get User UID from the SmartCard for given Application name. 
   * Not implemented yet; always returns an empty string.
   * <br>
   * @param   appType   a string with length fix of 4, the rest will be padded with zero
   * If appType has less than 4 characters, the rest of them will be padded with zero 
   * @return  An empty string.
   * @exception OpenCardException an unrecoverable error has occurred.
   */
  private String getUserUID(String appType) throws OpenCardException {
    return "";
  }

  protected void initialize(CardServiceScheduler ch, SmartCard card, boolean wasReset) 
    throws CardServiceException {

    super.initialize(ch, card, wasReset);
  }

  /** 
   * Checks APDU response status (SW1/SW2). 
   * Throws an OCFCardException if SW is not SW_success.
   */
  protected ResponseAPDU sendAPDU(ISOCommandAPDU command)
    throws OpenCardException {
    ResponseAPDU response= getCardChannel().sendCommandAPDU(command);
    // The status word is kept before checkStatus runs, so apdu_status holds the failing SW even
    // when an exception follows.
    apdu_status = response.sw();
    OCFCardException.checkStatus(response.sw());
    return response;
  }

  /**
   * Set the application type on the SmartCard. 
   * The data sent is the padded user pin followed by the padded appType.<br>
   * 
   * @param   user_pin  the user pin on the SmartCard for the app
   * @param   appType   a string with length fix of 4, the rest will be padded with zero
   * @exception OpenCardException an unrecoverable error has occurred.
   */   
  public void setAppType(byte[] user_pin, String appType) throws OpenCardException {
     try {
      setupUserInfo();
      byte[] appTypeBytes = ServiceUtil.paddingZero(appType.getBytes(), ocf_codes.APPTYPE_LENGTH_Byte() );

      byte[] data = 
        ServiceUtil.arrayJoin(
          ServiceUtil.paddingZero(user_pin, ocf_codes.USER_PIN_LENGTH_Byte() ), 
          appTypeBytes );
      
      ResponseAPDU response =         
        sendAPDU( new ISOCommandAPDU( ocf_codes.ClassByte(), 78, (byte) 0x00, 0, data )  ) ;

    } finally {
      releaseCardChannel();
    } 
  }

  /**
   * Set the User Information to the SmartCard. 
   * Set all the information from given UserInfo object
   * <br>
   * @param   user_pin  the user pin on card
   * @param   ui  the UserInfo object that contains all the information.
   * @exception OpenCardException an unrecoverable error has occurred.
   */
  public void setUserInfo(byte[] user_pin, UserInfo ui) throws OpenCardException {
    // The PIN is padded once here because setUserUID sends user_pin without padding it. setAppType
    // and setUserName pad it again, which leaves an already padded array as it is when the length
    // matches.
    byte[] pinBytes = ServiceUtil.paddingZero(user_pin, ocf_codes.USER_PIN_LENGTH_Byte()  );
 
    // The app type is written first, and name and UID follow. Each call allocates and releases the
    // channel on its own, so a failure leaves the earlier writes on the card.
    setAppType(pinBytes, ui.getAppType());
    setUserName(pinBytes, ui.getName(), ui.getAppType() );
    setUserUID(pinBytes, ui.getUID(), ui.getAppType());

    
  }

  /**
   * Set User Name to given appType on the SmartCard. 
   * It is designed to store as less information as possible.<br>
   * Therefore, the user name is stored in the base of appType on the SmartCard.<br>
   * The maximum length of userName is 16. So the data structure on the card is <br> 
   * userName length (1 byte) + userName<br>
   * 
   * i.e. pin_appType_userName = pin + appType + userName
   * <br>
   * @param   user_pin  the user pin on the SmartCard for the app
   * @param   userName  the user name to store
   * @param   appType   a string with length fix of 4, the rest will be padded with zero
   * If appType has less than 4 characters, the rest of them will be padded with zero
   * @exception OpenCardException an unrecoverable error has occurred.
   */
  public void setUserName(byte[] user_pin, String userName, String appType)
        throws OpenCardException {
     try {
      setupUserInfo();
      byte[] pinBytes = ServiceUtil.paddingZero(user_pin, ocf_codes.USER_PIN_LENGTH_Byte()  );
      byte[] userNameBytes = ServiceUtil.paddingZero(userName.getBytes(), ocf_codes.USERNAME_LENGTH_Byte()  );
      byte[] appTypeBytes = ServiceUtil.paddingZero(appType.getBytes(), ocf_codes.APPTYPE_LENGTH_Byte() );
      
      // The order on the wire is PIN, then userName, then appType, and the card reads the fields
      // by these fixed padded lengths.
      byte[] data = 
        ServiceUtil.arrayJoin(
          ServiceUtil.arrayJoin( pinBytes, userNameBytes ),   appTypeBytes );
      
      // Le asks the card to return up to USERNAME_LENGTH_Byte() bytes.
      ResponseAPDU response =         
        sendAPDU( new ISOCommandAPDU( ocf_codes.ClassByte(), ocf_codes.SET_USERNAME_Byte(), (byte) 0x00, 0, data, ocf_codes.USERNAME_LENGTH_Byte() )  ) ;

    } finally {
      releaseCardChannel();
    } 
  }


  /**
   * Set User Password. See above method for setUserName()
   * 
   * @param   user_pin  the user pin on the SmartCard for the app
   * @param   userPass  the user password for the user and app on card.
   * @param   appType   a 16 chars string as the application type name
   *
   * @exception OpenCardException an unrecoverable error has occurred.  
   */
  public void setUserPassword(byte[] user_pin, String userPass, String appType)
        throws OpenCardException {
     try {
      setupUserInfo();
      byte[] pinBytes = ServiceUtil.paddingZero(user_pin, ocf_codes.USER_PIN_LENGTH_Byte()  );
      byte[] userPassBytes = ServiceUtil.paddingZero(userPass.getBytes(), ocf_codes.USERPASS_LENGTH_Byte()  );
      byte[] appTypeBytes = ServiceUtil.paddingZero(appType.getBytes(), ocf_codes.APPTYPE_LENGTH_Byte() );
      
      byte[] data = 
        ServiceUtil.arrayJoin(
          ServiceUtil.arrayJoin( pinBytes, userPassBytes ),   appTypeBytes );
      
      ResponseAPDU response =         
        sendAPDU( new ISOCommandAPDU( ocf_codes.ClassByte(), ocf_codes.SET_USERPASS_Byte(), 
                                      (byte) 0x00, 0, data )  ) ;

    } finally {
      releaseCardChannel();
    } 
  }

  private void setUserUID(byte[] user_pin, String userUID, String appType)
        throws OpenCardException {
     try {
      setupUserInfo();
      System.out.println( "new key set" );
      // The UID is given as hex text and converted to raw bytes before zero padding.
      byte[] uidBytes = ServiceUtil.parseHexString(userUID);
      System.out.println( "uidBytes="+uidBytes.length );
      
      byte[] keyBytes = ServiceUtil.paddingZero(uidBytes, ocf_codes.USERUID_LENGTH_Byte()  );
      byte[] appTypeBytes = ServiceUtil.paddingZero(appType.getBytes(), ocf_codes.APPTYPE_LENGTH_Byte() );
      
      byte[] data = 
        ServiceUtil.arrayJoin(
            ServiceUtil.arrayJoin( user_pin, keyBytes ), 
            appTypeBytes
          );
      ResponseAPDU response =         
        sendAPDU( new ISOCommandAPDU( ocf_codes.ClassByte(), ocf_codes.SET_USERUID_Byte(), (byte) 0x00, 0, data )  ) ;

    } finally {
      releaseCardChannel();
    } 
  }

  private void setupUserInfo()
    throws CardServiceException, CardTerminalException {
    
    // The channel is allocated here and every public caller releases it in its finally block, so
    // each card operation holds the channel only for its own exchange.
    allocateCardChannel();
    
    CardChannel channel= getCardChannel();
 
    // This is a reference comparison, so SELECT is skipped only when the channel state is the very
    // array object returned by AIDBytes(), not an equal copy.
    if ( channel.getState() == ocf_codes.AIDBytes() ) {
      return;
    } else {
      // select the application by its AID
      ISOCommandAPDU select= 
            new ISOCommandAPDU(ocf_codes.Select_CLAByte(), ocf_codes.Select_INSByte(), 4,
                                0, ocf_codes.AIDBytes() );
      // A failed SELECT reaches the caller, and the state is not marked.
      try{
        ResponseAPDU response = sendAPDU(select);
      } catch ( OpenCardException e ) {
        e.printStackTrace();
        throw new CardServiceException(e.getMessage());
      }
     
      // Recording the AID as channel state lets later operations on the same channel skip the
      // SELECT.
      channel.setState(ocf_codes.AIDBytes());
    } 
  }
}
