/*
 * Loads and unloads Java Card applets on an iButton through an OpenCard card channel. loadApplet
 * copies its settings from an options table into instance fields via readOptions and checks that
 * an AID and applet bytes were given. loadAppletPrivate then puts a 26-byte PIN/AID header in
 * front of the applet bytes and sends the result in 116-byte blocks, checking the status word of
 * each reply. The unload methods build one command from the PIN, plus an AID when a single applet
 * is unloaded, and send it through sendAPDU, which turns rejected status words into
 * CardServiceException. loadApplet, setup and the unload methods allocate the channel, and
 * loadApplet and the unload methods release it in a finally block around the sending.
 */
package com.sun.opencard.service.ibutton;

import com.sun.opencard.common.OCFConstants;
import com.sun.opencard.service.common.CardletAdminCardService;
import com.sun.opencard.service.common.IButtonException;
import com.sun.opencard.service.common.ServiceUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import opencard.core.OpenCardException;
import opencard.core.service.CardChannel;
import opencard.core.service.CardServiceException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;
import opencard.opt.terminal.ISOCommandAPDU;

/**
 * This is a card service class used for loading/unloading applets on iButton
 * cards.  The applets parameters are described below; each name is prefixed
 * with OCFConstants.OCF_IBUTTON_CARD_NAME. The designations optional/required
 * regard loading the applet.
 * <pre>
 * name                                     type        optional/required
 * &lt;card name&gt;.binary                      byte[]      required
 * &lt;card name&gt;.pin                         byte[]      optional
 * &lt;card name&gt;.aid                         String      required
 * &lt;card name&gt;.unload                      Boolean     optional, none=false
 * &lt;card name&gt;.verbose                     Boolean     optional, none=false
 * </pre>
 */



public class IButtonCardletAdminCardService extends CardletAdminCardService {

    /**
     * Filled by readOptions from the options table and read by loadApplet; a key missing from a
     * later call leaves the value from an earlier call in place.
     */
    private byte[] pin = null;
    private byte[] appletCode = null;
    private String filename = "";
    private String type = "";
    private byte[] aid = null;
    private boolean verbose = false;
    private boolean unload = false;


    /**
      * Number of bytes sent to the card per load APDU.
      */
    public static int APDU_PLEN =116;

    /**
     * Returns the given pin, or a one-byte zero pin if none is given.
     */
    private byte[] initPin(byte[] pin){//

        // A null pin becomes the one-element array {0}; a non-null pin is returned as given.
        if(pin==null){
            pin= new byte[1];
            pin[0]=(byte)0;
        }
        return pin;
    }

    /**
     * Initialize the IButtonCard administration cardservice.
     */
    public IButtonCardletAdminCardService() {//

        // ocf_codes supplies the SELECT CLA/INS bytes and the applet AID that setup uses.
        ocf_codes = new IButtonCode();
    }


    /**
     * List the applets on the card.
     *
     * This is not a supported service for iButton.
     */
    public Vector listApplets() throws CardServiceException{//

        // Always throws, so callers can't list applets through this service.
        throw new CardServiceException("service not supported");
    }

    /**
     * loads the applet on to the card.
     * @param options  Hashtable containing the options described above
     * @exception CardServiceException
     */
    public void loadApplet(Hashtable options) throws CardServiceException{//

        try {
            // The channel must be held before any APDU goes out; a failure here is rethrown with
            // its message only.
            allocateCardChannel();
        } catch (Exception e) {
            throw new CardServiceException(e.getMessage());
        }

        // Options are copied into fields before the checks below, so aid and appletCode may come
        // from this table or remain from an earlier call.
        readOptions(options);


        // An AID string that failed to parse has already thrown inside readOptions; here only a
        // missing AID is caught.
        if( (aid==null)){
            throw new CardServiceException("No AID specified");
        }
        if( (appletCode==null)){
            throw new CardServiceException("No bytes to load "+
                                           "or incompatible bytes  ");
        }

        if(verbose){
            System.out.println("IBttonCACS::options passed are :" + options);
            System.out.println("IBttonCACS:: loading the applet bytes ....");}


        try {
            // loadAppletPrivate uses available() on this stream as the applet length and reads
            // every byte in one call; pin may be null here.
            loadAppletPrivate(options, new ByteArrayInputStream(appletCode), pin, aid);
        } catch (Exception e) {
            throw new CardServiceException(e.getMessage());
        } finally {
            // Runs after both success and failure so the channel is freed for other services.
            releaseCardChannel();
        }
    }

