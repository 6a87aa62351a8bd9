package com.sun.opencard.server;

import com.sun.opencard.common.OCFConstants;
import com.sun.opencard.common.OCFDebug;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import opencard.core.event.CardTerminalEvent;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.Slot;

/**
 * Public Class <TT>OCFCardHandle</TT> encapsulates a javacard handle in the client server architecture.
 */

public class OCFCardHandle implements Serializable {

    private short _mode;

    private long _card;
    private String _uid;
    private long _reader;
    private long _instance;
    private CardTerminalEvent _event;
    private String _cardName;
    private String _readerName;
    private String _pin = null;
    private long _timePinLastValidated;
    private Hashtable _properties;


    /**
     * The client holding the exclusive lock, or null when the card is unlocked. It is read and
     * written only while synchronized on _lockNotifier.
     */
    private Object _lockOwner = null;
    /**
     * Monitor for the lock: lock() waits on it, and unlock() and close() notify it. An empty array,
     * so that the handle stays serializable.
     */
    private Object _lockNotifier = null;

    /**
     * Set by close(). A lock() call that is waiting returns OCF_INVALID_CARD once it sees this
     * flag.
     */
    private boolean _closed = false;

    /**
     * Leaves _properties and _lockNotifier null, so the property and lock methods need a handle
     * built with the full constructor.
     */
    public OCFCardHandle() {
    }


    /**
     * Constructs an <TT>OCFCardHandle</TT> instance.
     *
     * @param mode         a card mode, defines access restrictions
     * @param card	   a card number
     * @param reader	   a reader number
     * @param instance     a card instance, defines one of  the instances of a shareable card.	
     * @param event        a CardTerminalEvent that caused this card handle to be generated.
     */

    public OCFCardHandle(short mode, long card, long reader, long instance,
                         CardTerminalEvent event,
                         String cardName, String readerName) {
        _mode = mode;
        _card = card;
        _reader = reader;
        _instance = instance;
        _event = event;
        _readerName = readerName;
        _cardName = cardName;
        _properties = new Hashtable();
        _lockNotifier = new Object[0];
    }

    /**
     * Mark the OCFCardHandle as <code>closed</code> and wake up all waiting lockers.
     */
    void close() {
        debug("close", "");
        // Clears the owner's locked-card entry first, then wakes every waiter so each one sees
        // _closed and gives up.
        synchronized (_lockNotifier) {
            if (_lockOwner != null) {
                ((OCFClientHandle) _lockOwner).removeLockedCard(this);
            }

            _closed = true;
            _lockNotifier.notifyAll();
        }
    }

    private void debug(String method, String msg) {
        try {
            OCFDebug.debugln("OCFCardHandle::" + method + " " + msg);
        } catch (Exception e) {
        }
    }

    /**
     * Remove the property that implied by the given <TT>st</TT>.
     *
     * @return the previous object associated with the 'st', if it exists, null otherwise<BR>
     * @see     OCFCardHandle#listProperties
     * @see     OCFCardHandle#getProperty
     * @see     OCFCardHandle#setProperty
     */
    public Object deleteProperty(String st) {
        // Hashtable.remove throws on a null key; this early return only covers an empty table.
        if (_properties.size() == 0)
            return null;
        return _properties.remove(st);
    }

    /**
     * Compard this <TT>OCFCardHandle</TT> against the specified OCFCardHandle object.
     *
     * @return the result of the comparison<BR>
     */
    public boolean equals(OCFCardHandle pk) {
        // Identity is card number plus reader number, so instance, mode and names are ignored.
        // This overloads Object.equals, so hash tables keyed by handles still compare by
        // reference.
        if (pk == null) {
            return false;
        }

        if ((pk.getCard() == _card)
                && (pk.getReader() == _reader)) {
            return true;
        }
        return false;
    }


    /**
     * Returns array of bytes with an ATR (Answer To Reset) of a card.
     *
     * @return a byte array containing ATR<BR>
     */
    public byte[] getATR() throws CardTerminalException {
        return getCardID().getATR();
    }


    /**
     * Returns the card number in the <TT>OCFCardHandle</TT>.
     *
     * @return	a long number
     */
    public long getCard() {
        return _card;
    }


    /**
     * Returns the CardID
     *
     * @return CardID 
     * @exception CardTerminalException
     */
    public CardID getCardID() throws CardTerminalException {
        // The card ID is not cached; it is read from the slot of the event that created this
        // handle.
        return _event.getSlot().getCardID();
    }

