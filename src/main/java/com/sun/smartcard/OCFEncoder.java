package com.sun.smartcard;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Vector;

/*+
 * This class does not need to be used directly. This utility class is used to encode 
 * parameters for gold card calls. Each individual value of the parameter is encoded separately into
 * a string.
 *
*/
public class OCFEncoder {

	/**
	 * The value goes through String.valueOf and the default charset; for example, Long 42 encodes
	 * the text "42". The encoder's output lines are joined with the newlines removed, because a
	 * newline would split the value across reply lines.
	 */
	public static String base64EncodeParam(Object data) throws IOException {
		String buff = Base64.getEncoder().encodeToString(String.valueOf(data).getBytes()) + "\n";
		String chunk="";
		String encodedString="";
		int start=0, last=0;
		last= buff.indexOf((int)'\n', start);
		while (last!=-1) {
			chunk = buff.substring(start, last);
			encodedString+= chunk;
			start=last+1;
			last = buff.indexOf((int)'\n', start);

		}
		return encodedString;
	}
	
	
	/** This method formats the parameters into one string to be passed to the server for the call.
	*   The list of parameters contained in the vector are combined into one string, 
	*	with the parameters separated by &. 
	*   @param list Vector  List of different parameter values to be encoded.
	*   @return String containing all the encoded parameters.
	*/
	protected static String encode(Vector list) 
		throws SmartcardUnknownObjectException, SmartcardException {
		// Each entry becomes type=base64 and entries are joined with '&'. For example, [Long 7,
		// "a"] gives "long=<b64 of 7>&String=<b64 of a>".
		String input = null;
		String result = null;
		int size = list.size();
		for (int i=0; i<size; i++) {
			Object v = list.elementAt(i);
			String type = null;
			// A null entry is encoded as the String "null", which the daemon receives the same way
			// as the literal text "null".
			if (v == null) { type = "java.lang.String"; }
			else {  type = v.getClass().getName(); }
			try {
				if (type.equalsIgnoreCase("java.lang.String")) { 
					input = encodeString((String)v);
				} else if (type.equalsIgnoreCase("java.lang.Integer")) {
					input = encodeInt(((Integer) v).intValue());
				} else if (type.equalsIgnoreCase("java.lang.Long")) {
					input = encodeLong(((Long)v).longValue());
				} else if (type.equalsIgnoreCase("java.lang.Float")) {
					input = encodeFloat(((Float)v).floatValue());
				} else if (type.equalsIgnoreCase("[B")) {
					input = encodeByteArray(v);
				} else if (type.equalsIgnoreCase("java.util.Hashtable")) {
					input = encodeHashtable((Hashtable)v);
				} else {
					// Only the types listed above are accepted; anything else throws before any
					// request is sent.
					throw new SmartcardUnknownObjectException(type);
				}	
			} catch (java.io.IOException ioe) {
				throw new SmartcardException(ioe.getMessage());
			}
			if (result == null) result = new String(input);
			else
				result = result.concat("&"+input);
		}
		// An empty vector returns null, not an empty string.
		return (result);
    } 

	private static String encodeByteArray(Object v) 
		throws IOException {
		// The bytes pass through a String in the default charset before encoding, so byte values
		// not representable in that charset may change.
		return (new String("[B=" + base64EncodeParam(new String((byte [])v))));
	}

	
	private static String encodeFloat(float v) 
		throws IOException {
		return (new String("float=" + base64EncodeParam(new Float(v))));
	}

	private static String encodeHashtable(Hashtable v)
		throws IOException 
	{
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			ObjectOutputStream o = new ObjectOutputStream(b);
			o.writeObject(v);
		// The Hashtable is sent as Java-serialized bytes under the same "[B" tag used for byte
		// arrays.
		return (new String("[B=" + base64EncodeParam(new String(b.toByteArray()))));
	}


	private static String encodeInt(int v) 
		throws IOException {
		return (new String("int=" + base64EncodeParam(new Integer(v))));
	}

	private static String encodeLong(long v) 
		throws IOException {
		return (new String("long=" + base64EncodeParam(new Long(v))));
	}
			
	private static String encodeString(String v) throws IOException {
		if (v==null) { 
			return (new String("String=" + base64EncodeParam("null")));
		} else {
			return (new String("String=" + base64EncodeParam(v)));
		}
	}	
}
