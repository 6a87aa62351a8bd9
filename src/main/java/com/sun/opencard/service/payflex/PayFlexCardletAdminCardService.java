/*
 * Personalises a PayFlex card by building a file system on it, not by loading applets. loadApplet
 * reads hex-string AID, PIN and transport key entries from a Hashtable and checks their lengths.
 * It then selects the root, verifies the transport key once and hands off to createPayFlexFS,
 * which builds the dedicated file, a user file with three blank records, the PIN file and the
 * password file through a fixed chain of select, verify and create or write commands.
 * setupCardletAdmin allocates the channel that each command needs, and each path releases it
 * afterwards. Listing and unloading applets just throw.
 */
package com.sun.opencard.service.payflex;

import com.sun.opencard.common.OCFDebug;
import com.sun.opencard.service.common.CardletAdminCardService;
import com.sun.opencard.service.common.OCFCardException;
import com.sun.opencard.service.common.ServiceUtil;

import java.util.Hashtable;
import java.util.Vector;

import opencard.core.OpenCardException;
import opencard.core.service.CardChannel;
import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceRuntimeException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.opt.terminal.ISOCommandAPDU;

/**
 *PayFlex specific cardlet administration class
 */


public class PayFlexCardletAdminCardService extends CardletAdminCardService
{

	private Hashtable hash = new Hashtable();

	/**
	 * Set by loadApplet from its Hashtable. If parsing throws, aid and pin become null, while
	 * transportKey falls back to PayFlexConstants.transportKey.
	 */
	private byte [] aid = null;
	private byte [] pin = null;
	private byte [] transportKey = null;
	/**
	 * Status word of the latest command sent through sendAPDU(CommandAPDU). It is stored before
	 * checkStatus sees it, so the status of a failing command survives into the exception that
	 * createPayFlexFS throws.
	 */
	int apdu_status = 0;

