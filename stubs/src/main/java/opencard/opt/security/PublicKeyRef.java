/*
 * Stand-in for the OpenCard Framework (not served by any registry), written
 * from this project's calls only: a reference to a public key kept on a card.
 */
package opencard.opt.security;

public interface PublicKeyRef extends java.security.PublicKey {
}
