/*
 * Edits the smart card session settings for dtlogin and dtsession: the card-removal timeouts and
 * two card-removal flags. The constructor reads each value from the OCF server through Smartcard
 * clients. It falls back to the caller's config properties or the field defaults, then shows the
 * values as checkboxes on an "Options" tab and sliders on a "Timeouts" tab. The checkbox and
 * slider callbacks copy the control states into the fields. Nothing reaches the server until
 * okButtonPushed, which writes the fields back and enables or disables both CDE and PAM smart card
 * authentication to match the active state.
 */
package com.sun.smartcard.gui.supplemental.plugins.client;

import com.sun.opencard.cmd.OCFDisable;
import com.sun.opencard.cmd.OCFEnable;
import com.sun.smartcard.Smartcard;
import com.sun.smartcard.gui.client.plugin.ClientPluginGuiCtx;
import com.sun.smartcard.gui.client.plugin.PluginButton;
import com.sun.smartcard.gui.client.plugin.PluginCheckBox;
import com.sun.smartcard.gui.client.plugin.PluginComboBox;
import com.sun.smartcard.gui.client.plugin.PluginException;
import com.sun.smartcard.gui.client.plugin.PluginPassword;
import com.sun.smartcard.gui.client.plugin.PluginSlider;
import com.sun.smartcard.gui.client.plugin.PluginTab;
import com.sun.smartcard.gui.client.plugin.PluginTextField;
import com.sun.smartcard.gui.client.plugin.SmartCardPlugin;

import java.util.Properties;

public class CDEClientPlugin implements SmartCardPlugin {

	/**
	 * Starts false and becomes true only when both dtlogin and dtsession report useSmartCard as
	 * true. activeState and okButtonPushed later overwrite it.
	 */
	private boolean enableSmartCard = false;
	private boolean ignoreCardRemoval = false;
	private boolean reauthAfterCardRemoval = true;
	private static String timeoutUnits = "seconds";
	/**
	 * The fields from here to cardRemovalLogoutWaitMax are the defaults used when no stored value
	 * is found. Each Max is the upper bound of its slider, whose lower bound is always 0.
	 */
	private int cardRemovalTimeout = 0;
	private int cardRemovalTimeoutMax = 120;
	private int reauthTimeout = 20;
	private int reauthTimeoutMax = 120;
	private int cardRemovalLogoutWait = 30;
	private int cardRemovalLogoutWaitMax = 120;

	/* property names in OCF properties-file */
	private static final String cardRemovalTimeoutProp = "cardRemovalTimeout";
	private static final String ignoreCardRemovalProp = "ignoreCardRemoval";
	private static final String reauthAfterCardRemovalProp =
							"reauthAfterCardRemoval";
	private static final String reauthTimeoutProp = "reauthTimeout";
	private static final String cardRemovalLogoutWaitProp =
							"cardRemovalLogoutWait";
	private static final String useSmartCardProp = "useSmartCard";

	private PluginSlider cardRemovalTimeoutSlider;
	private PluginSlider reauthTimeoutSlider;
	private PluginSlider cardRemovalLogoutWaitSlider;
	private PluginCheckBox ignoreCardRemovalCheckbox;
	private PluginCheckBox reauthAfterCardRemovalCheckbox;

	private ClientPluginGuiCtx pgc;
	private Properties cfgProps;
	/**
	 * The constructor sets this key to "true" in the caller's properties when smart card use is
	 * off, and removes the key when it is on.
	 */
	private static final String inactivePropName = "inactive";

	/**
	 * Debug output is on whenever the "debug" system property is set, whatever its value.
	 */
	private boolean debug = (System.getProperty("debug") == null) ? false : true;

	/* single-argument constructor is not supported; it only reports the misuse */
	public CDEClientPlugin(Properties p) throws PluginException {
		System.out.println("WRONG CONSTRUCTOR!");
	}

