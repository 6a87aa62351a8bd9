package com.sun.opencard.terminal.scm.SCMStc;

import com.scmmicro.smartos.core.Session;
import com.scmmicro.smartos.core.SessionListener;
import com.scmmicro.smartos.physical.Drive;
import com.scmmicro.smartos.util.Buffer;

import java.util.Date;
import java.util.Properties;

import opencard.core.terminal.APDU;
import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.terminal.Slot;
import opencard.core.util.Tracer;

/**
 * The SCMStcCardTerminal implements the access to the SCMStc card reader.
 * The implementation is done under the assumption that there is at most one
 * slot (cards must be inserted manually!) and that card identification is
 * implemented by using the ATR.
 *
 * @internal
 */

public class SCMStcCardTerminal extends CardTerminal implements SessionListener {
    // debug
    private Tracer itracer = new Tracer(this, SCMStcCardTerminal.class);

    private boolean closed = true;

    private volatile boolean cardInserted;

    /**
     * Timeout ceiling in seconds. requestCard() rejects anything outside 1..60, so powerUpCard()
     * splits longer waits into 60-second phases.
     */
    private static final int MAX_TIMEOUT = 60; // the requestCard() method insists

    // on this

    // slot data
    private CardID cid = null;

    // objects holding corresponding resources

    /** the driver instance */
    private Drive reader = null;

    /** the Session instance which exclusively holds the reader resource */
    private Session session = null;

    /** the card insertion event handler */
    private SCMStcCardEvent scEvent = null;

    private String DriverName;
    private String DriverType;
    private String DriverAddress;

    /**
     * Constructor calling the CardTerminal (parent) constructor and adding a
     * slot.
     *
     * @param type
     * @param dtype
     * @param port
     */
    public SCMStcCardTerminal(String type, String dtype, String port)
	throws opencard.core.terminal.CardTerminalException {
	super(type, dtype, port);
	itracer.debug("SCMStcCardTerminal", "add one slot");

	DriverName = type;
	DriverType = dtype;
	DriverAddress = port;

	// The terminal has exactly one slot, number 0. Every public method rejects any other slot
	// number.
	super.slots.addElement(new Slot(this, 0));
	slots.trimToSize();
    }

    public synchronized void cardInsert() {
	super.cardInserted(0);

    }

    /**
     * This method is called whenever an insertion/removal event occures.
     *
     * @param cardIn -
     *            event code: 0xA0 for insertion, 0xA1 for removal
     */
    public synchronized void cardMovement(byte cardIn) {
	// Codes other than 0xA0 and 0xA1 leave cardInserted unchanged, but they still drop the card ID
	// and fire an event with the previous state.
	if (cardIn == (byte) 0xA0) {
	    itracer.debug("cardMovement", "Card inserted! ");
	    cardInserted = true;

	} else if (cardIn == (byte) 0xA1) {
	    itracer.debug("cardMovement", "Card removed! ");
	    cardInserted = false;
	}
	// The ID is dropped on every movement, so the next getCardID() reads a fresh ATR.
	cid = null;

	// A new event object is made per movement. Its thread calls cardInsert()/cardRemove(), which
	// lock this terminal, so the report to the superclass runs only after this method returns.
	scEvent = new SCMStcCardEvent(this);
	scEvent.start(cardInserted);

    }

    public synchronized void cardRemove() {
	super.cardRemoved(0);
    }

    public void close() throws CardTerminalException {
	// Closing twice throws. If session.close() fails, closed stays false and a later close()
	// retries.
	if (!closed) {
	    if (cardInserted && cid != null) {
		itracer.debug("close", "card inserted - try to power down card");
		try {
		    // Power-down errors are ignored so the session is still closed.
		    powerDownCard(0);
		} catch (Exception e) {
		}
	    } else {
		itracer.debug("close", "no card inserted");
	    }

	    try {
		session.close();
		session = null;
	    } catch (Exception e) {
		itracer.debug("close", "session closing error");
		throw new CardTerminalException(e.toString());
	    }

	    closed = true;
	} else {
	    itracer.debug("close", "Terminal already closed!");
	    throw new CardTerminalException(
		"SCMStcCardTerminal: already closed");
	}
    }

