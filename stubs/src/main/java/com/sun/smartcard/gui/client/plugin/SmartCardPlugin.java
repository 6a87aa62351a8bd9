/*
 * Stand-in for the plugin API of the smart card admin GUI (the host program
 * that loads the plugins; not part of this project), written from the
 * plugins' calls only: what every plugin answers to its host.
 */
package com.sun.smartcard.gui.client.plugin;

import java.util.Properties;

public interface SmartCardPlugin {
    void activeState(boolean state);

    void buttonAction(PluginButton button);

    boolean cancelOperation();

    void checkBoxAction(PluginCheckBox checkBox);

    void comboAction(PluginComboBox comboBox);

    Properties okButtonPushed(boolean activeState);

    void passwordAction(PluginPassword password);

    void sliderAction(PluginSlider slider);

    void textAction(PluginTextField textField);

    void toggleButtonAction(boolean state);
}
