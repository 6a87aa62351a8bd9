/*
 * Stand-in for the plugin API of the smart card admin GUI (the host program
 * that loads the plugins; not part of this project), written from the
 * plugins' calls only: a plugin that cannot start.
 */
package com.sun.smartcard.gui.client.plugin;

public class PluginException extends Exception {
    public PluginException(String message) {
        super(message);
    }
}
