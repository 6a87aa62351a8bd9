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

/**
 * Terminal configuration plugin for the scmi2c card terminal.
 *
 */
public class SCMI2cTerminalPlugin implements SmartCardPlugin {
  private PluginTextField tfFactory;
  private String tfFactoryDefault;
  private PluginTextField tfName;
  private String tfnameDefault;
  private PluginTextField tfModel;
  private String tfModelDefault;
  private boolean modelMutable;
  private PluginTextField tfPort;
  private PluginComboBox cbPort;
  private String tfPortDefault;
  private boolean portTypeInternal;
  private boolean anyPortOK;
  private String internalDevDirectory = "/dev";
  private TerminalPluginGuiCtx pgc;
  private boolean    unsavedChanges = false;
  private boolean    active = false;
  private boolean    activeDefault = false;
  private boolean    addNewTerminal = false;
  private boolean    singleListOnly = true;
  /**
   * Any value of the "debug" system property, even an empty one, turns on console tracing. It is
   * read once per instance.
   */
  private boolean    debug = (System.getProperty("debug") != null);
                        
  
  /**
   * Stored terminal properties.
   */
  private Properties defaultTerminalProperties;

  /**
   * Create a new plugin with terminal properties.
   */
  public SCMI2cTerminalPlugin(Properties p) {
    this(p, null);
  }

  /**
   * Create a new plugin with the plugin context and
   * terminal properties.
   */
  public SCMI2cTerminalPlugin(Properties p, TerminalPluginGuiCtx guicontext) {
	    pgc = guicontext;
	    if (pgc == null) return;    // no GUI to build without the host's context
	    ((PluginGuiCtx) pgc).setCallback(this);
	    defaultTerminalProperties = p;
	    if (debug) System.out.println("\n======= SCMI2cTerminalPlugin =========");
	    // get the plugin configuration properties
	    Properties cfgProps = pgc.getCfg();
	    if (debug) System.out.println("cfgProps: [" + cfgProps.toString() + "]");
	   
        // If properties were passed to constructor, then this is an
        // existing terminal whose information has been retrieved 
        // from the configuration.
        if (debug) {
           if (p != null) System.out.println("SCMI2cTerminalPlugin: properties exist: ["+p.toString()+"]");
           else System.out.println("SCMI2cTerminalPlugin:  no properties passed");
        }
        // Only the presence of an "active" key matters, not its value, so "active=false" also
        // marks the terminal active. Both flags start equal, so a toggle shows up as an unsaved
        // change.
        if (((p != null) && p.getProperty("active") != null) || (cfgProps.getProperty("active") != null)) {
          // The terminal is marked active.
          activeDefault = true;
          active       = true;
        }
        // The choice between passed properties and plugin configuration decides addNewTerminal,
        // which later forces a uniqueness check and an unsaved change.
        if (p != null) {
          setDefaultsFromProperties(p);
        } else {
          // No terminal properties were passed, so this is a new terminal and the
          // defaults come from the plugin configuration.
          setDefaultsFromProperties(cfgProps);
          addNewTerminal = true;
        }
        if (debug) System.out.println("\nSCMI2cTerminalPlugin: "+
          " addNewTerminal = ["+addNewTerminal+"] "+
          " active = ["     +active+"] "+        
          " activeDefault = ["+activeDefault+"]");

        // Read cfgProps to determine porttype and discover selections.
                        
			// Define choices for port type
			portTypeInternal = false;
			// If 'porttype' is not specified as 'internal', then it is assumed to be 'any'
			// [any] means the user can either use the drop down list or type in a port name.
			// [internal] means port field is the drop down list with no ability to directly edit
			if (cfgProps.getProperty("porttype", "any").equals("internal")) {
			   portTypeInternal = true;
			   // Get the directory in which to look for internal devices. Usually '/dev'.
			   internalDevDirectory = cfgProps.getProperty("internaldevdirectory", internalDevDirectory);
			}
			// Whether the model name field can be edited; false is the default.
			modelMutable = !(cfgProps.getProperty("modelmutable", "false").equals("false"));
			// Whether the port combo box also accepts typed-in names; true is the default.
			anyPortOK = (cfgProps.getProperty("anyportok", "true").equals("true")) ? true : false;
			PluginTab tab1 = ((PluginGuiCtx) pgc).addTab("Basic Configuration");
			tfName = tab1.addTextField("Unique Card Terminal Name");
			tfName.setText(tfnameDefault);
		
			tfModel = tab1.addTextField("Model Name");
			tfModel.setText(tfModelDefault);
			// The model field is read-only unless "modelmutable" is set to something other than
			// "false".
			tfModel.setEditable(modelMutable);
			if(portTypeInternal) {
			      // Fill the port combo box with the port names found in the internal device directory
			      Enumeration internalDevs = getInternalDeviceNames(internalDevDirectory);
			      // Null means the directory could not be listed or held no matching device.
			      // Either way the port is shown as a plain text field.
			      if (internalDevs != null) {
				       cbPort = tab1.addComboBox("Device Port", anyPortOK);
				       while (internalDevs.hasMoreElements()) {
					      cbPort.addEntry ((String) internalDevs.nextElement());
				       }
				       // The default port, which may be absent from the list, is passed to the
				       // combo box as the initial selection.
				       cbPort.setSelectedItem(tfPortDefault);
			      } else {
				     // Revert back to text field because combo box is useless.
				     portTypeInternal = false;
			      }
			}
   		// Exactly one of cbPort and tfPort is created. Later reads choose between them by
   		// portTypeInternal, so that flag must not change after this point.
   		if (!portTypeInternal) {
				tfPort = tab1.addTextField("Device Port");
				tfPort.setText(tfPortDefault);
		    }
			PluginTab tab2 = ((PluginGuiCtx) pgc).addTab("Advanced Configuration");
			tfFactory = tab2.addTextField("Card Terminal Factory");
			tfFactory.setText(tfFactoryDefault);
  }


