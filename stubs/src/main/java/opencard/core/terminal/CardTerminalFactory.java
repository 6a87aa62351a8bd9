/*
 * Stand-in for the OpenCard Framework (not served by any registry), written
 * from this project's calls only: makes the terminals of one
 * OpenCard.terminals entry.
 */
package opencard.core.terminal;

public interface CardTerminalFactory {
    void open();

    void close();

    void createCardTerminals(CardTerminalRegistry registry, String[] args)
            throws CardTerminalException, TerminalInitException;
}
