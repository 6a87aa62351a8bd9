/*
 * Stand-in for the OpenCard Framework (not served by any registry), written
 * from this project's calls only: a terminal failure (CommunicationErrorException).
 */
package opencard.core.terminal;

public class CommunicationErrorException extends CardTerminalException {
    public CommunicationErrorException(String msg) {
        super(msg);
    }
}