  /**
   * The active state has changed so the the plugin can perform
   * any activation or deactivation tasks.
   *
   * @param state active state of the current plugin.
   */
  public void activeState(boolean state) {
  }


  /**
   * A button on the panel has been pushed so perform any
   * processing on the specific button.
   */
  public void buttonAction(PluginButton b) {
  }


  /**
   * Someone has pressed the cancel button.
   *
   * @return True if the cancel operation was confirmed, false otherwise.
   */
  public boolean cancelOperation() {
    if (debug) System.out.println("SCMI2cTerminalPlugin.cancelOperation");
    // The fields are re-read first, so edits made since the last check are counted.
    checkUnsavedChanges();
    if (unsavedChanges) {
      String ync = ((PluginGuiCtx) pgc).popupQuestion("Unsaved Changes", "You have unsaved changes - do you want to cancel?");
      if (debug) System.out.println("SCMI2cTerminalPlugin.cancelOperation: ync = ["+ync+"]");
      // Only the exact answer "YES" confirms. Any other answer keeps the dialog open.
      if (!ync.equals("YES")) return false;
    }
    return true;
  }


  public void checkBoxAction(PluginCheckBox cb) {
  }


  /**
   * Returns false after showing an error when the name clashes. Lookups compare against the name
   * loaded at construction or after the last successful save.
   */
  public boolean checkTerminalName(String terminalName) {
    // We cannot check the name for uniqueness if it has not changed from the default.
    ((PluginGuiCtx) pgc).enableBusyCursor();
    boolean onActiveList   = pgc.activeTerminalExists(terminalName);
    boolean onInactiveList = pgc.inactiveTerminalExists(terminalName);
    boolean nameChanged    = !(terminalName.equals(tfnameDefault));
    ((PluginGuiCtx) pgc).disableBusyCursor();
    boolean dupOnActive    = false;
    boolean dupOnInactive  = false;
    if (addNewTerminal || nameChanged) {
      // IF (we want to add a new card terminal) --OR-- (the Name field has changed)
      // THEN the terminal name must not already exist
      if (onActiveList)   dupOnActive   = true;
      if (onInactiveList) dupOnInactive = true;
    } else if (active == activeDefault) {
      // IF (the terminal's active state hasn't changed) && (Name field has not changed)
      // THEN the terminal name exists but on the same (active|inactive) list as the default field values.
    } else {
      // IF (active state has changed) && (Name field has not changed)
      // THEN the terminal name must not exist on the list it is moving to
      if (active && onActiveList)    dupOnActive   = true;
      if (!active && onInactiveList) dupOnInactive = true;
    }
    if (dupOnActive || dupOnInactive) {
      String conflictList;
      // When the name is on both lists, the ACTIVE list is reported.
      if (dupOnActive)   conflictList = "ACTIVE";
      else conflictList = "INACTIVE";
      ((PluginGuiCtx) pgc).popupError("Duplicate Name", "This terminal name: [" + terminalName + "] already exists on the " + conflictList + " list");
      return false;
    }
    return true;  // Named terminal is good
  }

  
  /**
   * Returns false after showing an error, and the caller then aborts the save.
   */
  public boolean checkTerminalPort(String terminalName) {
    // Only one active terminal may use the port; an active terminal keeping its port holds it.
    final String portName = portTypeInternal ? cbPort.getSelectedEntry() : tfPort.getText();
    ((PluginGuiCtx) pgc).enableBusyCursor();
    boolean onActiveList   = pgc.activeDeviceExists(portName);
    ((PluginGuiCtx) pgc).disableBusyCursor();
    if (terminalName.equals(tfnameDefault)) return true; // no change so we don't need to check
    if (onActiveList && (addNewTerminal || !activeDefault || !portName.equals(tfPortDefault))) {
      ((PluginGuiCtx) pgc).popupError("Duplicate Port", "This terminal port: [" + portName + "] already exists on the  ACTIVE list");
      return false;
    }
    return true;  // Named terminal is good
  }
  