    /**
     * Returns the user friendly name of the card in the <TT>OCFCardHandle</TT>.
     *
     * @return	a String containing the user friendly name of the card.
     */
    public String getCardName() {
        return _cardName;
    }

    /**
     * Returns CardTerminalEvent that caused this card handle to be generated.
     *
     * @return CardTerminalEvent that contains detailed information about a <TT>CardTerminal</TT> event.
     * @see	CardTerminalEvent
     * @see     CardTerminal
     * @see     Slot
     */
    public CardTerminalEvent getCardTerminalEvent() {
        return _event;
    }

    /**
     * Returns an instance number of the card in the <TT>OCFCardHandle</TT>.
     *
     * @return	a long number
     */
    public long getInstance() {
        return _instance;
    }

    /**
     * Returns the pin associated with this handle.
     *
     * @return	Pin
     */

    public String getPin() {
        return _pin;
    }

    /**
     * Returns the property that is implied by the given the <TT>st</TT>.
     *
     * @return Object that the property represents<BR>
     * @see     deleteProperty(String)
     * @see     listProperties()
     * @see     setProperty(String)
     */
    public Object getProperty(String st) {
        return _properties.get(st);
    }

    /**
     * Returns the reader number in the <TT>OCFCardHandle</TT>.
     *
     * @return	a long number
     */
    public long getReader() {
        return _reader;
    }


    /**
     * Returns the reader name.
     *
     * @return String
     */
    public String getReaderName() {
        return _readerName;
    }


    /**
     * Returns the reader slot id. 
     *
     * @return int
     */
    public int getSlotID() throws CardTerminalException {
        return this._event.getSlot().getSlotID();
    }

    public SmartCard getSmartCard() throws CardTerminalException
    {
      // Obtains a SmartCard for the originating event. The caller must close it, as the dispatcher
      // does.
      return SmartCard.getSmartCard(this._event);
    }

    /**
     * Returns the time elapsed since last pin validation.
     * Returns 0 if the pin was never validated.
     *
     * @return long time elapsed since last pin validation, 0 if the pin was never validated
     */

    public long getTimeSinceLastValidation() {
        // Zero means setPin has never been called. For example, validated at 1000 ms and asked at
        // 1500 ms gives 501.
        if (_timePinLastValidated == 0) {
            return 0;
        } else {
            //For some reason validity requires + 1 
            return (new Date().getTime() - _timePinLastValidated) + 1;
        }
    }

    public String getUID() {
        return _uid;
    }

    /**
     * Allows to check access to the card,
     *
     * @return true access is granted, false otherwise</BR>
     */
    public boolean isAccessGranted(OCFClientHandle oldOwner) {
        // Access is open when nobody holds the lock or when the caller is the holder.
        synchronized (_lockNotifier) {
            return _lockOwner == null || _lockOwner == oldOwner;
        }
    }

    /**
     * Returns an enumeration of the properties in this <TT>OCFCardHandle</TT>.
     *
     * @return Enumeration of the properties in this <TT>OCFCardHandle</TT>.<BR>
     * @see     deleteProperty(String)
     * @see     getProperty(String)
     * @see     setProperty(String)
     */
    public Enumeration listProperties() {
        return _properties.keys();
    }

    /**
     * Locks the card for the given client, waiting while another client holds the lock.
     *
     * @param  newOwner the client requesting the lock
     * @param  timeout  the maximum time to wait, in seconds
     * @return a status code from <TT>OCFConstants</TT>
     */

    public String lock(OCFClientHandle newOwner, long timeout) {
        debug("lock", "");
        // The timeout is in seconds, so 5 becomes 5000 ms. With zero or a negative value, a locked
        // card returns OCF_TIMEOUT at once without waiting.
        long timeleft = timeout * 1000; // to milliseconds
        synchronized (_lockNotifier) {
            // A second lock by the current owner is reported rather than treated as success, and
            // the lock is unchanged.
            if (_lockOwner == newOwner) {
                return OCFConstants.OCF_DOUBLELOCK;
            }
            // Cannot lock a card that is closed.
            if (_closed) {
                return OCFConstants.OCF_INVALID_CARD;
            }

            // Loops because being woken does not mean the lock is free: another waiter may take it
            // first, or the wakeup may be spurious.
            while (_lockOwner != null) {
                debug("lock", "lock held by another object");
                if (timeleft <= 0) { //Timed out!
                    debug("lock", "timed out");
                    return OCFConstants.OCF_TIMEOUT;
                }
                debug("lock", "Timed wait");
                long curTime = System.currentTimeMillis();
                try {
                    _lockNotifier.wait(timeleft);
                } catch (InterruptedException e) {
                    return OCFConstants.OCF_EXCEPTION;
                }
                // Subtracts the time actually spent waiting. For example, 5000 ms left and 1200 ms
                // waited leaves 3800 ms.
                timeleft += curTime - System.currentTimeMillis();
                // Checked after every wait because close() wakes all waiters.
                if (_closed) {
                    // Cannot open a card that is closed.
                    return OCFConstants.OCF_INVALID_CARD;
                }
            }

            // A client closed while this call waited must not become the owner. The notify passes
            // on the wakeup it may have taken to another waiter.
            if (newOwner.isRegistered()) {
                _lockOwner = newOwner;
                // Keeps the client's locked-card table in step, so closing the client unlocks this
                // card.
                newOwner.addLockedCard(this);
            } else {
                _lockNotifier.notify();
                return OCFConstants.OCF_INVALID_CLIENT;
            }
        }

        return OCFConstants.OCF_SUCCESS;
    }

