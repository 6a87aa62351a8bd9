/*
 * Builds a two-tab demonstration GUI in the constructor and stores each widget in a field. The
 * host then calls the action methods on widget events, and each answers with a popup through the
 * stored context. okButtonPushed reads every stored widget, shows the values, asks a question and
 * returns the constructor's properties. Every method that shows a popup needs a non-null context,
 * so the class relies on the two-argument constructor being given one.
 */
package com.sun.smartcard.gui.supplemental.plugins.sample;

import com.sun.smartcard.gui.client.plugin.PluginButton;
import com.sun.smartcard.gui.client.plugin.PluginCheckBox;
import com.sun.smartcard.gui.client.plugin.PluginComboBox;
import com.sun.smartcard.gui.client.plugin.PluginGuiCtx;
import com.sun.smartcard.gui.client.plugin.PluginPassword;
import com.sun.smartcard.gui.client.plugin.PluginSlider;
import com.sun.smartcard.gui.client.plugin.PluginTab;
import com.sun.smartcard.gui.client.plugin.PluginTextField;
import com.sun.smartcard.gui.client.plugin.SmartCardPlugin;

import java.util.Properties;

/**
 * Demonstration plugin that builds two tabs of widgets and answers each widget event with a popup.
 */
public class SamplePlugin implements SmartCardPlugin
{
    /**
     * The three text fields; textAction tells them apart by reference, and okButtonPushed reads
     * all three.
     */
    private PluginTextField tf1;
    private PluginTextField tf2;
    private PluginTextField tf3;
    private PluginSlider sldr;
    private PluginComboBox combo1;
    private PluginCheckBox cbx1;
    /**
     * Host context behind every popup and widget. It is null after the one-argument constructor,
     * and then no widget field is set either.
     */
    private PluginGuiCtx pgc;
    private Properties props;

    /**
     * Stores only the properties; with a null context no tabs or widgets are created.
     */
    public SamplePlugin(Properties p)
    {
        this(p,null);
    }


    public SamplePlugin(Properties p, PluginGuiCtx guicontext)
    {
        props = p;
        pgc = guicontext;
        if (pgc == null) return;    // no GUI to build without the host's context

        // Registers this object with the context so widget events reach the action methods below.
        pgc.setCallback(this);

        // Each widget is added to the tab object returned by the addTab call before it, so tf1 and
        // tf2 sit on the first tab and the rest on the second.
        PluginTab tab1 = pgc.addTab("Plugin Tab #1");
        tf1 = tab1.addTextField("Textfield #1");
        tf2 = tab1.addTextField("Textfield #2");

        PluginTab tab2 = pgc.addTab("Plugin Tab #2");
        tf3 = tab2.addTextField("Textfield #3");
        combo1 = tab2.addComboBox("Editable Combo Box", true);
        combo1.addEntry("Mama Bear");
        combo1.addEntry("Papa Bear");
        combo1.addEntry("Baby Bear");
        combo1.addEntry("Little Red Riding Hood");
        combo1.addEntry("The Seven Dwarfs");
        cbx1 = tab2.addCheckBox("Just checking");
        // The slider covers 0 to 50.
        sldr = tab2.addSlider("Pick a number", 0, 50);
    }


    /**
     * Only reports the new state in a popup; nothing is stored, so later calls do not see it.
     */
    public void activeState(boolean b)
    {
        if(b)
            pgc.popupInfo("Active state changed", "New target: activate");
        else
            pgc.popupInfo("Active state changed", "New target: deactivate");
    }


    public void buttonAction(PluginButton b)
    {
    }


    /**
     * Shows a farewell popup and then returns true on every call; no condition is checked.
     */
    public boolean cancelOperation()
    {
        pgc.popupInfo("Time To Go Bye Bye", "       See ya...");

        return true;
    }


    public void checkBoxAction(PluginCheckBox cb)
    {
        // The state is wrapped in angle brackets and upper-cased, so true shows as "<TRUE>".
        String x = new StringBuffer("<").append(cb.getState()).append(">").toString();
        pgc.popupInfo("Checkbox Updated", new StringBuffer("State changed to:  ").append(x.toUpperCase()).toString());
    }


    public void comboAction(PluginComboBox cb)
    {
        pgc.popupInfo("Combo Box Item Selected", new StringBuffer(
            "New item:  \"").append(cb.getSelectedEntry()).append("\"   ").toString());
    }


    public Properties okButtonPushed(boolean toggleState)
    {
        String t1 = tf1.getText();
        String t2 = tf2.getText();
        String t3 = tf3.getText();
        String c1 = combo1.getSelectedEntry();
        // Built like the string in checkBoxAction; it is upper-cased when appended below, so an
        // unchecked box shows as "<FALSE>".
        String b1 = new StringBuffer("<").append(cbx1.getState()).append(">").toString();

        // No newline follows the toggle value, so the CX1 entry is printed on the TGL line, for
        // example TGL: "ON  CX1: <TRUE>.
        pgc.popupInfo("OK Button pushed.",
                        new StringBuffer(
                        "  TF1:    \"").append(t1).append("\"\n").append(
                        "  TF2:    \"").append(t2).append("\"\n").append(
                        "  TF3:    \"").append(t3).append("\"\n").append(
                        "  CB1:    \"").append(c1).append("\"\n").append(
                        "  TGL:    \"").append(toggleState ? "ON" : "OFF").append(
                        "  CX1:    ").append(b1.toUpperCase()).append("\n\n").append(
                        "(Main OK button greyed)\n\n").toString());

        // Only "YES", "NO" and "CANCEL" get a follow-up warning; any other answer shows nothing.
        String ync = pgc.popupQuestion("Just answer the question", "Do you want to press: ");

        if(ync.equals("YES"))
            pgc.popupWarning("Way too affirmative", "You're going to have to slow down!");
        else if(ync.equals("NO"))
            pgc.popupWarning("Way Way Way too negative", "You need to work on your attitude!");
        else if(ync.equals("CANCEL"))
            pgc.popupWarning("This was the correct response", "I'm not going to remind you again");

        // Returns the constructor's properties unchanged; the widget values are only displayed.
        return props;
    }


    /**
     * Password events are ignored.
     */
    public void passwordAction(PluginPassword pp)
    {
    }


    /**
     * Slider events are ignored, and the slider's value is never read anywhere in the class.
     */
    public void sliderAction(PluginSlider sl)
    {
    }


    public void textAction(PluginTextField tf)
    {
        String tfnbr =  null;

        // Matching is by identity. A field that is none of the three leaves tfnbr null, and
        // StringBuffer appends it as "null".
        if(tf == tf1)
            tfnbr = "1";
        else if(tf == tf2)
            tfnbr = "2";
        else if(tf == tf3)
            tfnbr = "3";

        pgc.popupInfo(
            new StringBuffer("Text Field #").append(tfnbr).append(" Updated").toString(),
            new StringBuffer("Contents: \"").append(tf.getText()).append("\"").toString());
    }


    /**
     * Reports the toggle in a popup without storing it; okButtonPushed receives the toggle state
     * as its argument instead.
     */
    public void toggleButtonAction(boolean toggleState)
    {
        if(toggleState)
            pgc.popupInfo("Toggle button switched", "New state: 'AFFIRMATIVE'");
        else
            pgc.popupInfo("Toggle button switched", "New state: 'NEGATIVE'");
    }
}
