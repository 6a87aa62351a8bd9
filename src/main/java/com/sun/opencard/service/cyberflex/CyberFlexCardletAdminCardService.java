package com.sun.opencard.service.cyberflex;

import com.sun.opencard.service.common.CardletAdminCardService;
import com.sun.opencard.service.common.OCFCardException;
import com.sun.opencard.service.common.ServiceUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import opencard.core.OpenCardException;
import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceRuntimeException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.opt.terminal.ISOCommandAPDU;

/**
* The <code>CyberFlexCardletAdminCardService</code> is the OpenCard service
* implementation for the CyberFlex smart card. <br>
* This implementation uses javacard. Only applet loading is supported.<p>
*/

public class CyberFlexCardletAdminCardService extends CardletAdminCardService {

  /**
  * The <code>Hashtable</code> object <code>hash</code>
  */
  private Hashtable hash = new Hashtable();

  /**
  * The <code>tNumber</code> option number
  */
  private int tNumber = 0;

  // Local DataField definitions.
  // class constants
  /** The <code>APPLET</code> byte constant.   */
  private final byte  APPLET      =  (byte) 0x01;

//******************************************************************
//Begin Cyberflex specific variables

  private byte[] aid         =  null;          // applet ID

  /**
  * The <code>fileIdContainerSize</code> stores the size of the applet file container
  */
  private short fileIdContainerSize  =(short)0x1388; //5000 bytes

  /**
  * The <code>instanceDataSize</code> stores the instance data size. This is useful if
  * the applet needs additional memory, eg handling large data
  */
  private short instanceDataSize  =(short)0xFA0;    // 4000 bytes


  /**
  * The <code>fileId</code> stores the fileId of the applet
  */
  private short fileId  =(short)0x2222;           //fileID as written in smart card

  /**
  * The <code>instanceFileId</code> stores the instance of the applet
  */
  private short instanceFileId =(short)0x2223;    // instanceFileID as written in smart card

  private byte[] appletDESKey  = new byte[8];

  private byte[] verifyKey     = null;

  //********************************************************* */

  /**
  * The <code>BZ</code> <code>=00 </code> APDU constant
  */
  private byte BZ = (byte)0x00;   //Zero (00)

  /**
  * The <code>B1</code> <code>=01 </code> APDU constant
  */
  private byte B1 = (byte)0x01;   //One (01)

  /**
  * The <code>B8</code> <code>=08 </code> APDU constant
  */
  private byte B8 = (byte)0x08;   //Eight (08)

  /**
  * The <code>FF</code> <code>=FF </code> APDU constant
  */
  private byte FF = (byte)0xFF;   //Two hundred and fifty-five (FF)

  /**
  * The <code>SEL</code> <code>=A4 </code> sel command
  */
  private byte SEL = (byte)0xA4;  //Select (A4)

  /**
  * The <code>DEL</code> <code>=E4 </code> del command
  */
  private byte DEL = (byte)0xE4;  //Delete (E4)

  /**
  * The <code>SID</code> <code>=02 </code> APDU constant
  */
  private byte SID = (byte)0x02;  //Sid  (02)

  /**
  * The <code>appletSize</code> stores how big the applet is
  */
  private int appletSize = 0;     //size of applet to download

  /**
  * The <code>offset</code> stores the current offset
  */
  private short offset = 0;       //offset in bytes of applet position in buffer