    /**
     * Check if this <TT>OCFCardHandle</TT> matches the specified card and reader numbers
     *
     * @param card the card number to check
     * @param reader the reader number to check
     * @return true if match, false if doesn't match
     */
    public boolean matches(long card, long reader) {
        if ((card == _card) && (reader == _reader)) {
            return true;
        }
        return false;
    }

    /**
     * Check if this <TT>OCFCardHandle</TT> matches the specified slot id & terminal name 
     *
     * @param slotid, reader name
     * @return true if match, false if doesn't match
     */
    public boolean matchesSlotAndReader(int slotid, String readername) {
        // Compares the slot ID and terminal name of the originating event; the stored _readerName
        // is not used.
        Slot slot = this._event.getSlot();
        System.out.println("Current slot = " + slot.getSlotID());
        System.out.println("To match slot = " + slotid);
        System.out.println("Current reader = " + slot.getCardTerminal().getName());
        System.out.println("To match reader = " + readername);

        if ((slot.getSlotID() == slotid) &&
                (slot.getCardTerminal().getName().equals(readername))) {
            return true;
        }
        return false;
    }

    public void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
    }


    /**
     * Stores the PIN and stamps the validation time, which restarts getTimeSinceLastValidation.
     */
    public void setPin(String pin) {
        _pin = pin;
        _timePinLastValidated = new Date().getTime();
    }

    /**
     * Associate the specified object with the specified property in this <TT>OCFCardHandle</TT>.
     *
     * @param st name of the property<BR>
     * @param ob object to be associated with the property
     * @see     deleteProperty(String)
     * @see     getProperty(String)
     * @see     listProperties()
     */
    public void setProperty(String st, Object ob) {
        _properties.put(st, ob);
    }

    public void setUID(String uid) {
        _uid = uid;
    }

    /**
     * Returns a string representation of the <TT>OCFCardHandle</TT>.
     * @return	    a string that represents the <TT>OCFCardHandle</TT>.
     */
    public String toString() {
        // don't forget to update this method in case of adding a new one variable to the class!!!
        String st = "";
        st += "Card Number = " + _card;
        st += "\nReader Number = " + _reader;
        st += "\nInstance = " + _instance;
        st += "\nCardName = " + _cardName;
        st += "\nReaderName = " + _readerName;
        return st;
    }

    /**
     * Allows to release the exclusive access to the card.
     *
     * @param oldOwner The application that is the owner of a card.
     * @return OCF_SUCCESS when successful return code<BR>
     */
    public String unlock(OCFClientHandle oldOwner) {
        debug("unlock", "");
        synchronized (_lockNotifier) {
            // Unlocking a free card succeeds, whoever asks.
            if (_lockOwner == null) {
                return OCFConstants.OCF_SUCCESS; // no need to unlock
            }
            if (oldOwner != _lockOwner) {
                return OCFConstants.OCF_CARD_LOCKED; // need to be in possession to be able to unlock
            }

            // Clears ownership and the client's table before waking a waiter, so that waiter finds
            // _lockOwner null.
            _lockOwner = null;
            oldOwner.removeLockedCard(this);

            // Only one waiter can take the lock, so one is woken.
            _lockNotifier.notify();
        }
        return OCFConstants.OCF_SUCCESS;
    }

    // updates the card name and card number
    void updateCardNameAndCardServiceFactory(String cardName,
                                             long card) {
        // Only the name and card number change. matches() and equals() use the new card number
        // from then on.
        _cardName = cardName;
        _card = card;
    }

    public void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
    }
}
