/*
 * Stand-in for the plugin API of the smart card admin GUI (the host program
 * that loads the plugins; not part of this project), written from the
 * plugins' calls only: the context of an applet configuration plugin.
 */
package com.sun.smartcard.gui.client.plugin;

public class AppletConfigPluginGuiCtx extends PluginGuiCtx {
    public void disableApplyButton() {
    }

    public void removeApplyButton() {
    }
}
