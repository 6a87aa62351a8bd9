/*
 * Runs each smart card admin plugin through PluginHost.main with command arguments and canned
 * standard input, then checks what it printed and, for the Solaris auth applet, the card's state
 * afterwards. The host helper swaps the process-wide System.in and System.out around each run, so
 * runs must not overlap. The test server is started once before any test, and the card tests go
 * through it. Bad input must yield a printed refusal, a null OK result or a PluginException.
 */
package com.sun.smartcard.gui.supplemental.plugins;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.opencard.http.TestServer;
import com.sun.smartcard.Card;
import com.sun.smartcard.Cards;
import com.sun.smartcard.PinCardService;
import com.sun.smartcard.Smartcard;
import com.sun.smartcard.SmartcardException;
import com.sun.smartcard.UserInfoCardService;
import com.sun.smartcard.gui.client.plugin.ClientPluginGuiCtx;
import com.sun.smartcard.gui.client.plugin.PluginException;
import com.sun.smartcard.gui.supplemental.plugins.applet.DefaultAppletConfigPlugin;
import com.sun.smartcard.gui.supplemental.plugins.applet.SolarisAuthAppletPlugin;
import com.sun.smartcard.gui.supplemental.plugins.client.CDEClientPlugin;
import com.sun.smartcard.gui.supplemental.plugins.sample.SamplePlugin;
import com.sun.smartcard.gui.supplemental.plugins.terminal.DefaultTerminalPlugin;
import com.sun.smartcard.gui.supplemental.plugins.terminal.SCMI2cTerminalPlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.PluginHost;
import stubs.VirtualCard;

class PluginsTest {

    /**
     * Prefix that turns a short name such as "sample.SamplePlugin" into the full class name given
     * to PluginHost.
     */
    static final String PLUGINS = "com.sun.smartcard.gui.supplemental.plugins.";
    /**
     * Host argument that makes the terminal plugins accept a model name other than the listed
     * ones.
     */
    static final String TERMINAL = "cfg:modelmutable=true";

    @BeforeAll
    static void server() throws Exception {
        TestServer.start();
    }

