/*
 * Stand-in for the OpenCard Framework (not served by any registry), written
 * from this project's calls only: the root of its checked exceptions.
 */
package opencard.core;

public class OpenCardException extends Exception {
    public OpenCardException(String msg) {
        super(msg);
    }
}
