/*
 * Reads and writes a user's name, UID, application type and password as 8-byte records on a smart
 * card through an OpenCard card channel. Each public read or write calls setupUserInfo to allocate
 * the channel, then selects the root 3F00, the file 5F00 and either 5F30 (name in record 1, UID in
 * record 2, app type in record 3) or 5F40 (password in record 1), and releases the channel in a
 * finally block. Writes and password reads first present a key with VERIFY, and writing the UID
 * also presents a transport key. The APDU builders follow ISO 7816-4 byte layouts, and each
 * command in these sequences goes through sendAPDU, which records the status word in apdu_status
 * before handing it to OCFCardException.checkStatus.
 */
package com.sun.opencard.service.payflex;

import com.sun.opencard.service.common.OCFCardException;
import com.sun.opencard.service.common.ServiceUtil;
import com.sun.opencard.service.common.UserInfo;
import com.sun.opencard.service.common.UserInfoCardService;

import opencard.core.OpenCardException;
import opencard.core.service.CardChannel;
import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

public class PayFlexUserInfoCardService extends UserInfoCardService {

  /**
   * A single instance shared across calls: getUserInfo fills and returns this same object each
   * time, so a caller holding an earlier result sees it overwritten by the next call.
   */
  private UserInfo userInfo = new UserInfo();
  /**
   * Status word of the most recent response, stored before checkStatus runs so it also holds the
   * status of a rejected command.
   */
  int apdu_status;
  private String appType;
  private String uid;
  private String userName;
  private String userPass;
  private byte[] createDedicatedFile() {
    byte[] tmp = new byte[10];

    tmp[0] = 0;
    tmp[1] = (byte) 0xA4;
    tmp[2] = 0;
    tmp[3] = 0;
    tmp[4] = 2;
    tmp[5] = (byte) 0x5F;
    tmp[6] = (byte) 0x40 ;

    return tmp;

  }
  private byte[] createPasswordFile() {
    return new byte[10];
  }
  private byte[] createPinFile() {
    return new byte[10];
  }
  private byte[] createUserFile() {
    return new byte[10];
  }
  /**
   * Clears a user by writing eight spaces to the name, UID and app type records in that order; the
   * readers trim what they read, so a record holding only spaces reads back as an empty string.
   * Because setUserUID swallows its own failures, a rejected UID write does not stop the app type
   * step.
   */
  public void deleteUserInfo(byte[] userKey, String type) throws OpenCardException {
    userKey = ServiceUtil.paddingFF(userKey, 8);
    setUserName(userKey,"        ",type);
    setUserUID(userKey,"        ",type);
    setAppType(userKey,"        ");

  }
  /**
   * Each of the two reads allocates, selects and releases the channel on its own, so name and UID
   * come from two separate command sequences; the app type is copied from the argument rather than
   * read from record 3.
   */
  public UserInfo getUserInfo(String type) throws OpenCardException,OCFCardException {

        userInfo.setName(getUserName(type));
        userInfo.setUID(getUserUID(type));
        userInfo.setAppType(type);
            return userInfo;
  }

