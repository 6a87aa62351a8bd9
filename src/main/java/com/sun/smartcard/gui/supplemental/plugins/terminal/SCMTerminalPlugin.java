package com.sun.smartcard.gui.supplemental.plugins.terminal;

import com.sun.smartcard.gui.client.plugin.PluginButton;
import com.sun.smartcard.gui.client.plugin.PluginCheckBox;
import com.sun.smartcard.gui.client.plugin.PluginComboBox;
import com.sun.smartcard.gui.client.plugin.PluginPassword;
import com.sun.smartcard.gui.client.plugin.PluginSlider;
import com.sun.smartcard.gui.client.plugin.PluginTextField;
import com.sun.smartcard.gui.client.plugin.SmartCardPlugin;

import java.util.Properties;

/**
 * A sample skeleton plugin used to show the files and methods required
 * to create a plugin.
 *
 */
public class SCMTerminalPlugin implements SmartCardPlugin {
  /**
   * Create a new plugin with a configuration.
   */
  public SCMTerminalPlugin(Properties cfgprops) {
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
    // Always reports the cancel as not confirmed, so a cancel request is never accepted by this
    // plugin.
    return false;
  }


  /**
   * The action callbacks are empty, so events from every control are ignored.
   */
  public void checkBoxAction(PluginCheckBox cb) {

  }


  public void comboAction(PluginComboBox cb) {
  }


  /**
   * An ok button ("OK") of a panel has been pushed so
   * make any necessary data config choices.
   *
   * @param activeState The active state of the plugin.
   * @return Properties of the updated terminal.
   */
  public Properties okButtonPushed(boolean activeState) {
    // Always returns null, the value the scmi2c plugin uses to report a failed save, so no
    // terminal properties are ever produced.
    return null;
  }


  public void passwordAction(PluginPassword pp) {
  }


  public void sliderAction(PluginSlider sl) {
  }


  public void textAction(PluginTextField tf) {
  }


  public void toggleButtonAction(boolean toggleButtonState) {
  }
}
