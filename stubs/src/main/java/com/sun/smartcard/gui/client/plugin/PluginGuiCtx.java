/*
 * Stand-in for the plugin API of the smart card admin GUI (the host program
 * that loads the plugins; not part of this project), written from the
 * plugins' calls only: the context a plugin adds its tabs to: it keeps them,
 * prints pop-ups on standard output and reads their answers (and file paths)
 * from standard input.
 */
package com.sun.smartcard.gui.client.plugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class PluginGuiCtx {
    private final List<PluginTab> tabs = new ArrayList<PluginTab>();
    private final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

    public List<PluginTab> getTabs() {
        return tabs;
    }

    public void setCallback(SmartCardPlugin plugin) {
    }

    public PluginTab addTab(String name) {
        PluginTab tab = new PluginTab(name);
        tabs.add(tab);
        return tab;
    }

    /** A line of standard input, or null at its end. */
    private String ask(String prompt) {
        System.out.println(prompt);
        try {
            return in.readLine();
        } catch (IOException e) {
            return null;
        }
    }

    public void popupInfo(String title, String message) {
        System.out.println("[info] " + title + ": " + message);
    }

    public void popupWarning(String title, String message) {
        System.out.println("[warning] " + title + ": " + message);
    }

    public void popupError(String title, String message) {
        System.out.println("[error] " + title + ": " + message);
    }

    /** "YES", "NO" or "CANCEL" (also at the end of input). */
    public String popupQuestion(String title, String question) {
        String answer = ask("[question] " + title + ": " + question + " (yes/no/cancel)");
        answer = (answer == null) ? "CANCEL" : answer.trim().toUpperCase();
        return (answer.equals("YES") || answer.equals("NO")) ? answer : "CANCEL";
    }

    public String popupPasswordInput(String prompt) {
        return ask("[password] " + prompt);
    }

    public void enableBusyCursor() {
    }

    public void disableBusyCursor() {
    }

    private File chooseFile(String kind, String dir, String title, String name) {
        String path = ask("[" + kind + " file] " + title + " (in " + dir + (name == null ? "" : ", " + name) + ")");
        return (path == null || path.trim().length() == 0) ? null : new File(path.trim());
    }

    /** The file to read, or null when none is given. */
    public File loadFileChooser(String dir, String title, String name) {
        return chooseFile("load", dir, title, name);
    }

    /** The file to write, or null when none is given. */
    public File saveFileChooser(String dir, String title, String name) {
        return chooseFile("save", dir, title, name);
    }
}
