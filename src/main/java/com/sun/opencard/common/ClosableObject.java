package com.sun.opencard.common;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Abstract base-class of objects that may be closed and
 * that will notify listeners of this event. To use this
 * functionality, derive your object from this abstract class.
 */
public
abstract class ClosableObject 
{

   // XXX Obviously, this implementation is rather inefficient
   // XXX open issue:  What kind of Listeners to use:  invocation in the
   // same thread, creating a new thread, ...
   private HashMap listeners
	   = new HashMap();
   private boolean  isActive = true;
   protected ClosableObject() {}

   /**
    * Checks whether the closable object is active.
    * When a closable object was closed (explicitly or otherwise),
    * the object may not be reactivated.
    */
   public boolean isActive()
   {
      return isActive;
   }

   /**
    * Adds a class-close-listener.
    */

   public void addCloseListener(ObjectCloseListener listener)
   {
      CloseEventRegistration reg = new CloseEventRegistration(listener, this);
      synchronized(listeners) {
	 if(!isActive) return;
	 reg.activate();
	 listeners.put(listener, reg);
      }
   }

   /**
    * Removes a listener.
    */
   public void removeCloseListener(ObjectCloseListener listener)
   {
      synchronized(listeners) {
	 CloseEventRegistration reg =
	    (CloseEventRegistration)listeners.remove(listener);
	 if(reg != null){
	    reg.listener = null;  // ends its thread without telling the listener
	    reg.handleEvent();
	 }
      }
   }

   /**
    * Closes the object. To be overridden by implementations.
    * Overridden implementations should close down all services
    * that are no longer available as a result of the closed
    * object.
    */
   protected void close()
   {
      synchronized(listeners) {
	 isActive = false;
	 Iterator i = listeners.values().iterator();
	 while(i.hasNext()){
	    CloseEventRegistration reg = 
	       (CloseEventRegistration)i.next();
	    reg.handleEvent();
	 }
      }
   } 

   private class CloseEventRegistration implements Runnable {
      private ObjectCloseListener listener;
      private ClosableObject closableObject;
      private boolean isActive;
      CloseEventRegistration(ObjectCloseListener listener,
			     ClosableObject     closableObject) 
      {
	 this.listener = listener;
	 this.closableObject = closableObject;
      }
      void activate()
      {
	 isActive = true;
	 (new Thread(this)).start();
      }
      public void run()
      {
	 synchronized(this){
	    while(isActive){
	       try{
		  wait();
	       } catch(InterruptedException e){
		  OCFDebug.printStackTrace(e);
	       }
	    }
	 }
	 if(listener != null)
	    listener.objectClosed(closableObject);
      }
      void handleEvent()
      {
	 synchronized(this){
	    isActive = false;
	    notify();
	 }
      }
   } // CloseEventRegistration
} // ClosableObject
