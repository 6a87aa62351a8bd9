/*
 * Reuses the inherited user info service with a CyberFlexCode instance as its ocf_codes.
 */
package com.sun.opencard.service.cyberflex;

import com.sun.opencard.service.common.UserInfoCardService;

public class CyberFlexUserInfoCardService extends UserInfoCardService
{

	public CyberFlexUserInfoCardService () {
		super();

		ocf_codes = new CyberFlexCode ();
	}
}
