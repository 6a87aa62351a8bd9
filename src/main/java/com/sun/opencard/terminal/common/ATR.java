package com.sun.opencard.terminal.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class implements the Answer To Reset, as described in ISO 7816-3.
 */
public class ATR {

    public byte[] buf;		// raw buffer
    public byte[] historical;	// reference to historical bytes

    /** direct or inverse convention */
    public byte TS;
    /** first format byte */
    public byte T0;
    /** current clock rate conversion factor */
    public int F;
    /** current clock rate in MHz */
    public double Fs;
    /** current bit rate adjustment factor */
    public double D;
    /** maximum programming current factor in milli-amperes */
    public int I;
    /** programming voltage in volts */
    public double P;
    /**
     * extra guard time or minimum guard time in etus between consecutive
     * chars (if protocol T=0 is used, one extra etu is always needed).
     */
    public int N;
    /** waiting time in etus between T=0 chars (960 * D * WI). */
    public int W;

    public static final int DIRECT = 0x3b;    // TS value
    public static final int INVERSE = 0x3f;

    private static final int TA_MASK = 1 << 4;
    private static final int TB_MASK = 1 << 5;
    private static final int TC_MASK = 1 << 6;
    private static final int TD_MASK = 1 << 7;

    /**
     * Reserved codes map to -1 (or -1.0) in the tables below instead of failing.
     */
    private static final int RFU = -1;

    private static final int clockRateFactor[] = {
	0,	372,	558,	744,	// 0 .. 3
	1116,	1488,	1860,	RFU,	// 4 .. 7
	RFU,	512,	768,	1024,
	1536,	2048,	RFU,	RFU
    };

    private static final double clockRateFreq[] = {
	0.0,	5.0,	6.0,	8.0,	// 0 .. 3
	12.0,	16.0,	20.0,	RFU,	// 4 .. 7
	RFU,	5.0,	7.5,	10.0,
	15.0,	20.0,	RFU,	RFU
    };

    private static final double bitRateFactor[] = {
	RFU,	1.0,	2.0,	4.0,	// 0 .. 3
	8.0,	16.0,	RFU,	RFU,	// 4 .. 7
	RFU,	RFU,	0.5,	0.25,
	0.125,	0.0625,	0.03125,0.015625
    };

    private static final int currentFactor[] = {
	25,	// 0
	50,	// 1
	100,	// 2
	RFU	// 3
    };
   
    private ATR() {
    }

    /**
     * Returns interface byte c ('A'..'D') of group idx (1-based), or -1 if absent. A group's bytes
     * exist only where the preceding TD, or T0 for the first group, has the matching bit set.
     */
    public int interfaceChar(char c, int idx) {
	int i;

	try {
	    byte buf[] = this.buf;
	    // Skips TS and T0.
	    int offset = 2;
	    int values[] = new int[4];
	    byte td = this.T0;

	    for (i = 0; i < idx; i++) {
		if ((td & TA_MASK) != 0)
		    values[0] = buf[offset++] & 0xff;
		else values[0] = -1;

		if ((td & TB_MASK) != 0)
		    values[1] = buf[offset++] & 0xff;
		else values[1] = -1;

		if ((td & TC_MASK) != 0)
		    values[2] = buf[offset++] & 0xff;
		else values[2] = -1;

		if ((td & TD_MASK) == 0)
		    return -1;
		td = buf[offset++];
		values[3] = td & 0xff;
	    }
	    // 'A'..'D' map to 0..3; any other char throws and the catch below turns it into -1.
	    return values[c - 'A'];
	} catch (Exception e) {
	    return -1;
	}
    }

    public static ATR parse(byte temp[]) {
	try {
	    return read(new ByteArrayInputStream(temp));
	} catch (IOException e) {
	    return null;
	}
    }

    /**
     * Gathers the low nibble (protocol number T) of TD1, TD2, ... in order. For example, TD1 =
     * 0x81 yields protocol 1.
     */
    public byte[] protocols() {
	byte protocols[] = new byte[32];
	int num = 0;

	protocols: {
	    for (;;) {
		int temp = interfaceChar('D', num + 1);
		if (temp < 0)
		    break protocols;
		protocols[num++] = (byte)(temp & 0x0f);
	    }
	}
	byte temp [] = new byte [num];
	System.arraycopy (protocols, 0, temp, 0, temp.length);
	return temp;
    }

