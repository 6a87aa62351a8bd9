package com.sun.smartcard;

import java.io.IOException;
import java.util.Base64;
import java.util.StringTokenizer;
import java.util.Vector;

/** This class does not need to be used directly. 
 *  <p>
 *  This utility class is used to decode the returned parameters in smartcard calls. 
 * SmartCard calls to the OCF server return a string 
 * containing base64 encoded parameter values and a status. All data types are converted into strings and other  
 * complex Java data types that are passed as arguments are encoded by
 * <B>OCFEncoder</B>. The returned parameters are encoded and returned in data 
 * strings by the smartcard daemon. This class decodes these parameters. Successful 
 * calls are decoded into parameters and failed calls into SmartCardExceptions. 
 
 */
public class OCFDecoder {

	/**
	 * The first reply line must start with this exact prefix, including the lowercase "s";
	 * otherwise decode throws SmartcardUnknownStatusException.
	 */
	private static final String OCFStatusAttribute = "OCFstatus=";
	private static final String OCF_Success = OCFStatusAttribute + "OCF_Success";
	private static final String OCFAuth_Success = OCFStatusAttribute + "OCFAuth_Success";
	private static final String OCF_Exception = OCFStatusAttribute + "OCF_Exception";

	private final String OCF_InvalidClientHandle = "OCF_InvalidClientHandle";
	private final String OCF_InvalidCardHandle = "OCF_InvalidCardHandle";
	private final String OCFAuth_Failed = "OCFAuth_Failed";
	private final String OCF_AuthOp = "OCF_AuthOp";
	private final String OCF_InvalidPin = "OCF_InvalidPin";
	private final String OCF_InvalidPassword = "OCF_InvalidPassword";
	private final String OCF_UnsupportedAuthMech = "OCF_UnsupportedAuthMech";


	public static String base64DecodeParam(String d) throws IOException {
		Base64.Decoder decode = Base64.getMimeDecoder();
		return new String(decode.decode(d));
	}

  	/**
   	  *  This method formats the parameter string by decoding each individual parameter value and preparing
      *  it for retrieval by the application.
      *  The status contained in the parameter string is used to construct a corresponding SmarcardException.
	  *  The returned vector is used to retrieve parameter values. The different parameter values in the vector
	  *  are in the same sequence as they appear in the parameter string.
      *  @param param Formatted parameters returned from OCF server that are to be decoded.
	  *  @return Vector holding a list of decoded parameters.
	  *  @exception com.sun.smartcard.SmartcardException Thrown if a non-success status is returned.
    */ 
	protected static Vector decode(String param) throws SmartcardException {
		// A reply is split into lines on newlines. The first line is the status, and each later
		// line is type=base64value. Values keep their reply order.
		Vector list = null;
    	StringTokenizer params = new StringTokenizer(param, "\n"); 
		String status = null;
		if (params.hasMoreTokens()) {
    	    status = params.nextToken();
			if (!status.startsWith(OCFStatusAttribute)) throw new SmartcardUnknownStatusException(status);
			// For an exception status, the next line is split on '='. Only the second piece
			// becomes the message, so "msg=a=b" gives "a". If there is no second line, the message
			// is "No message".
			if (status.equalsIgnoreCase(OCF_Exception)) {
				String message = "No message";
				if (params.hasMoreElements()) {
					String exstring = params.nextToken();
					StringTokenizer exs = new StringTokenizer(exstring, "=");
					if (exs.hasMoreTokens()) { exs.nextToken(); }
					if (exs.hasMoreTokens()) { message = exs.nextToken(); }
				}
				throw new SmartcardException(message);
			} else if (status.equals(OCF_Success) || status.equals(OCFAuth_Success)) {
				// do nothing
			} else { list = decodeError(status); }
		}
		
		// A value line with no '=' gives an index of -1, and substring then throws a runtime
		// exception.
		while (params.hasMoreTokens()){
    	    String tok = params.nextToken();
			int equalsigndx = tok.indexOf("=");
			String type = tok.substring(0, equalsigndx);
			String val = tok.substring(equalsigndx+1, tok.length());
			Object result = null;
			try {
				// Tags are matched case-insensitively. Handles and "uid" become Long, "slotid"
				// becomes Integer, "list" becomes a Vector of Strings, and "signedData" stays as
				// raw bytes.
				if (type.equalsIgnoreCase("int") || type.equalsIgnoreCase("slotid")) {
					result = decodeInt(val);
				} else if (type.equalsIgnoreCase("long") || type.equalsIgnoreCase("clienthandle") ||
						type.equalsIgnoreCase("cardhandle")) {
					result = decodeLong(val); 
				} else if (type.equalsIgnoreCase("String") || type.equalsIgnoreCase("value") ||
						type.equalsIgnoreCase("uitag") || type.equalsIgnoreCase("password") || 
						type.equalsIgnoreCase("cardname") || type.equalsIgnoreCase("readername") ||
						type.equalsIgnoreCase("username")) {
					result = decodeString(val);
				} else if (type.equalsIgnoreCase("list")) {
					result = decodeVector(val);
				} else if (type.equalsIgnoreCase("uid")) {
					result = decodeLong(val);
				} else if (type.equalsIgnoreCase("signedData")) {
					result = decodeBytes(val); 
				} else {
					throw new SmartcardUnknownObjectException(type);
				}
			} catch (java.io.IOException ioe) {
				throw new SmartcardException(ioe.getMessage());
			}
			// The list is created lazily, so a reply with only a success status returns null. This
			// is why callers test for null.
			if (list == null) {
				list  = new Vector();
			}
			list.add(result);
	    }
		return list;
	}