  /**
   * Builds the same four keys as okButtonPushed, so both paths use one comparison.
   */
  public void checkUnsavedChanges() {  // Need to check the GUI fields directly for unsaved changes
    String terminalFactory = tfFactory.getText();
    String terminalName    = tfName.getText();
    String terminalModel   = tfModel.getText();
    String terminalPort;
    if (portTypeInternal) {
        terminalPort = cbPort.getSelectedEntry();
    } else {
        terminalPort = tfPort.getText();        
    }
    // Load those values into the array for transfer
    Properties ap = new Properties();
    // The field texts must not be null, because Properties rejects null values.
    ap.setProperty("factory", terminalFactory);
    ap.setProperty("name",    terminalName);
    ap.setProperty("model",   terminalModel);
    ap.setProperty("port", terminalPort);
    checkUnsavedChanges(ap);
  }
  
  /**
   * A default missing from the source properties is null and never equals the field text. For
   * example, with no "model" key, any model text counts as changed.
   */
  public void checkUnsavedChanges(Properties ap) {
    String terminalFactory = ap.getProperty("factory");
    String terminalName    = ap.getProperty("name");
    String terminalModel   = ap.getProperty("model");
    String terminalPort    = ap.getProperty("port");
    if ( terminalFactory.equals(tfFactoryDefault) && 
         terminalName.equals(tfnameDefault)       && 
         terminalModel.equals(tfModelDefault)     &&
         terminalPort.equals(tfPortDefault) )
         unsavedChanges = false;
    else unsavedChanges = true;
    // A toggled active state alone is a change, even when every field matches.
    if (active != activeDefault) unsavedChanges = true;
    // A new terminal always counts as changed, so it is always validated and added, even with
    // untouched defaults.
    if (addNewTerminal)  unsavedChanges = true;
    if (debug) System.out.println("SCMI2cTerminalPlugin.checkUnsavedChanges: unsavedChanges = "+unsavedChanges);
  }
  
  public void comboAction(PluginComboBox cb) {
  }


