/*
 * Stand-in for the plugin API of the smart card admin GUI (the host program
 * that loads the plugins; not part of this project), written from the
 * plugins' calls only: a button.
 */
package com.sun.smartcard.gui.client.plugin;

public class PluginButton extends PluginWidget {
    PluginButton(String label) {
        super(label);
    }

    public void set(String value, SmartCardPlugin plugin) {
    }

    public void press(SmartCardPlugin plugin) {
        plugin.buttonAction(this);
    }

    public String getValueText() {
        return "";
    }
}
