/*
 * Registers one SCMStc terminal with the registry, built from three arguments: name, type and
 * port. If fewer than three are given, all three fall back to defaults. Any type other than SCMStc
 * raises TerminalInitException.
 */
package com.sun.opencard.terminal.scm.SCMStc;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalFactory;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.TerminalInitException;

public class SCMStcCardTerminalFactory implements CardTerminalFactory {

	public SCMStcCardTerminalFactory()
	{
	}

	public void open()
	{
	}

	public void close()
	{
	}

	public void createCardTerminals(CardTerminalRegistry registry,
		String [] optArgs)
	throws CardTerminalException, TerminalInitException
	{
		// Only the count is checked, so one or two supplied arguments are discarded in favour of
		// the defaults.
		if (optArgs.length < 3) {
			optArgs = new String[3];
			optArgs[0] = "SCMStc";
			optArgs[1] = "SCMStc";
			optArgs[2] = "/dev/cua/a";
		}

		if (optArgs[1].equals("SCMStc")) {

			registry.add(new SCMStcCardTerminal(optArgs[0], optArgs[1],optArgs[2]));
		} else {
			throw new TerminalInitException("Type unknown: "+optArgs[1]);
		}
	}
}
