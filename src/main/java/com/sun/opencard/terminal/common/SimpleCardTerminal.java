package com.sun.opencard.terminal.common;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

import opencard.core.terminal.CardID;
import opencard.core.terminal.CardNotPresentException;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.CommunicationErrorException;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.terminal.TerminalInitException;


/**
 * This abstract class encapsulates functionality needed to implement
 * card reader drivers connected to generic serial ports.
 *
 */
public abstract class SimpleCardTerminal extends CardTerminal {


    public int OPEN_TIMEOUT = 5;	// time to get serial device, in ms.

    // driver state
    /** the serial port device */
    public SerialPort port;
    /** device input */
    public CommInputStream in;
    /** device output */
    public CommOutputStream out;
    /** current baud rate being used */
    public int baud;
    /** direct or inverted T=0 I/O conventions */
    public boolean inverseConvention = true;
    /** per-character timeouts, in milliseconds */
    public int readTimeout;
    /** extra guardtime determined at ATR, in microseconds */
    public int extraGuardtime;
    /** cached cardID for presence */
    public CardID cardId;
    /** T=0 protocol driver */
    public T0Protocol protocol;


    /**
     * creates a reader with a single slot; the serial port
     * is acquired by open ().
     */
    public SimpleCardTerminal(String n, String t, String f)
	throws CardTerminalException
    {
	super (n, t, f);
	addSlots (1);
    }

    /**
     * Spins wait for the specified number of microseconds; use sparingly!
     */
    public static void busywait (int usec) {
	// Scales the calibration from the static block. busyReps carries a 10% margin over the
	// measured loop count.
	int reps = (int) ((usec * (long) busyReps) / busyUsec);

	while (--reps >= 0)
	    ;
    }
    /**
     * These are initialized before the static block below runs, because static initializers run in
     * textual order. The calibration relies on busyReps starting at 1000000.
     */
    private static long	busyUsec = 0;
    private static long	busyReps = 1000000;



    /**
     * Closes reader, including its communication and resets its
     * presence state.
     */
    public void close () throws CardTerminalException {
	cardId = null;
	in = null;
	out = null;

	if (port != null) {
	    ((CommPort)port).close ();
	    port = null;
	}
    }

    public int etusToMicros (int etu)
    {
	// Rounds up, treating one etu as one serial bit. Example: 1 etu at 9600 baud is 104.17 µs,
	// giving 105 µs. The long cast avoids overflow.
	return (int) ((etu * (long) 1000000 + baud - 1) / baud);
    }

    public CardID getCardID(int slotNum) throws CardTerminalException {
	return getCardID(slotNum, -1);
    }
    
    public CardID getCardID(int slotNum, int state) throws CardTerminalException {
	// Cached until close() clears it, so the card is reset only on the first call after opening.
	if (cardId == null)
	    cardId = internalReset(slotNum, state);
	
	return cardId;
    }

    public abstract int getInitialBaud ();

    synchronized public CardID internalReset(int slotNum, int state)
	throws CardTerminalException {

	if (!isCardPresent(slotNum))
	    throw new CardNotPresentException(null, this, null);

	byte atr [] = null;

	try {
	    atr = resetCard (slotNum, state);
	    if (atr == null) {
		// Retries once with the other convention. The flipped setting stays in effect even if the
		// second attempt also fails.
		setInverseConvention (!(inverseConvention));
		atr = resetCard (slotNum, state);
	    }
	} catch (IOException e) { }

	if (atr == null)
	    throw new CommunicationErrorException("card could not be reset");
	return new CardID(getSlot(slotNum), atr);
    }

  
    protected ResponseAPDU internalSendAPDU(int slotNum, CommandAPDU apdu, int state)
	throws CardTerminalException
    {
	if (slotNum != 0)
	    throw new CardTerminalException ("invalid slot");

	Exception	error = null;
	byte		temp [] = null;

	try {
	    // Drains stale bytes so they cannot be taken as part of the response.
	    while (in.available () > 0)
		in.skip (in.available ());
	} catch (IOException e) { /* ignore */ }

	temp = protocol.exchangeData (apdu.getBuffer (), apdu.getLength ());
	return new ResponseAPDU (temp);
    }