	/**
	 * The context must be non-null and is registered as the callback target before any control is
	 * built. Each control callback relies on the control fields assigned further down to recognise
	 * its source.
	 */
	public CDEClientPlugin(Properties p,
					 ClientPluginGuiCtx guicontext) throws 
							PluginException {

		pgc = guicontext;
		cfgProps = p;

		if (pgc == null)
			throw new PluginException("Error with ClientPluginGuiCtx (null)");

		pgc.setCallback(this);

		if (debug) {
			System.out.println("\n======= CDEClientPlugin =========================================");
		}

		//obtain the current values for these psuedo-properties from the
		//OCF server.  If they are not available, use the defaults defined
		//above in the class
		Smartcard dtloginSC = null;
		Smartcard dtsessionSC = null;
		try {
			dtloginSC = new Smartcard("dtlogin");
			dtsessionSC = new Smartcard("dtsession");
		} catch (Exception e) {
			// If the dtlogin client could not be created there is nothing to release. Otherwise
			// the dtlogin client is released, along with the dtsession client if it was created.
			if (dtloginSC != null) {
				dtloginSC.cleanup();
				if (dtsessionSC != null)
					dtsessionSC.cleanup();
			}

			if (debug)
				pgc.popupError("OCF Server Error", e.toString());
			throw new PluginException(e.toString());
		}

		// The field value false is passed as the default, so a client with no stored value counts
		// as disabled. For example, "true" for dtlogin and no value for dtsession leaves
		// enableSmartCard false.
		if (getDefaults(dtloginSC, useSmartCardProp, enableSmartCard) && 
		 	getDefaults(dtsessionSC, useSmartCardProp, enableSmartCard))
			enableSmartCard = true;

		// Each integer lookup opens its own dtsession client. Any failure, including a missing or
		// non-numeric value, keeps the field default. For example, a stored "abc" leaves
		// cardRemovalTimeout at 0.
		cardRemovalTimeout = getDefaults(cardRemovalTimeoutProp, 
			cardRemovalTimeout);

		reauthTimeout = getDefaults(reauthTimeoutProp, reauthTimeout);

		cardRemovalLogoutWait = getDefaults(cardRemovalLogoutWaitProp,
			cardRemovalLogoutWait);

		// Unlike the integer lookups, the boolean lookups rethrow server failures as
		// PluginException, which aborts the constructor.
		ignoreCardRemoval = getDefaults(ignoreCardRemovalProp, 
			ignoreCardRemoval);

		reauthAfterCardRemoval = getDefaults(reauthAfterCardRemovalProp, 
			reauthAfterCardRemoval);

		if (debug) {
		System.out.println(
"[Constructor] CDEClientPlugin Parameters:" +
"\n           enableSmartCard = " + enableSmartCard + 
"\n        cardRemovalTimeout = " + cardRemovalTimeout +
"\n         ignoreCardRemoval = " + ignoreCardRemoval +
"\n    reauthAfterCardRemoval = " + reauthAfterCardRemoval +
"\n             reauthTimeout = " + reauthTimeout +
"\n     cardRemovalLogoutWait = " + cardRemovalLogoutWait ); 
		}

		// The Timeouts tab is added before the Options tab, so it comes first in the host's tab
		// order.
		PluginTab tab2 = pgc.addTab("Timeouts");
		PluginTab tab1 = pgc.addTab("Options");

		ignoreCardRemovalCheckbox = tab1.addCheckBox("Ignore Card Removal");
		if (ignoreCardRemoval)
			ignoreCardRemovalCheckbox.setChecked();
		else
			ignoreCardRemovalCheckbox.setUnchecked();

		reauthAfterCardRemovalCheckbox = 
			tab1.addCheckBox("Reauthenticate After Card Removal");
		if (reauthAfterCardRemoval)
			reauthAfterCardRemovalCheckbox.setChecked();
		else
			reauthAfterCardRemovalCheckbox.setUnchecked();

		// Each slider spans 0 to its Max field and starts at the loaded value.
		cardRemovalTimeoutSlider =
			tab2.addSlider("Card Removal Timeout (" +
				timeoutUnits + ")", 0, cardRemovalTimeoutMax);
		cardRemovalTimeoutSlider.setValue(cardRemovalTimeout);

		reauthTimeoutSlider =
			tab2.addSlider("Reauthentication Timeout (" +
				timeoutUnits +")", 0, reauthTimeoutMax);
		reauthTimeoutSlider.setValue(reauthTimeout);

        	cardRemovalLogoutWaitSlider =
			tab2.addSlider("Card Removal Logout Wait Timeout " +
				"(" + timeoutUnits + ")", 0, 
					cardRemovalLogoutWaitMax);
		cardRemovalLogoutWaitSlider.setValue(cardRemovalLogoutWait);

		// This marker in the caller's properties records the initial active state.
		if (enableSmartCard)
			p.remove(inactivePropName);
		else 
			p.setProperty(inactivePropName, "true");
	}

	/**
	 * Only records the state; the server is not touched until okButtonPushed.
	 */
	public void activeState(boolean state) {
		enableSmartCard = state;

		if (debug)
			System.out.println("activeState() enableSmartCard = " 
				+ enableSmartCard);
	}

	public void buttonAction(PluginButton b) {
	}

	/**
	 * Field changes are not undone here, but the server is unchanged because only okButtonPushed
	 * writes to it.
	 */
	public boolean cancelOperation() {
		return true;
	}

