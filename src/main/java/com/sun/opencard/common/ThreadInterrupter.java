/*
 * Interrupts the thread that constructed it when the watched object closes.
 */
package com.sun.opencard.common;

public class ThreadInterrupter implements ObjectCloseListener {
    final Thread thread = Thread.currentThread();
    public void objectClosed(ClosableObject o){ 
	thread.interrupt();
    }
}
