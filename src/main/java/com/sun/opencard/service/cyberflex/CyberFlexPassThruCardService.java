package com.sun.opencard.service.cyberflex;

import com.sun.opencard.service.common.PassThruCardService;

/**  
 *  
 * CyberFlex Pass Thru Card Service, extends PassThruCardService. 
 * <p> 
 *  
 */
public class CyberFlexPassThruCardService extends PassThruCardService {

    public void testMyself(byte[] data){
		// Sends the caller's raw bytes through the inherited sendCommandAPDU.
		sendCommandAPDU(data);
	}
}