  /**
  * The <code>baos</code> buffer output stream
  */
  ByteArrayOutputStream baos = new ByteArrayOutputStream();

// Constants for some Authentication commands
/**
* The <code>selectRoot</code> <code> the command constant</code>
*/
  private final byte[] selectRoot = {  //Select root
        BZ, SEL, BZ, BZ, SID, 0x3f, BZ
        };


/**
* The <code>deletecDir</code> <code>the command constant</code>
*/
  private final byte[] deletecDir = { //Delete Cdir
        BZ, DEL, (byte)0x80, BZ, BZ
        };


/**
* The <code>selectDefaultLoader</code> <code>the command constant</code>
*/
  private final byte[] selectDefaultLoader = { //Select Default Loader
        BZ, SEL, 0x04, BZ, BZ
        };

/**
* The <code>resetProgram</code> <code>the command constant</code>
*/
  private final byte[] resetProgram = { //Reset Program
        BZ, 0x0a, 0x02, BZ, BZ
        };


/**
* The <code>validateAppletDES</code> <code>the command constant</code>
*/
  private final byte[] validateAppletDES = { //Validate Applet (Mac 8 bytes)
        BZ, 0x0a, B1, BZ, B8
        };

/**
* The <code>validateAppletRSA</code> <code>the command constant</code>
*/
  private final byte[] validateAppletRSA = { //Validate Applet (Mac 128 bytes)
        BZ, 0x0a, B1, BZ, (byte)0x80
        };

/**
* The <code>createInstance</code> <code>the command constant</code>
*/
  private final byte[] createInstance = {  //Create Instance
        BZ, 0x0c, 0x13, BZ, 0x1b
        };


/**
* The <code>resetInstance</code> <code>the command constant</code>
*/
  private final byte[] resetInstance = {  //Reset Instance
        BZ, 0x08, 0x03, BZ, BZ
        };


/**
* The <code>deleteInstance</code> <code>the command constant</code>
*/
  private final byte[] deleteInstance = { //Delete Instance
        BZ, 0x08, 0x02, BZ, BZ
        };



/**
* The <code>appletBytes</code> <code>the applet bytes as supplied</code>
*/
  byte[] appletBytes = null;

/**
* The <code>MAC</code> <code>the MAC bytes as per applet binary</code>
*/
  byte[] MAC = null;

/**
* The <code>fileID</code> <code>fileID of the download file</code>
*/
  byte[] fileID = null;

/**
* The <code>containerID</code> <code> fileID of the download file container</code>
*/
  byte[] containerID = null;

/**
* The <code>instanceID</code> <code> fileID of the instance of the download file container</code>
*/
  byte[] instanceID = null;


  String MACs ;
  String fileIDs;
  String containerIDs  ;
  String instanceIDs   ;
  String verifyKeys    ;

  short instanceSize;
  short containerSize ;

 /**
 * Create the <code>CyberFlexCardletAdminCardService</code>, and set its
 * <code>code</code> field to  <code>CyberFlexCode</code>.
 */
  public CyberFlexCardletAdminCardService() {
      // Inherited code gets the card-specific values from CyberFlexCode through ocf_codes.
      ocf_codes = new CyberFlexCode();
  }

//******************************************************************

  /**
  * The <code>debugObject(Object obj)</code> used to debug an object, by
  * simply converting that to string, just to see what it has
  *
  * @param obj - the  <code>Object</code>
  */

void debugObject(Object obj){
   // A null obj throws NullPointerException.
   System.out.println(obj.toString()); 
}


  /**
  * The <code>getBytesSent()</code> returns how far it has processed during
  * the download
  *
  */

 public int getBytesSent(){
   return offset;
}


  /**
  * The <code>getBytesToSend()</code> returns the size of the data buffer
  * for download
  *
  */

public int getBytesToSend(){
   return appletSize;
}

  /**
  * The <code>left(short dw)</code> function returns left most byte
  *
  * @param short - number
  */
   byte left(short dw){
     // Masking, shifting, and the final byte cast together yield the high byte for every short,
     // negative ones included: 0x1388 gives 0x13.
     dw = (short)(dw & 0xff00);
     return (byte)( dw >> 8);
   }


  /**
  * The <code>right(short dw)</code> function returns right most byte
  *
  * @param short - number
  */
 byte right(short dw){
   // 0x1388 gives 0x88.
   return (byte)(dw & 0xff);
 }

  /**
  * The <code>listApplets()</code> function is not supported
  *
  */

public Vector listApplets()
  throws opencard.core.service.CardServiceException {
    throw new CardServiceException ("service not supported");
}

