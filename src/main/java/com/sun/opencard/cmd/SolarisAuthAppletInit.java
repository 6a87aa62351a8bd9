/*
 * Command-line tool that finds a card in a smart card reader and either lists its applets, prints
 * the names of the settable properties, or writes user data, keys, a certificate and a new PIN to
 * the card. run calls initialize, init and parseCmdLine in that order, then waits for a card and
 * picks one action from the parsed flags. The property names are static strings, and the
 * name=value pairs parsed from the arguments are kept in an instance table that setCard reads.
 * Errors usually print a localized message and exit with status 1.
 */
package com.sun.opencard.cmd;

import com.sun.smartcard.AIDSpec;
import com.sun.smartcard.Card;
import com.sun.smartcard.CardSpec;
import com.sun.smartcard.CardletAdminCardService;
import com.sun.smartcard.KeyImportCardService;
import com.sun.smartcard.PinCardService;
import com.sun.smartcard.ReaderSpec;
import com.sun.smartcard.Smartcard;
import com.sun.smartcard.TimeoutSpec;
import com.sun.smartcard.UserInfo;
import com.sun.smartcard.UserInfoCardService;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

public class SolarisAuthAppletInit{

    private final String AID = "A000000062030400";
    /**
     * Property names, each paired with a localized description; all twelve are set in initialize,
     * so init and parseCmdLine must run after it.
     */
    static String    PIN;
    static String    PIN_DESC;
    static String    APPLICATION;
    static String    APPLICATION_DESC;
    static String    USER;
    static String    USER_DESC;
    static String    PASSWORD;
    static String    PASSWORD_DESC;
    static String    PRIVATE_KEY;
    static String    PRIVATE_KEY_DESC;
    static String    CERT;
    static String    CERT_DESC;
    private static ResourceBundle messages;

    private static  MessageFormat msgFormatter;
    /**
     * Maps each property name to its description; filled by init.
     */
    private Hashtable props = new Hashtable();
    /**
     * Holds every name=value pair found in the arguments; setCard reads it.
     */
    private Hashtable nvs = new Hashtable();
    boolean iPresent = true;
    boolean PPresent = false;
    boolean aidPresent = false;
    boolean LPresent = false;
    boolean rPresent = false;
    boolean sPresent = false;
    boolean isSetProperties = false;
    String aid = null;
    String rn = null;
    String sn = null;
    String pin = null;

    Card   card    = null;
    Smartcard     sc;

    private void addProperty(String name, String value) {
        nvs.put(name, value);
    }

    private void init() {

	props.put(PIN, PIN_DESC);
        props.put(APPLICATION, APPLICATION_DESC);
        props.put(USER, USER_DESC);
        props.put(PASSWORD, PASSWORD_DESC);
        props.put(PRIVATE_KEY, PRIVATE_KEY_DESC );
        props.put(CERT, CERT_DESC);
    }

    /**
     * Loads the locale's message bundle and fills the name and description statics; a missing
     * bundle or message key exits with status 1 before any card work.
     */
    private static void initialize(){
	try {
	    Locale loc = CmdUtils.initLocale();
	    
	    msgFormatter = new MessageFormat("");
	    msgFormatter.setLocale(loc);
	    messages    = CmdUtils.getMessageBundle(loc);

	    PIN = new String("pin");          
	    PIN_DESC = messages.getString("OCFInit.PIN_DESC");

	    APPLICATION = new String("application");
	    APPLICATION_DESC = messages.getString("OCFInit.APPLICATION_DESC");

	    USER = new String("user");
	    USER_DESC = messages.getString("OCFInit.USER_DESC");

	    PASSWORD = new String("password");
	    PASSWORD_DESC = messages.getString("OCFInit.PASSWORD_DESC");

	    PRIVATE_KEY = new String("privatekey");
	    PRIVATE_KEY_DESC = messages.getString("OCFInit.PRIVATE_KEY_DESC");

	    CERT = new String("certificate");
	    CERT_DESC = messages.getString("OCFInit.CERT_DESC");

	} catch (Exception e) {
           System.exit(1);

	}
    }

    /**
     * Returns true only when the argument equals the AID constant; a null argument throws.
     */
    public Boolean knows(String aid) {
	return new Boolean(aid.equals(AID));
    }