    /** What the host prints for the plugin, the arguments and the answers on standard input. */
    static synchronized String host(String answers, String plugin, String... args) throws Exception {
        List<String> all = new ArrayList<>(List.of(PLUGINS + plugin));
        all.addAll(List.of(args));
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            // Must be set before PluginHost.main runs: PluginGuiCtx wraps System.in when it is
            // built, and each line is then one answer to a question, password or file prompt, in
            // order.
            System.setIn(new ByteArrayInputStream(answers.getBytes()));
            System.setOut(new PrintStream(printed, true));
            PluginHost.main(all.toArray(new String[0]));
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    void samplePluginShowsItsTabsAndAnswers() throws Exception {
        String out = host("no\n", "sample.SamplePlugin", "set:Textfield #1=hello", "press:Textfield #1",
                "set:Just checking=true", "ok", "cancel");
        assertTrue(out.contains("tab \"Plugin Tab #1\"") && out.contains("tab \"Plugin Tab #2\""), out);
        assertTrue(out.contains("TF1:    \"hello\""), out);
        assertTrue(out.contains("CX1:    <TRUE>"), out);
        assertTrue(out.contains("[warning] Way Way Way too negative: You need to work on your attitude!"), out);
        assertTrue(out.contains("OK returns {}") && out.contains("cancel returns true"), out);
    }

    @Test
    void solarisAuthAppletPluginAdministersACard() throws Exception {
        Smartcard sc = new Smartcard("plugin test");
        File key = File.createTempFile("key", ".pk8");
        File cert = File.createTempFile("cert", ".b64");
        // Not created here, and given a unique name, so the file holds only what the plugin's
        // export writes.
        File export = new File(key.getParent(), "export" + System.nanoTime());
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            // A private key's getEncoded gives its PKCS#8 bytes, the form of the .pk8 file that
            // the plugin imports.
            Files.write(key.toPath(), generator.generateKeyPair().getPrivate().getEncoded());
            byte[] der = getClass().getResourceAsStream("/alice.der").readAllBytes();
            // The MIME encoder breaks the text into lines of 76 characters, so the import must
            // accept wrapped Base64.
            Files.writeString(cert.toPath(), Base64.getMimeEncoder().encodeToString(der));
            Cards.use(sc, new VirtualCard("IButton", VirtualCard.VPCD_PORT, "1234"), "IFD", card -> {
                // The answers are used in prompt order: the card PIN 1234 before each action,
                // "yes" to a question, the key, certificate and export paths, and finally 4321 as
                // a wrong PIN.
                String out = host("1234\nyes\n1234\n1234\n" + key + "\n1234\n" + cert + "\n1234\n" + export
                        + "\n1234\n5678\nyes\n4321\n", "applet.SolarisAuthAppletPlugin", "plugin.card=IButton",
                        "plugin.reader=IFD", "aid=A000000062030400",
                        "set:User Profile Name (User Info Tag)=morethan8", "press:Get",
                        "set:User Profile Name (User Info Tag)=login", "set:User Name=alice", "set:Password=s3cret",
                        "press:Set", "set:User Name=", "press:Get", "set:RSA Key Tag Name=login", "press:RSA Key/Import",
                        "set:PKI Certificate Tag Name=login", "press:PKI Cert/Import", "press:Export",
                        "set:Type New PIN=5678", "set:Retype New PIN=5678", "press:Change", "press:Delete", "press:Get",
                        "ok");
                // The tag "morethan8" is too long, so its error must come before the plugin asks
                // for any PIN.
                assertTrue(out.contains("[error]") && out.indexOf("[error]") < out.indexOf("[password]"), out);  // the long tag
                assertTrue(out.contains("PluginTextField \"User Name\" = alice"), out);
                // The basic decoder does not accept line breaks, so the exported certificate must
                // be one unbroken line that decodes to the imported DER bytes.
                assertArrayEquals(der, Base64.getDecoder().decode(Files.readString(export.toPath())));
                assertTrue(!out.contains("Unable to"), out);
                assertTrue(out.contains("PIN Validation Error"), out);        // the wrong PIN, for Get

                // Checked on the card itself: the Change step left 5678 as the PIN, and the Delete
                // step removed the "login" entry, which the card reports as status 9108.
                PinCardService pin = (PinCardService) card.getCardService(Card.PIN_CARD_SERVICE);
                assertTrue(pin.validateAndUnlock("5678"));
                UserInfoCardService users = (UserInfoCardService) card.getCardService(Card.USERINFO_CARD_SERVICE);
                SmartcardException deleted = assertThrows(SmartcardException.class, () -> users.getUserInfo("login"));
                assertTrue(deleted.getMessage().contains("9108 User Info does not exist"), deleted.getMessage());
            });
        } finally {
            sc.cleanup();
            key.delete();
            cert.delete();
            export.delete();
        }
    }

    @Test
    void terminalPluginsAddAndEditReaders() throws Exception {
        // IFD starts out active. Reader2 is added with port 35970, and the second OK edits the
        // same entry to 35971.
        String out = host("", "terminal.DefaultTerminalPlugin", TERMINAL, "active:IFD=/dev/null:0x8C7B",
                "set:Unique Card Terminal Name=Reader2", "set:Model Name=vpcd", "set:Device Port=35970",
                "set:Card Terminal Factory=com.sun.opencard.terminal.IFDCardTerminal.IFDCardTerminalFactory",
                "on", "ok", "set:Device Port=35971", "ok");
        // Only one Reader2 entry, holding the second port, so the edit replaced the entry and did
        // not add another.
        assertTrue(out.contains("active terminals [{port=/dev/null:0x8C7B, name=IFD}, {factory="
                + "com.sun.opencard.terminal.IFDCardTerminal.IFDCardTerminalFactory, port=35971, name=Reader2, model=vpcd}]\n"), out);

        // An SCM reader that is not active keeps its renamed entry, SCM2, on the inactive list.
        out = host("", "terminal.SCMI2cTerminalPlugin", "cfg:porttype=internal", "name=SCM", "model=SCMStc",
                "port=35964", "factory=com.sun.opencard.terminal.scm.SCMStc.SCMStcCardTerminalFactory",
                "set:Unique Card Terminal Name=SCM2", "ok");
        assertTrue(out.contains("inactive terminals [{factory=com.sun.opencard.terminal.scm.SCMStc.SCMStcCardTerminalFactory, port=35964, name=SCM2, model=SCMStc}]"), out);

        out = host("", "terminal.SCMI2cTerminalPlugin", "cfg:porttype=internal", "active:SCM=35964", "name=SCM",
                "model=SCMStc", "port=35964", "factory=com.sun.opencard.terminal.scm.SCMStc.SCMStcCardTerminalFactory",
                "cfg:active=true", "set:Unique Card Terminal Name=SCM2", "ok");   // the active reader keeps its port
        assertTrue(out.contains("active terminals [{factory=com.sun.opencard.terminal.scm.SCMStc.SCMStcCardTerminalFactory, port=35964, name=SCM2, model=SCMStc}]"), out);
    }