  /**
  * The <code>loadApplet(Hashtable params)</code> calls loadApplet_, which does the
  * actual job, and retries once on failure
  *
  * @param Hashtable - params
  */


public void loadApplet(Hashtable params)
  throws opencard.core.service.CardServiceException {
    // Any exception from the first attempt triggers exactly one more attempt with the same params.
    // An exception from the second attempt propagates to the caller.
    try {
    loadApplet_(params);
  } catch (Exception e) {
      loadApplet_(params);

  }
}



/**
* The <code>loadApplet_(Hashtable params)</code> function does the actual download
*@param Hashtable - params
*/

public void loadApplet_(Hashtable params)
  throws opencard.core.service.CardServiceException {
  String aids      = (String)params.get("CyberFlex.aid");
  try {
   aid = ServiceUtil.parseHexString(aids);
   }catch (Exception e) {
   aid = null;
   }

  // The AID must decode to 5 to 16 bytes. A parse error is turned into null so it gets the same
  // rejection. The upper bound of 16 matches the padded AID field sent when the instance is
  // created.
  if(aid==null || aid.length >16 || aid.length<5){
         throw new CardServiceException("Invalid aid");
  }

  appletBytes =(byte[])params.get("CyberFlex.binary");

  if(appletBytes==null) throw new  CardServiceException("Missing required Parameter");

  MACs      = (String)params.get("CyberFlex.MAC");
  if(MACs==null)   throw new CardServiceException("Missing required Parameter");
  System.out.println ("MAC " + MACs);
  // The MAC must decode to at least eight bytes. The validate step writes exactly eight and throws
  // IndexOutOfBoundsException for fewer.
  MAC = ServiceUtil.parseHexString(MACs);

  fileIDs  = (String)params.get("CyberFlex.fileID");
  if(fileIDs==null)   throw new CardServiceException("Missing required Parameter");
  System.out.println ("fileID " + fileIDs);
  // fileID and instanceID must decode to at least two bytes, because the select, delete and create
  // APDUs below read indexes 0 and 1. Any further bytes are ignored.
  fileID = ServiceUtil.parseHexString(fileIDs);

  instanceIDs = (String)params.get("CyberFlex.instanceID");
  if(instanceIDs==null)   throw new CardServiceException("Missing required Parameter");
  System.out.println ("instanceID " + instanceIDs);
  instanceID = ServiceUtil.parseHexString(instanceIDs);

  verifyKeys  = (String)params.get("CyberFlex.verifyKey");
  if(verifyKeys==null)   throw new CardServiceException("Missing required Parameter");
  // The key must decode to at least eight bytes, or building VKEY throws
  // ArrayIndexOutOfBoundsException. Bytes beyond the eighth are ignored.
  byte[] vk = ServiceUtil.parseHexString(verifyKeys);

   //Note: this user authType is 0x2A, Cyberflex specific. The 8 key bytes follow.
   byte[] VKEY  = {BZ,(byte)0x2a,BZ,BZ,(byte)0x08, vk[0],vk[1],vk[2],vk[3],vk[4],vk[5],vk[6],vk[7]  };

  containerSize  = 5000;
  instanceSize = 5000;

  // container size is the size of the applet plus 1000 bytes
  ByteArrayInputStream CAPSin = new ByteArrayInputStream(appletBytes);
  // This runs before any data is consumed, so available() is the full binary length. A 3000-byte
  // binary gives a 4000-byte container. The short cast wraps for binaries over 31767 bytes.
  fileIdContainerSize = (short)(CAPSin.available() + 1000);
  // Short.decode accepts decimal, 0x or # hex, and leading-0 octal. A value outside the short
  // range throws NumberFormatException. Without the parameter the size is 0xFA0 (4000).
  String hs = (String)params.get("CyberFlex.heapsize");
  if(hs ==null) instanceDataSize  =(short)0xFA0;
  else instanceDataSize = Short.decode(hs).shortValue();
   System.out.println(" Heapsize =" + instanceDataSize);
  //***************************************************************************************
  //Select File and Instance  APDUs:
   byte[] selectFile = {  //Select File   apdu
        BZ, SEL, BZ, BZ, SID, fileID[0],fileID[1]
        };

   byte[] selectInstance = {  //Select Instance   apdu
        BZ, SEL, BZ, BZ, SID, instanceID[0],instanceID[1]
        };

   byte[] deleteFilecap =      //Delete File   apdu
        {BZ, DEL, BZ, BZ, SID, fileID[0],fileID[1] };

    // Lc 0x10 matches the sixteen bytes that follow the five-byte header.
    byte[] createfile = {  //Create File    apdu

        BZ, (byte)0xE0,BZ, BZ, 0x10, 0x10, BZ,
        fileID[0],fileID[1],0x03, 0x01, BZ, BZ, FF, FF, FF, FF, FF, FF, FF, FF
        };

  System.out.println("About to start download");

  boolean created = false;
  boolean errors = false;
  byte[] deleteFile_  = deleteFilecap;
  byte[] createFile  = createfile;

  ResponseAPDU response;
  Hashtable retval = new Hashtable();

  try{

   // The channel must be held for every sendAPDU below. The finally block releases it on every
   // exit path.
   allocateCardChannel();

  // Select (A4)(Master File)
  response = sendAPDU (selectRoot);
  if( response.sw() != 0x9000)  {
     System.out.println("Unable to Select Root");
     retval.put("error","Unable to Select Root");
     retval.put("errorData",response);
  }

  //Verify applet DES/RSA KEY

  if( (response = sendAPDU (VKEY)).sw() != 0x9000)  {
     System.out.println("Unable to Authenticate");
     retval.put("errorData",response);
     throw new CardServiceException("Unable to Authenticate");
  }

  // Step3 Delete if file exists

  if (( sendAPDU (selectFile)).sw() == 0x9000) {
    if((response = sendAPDU (resetProgram)).sw() != 0x9000){
      retval.put("error","Unable to reset program");
      retval.put("errorData",response);
    }
  // Delete Existing file
    if(( response = sendAPDU (deleteFile_)).sw() != 0x9000){
      retval.put("error","Unable to Delete existing file");
      retval.put("errorData",response);
      System.out.println("Unable to Delete existing file");
      }
  }

  // Step4 Delete Existing instance
  if(( sendAPDU (selectInstance)).sw() == 0x9000)  {
    if((response = sendAPDU (resetInstance)).sw() != 0x9000){
        System.out.println("Unable to reset Instance");
        retval.put("error","Unable to reset  Instance");
        retval.put("errorData",response);
      }
    if((response = sendAPDU (deleteInstance)).sw() != 0x9000){
       System.out.println("Unable to Delete  Instance");
       retval.put("error","Unable to Delete Instance");
       retval.put("errorData",response);
    }
  }

  // Step5 Select Root and create file
    // Select (A4)(Master File)
  if( (response = sendAPDU (selectRoot)).sw() != 0x9000)  {
    System.out.println("Unable to Select Root");
    retval.put("error","Unable to Select Root");
    retval.put("errorData",response);
  }

  if( (response = sendAPDU (createFile)).sw() != 0x9000)  {
    System.out.println("Unable to create file");
    retval.put("error","Unable to Create File");
    retval.put("errorData",response);
    errors = true;
  }


  // Select (A4)(file number) (file)
  if( (response = sendAPDU (selectFile)).sw() != 0x9000)  {
    System.out.println("Unable to Select File");
    retval.put("error","Unable to Select File");
    retval.put("errorData",response);
    errors = true;
  }

  //Select default loader
  if((response = sendAPDU (selectDefaultLoader)).sw() != 0x9000){
     System.out.println("Unable to  Select Default Loader");
     retval.put("error","Unable to Select Default Loader");
     retval.put("errorData",response);
  }

   //Reset Program
  if( (response = sendAPDU (resetProgram)).sw() != 0x9000)  {
     retval.put("error","Unable to reset program..last");
     retval.put("errorData",response);
  }

  // Applet data goes out in 120-byte chunks. A 1000-byte binary gives 8 full blocks (960 bytes)
  // and a last block of 40 bytes.
  int available = 120;  //chunk size
  long available2;
  long available3;


  ByteArrayOutputStream baos =  new ByteArrayOutputStream();

  // This is taken before the first read, so it is the whole binary. getBytesToSend reports this
  // value.
  appletSize = CAPSin.available();
  available2 = appletSize/available;  //number of full buffers to push
  available3 = appletSize%available;  //bytes in the last block

  System.out.println("The size of the applet: " + appletSize);
  System.out.println("The number of full blocks is: " + available2);
  System.out.println("The bytes in the last block: " + available3);


  // Reset on each call, so progress from an earlier or retried load does not carry over.
  offset = 0;                            //Reposition applet download at 0 offset

  //********************************************************************************
  //Load File

  //Loop through the first 'n' blocks, sending full buffer sizes
  int edi = 0; //block counter
  byte[] cbuff = new byte[available];

  // Each block is an ISO 7816-4 UPDATE BINARY (INS 0xD6). P1 and P2 carry the 16-bit write offset,
  // high byte first, Lc is the chunk length, and the data follows. baos.write(int) keeps only the
  // low 8 bits, so the chunk size has to stay at or below 255.
  while(available2-->0) {
       baos.reset();
       baos.write(BZ);
       baos.write((byte)0xd6);
       baos.write(left(offset));
       baos.write(right(offset));
       baos.write(available);

       //strip this applet data
       CAPSin.read(cbuff,0,available);
       baos.write(cbuff,0,available);
       System.out.println("Sending block: " + edi++);

   response = sendAPDU(baos.toByteArray());
       // A failed block is recorded, the loop continues with the next one, and the load fails.
       if(response.sw() !=  0x9000){
       retval.put("error",response.toString());
       errors = true;
       }


        //update offset position
    offset+=available;
    }

    //Done with Full "Blocks", for last Block(non full portion)
    baos.reset();
    baos.write(BZ);
    baos.write((byte)0xd6);
    baos.write(left(offset));
    baos.write(right(offset));
    baos.write((int)available3);

    // Only the remaining available3 bytes are left in the stream, and only that many are copied
    // out of cbuff below.
    CAPSin.read(cbuff,0,available);

    System.out.println("Sending last Block:");
    baos.write(cbuff,0,(int)available3);

    response = sendAPDU(baos.toByteArray());

    offset+= available3;

    //Step 9 Validate Applet
    System.out.println("Validate Applet");
    baos.reset();
    baos.write(validateAppletDES,0, 5);
    baos.write(MAC, 0, 8);
    response = sendAPDU(baos.toByteArray());
    // A failed validation throws, so no instance is created for an applet the card did not
    // validate.
    if(response.sw() !=  0x9000){
    System.out.println("Unable to Authenticate Applet");
    retval.put("error","Unable to Authenticate Applet");
    retval.put("errorData",response);
    throw new CardServiceException("Unable to Authenticate Applet");
    }

   //Step 10  Select file again
      System.out.println("Select Root");

      // Select (A4)(Master File)
   response = sendAPDU (selectRoot);
   if( response.sw() != 0x9000)  {
     System.out.println("Unable to select root");
     retval.put("error","Unable to Select Root");
     retval.put("errorData",response);
   }

   // Select (A4)(file number) (file)
   System.out.println("Select File");
   response = sendAPDU (selectFile);

   if( response.sw() != 0x9000)  {
     System.out.println("Unable to select file");
     retval.put("error","Unable to Select File");
     retval.put("errorData",response);
     errors = true;
   }

   //Step 11   Create the Instance
   System.out.println("Create Instance");
   // The create-instance data is 27 bytes, which matches Lc 0x1b in the header. It holds one 0x01
   // byte, four 16-bit values (8 bytes), the invoke argument, the AID length byte and the 16-byte
   // AID field: 1+8+1+1+16 = 27. Adding or removing a field means changing the header's last byte
   // too.
   baos.reset();
   baos.write(createInstance,0,5);

   baos.write(0x01);
   baos.write(fileID[0]);
   baos.write(fileID[1]);
   baos.write(left(fileIdContainerSize));
   baos.write(right(fileIdContainerSize));
   baos.write(instanceID[0]);
   baos.write(instanceID[1]);
   baos.write(left(instanceDataSize));
   baos.write(right(instanceDataSize));

   // data to be created
   baos.write(BZ);                   // Invoke Arg
   // The length byte carries the real AID length, and the field after it is always 16 bytes padded
   // with 0xFF. A 7-byte AID yields length 7, its 7 bytes, and nine 0xFF bytes.
   baos.write((byte)aid.length);


   // 16 byte aid, padded with 0xff
   ServiceUtil.printhex(aid);
   byte[] b =new byte[16];
   int k=0;
   for(k=0;k<aid.length;k++)
   b[k]=aid[k];
   for(k=aid.length ;k<b.length;k++)
   b[k]= (byte)0xff;

   baos.write(b,0,16);

   response = sendAPDU (baos.toByteArray());
   if( response.sw() != 0x9000)  {
     System.out.println("Unable to Create Instance");
     retval.put("error","Unable to Create Instance");
     retval.put("errorData",response);
     throw new CardServiceException("Unable to Create Instance");
   }
   created=true;

    }
  catch (CardTerminalException e) {
    throw new CardServiceException(e.getMessage());
  }
  finally {
   // This runs on success and on every thrown exception. A card removed during release is recorded
   // rather than rethrown.
   try {CAPSin.close();}
   catch(Exception X){}
   try {releaseCardChannel();}
   catch(CardServiceRuntimeException e) {
     retval.put("error","card removed");
   }


  }

  if(errors==true) throw new CardServiceException("Unable to Load.");
  retval.put("OK",  String.valueOf(getBytesSent())  + " transferred.");

}