	/**
	 * Runs forty commands in a fixed order. Before each create or write, it repeats the select
	 * path from the root down to the target and verifies the transport key again at that level.
	 * With the two-second pause after each command, the whole build takes at least 80 seconds. Any
	 * exception aborts the remaining steps and becomes a CardServiceException whose message is
	 * apdu_status.
	 */
	private boolean
	createPayFlexFS(byte[] aid, byte[] pin, byte[] transKey)
	throws OpenCardException, CardServiceException
	{
		ResponseAPDU resp=null;
		
		try {
			// Allocates the channel that every sendAPDU call below uses; the finally block
			// releases it.
			setupCardletAdmin();


		 	// The width of 8 matches the 8-byte limit that loadApplet enforces on the PIN before
		 	// this method runs.
		 	byte[] pinBytes = ServiceUtil.paddingFF(pin, 8);
                
			// Logs one masked line per byte, so the log shows the padded length but never the PIN
			// values.
			for (int j=0; j<pinBytes.length; j++) {
			    OCFDebug.debugln("pinBytes["+j+"] = **");
			}

			//Select Root
		        resp = sendAPDU(new CommandAPDU(PayFlexConstants.selectRoot));
			Thread.sleep(2000);
			OCFDebug.debugln("PayFlexConstants.selectRoot");

			//Verify Manufacturer's Key
			resp = sendAPDU(new CommandAPDU(verifyTransportKeyAPDU(transKey)));
		        Thread.sleep(2000);
			OCFDebug.debugln("verifyTransportKeyAPDU(transKey)");

			//Create Dedicated File
			resp = sendAPDU(new CommandAPDU(PayFlexConstants.createDedicatedFile));
		        Thread.sleep(2000);
			OCFDebug.debugln("PayFlexConstants.createDedicatedFile");
		
			//Select Root
			resp = sendAPDU(new CommandAPDU(PayFlexConstants.selectRoot));
			Thread.sleep(2000);
			OCFDebug.debugln("PayFlexConstants.selectRoot");
			
			// Select DF
			resp = sendAPDU(new CommandAPDU(PayFlexConstants.selectDedicatedFile));
			Thread.sleep(2000);
			OCFDebug.debugln("PayFlexConstants.selectDedicatedFile");

			//Verify Manufacturer's Key for DF
			resp = sendAPDU(new CommandAPDU(verifyTransportKeyAPDU(transKey)));
			Thread.sleep(2000);
			OCFDebug.debugln("verifyTransportKeyAPDU(transKey)");

			//create User File
			resp = sendAPDU(new CommandAPDU(PayFlexConstants.createUserFile));
			Thread.sleep(2000);
			OCFDebug.debugln("PayFlexConstants.createUserFile");

			//Select Root
		        resp = sendAPDU(new CommandAPDU(PayFlexConstants.selectRoot));
			Thread.sleep(2000);
			OCFDebug.debugln("PayFlexConstants.selectRoot");

			
		        // Select DF
		        resp = sendAPDU(new CommandAPDU(PayFlexConstants.selectDedicatedFile));
		        Thread.sleep(2000);
			OCFDebug.debugln("PayFlexConstants.selectDedicatedFile");

		        //Select UserFile
			resp = sendAPDU(new CommandAPDU(PayFlexConstants.selectUserFile));
			Thread.sleep(2000);
			OCFDebug.debugln("PayFlexConstants.selectUserFile");

			//Verify Manufacturer's Key for UF
			resp = sendAPDU(new CommandAPDU(verifyTransportKeyAPDU(transKey)));
			Thread.sleep(2000);
			OCFDebug.debugln("verifyTransportKeyAPDU(transKey)");

			//create/write blank 0th record
		        resp = sendAPDU(new CommandAPDU(PayFlexConstants.writeBlankRecord));
		        Thread.sleep(2000);
			
			//Select Root
			resp = sendAPDU(new CommandAPDU(PayFlexConstants.selectRoot));
			Thread.sleep(2000);
			OCFDebug.debugln("PayFlexConstants.selectRoot");
			
			// Select DF
			resp = sendAPDU(new CommandAPDU(PayFlexConstants.selectDedicatedFile));
			Thread.sleep(2000);
			OCFDebug.debugln("PayFlexConstants.selectDedicatedFile");

			//Select UserFile
			resp = sendAPDU(new CommandAPDU(PayFlexConstants.selectUserFile));
			Thread.sleep(2000);
			OCFDebug.debugln("PayFlexConstants.selectUserFile");
			
			//Verify Manufacturer's Key for UF
			resp = sendAPDU(new CommandAPDU(verifyTransportKeyAPDU(transKey)));
			Thread.sleep(2000);
			OCFDebug.debugln("verifyTransportKeyAPDU(transKey)");

			//create/write blank 1st record
			resp = sendAPDU(new CommandAPDU(PayFlexConstants.writeBlankRecord));
			Thread.sleep(2000);
			OCFDebug.debugln("PayFlexConstants.writeBlankRecord");
			
			//Select Root
			resp = sendAPDU(new CommandAPDU(PayFlexConstants.selectRoot));
			Thread.sleep(2000);
			OCFDebug.debugln("PayFlexConstants.selectRoot");
			
			// Select DF
			resp = sendAPDU(new CommandAPDU(PayFlexConstants.selectDedicatedFile));
			Thread.sleep(2000);
			OCFDebug.debugln("PayFlexConstants.selectDedicatedFile");

			//Select UserFile
			resp = sendAPDU(new CommandAPDU(PayFlexConstants.selectUserFile));
			Thread.sleep(2000);
			OCFDebug.debugln("PayFlexConstants.selectUserFile");
			
			//Verify Manufacturer's Key for UF
			resp = sendAPDU(new CommandAPDU(verifyTransportKeyAPDU(transKey)));
			Thread.sleep(2000);
			OCFDebug.debugln("verifyTransportKeyAPDU(transKey)");
			
			//create/write blank 2nd record
			resp = sendAPDU(new CommandAPDU(PayFlexConstants.writeBlankRecord));
			Thread.sleep(2000);
			OCFDebug.debugln("PayFlexConstants.writeBlankRecord");
			
			//Select Root
			resp = sendAPDU(new CommandAPDU(PayFlexConstants.selectRoot));
			Thread.sleep(2000);
			OCFDebug.debugln("PayFlexConstants.selectRoot");
			
			// Select DF
			resp = sendAPDU(new CommandAPDU(PayFlexConstants.selectDedicatedFile));
			Thread.sleep(2000);
			OCFDebug.debugln("PayFlexConstants.selectDedicatedFile");

			//Verify Manufacturer's Key for DF
			resp = sendAPDU(new CommandAPDU(verifyTransportKeyAPDU(transKey)));
			Thread.sleep(2000);
			OCFDebug.debugln("verifyTransportKeyAPDU(transKey)");
			
			//create Pin File
			resp = sendAPDU(new CommandAPDU(PayFlexConstants.createPinFile));
			Thread.sleep(2000);
			OCFDebug.debugln("PayFlexConstants.createPinFile");
			
			//Select Root
			resp = sendAPDU(new CommandAPDU(PayFlexConstants.selectRoot));
			Thread.sleep(2000);
			OCFDebug.debugln("PayFlexConstants.selectRoot");
			
			// Select DF
			resp = sendAPDU(new CommandAPDU(PayFlexConstants.selectDedicatedFile));
			Thread.sleep(2000);
			OCFDebug.debugln("PayFlexConstants.selectDedicatedFile");

			//Select Pin file
			resp = sendAPDU(new CommandAPDU(PayFlexConstants.selectPinFile));
			Thread.sleep(2000);
			OCFDebug.debugln("PayFlexConstants.selectPinFile");
			
			//Verify Manufacturer's Key for DF
			resp = sendAPDU(new CommandAPDU(verifyTransportKeyAPDU(transKey)));
			Thread.sleep(2000);
			OCFDebug.debugln("verifyTransportKeyAPDU(transKey)");
			
			// write user's pin file
			resp = sendAPDU(new CommandAPDU(writePinFileAPDU(pinBytes)));
			Thread.sleep(2000);
			OCFDebug.debugln("writePinFileAPDU(pinBytes)");
			
			// Select Root
			resp = sendAPDU(new CommandAPDU(PayFlexConstants.selectRoot));
			Thread.sleep(2000);
			OCFDebug.debugln("PayFlexConstants.selectRoot");
			
			// Select Dedicated File
			resp = sendAPDU(new CommandAPDU(PayFlexConstants.selectDedicatedFile));
			Thread.sleep(2000);
			OCFDebug.debugln("PayFlexConstants.selectDedicatedFile");
			
			//Verify Manufacturer's Key for DF
			resp = sendAPDU(new CommandAPDU(verifyTransportKeyAPDU(transKey)));
			Thread.sleep(2000);
			OCFDebug.debugln("verifyTransportKeyAPDU(transKey)");

			//create password File
			resp = sendAPDU(new CommandAPDU(PayFlexConstants.createPasswordFile));
			Thread.sleep(2000);
			OCFDebug.debugln("PayFlexConstants.createPasswordFile");

			//Select Root
			resp = sendAPDU(new CommandAPDU(PayFlexConstants.selectRoot));
			Thread.sleep(2000);
			OCFDebug.debugln("PayFlexConstants.selectRoot");
			
			// Select DF
			resp = sendAPDU(new CommandAPDU(PayFlexConstants.selectDedicatedFile));
			Thread.sleep(2000);
			OCFDebug.debugln("PayFlexConstants.selectDedicatedFile");
			
			//Select Password file
			resp = sendAPDU(new CommandAPDU(PayFlexConstants.selectPasswordFile));
			Thread.sleep(2000);
			OCFDebug.debugln("PayFlexConstants.selectPasswordFile");
			
			//Verify Manufacturer's Key for PWF
			resp = sendAPDU(new CommandAPDU(verifyTransportKeyAPDU(transKey)));
			Thread.sleep(2000);
			OCFDebug.debugln("verifyTransportKeyAPDU(transKey)");

			//writePasswordFile System, users.
			resp = sendAPDU(new CommandAPDU(PayFlexConstants.writePasswordFile));
			Thread.sleep(2000);
			OCFDebug.debugln("PayFlexConstants.writePasswordFile");
		
		} catch (Exception e) {
			// sendAPDU keeps the status of the failing command in apdu_status
			throw new CardServiceException (" " + apdu_status);
		} finally {
			// Runs on success and failure alike, so the channel is released either way.
			releaseCardChannel();
		}

		// Reached only when all forty commands went through, so the method either returns true or
		// throws.
		return true;
	}
    

