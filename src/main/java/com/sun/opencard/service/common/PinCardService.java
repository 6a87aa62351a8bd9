/*
 * Sends user-PIN commands to a card applet over the OpenCard card channel: changing and validating
 * the PIN do work, while clearPin and setPin return at once. Each working operation calls
 * setupPinService to allocate the channel and select the applet. It then builds an ISO command
 * with PIN fields zero-padded to USERPIN_LENGTH_Byte(), sends it through sendAPDU and releases the
 * channel in a finally block. Command bytes and the AID all come from ocf_codes, which must be
 * non-null before any call.
 */
package com.sun.opencard.service.common;

import opencard.core.OpenCardException;
import opencard.core.service.CardChannel;
import opencard.core.service.CardService;
import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.SmartCard;
import opencard.core.terminal.ResponseAPDU;
import opencard.opt.terminal.ISOCommandAPDU;

public class PinCardService extends CardService
{
 // constructor
 public PinCardService ()
 {
 }
 /**
  * Holds the latest validation result; a validation that throws leaves the previous value in
  * place.
  */
 boolean isValidated = false;
 protected OCFCode ocf_codes;
 int apdu_status;
 // change user pin with the default pin type
 public void changePin(byte[] oldPin, byte[] newPin)
  throws OpenCardException, OCFCardException
 {
  changeUserPin(oldPin, newPin, pinType_default);
 }

 // change user pin parameterly
 public void changeUserPin(byte[] oldPin, byte[] newPin, byte[] pinType)
  throws  OpenCardException, OCFCardException
 {
  try {
   setupPinService();
   // A PIN longer than USERPIN_LENGTH_Byte() makes paddingZero throw before any APDU is sent, and
   // the finally block still releases the channel.
   byte[] oldpin = ServiceUtil.paddingZero(oldPin,ocf_codes.USERPIN_LENGTH_Byte());
   byte[] newpin = ServiceUtil.paddingZero(newPin,ocf_codes.USERPIN_LENGTH_Byte());
   byte[] pintype = ServiceUtil.paddingZero(pinType, 1);
   // With a PIN length of 8, temp is 18 bytes: [8, old PIN, 8, new PIN].
   byte[] temp = new byte[oldpin.length + newpin.length + 2];
   // oldPin length and value
   temp[0] = (byte) oldpin.length;
   System.arraycopy(oldpin, 0, temp, 1, oldpin.length);
   // newPin length and value
   temp[oldpin.length + 1] = (byte) newpin.length;

   System.arraycopy(newpin, 0,temp, oldpin.length+2, newpin.length);
   // arrayJoin adds length prefixes again, so that example gives 21 bytes: [18, temp, 1, pin
   // type]; the pin type is also sent as P1.
   byte[] data = ServiceUtil.arrayJoin(temp, pintype);
   sendAPDU(new ISOCommandAPDU(ocf_codes.ClassByte(),
    ocf_codes.CHANGE_USERPIN_Byte(),
    pintype[0],
    (byte)0x00,
    data));
  } finally {
   releaseCardChannel();
  }
 }

 // not supported, does nothing
 public void clearPin(Short pinId) throws OpenCardException, OCFCardException
 {
  return;
 }

 protected void initialize(CardServiceScheduler cs,
  SmartCard sc, boolean b)
  throws CardServiceException
 {
  super.initialize(cs, sc, b);
 }

 // select the applet by the configured AID
 protected void selectByAID(byte[] AID)
  throws OpenCardException, OCFCardException
 {
  ResponseAPDU resp = null;
  resp = sendAPDU(new ISOCommandAPDU(ocf_codes.Select_CLAByte(),
   ocf_codes.Select_INSByte(),
   (byte)0x04,
   (byte)0x00,
   ocf_codes.AIDBytes()));
 }

 // send APDU and get Response APDU
 private ResponseAPDU sendAPDU( ISOCommandAPDU cmd)
  throws OpenCardException, OCFCardException
 {
  ResponseAPDU rsp = getCardChannel().sendCommandAPDU(cmd);
  // Stored before checkStatus, so the status word is kept even when that call throws.
  apdu_status = rsp.sw();
  OCFCardException.checkStatus(rsp.sw());
  return rsp;
 }

 // not supported, does nothing
  public void setPin(byte[] pin)
  throws OpenCardException, OCFCardException {
  return;
 }

 // allocate the channel and select the applet unless already selected
 private void setupPinService() throws OpenCardException, OCFCardException {
  allocateCardChannel();
  CardChannel ch = getCardChannel();
  // This is an identity comparison: the SELECT is skipped only when the state is the same object
  // AIDBytes() returns, which the following steps store after a select.
  if (ch.getState() == ocf_codes.AIDBytes()) return;
  selectByAID(ocf_codes.AIDBytes());
  ch.setState(ocf_codes.AIDBytes());
 }
 // validate user pin with the default pin type
  public boolean validateAndUnlock(byte[] pin)
  throws OpenCardException, OCFCardException {

  isValidated = validateUserPin(pin, pinType_default);
  return isValidated;
 }
 // validate user pin with the default pin type
 public boolean validatePin(byte[] pin)
  throws OpenCardException, OCFCardException
 {
  isValidated = validateUserPin(pin, pinType_default);
  return isValidated;
 }

 //parameterized validateUserPin function
 private boolean validateUserPin(byte[] pin, byte[] pinType)
  throws OpenCardException, OCFCardException
 {
  try {
   setupPinService();
   byte[] PIN = ServiceUtil.paddingZero(pin, ocf_codes.USERPIN_LENGTH_Byte());
   byte[] pintype = ServiceUtil.paddingZero(pinType, 1);
   byte[] data    = ServiceUtil.arrayJoin(PIN, pintype);
   ResponseAPDU rsp = sendAPDU(new ISOCommandAPDU(
    ocf_codes.ClassByte(), ocf_codes.VALIDATE_USERPIN_Byte(), 
    pintype[0], (byte)0x00,
    data,
    1));

   // A first response byte of 0x00 means the PIN is valid; any other byte gives false rather than
   // an exception.
   return ((rsp.data()[0] == (byte)0x00)? true : false);
  } finally {
   releaseCardChannel();
  }
 }

 /**
  * One byte, zero by Java default, so padding it to length 1 returns it unchanged.
  */
 byte[] pinType_default  = new byte[1];

}
