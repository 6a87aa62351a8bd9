/*
 * Delivers one card insertion or removal notice to the parent terminal on a new thread: start
 * stores which event it is, and that thread's run then calls cardInsert or cardRemove.
 */
package com.sun.opencard.terminal.scm.SCMStc;

public class SCMStcCardEvent implements Runnable {
    private Thread m_rThread = null;
    private boolean cardinsert;

    private SCMStcCardTerminal scmCT = null;

    public SCMStcCardEvent(SCMStcCardTerminal parent) {
	scmCT = parent;
	m_rThread = null;
    }

    public synchronized void run() {
	if (cardinsert == false)
	    scmCT.cardRemove();
	else
	    scmCT.cardInsert();
    }

    public synchronized void start(boolean insert) {
	cardinsert = insert;
	m_rThread = new Thread(this);
	Thread.yield();
	m_rThread.start();
    }

    public synchronized void stop() {
	m_rThread = null;
    }
}