    /**
     * CLA for this service's own commands: with INS 0x95 it sets load modes and unloads applets,
     * and with INS 0xA6 it carries the load blocks.
     */
    static final byte CLA =(byte) 0xd0;

    static final byte INS = (byte)0x95;

    /**
     * The load header holds a PIN length byte and up to 8 PIN bytes, then an AID length byte and
     * up to 16 AID bytes, so the AID length sits at offset 9, the AID bytes start at offset 10,
     * and the applet code starts at offset 26.
     */
    public static final int PIN_LENGTH_SIZE = 1;
    public static final int PIN_SIZE = 8;
    public static final int AID_LENGTH_SIZE = 1;
    public static final int AID_SIZE = 16;
    // Header format for Applet Loading
    // TAG SIZE offsets
    public static final int AID_LENGTH_OFFSET = PIN_LENGTH_SIZE + PIN_SIZE;
    public static final int AID_NAME_OFFSET = AID_LENGTH_OFFSET + 1;
    public static final int CLASS_FILE_HDRSZE = PIN_LENGTH_SIZE+
                                                PIN_SIZE + AID_LENGTH_SIZE+
                                                AID_SIZE;
/**
     * Downloads the applet.
     */
    private ResponseAPDU loadAppletPrivate(Hashtable options,ByteArrayInputStream in,
                                           byte[] pin,byte[] aid)
        throws CardTerminalException,IOException{//

        // Reused send buffer for every full block; each loop pass overwrites all APDU_PLEN bytes.
        byte[] bytes= new byte[APDU_PLEN];
        // For a ByteArrayInputStream this is the whole unread length, which here is the applet
        // size.
        long filelen = in.available();
        if(verbose)
        System.out.println("file length: " + filelen);
        if(verbose)
        System.out.println("CLASS_FILE_HDRSZE :"+CLASS_FILE_HDRSZE);
        // Header plus code: a 200-byte applet gives a 226-byte buffer, and unused PIN and AID
        // slots stay zero.
        byte[] buf = new byte[CLASS_FILE_HDRSZE + (int) filelen];
        // Reset on each load; the counter is public so other code can follow the progress.
        bytesSent = 0;
        byte CMD =(byte) 0xa6;
        // With no PIN, the length byte and the PIN area stay zero.
        if(pin != null) {
            buf[0] = (byte)(pin.length);
            System.arraycopy(pin,0,buf,PIN_LENGTH_SIZE,pin.length);
        } else {
            if(verbose)
            System.out.println("loadAppletPrivate:: No pin specified ..");
        }
        // Data {0x00, 0x01} goes with both mode commands below and with the command issued after a
        // 0x6F00 reply.
        byte[] command_data= new byte[2];
        command_data[0]=(byte)0x00;
        command_data[1]=(byte)0x01;
        boolean first =true;
        ISOCommandAPDU cmd =null;
        ResponseAPDU r=null,r1=null;
        byte[] rData = new byte[2];
        rData[0] = (byte)0x90;
            rData[1] = (byte)0x00;
        r1 = new ResponseAPDU(rData);
        // P2 3 and then P2 2 set the two modes the logs call applet and ephemeral GC mode; a
        // non-9000 reply is only logged, and loading goes on.
        cmd = new ISOCommandAPDU (CLA,INS, (byte)0x00,(byte)3,
                                                command_data);
        r = getCardChannel().sendCommandAPDU (cmd);
        if(verbose) System.err.println("Applet mode Command\n" + cmd);

        if(r.sw() != 0x9000)
            System.err.println("Set Applet GC mode  error:"+r);
        cmd = new ISOCommandAPDU (CLA,INS, (byte)0x00,(byte)2,
                                                command_data);
        r = getCardChannel().sendCommandAPDU (cmd);
        if(verbose) System.err.println("Ephemeral mode Command\n" + cmd);
        if(r.sw() != 0x9000)
            System.err.println("Set Ephemeral GC mode  error:"+r);

        // Now create applet ID

        int j = 0;
            // Copies at most AID_SIZE bytes; parseAID already limits AIDs to 16 bytes, so the
            // whole AID fits and j ends at its length.
            while((j < AID_SIZE) && (j < aid.length)) {
                buf[j + AID_NAME_OFFSET] = aid[j];
                j++;
            }
        buf[AID_LENGTH_OFFSET] = (byte)j;
        // A single read fills the code area after the header; the stream is then closed because
        // nothing reads it again.
        in.read(buf,CLASS_FILE_HDRSZE,(int) filelen);
        in.close();
        // Counts only the bytes beyond the first block: for 226 bytes, 226 - 116 = 110.
        bytesToSend = (int)filelen +
                      CLASS_FILE_HDRSZE - APDU_PLEN;

        // Sends full 116-byte blocks while more than one block remains, so 1 to 116 bytes are
        // always left for the tail send. For 226 bytes: bytes 0..115 go out, bytesSent becomes
        // 116, which is not below 110, and the remaining 110 bytes are sent below.
        while (bytesSent < (filelen + CLASS_FILE_HDRSZE - APDU_PLEN) ) {
            // bytesSent is below the total minus 116 here, so every index stays inside buf and all
            // 116 slots are refreshed.
            for(int i=0; (i<APDU_PLEN)&&(i<buf.length) ;i++) {
                bytes[i] = buf[i + bytesSent];
            }

            bytesSent += APDU_PLEN;
            // P1 0x01 marks the first block and P1 0x02 marks each later one.
            if (first == true) {
                cmd= new ISOCommandAPDU (CLA,CMD, (byte)0x01,(byte)0,bytes);
                first =false;
            } else {
                cmd= new ISOCommandAPDU (CLA,CMD, (byte)0x02,(byte)0,bytes);
            }
            if(verbose) System.err.println ("Command\n" + cmd);
            r = getCardChannel().sendCommandAPDU (cmd);
            if(verbose) System.err.println ("Response:\n" + r);



            // Inside the loop this always holds, because a tail still follows, so every full block
            // must be answered with 0x6301; any other status aborts the load.
            if (bytesSent < (filelen + CLASS_FILE_HDRSZE)) {
                if(verbose) System.out.println("return: "+ IButtonException.errorString(r.sw()));

                if(r.sw()!=0x6301) {
                    throw new CardTerminalException(HexString.hexifyShort(r.sw()) +
                "" + ": " + IButtonException.errorString(r.sw()));
                }
            }
        }

        // Sends the last 1 to 116 bytes with P1 0x02. When the whole buffer fits in one block
        // (code of 90 bytes or less), the loop never ran and this is the only load command.
        if (bytesSent < (filelen + CLASS_FILE_HDRSZE)) {

            byte[] lastBuf = new byte[(int)(filelen + CLASS_FILE_HDRSZE - bytesSent)];
            for(int i=0;i<(filelen + CLASS_FILE_HDRSZE - bytesSent);i++) {
                lastBuf[i] = buf[i + bytesSent];
                }
        	    cmd = new ISOCommandAPDU(CLA,CMD, (byte)0x02,(byte)0,lastBuf);
        	    if(verbose) System.err.println ("Command\n" + cmd);
        	    r = getCardChannel().sendCommandAPDU (cmd);
                if (verbose) System.err.println ("Response\n" + r);
                // A 0x6F00 reply is handled as a card-side failure: the card is switched with P2
                // 0x09 and asked for its last error with P1 1 and P2 0x0F. Every branch then
                // throws, and when that query succeeds the message carries the card's error bytes.
                if(r.sw() == 0x6f00) {
                /* Use Reporting Mode here*/
                    cmd = new ISOCommandAPDU(CLA,INS, (byte)0,(byte)0x09,command_data);
                    if(verbose) System.err.println("Command\n" + cmd);
                    r = getCardChannel().sendCommandAPDU(cmd);
                    if(verbose) System.err.println("Response\n" + r);
                    // check r.getsw()
                    if(r.sw() !=0x9000) {
                        System.err.println("Set Reporting mode error:"+r);
                        throw new CardTerminalException(HexString.hexifyShort(r.sw()) +
                             "" + ": " + IButtonException.errorString(r.sw()));
                        }
                   cmd = new ISOCommandAPDU(CLA,INS,(byte)1,(byte)0x0f);
                    if(verbose) System.err.println("Command\n" + cmd);
                    r = getCardChannel().sendCommandAPDU(cmd);
                   if(verbose) System.err.println("Response\n" + r);

                   if(r.sw() != 0x9000) {
                        System.err.println("Get Last error:"+r);
                        throw new CardTerminalException(HexString.hexifyShort(r.sw()) +
                             "" + ": " + IButtonException.errorString(r.sw()));
                        }
                  else {
                        throw new CardTerminalException("6F00 " + r.data().toString() +
                             ": " + IButtonException.errorByte(r.data()));

                        }
                }
                else{
                    System.out.println("return: "+ IButtonException.errorString(r.sw()));
                    // Any status other than 0x9000 on the last block fails the load; a 0x9000
                    // reply is returned to loadApplet, which ignores it.
                    if (r.sw() != 0x9000) {
                        throw new CardTerminalException(HexString.hexifyShort(r.sw()) +
                             "" + ": " + IButtonException.errorString(r.sw()));
                        }
                    else {
                        return r;
                    }
               }
        }


        return r;
    }


