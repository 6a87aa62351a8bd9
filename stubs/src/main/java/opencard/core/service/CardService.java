/*
 * Stand-in for the OpenCard Framework (not served by any registry), written
 * from this project's calls only: the base of a card service. Allocating the
 * channel twice, or releasing it without allocating, does no harm.
 */
package opencard.core.service;

public class CardService {
    private CardServiceScheduler scheduler;
    private CardChannel channel;

    protected void initialize(CardServiceScheduler scheduler, SmartCard card, boolean blocking)
            throws CardServiceException {
        this.scheduler = scheduler;
    }

    protected void allocateCardChannel() {
        channel = scheduler.channel;
    }

    protected CardChannel getCardChannel() {
        return channel;
    }

    protected void releaseCardChannel() {
        channel = null;
    }
}