    /**
     * Returns null on end of stream, an unknown TS, a bad checksum, or more than 64 bytes, since
     * overflowing the scratch buffer is caught below.
     */
    public static ATR read(InputStream is) throws IOException {
	int ch;
	byte atr[];		// scratch
	int next = 0;
	boolean tck = false;

	try {
	    atr = new byte [64];

	    //
	    // Get TS ... if it's illegal, give up
	    //
	    ch = is.read();
	    if (ch < 0)
		return null;
	    if ((byte)ch != DIRECT && (byte)ch != INVERSE)
		return null;

	    atr[next++] = (byte)ch;

	    //
	    // Get format and interface characters Ti, and historical
	    // characters Ti ... then store for caller.
	    //
	    int td;
	    byte TK[] = null;
	    // Defaults used when TA1/TB1/TC1/TC2 are absent. F = 1, D = 1 give 372 clocks per etu at D
	    // = 1.0; W = 10 gives 9600 etus.
	    int F = 1, D = 1, I = 1, P = 5, PI2 = 0;
	    int hc = 0, N = 0, W = 10;

	    ch = is.read();
	    if (ch < 0)
		return null;
	    // The high nibble says which of TA1..TD1 follow; the low nibble is the count of historical
	    // bytes (0..15).
	    td = ch & 0xf0;
	    hc = ch & 0x0f;
	    atr[next++] = (byte)ch;

	    for (int i = 1; td != 0; i++) {
		//
		// collect "global interface bytes"
		//
		if ((td & TA_MASK) != 0) {
		    ch = is.read();
		    if (ch < 0)
			return null;
		    // Only the first group's TA/TB/TC are interpreted; later ones are just stored.
		    if (i == 1) {
			F = (ch >> 4) & 0x0f;
			D = ch & 0x0f;
		    }
		    atr[next++] = (byte)ch;
		}

		if ((td & TB_MASK) != 0) {
		    ch = is.read();
		    if (ch < 0)
			return null;
		    if (i == 1) {
			I = (ch >> 5) & 0x03;
			P = ch & 0x1f;
		    }
		    atr[next++] = (byte)ch;
		}

		if ((td & TC_MASK) != 0) {
		    ch = is.read();
		    if (ch < 0)
			return null;
		    if (i == 1)
			N = ch & 0xff;
		    else if (i == 2)
			W = ch & 0xff;
		    atr[next++] = (byte)ch;
		}

		if ((td & TD_MASK) != 0) {
		    ch = is.read();
		    if (ch < 0)
			return null;
		    td = (ch & 0xf0);
		    // Any TD naming a protocol other than T=0 means a TCK byte ends the ATR.
		    if ((ch & 0x0f) != 0)
			tck = true;
		    atr[next++] = (byte)ch;
		} else
		    td = 0;
	    }

	    //
	    // Read historical characters, if present
	    // We don't interpret the historical characters.
	    //
	    TK = new byte[hc];
	    for (int i = 0; i < hc; i++) {
		ch = is.read();
		if (ch < 0)
		    return null;
		TK[i] = (byte)ch;
		atr[next++] = (byte)ch;
	    }

	    //
	    // If a protocol other than T=0 is indicated, there's a
	    // check character ... checksum.
	    //
	    if (tck) {
		byte chksum = 0;

		ch = is.read();
		if (ch < 0)
		    return null;
		atr[next++] = (byte)ch;

		// Passes only when the XOR of every stored byte after TS, TCK included, is zero.
		for (int i = 1; i < next; i++)
		    chksum ^= atr[i];
		if (chksum != 0)
		    return null;
	    }

	    // "next" is now length, we can allocate
	    byte temp [] = new byte [next];
	    System.arraycopy (atr, 0, temp, 0, next);

	    ATR result = new ATR();

	    result.buf = temp;
	    result.historical = TK;

	    result.TS = atr[0];
	    result.T0 = atr[1];
	    result.F = clockRateFactor[F];
	    result.Fs = clockRateFreq[F];
	    result.D = bitRateFactor[D];
	    result.I = currentFactor[I];
	    result.P = (PI2 != 0) ? (float) PI2 * (float)0.1 : P;
	    result.N = N;
	    // Example: WI = 10 and D = 1.0 give 960 * 1.0 * 10 = 9600 etus.
	    result.W = (int) (960.0 * result.D * W);

	    return result;
	} catch (ArrayIndexOutOfBoundsException e) {
	    return null;
	}
    }
}