    /**
     * Prepare to communicate with a card.
     * This must be in a state where an APDU may be sent,
     * and reset option used.
     */
    public void open () throws CardTerminalException {
	// Calling open again while the port is held does nothing.
	if (port != null)
	    return;
	try {
	    port = (SerialPort)
		CommPortIdentifier.getPortIdentifier (address).open (name, OPEN_TIMEOUT);
	    port.setFlowControlMode (SerialPort.FLOWCONTROL_NONE);

	    ((CommPort)port).enableReceiveThreshold (100000);

	    this.in = new CommInputStream (this, ((CommPort)port).getInputStream ());
            // Gets the port's input stream so each byte written can have its echo discarded.
            this.out = new CommOutputStream (this, ((CommPort)port).getInputStream (), ((CommPort)port).getOutputStream ());
	    this.protocol = new T0Protocol (in, out);
	    // true releases RESET; resetCard pulls it low with false.
	    setResetLine (true);
	} catch (NoSuchPortException e) {
	    throw new TerminalInitException
		("No such port: "+ address);
	} catch (PortInUseException e) {
	    throw new TerminalInitException
		("Port " + address + " currently owned by "
		+ e.currentOwner);
	} catch (ClassCastException e) {
	    throw new TerminalInitException
		("Port " + address + " is not a serial port");
	} catch (Exception e) {
	    throw new TerminalInitException
		("Cannot configure serial port " + address);
	}
    }

    /**
     * This resets the card inserted in this terminal.
     * If ok, the Answer To Reset is returned, otherwise null.
     */
    private byte[] resetCard (int slot, int state) throws IOException {
	// Consume queued input.
	try {
	    while (in.available () > 0)
		in.skip (in.available ());
	} catch (IOException e) { /* ignore */ }

	setBaud (getInitialBaud ());
	// 9600 etus is the default waiting time (WI = 10) for the ATR bytes.
	setReadTimeout (9600);

	/*
	 * Pull RESET low, wait, release it and wait again.
	 */
	int	rate = 372 * baud;

	try {
	    int	millis = 500000000 / rate;
	    setResetLine (false);
	    Thread.sleep (millis);
	    setResetLine (true);
	    Thread.sleep (millis);
	}
	catch (InterruptedException e) {
	    return null;
	}

	// Get Answer To Reset, detecting card type
	ATR atr = null;

	atr = ATR.read(in);

	if (atr == null)
	    return null;

	byte temp [] = atr.buf;

	// apply the waiting time and guard time from the ATR
	setReadTimeout (atr.W);
	// An N of 255 leaves the previous guard time unchanged.
	setExtraGuardtime (atr.N);

	return temp;
    }

    /**
     * Sets this baud rate, assuming the card supports it.
     */
    public boolean setBaud (int newBaud) {
	try {
	    // Inverse convention also inverts the parity bit on the line, so the UART must check odd
	    // parity. Two stop bits give room for the guard time.
	    int	parity = inverseConvention
		    ? SerialPort.PARITY_ODD
		    : SerialPort.PARITY_EVEN;
	    port.setSerialPortParams (newBaud, 8, SerialPort.STOPBITS_2, parity);
	    baud = newBaud;
	} catch (UnsupportedCommOperationException e) {
	    return false;
	}
	return true;
    }

    public void setExtraGuardtime (int etu) {
	if (etu != 255)
	    extraGuardtime = etusToMicros (etu);
    }

    public void setInverseConvention (boolean inverse)
	throws CardTerminalException
    {
	inverseConvention = inverse;
	// Reapplies the port settings so the new parity takes effect at the same baud.
	setBaud (baud);
    }

    /**
     * Sets the number of etus the receiver will wait for a byte
     * before timing out that receive attempt.  This must implement
     * the relevant rounding rules.
     *
     * @return timeout in milliseconds
     */
    public int setReadTimeout (int etu) {
	// Rounds up to whole milliseconds. Example: 9600 etus at 9600 baud is 1,000,000 µs, giving
	// 1000 ms.
	readTimeout = (etusToMicros (etu) + 999) / 1000;
	try {
	    ((CommPort)port).enableReceiveTimeout (readTimeout);
	} catch (UnsupportedCommOperationException e) { }
	return readTimeout;
    }

    /**
     * Asserts/deasserts this device's RESET# line.
     */
    abstract public void setResetLine (boolean active);

    // ISO 7816 I/O conventions need some bit twiddling.
    final static byte flip [] = new byte [256];

