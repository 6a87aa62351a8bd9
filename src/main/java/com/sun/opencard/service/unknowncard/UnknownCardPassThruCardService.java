package com.sun.opencard.service.unknowncard;

import com.sun.opencard.service.common.PassThruCardService;

/**  
 *  
 * Pass Thru Card Service for cards no other factory claims, extends
 * PassThruCardService. 
 * <p> 
 *  
 */
public class UnknownCardPassThruCardService extends PassThruCardService {
}
