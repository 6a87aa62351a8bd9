package com.sun.opencard.common;

/**
 * Receives the events an EventDispatcher delivers.
 */
public interface EventListener {

  public void dispatchEvent(Object subject);
}