  /**
   * PayFlex cards hold files here, not applets, so listing is refused by always throwing.
   */
  public Vector
    listApplets()
    throws CardServiceException
  {
      throw new CardServiceException("service not supported");
  }

  public void
    loadApplet(Hashtable hash)
    throws CardServiceException
  {

    Hashtable result = new Hashtable();
    int status = 0;
    Object obj = null;

    // Each entry is cast to String, so a value of another type makes the cast throw
    // ClassCastException before any parsing.
    String str_aid  = (String) hash.get("PayFlex.aid");
    String str_pin = (String) hash.get("PayFlex.pin");
    String str_tk  = (String) hash.get("PayFlex.transportKey");

    try {
      OCFDebug.debugln("In PayFlex loadApplet. AID = "
		      + str_aid);

      OCFDebug.debugln("In PayFlex loadApplet. PIN = "
   		      + "****");

      OCFDebug.debugln("In PayFlex loadApplet. transportKey = "
		      + "****");

      // Each of the three parses has its own try block, so one bad entry does not affect the
      // others.
      aid = ServiceUtil.parseHexString(str_aid);

    } catch ( Exception e) {
      aid = null;
    }

    try {

      pin = ServiceUtil.parseHexString(str_pin);

    } catch ( Exception e) {
      pin = null;
    }

    try {

      transportKey = ServiceUtil.parseHexString(str_tk);

    } catch ( Exception e) {
      transportKey = PayFlexConstants.transportKey;
    }


    // Example: a 9-byte PIN gives "Invalid pin ****", while 8 bytes or fewer pass, even an empty
    // array. The check runs before any card access.
    if ( ( pin == null ) || ( pin.length > 8 ) )
      throw new CardServiceException("Invalid pin ****");

    // The AID must be exactly 8 bytes. Otherwise the else branch reports its length: a 7-byte AID
    // gives "Invalid AID Pin ****: AID Length 7", and an AID that failed to parse reports length
    // 0.
    if ( ( aid != null ) && ( aid.length == 8 ) ) {

      try {

	OCFDebug.debugln("About to setupCardletAdmin");

	setupCardletAdmin();

	ResponseAPDU resp = sendAPDU(new CommandAPDU(PayFlexConstants.selectRoot));

	if (resp.sw() != 0x9000 ) {

	  OCFDebug.debugln("Unable to Select Root");

	  result.put("error", "Unable to Select Root");
	  result.put("errorData", (Object) resp);
	}

	// Verifies the transport key at the root once before the full build starts.
	resp = sendAPDU(new CommandAPDU(verifyTransportKeyAPDU(transportKey)));

	if (resp.sw() != 0x9000 ) {

	  OCFDebug.debugln("Unable to Authenticate");

	  result.put("errorData", (Object) resp);
	}

	OCFDebug.debugln("About to createPayFlexFS");

	    // The channel is released here because createPayFlexFS allocates it again through
	    // setupCardletAdmin and releases it itself. A CardServiceRuntimeException from this
	    // release is recorded as "card removed", and the build still goes ahead.
	    try {
		// release cardchannel
		releaseCardChannel();
	    } catch (CardServiceRuntimeException e1) {
		result.put("error", "card removed");
	    }
	    
	createPayFlexFS( aid, pin, transportKey);

      } catch ( Exception e ) {

	// Every failure, including one from createPayFlexFS, is reported with its message under this
	// single exception type. A failure before createPayFlexFS still holds the channel.
	if (getCardChannel() != null)
	    releaseCardChannel();
	throw new CardServiceException( "Unable to load PayFlex card " +
					(e.getMessage()));

      } finally {
	  if (status != 0)
	      throw new CardServiceException("Unable to Load.");
      }

      result.put("OK", "File System Loaded.");


    } else {

      throw new CardServiceException("Invalid AID Pin ****" + (": AID Length " + (aid == null ? 0 : aid.length)));  
    }
  }

