/*
 * Card service for iButton passwords, which declares no members of its own.
 */
package com.sun.opencard.service.ibutton;

import opencard.core.service.CardService;

public class IButtonPasswordCardService extends CardService {
}
