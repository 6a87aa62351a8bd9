/*
 * Builds the placeholder GUI for a card, memory and applet configuration plugin. When the host
 * supplies a GUI context, the constructor adds three empty tabs to it. Every callback ignores its
 * input.
 */
package com.sun.smartcard.gui.supplemental.plugins.applet;

import com.sun.smartcard.gui.client.plugin.AppletConfigPluginGuiCtx;
import com.sun.smartcard.gui.client.plugin.PluginButton;
import com.sun.smartcard.gui.client.plugin.PluginCheckBox;
import com.sun.smartcard.gui.client.plugin.PluginComboBox;
import com.sun.smartcard.gui.client.plugin.PluginPassword;
import com.sun.smartcard.gui.client.plugin.PluginSlider;
import com.sun.smartcard.gui.client.plugin.PluginTextField;
import com.sun.smartcard.gui.client.plugin.SmartCardPlugin;

import java.util.Hashtable;
import java.util.Properties;

/**
 * Card/Memory/Applet configuration plugin
 */


public class DefaultAppletConfigPlugin implements SmartCardPlugin
{

    private AppletConfigPluginGuiCtx pgc;


    /**
     * Passes a null context, so the two-argument constructor returns before adding any tab and the
     * plugin shows no GUI.
     */
    public DefaultAppletConfigPlugin( Hashtable cfgprops ) 
    {
        this( cfgprops, null );
    }


    /**
     * cfgprops is accepted but never read, and pgc is not stored in the field of the same name.
     */
    public DefaultAppletConfigPlugin( Hashtable cfgprops, AppletConfigPluginGuiCtx pgc )
    {
        if (pgc == null) return;    // no GUI to build without the host's context

        pgc.addTab( "Card Info" );
        pgc.addTab( "Memory Info" );
        pgc.addTab( "Applet Info" );

    }



    public void activeState( boolean state )
    {

    }


    public void buttonAction( PluginButton b )
    {

    }


    public boolean cancelOperation( )
    {
        // Returns false on every cancel request.
        return( false );
    }


    public void checkBoxAction( PluginCheckBox cb )
    {

    }


    public void comboAction( PluginComboBox cb )
    {

    }


    public Properties okButtonPushed( boolean active )
    {
        // Returns null because this plugin has no settings to report on OK.
        return( null );
    }


    public void passwordAction( PluginPassword pp )
    {

    }


    public void sliderAction( PluginSlider sl )
    {

    }


    public void textAction( PluginTextField tf )
    {

    }


    public void toggleButtonAction( boolean state )
    {

    }

}
