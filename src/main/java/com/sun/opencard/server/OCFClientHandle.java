package com.sun.opencard.server;

import com.sun.opencard.common.OCFDebug;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Public Class OCFClientHandle encapsulates a client handle in the client server
 * architecture.
 */

public class OCFClientHandle implements Serializable {

    /**
     * Handle number; equals() compares only this value.
     */
    private long _value;
    private String _appName;
    /**
     * Cards this client has locked, used as a set; the values are empty strings.
     */
    private Hashtable _lockedCards;
    private boolean _isRegistered = false;

    /**
     * Constructs an <TT>OCFClientHandle</TT> instance.
     *
     * @param applicationName name of the client application.
     * @param val long number of the handle.
     */

    public OCFClientHandle(String applicationName, long val) {
        _appName = applicationName;
        _value = val;
        _lockedCards = new Hashtable();
        // A new handle is registered at once, and only close() clears this flag.
        _isRegistered = true;
    }

    void addLockedCard(OCFCardHandle cardHandle) {
        debug("addLockedCard", "");
        _lockedCards.put(cardHandle, "");
    }

    void close() {
        debug("close", "");
        // Cleared before unlocking, so a lock() of this client that the unlock wakes refuses it.
        _isRegistered = false;
        // unlock() removes each card from this table while it is being enumerated. Hashtable's
        // keys() enumeration is not fail-fast, so this does not throw.
        for (Enumeration e = _lockedCards.keys(); e.hasMoreElements();) {
            ((OCFCardHandle) e.nextElement()).unlock(this);
        }
    }

    void debug(String method, String msg) {
        try {
            OCFDebug.debugln("OCFClientHandle::" + method + " " + msg);
        } catch (Exception e) {
        }
    }

    /**
     * Check if OCFClientHandle equals to this OCFClientHandle.
     * @param pk  OCFClientHandle to check
     * @return true if equals
     */
    public boolean equals(OCFClientHandle pk) {
        // Compares handle values only; the application name is ignored.
        if (pk.getValue() == _value) return true;
        return false;
    }

    /**
     * Returns the client application name.
     *
     * @return String client app name
     */
    public String getName() {
        return _appName;
    }

    /**
     * Returns the long number in the <TT>OCFClientHandle</TT>.
     *
     * @return the value of the <TT>OCFClientHandle</TT>.<BR>
     */
    public long getValue() {
        return _value;
    }

    boolean isRegistered() {
        return _isRegistered;
    }

    public void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
    }

    void removeLockedCard(OCFCardHandle cardHandle) {
        debug("removeLockedCard", "");
        _lockedCards.remove(cardHandle);
    }

    /**
     * Returns a string representation of the <TT>OCFClientHandle</TT>.
     * @return	    a string that represents the <TT>OCFClientHandle</TT>.<BR>
     */
    public String toString() {
        // don't forget to update this method in case of adding a new one variable to the class!!!
        String str = "";
        str += "Client handle app name  = " + _appName;
        str += "\nClient handle value = " + _value;
        return str;
    }

    public void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
    }
}
