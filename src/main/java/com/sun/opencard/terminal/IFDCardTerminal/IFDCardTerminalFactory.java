package com.sun.opencard.terminal.IFDCardTerminal;

import java.util.Hashtable;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalFactory;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.TerminalInitException;

/**
 * A factory class for creating the IFD card terminal.
 *
 * <code>IFDCardTerminalFactory</code> class implements the 
 * <code>CardTerminalFactory</code> interface.  The
 * <tt>createCardTerminals()</tt> method creates an IFD card terminal
 * and adds it to the card terminal registry.  IFD handlers serving
 * several readers are shared between the terminals they serve.
 *
 * @see opencard.core.terminal.CardTerminalFactory#createCardTerminals
 * @see opencard.core.terminal.CardTerminalFactory#open
 * @see opencard.core.terminal.CardTerminalFactory#close
 */
public class IFDCardTerminalFactory implements CardTerminalFactory
{
        /**
         * Maps an IFD handler library name to the native instance that still has unassigned reader
         * indices. Full instances are removed from the map.
         */
        Hashtable multiTerminalIFDHandlers = new Hashtable();
	/**
	 * Creates an instance of the <code>IFDCardTerminalFactory</code>
	 * class.
	 */
	public IFDCardTerminalFactory()
	{
	}

	/**
	 * This method is part of the <code>CardTerminalFactory</code>
	 * interface.  This function adds the card terminal to the list
	 * of registered card terminals in the <code>
	 * CardTerminalRegistry</code> object .
	 *
	 * @param registry Card terminal registry
	 * @param terminalInfo Name, type, address and IFD handler library name
	 */
	public void createCardTerminals( CardTerminalRegistry registry,
					    String[] terminalInfo )
	    throws CardTerminalException,
		   TerminalInitException
	{
                String nativeLibName;
			// The expected order is name, type, address and IFD handler library name.
			if (terminalInfo.length != 4)
			{
				throw new TerminalInitException(
					"IFDCardTerminalFactory: Invalid configuration parameters. Expecting 4 arguments, received " + terminalInfo.length
					+ " arguments");
			}
                    
                nativeLibName = terminalInfo[3];
                if( nativeLibName == null ) {
                    throw new TerminalInitException("IFDCardTerminalFactory: ifdHandler library name is missing");
                }
                IFDCardTerminalNative ifdNative = (IFDCardTerminalNative)multiTerminalIFDHandlers.get(nativeLibName);
                int readerIndex = 0;
                // A new instance is stored only if it can serve more readers. A handler that
                // serves one reader is never stored, so each terminal loads its own instance.
                if(ifdNative==null) {
                    ifdNative = new IFDCardTerminalNative(nativeLibName);
                    readerIndex = ifdNative.getNextReaderIndex();
                    if(!ifdNative.maxReaderServiced()) {
                        multiTerminalIFDHandlers.put(nativeLibName, ifdNative);
                    }
                }
                else {
                    readerIndex = ifdNative.getNextReaderIndex();
                    // A value of -1 means the stored instance has handed out all of its reader
                    // indices.
                    if(readerIndex < 0) {
                        // all readers of this handler are taken, load a new one
                        ifdNative = new IFDCardTerminalNative(nativeLibName);
                        readerIndex = ifdNative.getNextReaderIndex();
                        if(!ifdNative.maxReaderServiced())
                             multiTerminalIFDHandlers.put(nativeLibName, ifdNative);                         
                    }
                    else if(ifdNative.maxReaderServiced()) 
                    {
                        // For example, a handler with 2 readers: the first call gets index 0 and
                        // the instance is stored. The second call gets index 1, the instance is
                        // now full and is removed. A third call loads a new instance and gets
                        // index 0.
                        multiTerminalIFDHandlers.remove(nativeLibName);
                    }
                }

				IFDCardTerminal terminal	= new IFDCardTerminal(
					terminalInfo[0], /* name */
					terminalInfo[1], /* type */
					terminalInfo[2],  /* address */

                    ifdNative,  /* native library */
                    readerIndex /* reader index */
                    );
				registry.add(terminal);
	}

	/**
	 * Opens the IFD card terminal factory.
	 */
	public void open()
	{
	}

	/**
	 * Closes the IFD card terminal factory.
	 */
	public void close()
	{
	}
}
