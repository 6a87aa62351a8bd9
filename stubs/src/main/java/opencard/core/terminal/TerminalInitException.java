/*
 * Stand-in for the OpenCard Framework (not served by any registry), written
 * from this project's calls only: a terminal failure (TerminalInitException).
 */
package opencard.core.terminal;

public class TerminalInitException extends CardTerminalException {
    public TerminalInitException(String msg) {
        super(msg);
    }
}