    /**
     * Turns a hex string into AID bytes and accepts only 5 to 16 bytes; any parse exception is
     * reported as a format error without its original message.
     */
    private byte[] parseAID(String str) throws CardServiceException{////
        byte[] foo = null;
        try {
            foo = ServiceUtil.parseHexString(str);
        } catch (Exception e) {
            throw new CardServiceException("wrong AID format");
        }
        if( (foo.length<5) || (foo.length>16)){
            throw new CardServiceException("invalid AID length");
        }
        return foo;
    } /* parseAID */

  /**
     * extracts the values from the Hashtable arguments that is passed as a
     * variable to the loadapplet() method.
    */
    private void readOptions(Hashtable options) throws CardServiceException{

        // Each key is the iButton card name plus a suffix such as .pin. Values are cast to byte[],
        // String or Boolean, so a value of another type throws ClassCastException.
        type = OCFConstants.OCF_IBUTTON_CARD_NAME;
        if (options.containsKey(new String(type + ".pin"))){

            pin = (byte[]) options.get(new String(type + ".pin"));
        }
        if (options.containsKey(new String(type + ".binary"))){

            appletCode = (byte[]) options.get(
                                new String(type + ".binary"));
        }
        if (options.containsKey(new String(type + ".aid"))){

            // The AID is validated here, so a bad AID string stops loadApplet before any APDU is
            // sent.
            aid = parseAID((String) options.get(
                                new String(type + ".aid")));
        }
        if (options.containsKey(new String(type + ".verbose"))) {

            verbose = ((Boolean) options.get(
                new String(type + ".verbose"))).booleanValue();
        }
        if (options.containsKey(new String(type + ".unload"))){

            unload = ((Boolean) options.get(
             new String(type + ".unload"))).booleanValue();
        }
      }

