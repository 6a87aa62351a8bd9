/*
 * Stand-in for the OpenCard Framework (not served by any registry), written
 * from this project's calls only: an unchecked card service failure.
 */
package opencard.core.service;

public class CardServiceRuntimeException extends RuntimeException {
}
