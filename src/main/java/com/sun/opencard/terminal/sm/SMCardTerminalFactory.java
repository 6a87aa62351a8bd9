/*
 * Builds card terminals from a configuration entry of name, type and port. It registers an
 * SM1CardTerminal when the type is SM or SM1, and rejects any other type, or fewer than three
 * parameters, with TerminalInitException.
 */
package com.sun.opencard.terminal.sm;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalFactory;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.TerminalInitException;

public class SMCardTerminalFactory implements CardTerminalFactory {

    public void open() {}


    public void close() {}


    public
    	void createCardTerminals(CardTerminalRegistry registry, String[] param)
    		throws CardTerminalException, TerminalInitException {
    			
    	if (param.length<3) throw new TerminalInitException("SMCardTerminalFactory needs 3 parameters");
    	String name = param[0], type = param[1], port = param[2];
    	// SM is an alias that becomes SM1, so the terminal always receives SM1 as its type;
    	// matching is case-sensitive.
    	if (type.equals("SM")) type = "SM1";
    	if (type.equals("SM1")) {
    		registry.add(new SM1CardTerminal(name, type, port));
    		return;
    	}
		throw new TerminalInitException("Type unknown: "+type);
	}
}
