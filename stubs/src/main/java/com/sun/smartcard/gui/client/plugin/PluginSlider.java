/*
 * Stand-in for the plugin API of the smart card admin GUI (the host program
 * that loads the plugins; not part of this project), written from the
 * plugins' calls only: a slider between a least and a greatest value.
 */
package com.sun.smartcard.gui.client.plugin;

public class PluginSlider extends PluginWidget {
    private final int min;
    private final int max;
    private int value;

    PluginSlider(String label, int min, int max) {
        super(label);
        this.min = min;
        this.max = max;
        this.value = min;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = Math.max(min, Math.min(max, value));
    }

    /** Moves the slider. */
    public void set(String value, SmartCardPlugin plugin) {
        setValue(Integer.parseInt(value));
        plugin.sliderAction(this);
    }

    public String getValueText() {
        return value + " (" + min + ".." + max + ")";
    }
}
