/*
 * Stand-in for the OpenCard Framework (not served by any registry), written
 * from this project's calls only: a card service failure.
 */
package opencard.core.service;

import opencard.core.OpenCardException;

public class CardServiceException extends OpenCardException {
    public CardServiceException(String msg) {
        super(msg);
    }
}
