/*
 * Stand-in for the plugin API of the smart card admin GUI (the host program
 * that loads the plugins; not part of this project), written from the
 * plugins' calls only: the context of a card terminal plugin: the host's
 * configuration for it and an in-memory list of the active and inactive
 * terminals (properties name, model, port, factory).
 */
package com.sun.smartcard.gui.client.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class TerminalPluginGuiCtx extends PluginGuiCtx {
    private static final String[] KEYS = { "name", "model", "port", "factory" };

    private final Properties cfg;
    private final List<Properties> active = new ArrayList<Properties>();
    private final List<Properties> inactive = new ArrayList<Properties>();

    public TerminalPluginGuiCtx(Properties cfg) {
        this.cfg = cfg;
    }

    public Properties getCfg() {
        return cfg;
    }

    public List<Properties> getTerminals(boolean isActive) {
        return isActive ? active : inactive;
    }

    private static boolean exists(List<Properties> list, String key, String value) {
        for (Properties p : list) {
            if (value != null && value.equals(p.getProperty(key))) {
                return true;
            }
        }
        return false;
    }

    public boolean activeTerminalExists(String name) {
        return exists(active, "name", name);
    }

    public boolean inactiveTerminalExists(String name) {
        return exists(inactive, "name", name);
    }

    public boolean activeDeviceExists(String port) {
        return exists(active, "port", port);
    }

    public boolean inactiveDeviceExists(String port) {
        return exists(inactive, "port", port);
    }

    /** Each of name, model, port and factory must be given, without '|' or white space. */
    public void checkTerminalPropertyFormat(Properties p) throws ScTerminalPropertyFormatException {
        for (String key : KEYS) {
            String value = p.getProperty(key);
            if (value == null || value.length() == 0 || !value.matches("[^|\\s]+")) {
                throw new ScTerminalPropertyFormatException("Invalid " + key + ": [" + value + "]");
            }
        }
    }

    public void addTerminal(Properties p, boolean isActive) throws ScTerminalPropertyFormatException {
        checkTerminalPropertyFormat(p);
        getTerminals(isActive).add(p);
    }

    public void removeTerminal(String name, boolean isActive) {
        getTerminals(isActive).removeIf(p -> name.equals(p.getProperty("name")));
    }
}
