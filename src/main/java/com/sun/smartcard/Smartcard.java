/*
 * Client for a smartcard service reached over a socket. Each public query packs its arguments into
 * a Vector, and getResponse encodes it, sends it as a named method call and decodes the reply
 * Vector. getObject and getElements then take the reply's first element or enumerate it. The
 * constructor registers the client and stores the server's handle, which most requests send first.
 * Blocking waits go through getSyncResponse, which works with suspend, resume and cleanup through
 * the shared suspended and terminated flags and wait/notifyAll on this object.
 */
package com.sun.smartcard;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Smartcard
{
  /**
   * Set by suspend and cleared by resume; while true, getSyncResponse parks its caller on this
   * object's monitor and drops replies that arrive.
   */
  private boolean suspended = false;
  /**
   * Set only by cleanup; once true, getSyncResponse returns null to its callers.
   */
  private boolean terminated = false;
  private String clientName;
  private float clientVersion;
  public static final String VERSION1 = "1.0";
  private OCFClientSocket server;
  /**
   * Server-issued identifier from register; sent as element 0 of client-scoped requests, compared
   * by equals and replaced on each resume.
   */
  private long clientHandle;
  /**
   * Checked and set under the cardListeners monitor so the two event threads start once per
   * instance.
   */
  private boolean threadsRunning = false;
  /**
   * Each listener is stored as both key and value, so a listener added twice is kept once.
   */
  protected Hashtable cardListeners = new Hashtable();
  /**
   * Static, so the OCF_DEBUG system property read by the most recent constructor applies to every
   * instance.
   */
  private static boolean debug = false;
  /**
   * Prepended by the two-argument getClientProperty, e.g. key "x" is looked up as "[raw].x".
   */
  public static String OCF_CLIENT_RAW_PROPERTY_PREFIX = "[raw].";

  public Smartcard()
    throws SmartcardException
  {
    // An empty name is kept as is; only a null name becomes "default".
    this("");
  }

  public Smartcard(String name)
    throws SmartcardException
  {
    this(name, "1");
  }

  public Smartcard(String name, String version)
    throws SmartcardException
  {
    if (name == null)
      this.clientName = new String("default");
    else {
      this.clientName = new String(name);
    }
    
    // A null or literal "null" version falls back to "1", so the client registers as version 1.0.
    if ((version == null) || (version.equals("null"))) {
      version = "1";
    }
    // Only the exact string "0" is rejected here; "0.0" parses to 0.0 and is accepted.
    if ("0".equals(version)) {
      throw new SmartcardInvalidVersionException();
    }
    try
    {
      // Any text Float.parseFloat rejects, such as "abc", is reported as
      // SmartcardInvalidVersionException.
      this.clientVersion = Float.parseFloat(version);
    } catch (NumberFormatException e) {
      throw new SmartcardInvalidVersionException();
    }
    debug = Boolean.getBoolean("OCF_DEBUG");

    // The socket must exist before register sends the first request and sets clientHandle; a
    // registration failure propagates out of the constructor.
    this.server = new OCFClientSocket();
    register();
  }

  public void addCardListener(CardListener listener)
    throws SmartcardException
  {
    this.cardListeners.put(listener, listener);

    synchronized (this.cardListeners) {
      // Threads start only for the first listener; removeCardListener never resets the flag, so
      // re-adding a listener starts no new threads.
      if (this.threadsRunning == false) {
	CardInsertedThread insertedThread = new CardInsertedThread(this);
	insertedThread.start();
	CardRemovedThread removedThread = new CardRemovedThread(this);
	removedThread.start();
	this.threadsRunning = true;
      }
    }
  }

  public boolean cardPresent(CardSpec cardSpec, ReaderSpec readerSpec)
    throws SmartcardException
  {
    Vector request = new Vector();

    request.add(new Long(this.clientHandle));
    request.add(cardSpec.getCardName());
    request.add(readerSpec.getReaderName());

    // Presence is signalled by the call returning normally; SmartcardNoCardException means absent,
    // and any other SmartcardException propagates.
    try {
      getResponse("isCardPresent", request);
    } catch (SmartcardNoCardException e) {
      return false;
    }
    return true;
  }

  public Enumeration cardServices(String cardName)
    throws SmartcardException
  {
    Object request = new Vector();

    ((Vector) request).add(cardName);
    Object services = getElements("listCardServices", (Vector) request);
    // Unlike the other list methods, a missing or empty reply raises an exception instead of
    // returning null.
    if (services == null)
      throw new SmartcardUnknownResultsException();
    return ((Enumeration) services);
  }

  public Enumeration cardsConfigured()
    throws SmartcardException
  {
    // A null request sends no payload; an empty reply yields null rather than an empty
    // enumeration.
    return getElements("listCardsConfigured", null);
  }

  public void cleanup() {
    // Setting the flag before deregistering makes blocked getSyncResponse callers return null once
    // their pending server call comes back.
    synchronized (this) {
      this.terminated = true;
    }

    deregister();
  }

  public Enumeration clientProperties()
    throws SmartcardException
  {
    Vector request = new Vector();

    request.add(new Long(this.clientHandle));

    return getElements("listClientProperties", request);
  }

  public static boolean debugOn()
  {
    return debug;
  }

  public void deleteClientProperty(String key)
    throws SmartcardException
  {
    Vector request = new Vector();

    request.add(new Long(this.clientHandle));
    request.add(key);
    getResponse("deleteClientProperty", request);
  }

  public void deleteProperty(String key)
    throws SmartcardException
  {
    // Among the shown methods, only this one rejects a null key before sending.
    if (key == null)
      throw new SmartcardParameterErrorException();
    Vector request = new Vector();
    request.add(key);
    getResponse("deleteProperty", request);
  }

  private void deregister() {
    Vector request = new Vector();

    request.add(new Long(this.clientHandle));
    // Failures are printed, not thrown, so suspend and cleanup do not throw from here.
    try
    {
      getResponse("deregister", request);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Equality depends only on the server handle, so client names and versions are not compared.
   */
  public boolean equals(Object other)
  {
    if (!(other instanceof Smartcard))
      return false;
    if (((Smartcard) other).clientHandle == this.clientHandle) {
      return true;
    }
    return false;
  }

  protected long getClientHandle()
  {
    return this.clientHandle;
  }

  public String getClientName()
  {
    return new String(this.clientName);
  }

  public String getClientProperty(String key)
    throws SmartcardException
  {
    Vector request = new Vector();

    request.add(new Long(this.clientHandle));
    request.add(key);

    // Returns null when the reply is empty.
    return (String) getObject("getClientProperty", request);
  }

  public String getClientProperty(String key, String defaultValue)
    throws SmartcardException
  {
    try
    {
      // The raw-prefixed key is tried first. If the lookup throws, the caller's default is
      // returned, e.g. default "30" gives "30", and only a null default turns the failure into an
      // error naming the key.
      defaultValue = getClientProperty(OCF_CLIENT_RAW_PROPERTY_PREFIX + 
				       key);
    }
    catch (SmartcardException e) {
      if (defaultValue == null) {
	throw new SmartcardException("Property : " + key + 
				     " not defined");
      }
    }

    return defaultValue;
  }

  public float getClientVersion()
  {
    return this.clientVersion;
  }

  private Enumeration getElements(String method, Vector request)
    throws SmartcardException
  {
    // A null result gives null; otherwise the first reply element is cast to a Vector and its
    // items are enumerated.
    Object result = (Vector) getObject(method, request);
    if (result == null) {
      return null;
    }
    return ((Vector) result).elements();
  }

  private Object getObject(String method, Vector request)
    throws SmartcardException
  {
    Vector response = getResponse(method, request);
    // Only the first element of the decoded reply is used; later elements are ignored.
    if ((response == null) || (response.size() == 0)) {
      return null;
    }
    return response.elementAt(0);
  }

  public String getProperty(String key)
    throws SmartcardException
  {
    Vector request = new Vector();

    request.add(key);

    return (String) getObject("getProperty", request);
  }

  private Vector getResponse(String method, Vector request)
    throws SmartcardException
  {
    String encoded = null;

    // Argument-free calls send a null payload instead of an encoded empty list.
    if (request != null) {
      encoded = OCFEncoder.encode(request);
    }

    // Every request goes to the same "OCF"/"OCFService" pair; only the method name varies.
    return OCFDecoder.decode(this.server.serverResponse("OCF", "OCFService", 
							method, encoded));
  }

  // Blocks until the server answers; waits while suspended, retries on timeout
  // and returns null once the client has been terminated, or when the thread is
  // interrupted while suspended (its interrupt status is kept).
  private Vector getSyncResponse(String method, Vector request)
    throws SmartcardException
  {
    // Encoded once up front and re-encoded only after a suspension, because resume changes the
    // handle.
    String encoded = OCFEncoder.encode(request);

    while (true)
    {
      if (this.terminated)
	return null;
      try
      {
	if (this.suspended)
	{
	  synchronized (this)
	  {
	    while (this.suspended) {
	      System.out.println("Thread suspended...");
	      wait();
	    }
	    System.out.println("Thread resumed");
	  }

	  // resume registered afresh, so element 0 is overwritten with the new handle; every caller
	  // shown puts the handle first.
	  request.setElementAt(new Long(this.clientHandle), 0);
	  encoded = OCFEncoder.encode(request);
	}

	String reply = this.server.serverResponse("OCF", "OCFService", 
						 method, encoded);
	// A reply that arrives after cleanup or suspend is dropped; after suspend the loop waits, then
	// resends with the new handle.
	if (this.terminated)
	  return null;
	if (this.suspended)
	  continue;

	return OCFDecoder.decode(reply);
      }
      catch (SmartcardTimeoutException e)
      {
        // A timeout re-sends the request. Other SmartcardExceptions and an interrupt end the
        // wait, and any remaining exception is printed and retried.
        System.out.println(method + " timeout occured");
      } catch (SmartcardException e) {
        e.printStackTrace();
        throw e;
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return null;
      }catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public Enumeration listCardAuthMechanisms(String cardName)
    throws SmartcardException
  {
    Vector request = new Vector();

    request.add(cardName);

    return getElements("listCardAuthMechanisms", request);
  }

  public Enumeration listClients()
    throws SmartcardException
  {
    return getElements("listClients", null);
  }

  /**
   * Runs the calls in sequence: lists cards, readers and properties, waits for an inserted card,
   * lists its services and auth mechanisms, then blocks until any card is removed.
   */
  public static void main(String[] args)
  {
    try {
      Smartcard smartcard = new Smartcard("client1", "1.0");
      Enumeration cards = smartcard.cardsConfigured();
      while ((cards != null) && (cards.hasMoreElements()))
        System.out.println("Card: " + (String) cards.nextElement());
      Enumeration elements;
      String key;
      elements = smartcard.readersConfigured();
      while ((elements != null) && (elements.hasMoreElements())) {
        System.out.println("Reader: " + 
			   (String) elements.nextElement());
      }
      Object card = null;
      // Errors while listing server properties are swallowed so the rest of the run continues.
      try {
	elements = smartcard.properties();
	while ((elements != null) && (elements.hasMoreElements())) {
	  key = (String) elements.nextElement();
	  System.out.println("Server Property: " + key + " Value: " + 
			     smartcard.getProperty(key));
        } 
      } catch (Exception ignored) {
      }
      elements = smartcard.clientProperties();
      while ((elements != null) && (elements.hasMoreElements())) {
	key = (String) elements.nextElement();
	System.out.println("Client Property: " + key + " Value: " + 
			   smartcard.getClientProperty(key));
      }
      smartcard.cardPresent(new CardSpec(), new ReaderSpec());
      // Whether this blocks depends on the TimeoutSpec values, through the branch in
      // waitForCardInserted.
      card = smartcard.waitForCardInserted(new 
						       CardSpec(), new ReaderSpec(), new AIDSpec(),
						       new TimeoutSpec());
      System.out.println("Name of Card inserted: " + 
			 ((Card) card).getCardName());
      System.out.println("Name of Reader : " + 
			 ((Card) card).getReaderName());
      System.out.println("SlotID : " + 
			 ((Card) card).getSlotID());
      smartcard.cardPresent(new CardSpec(), new ReaderSpec());

      elements = smartcard.cardServices("CyberFlex");
      while ((elements != null) && (elements.hasMoreElements()))
        System.out.println("CardService: " + 
			   (String) elements.nextElement());

      // test card properties for a specific card
      elements  = ((Card) card).properties();
      while  ((elements !=null) &&
                     (elements.hasMoreElements()))
                System.out.println("Card Property: " +
			    (String) elements.nextElement());
                            
      elements = 
      smartcard.listCardAuthMechanisms("CyberFlex");
      while ((elements != null) && 
	     (elements.hasMoreElements())) {
	System.out.println("AuthMech: " + 
			   (String) elements.nextElement());
      }
      // Prints null if the client is terminated or the thread is interrupted while waiting.
      card = smartcard.waitForAnyCardRemoved();
      System.out.println("Card removed: " + card);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public Enumeration properties()
    throws SmartcardException
  {
    return getElements("listProperties", null);
  }

  public Enumeration readersConfigured()
    throws SmartcardException
  {
    return getElements("listReadersConfigured", null);
  }

  private void register()
    throws SmartcardUnknownObjectException, SmartcardException, SmartcardServerException
  {
    Vector request = new Vector();

    request.add(this.clientName);
    request.add(new Float(this.clientVersion));
    Long handle = (Long) getObject("register", request);
    this.clientHandle = handle.longValue();
  }

  public void removeCardListener(CardListener listener)
    throws SmartcardException
  {
    this.cardListeners.remove(listener);
  }

  public String restartOCF()
    throws SmartcardException
  {
    return (String) getObject("restartOCF", null);
  }

  public void resume()
    throws SmartcardException
  {
    // Registers before clearing the flag, so woken getSyncResponse callers pick up the new handle.
    register();

    synchronized (this) {
      this.suspended = false;
      // Wakes every thread parked in getSyncResponse's wait loop.
      notifyAll();
    }
  }

  public void setClientProperty(String key, String value)
    throws SmartcardException
  {
    Vector request = new Vector();

    request.add(new Long(this.clientHandle));
    request.add(key);
    request.add(value);
    getResponse("setClientProperty", request);
  }

  public void setProperty(String key, String value)
    throws SmartcardException
  {
    Vector request = new Vector();

    request.add(key);
    request.add(value);
    getResponse("setProperty", request);
  }

  public void suspend() {
    synchronized (this) {
      // Set before deregistering, so a blocked caller drops any reply that arrives after this
      // point and waits for resume.
      this.suspended = true;
    }

    deregister();
  }

  private Card waitForAnyCardEvent(String method)
    throws SmartcardException, InterruptedException
  {
    Vector request = new Vector();

    request.add(new Long(this.clientHandle));

    Vector response = getSyncResponse(method, request);
    // Null means terminated or interrupted; an empty reply is treated as an error.
    if (response == null) return null;
    if (response.size() == 0) {
      throw new SmartcardUnknownResultsException();
    }
    // The first reply element is the server's card handle, wrapped into a Card bound to this
    // client.
    long cardHandle = ((Long) response.elementAt(0)).longValue();

    return new Card(this, cardHandle);
  }

  Card waitForAnyCardInserted()
    throws SmartcardException, InterruptedException
  {
    return waitForAnyCardEvent("waitForAnyCardInserted");
  }

  Card waitForAnyCardRemoved()
    throws SmartcardException, InterruptedException
  {
    return waitForAnyCardEvent("waitForAnyCardRemoved");
  }

  public Card waitForCardInserted(CardSpec cardSpec, ReaderSpec readerSpec, AIDSpec aidSpec, TimeoutSpec timeoutSpec)
    throws SmartcardException
  {
    Vector request = new Vector();

    request.add(new Long(this.clientHandle));
    request.add(cardSpec.getCardName());
    request.add(readerSpec.getReaderName());
    request.add(aidSpec.getAID());
    request.add(new Integer(timeoutSpec.getFlags()));
    request.add(new Integer(timeoutSpec.getTimeout()));

    Vector response = null;

    // Timeout 0 with bit 0x1 clear uses the retrying, suspend-aware loop; otherwise one request is
    // made. E.g. timeout 0 with flags 2 loops, while timeout 0 with flags 1 does not.
    if ((timeoutSpec.getTimeout() == 0) && ((timeoutSpec.getFlags() & 0x1) == 0))
    {
      response = getSyncResponse("waitForCardInserted", request);
    }
    else {
      response = getResponse("waitForCardInserted", request);
    }
    // A null from termination or interrupt also ends here and is reported as an unknown result.
    if ((response == null) || (response.size() == 0)) {
      throw new SmartcardUnknownResultsException();
    }
    long cardHandle = ((Long) response.elementAt(0)).longValue();

    return new Card(this, cardHandle);
  }

  public void waitForCardRemoved(Card card)
    throws SmartcardException
  {
    Vector request = new Vector();

    request.add(new Long(this.clientHandle));
    request.add(new Long(card.getCardHandle()));

    // The reply is discarded; returning means a reply came, the client was terminated or the
    // thread was interrupted.
    getSyncResponse("waitForCardRemoved", request);
  }
}