	/**
	 * Records the status word in apdu_status before checking it, so the status of whichever
	 * command failed can be reported later.
	 */
	private ResponseAPDU sendAPDU(CommandAPDU apdu)
	throws OpenCardException {
		ResponseAPDU resp = getCardChannel().sendCommandAPDU(apdu);
		apdu_status = resp.sw();
		OCFCardException.checkStatus(resp.sw());
		return resp;
	}

	/**
	 * Public variant for ISO command objects. It checks the status like the private overload but
	 * leaves apdu_status unchanged.
	 */
	public ResponseAPDU sendAPDU(ISOCommandAPDU apdu)
	throws OpenCardException {
		ResponseAPDU resp = 
			getCardChannel().sendCommandAPDU(apdu);
		OCFCardException.checkStatus(resp.sw());
		return resp;
	}

  /**
   * Never passes an exception on: any exception is printed and null is returned, so callers must
   * check for null. The channel is released afterwards in every case, so it must already be
   * allocated and cannot be reused after the call.
   */
  private ResponseAPDU 
    sendAPDU(byte[] apdu)
    throws CardTerminalException
  {

    ResponseAPDU rsp = null;

    try {
      
      rsp = sendAPDU(new CommandAPDU(apdu));
    } catch (Exception e) {

      e.printStackTrace();
      
    } finally {
	// release cardchannel
	releaseCardChannel();
    }

    return rsp;
    
  }

