/*
 * Manages a smart card from a plugin GUI. It changes the card PIN, reads, writes and deletes
 * per-tag user name and password records, and, when the card offers a key-import service, imports
 * an RSA private key and imports or exports PKI certificates. The constructor reads the card,
 * reader and AID from the properties, waits for that card, obtains its card services and builds
 * the tabs. It does all of this only when a GUI context is supplied. GUI events arrive through the
 * callback methods; buttonAction does the work, and textAction and passwordAction forward Enter
 * presses to it. Each card operation first checks the tag length and then asks for the PIN through
 * getAndValidatePIN, which records the validated PIN in currentPIN.
 */
package com.sun.smartcard.gui.supplemental.plugins.applet;

import com.sun.ami.common.SunAMI;
import com.sun.smartcard.AIDSpec;
import com.sun.smartcard.Card;
import com.sun.smartcard.CardSpec;
import com.sun.smartcard.KeyImportCardService;
import com.sun.smartcard.PinCardService;
import com.sun.smartcard.ReaderSpec;
import com.sun.smartcard.Smartcard;
import com.sun.smartcard.TimeoutSpec;
import com.sun.smartcard.UserInfo;
import com.sun.smartcard.UserInfoCardService;
import com.sun.smartcard.gui.client.plugin.AppletConfigPluginGuiCtx;
import com.sun.smartcard.gui.client.plugin.PluginButton;
import com.sun.smartcard.gui.client.plugin.PluginCheckBox;
import com.sun.smartcard.gui.client.plugin.PluginComboBox;
import com.sun.smartcard.gui.client.plugin.PluginException;
import com.sun.smartcard.gui.client.plugin.PluginGuiCtx;
import com.sun.smartcard.gui.client.plugin.PluginPassword;
import com.sun.smartcard.gui.client.plugin.PluginSlider;
import com.sun.smartcard.gui.client.plugin.PluginTab;
import com.sun.smartcard.gui.client.plugin.PluginTextField;
import com.sun.smartcard.gui.client.plugin.SmartCardPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.Security;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

