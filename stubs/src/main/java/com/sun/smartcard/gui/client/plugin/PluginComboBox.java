/*
 * Stand-in for the plugin API of the smart card admin GUI (the host program
 * that loads the plugins; not part of this project), written from the
 * plugins' calls only: a combo box of entries, with the one selected.
 */
package com.sun.smartcard.gui.client.plugin;

import java.util.ArrayList;
import java.util.List;

public class PluginComboBox extends PluginWidget {
    private final boolean editable;
    private final List<String> entries = new ArrayList<String>();
    private String selected;

    PluginComboBox(String label, boolean editable) {
        super(label);
        this.editable = editable;
    }

    public void addEntry(String entry) {
        entries.add(entry);
        if (selected == null) {
            selected = entry;
        }
    }

    public String getSelectedEntry() {
        return selected;
    }

    public void setSelectedItem(String item) {
        selected = item;
    }

    /** Selects an entry, or types another where the box is editable. */
    public void set(String value, SmartCardPlugin plugin) {
        if (editable || entries.contains(value)) {
            selected = value;
        }
        plugin.comboAction(this);
    }

    public String getValueText() {
        return selected + " of " + entries;
    }
}