	public void setup() 
		throws CardServiceException, CardTerminalException
	{
	}
 
  /**
   * Allocates the channel and marks its state with PayFlexConstants.payflexAccessAID, comparing by
   * reference. Only the marker is set; no command is sent to the card. Callers must release the
   * channel when done.
   */
  private void
    setupCardletAdmin()
    throws
    CardServiceException,
    CardTerminalException 
  {

  	allocateCardChannel();
    CardChannel channel = getCardChannel();
    // If already selected, return
    if (channel.getState() == PayFlexConstants.payflexAccessAID) {
    	return;
    }

    // cardlet admin must be selected
    channel.setState(PayFlexConstants.payflexAccessAID);

  }
  
  /**
 *Not supported for PayFlex cards.
 *@param aid An appletID.
 *@exception CardServiceException Always thrown.
 *@see CardletAdminCardService#unloadAllApplets(byte[]) CardAdmin Service
 */

  public void
    unloadAllApplets(byte[] aid)
    throws CardServiceException
  {
    throw new CardServiceException("service not supported");
  }

  public void
    unloadApplet(byte[] aid, String cardlet)
    throws CardServiceException
  {
    throw new CardServiceException("service not supported");
  }

  
  /**
   * Writes the key after the 5 byte command header into a copy of
   * PayFlexConstants.verifyTransportKey. A key longer than the array minus 5 makes arraycopy throw.
   */
  private byte []
    verifyTransportKeyAPDU( byte [] transportKey )
  {
    // Cloning leaves the shared constant unchanged, so calls with different keys do not affect one
    // another.
    byte [] transKey = PayFlexConstants.verifyTransportKey.clone();
    System.arraycopy(transportKey, 0, transKey, 5, transportKey.length );
    return transKey;
  }
  
  /**
   * Like verifyTransportKeyAPDU, this fills a copy of PayFlexConstants.writePinFile, starting at
   * offset 6.
   */
  private byte []
    writePinFileAPDU( byte [] pin )
  {
    // Cloning leaves PayFlexConstants.writePinFile unchanged between calls. A PIN array too long
    // for the space after offset 6 makes arraycopy throw.
    byte [] pinFile = PayFlexConstants.writePinFile.clone();
    System.arraycopy(pin, 0, pinFile, 6, pin.length );
    return pinFile;
  }

  

}
