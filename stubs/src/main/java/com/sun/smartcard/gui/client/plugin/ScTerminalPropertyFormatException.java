/*
 * Stand-in for the plugin API of the smart card admin GUI (the host program
 * that loads the plugins; not part of this project), written from the
 * plugins' calls only: terminal properties the host refuses.
 */
package com.sun.smartcard.gui.client.plugin;

public class ScTerminalPropertyFormatException extends Exception {
    public ScTerminalPropertyFormatException(String message) {
        super(message);
    }
}