    /**
     * This method sends the APDU command to the card.
     * @param   cmdAPDU  command APDU to be sent
     * @return  responseAPDU  response APDU from the Card
     * @exception OpenCardException
     */
    public ResponseAPDU sendAPDU(ISOCommandAPDU cmdAPDU) throws OpenCardException{//

        // Logs each command byte in hex and then sends the command. A 0x9000 reply passes. A
        // 0x6F00 reply passes only when its data is null or ServiceUtil.byteArrayToShort of the
        // data at offset 0 is zero. Any other status throws with the decoded error text.
        System.out.println(" printing cmd APDU ");
        for(int i=0;i<cmdAPDU.getBytes().length;i++)
          System.out.print(Integer.toHexString(cmdAPDU.getBytes()[i]));
        ResponseAPDU result = getCardChannel().sendCommandAPDU(cmdAPDU);
        System.out.println(IButtonException.errorString(result.sw()));
        if (result.sw() != 0x9000 && result.sw() != 0x6f00) {
           throw new CardServiceException(IButtonException.errorString(result.sw()));
        }
        if (result.sw() != 0x9000 && result.data() != null) {
          if (ServiceUtil.byteArrayToShort(result.data(), 0)!= 0) {
           throw new CardServiceException(IButtonException.errorByte(result.data()));

          }
        }
        return result;
    }

