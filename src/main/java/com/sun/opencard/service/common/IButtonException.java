/*
 * Carries an iButton status word and maps status words and error bytes to readable text, using
 * OCFCardException's generic text for codes it does not list.
 */
package com.sun.opencard.service.common;

import opencard.core.OpenCardException;

/**
 * Exception carrying an iButton status word, with helpers that describe
 * iButton status words and error bytes.
 */

public class IButtonException extends OpenCardException {

    public int status;



    /**
     * The message begins with the status in hex, so 0x6982 with "load" gives "6982 load".
     */
    public IButtonException(int status, String msg) {
        super(Integer.toHexString(status) + " " + msg);
        this.status = status;
    }
    public static String IbuttonErrorString(int status)
    {
	String basicMsg = OCFCardException.errorString(status);
	// Splits the status word into a high and a low byte, so 0x6982 gives 0x69 and 0x82, which is
	// "Invalid Signature".
	int status1 = status >> 8;
	int status2 = status & 0x000000FF;
	switch (status1)	{
	    case 0x90:
		switch (status2) {
		case 0x00:
		    return "Success";
		}
		break;
	    case 0x63:
		switch (status2) {
		case 0x01:
		    return "Success Packet";
		}
		break;
	    // Any low byte under 0x6f gives the same text.
	    case 0x6f:
		return "Uncaught Exception";
	    case 0x69:
		switch (status2) {
		case 0x00:
		    return "command not allowed";
		case 0x82:
		    return "Invalid Signature";
		case 0x01:
		    return "Invalid AID Length";
		case 0x02:
		    return "Invalid API version";
		case 0x03:
		    return "Invalid Password";
		case 0x04:
		    return "Invalid Signature length";
		case 0x05:
		    return "Hash Corruption";
		case 0x06:
		    return "Hash Failure";
		default:
		    return basicMsg;
		}
	    case 0x64:
		switch (status2)	{
		case 0x00:
		    return "Insufficient Memory";
		}
		break;

	    case 0x6a:
		switch (status2) {
		case 0x82:
		    return "Unable to select Applet";
		case 0x84:
		    return "Class Length overrun";
		case 0x86:
		    return "Invalid Loader command";
		case 0x87:
		    return "Invalid/Incomplete packet";	
		}
	    // A 0x6a status with an unlisted low byte falls through to here and ends with the generic
	    // text.
	    default:
		break;
	    }
	return basicMsg;
    }

    public static String errorByte(byte[] response2)
    {
	// Only the first byte is read; an empty array throws.
	switch (response2[0])	{ 
	case 0x61:
	    return "Stack Overflow Error";
	case 0x62:
	    return "Out of Memory Error";
	case 0x63:
	    return "Unknown Error";
	case 0x64:
	    return "Internal Error";
	case 0x65:
	    return "Illegal Access Error";
	default:
	    return "unknown error";
	    
	}
    }
    public static String errorString(int status) {
	return IbuttonErrorString(status);
    }
}