	/**
	 * Matches the source by reference against the two checkboxes this plugin created, so any other
	 * checkbox is ignored.
	 */
	public void checkBoxAction(PluginCheckBox cb) {
		if (cb == ignoreCardRemovalCheckbox) {
			if (ignoreCardRemovalCheckbox.getState())
				ignoreCardRemoval = true;
			else
				ignoreCardRemoval = false;
		} 

		if (cb == reauthAfterCardRemovalCheckbox) {
			if (reauthAfterCardRemovalCheckbox.getState())
				reauthAfterCardRemoval = true;
			else
				reauthAfterCardRemoval = false;
		}
	}

	public void comboAction(PluginComboBox cb) {
	}

	private void disableCDEsmartcard(Smartcard dtloginSC, 
		Smartcard dtsessionSC) 
	{
		disableCDEsmartcard(true, dtloginSC, dtsessionSC);
	}

	/**
	 * Writes useSmartCard=False for dtlogin, then for dtsession. If the first write throws, the
	 * second is not attempted. Returns false on any failure, showing a popup only when
	 * doErrorPopup is set.
	 */
	private boolean disableCDEsmartcard(boolean doErrorPopup, 
					    Smartcard dtloginSC, 
					    Smartcard dtsessionSC) 
	{
               try {
                        dtloginSC.setClientProperty("root." + useSmartCardProp, "False");
                        dtsessionSC.setClientProperty("root." + useSmartCardProp, "False");
                } catch (Exception e) {
	                if (doErrorPopup) {
				pgc.popupError("Error Disabling CDE for Smart "+
					"Card Authentication", 
					"Can\'t set CDE properties in OCF server");
	                }
                        if (debug) {
                                System.out.println("disableCDEsmartcard error: "+
                                        e.toString());
                        }
			return false;
               }

	       return true;
	}

	/**
	 * A failure is reported in a popup and not rethrown, so okButtonPushed still continues.
	 */
	private void disablePAMsmartcard() {
               try {
                        (new OCFDisable()).disablePAMForSC();
                } catch (Exception e) {
                        pgc.popupError("Error Disabling PAM for Smart "+
                                "Card Authentication", e.toString());
               }
	}

	private void enableCDEsmartcard(Smartcard dtloginSC, Smartcard dtsessionSC)
	{
		//'Enable' CDE for smart card authentication: write the session
		//settings to the OCF server, then turn on smart card use for
		//dtlogin and dtsession

		try {
			// The five session settings are written before useSmartCard is turned on, so smart
			// card use is enabled only after they are stored. If any write throws, CDE is disabled
			// again without its own popup. A single popup then reports both failures when the
			// disable also fails.
			dtsessionSC.setClientProperty("root." + cardRemovalTimeoutProp,
				Integer.toString(cardRemovalTimeout));
			dtsessionSC.setClientProperty("root." + reauthTimeoutProp,
				Integer.toString(reauthTimeout));
			dtsessionSC.setClientProperty("root." + cardRemovalLogoutWaitProp,
				Integer.toString(cardRemovalLogoutWait));
			dtsessionSC.setClientProperty("root." + ignoreCardRemovalProp,
				new Boolean(ignoreCardRemoval).toString());
			dtsessionSC.setClientProperty("root." + reauthAfterCardRemovalProp,
				new Boolean(reauthAfterCardRemoval).toString());

			//finally, enable smart card use once the settings are stored.

			dtloginSC.setClientProperty("root." + useSmartCardProp, "True");
			dtsessionSC.setClientProperty("root." + useSmartCardProp, "True");

		} catch (Exception e) {
			if (debug) {
				System.out.println("enableCDEsmartcard error: "+
					e.toString());
			}

			String errMsg = "Can\'t set CDE properties in "+
				"OCF server";
			if (disableCDEsmartcard(false, dtloginSC, dtsessionSC)
				== false) {
				errMsg += "\nCan\'t disable CDE Smart Card "+
					"Authentication";
			}
			
			pgc.popupError("Error Enabling CDE for Smart Card "+
				"Authentication", errMsg);
		}
	}

	private void enablePAMsmartcard() {
               try {
                        (new OCFEnable()).enablePAMForSC();
                } catch (Exception e) {
                        pgc.popupError("Error Enabling PAM for Smart "+
                                "Card Authentication", e.toString());
               }
	}

	/**
	 * Reads "root."+propName from the server. The config properties are consulted only when that
	 * read throws, not when it returns null. Returns null when neither source has a value.
	 */
	private String getDefaults(Smartcard sc, String propName) {
		String propValue = null;
		String clientRootPrefix = "root.";

		try {
			propValue = sc.getClientProperty(clientRootPrefix + 
				propName, null);
		} catch (Exception e) {
			if (debug) {
				System.out.println("unable to get OCF "+
					"property for "+
					"client: ["+sc.getClientName()+
					"] ["+clientRootPrefix+propName+
					"]");
			}

			propValue = cfgProps.getProperty(propName);

			if ((propValue == null) && (debug)) {
				System.out.println("unable to get CFG "+
					"property: ["+propName+"]");
			}
		}

		if ((propValue != null) && (debug)) {
			System.out.println("property value: ["+
				propValue+"]");
		}

		return propValue;
	}

