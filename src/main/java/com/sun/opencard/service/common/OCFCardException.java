/*
 * Maps ISO 7816 status words to readable messages and raises them as exceptions. errorString
 * splits the word into SW1 and SW2 and returns null only for SW1 0x90. checkStatus throws an
 * OCFCardException for any non-null message. So every other status word becomes an exception,
 * including unlisted ones that fall back to "unknown error".
 */
package com.sun.opencard.service.common;

import opencard.core.OpenCardException;

public class OCFCardException extends OpenCardException {
	/**
	 * Raw status word, kept so callers can branch on the code instead of parsing the message.
	 */
	public int status;

	public OCFCardException(int statusWord, String message) {
		// The message is the status word in lowercase hex, a space, then the text. For example,
		// 0x6982 gives "6982 security status not satisfied".
		super((new StringBuffer(String.valueOf(Integer.toHexString(statusWord)))).append(" ").append(message).toString());
		status = statusWord;
	}

	public static void checkStatus(int statusWord) throws OCFCardException {
		String message = errorString(statusWord);
		if (message != null)
			throw new OCFCardException(statusWord, message);
		else
			return;
	}

	public static String errorString(int statusWord) {
		// SW1 is the high byte and SW2 the low byte. For example, 0x6A82 gives 106 and 130, which
		// maps to "file not found".
		int sw1 = statusWord >> 8;
		int sw2 = statusWord & 0xff;
		switch (sw1) {
		default:
			break;

		case 97:
			return (new StringBuffer("unexpected data bytes available ")).append(sw2).toString();

		case 98:
			switch (sw2) {
			default:
				break;

			case 0:
				return "non-volatile memory unchanged";

			case 129:
				return "returned data may be corrupt";

			case 130:
				return "end of file/record reached";

			case 131:
				return "selected file invalidated";

			case 132:
				return "FCI not formatted correctly";
			}
			break;

		case 99:
			if (sw2 == 0)
				return "non-volatile memory changed";
			if (sw2 == 129)
				return "file filled up by last write";
			// 0x63Cx reports a counter in the low nibble; for example, 0x63C2 gives "counter 2".
			if ((sw2 & 0xf0) == 192)
				return (new StringBuffer("counter ")).append(sw2 & 0xf).toString();
			break;

		case 100:
			return "non-volatile memory unchanged";

		case 101:
			switch (sw2) {
			default:
				break;

			case 0:
				return "non-volatile memory changed";

			case 129:
				return "memory failure";
			}
			break;

		case 103:
			return "wrong length";

		case 104:
			switch (sw2) {
			default:
				break;

			case 0:
				return "unsupported CLA";

			case 129:
				return "logical channel not supported";

			case 130:
				return "secure messaging not supported";
			}
			break;

		// No default here: an unlisted SW2 leaves the switch and ends at "unknown error".
		case 105:
			switch (sw2) {

			case 0:
				return "command not allowed";

			case 129:
				return "command incompatible with file system";

			case 130:
				return "security status not satisfied";

			case 131:
				return "authentication method blocked";

			case 132:
				return "referenced data invalid";

			case 133:
				return "conditions of use not satisfied";

			case 134:
				return "command not allowed - no current EF";

			case 135:
				return "SM data objects missing";

			case 136:
				return "SM data objects incorrect";
			}
			break;

		case 106:
			switch (sw2) {
			default:
				break;

			case 0:
				return "wrong parameters P1-P2";

			case 128:
				return "incorrect parameters in data field";

			case 129:
				return "function not supported";

			case 130:
				return "file not found";

			case 131:
				return "record not found";

			case 132:
				return "not enough memory for file";

			case 133:
				return "LC inconsistent with TLV";

			case 134:
				return "incorrect parameters P1-P2";

			case 135:
				return "LC inconsistent with P1-P2";

			case 136:
				return "referenced data not found";
			}
			break;

		case 107:
			return "wrong parameters P1-P2";

		case 108:
			return (new StringBuffer("length expected ")).append(sw2).toString();

		case 109:
			return (new StringBuffer("unsupported INS ")).append(sw2).toString();

		case 110:
			return (new StringBuffer("unsupported CLA ")).append(sw2).toString();

		case 111:
			return "no diagnostic available. Possible Wrong Pin ";

		// Any 0x90xx word counts as success, not only 0x9000.
		case 144:
			return null;

		// 0x91xx codes are specific to this card. An unlisted SW2 returns a message rather than
		// "unknown error".
		case 145:
			switch (sw2) {
			case 1:
				return "Invalidate User Pin";
			case 2:
				return "Invalidate Issuer Pin";
			case 3:
				return "Bad INS sequence";
			case 4:
				return "Card is blocked. Validate your Pin";
			case 5:
				return "User Password is not set";
			case 8:
				return "User Info does not exist";
			case 9:
				return "Wrong alias";
			case 16:
				return "Private key not set yet";
			default:
				return (new StringBuffer("unexpected data bytes available ")).append(sw2).toString();
			}
		}
		return "unknown error";
	}
}
