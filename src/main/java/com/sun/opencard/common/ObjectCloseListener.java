/*
 * Callback notified with the closable object once it is closed.
 */
package com.sun.opencard.common;

public interface ObjectCloseListener {
    public void objectClosed(ClosableObject o);
} // ObjectCloseListener
