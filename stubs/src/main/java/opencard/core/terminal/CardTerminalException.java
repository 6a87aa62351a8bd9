/*
 * Stand-in for the OpenCard Framework (not served by any registry), written
 * from this project's calls only: a card terminal failure.
 */
package opencard.core.terminal;

import opencard.core.OpenCardException;

public class CardTerminalException extends OpenCardException {
    public CardTerminalException() {
        super(null);
    }

    public CardTerminalException(String msg) {
        super(msg);
    }

    public CardTerminalException(String msg, CardTerminal terminal) {
        super(terminal == null ? msg : msg + " (" + terminal.getName() + ")");
    }
}
