/*
 * Stand-in for the OpenCard Framework (not served by any registry), written
 * from this project's calls only: a command sent to a card, taken as it is.
 */
package opencard.core.terminal;

public class CommandAPDU extends APDU {
    public CommandAPDU(byte[] apdu) {
        super(apdu, apdu.length);
    }

    public CommandAPDU(byte[] buf, int length) {
        super(buf, length);
    }
}