  // Get the paths of the scmi2c0 device entries in the directory
  private Enumeration getInternalDeviceNames(String devDir) {
	  	File devDirFile = new File(devDir);
		File[] devFiles = devDirFile.listFiles();
	    // listFiles gives null when the path is not a readable directory.
	    if (devFiles == null) return null;
	    Vector devNames = new Vector();

   	   for (int fn = 0; fn < devFiles.length; fn++) {
	  	    if (debug) System.out.println("getPath(): ["+devFiles[fn].getPath()+"] \n"+
               " isFile(): ["+devFiles[fn].isFile()+"]");
		    // Device nodes are neither regular files nor directories. Only an entry named exactly
		    // "scmi2c0" matches, so the list holds at most one path.
		    if (!devFiles[fn].isFile() && !devFiles[fn].isDirectory() && !devFiles[fn].isHidden() &&
		    	devFiles[fn].getName().equals("scmi2c0")){
		       devNames.add(devFiles[fn].getPath());
		    }
	    }
	  	// Null is returned instead of an empty enumeration so the constructor can fall back to a
	  	// text field.
	  	if (devNames.isEmpty()) return null;
	  	else return devNames.elements();
  }

  
  /**
   * An ok button ("OK") of a panel has been pushed or the CR was hit when
   *    inside a tab.   Called when OK button pressed.
   *
   * @param activeState The active state of the plugin.
   * @return Properties of the updated terminal.
   */
  public Properties okButtonPushed(boolean activeState) {
  	((PluginGuiCtx) pgc).enableBusyCursor();
  	// active is set before the change check so that a state toggle alone counts.
  	active = activeState;
    // GUI fields have sent us to the OK button.
    String terminalName    = tfName.getText();
    String terminalModel   = tfModel.getText();
    String terminalPort;
    if (portTypeInternal) {
        terminalPort = cbPort.getSelectedEntry();
    } else {
        terminalPort = tfPort.getText();        
    }
    String terminalFactory = tfFactory.getText();
    // Load those values into the array for transfer
    Properties ap = new Properties();
    ap.setProperty("name",    terminalName);
    ap.setProperty("model",   terminalModel);
    ap.setProperty("port", terminalPort);
    ap.setProperty("factory", terminalFactory);
    checkUnsavedChanges(ap);
	if (debug) System.out.println("OK Button pushed."+
       "          name: ["+terminalName+"]\n"+
       "         model: ["+terminalModel+"]\n"+
       "          port: ["+terminalPort+"]\n"+
       "       factory: ["+terminalFactory+"]\n"+
       "        active: ["+active+"]\n"+
       "unsavedChanges: ["+unsavedChanges+"]\n"+
       "addNewTerminal: ["+addNewTerminal+"]\n"+
       "        active: ["+active+"]\n"+
       " activeDefault: ["+activeDefault+"]\n"+
       "unsavedChanges: ["+unsavedChanges+"]"); 
	// With nothing changed, the values are returned without validation and the stored terminals
	// are left untouched.
	if (unsavedChanges == false) {
    ((PluginGuiCtx) pgc).disableBusyCursor();
 	  return ap;
	}
	// Validate the entered properties
    try {
      // Format validation runs before anything is removed, so malformed input never deletes the
      // existing terminal.
      pgc.checkTerminalPropertyFormat(ap);
    } catch (ScTerminalPropertyFormatException stpfe) {
      // The properties are malformed, so report it and abort
    	 ((PluginGuiCtx) pgc).disableBusyCursor();
      ((PluginGuiCtx) pgc).popupError("Error in Terminal Properties", stpfe.getMessage());
      return null;
    }
    // First, check for duplicate terminal name, if we supplied the name
    if (!checkTerminalName(terminalName))
    { 
      // Null tells the caller that the save failed. The error dialog has already been shown.
      return null;
    }
    // Second, check that the port is not already in use
    if (!checkTerminalPort(terminalName))
    { 
      return null;
    }
    
    // If this is not a new terminal, then delete the old terminal name and properties.
    if (!addNewTerminal) {
      // Removing and then adding makes a rename or an active/inactive move a single replace. The
      // removal uses the old name and old list.
      pgc.removeTerminal(tfnameDefault, activeDefault);
    }
    // Now, add a new one. user proposed values
    try {
      pgc.addTerminal(ap, active);
    } catch (ScTerminalPropertyFormatException stpfe) {
        // recover old values, because we have a problem that we must tell the user about.
      ((PluginGuiCtx) pgc).disableBusyCursor();
      ((PluginGuiCtx) pgc).popupWarning("Terminal Property Format Error", stpfe.getMessage());
      // A new terminal had nothing removed, so there is nothing to restore.
      if (!addNewTerminal) {
        try {
          // Restore the previous terminal.
          ((PluginGuiCtx) pgc).enableBusyCursor();
          // The restore uses the properties last saved, or passed to the constructor.
          pgc.addTerminal(defaultTerminalProperties, activeDefault);
        } catch (ScTerminalPropertyFormatException stpfe2) {
        	 ((PluginGuiCtx) pgc).disableBusyCursor();
          ((PluginGuiCtx) pgc).popupError("Can't Recover Previous Terminal State", stpfe2.getMessage());
        }
      }
      ((PluginGuiCtx) pgc).disableBusyCursor();
      return null;
    }
    // Everything was good
    activeDefault = active;
    addNewTerminal = false;
    setDefaultsFromProperties(ap);
    defaultTerminalProperties = ap;    // what a later rollback restores
    ((PluginGuiCtx) pgc).disableBusyCursor();
    return ap;
  }


  public void passwordAction(PluginPassword pp) {
  }


  /**
   * Keys missing from p leave the matching default null.
   */
  public void setDefaultsFromProperties(Properties p) {
      tfFactoryDefault = p.getProperty("factory");
      tfnameDefault = p.getProperty("name");
      tfModelDefault = p.getProperty("model");
      tfPortDefault = p.getProperty("port");
  }


  public void sliderAction(PluginSlider sl) {
  }


  public void textAction(PluginTextField tf) {
  }


  public void toggleButtonAction(boolean toggleButtonState) {
  }
}
