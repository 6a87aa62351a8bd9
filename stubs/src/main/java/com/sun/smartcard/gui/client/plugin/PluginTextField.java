/*
 * Stand-in for the plugin API of the smart card admin GUI (the host program
 * that loads the plugins; not part of this project), written from the
 * plugins' calls only: a text field that keeps its text.
 */
package com.sun.smartcard.gui.client.plugin;

public class PluginTextField extends PluginWidget {
    private String text = "";
    private boolean editable = true;

    PluginTextField(String label) {
        super(label);
    }

    public String getText() {
        return text;
    }

    /** null clears the field, as in the host's text fields. */
    public void setText(String text) {
        this.text = (text == null) ? "" : text;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /** Types the text, if the field is editable. */
    public void set(String value, SmartCardPlugin plugin) {
        if (editable) {
            text = value;
        }
    }

    public void press(SmartCardPlugin plugin) {
        plugin.textAction(this);
    }

    public String getValueText() {
        return text + (editable ? "" : " (read-only)");
    }
}