    @Test
    void cdeClientPluginStoresItsSettings() throws Exception {
        // The plugin reads /etc/pam.conf, so the file is given a single dtlogin line before the
        // runs.
        TestServer.keep(Paths.get("/etc/pam.conf"));
        Files.writeString(Paths.get("/etc/pam.conf"), "dtlogin auth required pam_unix.so.1\n");
        String out = host("", "client.CDEClientPlugin", "on", "set:Reauthentication Timeout (seconds)=45", "ok");
        assertTrue(out.contains("OK returns {}"), out);
        // The second run sees the state stored by the first: active, with the 45-second timeout.
        out = host("", "client.CDEClientPlugin", "off", "ok");
        assertTrue(out.contains("(active)"), out);
        assertTrue(out.contains("\"Reauthentication Timeout (seconds)\" = 45"), out);
        assertTrue(host("", "client.CDEClientPlugin").contains("(inactive)"));

        CDEClientPlugin plugin = new CDEClientPlugin(new Properties(), new ClientPluginGuiCtx());
        String port = System.getProperty("ocf.server.port");
        // Binding port 0 takes a free port, and closing it at once leaves a port that nothing
        // listens on.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("ocf.server.port", String.valueOf(closed.getLocalPort()));
        }
        try {
            // With no server on that port, OK cannot save and returns null.
            assertNull(plugin.okButtonPushed(true));   // no server to save to
        } finally {
            System.setProperty("ocf.server.port", port);
        }
    }

    @Test
    void pluginsAreBuiltWithoutAHostContext() {
        // Each plugin must build from its properties alone, with no GUI context given.
        assertDoesNotThrow(() -> new SamplePlugin(new Properties()));
        assertDoesNotThrow(() -> new DefaultAppletConfigPlugin(new Hashtable()));
        assertDoesNotThrow(() -> new SolarisAuthAppletPlugin(new Hashtable()));
        assertDoesNotThrow(() -> new DefaultTerminalPlugin(new Properties()));
        assertDoesNotThrow(() -> new SCMI2cTerminalPlugin(new Properties()));
    }

    @Test
    void pluginsRefuseWhatTheyCannotTake() throws Exception {
        // An inactive reader named IFD already exists, so adding another IFD is refused and OK
        // returns null.
        String out = host("", "terminal.DefaultTerminalPlugin", TERMINAL, "inactive:IFD=35963",
                "set:Unique Card Terminal Name=IFD", "set:Model Name=vpcd", "set:Device Port=35970",
                "set:Card Terminal Factory=f", "ok");
        assertTrue(out.contains("[IFD] already exists on the INACTIVE list"), out);
        assertTrue(out.contains("OK returns null"), out);

        // PluginHost builds the plugin by reflection, so the constructor's PluginException arrives
        // wrapped in an InvocationTargetException.
        InvocationTargetException e = assertThrows(InvocationTargetException.class,
                () -> host("", "applet.SolarisAuthAppletPlugin", "plugin.card=IButton"));
        assertTrue(e.getCause() instanceof PluginException && e.getCause().getMessage().contains("Missing Properties"));
    }
}
