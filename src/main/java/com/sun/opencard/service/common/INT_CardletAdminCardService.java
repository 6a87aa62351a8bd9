/*
 * Thin adapter that casts a CardService to CardletAdminCardService, runs one admin operation and
 * returns the outcome encoded by OCFReturnValues. Each operation starts from OCF_SUCCESS; any
 * exception, including a failed cast, becomes OCF_EXCEPTION with the exception's message instead
 * of propagating.
 */
package com.sun.opencard.service.common;

import com.sun.opencard.common.OCFConstants;
import com.sun.opencard.common.OCFDebug;
import com.sun.opencard.common.OCFReturnValues;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import opencard.core.service.CardService;
import opencard.core.service.CardServiceException;

/**
 * Invokes the operations of a CardletAdminCardService and wraps their
 * results in OCFReturnValues strings.
 */

public class INT_CardletAdminCardService  {

    public boolean authorize(CardService cs, String cardName, 
                     String cardTerminalName, String command) {
	try {
	    OCFDebug.debugln(
		"INT_CardletAdminCardService::Invoking CardletAdminCardService");
	    OCFDebug.debugln(" method with owner =  " + cardName + 
		" currentUID = " + cardTerminalName);
	    // Any exception thrown during the authorization check counts as a refusal.
	    return ServiceUtil.authorize(cs, cardName, 
		cardTerminalName, command);
	} catch (Exception e) {
	    return false;
	}
    }

    public String listApplets(CardService cs, String cardName) throws Exception {
      OCFReturnValues ocfrv = new OCFReturnValues(OCFConstants.OCF_SUCCESS, null);

	Vector v = null;
	String names = "";
	try {
	    v = ((CardletAdminCardService)cs).listApplets();
	    Enumeration e = v.elements();
	    while (e.hasMoreElements()) {
		// Each name gets a leading space, so ["a", "b"] gives " a b", and no applets give "".
		names = names + " " + (String)e.nextElement();
	    }
	} catch (Exception e) {
		ocfrv.setMessage(e.getMessage());
        	ocfrv.setStatus(OCFConstants.OCF_EXCEPTION);
        	return ocfrv.getReturnValues();
	}
	// Added only on success; a failed listing carries the message and status only.
	ocfrv.addReturnParam("applets", names);
        return ocfrv.getReturnValues();
    }
    
    public String loadApplet(CardService cs, String cardName, 
                     String cardTerminalName, Hashtable applet)
        throws CardServiceException {

	// The hashtable is passed on unchanged; its keys are up to the card service.
	OCFReturnValues ocfrv = new OCFReturnValues(OCFConstants.OCF_SUCCESS, null);

	try {
	    OCFDebug.debugln("INT_cardletAdmin::hash before call to loadApplet:"
			     + applet);
	    ((CardletAdminCardService)cs).loadApplet(applet);
	} catch (Exception e) {
		ocfrv.setMessage(e.getMessage());
        	ocfrv.setStatus(OCFConstants.OCF_EXCEPTION);
        	return ocfrv.getReturnValues();
	}
	return ocfrv.getReturnValues();
    }

    public String unloadAllApplets(CardService cs, String cardName, 
                        String aid) throws CardServiceException {
        
	OCFReturnValues ocfrv = new OCFReturnValues(OCFConstants.OCF_SUCCESS, null);

	try {
	    byte[] bkupAID=null;

            // The AID string becomes bytes in the platform default charset; a null AID is passed
            // on as a null array.
            if (aid!=null) {
	        ((CardletAdminCardService)cs).unloadAllApplets( aid.getBytes());
            }
            else {
	        ((CardletAdminCardService)cs).unloadAllApplets(bkupAID);
            }
	} catch (Exception e) {
		ocfrv.setMessage(e.getMessage());
        	ocfrv.setStatus(OCFConstants.OCF_EXCEPTION);
        	return ocfrv.getReturnValues();
	}
	return ocfrv.getReturnValues();
    }

    public String unloadApplet(CardService cs, String cardName, 
                        String aid, String name) 
        throws CardServiceException {

	OCFReturnValues ocfrv = new OCFReturnValues(OCFConstants.OCF_SUCCESS, null);

	try {
	    byte[] bkupAID=null;

            // Same AID conversion as unloadAllApplets; the name is passed as given, even when
            // null.
            if (aid!=null) {
                ((CardletAdminCardService)cs).unloadApplet(aid.getBytes(), name);
            }
            else {
                ((CardletAdminCardService)cs).unloadApplet(bkupAID, name);
            }
	} catch (Exception e) {
		ocfrv.setMessage(e.getMessage());
        	ocfrv.setStatus(OCFConstants.OCF_EXCEPTION);
        	return ocfrv.getReturnValues();
	}
	return ocfrv.getReturnValues();
    }
}
