/*
 * Stand-in for the plugin API of the smart card admin GUI (the host program
 * that loads the plugins; not part of this project), written from the
 * plugins' calls only: the context of a client plugin.
 */
package com.sun.smartcard.gui.client.plugin;

public class ClientPluginGuiCtx extends PluginGuiCtx {
}
