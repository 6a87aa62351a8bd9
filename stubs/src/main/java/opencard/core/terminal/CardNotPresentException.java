/*
 * Stand-in for the OpenCard Framework (not served by any registry), written
 * from this project's calls only: the failure of a terminal that has no card.
 */
package opencard.core.terminal;

public class CardNotPresentException extends CardTerminalException {
    public CardNotPresentException(String msg, CardTerminal terminal, Slot slot) {
        super(msg == null ? "no card present" : msg, terminal);
    }
}