	/**
	 * Boolean.valueOf treats only "true", in any letter case, as true. For example, "True" gives
	 * true and "yes" gives false, while a missing value gives defaultValue.
	 */
	private boolean getDefaults(Smartcard sc, String propName, 
		boolean defaultValue)
	{
		String propValue;
		if ((propValue = getDefaults(sc, propName)) != null) {
			return Boolean.valueOf(propValue).booleanValue();
		} else {
			return defaultValue;
		}
	}

	/**
	 * Opens a fresh dtsession client for this one lookup and releases it afterwards. Any exception
	 * is rethrown as PluginException.
	 */
	private String getDefaults(String propName) throws PluginException {
		try {
			Smartcard sc = new Smartcard("dtsession");
			String ret = getDefaults(sc, propName);
			sc.cleanup();
			return ret;
		} catch (Exception e) {
			if (debug)
				pgc.popupError("OCF Server Error", e.toString());
			throw new PluginException(e.toString());
		}
	}

	/**
	 * A missing value makes parseInt throw, as does any PluginException from the lookup. Both are
	 * caught and return defaultValue. For example, "45" gives 45, and null with default 20 gives
	 * 20.
	 */
	private int getDefaults(String propName, int defaultValue) {
		try {
			return Integer.parseInt(getDefaults(propName));
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Same client lifecycle as the String lookup, but returns the parsed boolean with the given
	 * default.
	 */
	private boolean getDefaults(String propName, boolean defaultValue) 
		throws PluginException 
	{
		try {
			Smartcard sc = new Smartcard("dtsession");
			boolean ret = getDefaults(sc, propName, defaultValue);
			sc.cleanup();
			return ret;
		} catch (Exception e) {
			if (debug)
				pgc.popupError("OCF Server Error", e.toString());
			throw new PluginException(e.toString());
		}
	}

	/**
	 * Returns null when either server client cannot be created, and an empty Properties object
	 * otherwise. The passed state replaces enableSmartCard before either enable or disable runs.
	 * CDE is changed first, then PAM, and both clients are released before returning.
	 */
	public Properties okButtonPushed(boolean activeState) {

		Smartcard dtloginSC = null;
		Smartcard dtsessionSC = null;
		try {
			dtloginSC = new Smartcard("dtlogin");
			dtsessionSC = new Smartcard("dtsession");
		} catch (Exception e) {
			if (dtloginSC != null) {
				dtloginSC.cleanup();
				if (dtsessionSC != null)
					dtsessionSC.cleanup();
			}

			// Nothing is saved without the server: the error is shown and the save fails.
			pgc.popupError("OCF Server Error", e.toString());
			return null;
		}

		enableSmartCard = activeState;

		Properties ap = new Properties();

		if (enableSmartCard) {
			enableCDEsmartcard(dtloginSC, dtsessionSC); 
			enablePAMsmartcard();
		} else {
			disableCDEsmartcard(dtloginSC, dtsessionSC);
			disablePAMsmartcard();
		}

		dtloginSC.cleanup();
		dtsessionSC.cleanup();

		if (debug) {
			System.out.println(
"[OK|Apply] CDEClientPlugin Parameters:" +
"\n           enableSmartCard = " + enableSmartCard +
"\n        cardRemovalTimeout = " + cardRemovalTimeout +
"\n         ignoreCardRemoval = " + ignoreCardRemoval +
"\n    reauthAfterCardRemoval = " + reauthAfterCardRemoval +
"\n             reauthTimeout = " + reauthTimeout +
"\n     cardRemovalLogoutWait = " + cardRemovalLogoutWait );
		}

		return ap;
	}

	public void passwordAction(PluginPassword pp) {
	}

	/**
	 * Matches the source by reference and copies the slider's value into the matching field, which
	 * okButtonPushed later writes.
	 */
	public void sliderAction(PluginSlider sl) {
		if (sl == cardRemovalTimeoutSlider) {
			cardRemovalTimeout = cardRemovalTimeoutSlider.getValue();
		}
		if (sl == reauthTimeoutSlider) {
			reauthTimeout = reauthTimeoutSlider.getValue();
		}
		if (sl == cardRemovalLogoutWaitSlider) {
			cardRemovalLogoutWait = cardRemovalLogoutWaitSlider.getValue();
		}

	}

	public void textAction(PluginTextField tf) {
	}

	public void toggleButtonAction(boolean state) {
	}
}
