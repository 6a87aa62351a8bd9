/*
 * PIN card service for iButton that installs iButton status codes at construction.
 */
package com.sun.opencard.service.ibutton;

import com.sun.opencard.service.common.PinCardService;

public class IButtonPinCardService extends PinCardService {

    public IButtonPinCardService() {
	ocf_codes = new IButtonCode();
    }
}