//
// The PluginGuiCtx.popup* methods must block until the user has
// responded.
//
public class SolarisAuthAppletPlugin implements SmartCardPlugin
{
/**
 * Taken from the required "plugin.card" property, and used to describe the card the constructor
 * waits for.
 */
private String cardName;
/**
 * Taken from the required "plugin.reader" property.
 */
private String readerName;
/**
 * Taken from the required "aid" property, which selects the applet on the card.
 */
private String AID;
/**
 * Set only by the constructor, and only when a GUI context is given;
 * cardSupports_KeyImportCardService and cancelOperation use it.
 */
private Smartcard sc;
/**
 * Card services fetched in the constructor and shared by every button handler; kics is fetched
 * only when kicsSupported becomes true.
 */
PinCardService pcs;
UserInfoCardService uics;
KeyImportCardService kics;

/**
 * The last PIN that getAndValidatePIN accepted. The change-PIN path validates just before calling
 * changePin, so the placeholder text is never sent as the old PIN.
 */
private String currentPIN;


private PluginTab PIN_tab;
private PluginPassword newPIN_pw;
private PluginPassword retypedPIN_pw;
private PluginButton changePIN_button;
private PluginButton clearPIN_button;


private PluginTab UserInfo_tab;
private PluginTextField userProfileName_tf;
private PluginTextField userName_tf;
private PluginPassword userPassword_pw;
private PluginButton UI_Get_button;
private PluginButton UI_Set_button;
private PluginButton UI_Delete_button;

/**
 * Decides whether the RSA Key and PKI Cert tabs are built; while false, their widget, directory
 * and kics fields stay null.
 */
private boolean kicsSupported = false;

private PluginTab RSAKey_tab = null;
private PluginTextField RSAuserProfileName_tf = null;
private PluginButton importRSAKey_button = null;
/**
 * Parent directory of the last chosen key file, passed to the load chooser as its starting place;
 * it starts as null.
 */
private String RSAkey_dir = null;


private PluginTab PKICert_tab = null;
private PluginTextField PKIuserProfileName_tf = null;
private PluginButton exportPKICert_button = null;
private PluginButton importPKICert_button = null;
/**
 * Parent directory shared by certificate export and import, so each one opens where the other last
 * finished.
 */
private String PKICert_dir = null;


private AppletConfigPluginGuiCtx pgc;

/**
 * True whenever a system property named "debug" is set, whatever its value; it switches on the
 * console traces only.
 */
private boolean debug = (System.getProperty("debug") == null ? false : true);


/**
 * Delegates with a null context, so the two-argument constructor stores null and returns without
 * reading properties or touching a card.
 */
public
SolarisAuthAppletPlugin(Hashtable props) throws PluginException
{
    this(props, null);
} // SolarisAuthAppletPlugin(props)



/**
 * Builds the plugin in order: register the callback, check the properties, acquire the card and
 * its services, then add the widgets. A failure at any step before the widgets throws
 * PluginException, and in that case no tab is added.
 */
public
SolarisAuthAppletPlugin(Hashtable props, AppletConfigPluginGuiCtx guicontext)
    throws PluginException
{
    pgc = guicontext;
    if (pgc == null) return;    // no GUI to build without the host's context

    ((PluginGuiCtx)pgc).setCallback(this);


    if (debug)
        System.out.println("\n"+
"======= SolarisAuthAppletPlugin " +
"=========================================");

    // Get plugin properties
    String propsNotFound = null;
    // Every missing key is added to one space-separated list, so a single exception names all of
    // them; missing card and aid gives "plugin.card aid ". The list stays null when every key is
    // present.
    if ((cardName = (String)props.get("plugin.card")) == null)
        propsNotFound = (propsNotFound == null ? "" : propsNotFound) + "plugin.card ";
    if ((readerName = (String)props.get("plugin.reader")) == null)
        propsNotFound = (propsNotFound == null ? "" : propsNotFound) + "plugin.reader ";
    if ((AID = (String)props.get("aid")) == null)
        propsNotFound = (propsNotFound == null ? "" : propsNotFound) + "aid ";

    if (propsNotFound != null)
        throw new
            PluginException("Missing Properties: " + propsNotFound);

    if (debug)
        System.out.println(
            "SolarisAuthAppletPlugin: from props:\n" +
            "    cardName = [" + cardName + "]\n" +
            "  readerName = [" + readerName + "]\n" +
            "         AID = [" + AID + "]");


    // Any failure while waiting for the card or fetching a service becomes the generic "OCF Server
    // Error" PluginException. The underlying exception text is printed only in debug mode.
    try
    {
        // The Smartcard handle is created before the wait. A card that does not match the card,
        // reader and AID specs within the TimeoutSpec(1, 0) wait ends in the catch below.
        sc = new Smartcard("default");

        // try to acquire the specified card in default mode
        Card card = sc.waitForCardInserted(
                new CardSpec(cardName),
                new ReaderSpec(readerName),
                new AIDSpec(AID),
                new TimeoutSpec(1, 0));

        if (debug)
            System.out.println(
                "SolarisAuthAppletPlugin: Card = [" +
                card.toString() + "]");

        // Get the PinCardService
        pcs = (PinCardService)
            card.getCardService(
                "com.sun.smartcard.PinCardService");
        if (debug)
            System.out.println("SolarisAuthAppletPlugin: got "+
                "PinCardService");


        // Get the UserInfoCardService
        uics = (UserInfoCardService)
            card.getCardService(
                "com.sun.smartcard.UserInfoCardService");
        if (debug)
            System.out.println("SolarisAuthAppletPlugin: got "+
                "UserInfoCardService");


        // The key-import service is requested only when the inserted card's own name is listed
        // with that service. The property name is not used for this check.
        if (cardSupports_KeyImportCardService(card.getCardName()))
        {
            // Ensure the SunAMI Security provider is loaded
            if (Security.getProvider("SunAMI")  == null)
            Security.insertProviderAt(new SunAMI(), 1);

            // Get the KeyImportCardService
            kics = (KeyImportCardService)
                card.getCardService(
                    "com.sun.smartcard.KeyImportCardService");
            if (debug)
                System.out.println("SolarisAuthAppletPlugin: got "+
                    "KeyImportCardService");
            // Set only after the service lookup succeeds; if the lookup throws, the constructor
            // fails before any tab exists.
            kicsSupported = true;
        } // if KICS supported

        if (debug)
            System.out.println("SolarisAuthAppletPlugin: got "+
                "all Card Services");

    } catch (Exception e)
    {
        if (debug)
            System.out.println(
                "SolarisAuthAppletPlugin: constructor exception:\n" +
                e.toString());
        throw new PluginException("OCF Server Error");
    } // catch


    // Placeholder only; buttonAction never passes it to the card, because each path validates a
    // PIN first.
    currentPIN = "(not set)";


    // Tabs appear in the order PIN, User Profiles, then RSA Key and PKI Cert when key import is
    // supported.
    PIN_tab = ((PluginGuiCtx)pgc).addTab("PIN");

    newPIN_pw = PIN_tab.addPassword("Type New PIN");
    // The echo character masks the PIN as it is typed.
    newPIN_pw.setEchoChar('*');
    retypedPIN_pw = PIN_tab.addPassword("Retype New PIN");
    retypedPIN_pw.setEchoChar('*');
    changePIN_button = PIN_tab.addButton("Change");
    clearPIN_button = PIN_tab.addButton("Clear");


    UserInfo_tab = ((PluginGuiCtx)pgc).addTab("User Profiles");
    userProfileName_tf =
        UserInfo_tab.addTextField("User Profile Name (User Info Tag)");
    userName_tf = UserInfo_tab.addTextField("User Name");
    userPassword_pw = UserInfo_tab.addPassword("Password");
    userPassword_pw.setEchoChar('*');

    UI_Get_button = UserInfo_tab.addButton("Get");
    UI_Set_button = UserInfo_tab.addButton("Set");
    UI_Delete_button = UserInfo_tab.addButton("Delete");

    // The key and certificate widgets exist only for cards with the key-import service; otherwise
    // their fields remain null.
    if (kicsSupported)
    {
        // RSA Key importing
        RSAKey_tab = ((PluginGuiCtx)pgc).addTab("RSA Key");
        RSAuserProfileName_tf =
            RSAKey_tab.addTextField("RSA Key Tag Name");
        importRSAKey_button = RSAKey_tab.addButton("Import");


        // PKI Certificate exporting / importing
        PKICert_tab = ((PluginGuiCtx)pgc).addTab("PKI Cert");
        PKIuserProfileName_tf =
            PKICert_tab.addTextField("PKI Certificate Tag Name");
        exportPKICert_button = PKICert_tab.addButton("Export");
        importPKICert_button = PKICert_tab.addButton("Import");
    } // if KICS supported



    // we don't want an Apply button
    pgc.removeApplyButton();
}




/**
 * Activation changes need no work here.
 */
public void
activeState(boolean state)
{
}



/**
 * Finds the pressed button by reference comparison in an else-if chain. Each branch validates its
 * inputs, asks for the PIN, and wraps the card call between enableBusyCursor and
 * disableBusyCursor. On success it disables the Apply button; on any exception it shows one error
 * popup.
 */
public void
buttonAction(PluginButton button)
{
    if (button == changePIN_button)
    {
        String label = "Change PIN";
        // Both entries are trimmed and written back, so the fields show exactly what will be
        // compared and sent.
        String newPIN1 = newPIN_pw.getPassword().trim();
        String newPIN2 = retypedPIN_pw.getPassword().trim();
        newPIN_pw.setText(newPIN1);
        retypedPIN_pw.setText(newPIN2);

        if (debug)
            System.out.println(
                "SolarisAuthAppletPlugin:buttonAction: changePIN_button");


        // Equality is checked before emptiness, so two blank entries pass here and are then
        // rejected by the empty check.
        if (!newPIN1.equals(newPIN2))
        {
            ((PluginGuiCtx)pgc).popupError(label+": New PIN Mismatch",
                "The new PINs do not match\n" +
                "Both PINs must be identical to complete this operation.");
            return;
        } // if PINS do not match

        if (newPIN1.length() < 1)
        {
            ((PluginGuiCtx)pgc).popupError(label+": New PIN Empty",
                "The new PIN must contain at least one character.\n" +
                "A non-empty PIN is required to complete this operation.");
            return;
        } // if no PIN is provided


        // validate current PIN thru popup
        if (!getAndValidatePIN(label)) return;


        try
        {
            ((PluginGuiCtx)pgc).enableBusyCursor();
            // The old PIN sent is the one getAndValidatePIN stored moments earlier; the new PIN is
            // the trimmed first entry.
            pcs.changePin(currentPIN, newPIN1);
            ((PluginGuiCtx)pgc).disableBusyCursor();
            pgc.disableApplyButton();
        } catch (Exception e)
        {
            ((PluginGuiCtx)pgc).disableBusyCursor();

            if (debug)
                System.out.println(
                "SolarisAuthAppletPlugin:buttonAction: changePIN_button\n"+
                "(exception) = " + e.toString());

            ((PluginGuiCtx)pgc).popupError(label+": Unable to Change PIN",
                "An error occured while trying to change the PIN");
        } // catch

    } else
    //
    // clear button
    //
    if (button == clearPIN_button)
    {

        // Clear only empties the two new-PIN fields; it asks for no PIN and does not touch the
        // card.
        newPIN_pw.setText("");
        retypedPIN_pw.setText("");
        pgc.disableApplyButton();


        return;
    } else
    //
    // get button
    //
    if (button == UI_Get_button)
    {
        String label = "Get User Profile";
        // The tag is trimmed and written back before the length check, so surrounding spaces never
        // count toward the 8-character limit.
        String userProfile = userProfileName_tf.getText().trim();
        userProfileName_tf.setText(userProfile);

        // The length is checked before the PIN prompt, so a bad tag never asks for the PIN.
        if (!checkUserProfileLength(label, userProfile)) return;

        if (!getAndValidatePIN(label)) return;

        if (debug)
            System.out.println(
                "SolarisAuthAppletPlugin:buttonAction: UI_Get_button\n"+
                " userProfile = [" + userProfile + "]");

        // Reads the profile once to confirm that it exists, showing an error if it does not,
        // before the fields are filled.
        if (!checkUserProfile(label, userProfile)) return;


        try
        {
            ((PluginGuiCtx)pgc).enableBusyCursor();

            // The name and password are read separately; a null result for either one clears only
            // its own field.
            UserInfo ui = uics.getUserInfo(userProfile);
            String userPassword = uics.getUserPassword(userProfile);

            if (ui != null)
                if (debug)
                {
                    System.out.println(
                        "    ui.Type = [" + ui.getType() + "]\n" +
                        "    ui.Name = [" + ui.getName() + "]");
                }

            if (ui != null)
                userName_tf.setText(ui.getName());
            else
                userName_tf.setText("");


            if (userPassword != null) userPassword_pw.setText(userPassword);
                else userPassword_pw.setText("");


            ((PluginGuiCtx)pgc).disableBusyCursor();
            pgc.disableApplyButton();
        } catch (Exception e)
        {
            ((PluginGuiCtx)pgc).disableBusyCursor();

            if (debug)
                System.out.println(
                "SolarisAuthAppletPlugin:buttonAction: UI_Get_button\n"+
                "(exception) = " + e.toString());

            ((PluginGuiCtx)pgc).popupError(label+": Unable to Get User Profile",
                "The User Profile you specified is not able to be retreived");
        } // catch



    } else
    //
    // set button
    //
    if (button == UI_Set_button)
    {
        String label = "Set User Profile";
        String userProfile = userProfileName_tf.getText().trim();
        userProfileName_tf.setText(userProfile);
        // Unlike the tag, the name and password are not trimmed, so spaces count toward their
        // 8-character limits.
        String userName = userName_tf.getText();
        String userPassword = userPassword_pw.getPassword();

        if (debug)
            System.out.println(
                "SolarisAuthAppletPlugin:buttonAction: UI_Set_button\n"+
                " userProfile = [" + userProfile + "]\n" +
                "    userName = [" + userName + "]");

        if (!checkUserProfileLength(label, userProfile)) return;

        // At most 8 characters: "abcdefgh" passes and "abcdefghi" is rejected.
        if (userName.length() > 8)
        {
            ((PluginGuiCtx)pgc).popupError(label+": User Name Too Long",
            "The specified user name is too long - it can be a maximum of " +
            "8 characters.");
            return;
        } // if userName too long

        if (userPassword.length() > 8)
        {
            ((PluginGuiCtx)pgc).popupError(label+": Password Too Long",
            "The specified password is too long - it can be a maximum of " +
            "8 characters.");
            return;
        } // if password too long


        if (!getAndValidatePIN(label)) return;

        // With display off, a missing profile shows no error; the user is asked instead, and any
        // answer other than "YES" abandons the save.
        if (!checkUserProfile(label, userProfile, false))
        {
            String ync = ((PluginGuiCtx)pgc).popupQuestion(
            label+": Create New User Profile",
            "The specified User Profile:\n" +
            userProfile + "\n" +
            "does not exist - do you want to create a new User Profile?");

            if (!ync.equals("YES")) return;
        } // if the User Profile does not exist


        try
        {
            ((PluginGuiCtx)pgc).enableBusyCursor();
            // The name record is written before the password. If setUserPassword throws, the name
            // has already been stored when the error popup appears.
            uics.setUserInfo(new UserInfo(userProfile, userName));
            uics.setUserPassword(userProfile, userPassword);
            ((PluginGuiCtx)pgc).disableBusyCursor();
            pgc.disableApplyButton();
        } catch (Exception e)
        {
            ((PluginGuiCtx)pgc).disableBusyCursor();

            if (debug)
                System.out.println(
                "SolarisAuthAppletPlugin:buttonAction: UI_Set_button\n"+
                "(exception) = " + e.toString());

            ((PluginGuiCtx)pgc).popupError(label+": Unable to Set User Profile",
                "The User Profile you specified is not able to be saved");
        } // catch



    } else
    //
    // delete button
    //
    if (button == UI_Delete_button)
    {
        String label = "Delete User Profile";
        String userProfile = userProfileName_tf.getText().trim();
        userProfileName_tf.setText(userProfile);

        if (!checkUserProfileLength(label, userProfile)) return;

        if (!getAndValidatePIN(label)) return;

        if (debug)
            System.out.println(
                "SolarisAuthAppletPlugin:buttonAction: UI_Delete_button\n"+
                " userProfile = [" + userProfile + "]");

        // Unlike Set, Delete shows the unknown-profile error and stops when the tag does not
        // exist.
        if (!checkUserProfile(label, userProfile)) return;

        String ync = ((PluginGuiCtx)pgc).popupQuestion(
            label+": Delete User Profile",
            "Do you really want to delete this User Profile:\n" +
            userProfile);

        // Only an explicit "YES" continues; any other answer cancels the deletion.
        if (!ync.equals("YES")) return;


        try
        {
            ((PluginGuiCtx)pgc).enableBusyCursor();
            // Deleting the info record leaves the password, so it is overwritten with an empty
            // string. The GUI fields are then cleared to match.
            uics.deleteUserInfo(userProfile);
            uics.setUserPassword(userProfile, "");
            userName_tf.setText("");
            userPassword_pw.setText("");

            ((PluginGuiCtx)pgc).disableBusyCursor();
            pgc.disableApplyButton();
        } catch (Exception e)
        {
            ((PluginGuiCtx)pgc).disableBusyCursor();

            if (debug)
                System.out.println(
                "SolarisAuthAppletPlugin:buttonAction: UI_Delete_button\n"+
                "(exception) = " + e.toString());

            ((PluginGuiCtx)pgc).popupError(label+": Unable to Delete User Profile",
                "The User Profile you specified is not able to be deleted");
        } // catch


    } else
    //
    // importRSAKey_button button
    //
    if (button == importRSAKey_button)
    {
        String label = "Import RSA Private Key";
        String userProfile = RSAuserProfileName_tf.getText().trim();
        RSAuserProfileName_tf.setText(userProfile);

        // The third argument changes only the wording of the error messages; the 1-to-8 character
        // rule is unchanged.
        if (!checkUserProfileLength(label, userProfile, "RSA Key Tag")) return;

        if (!getAndValidatePIN(label)) return;


        if (debug)
            System.out.println(
                "SolarisAuthAppletPlugin:buttonAction: importRSAKey_button\n"+
                " userProfile = [" + userProfile + "]");


        // Opens the load chooser at the last key directory, which is null on first use, with no
        // default file name.
        File RSAfile = ((PluginGuiCtx)pgc).loadFileChooser(
            RSAkey_dir,
            label+" from file",
            null);

        // A null file means the chooser was dismissed, so the import ends silently and the
        // remembered directory is unchanged.
        if (RSAfile == null) return;

        // remember the parent dir
        RSAkey_dir = RSAfile.getParent();

        if (debug)
            System.out.println(
            "SolarisAuthAppletPlugin:buttonAction: importRSAKey_button:\n"+
            "   RSAfile = [" + RSAfile.getPath() + "]\n" +
            "RSAkey_dir = [" + RSAkey_dir  + "]");

        // Rejects an empty path before the readability check.
        if (RSAfile.getPath().length() < 1)
        {
            ((PluginGuiCtx)pgc).popupError(label+" file Name Error",
                "A filename is required to complete this operation.");
            return;
        } // if no filename was provided

        if (!RSAfile.canRead())
        {
            ((PluginGuiCtx)pgc).popupError(label+" file Read Error",
            "Unable to read RSA Private Key file\n" +
            RSAfile.getPath());
            return;
        } // if cant read


        try
        {
            ((PluginGuiCtx)pgc).enableBusyCursor();
            // The buffer is sized from available() and filled by one read call.
            FileInputStream fip2 =
                new FileInputStream(RSAfile.getPath());
            byte[] tmp2 = new byte[ fip2.available() ];
            fip2.read(tmp2);
            // The file bytes are parsed as a PKCS#8 key spec. A file in another encoding makes
            // generatePrivate throw, which shows the import error popup.
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PKCS8EncodedKeySpec priKeySpec = new PKCS8EncodedKeySpec(tmp2);
            RSAPrivateKey rsaPrivateKey = (RSAPrivateKey)
                keyFactory.generatePrivate(priKeySpec);


            // The card receives the key's encoded form under the chosen tag.
            kics.importPrivateKey(userProfile, rsaPrivateKey.getEncoded());


            ((PluginGuiCtx)pgc).disableBusyCursor();
            pgc.disableApplyButton();
        } catch (Exception e)
        {
            ((PluginGuiCtx)pgc).disableBusyCursor();

            if (debug)
                System.out.println(
                "SolarisAuthAppletPlugin:buttonAction: importRSAKey_button:\n"+
                "(exception) = " + e.toString());

            ((PluginGuiCtx)pgc).popupError(label+": Unable to Import RSA Key",
                "An error occured while trying to import the RSA key.");
        } // catch


    } else
    //
    // exportPKICert_button button
    //
    if (button == exportPKICert_button)
    {
        String label = "Export PKI Certificate";
        String userProfile = PKIuserProfileName_tf.getText().trim();
        PKIuserProfileName_tf.setText(userProfile);

        // Even though the card operation is key-import certificate export, the tag must still be
        // an existing user profile; checkUserProfile below enforces this.
        if (!checkUserProfileLength(label, userProfile, "PKI Certificate Tag")) return;

        if (!getAndValidatePIN(label)) return;


        if (debug)
            System.out.println(
                "SolarisAuthAppletPlugin:buttonAction: exportPKICert_button\n"+
                " userProfile = [" + userProfile + "]");

        if (!checkUserProfile(label, userProfile)) return;

        // The loop repeats only when the user declines to overwrite an existing file without
        // cancelling. Every other path returns after a single attempt.
        while (true)
        {
            // Opens the save chooser at the shared certificate directory, with a fixed suggested
            // file name.
            File PKIfile = ((PluginGuiCtx)pgc).saveFileChooser(
                PKICert_dir,
                label+" to file",
                "SolarisAuthApplet.PKI.certificate");

            if (PKIfile == null) return;

            if (PKIfile.getPath().length() < 1)
            {
                ((PluginGuiCtx)pgc).popupError(label+" file Name Error",
                    "A filename is required to complete this operation.");
                return;
            } // if no filename was provided

            try
            {
                // createNewFile returns false when the file already exists. In that case the user
                // chooses to overwrite it, pick another name, or cancel.
                if (!PKIfile.createNewFile())
                {
                    String ync = ((PluginGuiCtx)pgc).
                        popupQuestion(label+" file Exists Error",
                        "The PKI Certificate Export file:\n" +
                        PKIfile.getName() + "\n" +
                        "already exists - do you want to overwrite this file?");

                    // "CANCEL" ends the export, "YES" falls through and overwrites, and any other
                    // answer reopens the chooser.
                    if (ync.equals("CANCEL")) return;

                    // unless overwriting, ask for a new filename
                    if (!ync.equals("YES")) continue;
                } // if the specified file already exists
            } catch (Exception e)
            {
                ((PluginGuiCtx)pgc).popupError(
                    label+" file Creation Error",
                        "Unable to create PKI Certificate file\n" +
                        PKIfile.getPath() + "\n" +
                        e.toString());
                return;

            } // catch

            // The write check runs only after the file is known to exist.
            if (!PKIfile.canWrite())
            {
                ((PluginGuiCtx)pgc).popupError(label+" file Write Error",
                "Unable to write PKI Certificate file\n" +
                PKIfile.getPath());
                return;
            } // if can't write

            // remember the parent dir
            PKICert_dir = PKIfile.getParent();
            try
            {
                ((PluginGuiCtx)pgc).enableBusyCursor();


                // Each certificate string is written as platform-default bytes, one after another
                // with nothing added between them. A null enumeration leaves an empty file.
                Enumeration certsEnum = kics.readCertificates();
                FileOutputStream fos = new FileOutputStream(PKIfile);
                while ((certsEnum != null) && certsEnum.hasMoreElements())
                    fos.write(((String)certsEnum.nextElement()).getBytes());
                fos.close();


                ((PluginGuiCtx)pgc).disableBusyCursor();
                pgc.disableApplyButton();
            } catch (Exception e)
            {
                ((PluginGuiCtx)pgc).disableBusyCursor();

                if (debug)
                    System.out.println(
                    "SolarisAuthAppletPlugin:buttonAction: exportPKICert_button:\n"+
                    "(exception) = " + e.toString());

                ((PluginGuiCtx)pgc).popupError(label+": Unable to Export Certificate",
                    "An error occured while trying to export the PKI Certificate.");
            } // catch

            if (debug)
                System.out.println( "SolarisAuthAppletPlugin:buttonAction: "+
                                    "exportPKICert_button:\n" +
                    "    PKIfile = [" + PKIfile.getName() + "]\n" +
                    "PKICert_dir = [" + PKICert_dir  + "]");
            // Returns after one write attempt, whether it succeeded or failed, so an error does
            // not reopen the chooser.
            return;
        } // loop until a file is chosen

    } else
    //
    // importPKICert_button button
    //
    if (button == importPKICert_button)
    {
        String label = "Import PKI Certificate";
        String userProfile = PKIuserProfileName_tf.getText().trim();
        PKIuserProfileName_tf.setText(userProfile);

        // Certificate import has no check that the tag exists, unlike export.
        if (!checkUserProfileLength(label, userProfile, "PKI Certificate Tag")) return;

        if (!getAndValidatePIN(label)) return;


        if (debug)
            System.out.println(
    "SolarisAuthAppletPlugin:buttonAction: importPKICert_button\n"+
    " userProfile = [" + userProfile + "]");


        // Opens the load chooser at the shared certificate directory; a null result ends the
        // import silently.
        File PKIfile = ((PluginGuiCtx)pgc).loadFileChooser(
            PKICert_dir,
            label+" from file",
            null);

        if (PKIfile == null) return;

        // remember the parent dir
        PKICert_dir = PKIfile.getParent();

        if (debug)
            System.out.println(
            "SolarisAuthAppletPlugin:buttonAction: importPKICert_button:\n"+
            "    PKIfile = [" + PKIfile.getName() + "]\n" +
            "PKICert_dir = [" + PKICert_dir  + "]");


        // Rejects an empty path before the readability check.
        if (PKIfile.getPath().length() < 1)
        {
            ((PluginGuiCtx)pgc).popupError(label+" file Name Error",
                "A filename is required to complete this operation.");
            return;
        } // if no filename was provided

        if (!PKIfile.canRead())
        {
            ((PluginGuiCtx)pgc).popupError(label+" file Read Error",
            "Unable to read PKI Certificate file\n" +
            PKIfile.getPath());
            return;
        } // if cant read


        try
        {
            // Collects the Base64 body lines, joined with no separators.
            StringBuffer line = new StringBuffer();
            InputStream  inStream = null;


            ((PluginGuiCtx)pgc).enableBusyCursor();
            inStream = new FileInputStream(PKIfile.getPath());

            BufferedReader myBufferReader =
                new BufferedReader(new InputStreamReader(inStream));

            // Collect the BASE64 text up to the END line; a leading
            // BEGIN line, if present, is skipped.
            String Sline = myBufferReader.readLine();
            // Only an exact BEGIN line counts; a line with trailing spaces is treated as data.
            int rc =
                Sline.compareTo("-----BEGIN CERTIFICATE-----");
            // Do we have a BEGIN line
            if (rc == 0) {
                // After a BEGIN line, every line up to the exact END line is collected.
                while (
            (Sline = myBufferReader.readLine()).compareTo(
            "-----END CERTIFICATE-----") != 0)
                    line.append(Sline);
            } else {
                // no BEGIN line, the first line is already data
                do {
                    // Without a BEGIN line, the first line is data, and reading stops at end of
                    // file or at the END line, whichever comes first.
                    line.append(Sline);
                } while ((Sline = myBufferReader.readLine()) != null &&
                (rc =
            Sline.compareTo("-----END CERTIFICATE-----")) != 0);

            }
            // The MIME decoder ignores characters outside the Base64 alphabet, so stray whitespace
            // in the collected text does not stop decoding.
            Base64.Decoder base64 = Base64.getMimeDecoder();
            byte mycert[] = base64.decode(line.toString());

            inStream.close();
            myBufferReader.close();

            // The decoded certificate bytes are stored on the card under the chosen tag.
            kics.importCertificate(userProfile, mycert);


            ((PluginGuiCtx)pgc).disableBusyCursor();
            pgc.disableApplyButton();
        } catch (Exception e)
        {
            ((PluginGuiCtx)pgc).disableBusyCursor();

            if (debug)
                System.out.println(
                "SolarisAuthAppletPlugin:buttonAction: exportPKICert_button:\n"+
                "(exception) = " + e.toString());

            ((PluginGuiCtx)pgc).popupError(label+": Unable to Import Certificate",
                "An error occured while trying to import the PKI Certificate.");
        } // catch
    } // importPKICert_button
} // buttonAction



/**
 * Releases the card session through sc and always reports that the cancel may proceed.
 */
public boolean
cancelOperation()
{
    if (debug)
        System.out.println("SolarisAuthAppletPlugin:cancelOperation");

    sc.cleanup();
    return (true);
}




/**
 * Lists the service names that sc reports for the given card name and looks for an exact match on
 * the card name followed by "KeyImportCardService". For example, a card named "Foo" needs
 * "FooKeyImportCardService". Any exception, or a null or exhausted list, yields false.
 */
private boolean
cardSupports_KeyImportCardService(String cardName)
{
    try
    {
        Enumeration svcs = sc.cardServices(cardName);
        if (debug)
            System.out.println(
        "Card Services for cardName = [" + cardName + "]");

        while ((svcs != null) && svcs.hasMoreElements())
        {
            String svcName = (String)svcs.nextElement();
            if (debug)
                System.out.println(
            "    svcName = [" + svcName + "]");

            if (svcName.equals(cardName + "KeyImportCardService"))
                return (true);
        } // while svcs enumeration has more elements
    } catch (Exception e)
    {
        if (debug)
            System.out.println(
        "cardSupports_KeyImportCardService:\n" +
        "(exception): " + e.toString());
    } // catch

    return (false);
} // cardSupports_KeyImportCardService



/**
 * Check box events are ignored.
 */
public void
checkBoxAction(PluginCheckBox cb)
{
}


/**
 * Shows the unknown-profile error popup when the profile is missing.
 */
private boolean
checkUserProfile(String label, String userProfile)
{
    return (checkUserProfile(label, userProfile, true));
}




/**
 * Returns true only when the tag has a valid length and getUserInfo returns a record. dsp decides
 * whether a missing profile shows an error popup.
 */
private boolean
checkUserProfile(String label, String userProfile, boolean dsp)
{
    // Repeats the length check so callers that skip it still cannot send an empty or over-long tag
    // to the card.
    if (!checkUserProfileLength(label, userProfile)) return (false);

    UserInfo ui = null;
    try
    {
        if (debug)
            System.out.println(
                "SolarisAuthAppletPlugin:checkUserProfile:\n"+
                "userProfile = [" + userProfile + "]");
        ((PluginGuiCtx)pgc).enableBusyCursor();
        // An exception here leaves ui null, so a read failure is reported as a missing profile.
        ui = uics.getUserInfo(userProfile);

        if (ui != null)
            if (debug)
            {
                System.out.println(
                    "    ui.Type = [" + ui.getType() + "]\n" +
                    "    ui.Name = [" + ui.getName() + "]");
            } // if debug
        ((PluginGuiCtx)pgc).disableBusyCursor();
    } catch (Exception e)
    {
        ((PluginGuiCtx)pgc).disableBusyCursor();

        if (debug)
            System.out.println(
        "SolarisAuthAppletPlugin:checkUserProfile:\n" +
        "(exception) = " + e.toString());
    } // catch

    if (ui == null)
    {
        if (debug)
            System.out.println(
        "SolarisAuthAppletPlugin:checkUserProfile:\n" +
        "User Profile: [" + userProfile + "] does not exist");

        if (dsp)
            ((PluginGuiCtx)pgc).popupError(label+": Unknown User Profile",
                "The User Profile you specified does not exist");
        return (false);
    } // if the profile doesn't exist

    return (true);
} // checkUserProfile



/**
 * Uses the default wording, "User Profile".
 */
private boolean
checkUserProfileLength(String label, String userProfile)
{
    return (checkUserProfileLength(label, userProfile, null));
} // checkUserProfileLength


/**
 * Accepts tags of 1 to 8 characters, so "abcdefgh" passes and a nine-character tag fails. Callers
 * trim the tag first, and profileType only changes the wording of the error messages.
 */
private boolean
checkUserProfileLength(String label, String userProfile, String profileType)
{
    if (profileType == null)
        profileType = "User Profile";

    if (userProfile.length() < 1)
    {
        ((PluginGuiCtx)pgc).popupError(label+": Empty User Profile",
            "A " + profileType + " is required to complete this operation.");
        return (false);
    } else
    if (userProfile.length() > 8)
    {
        ((PluginGuiCtx)pgc).popupError(label+": User Profile Too Long",
            "The specified " + profileType + " name is too long - " +
            "it can be a maximum of 8 characters.");
        return (false);
    } // if too long

    return (true);
} // checkUserProfileLength




/**
 * Combo box events are ignored.
 */
public void
comboAction(PluginComboBox cb)
{
}




/**
 * Asks for the card PIN in a blocking popup, trims it, and checks it with validateAndUnlock. Every
 * failure shows its own popup except a cancelled prompt. currentPIN changes only on success.
 */
private boolean
getAndValidatePIN(String label)
{
    // validate current PIN thru popup
    String PIN = ((PluginGuiCtx)pgc).popupPasswordInput(
        label + ": Enter PIN");

    // A null PIN means the prompt was cancelled, so the operation stops with no error popup.
    if (PIN == null) return (false);

    PIN = PIN.trim();

    if (PIN.length() < 1)
    {
        ((PluginGuiCtx)pgc).popupError(label+": Empty PIN",
            "A PIN is required to complete this operation.");
        return (false);
    } // if no PIN was provided

    if (debug)
        System.out.println("SolarisAuthAppletPlugin:getAndValidatePIN");


    try
    {
        ((PluginGuiCtx)pgc).enableBusyCursor();
        // A false result means the card rejected the PIN; an exception is reported separately as a
        // server error.
        if (!pcs.validateAndUnlock(PIN))
        {
            ((PluginGuiCtx)pgc).disableBusyCursor();
            ((PluginGuiCtx)pgc).popupError(
                label+": PIN Validation Error",
                    "The PIN you entered is invalid.\n" +
                    "A valid PIN is required to complete this operation.");
            return (false);
        }

        ((PluginGuiCtx)pgc).disableBusyCursor();
    } catch (Exception e)
    {
        ((PluginGuiCtx)pgc).disableBusyCursor();

        ((PluginGuiCtx)pgc).popupError(
            label+": PIN Validation Error",
                "Unable to validate PIN - an OCF server error occured.");

        if (debug)
            System.out.println(
                "SolarisAuthAppletPlugin:getAndValidatePIN:\n" +
                "(exception) = " + e.toString());
        return (false);
    }

    // Stored for the change-PIN path, which sends it as the old PIN.
    currentPIN = PIN;

    return (true);
} // getAndValidatePIN




/**
 * The plugin keeps no settings, so OK always returns an empty Properties whatever activeState is.
 */
public Properties
okButtonPushed(boolean activeState)
{
    Properties ap = new Properties();

    if (debug)
        System.out.println(
            "SolarisAuthAppletPlugin:okButtonPushed: activeState = " +
            activeState);

    return (ap);
}


/**
 * Pressing Enter in either new-PIN field starts a PIN change. In the profile password field it
 * runs Get, which refills that field from the card.
 */
public void
passwordAction(PluginPassword pp)
{
    if (debug)
        System.out.println(
            "SolarisAuthAppletPlugin:passwordAction");


    if ((pp == newPIN_pw) || (pp == retypedPIN_pw))
        buttonAction(changePIN_button);
    else
    if (pp == userPassword_pw)
        buttonAction(UI_Get_button);
} // passwordAction



public void
sliderAction(PluginSlider sl)
{
}




/**
 * Pressing Enter in the profile tag or user name field runs Get, and in the RSA tag field runs
 * Import. In the certificate tag field it runs Import, not Export.
 */
public void
textAction(PluginTextField tf)
{
    if ((tf == userProfileName_tf) || (tf == userName_tf))
        buttonAction(UI_Get_button);
    else
    if (tf == RSAuserProfileName_tf)
        buttonAction(importRSAKey_button);
    else
    if (tf == PKIuserProfileName_tf)
        buttonAction(importPKICert_button);

}




/**
 * Toggle button events are ignored.
 */
public void
toggleButtonAction(boolean toggleButtonState)
{
}


}
