/*
 * Builds the configuration form for one card terminal inside a host GUI and turns the user's edits
 * into a property set that the host stores on its active or inactive list. The constructor takes
 * starting values from the passed properties. With none passed, it takes them from the host config
 * and works in add mode. It then lays out two tabs, where the port control is either a combo box
 * of serial devices or a text field. okButtonPushed reads the fields and compares them with the
 * stored defaults through checkUnsavedChanges. It then validates format, name and port uniqueness,
 * replaces the old entry and makes the result the new baseline. cancelOperation reuses the same
 * comparison before it lets edits be dropped.
 */
package com.sun.smartcard.gui.supplemental.plugins.terminal;

import com.sun.smartcard.gui.client.plugin.PluginButton;
import com.sun.smartcard.gui.client.plugin.PluginCheckBox;
import com.sun.smartcard.gui.client.plugin.PluginComboBox;
import com.sun.smartcard.gui.client.plugin.PluginGuiCtx;
import com.sun.smartcard.gui.client.plugin.PluginPassword;
import com.sun.smartcard.gui.client.plugin.PluginSlider;
import com.sun.smartcard.gui.client.plugin.PluginTab;
import com.sun.smartcard.gui.client.plugin.PluginTextField;
import com.sun.smartcard.gui.client.plugin.ScTerminalPropertyFormatException;
import com.sun.smartcard.gui.client.plugin.SmartCardPlugin;
import com.sun.smartcard.gui.client.plugin.TerminalPluginGuiCtx;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class DefaultTerminalPlugin implements SmartCardPlugin {
    private PluginTextField tfFactory;
    /**
     * Each "*Default" string holds the last saved value for its field, and checkUnsavedChanges
     * compares against it with equals, so a null default never matches and always counts as a
     * change.
     */
    private String tfFactoryDefault;
    private PluginTextField tfName;
    private String tfnameDefault;
    private PluginTextField tfModel;
    private String tfModelDefault;
    /**
     * Any "modelmutable" config value other than "false" makes the model field editable.
     */
    private boolean modelMutable;
    private PluginTextField tfPort;
    private PluginComboBox cbPort;
    private String tfPortDefault;
    /**
     * True only when the config asks for a serial port and the device directory yields at least
     * one name; it decides whether cbPort or tfPort is created and read, and only that one of the
     * two is non-null.
     */
    private boolean portTypeSerial;
    /**
     * Passed to addComboBox; it defaults to true when "anyportok" is absent.
     */
    private boolean anyPortOK;
    private String serialDevDirectory = "/dev/cua";
    private TerminalPluginGuiCtx pgc;
    private boolean unsavedChanges = false;
    /**
     * The current list choice; activeDefault is the choice as last saved, and any difference
     * between them counts as an unsaved change.
     */
    private boolean active = false;
    private boolean activeDefault = false;
    /**
     * Set when the constructor got no properties and cleared after a successful save; while set,
     * every check reports changes, both lists are searched for duplicates and no old entry is
     * removed.
     */
    private boolean addNewTerminal = false;
    private boolean singleListOnly = true;
    /**
     * Any value of the "debug" system property, even an empty one, turns on console tracing.
     */
    private boolean debug = (System.getProperty("debug") != null);
    /**
     * The properties re-added as a rollback when replacing a terminal fails.
     */
    private Properties defaultTerminalProperties;

    public DefaultTerminalPlugin(Properties p) {
        this(p, null);
    }

    public DefaultTerminalPlugin(Properties p, TerminalPluginGuiCtx guicontext) {
        this.pgc = guicontext;
        if (this.pgc == null) return;    // no GUI to build without the host's context
        ((PluginGuiCtx) this.pgc).setCallback(this);

        this.defaultTerminalProperties = p;

        if (debug)System.out.println("\n======= DefaultTerminalPlugin =========================================");

        Properties cfgProps = this.pgc.getCfg();

        if (debug)System.out.println("cfgProps: [" + cfgProps.toString() + "]");

        if (debug) {
            if (p != null)
                System.out.println("DefaultTerminalPlugin: properties exist: [" + p.toString() + "]");
            else
                System.out.println("DefaultTerminalPlugin: no properties passed");
        }

        // An "active" key in either source, with any value, starts the terminal on the active list
        // and makes that the saved state.
        if (((p != null) && (p.getProperty("active") != null)) || (cfgProps.getProperty("active") != null)) {
            this.activeDefault = true;
            this.active = true;
        }

        // Passed properties mean an existing terminal is being edited; without them the host
        // config supplies starting values and the plugin adds a new terminal.
        if (p != null)
            setDefaultsFromProperties(p);
        else {
            setDefaultsFromProperties(cfgProps);

            this.addNewTerminal = true;
        }

        if (debug)System.out.println("\nDefaultTerminalPlugin: addNewTerminal = [" + this.addNewTerminal +
                "] " + " active = [" + this.active + "] " + " activeDefault = [" + this.activeDefault + "]");

        this.portTypeSerial = false;
        // For example, porttype=serial with no serialdevdirectory lists /dev/cua; an absent or
        // other porttype leaves portTypeSerial false and uses a plain text field.
        if (cfgProps.getProperty("porttype", "any").equals("serial")) {
            this.portTypeSerial = true;

            this.serialDevDirectory = cfgProps.getProperty("serialdevdirectory", this.serialDevDirectory);
        }

        this.modelMutable = (!cfgProps.getProperty("modelmutable", "false").equals("false"));

        this.anyPortOK = cfgProps.getProperty("anyportok", "true").equals("true");

        PluginTab tab1 = ((PluginGuiCtx) this.pgc).addTab("Basic Configuration");
        this.tfName = tab1.addTextField("Unique Card Terminal Name");
        this.tfName.setText(this.tfnameDefault);

        this.tfModel = tab1.addTextField("Model Name");
        this.tfModel.setText(this.tfModelDefault);
        this.tfModel.setEditable(this.modelMutable);

        if (this.portTypeSerial) {
            // A null result comes from an unlistable directory or one with no device entries;
            // clearing portTypeSerial makes later reads use tfPort instead.
            Enumeration serialDevs = getSerialDeviceNames(this.serialDevDirectory);
            if (serialDevs != null) {
                this.cbPort = tab1.addComboBox("Device Port", this.anyPortOK);

                while (serialDevs.hasMoreElements()) {
                    this.cbPort.addEntry((String) serialDevs.nextElement());
                }

                this.cbPort.setSelectedItem(this.tfPortDefault);
            } else this.portTypeSerial = false;
        }

        if (!this.portTypeSerial) {
            this.tfPort = tab1.addTextField("Device Port");
            this.tfPort.setText(this.tfPortDefault);
        }

        PluginTab tab2 = ((PluginGuiCtx) this.pgc).addTab("Advanced Configuration");
        this.tfFactory = tab2.addTextField("Card Terminal Factory");
        this.tfFactory.setText(this.tfFactoryDefault);
    }

    /**
     * Only records the choice; nothing is saved until okButtonPushed, which compares it with
     * activeDefault.
     */
    public void activeState(boolean state) {
        this.active = state;

        if (debug)System.out.println("DefaultTerminalPlugin.activeState: active = [" + this.active + "]");
    }

    public void buttonAction(PluginButton b) {
    }

    /**
     * Returns true to let the cancel go ahead and false when the user answers anything other than
     * "YES" to the unsaved-changes question.
     */
    public boolean cancelOperation() {
        if (debug)System.out.println("DefaultTerminalPlugin.cancelOperation");

        checkUnsavedChanges();

        if (this.unsavedChanges) {
            String ync = ((PluginGuiCtx) this.pgc).popupQuestion("Unsaved Changes",
                    "You have unsaved changes - do you want to cancel?");

            if (debug)System.out.println("DefaultTerminalPlugin.cancelOperation: ync = [" + ync + "]");

            if (!ync.equals("YES")) return false;
        }

        return true;
    }

    public void checkBoxAction(PluginCheckBox cb) {
    }

    /**
     * Returns false and shows an error when the port would collide with an existing device. For an
     * existing terminal with an unchanged port, the port already sits on its own list, so a hit
     * counts only when the terminal moves lists. For example, an inactive terminal switched to
     * active with the same port fails only if that port is already on the active list. New
     * terminals and changed ports are checked against both lists.
     */
    public boolean checkDeviceName(String terminalPort) {
        ((PluginGuiCtx) this.pgc).enableBusyCursor();

        boolean onActiveList = this.pgc.activeDeviceExists(terminalPort);
        boolean onInactiveList = this.pgc.inactiveDeviceExists(terminalPort);

        boolean nameChanged = !terminalPort.equals(this.tfPortDefault);

        ((PluginGuiCtx) this.pgc).disableBusyCursor();

        boolean dupOnActive = false;
        boolean dupOnInactive = false;

        if ((!this.addNewTerminal) && (!nameChanged)) {
            if (this.active != this.activeDefault) {
                if ((this.active) && (onActiveList)) dupOnActive = true;

                if ((!this.active) && (onInactiveList)) dupOnInactive = true;
            }

        } else {
            if (onActiveList) dupOnActive = true;

            if (onInactiveList) dupOnInactive = true;
        }

        // When the name is on both lists, the active list is the one reported.
        if ((dupOnActive) || (dupOnInactive)) {
            String conflictList;
            if (dupOnActive)
                conflictList = "ACTIVE";
            else {
                conflictList = "INACTIVE";
            }

            ((PluginGuiCtx) this.pgc).popupError("Duplicate Name",
                    "This device name: [" + terminalPort + "] already exists on the " + conflictList + " list");

            return false;
        }

        return true;
    }

    /**
     * Same duplicate rules as checkDeviceName, applied to the terminal name and compared against
     * the saved name instead of the saved port.
     */
    public boolean checkTerminalName(String terminalName) {
        ((PluginGuiCtx) this.pgc).enableBusyCursor();

        boolean onActiveList = this.pgc.activeTerminalExists(terminalName);
        boolean onInactiveList = this.pgc.inactiveTerminalExists(terminalName);

        boolean nameChanged = !terminalName.equals(this.tfnameDefault);

        ((PluginGuiCtx) this.pgc).disableBusyCursor();

        boolean dupOnActive = false;
        boolean dupOnInactive = false;

        if ((!this.addNewTerminal) && (!nameChanged)) {
            if (this.active != this.activeDefault) {
                if ((this.active) && (onActiveList)) dupOnActive = true;

                if ((!this.active) && (onInactiveList)) dupOnInactive = true;
            }

        } else {
            if (onActiveList) dupOnActive = true;

            if (onInactiveList) dupOnInactive = true;
        }

        if ((dupOnActive) || (dupOnInactive)) {
            String conflictList;
            if (dupOnActive)
                conflictList = "ACTIVE";
            else {
                conflictList = "INACTIVE";
            }

            ((PluginGuiCtx) this.pgc).popupError("Duplicate Name",
                    "This terminal name: [" + terminalName + "] already exists on the " + conflictList + " list");

            return false;
        }

        return true;
    }

    /**
     * Reads whichever port widget the constructor built, then applies the same comparison used
     * when OK is pressed.
     */
    public void checkUnsavedChanges() {
        String terminalFactory = this.tfFactory.getText();
        String terminalName = this.tfName.getText();
        String terminalModel = this.tfModel.getText();
        String terminalPort;
        if (this.portTypeSerial)
            terminalPort = this.cbPort.getSelectedEntry();
        else {
            terminalPort = this.tfPort.getText();
        }

        Properties ap = new Properties();
        ap.setProperty("factory", terminalFactory);
        ap.setProperty("name", terminalName);
        ap.setProperty("model", terminalModel);
        ap.setProperty("port", terminalPort);

        checkUnsavedChanges(ap);
    }

    /**
     * Sets unsavedChanges when any of the four values differs from its default, the active state
     * has moved, or the terminal is new. For example, switching active from false to true with all
     * text unchanged still counts as a change.
     */
    public void checkUnsavedChanges(Properties ap) {
        String terminalFactory = ap.getProperty("factory");
        String terminalName = ap.getProperty("name");
        String terminalModel = ap.getProperty("model");
        String terminalPort = ap.getProperty("port");

        if ((terminalFactory.equals(this.tfFactoryDefault)) && (terminalName.equals(this.tfnameDefault)) && (terminalModel.equals(this.tfModelDefault)) && (terminalPort.equals(this.tfPortDefault)))
            this.unsavedChanges = false;
        else this.unsavedChanges = true;

        if (this.active != this.activeDefault)
            this.unsavedChanges = true;

        if (this.addNewTerminal)
            this.unsavedChanges = true;

        if (debug)System.out.println("DefaultTerminalPlugin.checkUnsavedChanges: unsavedChanges = " + this.unsavedChanges);
    }

    public void comboAction(PluginComboBox cb) {
    }

    /**
     * Keeps entries that are neither regular files, directories nor hidden, which leaves device
     * nodes, and returns their full paths. It returns null both when the directory can't be listed
     * and when nothing matches, and the constructor treats either case as having no serial choice.
     */
    private Enumeration getSerialDeviceNames(String devDir) {
        File devDirFile = new File(devDir);
        File[] devFiles = devDirFile.listFiles();

        if (devFiles == null) {
            return null;
        }

        Vector devNames = new Vector();

        for (int fn = 0; fn < devFiles.length; fn++) {
            if (debug)System.out.println("getPath(): [" + devFiles[fn].getPath() + "]\n" + " isFile(): [" + devFiles[fn].isFile() + "]");

            if ((!devFiles[fn].isFile()) && (!devFiles[fn].isDirectory()) && (!devFiles[fn].isHidden())) {
                devNames.add(devFiles[fn].getPath());
            }
        }

        if (devNames.isEmpty()) {
            return null;
        }

        return devNames.elements();
    }

    /**
     * Returns the properties to keep, or null when format, name, port or the host's add fails. If
     * nothing changed, the properties are returned without validation and the host lists are left
     * alone.
     */
    public Properties okButtonPushed(boolean activeState) {
        ((PluginGuiCtx) this.pgc).enableBusyCursor();

        this.active = activeState;

        String terminalName = this.tfName.getText();
        String terminalModel = this.tfModel.getText();
        String terminalPort;
        if (this.portTypeSerial)
            terminalPort = this.cbPort.getSelectedEntry();
        else {
            terminalPort = this.tfPort.getText();
        }
        String terminalFactory = this.tfFactory.getText();

        Properties ap = new Properties();
        ap.setProperty("name", terminalName);
        ap.setProperty("model", terminalModel);
        ap.setProperty("port", terminalPort);
        ap.setProperty("factory", terminalFactory);

        checkUnsavedChanges(ap);

        if (debug)System.out.println("OK Button pushed.          name: [" + terminalName + "]\n" + "         model: [" + terminalModel + "]\n" + "          port: [" + terminalPort + "]\n" + "       factory: [" + terminalFactory + "]\n" + "        active: [" + this.active + "]\n" + "unsavedChanges: [" + this.unsavedChanges + "]\n" + "addNewTerminal: [" + this.addNewTerminal + "]\n" + "        active: [" + this.active + "]\n" + " activeDefault: [" + this.activeDefault + "]\n" + "unsavedChanges: [" + this.unsavedChanges + "]");

        if (!this.unsavedChanges) {
            ((PluginGuiCtx) this.pgc).disableBusyCursor();
            return ap;
        }

        // The host checks the format first, so malformed input is rejected before the duplicate
        // lookups run.
        try {
            this.pgc.checkTerminalPropertyFormat(ap);
        } catch (ScTerminalPropertyFormatException stpfe) {
            ((PluginGuiCtx) this.pgc).disableBusyCursor();

            ((PluginGuiCtx) this.pgc).popupError("Error in Terminal Properties", stpfe.getMessage());

            return null;
        }

        // Both name checks turn the busy cursor off themselves before returning, so these early
        // returns need no extra call.
        if (!checkTerminalName(terminalName)) {
            return null;
        }

        if (!checkDeviceName(terminalPort)) {
            return null;
        }

        // Editing replaces the entry: the old one is removed under its saved name from the list it
        // was on before the new one is added, so a renamed or moved terminal leaves no stale copy.
        if (!this.addNewTerminal) this.pgc.removeTerminal(this.tfnameDefault, this.activeDefault);
        try {
            this.pgc.addTerminal(ap, this.active);
        } catch (ScTerminalPropertyFormatException stpfe) {
            ((PluginGuiCtx) this.pgc).disableBusyCursor();

            ((PluginGuiCtx) this.pgc).popupWarning("Terminal Property Format Error", stpfe.getMessage());

            // A rollback is needed only when an old entry was removed above; a failed add of a new
            // terminal leaves nothing to restore.
            if (!this.addNewTerminal)
                try {
                    ((PluginGuiCtx) this.pgc).enableBusyCursor();

                    // The rollback re-adds the properties last saved (or given to the
                    // constructor), with the previous active state.
                    this.pgc.addTerminal(this.defaultTerminalProperties, this.activeDefault);
                } catch (ScTerminalPropertyFormatException stpfe2) {
                    ((PluginGuiCtx) this.pgc).disableBusyCursor();

                    ((PluginGuiCtx) this.pgc).popupError("Can't Recover Previous Terminal State", stpfe2.getMessage());
                }

            ((PluginGuiCtx) this.pgc).disableBusyCursor();

            return null;
        }

        // After a successful add, the saved state becomes the new baseline, so an immediate later
        // check reports no changes and a later failure rolls back to this version.
        this.activeDefault = this.active;
        this.addNewTerminal = false;

        setDefaultsFromProperties(ap);
        this.defaultTerminalProperties = ap;    // what a later rollback restores

        ((PluginGuiCtx) this.pgc).disableBusyCursor();

        return ap;
    }

    public void passwordAction(PluginPassword pp) {
    }

    /**
     * Keys missing from p become null defaults.
     */
    public void setDefaultsFromProperties(Properties p) {
        this.tfFactoryDefault = p.getProperty("factory");
        this.tfnameDefault = p.getProperty("name");
        this.tfModelDefault = p.getProperty("model");
        this.tfPortDefault = p.getProperty("port");
    }

    public void sliderAction(PluginSlider sl) {
    }

    /**
     * Only traces the edit; identity comparison picks which field fired, and any other field is
     * reported as "(unknown)".
     */
    public void textAction(PluginTextField tf) {
        String tfn = "(unknown)";
        if (tf == this.tfName)
            tfn = "name";
        else if (tf == this.tfModel)
                tfn = "model";
            else if (tf == this.tfPort)
                    tfn = "port";
                else if (tf == this.tfFactory)
                        tfn = "factory";

        if (debug)System.out.println("DefaultTerminalPlugin.textAction: Updated: [" + tfn + "] " + "Contents: [" + tf.getText() + "]");
    }

    public void toggleButtonAction(boolean toggleButtonState) {
    }
}
