/*
 * Reuses the inherited challenge-response service with an IButtonCode instance as its ocf_codes.
 */
package com.sun.opencard.service.ibutton;

import com.sun.opencard.service.common.ChallengeResponseCardService;

public class IButtonChallengeResponseCardService extends ChallengeResponseCardService
{

	public IButtonChallengeResponseCardService () {
		super();

		// Comes after super(), so it replaces any value the parent constructor set.
		ocf_codes = new IButtonCode ();
	}
}
