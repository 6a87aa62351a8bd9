/*
 * Drives one reader of an IFD handler as an OpenCard terminal, forwarding each slot operation to
 * the shared IFDCardTerminalNative under this terminal's reader index. open() creates the native
 * channel, sizes the per-slot ATR cache from the handler's slot count and starts a polling thread;
 * close() stops that thread before powering down and closing the channel. The ATR cache is shared
 * by getCardID, internalReset and the poller, which fill a slot lazily on first power-up and clear
 * it on removal, with getCardID and the poller's power-up both locking the terminal. Slot
 * operations pass validateState first, so they fail before open() or after close().
 */
package com.sun.opencard.terminal.IFDCardTerminal;

import java.util.Enumeration;
import java.util.Properties;

import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.terminal.Slot;
import opencard.core.util.Tracer;

class IFDCardTerminal extends CardTerminal
{
    /**
     * Per-slot CardID built from the last ATR, null when the slot has no cached power-up; its
     * length is also the slot count that validateState and the poller check against.
     */
    private CardID[] cachedATR = null;
    /**
     * Set only after the native channel opens and cleared only after it closes; validateState
     * rejects every slot operation while it is false.
     */
    private boolean isTerminalOpen = false;
    private IFDCardTerminalNative ifdNative = null;
    /**
     * Reader number within the native handler, passed on every native call so several terminals
     * can share one handler.
     */
    private int readerIndex = 0;
    /**
     * Poller created by open(); close() interrupts it and waits for it to finish.
     */
    private CardStatusCheckThread statusCheck = null;
    private Tracer tracer = null;

    IFDCardTerminal(String name, String type, String address, IFDCardTerminalNative
            ifdNative, int index) throws CardTerminalException
    {
        super(name, type, address);

        tracer = new Tracer(IFDCardTerminal.class);
        tracer.debug("Constructor", "entering IFDCardTerminal constructor");
        // Negative indices are rejected here; the native side rejects indices beyond its supported
        // reader count when the reader is used.
        if (index < 0)
        {
            throw new CardTerminalException("Invalid instance index");
        }
        if (ifdNative == null)
        {
            throw new CardTerminalException("IFDCardTerminaNative invalid");
        }

        this.readerIndex = index;
        this.ifdNative = ifdNative;
    }

//
// Public CardTerminal methods
//
    public void close() throws CardTerminalException
    {
        tracer.debug("close()", "Entering...");
        if (isTerminalOpen)
        {
            // The poller is stopped and joined first so it cannot query presence or power up cards
            // on a channel that is about to close.
            statusCheck.interrupt();
            try
            {
                statusCheck.join();
            }
            catch (InterruptedException e)
            {
            }
            ifdNative.IFDHPowerICC(readerIndex, 0, IFDCardTerminalNative.POWER_DOWN);
            // Drops every cached ATR so no CardID outlives the closed channel.
            for(int i = 0; i < cachedATR.length; i++)
                invalidateCache(i);
            if (!ifdNative.IFDHCloseChannel(readerIndex))
            {
                throw new CardTerminalException("Failed to close terminal");
            }
            // If the native close fails, the exception is thrown before this line and the terminal
            // still counts as open.
            isTerminalOpen = false;
        }
        tracer.debug("close()", "leaving...");
    }

    public void open() throws CardTerminalException
    {
        tracer.debug("open()", "entering...");

        if (!isTerminalOpen)
        {
            // The channel must exist before getNumSlots below, because the native side refuses
            // every call for a reader whose channel has not been created.
            if (!ifdNative.IFDHCreateChannel(readerIndex, getAddress()))
            {
                throw new CardTerminalException("Failed to open terminal");
            }
            isTerminalOpen = true;
        }

        int slots = ifdNative.getNumSlots(readerIndex);
        tracer.debug("open()", "Number of slots supported = " + slots);
        addSlots(slots);
        // The cache must exist before the poller starts, because the poller and validateState both
        // take the slot count from its length.
        cachedATR = new CardID[slots];
        statusCheck = new CardStatusCheckThread(this);
        statusCheck.start();
        tracer.debug("open()", "leaving....");
    }

