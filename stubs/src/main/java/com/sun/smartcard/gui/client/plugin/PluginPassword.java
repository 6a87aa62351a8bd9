/*
 * Stand-in for the plugin API of the smart card admin GUI (the host program
 * that loads the plugins; not part of this project), written from the
 * plugins' calls only: a password field that keeps its text.
 */
package com.sun.smartcard.gui.client.plugin;

public class PluginPassword extends PluginWidget {
    private String text = "";

    PluginPassword(String label) {
        super(label);
    }

    public String getPassword() {
        return text;
    }

    /** null clears the field, as in the host's text fields. */
    public void setText(String text) {
        this.text = (text == null) ? "" : text;
    }

    public void setEchoChar(char c) {
    }

    public void set(String value, SmartCardPlugin plugin) {
        text = value;
    }

    public void press(SmartCardPlugin plugin) {
        plugin.passwordAction(this);
    }

    public String getValueText() {
        return text.replaceAll(".", "*");
    }
}