    /**
     * Gets the applet admin service from the card found in run, then prints and returns each
     * applet name. Any failure prints a localized message and returns null, so callers must allow
     * for null.
     */
    public String[] listApplets() throws Exception {
        String applets[];
	CardletAdminCardService adm = null;
	Vector apps = null;

	try {
	    adm = (CardletAdminCardService) 
		card.getCardService("com.sun.smartcard.CardletAdminCardService");
	    apps = adm.listApplets();
	    applets = new String[apps.size()];

	    for(int i = 0; i < apps.size(); i++) {
		applets[i] = new String((String) apps.elementAt(i));
		System.out.println(applets[i]);
	    }
	    return applets;

	} catch (Exception ex) {
	   System.out.println(messages.getString("OCFInit.ListAppletsFailed"));
	   return null;
	}
    }


    /**
     * Prints each of the six property names with its description; the argument is not used and the
     * result is always null.
     */
    public String[] listProperties(String aid) throws Exception {
	System.out.println(PIN + ": " + PIN_DESC);
	System.out.println(APPLICATION + ": " + APPLICATION_DESC); 
	System.out.println(USER + ": " + USER_DESC);
	System.out.println(PASSWORD + ": " + PASSWORD_DESC );
	System.out.println(PRIVATE_KEY + ": " + PRIVATE_KEY_DESC);
	System.out.println(CERT + ": " +  CERT_DESC);
	return null;
    }


    private void parseCmdLine(String[] args) throws Exception {

	// Options A, s, r and P take a value and L is a bare flag.
	OCFGetOpt go = new OCFGetOpt(args, "A:Ls:r:P:" );
	go.optErr = true;
	int cc = -1;

	while ( (cc = go.getopt()) != -1) {
	    switch(cc) {
	       case 'A':
		   aid = go.optArgGet();
		   iPresent = true;
		   break;
	       case 'L':
	           LPresent = true;
		   break;
	       case 'P':
		   pin = go.optArgGet();
		   PPresent = true;
		   break;
	       case 's':
		   sn = go.optArgGet();
		   sPresent = true;
		   break;
	       case 'r':
		   rn = go.optArgGet();
		   rPresent = true;
		   break;
	    }
	    // Checked after each option, so aidPresent becomes true once -A has been given with a
	    // value.
	    if (aid != null) {
	       aidPresent = true;
	    } 
	}

	String name;
	String value;
	int i = 0; 
	int index = 0;

	// Every argument containing '=' becomes a property, including option values, and only the
	// first '=' splits it: "a=b=c" gives name "a" and value "b=c". A repeated name keeps the last
	// value.
	for(i = 0; i < args.length; i++) {
	  if((index = args[i].indexOf('=')) != -1 ) {
	     name = args[i].substring(0, index);
	     value = args[i].substring(index+1, args[i].length());
	     addProperty(name, value);
	  }
	}
	if (nvs.size() != 0) {  // command line initialization properties
	  isSetProperties = true;
	  // The user and password properties need an application to belong to; the usage call exits.
	  if (((((String) nvs.get(USER) != null) ||
                ((String) nvs.get(PASSWORD) != null)) &&
              ((String) nvs.get(APPLICATION) == null))) {
		usage();
          }
          // An application with no user is also rejected, so application and user must come
          // together.
          if ((((String) nvs.get(USER) == null) &&
               ((String) nvs.get(APPLICATION) != null))) {
		usage();
          }
	}
    }

    /**
     * Runs the steps in order, because parseCmdLine and init look up names that initialize sets.
     * Then it waits for a card in the reader named by -r, or in the default reader, and picks one
     * action. -P (set properties) wins over -L, and -L wins over -A.
     */
    public void run(String args[]) throws Exception{

	try {
  	  initialize();
	  init();
	  parseCmdLine(args);

	  sc = new Smartcard("default", "1");
	  try {
              card = sc.waitForCardInserted(new CardSpec(),
			(rn == null ? new ReaderSpec(): 
			new ReaderSpec(rn)), new AIDSpec(),new TimeoutSpec());
	      sc.cardPresent(new CardSpec(), new ReaderSpec());
          } catch (Exception e) {
	     System.out.println(messages.getString("OCFInit.ReaderException"));
	     System.exit(1);
	  }
	  if (PPresent) {               // set properties 
            setCard(aid);
	  } else if (LPresent) {   	// listProperties
	    listProperties(aid);
	  } else if (aidPresent) {      // listApplets
	    listApplets();
	  } else {                      // unknown option
	    usage();
	  }
	} catch (IllegalAccessException e) {
	  usage();
	}
    }
	