    static {
	// Each entry is the bit-reversed complement of its index, which maps inverse-convention bytes;
	// e.g. flip[0x03] = 0x3f. The mapping is its own inverse, so the same table serves reading and
	// writing.
	for (int i = 0; i < 256; i++) {
	    byte r = 0;
	    byte b = (byte)(~i);

	    // b is sign-extended, but each mask keeps a single bit, so the extension never leaks into
	    // r.
	    r |= (b >> 7) & 1;
	    r |= (b >> 5) & 2;
	    r |= (b >> 3) & 4;
	    r |= (b >> 1) & 8;

	    r |= (b << 1) & 0x10;
	    r |= (b << 3) & 0x20;
	    r |= (b << 5) & 0x40;
	    r |= (b << 7) & 0x80;

	    flip [i] = r;
	}

	// Calibrates busywait by timing busyReps empty iterations. busyUsec is set in microseconds
	// from a millisecond clock, and is at least 1 when the loop takes under a millisecond.
	int	n = (int)busyReps;
	long	time = System.currentTimeMillis ();
	while (--n >= 0)
	    ;
	busyUsec = Math.max (1, 1000 * (System.currentTimeMillis () - time));
	busyReps = (11 * busyReps) / 10;
    }

    static final public class  CommInputStream extends FilterInputStream {
       
	private final SimpleCardTerminal terminal;

        /**
        * reads bytes from "in" on read ().
        */
	public CommInputStream (SimpleCardTerminal t, InputStream in) {
	    super (in);
	    terminal = t;
	}
	
	/**
	 * Returns one input data byte as an int, >= 0.
	 *
	 * @return the data, or -1 on read error or timeout
	 */
	public int read () throws IOException {
	    int b = readbyte ();
	    
	    if (b < 0)
		return b;

	    if (terminal.inverseConvention)
		b = SimpleCardTerminal.flip [b] & 0xff;
	    return b;
	}
	
	
	/**
	 * Returns data in a byte array.
	 *
	 * @param buf buffer to read into
	 * @param offset position to begin storing data
	 * @param maxlen maximum number of bytes to store in buf
	 * @return actual number of bytes read, or zero
	 */
	public int read (byte buf [], int offset, int maxlen)
	    throws IOException
	{
	    int i;

	    for (i = 0; i < maxlen ; i++) {
		int b = readbyte ();
		
		if (b < 0)
		    break;
		
		buf [offset++] = terminal.inverseConvention
		    ? SimpleCardTerminal.flip [b]
		    : (byte) b;
	    }
	    // Fewer than maxlen bytes means a byte timed out; 0 means none arrived.
	    return i;
	}
	
	
	/**
	 * Return one raw byte; upper interface handles I/O conventions.
	 *
	 * @return the data, or -1 on read error or timeout
	 */
	private int readbyte () throws IOException {
	    long	timeout = System.currentTimeMillis ();
	    
	    do {
		int c = in.read ();
		if (c >= 0)
		    return c;
	    } while ((int) (System.currentTimeMillis () - timeout) < terminal.readTimeout);
	    
	    return -1;
	}
    }

    static public final class CommOutputStream extends FilterOutputStream {

	private final SimpleCardTerminal terminal;
        public InputStream in;

        /**
         * writes bytes to a CommOutputStream device, consuming the
         * echoes from the given InputStream.
         */
        public CommOutputStream (SimpleCardTerminal t, InputStream in, OutputStream out) {
	    super ((OutputStream)out);
	    terminal = t;
            this.in = in;
        }

        /**
         * Writes given byte, applying I/O conventions
         * and int->byte conversions.
         * Also manages echo happily.
         */
        public void write (int ch) throws IOException {
	    if (terminal.inverseConvention)
		ch = SimpleCardTerminal.flip [ch & 0xff];
	    out.write (ch);
	    if (terminal.extraGuardtime != 0)
		SimpleCardTerminal.busywait (terminal.extraGuardtime);
	    // The line echoes each byte sent; one read discards that echo.
	    in.read ();	// quietly consume echo
        }


        /**
         * Writes a buffer to the serial device, applying I/O
         * conventions and managing echo happily.
         */
        public void write (byte buf [], int offset, int len)
            throws IOException
        {
	    if (terminal.inverseConvention) {
		// Converts into a copy, leaving the caller's buffer unchanged.
		byte temp [] = new byte [len];

		for (int i = 0; i < len; i++)
		    temp [i] = SimpleCardTerminal.flip [buf [offset++] & 0xff];
		offset = 0;
		buf = temp;
	    }
	    
	    // send bytes ... swallowing echoed output
	    if (terminal.extraGuardtime != 0) {
		// With a guard time, bytes go out one at a time with a spin wait after each.
		for (int i = 0; i < len; i++) {
		    out.write (buf [offset++]);
		    SimpleCardTerminal.busywait (terminal.extraGuardtime);
		}
	    } else
		out.write (buf, offset, len);
	    // Discards the echoes of all len bytes after sending.
	    in.skip (len);
	}
    }
}
