/*
 * User-info card service for iButton; its constructor sets the inherited ocf_codes to iButton
 * codes.
 */
package com.sun.opencard.service.ibutton;

import com.sun.opencard.service.common.UserInfoCardService;

public class IButtonUserInfoCardService extends UserInfoCardService {

    public IButtonUserInfoCardService() {
	ocf_codes = new IButtonCode();
    }
}
