package com.sun.opencard.common;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

public class EventDispatcher {
  private boolean     isActive;
  private LinkedList  eventQueue;

  /**
   * Creates an inactive dispatcher with an empty event queue.
   *
   */
  public EventDispatcher() {
    eventQueue = new LinkedList();
    isActive   = false;
  }

  /**
   * Activate the dispatcher
   */
  public void activate() {
    isActive = true;
    new Thread(new Runnable() {
      public void run() {
	handleEvents();
      }
    }).start();
  }

  /**
   * Close this dispatcher
   */
  public void close() {
    synchronized(eventQueue) {
      isActive = false;
      eventQueue.notify();
    }
  }

  /**
   * Used by objects that generate events to enqueue them to be dispatched.
   * Holds the lock on the listener collection while the event is enqueued.
   *
   * @param subject the source of the event (e.g. this)
   * @param listeners a Collection object containing all listeners that should
   * be notified of this event
   */
  void enqueueEvent(Object subject, Collection listeners) {
    synchronized(listeners) {
      synchronized(eventQueue) {
	eventQueue.addLast(new Event(listeners, subject));
	eventQueue.notifyAll();
      }
    }
  }

  private void handleEvents() {
    while(isActive) {
      Event event;
      synchronized(eventQueue) {
	while(true) {
	  if (!eventQueue.isEmpty()) {
	    event = (Event)eventQueue.removeFirst();
	    break;
	  } else
	    try {
	      eventQueue.wait();
	      if (!isActive)
		return;
	    } catch(InterruptedException e) {
	      e.printStackTrace();
	    }
	}
      }
      event.doNotify();
    }
  }

  private static class Event {
    private Collection listeners;
    private Object     subject;

    Event(Collection listeners, Object subject) {
      this.listeners = listeners;
      this.subject   = subject;
    }

    void doNotify() {
      for (Iterator it = listeners.iterator(); it.hasNext();)
	((EventListener)it.next()).dispatchEvent(subject);
    }
  }
}
