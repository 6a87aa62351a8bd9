/*
 * Binds to one IFD handler library through the IFDNative JNI library and forwards card operations
 * to it, tagged with the library index that nativeInit returned. Reader indices of that handler
 * are handed out in order by getNextReaderIndex under a lock. A reader's channel must be created
 * by IFDHCreateChannel before verifyState lets any other call for it through, and IFDHCloseChannel
 * marks the reader disconnected again, so later calls fail until the channel is recreated.
 */
package com.sun.opencard.terminal.IFDCardTerminal;

import java.util.Properties;

import opencard.core.terminal.CardTerminalException;
import opencard.core.util.Tracer;

class IFDCardTerminalNative
{
    /**
     * Action codes passed to nativeIFDHPowerICC to power up, power down or reset a card.
     */
    static final int POWER_UP   = 0;
    static final int POWER_DOWN = 1;
    static final int RESET      = 2;
    /**
     * Per reader, true from IFDHCreateChannel until IFDHCloseChannel; verifyState requires it.
     */
    private boolean readerConnected[];

    private native byte[] nativeIFDHPowerICC(int libIndex, int readerIndex, int slot, int action);
    private native boolean nativeIFDHICCPresence(int libIndex, int readerIndex, int slot);
    private native Properties nativeIFDHGetCapabilities(int libIndex, int readerIndex);
    private native byte[] nativeIFDHTransmitICC(int libIndex, int readerIndex, int slotIndex, byte[] cmd_buffer);
    private native boolean nativeIFDHCreateChannel(int libIndex, int readerIndex, String address);
    private native boolean nativeIFDHCloseChannel(int libIndex, int readerIndex);
    private native int nativeInit(String nativeLibraryName);
    private native int getNumSupportedReaders(int libIndex);
    private boolean nativeLibLoaded = false;
    private int numTerminalSupported = 0;
    /**
     * Count of reader indices already handed out; read and updated only under
     * terminalServedCounterLock.
     */
    private int numTerminalServed = 0;                
    private Object terminalServedCounterLock = new Object();
    private Tracer tracer = new Tracer(IFDCardTerminalNative.class);
    private int libIndex;

    IFDCardTerminalNative(String nativeLibraryName) throws CardTerminalException
    {
        try
        {
            tracer.debug("Constructor","Going to load native library");
            // The JNI glue is loaded before the handler name is checked; the handler named by
            // nativeLibraryName is then passed to nativeInit.
            System.loadLibrary("IFDNative");
            nativeLibLoaded = true;
            tracer.debug("Constructor","Successful loaded native library");
        }
        catch (Exception e)
        {
            tracer.debug("Constructor","Failed to load native library" + e);
            throw new CardTerminalException("Failed to load native library");
        }
	catch(UnsatisfiedLinkError e)
        {
            tracer.debug("Constructor","Failed to load native library" + e);
            throw new CardTerminalException("Failed to load native library");
        }
            
	// nativeLibraryName shall not be null 
	if(nativeLibraryName == null)
	{            
            tracer.debug("Constructor","IFDH library name is null");
            throw new CardTerminalException("Invalid IFD handler library name");
        }
        tracer.debug("Constructor","IFD library Name = " + nativeLibraryName);
        libIndex = nativeInit(nativeLibraryName);
        // A negative index means the handler failed to initialize, and no terminal can use this
        // object.
        if(libIndex < 0)
            throw new CardTerminalException("Failed to initialize native library");
            
        numTerminalSupported =  getNumSupportedReaders(libIndex);
        
        // A handler reporting zero or fewer readers is treated as serving one.
        if(numTerminalSupported < 1)
            numTerminalSupported = 1;

        readerConnected = new boolean[numTerminalSupported];
        for(int i = 0; i < numTerminalSupported; i++) {            
            readerConnected[i] = false;
        }
        tracer.debug("Constructor","Done with nativeInit()");

            
    }

    byte[] IFDHPowerICC(int readerIndex, int slot, int action) throws CardTerminalException
    {
        verifyState(readerIndex);
        return nativeIFDHPowerICC(libIndex, readerIndex, slot, action);
    }

    boolean IFDHICCPresence(int readerIndex, int card_index) throws CardTerminalException
    {
        verifyState(readerIndex);
        return nativeIFDHICCPresence(libIndex, readerIndex, card_index);
    }

    Properties IFDHGetCapabilities(int readerIndex) throws CardTerminalException
    {
        verifyState(readerIndex);
        return nativeIFDHGetCapabilities(libIndex, readerIndex);
    }

    byte[] IFDHTransmitICC(int readerIndex, int card_index, byte[] cmd_buffer) throws CardTerminalException
    {
        verifyState(readerIndex);
        return nativeIFDHTransmitICC(libIndex, readerIndex, card_index, cmd_buffer);
    }

    boolean IFDHCreateChannel(int readerIndex, String address) throws CardTerminalException
    {
        // verifyState cannot be used here because it rejects readers whose channel is not yet
        // connected, which is always the case before this call.
        if(!(nativeLibLoaded && (readerIndex >= 0) && (readerIndex < numTerminalSupported)))
            throw new CardTerminalException();
        boolean result = nativeIFDHCreateChannel(libIndex, readerIndex, address);
        readerConnected[readerIndex] = true;            
        return result;
    }

    boolean IFDHCloseChannel(int readerIndex) throws CardTerminalException
    {
        verifyState(readerIndex);
        boolean result = nativeIFDHCloseChannel(libIndex, readerIndex);
        readerConnected[readerIndex] = false;
        return result;
    }
    
      /**
       * True once every supported reader index has been handed out. Example: with 2 supported
       * readers this becomes true after the second getNextReaderIndex call.
       */
      boolean maxReaderServiced() {
      		boolean result = false;
			synchronized(terminalServedCounterLock) {
				if(numTerminalServed == numTerminalSupported) {
					result = true;
				}
			}
			return result;
      }
      /**
       * Returns indices in order and -1 once all are taken; with 2 supported readers, three calls
       * return 0, 1 and -1.
       */
      int getNextReaderIndex() {
      	if(maxReaderServiced()) return -1;
      		int readerIndex = 0;
			synchronized(terminalServedCounterLock) {
				readerIndex = numTerminalServed;
              	numTerminalServed++;
			}
			return readerIndex;
      }
	
      int getNumSlots(int readerIndex) throws CardTerminalException {
      		verifyState(readerIndex);

		// Calls the native method directly because verifyState has already run above.
		Properties props = nativeIFDHGetCapabilities(libIndex, readerIndex);

		if(props == null) {
			return 1;
		} else {
			// Example: a handler reporting slots as "2" gives 2, while a missing entry gives 1.
			return Integer.parseInt(props.getProperty("slots", "1"));
		}
      }

    /**
     * The range check comes before the connection check so an out-of-range index fails before it
     * would index readerConnected.
     */
    private void verifyState(int readerIndex) throws CardTerminalException
    {
        if(!nativeLibLoaded)
            throw new CardTerminalException("Error: JNI library not loaded!");
        if(libIndex < 0)
            throw new CardTerminalException("Error: JNI library not correctly initialized!");
        if((readerIndex < 0) || (readerIndex >= numTerminalSupported)){
            throw new CardTerminalException("Error: Invalid terminal index");
        }
        if(!readerConnected[readerIndex]) {
            throw new CardTerminalException("Error: reader not connected");
        }
        
    }
}
