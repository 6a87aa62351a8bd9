package com.sun.opencard.service.ocf;

import com.sun.opencard.common.OCFConstants;
import com.sun.opencard.common.OCFDebug;
import com.sun.opencard.server.OCFCardHandle;
import com.sun.opencard.server.OCFClientHandle;
import com.sun.opencard.server.OCFServer;
import com.sun.opencard.service.common.ServiceUtil;
import com.sun.opencard.utils.OCFUtils;

import java.util.Enumeration;
import java.util.Hashtable;

import opencard.core.event.CTListener;
import opencard.core.event.CardTerminalEvent;
import opencard.core.service.CardServiceFactory;
import opencard.core.service.CardServiceRegistry;
import opencard.core.terminal.Slot;

/**
 * This class receives card terminal events and forwards card
 * insertions and removals to the waiting services.
 */
class OCF_CTListener implements CTListener {

    // the hashtable that stores all the services waiting for cards,
    // keyed by a Long wait id taken from the waitid counter
    private Hashtable svcs = new Hashtable();
    private long waitid = 0;

    // add the fSvc to the hashtable and return its wait id
    long addWaitingService(CTListeningService fSvc) {
	long id;
	synchronized (svcs) {
	    ++waitid;
	    svcs.put(new Long(waitid), fSvc);
	    id = waitid;
	}
	return id;
    }

    public void cardInserted(CardTerminalEvent ev) {
	try {
	    debug("cardInserted", "");
	    Slot ts = ev.getSlot();
	    String tname = ts.getCardTerminal().getName();

	    // set variables to track new card
	    String propName = getATRPropName(tname);
	    String propValue = ServiceUtil.toHexString(
				    ts.getCardID().getATR());
	    debug("cardInserted", "setting propName = ["+propName+"] " +
				 "propValue = ["+propValue+"]");
	    OCFUtils.setProperty(propName, propValue);

	    CardServiceFactory cs = CardServiceRegistry.getRegistry().find(ts.getCardID());
	    String cname = cs.getName();

	    // A card present when OCF starts is reported by its terminal and by
	    // getATRsOfExistingCards: it keeps the handle it got first.
	    long ch = OCFServer.getCardHandle(cname, tname);
	    if (ch == 0 || OCFServer.getCardHandle(ch).getCardTerminalEvent().getSlot() != ts)
		ch = OCFServer.createCardHandle(ev, cname, tname);
	    debug("cardInserted", cname + " inserted in " + tname +
				", handle=" + ch);
	    synchronized (svcs) {
		Enumeration e = svcs.elements();
		while (e.hasMoreElements()) {
		    CTListeningService os = (CTListeningService)e.nextElement();
		    os.cardInserted(ch, cname, tname, cs);
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public void cardRemoved(CardTerminalEvent ev) {
	try {
	    OCFCardHandle ch = null;
	    debug("cardRemoved", "");
	    Slot ts = ev.getSlot();
	    String tname = ts.getCardTerminal().getName();

	    // set variables to track removing card
	    String propName = getATRPropName(tname);
	    debug("cardRemoved", "removing propName = ["+propName+"]");
	    OCFUtils.deleteProperty(propName);

	    ch = OCFServer.removeHandle(ts.getSlotID(), tname);

	    synchronized (svcs) {
			debug("cardRemoved", "signaling " + svcs.size() + " threads");
			Enumeration e = svcs.elements();
			while (e.hasMoreElements()) {
				CTListeningService os = (CTListeningService)e.nextElement();
				os.cardRemoved(ch);
			}
	    }
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    private static void debug(String sBuf1, String sBuf2) {

	try {

	    StringBuffer sb = new StringBuffer();
	    sb.append("OCFListener : <");
	    sb.append(sBuf1);
	    sb.append("> ");
	    sb.append(sBuf2);

	    OCFDebug.debugln(sb.toString());
	} catch (Exception ex) {
	    // if OCFDebug.debugln fails, we don't wan't to
	    // stop the system.  therefore, ignore ALL
	    // exceptions
	}
    }

    void deregister(OCFClientHandle fClient) throws Exception {
	debug("deregister", "waking up all waiting threads");

	long fClientHandle = fClient.getValue();

	synchronized (svcs) {
	    Enumeration e = svcs.elements();
	    while (e.hasMoreElements()) {
		CTListeningService os = (CTListeningService)e.nextElement();
		os.deregister(fClientHandle);
	    }
	}
    }

    private String getATRPropName(String tname) {
	return OCFConstants.OCF_SERVER_PROPERTY_PREFIX+tname+".0.ATR";
    }

    void removeWaitingService (long fWaitHandle) {
	synchronized (svcs) {
	    if (svcs.remove(new Long(fWaitHandle)) == null) {
		debug("removeWaitingService", "remove failed");
	    }
	}
    }
}
