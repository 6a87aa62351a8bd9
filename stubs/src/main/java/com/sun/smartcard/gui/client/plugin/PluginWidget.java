/*
 * Stand-in for the plugin API of the smart card admin GUI (the host program
 * that loads the plugins; not part of this project), written from the
 * plugins' calls only: a widget of a tab, known by its label (the host's side).
 */
package com.sun.smartcard.gui.client.plugin;

public abstract class PluginWidget {
    private final String label;

    PluginWidget(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /** Sets the value as a user would; a choice, a check or a slide tells the plugin. */
    public abstract void set(String value, SmartCardPlugin plugin);

    /** Presses the button, or Enter in the field. */
    public void press(SmartCardPlugin plugin) {
    }

    public abstract String getValueText();

    public String toString() {
        return getClass().getSimpleName() + " \"" + label + "\" = " + getValueText();
    }
}
