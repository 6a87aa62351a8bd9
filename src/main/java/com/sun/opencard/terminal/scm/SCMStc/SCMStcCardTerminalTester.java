/*
 * Exercises the SCMStc terminal from the command line. It opens slot 0 and resets the card, and
 * for mode "set" sends one APDU written as a hex string. It then waits for the card to be removed
 * and reinserted before closing. setMessage turns hex pairs into bytes and hands the command to
 * sendCommand, which prints the card's reply.
 */
package com.sun.opencard.terminal.scm.SCMStc;

import java.math.BigInteger;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.terminal.SlotChannel;

/**
 * The SCMStcCardTerminalTester implements some quick tests of the SCMStcCardTerminal class. It is
 * suggested to write your own tester class to carry out your SCMStcCardTerminal tests.
 * 
 */
public class SCMStcCardTerminalTester {
	public static SCMStcCardTerminal terminal = null;
	public static SlotChannel channel = null;
	public static boolean CardState = false;

	static void debug(String msg) {
		System.out.println("SCMStcCardTerminalTester : " + msg);
	}

	public static void main(String[] argv) {
		debug("running");
		// With no mode argument the method returns before anything is opened.
		if (argv.length <= 0)
			return;

		// initialize the SCMStcCardTerminal
		try {

			terminal = new SCMStcCardTerminal("SCMStc", "SCMStc", "");

			terminal.open();

			channel = ((CardTerminal) terminal)
					.openSlotChannel(0);
			
			channel.reset(0);
			
		} catch (Exception e) {
			// Any failure while opening or resetting ends the process with status 1.
			e.printStackTrace();
			System.exit(1);
		}

		String mode = argv[0];

		try {
			if (mode.equals("set")) {
				String message = "<default>";
				if (argv.length > 1)
					message = argv[1];
				setMessage(message);
			} else {
				debug("invalid arguments");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {

			debug("   EXTRACT the card");
			// Both loops spin without sleeping, polling isCardPresent until the card is pulled out
			// and then put back.
			while (terminal.isCardPresent(0)) {
			}
			debug("   INSERT the card");
			while (!terminal.isCardPresent(0)) {
			}

			channel.close();
			terminal.close();

		} catch (Exception e) {
			e.printStackTrace();

			System.exit(1);
		}

	}

	public static ResponseAPDU sendCommand(CommandAPDU capdu) throws Exception {
		ResponseAPDU resp = channel.sendAPDU(capdu);

		debug("The response from the card :\n" + resp);
		return resp;
	}

	public static ResponseAPDU setMessage(String message) throws Exception {

		int len = message.length();
		byte buffer[] = null;

		if (message.equals("")) {
			debug("\n Invalid Command : Empty");
			return null;
		}

		// Each byte takes two hex digits, so "00A4" has length 4 and gives 2 bytes, 0x00 and 0xA4.
		if (len % 2 != 0) {
			debug("\n Invalid Command Length");
			return null;
		}

		len = len / 2;

		buffer = new byte[len];

		for (int i = 0; i < len; i++)
			stringtoBytes(message.substring(2 * i, 2 * i + 2), buffer, i);

		CommandAPDU command = new CommandAPDU(buffer, len);

		return sendCommand(command);
	}

	private static void stringtoBytes(String message, byte[] buffer, int index) {
		// A pair that is not valid hex makes BigInteger throw, and main catches and prints that
		// exception.
		buffer[index] = (byte) (new BigInteger(message, 16).intValue());
	}

}
