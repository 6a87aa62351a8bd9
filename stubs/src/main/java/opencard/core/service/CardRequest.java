/*
 * Stand-in for the OpenCard Framework (not served by any registry), written
 * from this project's calls only: asks SmartCard.waitForCard for a card that
 * offers a card service class.
 */
package opencard.core.service;

public class CardRequest {
    final Class serviceClass;

    public CardRequest(Class serviceClass) {
        this.serviceClass = serviceClass;
    }
}