	protected static byte [] decodeBytes(String param) throws IOException {
		Base64.Decoder decode = Base64.getMimeDecoder();
		return decode.decode(param);
	} 
	
	/**
	 * This method always throws, so it never returns a list. The text after the prefix is mapped
	 * to an exception class; for example, "OCF_CardLocked" becomes
	 * com.sun.smartcard.SmartcardCardLockedException, created through its no-arg constructor.
	 */
	protected static Vector decodeError(String param) throws SmartcardException{
		param = param.substring(OCFStatusAttribute.length(), param.length());
		Vector list = null;
		SmartcardException e = null;
		if (param.startsWith("OCF_")) {
			String sname = new String("com.sun.smartcard.Smartcard" + 
				param.substring(4)+"Exception");
			try { e = (SmartcardException) Class.forName(sname).newInstance(); }
			catch (Exception ne) {
				ne.printStackTrace();
				// A missing or non-instantiable class becomes SmartcardUnknownException carrying
				// the status text.
				throw new SmartcardUnknownException(param);
			}
			throw e;
		} else {
			throw new SmartcardException(param);
		}
	} 


	/**
	 * The decoded text is parsed as a decimal. Non-numeric text throws NumberFormatException,
	 * which the IOException handler in decode does not catch.
	 */
	protected static Integer decodeInt(String param) throws IOException {
		String result = null;
		result = base64DecodeParam(param);
		return new Integer(result);
	}

	protected static Long decodeLong(String param) throws IOException {
		String result = null;
		result = base64DecodeParam(param);
		return new Long(result);
	}

	protected static String decodeString(String param) throws IOException {
		return new String(base64DecodeParam(param));
	}
	
	/**
	 * The payload is one base64 string of space-separated tokens, so an entry that contains a
	 * space arrives as several entries.
	 */
	protected static Vector decodeVector(String param) throws IOException {
		Vector v = new Vector();
		String str = base64DecodeParam(param);
		StringTokenizer st = new StringTokenizer(str, " ");
		while (st.hasMoreTokens()) {
			v.add(st.nextToken());
		}
		return v;
	}
		
}
