package com.sun.opencard.service.cyberflex;

import com.sun.opencard.service.common.ChallengeResponseCardService;

/**  
 *  
 * CyberFlex Challenge Response Card Service, extends ChallengeResponseCardService. 
 *<p>  
 * 
 *  
 */
public class CyberFlexChallengeResponseCardService 
    extends ChallengeResponseCardService
{
    /**
     * Constructor.
     *
     */
    public CyberFlexChallengeResponseCardService(){
    	super();
    	// Set after super() so the inherited challenge-response commands use the CyberFlex code
    	// table.
    	ocf_codes = new CyberFlexCode();
    }
}
