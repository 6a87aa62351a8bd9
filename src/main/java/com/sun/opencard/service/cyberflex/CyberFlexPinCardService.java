package com.sun.opencard.service.cyberflex;

import com.sun.opencard.service.common.PinCardService;

/**  
 *  
 * CyberFlex Pin Cards Service, extends PinCardService. 
 *<p>  
 * 
 *  
 */
public class CyberFlexPinCardService extends PinCardService
{
    /**
     * Constructor.
     */
    public CyberFlexPinCardService(){
        super();
        // Set after super() so the inherited PIN commands use the CyberFlex code table.
        ocf_codes = new CyberFlexCode();
    }
    
}
