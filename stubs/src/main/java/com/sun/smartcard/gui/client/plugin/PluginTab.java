/*
 * Stand-in for the plugin API of the smart card admin GUI (the host program
 * that loads the plugins; not part of this project), written from the
 * plugins' calls only: a tab of widgets.
 */
package com.sun.smartcard.gui.client.plugin;

import java.util.ArrayList;
import java.util.List;

public class PluginTab {
    private final String name;
    private final List<PluginWidget> widgets = new ArrayList<PluginWidget>();

    PluginTab(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<PluginWidget> getWidgets() {
        return widgets;
    }

    private <W extends PluginWidget> W add(W widget) {
        widgets.add(widget);
        return widget;
    }

    public PluginTextField addTextField(String label) {
        return add(new PluginTextField(label));
    }

    public PluginPassword addPassword(String label) {
        return add(new PluginPassword(label));
    }

    public PluginButton addButton(String label) {
        return add(new PluginButton(label));
    }

    public PluginComboBox addComboBox(String label, boolean editable) {
        return add(new PluginComboBox(label, editable));
    }

    public PluginCheckBox addCheckBox(String label) {
        return add(new PluginCheckBox(label));
    }

    public PluginSlider addSlider(String label, int min, int max) {
        return add(new PluginSlider(label, min, max));
    }
}