  /**
   * Reads record 1 of 5F30 without presenting a key; the returned bytes are decoded with the
   * platform default charset and trimmed, which strips spaces and NUL padding, so "bob" followed
   * by five zero bytes becomes "bob".
   */
  public String getUserName(String type) throws OpenCardException {
     String t = null;

        ResponseAPDU end;
        byte[] b;
        try {
            setupUserInfo();
            end = sendAPDU(new CommandAPDU(selectRoot()));


            end = sendAPDU(new CommandAPDU(selectDedicatedFile()));

            end = sendAPDU(new CommandAPDU(selectUserFile()));

            b = readRecAPDU((byte) 0x01, (byte) 0x08);
            end = sendAPDU(new CommandAPDU(b));
            t = new String(end.data());
            t = t.trim();
            System.out.println("User name = " + t);


        } finally {
            // Releasing here pairs with the allocation in setupUserInfo, so the channel is freed
            // even when checkStatus rejects a response.
            releaseCardChannel();
        }


         return t;

  }
  /**
   * Unlike the name and UID reads, the password record in 5F40 is read only after VERIFY with key
   * reference 0x10 succeeds; the key goes through ServiceUtil.paddingFF with length 8 because
   * verifyKeyAPDU copies exactly its first 8 bytes.
   */
  public String getUserPassword(byte[] key, String type) throws OpenCardException {
    String t = null;

        ResponseAPDU end;
        byte[] b3;
        try {
            setupUserInfo();
            key = ServiceUtil.paddingFF(key, 8);
            end = sendAPDU(new CommandAPDU(selectRoot()));

            end = sendAPDU(new CommandAPDU(selectDedicatedFile()));

            end = sendAPDU(new CommandAPDU(selectPasswordFile()));

            b3 = verifyKeyAPDU((byte)0x10, key);
            end = sendAPDU(new CommandAPDU(b3));
            b3 = readRecAPDU((byte) 0x01, (byte) 0x08);
            end = sendAPDU(new CommandAPDU(b3));
            t = new String(end.data());
            t = t.trim();


        } finally {
            releaseCardChannel();
        }

return t;
  }

  /**
   * Same sequence as getUserName but reads record 2, the record setUserUID updates.
   */
  private String getUserUID(String type) throws OpenCardException {
        String t = null;

        ResponseAPDU end;
        byte[] b4;
        try {
            setupUserInfo();
            end = sendAPDU(new CommandAPDU(selectRoot()));

            end = sendAPDU(new CommandAPDU(selectDedicatedFile()));

            end = sendAPDU(new CommandAPDU(selectUserFile()));

            b4 = readRecAPDU((byte) 0x02, (byte) 0x08);
            System.out.println(" In getUserUID : getUserUID = "+b4);
            end = sendAPDU(new CommandAPDU(b4));
            t = new String(end.data());
            t = t.trim();
            System.out.println("User uid = " + t);


        } finally {
            releaseCardChannel();
        }

        return t;

  }
  protected void initialize(CardServiceScheduler cardServiceScheduler, SmartCard smartCard, boolean param) throws CardServiceException {


    super.initialize(cardServiceScheduler, smartCard , param);
      return;
  }

  /**
   * Builds READ RECORD (INS B2): P1 is the record number, P2 0x04 tells the card that P1 is an
   * absolute record number in the current file, and the last byte is Le, the number of bytes
   * expected, 8 for every caller here.
   */
  private byte[] readRecAPDU(byte rec, byte mes) {

    byte[] command = new byte[5];
    command[0] = 0;
    command[1] = (byte) 0xB2; //diff from selctDF
    command[2] = rec; //record number  diff from select DF
    command[3] = 0x04; //diff from select DF
    command[4] = mes;
    return command;
  }
  private byte[] selectCalcFile() {
       // SELECT by file id: 00 A4 00 00 02 <FID>
       byte[] tmp = new byte[7];

       tmp[0] = 0;
       tmp[1] = (byte) 0xA4;
       tmp[2] = 0;
       tmp[3] = 0;
       tmp[4] = 2;
       tmp[5] = (byte) 0x00;
       tmp[6] = (byte) 0x01 ;


      return tmp;
   }

  /**
   * Selects 5F00, the step between the root and 5F30 or 5F40 in every access sequence.
   */
  private byte[] selectDedicatedFile() {
    byte[] tmp = new byte[7];

    tmp[0] = 0;
    tmp[1] = (byte) 0xA4;
    tmp[2] = 0;
    tmp[3] = 0;
    tmp[4] = 2;
    tmp[5] = (byte) 0x5F;
    tmp[6] = (byte) 0x00 ;

    return tmp;


  }

