/*
 * Stand-in for the plugin API of the smart card admin GUI (the host program
 * that loads the plugins; not part of this project), written from the
 * plugins' calls only: a check box.
 */
package com.sun.smartcard.gui.client.plugin;

public class PluginCheckBox extends PluginWidget {
    private boolean checked;

    PluginCheckBox(String label) {
        super(label);
    }

    public boolean getState() {
        return checked;
    }

    public void setChecked() {
        checked = true;
    }

    public void setUnchecked() {
        checked = false;
    }

    /** Checks ("true") or unchecks the box. */
    public void set(String value, SmartCardPlugin plugin) {
        checked = Boolean.parseBoolean(value);
        plugin.checkBoxAction(this);
    }

    public String getValueText() {
        return String.valueOf(checked);
    }
}
