/*
 * Stand-in for the OpenCard Framework (not served by any registry), written
 * from this project's calls only: hears cards come and go.
 */
package opencard.core.event;

public interface CTListener {
    void cardInserted(CardTerminalEvent ev);

    void cardRemoved(CardTerminalEvent ev);
}
