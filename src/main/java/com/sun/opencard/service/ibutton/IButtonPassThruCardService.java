package com.sun.opencard.service.ibutton;

import com.sun.opencard.service.common.PassThruCardService;

/**
 * IButton implementation of PassThruCardService
 */
public class IButtonPassThruCardService extends PassThruCardService {

    /** 
     * pass APDU exchange to the card
     */
    public void testMyself(byte [] command) {
	// The raw bytes are sent unchanged, and nothing is returned to the caller.
	sendCommandAPDU(command);
    }
}