  /**
  * The <code>sendAPDU(ISOCommandAPDU apdu)</code> the overridden sendAPDU
  * function
  * @param ISOCommandAPDU - apdu to send
  */

  public ResponseAPDU sendAPDU(ISOCommandAPDU apdu)
          throws OpenCardException {

    ResponseAPDU response;
    // The status word goes through OCFCardException.checkStatus before returning. The byte[]
    // overload below skips this, so its callers compare sw() against 0x9000 themselves.
    response = getCardChannel().sendCommandAPDU(apdu);

    OCFCardException.checkStatus(response.sw());
    return response;
  }

  /**
  * The <code>sendAPDU(byte[] apdu)</code> convenient routine
  * @param byte[] - apdu to send
  */

  private ResponseAPDU sendAPDU(byte[] apdu)
  throws CardTerminalException {

    ResponseAPDU response;
    // Every APDU in loadApplet_ goes through this overload.
    CommandAPDU capdu = new CommandAPDU(apdu);
    response = getCardChannel().sendCommandAPDU(capdu);
    return response;
  }

  /**
  * The <code>stuffBytes(byte b, int n):  </code> convenient routine
  * @param byte - data to append
  * @param int - number of bytes of data
  */
  void stuffBytes(byte b, int n) {
    while(n-->0) baos.write(b);
  }

  /**
  * The <code>stuffShort(short b):</code> convenient routine
  * @param short - data to append
  */

  void stuffShort(short b) {
    // Writes big-endian to the field baos, not to the local one in loadApplet_. 0x0FA0 is written
    // as 0F then A0.
    baos.write(left(b));
    baos.write(right(b));
  }


  public void setup()
          throws CardServiceException, CardTerminalException {
          }

  public void unloadApplet(byte[] aid, String appletClassName)
   throws opencard.core.service.CardServiceException {
      throw new CardServiceException ("service not supported");
  }

  public void unloadAllApplets(byte[] aid)
  throws opencard.core.service.CardServiceException {
    throw new CardServiceException ("service not supported");
  }
//******************************************************************

}