    /**
     * Returns the cached CardID when a card is present, powering the card up only on the first
     * request; for an absent card it clears the cache and returns null. Example: two calls on slot
     * 1 with a card inserted power it up once and return the same CardID both times. Synchronized
     * so that, together with the poller locking the terminal before its own power-up, the same
     * card is not powered up twice.
     */
    public synchronized CardID getCardID(int slotID) throws CardTerminalException
    {
        tracer.debug("getCardID(slotID)", "slot "+slotID);
        validateState(slotID);
        Object cardslot = null;
        if (isCardPresent(slotID))
        {
            if (cachedATR[slotID] == null)
            {
                powerUpCard(slotID);
            }
        }
        else
        {
            invalidateCache(slotID);
        }
        return cachedATR[slotID];
    }

    public CardID getCardID(int slotID, int i)
    throws CardTerminalException
    {
        // The millisecond argument is only traced; the call behaves exactly like
        // getCardID(slotID).
        tracer.debug("getCardID(slotID, ms)", "slot "+slotID+" msec "+i);
        return getCardID(slotID);
    }

    /**
     * Copies the capabilities reported by the IFD handler into the
     * given features.
     *
     * @param features Output parameter receiving the features
     * supported by the card terminal.
     * @return The capabilities reported by the IFD handler, or
     * <code>null</code> if they are not available.  It is not the same
     * object passed in as an input parameter.
     */
    protected Properties internalFeatures(Properties features)
    {
        tracer.debug("internalFeatures(features)", "entering internalFeatures");
        Properties ifd_features = null;
        try
        {
            // A failure to read capabilities is treated the same as a null result, leaving
            // features unchanged.
            ifd_features = ifdNative.IFDHGetCapabilities(readerIndex);
        }
        catch (CardTerminalException cte)
        {
        }
        if (ifd_features != null)
        {
            Enumeration keys = ifd_features.keys();
            String key = null;

            // Each handler capability is copied as a string value into the caller's features,
            // overwriting any key of the same name.
            while (keys.hasMoreElements())
            {
                key = (String)keys.nextElement();
                features.put(key, ifd_features.getProperty(key));
            }
            return ifd_features;
        }

        return ifd_features;
    }

    protected CardID internalReset(int slotID, int i)
    throws CardTerminalException
    {
        tracer.debug("internalReset(slotID, ms)", "entering....");

        validateState(slotID);
        // A reset replaces the cached ATR, so later getCardID calls return the CardID for the
        // reset's ATR without powering up again.
        byte[] atr = ifdNative.IFDHPowerICC(readerIndex, slotID, IFDCardTerminalNative.RESET);
        cachedATR[slotID] = new CardID(new Slot(this, slotID), atr);
        return cachedATR[slotID];
    }

    protected ResponseAPDU internalSendAPDU(int slotID, CommandAPDU command,
                                            int i) throws CardTerminalException
    {
        tracer.debug("internalSendAPDU()", "entering....");
        // A null command returns null without checking state or calling the native side.
        if (command == null)
        {
            return null;
        }
        validateState(slotID);
        byte[] respBuf = ifdNative.IFDHTransmitICC(readerIndex, slotID, command.getBuffer());
        // A null response from the handler is the only transmission failure detected here.
        if (respBuf == null)
        {
            throw new CardTerminalException("Error in during data exchange");
        }
        return new ResponseAPDU(respBuf);
    }

