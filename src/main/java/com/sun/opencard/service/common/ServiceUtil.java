/*
 * Static byte-array helpers used by the card services: length-prefixed joining, big-endian short
 * and int conversion, padding to a fixed length with 0xFF or 0x00, hex parsing and formatting,
 * console hex dumps and writing bytes to a file. A string comparison also serves as an
 * authorization check. None of the helpers keep state.
 */
package com.sun.opencard.service.common;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import opencard.core.service.CardService;

public class ServiceUtil {
 // join two arrays, each prefixed by its length
 public static byte[] arrayJoin(byte[] oldpin, byte[] newpin) {
  byte[] data = new byte[oldpin.length + newpin.length + 2];
  //oldpin length and value
  data[0] = (byte) oldpin.length;
  System.arraycopy(oldpin, 0, data, 1, oldpin.length);
  //newpin length and value
  data[oldpin.length + 1] = (byte) newpin.length;
  System.arraycopy(newpin, 0, data, oldpin.length + 2, newpin.length);
  return data;
 }

 //authorize for change pin
 public static boolean authorize(CardService cs, String pvol, String svol, String method)  {
  // Returns true when pvol is null, when svol is "0", or when both strings match. A null svol with
  // a non-null pvol throws NullPointerException, which the catch turns into false.
  try {
   if (pvol == null) {
    return true;
   }
   else if (svol.equals("0")) {
    return true;
   } else if (pvol.equals(svol)) {
    return true;
   } else return false;
  } catch (Exception e) {
   return false;
  }
 }

 // read a big-endian short from byte array
 public static short byteArrayToShort(byte[] bArray,int offset){
  // Masking stops sign extension, so {0x12,(byte)0xF4} gives 0x12F4 rather than a negative value.
  return (short)((bArray[offset] <<8) & 0xFF00 | (bArray[offset+1] & 0xFF));
 }

 /**
  * Reads big-endian, so the bytes {0x00,0x00,0x01,0x02} give 258; intToByteArray writes the same
  * layout back.
  */
 public static int intFromByteArray(byte[] bytes, int offset ) {
  return (bytes[offset]<<24)&0xff000000|
   (bytes[offset+1]<<16)&0x00ff0000|
   (bytes[offset+2]<< 8)&0x0000ff00|
   (bytes[offset+3]<< 0)&0x000000ff;
 }

 // write int value to byte array
 public static void intToByteArray(byte[] buf, int offset, int value) {
  buf[offset] = (byte)((value & 0xFF000000) >>> 24 );
  buf[offset+1] = (byte)((value & 0x00FF0000) >>> 16 );
  buf[offset+2] = (byte)((value & 0x0000FF00) >>>  8 );
  buf[offset+3] = (byte)(value & 0x000000FF );
 }

 // padding 0xFF in byte array
 public static byte[] paddingFF( byte[] data, int len )
 {
  byte[] d;
  // Input of len bytes or more is returned as is, neither copied nor truncated.
  if( data.length < len ){
   d = new byte[len];
   System.arraycopy(data, 0, d, 0, data.length );
   for( int i=data.length; i < len; i++ )
    d[i] = (byte)0xFF;
  }
  else
   d = data;

  return d;
 }

 // padding 0x00 in byte array
 public static byte[] paddingZero( byte[] data, int len )
  throws  OCFCardException
 {
  byte[] d;
  // Unlike paddingFF, input that is too long is an error. Shorter input is copied into a new array
  // whose tail keeps Java's zero initialization, and input of exact length is returned itself.
  if( data.length > len )
   throw new OCFCardException(
    -28410, "Invalid Parameter Length" );
  if( data.length < len ){
   d = new byte[len];
   System.arraycopy(data, 0, d, 0, data.length );
   for( int i=d.length; i < len; i++ )
    d[i] = (byte)0x00;
  }
  else
   d = data;

  return d;
 }

 // parse Hex String
 public static byte[] parseHexString(String hexString)
 {
  if( hexString == null )
   return null;
  int length = hexString.length();
  StringBuffer buf;
  // An odd length gets a leading zero, so "ABC" becomes "0ABC" and yields {0x0A,(byte)0xBC}.
  if( (length & 0x01) != 0 ){
   buf = new StringBuffer("0");
   buf.append(hexString);
   hexString = buf.toString();
   length++;
  }
  byte[] data = new byte[length/2];
  // s advances two characters per byte: once inside the expression and once in the loop update.
  for( int s=0,d=0; s < length; s++, d++ )
   data[d] = (byte)(
    (Character.digit(hexString.charAt(s++), 16) << 4) |
    Character.digit(hexString.charAt(s), 16));
  return data;
 }
 // print array in hex format
 public static void printhex(byte d[]) {
  if(d==null) {
   System.out.println("array is null");
   return;
  }
  for(int i=0;i<d.length;i++) {
   byte d1 = (byte) ((d[i] & 0x000000f0) >>> 4);
   byte d2 = (byte) (d[i] & 0x0000000f);
   if(d1<10) {
    char c = (char)('0'+d1);
    System.out.print(c);
   } else {
    char c = (char)('A'+d1-10);
    System.out.print(c);
   }
   if(d2<10) {
    char c = (char)('0'+d2);
    System.out.print(c);
   } else {
    char c = (char)('A'+d2-10);
    System.out.print(c);
   }
  }
  System.out.println("\n\n"); 
 }

 // short to bytearray
 public static byte[] shortToByteArray(short s) {
  byte[] data = new byte[2];
  data[0] = (byte) ((s & 0xFF00) >>> 8);
  data[1] = (byte) (s & 0x00FF);
  return data;
 }

 // parsing byte array to hex string
 public static String toHexString(byte[] b){      
  String ret = new String("");
  for ( int i=0; i<b.length; i++)
  { 
   // Bytes below 16 get a leading zero so that every byte takes two characters, e.g. 0x0A becomes
   // "0A".
   if ((b[i] & 0xFF) < 16)
    ret = ret + "0";
   ret = ret + Integer.toHexString(b[i] & 0xFF).toUpperCase();
  }
  return ret;
 }

 // write byte array to file
 static public void writeToFile(String filename, byte[] data) {
  FileOutputStream bos = null;
  DataOutputStream dos = null;
  try {
   bos = new FileOutputStream(filename);
   dos = new DataOutputStream(bos);
   for( int i=0; i < data.length; i++)
    dos.writeByte(data[i]) ;
   return;
  }  catch(IOException i) {
   i.printStackTrace();
  }
 }

}