  private byte[] selectPasswordFile() {
    byte[] tmp = new byte[7];

    tmp[0] = 0;
    tmp[1] = (byte) 0xA4;
    tmp[2] = 0;
    tmp[3] = 0;
    tmp[4] = 2;
    tmp[5] = (byte) 0x5F;
    tmp[6] = (byte) 0x40 ;

    return tmp;
  }

  /**
   * Selects 3F00, the ISO 7816 master file, so each sequence starts from a known position whatever
   * an earlier call left selected.
   */
  private byte[] selectRoot() {
    byte[] tmp = new byte[7];

    tmp[0] = 0;
    tmp[1] = (byte) 0xA4;
    tmp[2] = 0;
    tmp[3] = 0;
    tmp[4] = 2;
    tmp[5] = (byte) 0x3F;
    tmp[6] = (byte) 0x00 ;

    return tmp;



  }

  private byte[] selectUserFile() {
    byte[] tmp = new byte[7];

    tmp[0] = 0;
    tmp[1] = (byte) 0xA4;
    tmp[2] = 0;
    tmp[3] = 0;
    tmp[4] = 2;
    tmp[5] = (byte) 0x5F;
    tmp[6] = (byte) 0x30 ;

    return tmp;
  }

  /**
   * The status word is stored in apdu_status before OCFCardException.checkStatus sees it, so the
   * field holds the last status even when this call throws.
   */
  private ResponseAPDU sendAPDU(CommandAPDU command) throws OpenCardException {


    ResponseAPDU response = getCardChannel().sendCommandAPDU(command);


    apdu_status = response.sw();
    OCFCardException.checkStatus(response.sw());
    return response;

  }
  /**
   * Any exception, a rejected status included, is printed rather than thrown and the result is
   * then null; this variant also releases the card channel itself after its single command.
   */
  private ResponseAPDU sendAPDU(byte[] apdu) {
    ResponseAPDU end = null;

    try {
      CommandAPDU command = new CommandAPDU(apdu);

      end = sendAPDU(command);

    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      releaseCardChannel();
    }
    return end;

  }