    protected void finalize() {
	try {

	    // Errors from close() are swallowed here.
	    if (!closed) {
		close();
	    }
	} catch (CardTerminalException e) {
	}
    }

    private byte[] getATR(int slotNr) throws CardTerminalException {

	Buffer request = new Buffer(0);
	Buffer response = new Buffer(0);

	try {
	    // Reader exchange with code 0 and an empty request. The response data is taken as the ATR.
	    session.readerExchange((byte) 0, request, response);
	} catch (Exception e) {
	    try {
		// On failure the card is powered down, ignoring any error from that, and the ID is dropped
		// before the original error is rethrown.
		powerDownCard(slotNr);
	    } catch (Exception ee) {
	    }

	    cid = null;
	    throw new CardTerminalException(e.toString());
	}

	return response.getData();
    }

    /**
     * This method wraps the method <code>getCardID(_,_)</code> method, using
     * the maximum timeout.
     *
     * @param slotNr -
     *            the terminal slot number
     * @return The <code>CardID</code> for this terminal.
     */
    public CardID getCardID(int slotNr) throws CardTerminalException {

	return getCardID(slotNr, MAX_TIMEOUT);

    }

    /**
     * Returns the <code>CardID</code> of the inserted card, powering it up
     * first if needed. If no card is inserted within the timeout an exception
     * is thrown.
     *
     * @param slotNr -
     *            the terminal slot number
     * @param timeout -
     *            The timeout to wait for a card if no card is inserted (in
     *            seconds). Value 0 is treated as 1, value -1 waits forever.
     * @return The <code>CardID</code> for this terminal.
     * @see CardID
     */
    public CardID getCardID(int slotNr, int timeout)
	throws CardTerminalException {
	// throw an exception if open() wasn't called or if the
	// input parameter contains an invalid slot number
	if (closed || slotNr != 0) {
	    throw new CardTerminalException(
		"SCMStcCardTerminal: CardTerminal not initialized");
	}

	// make sure, that an id exists IFF a card is inserted.

	if (cardInserted == false || cid == null) {
	    // With no card present, this waits up to the timeout and throws when it runs out.
	    powerUpCard(slotNr, timeout);
	}
	return cid;
    }

    protected Properties internalFeatures(Properties features) {
	return features;
    }

    protected CardID internalReset(int slotNr, int waitForCardTimeout)
	throws CardTerminalException {
	// throw an exception if open() wasn't called or if the
	// input parameter contains an invalid slot number
	if (closed || slotNr != 0) {
	    throw new CardTerminalException(
		"SCMStcCardTerminal: CardTerminal not initialized");
	}

	// make sure, that an id exists !
	if (cardInserted == false || cid == null) {
	    powerUpCard(slotNr, waitForCardTimeout);
	}
	return cid;
    }

    public boolean isCardPresent(int slotNr) throws CardTerminalException {
	// throw an exception if open() wasn't called or if the
	// input parameter contains an invalid slot number
	if (closed || slotNr != 0) {
	    throw new CardTerminalException(
		"SCMStcCardTerminal: CardTerminal not initialized");
	}

	// see if there is really a card.

	if (cardInserted == false) {

	    // A stale ID is discarded once the card is gone.
	    this.cid = null;
	}
	return cardInserted;
    }

    public void open() throws CardTerminalException {

	if (closed) {

	    // instantiate the driver with the given parameters
	    try {
		// DriverType must name a class in this package with a public no-argument constructor.
		String driverClassName = "com.scmmicro.smartos.physical."
		    + DriverType;

		reader = (Drive) Class.forName(driverClassName).newInstance();
		reader.setInitializer(DriverName, DriverType, DriverAddress);

	    } catch (Exception e) {
		throw new CardTerminalException(e.toString());
	    }

	    // open the reader session
	    try {
		session = new Session(reader);
		session.setListener(this);
	    } catch (Exception e) {
		throw new CardTerminalException(e.toString());
	    }

	    // The terminal counts as open before the presence query. If the query throws, the session
	    // stays held and open() will not run again.
	    closed = false;

	    // query the reader whether a card is present
	    try {
		// A non-zero value for parameter 0x04 is taken to mean a card is present.
		if (session.getParameter((byte) 0x04) == 0) {
		    cardInserted = false;

		} else {
		    cardInserted = true;
		}

	    } catch (Exception e) {
		throw new CardTerminalException(
		    "driverIsCardPresent :" + e.toString());
	    }

	}

    }