    /**
     * Select the iButton applet.
    */
    public void setup()
        throws CardServiceException,CardTerminalException{//
        // The channel stays allocated on return. getState is compared with ==, which tests
        // reference identity, to decide whether the SELECT can be skipped.
        allocateCardChannel();
        CardChannel currentChannel = getCardChannel();
        if (currentChannel.getState() == ocf_codes.AIDBytes()){

            return;
        }


        // ISO 7816 SELECT by name (P1 0x04) of the iButton applet AID; the channel state is stored
        // only after sendAPDU accepts the reply.
        ISOCommandAPDU selectCommand = new ISOCommandAPDU(
                            ocf_codes.Select_CLAByte(), ocf_codes.Select_INSByte(),
            (byte)0x04, (byte)0x00, ocf_codes.AIDBytes()
        );
        try {
            sendAPDU(selectCommand);
         } catch (OpenCardException oce){
             throw new CardServiceException(oce.getMessage());
        }
        currentChannel.setState(ocf_codes.AIDBytes());
    }



    /**
     * This method unloads all the applets on the card.
     * @param pin the pin to be used to authorize against the Java Card.
    */
    public void unloadAllApplets(byte[]pin)throws CardServiceException{//

        // The data is the PIN length byte followed by the PIN, so PIN {1,2,3} gives {3,1,2,3};
        // with no PIN a single zero byte is sent.
        byte[] pinbuf = null;
        if(pin!=null){
            pinbuf = new byte[1+pin.length];
            pinbuf[0] = (byte)(pin.length);
        System.arraycopy(pin,0,pinbuf,1,pin.length);
        if(verbose) System.out.println("pin length: "+pin.length);
        }else
            pinbuf = initPin(pinbuf);

        ISOCommandAPDU unlApduC = new ISOCommandAPDU( CLA,INS,
                                   (byte) 0x00, (byte) 0x00,pinbuf);

        try {
            allocateCardChannel();
            // sendAPDU can also return a 0x6F00 reply with a zero code; that reply still counts as
            // a failure here.
            if (sendAPDU(unlApduC).sw() == 0x9000) {
            }else throw new CardServiceException(" Could not unload");
        } catch(CardTerminalException ce){
            throw new CardServiceException(ce.getMessage());
        } catch(OpenCardException e){
            throw new CardServiceException(e.getMessage());
        }
        finally {
            releaseCardChannel();
        }

    }


/**
     * This method unloads a given applet on the card.
     * @param pin the pin to be used to authorize against the Java Card.
     * @param aidstr  the AID string of the applet to unload.
    */
    public void unloadApplet(byte[]pin,String aidstr)throws CardServiceException{//

        // Unlike unloadAllApplets, the PIN gets no length prefix here; a null PIN becomes one zero
        // byte.
        if(pin==null){
            pin =initPin(pin);
        }
        // parseAID runs before the channel is allocated, so an invalid AID throws without touching
        // the card.
        byte[] ubuf = ServiceUtil.arrayJoin(pin, parseAID(aidstr));

        // P1 0x03 and P2 0x02, with the PIN bytes followed by the AID bytes as data.
        ISOCommandAPDU unlApduC = new ISOCommandAPDU( CLA,INS,
                                   (byte) 0x03, (byte) 0x02,ubuf);
        try {
            allocateCardChannel();
            if (sendAPDU(unlApduC).sw() == 0x9000) {
            }else throw new CardServiceException(" Could not unload");
        } catch(CardTerminalException ce){
            throw new CardServiceException(ce.getMessage());
        } catch(OpenCardException e){
            throw new CardServiceException(e.getMessage());
        }
        finally {
            releaseCardChannel();
        }

}

    /* Validate the pin

     */
    private void validatePin(byte[]pin)throws CardServiceException{//



        try {
            // Selects the iButton applet first, then sends the length-prefixed PIN with the RSA
            // CLA and check-PIN INS from ocf_codes. Any failure, including the
            // NullPointerException from a null PIN, becomes a CardServiceException.
            setup();
            byte[] pbuf = new byte[1+pin.length];
            pbuf[0] = (byte)(pin.length);
            System.arraycopy(pin,0,pbuf,1,pin.length);
            ISOCommandAPDU cmd = new ISOCommandAPDU( ocf_codes.Select_RSAByte(),
                                                      ocf_codes.CHECK_RSA_PIN_Byte(),
                                                     (byte) 0x00, (byte) 0x00,pbuf);
            System.out.println("pin length: "+pin.length);
            sendAPDU(cmd);
        } catch (Exception e){
            throw new CardServiceException(e.getMessage());
        }
    }

/**
     * The total number of bytes to send to the Card.
     */
    public int bytesToSend = 0;
    /**
     * When loading an Applet to a card, it keeps track of the already sent
     * bytes.
     */
    public int bytesSent = 0;

}