  /**
   * Writes the app type string to record 3 of 5F30 after VERIFY with reference 0x10; the appType
   * parameter is the key and type is the value written. Any failure, a null type included, is
   * rethrown as CardServiceException carrying only the original message.
   */
  public void setAppType(byte appType[], String type) throws OpenCardException {

      ResponseAPDU end = null;
      byte[] b;
      try {
          setupUserInfo();
          byte[] typeBytes = ServiceUtil.paddingZero(type.getBytes(), 8);
          appType = ServiceUtil.paddingFF(appType, 8);
          end = sendAPDU(new CommandAPDU(selectRoot()));

          end = sendAPDU(new CommandAPDU(selectDedicatedFile()));

          end = sendAPDU(new CommandAPDU(selectUserFile()));

          b = verifyKeyAPDU((byte) 0x10, appType);
          end = sendAPDU(new CommandAPDU(b));

          b = updateRecAPDU((byte) 0x03, typeBytes);
          end = sendAPDU(new CommandAPDU(b));

      }
      catch (Exception e) {
          System.out.println("Exception : Setting App Type");
          e.printStackTrace();
          throw new CardServiceException(e.getMessage());
      }
      finally {
          releaseCardChannel();
       }

  }
  public void setUserInfo(byte[] userKey, UserInfo userInfo) throws OpenCardException {

    // Each setter pads the key again before building its own VERIFY command.
    userKey = ServiceUtil.paddingFF(userKey,8);
       // A failed name or app type step stops the later ones and reaches the caller; setUserUID
       // drops its own failure, as the 16-character key that INT_UserInfoCardService passes as the
       // UID does not fit the 8-byte record.
       try {
            setUserName(userKey, userInfo.getName(), userInfo.getAppType());
            setUserUID(userKey, userInfo.getUID(), userInfo.getAppType());
            setAppType(userKey, userInfo.getAppType());
      }
      catch (Exception e) {
          e.printStackTrace();
          throw new CardServiceException(e.getMessage());
      }

  }
  /**
   * Same write sequence as setAppType but the value goes to record 1; the first parameter is the
   * verification key, not the name.
   */
  public void setUserName(byte userName[], String name, String type) throws OpenCardException {

      ResponseAPDU end = null;
      byte[] b;
      try {
          setupUserInfo();
          userName = ServiceUtil.paddingFF(userName,8);
          byte[] nameBytes = ServiceUtil.paddingZero(name.getBytes(), 8);

          end = sendAPDU(new CommandAPDU(selectRoot()));

          end = sendAPDU(new CommandAPDU(selectDedicatedFile()));

          end = sendAPDU(new CommandAPDU(selectUserFile()));

          b = verifyKeyAPDU((byte) 0x10, userName);
          end = sendAPDU(new CommandAPDU(b));
          b = updateRecAPDU((byte) 0x01, nameBytes);
          end = sendAPDU(new CommandAPDU(b));


      }
      catch (Exception e) {
          System.out.println("Exception : Setting User Name");
          e.printStackTrace();
          throw new CardServiceException(e.getMessage());
      }
      finally {
          releaseCardChannel();
       }
  }
  /**
   * Writes the password to record 1 of 5F40 after VERIFY with reference 0x10; there is no catch,
   * so a rejected status or terminal error reaches the caller as thrown by sendAPDU.
   */
  public void setUserPassword(byte[] userKey, String userPassword, String type) throws OpenCardException {

     ResponseAPDU end = null;
     byte[] b;
     try {
         setupUserInfo();
         userKey = ServiceUtil.paddingFF(userKey,8);
         byte[] passwordBytes = ServiceUtil.paddingZero(userPassword.getBytes(), 8);
         end = sendAPDU(new CommandAPDU(selectRoot()));

         end = sendAPDU(new CommandAPDU(selectDedicatedFile()));

         end = sendAPDU(new CommandAPDU(selectPasswordFile()));

         b = verifyKeyAPDU((byte) 0x10, userKey);
         end = sendAPDU(new CommandAPDU(b));
         b = updateRecAPDU((byte) 0x01, passwordBytes);
         end = sendAPDU(new CommandAPDU(b));
     }

     finally {
         releaseCardChannel();
      }


  }
  private void setUserUID(byte userKey[], String UID, String type) throws OpenCardException {

     ResponseAPDU end = null;
     byte[] b;
     try {
         setupUserInfo();
         userKey = ServiceUtil.paddingFF(userKey,8);
         byte[] uidBytes = ServiceUtil.paddingZero(UID.getBytes(), 8);
         end = sendAPDU(new CommandAPDU(selectRoot()));
         end = sendAPDU(new CommandAPDU(selectDedicatedFile()));
         end = sendAPDU(new CommandAPDU(selectUserFile()));
         // The transport key (reference 0x00) is verified before the user key (reference 0x10),
         // and both come before the update of record 2 of 5F30, where getUserUID reads it.
         end = sendAPDU(new CommandAPDU(verifyKeyAPDU((byte) 0x00, PayFlexConstants.transportKey)));
         b = verifyKeyAPDU((byte) 0x10, userKey);
         end = sendAPDU(new CommandAPDU(b));
         b = updateRecAPDU((byte) 0x02, uidBytes);
         end = sendAPDU(new CommandAPDU(b));
     }
     catch (Exception e) {
         // The failure is only reported on standard output; the caller gets a normal return
         // whether or not record 2 was written.
         System.out.println("Exception : Setting User UID");
     }
     finally {
         releaseCardChannel();
      }
  }
  /**
   * Allocates the card channel that each public method's finally block releases and tags it with
   * PayFlexConstants.payflexAccessAID as its state; the comparison is by reference, so any other
   * state object, even an equal one, is replaced.
   */
  private void setupUserInfo() throws CardServiceException, CardTerminalException {
    allocateCardChannel();
    CardChannel channel = getCardChannel();
    if (channel.getState() == PayFlexConstants.payflexAccessAID) {
      return;
    }
    else {
      channel.setState(PayFlexConstants.payflexAccessAID);
      return;
    }
  }
  /**
   * Parses a hex string two characters per byte: a character above 64 is taken as a letter and
   * reduced by 55, so 'F' (70) gives 15, otherwise by 48, so '3' gives 3; "3F" yields 3 * 16 + 15
   * = 63. An odd final character is ignored because the length is halved.
   */
  private byte[] string2bytes(String data) {
    char[] chars = data.toCharArray();
    byte[] res = new byte[chars.length / 2];
    short c;
    for (int i = 0; i < res.length; i++) {
      if (chars[2 * i] > 64) {
        c = (short) ((chars[2 * i] - 55) * 16);
      }
      else {
        c = (short) ((chars[2 * i] - 48) * 16);
      }
      if (chars[2 * i + 1] > 64) {
        c += (short) (chars[2 * i + 1] - 55);
      }
      else {
        c += (short) (chars[2 * i + 1] - 48);
      }
      res[i] = (byte) c;
    }
    return res;
  }
  /**
   * Builds UPDATE RECORD (INS DC) with the record number in P1, P2 0x04 as in readRecAPDU, and Lc
   * set to the data length; the length is cast to a byte, so data of 256 bytes or more would not
   * be described correctly.
   */
  private byte[] updateRecAPDU(byte rec, byte[] mes) {

    byte[] command = new byte[5 + mes.length];

    command[0] = 0;
    command[1] = (byte) 0xDC; //diff from selctDF
    command[2] = rec; // record number
    command[3] = 0x04;
    command[4] = (byte) mes.length;
    for (int i = 5; i < 5 + mes.length; i++) {
      command[i] = mes[i - 5];
    }
    // only the header is logged; the record data may hold a password
    for(int i =0; i < 5; i++)System.out.println("Update Rec apdu["+i+"] = "+ command[i]);
    return command;
  }
  /**
   * Builds VERIFY (INS 20) with the key reference in P2 (0x10 for the user key, 0x00 for the
   * transport key) and Lc fixed at 8; the loop copies exactly key[0] to key[7], so a key shorter
   * than 8 bytes throws ArrayIndexOutOfBoundsException.
   */
  private byte[] verifyKeyAPDU(byte pin, byte[] key) {

    byte[] command = new byte[5 + key.length];
    command[0] = 0;
    command[1] = (byte) 0x20; //diff from selctDF
    command[2] = 0;
    command[3] = pin; // pin
    command[4] = 0x08;
    for (int i = 5; i < 8 + 5; i++) {
      command[i] = key[i - 5];
    }
    return command;

  }
  private byte[] writeBlankRecord() {
    return new byte[10];
  }
  private byte[] writePasswordFile() {
    return new byte[10];
  }
  private byte[] writePinFile(byte[] pin) {
    return new byte[10];
  }
  /**
   * Builds WRITE RECORD (INS D2) with P1 0 and P2 0x02, Lc from the data length cast to a byte,
   * and prints every byte of the finished command.
   */
  private byte[] writeRecAPDU(byte rec, byte[] mes) {

    byte[] command = new byte[5 + mes.length];
    command[0] = 0;
    command[1] = (byte) 0xD2; //diff from selctDF
    command[2] = 0;
    command[3] = 0x02;
    command[4] = (byte) mes.length;
    for (int i = 5; i < 5 + mes.length; i++) {
      command[i] = mes[i - 5];
    }
    for(int i=0; i<command.length; i++) System.out.println("Write Rec apdu["+i+"] = "+command[i]);
      return command;

  }




}