    /**
     * Takes the card's PIN, user-info and key-import services, and exits at once if the -P PIN is
     * refused. It then writes only the properties that were given: user, password, private key,
     * certificate, and finally the new PIN.
     */
    public void setCard(String applet) throws Exception{
        PinCardService pin_service;
		UserInfoCardService usr_info_service;
        KeyImportCardService key_import_service;

        try {
            
            pin_service = (PinCardService)
		card.getCardService("com.sun.smartcard.PinCardService");

            usr_info_service = (UserInfoCardService)
		card.getCardService("com.sun.smartcard.UserInfoCardService");

	    key_import_service = (KeyImportCardService)
		card.getCardService("com.sun.smartcard.KeyImportCardService");

	    if (pin_service.validateAndUnlock(pin) == false) {
	       System.out.println(messages.getString("OCFInit.invalidPin"));
	       System.exit(1);
	    }

	    if ((String) nvs.get(USER) != null) {
		// The user and password are stored under the application property, which parseCmdLine
		// required.
		usr_info_service.setUserInfo(new UserInfo((String) nvs.get(APPLICATION), 
                                        (String) nvs.get(USER)));
	    }
            if ((String) nvs.get(PASSWORD) != null) {
		usr_info_service.setUserPassword((String) nvs.get(APPLICATION), 
						(String) nvs.get(PASSWORD));
            }
	    if ((String) nvs.get(PRIVATE_KEY) != null) {
		FileInputStream keyStream = new  
			FileInputStream((String) nvs.get(PRIVATE_KEY));
		// The buffer is sized from available() and filled by a single read.
		byte[] b = new byte[keyStream.available()];
		keyStream.read(b);
		// The file must hold a PKCS#8 RSA key; its encoded form is imported under the label
		// "default".
		KeyFactory pkFactory = KeyFactory.getInstance("RSA");
		PKCS8EncodedKeySpec pkSpec = new PKCS8EncodedKeySpec(b);
		RSAPrivateKey pk = (RSAPrivateKey)pkFactory.generatePrivate(pkSpec);
		key_import_service.importPrivateKey( "default", pk.getEncoded());
	    }
	    if ((String) nvs.get(CERT) != null) {
		StringBuffer res = new StringBuffer();
		InputStream in = null;
		String certFile = null; 
        try {
            certFile = (String) nvs.get(CERT);
            in = new FileInputStream(certFile);
		} catch (FileNotFoundException fE) {
            System.out.println(fE.getMessage());
		}
		BufferedReader bin = new BufferedReader(new InputStreamReader(in));

		String data = bin.readLine();
		// A file that opens with the BEGIN marker is read up to the END marker. Otherwise the
		// first line is kept and reading goes on until the END marker or end of file. This accepts
		// both marked PEM files and bare base64.
		if (data.compareTo("-----BEGIN CERTIFICATE-----") == 0) {
		    while (!(data = bin.readLine()).equals("-----END CERTIFICATE-----")) {
			res.append(data);
		    }
		} else { 
		    res.append(data);
		    while (((data = bin.readLine()) != null) && 
			(!data.equals("-----END CERTIFICATE-----")))  {
			res.append(data);
		    }
		}
 	        // The MIME decoder skips characters outside the base64 alphabet, so the joined lines
 	        // decode into the certificate bytes.
 	        Base64.Decoder decode = Base64.getMimeDecoder();
                byte buf[] = decode.decode(res.toString());
		in.close();
		bin.close();
		key_import_service.importCertificate( "default", buf);
	    }
	    // The PIN change runs last, with the -P value as the old PIN and the pin property as the
	    // new one. A failure only prints a message and does not exit.
	    if ((String) nvs.get(PIN) != null) {
		try {
		    pin_service.changePin(pin, 
		    (String) nvs.get(PIN));
		    System.out.println(messages.getString("OCFInit.ChangePinOK"));
		} catch (Exception caught) {
		    System.out.println(messages.getString("OCFInit.ChangePinFailed"));
		}
	    }
	} catch (Exception exc) {
            exc.printStackTrace();
           System.out.println(messages.getString("OCFInit.Exception"));
        }
     }

     /**
      * Prints the localized usage text and ends the process with status 1.
      */
     private void usage() {
      	System.out.println(messages.getString("OCFInit.usage"));
      	System.exit(1);
     }
}