    public boolean isCardPresent(int slotID)
    throws CardTerminalException
    {
        validateState(slotID);
        // Asked of the handler on every call rather than cached; the poller relies on this to see
        // insertions and removals.
        return ifdNative.IFDHICCPresence(readerIndex, slotID);
    }

//
// Local methods
//
    private void powerUpCard(int slotID) throws CardTerminalException
    {
        tracer.debug("powerUpCard", "entering...slotID = "+slotID);
        validateState(slotID);
        byte[] atr = ifdNative.IFDHPowerICC(readerIndex, slotID, IFDCardTerminalNative.POWER_UP);
        // On failure the cache is left untouched, so a later getCardID or poll tries the power-up
        // again.
        if (atr == null)
        {
            tracer.debug("powerUpCard", "powerUpCard: No ATR");
            throw new CardTerminalException ("power up failed");
        }
        cachedATR[slotID] = new CardID(new Slot(this, slotID), atr);
        tracer.debug("powerUpCard", "cachedATR="+cachedATR[slotID]);
        tracer.debug("powerUpCard", "Leaving...For slotID = "+slotID);
    }

    private void invalidateCache(int slotID)
    {
        cachedATR[slotID] = null;
    }

    private void validateState(int slotID) throws CardTerminalException
    {
        // The open check comes first because cachedATR is null before the first open(). Example:
        // with a 2-slot reader, slot IDs 0 and 1 pass while 2 or -1 throw.
        if (!isTerminalOpen)
        {
            throw new CardTerminalException("Card terminal is closed");
        }
        if (slotID < 0 || slotID >= cachedATR.length)
        {
            throw new CardTerminalException("Invalid slot id: " + slotID);
        }
    }

    /**
     * Polls every slot roughly once per millisecond and turns changes in presence into
     * cardInserted and cardRemoved events, keeping the previous presence per slot to detect each
     * change.
     */
    private static class CardStatusCheckThread extends Thread
    {
        private final IFDCardTerminal terminal;
        private boolean[] cardIsInserted;
        /**
         * Cleared only by this thread, on an interrupt seen while sleeping or after a pass.
         */
        private boolean continueCheck;

        private CardStatusCheckThread(IFDCardTerminal terminal)
        {
            this.terminal = terminal;
            continueCheck = true;
        }

        public void run()
        {
            // Every slot starts as empty, so a card already present when polling starts is
            // reported as inserted on the first pass.
            cardIsInserted = new boolean[terminal.cachedATR.length];
            for (int i = 0; i < cardIsInserted.length; i++)
            {
                cardIsInserted[i] = false;
            }
            while (continueCheck)
            {
                try
                {
                    Thread.sleep(1);
                }
                catch (InterruptedException e)
                {
                    // Interrupted while sleeping: stop polling
                    continueCheck = false;
                }

                if (continueCheck)
                {
                // An exception from any slot ends the current pass early; the remaining slots are
                // checked on the next pass.
                try
                {
                    for (int i = 0; i < terminal.cachedATR.length; i++)
                    {
                        boolean isPresent = terminal.isCardPresent(i);
                        if (isPresent)
                        {
                            // Only a change from absent to present raises an event; a card that
                            // stays present is neither powered again nor reported again.
                            if (!cardIsInserted[i])
                            {
                                // Under the terminal's lock, as in getCardID and reset, so a card
                                // is powered up only once.
                                synchronized (terminal)
                                {
                                if (terminal.cachedATR[i] == null)
                                {
                                    terminal.powerUpCard(i);
                                }
                                }
                                terminal.cardInserted(i);
                            }
                        }
                        else
                        {
                            if (cardIsInserted[i])
                            {
                                // The cache is cleared before the event so listeners reading the
                                // card ID get null rather than the removed card's ATR.
                                terminal.invalidateCache(i);
                                terminal.cardRemoved(i);
                            }
                        }
                        // Records this pass's result as the baseline for the next pass's
                        // comparison.
                        cardIsInserted[i] = isPresent;
                    }
                }
                catch (CardTerminalException e)
                {
                    // Report the failure and keep polling
                    e.printStackTrace();
                }
                }
                // Catches an interrupt that arrived during polling rather than sleeping;
                // interrupted() also clears the flag.
                if (Thread.interrupted())
                {
                    continueCheck = false;
                }
            }
        }
    }
}