    public synchronized void powerDownCard(int slotNr)
	throws CardTerminalException {

	// throw an exception if open() wasn't called or if the
	// input parameter contains an invalid slot number
	if (closed || slotNr != 0) {
	    throw new CardTerminalException(
		"SCMStcCardTerminal: CardTerminal not initialized");
	}

	// power down card only if it is inserted
	if (cardInserted == true) {
	    Buffer request = new Buffer(0);
	    Buffer response = new Buffer(0);
	    try {
		session.readerExchange((byte) 0x02, request, response);

	    } catch (Exception e) {
		throw new CardTerminalException(e.toString());
	    }

	}

	// The ID is cleared even when no card was inserted.
	cid = null;
    }

    public void powerUpCard(int slotNr, int timeout)
	throws CardTerminalException {
	int interval = MAX_TIMEOUT;

	// throw an exception if open() wasn't called or if the
	// input parameter contains an invalid slot number
	if (closed || slotNr != 0) {
	    throw new CardTerminalException(
		"SCMStcCardTerminal: CardTerminal not initialized");
	}

	// 0 becomes 1 second. -1 retries 60-second attempts forever. Other negative values skip the
	// loop and make requestCard() throw. Example: 150 polls 60, then 60, then 30.
	if (timeout == 0) {
	    timeout = 1;
	}

	if (timeout == -1) {
	    while (!requestCard(slotNr, interval)) {
	    }
	} else {
	    // doing the whole process in separate phases allows for obeying
	    // the MAX_TIMEOUT,which requestCard() insists on
	    while (timeout > interval) {
		if (requestCard(slotNr, interval)) {
		    return;
		}

		timeout -= interval;
	    }

	    if (!requestCard(slotNr, timeout)) {
		throw new CardTerminalException("operation timed out", this);
	    }

	}

    }

    private boolean requestCard(int slotNr, int timeout)
	throws CardTerminalException {
	Date start;

	if (timeout < 1 || timeout > MAX_TIMEOUT) {
	    throw new CardTerminalException("Invalid timeout: " + timeout,
		this);
	}

	// Spins without sleeping until cardInserted is set or the timeout passes, without holding the
	// terminal's lock, which cardMovement needs to set it. timeout * 1000 is at most 60000, so it
	// cannot overflow.
	cid = null;

	// keep on polling the slot ...
	start = new Date();
	while ((new Date().getTime() < start.getTime() + timeout * 1000)) {
	    if (cardInserted)
		break;

	}
	// make sure, that an id exists if a card is inserted
	// (otherwise an exception will be thrown).

	if (cardInserted) {

	    // The ATR is read only when a card is present. A read failure throws instead of returning
	    // false.
	    cid = new CardID(slots()[0], getATR(slotNr));

	}

	return cardInserted;

    }

    protected ResponseAPDU internalSendAPDU(int slotNr, CommandAPDU apdu,
	int expectedLen) throws CardTerminalException {

	System.out.println("send APDU " + apdu);

	if (closed || slotNr != 0) {
	    throw new CardTerminalException(
		"SCMStcCardTerminal: CardTerminal not initialized");

	}

	Buffer request = new Buffer(0);
	// Only the first getLength() bytes of the APDU buffer are sent.
	request.setData(((APDU) apdu).getBuffer(),
	    ((APDU) apdu).getLength());
	Buffer response = new Buffer(0);
	byte[] result = null;

	try {
	    session.cardExchange(request, response);

	    result = response.getData();

	} catch (Exception e) {

	    // communication error -> power down and drop the card id

	    try {
		// The card is powered down, ignoring any error from that, and the ID is dropped before the
		// exchange error is rethrown.
		powerDownCard(slotNr);
	    } catch (Exception ee) {
	    }
	    cid = null;

	    throw new CardTerminalException(e.toString());
	}

	return (new ResponseAPDU(result));
    }

}
