/*
 * Stand-in for the OpenCard Framework (not served by any registry), written
 * from this project's calls only: hands the services of one SmartCard their
 * channel to its slot.
 */
package opencard.core.service;

import opencard.core.terminal.Slot;

public class CardServiceScheduler {
    final CardChannel channel;

    CardServiceScheduler(Slot slot) {
        channel = new CardChannel(slot);
    }
}
