/*
 * Loads applets onto the card in a reader, or unloads them, through CardletAdminCardService. run
 * loads localized messages, parses the options and an optional input file into hash, and checks
 * the option mix. It then waits for a card and takes the card's name as type. Because type is
 * known only then, the command line is parsed a second time: trailing key=value arguments, option
 * values and the properties file are stored under keys prefixed with type and a dot. The result is
 * an unload of one AID, an unload of all applets, or a load that uses hash.
 */
package com.sun.opencard.cmd;

import com.sun.smartcard.AIDSpec;
import com.sun.smartcard.Card;
import com.sun.smartcard.CardSpec;
import com.sun.smartcard.CardletAdminCardService;
import com.sun.smartcard.ReaderSpec;
import com.sun.smartcard.Smartcard;
import com.sun.smartcard.TimeoutSpec;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * Loads or unloads applets on a card, using the OCFLoad command.
 */
public class OCFLoad {
    
    /**
     * Load parameters handed to loadApplet, keyed mostly as type + "." + name; a later put
     * replaces an earlier value for the same key.
     */
    private Hashtable hash = new Hashtable();
    private String    aid = "";
    private byte[]    pin = null;
    private String    reader = "";
    private int       slot;
    private boolean   unload = false;
    /**
     * True when non-option arguments, meant as key=value pairs, follow the options; validArgs also
     * sets it when -p was given.
     */
    private boolean   propSpecified = false;
    private boolean   verbose = false;
    private String    inFile = "";
    private String    propFile = "";
    /**
     * Card name, empty until run reads it from the inserted card, so keys built before then start
     * with just ".".
     */
    private String    type = "";
    
    private static ResourceBundle messages;
    private static MessageFormat msgFormatter;
    /**
     * Every option character parseCmdLine sees, in order and with repeats; hasOption searches this
     * text.
     */
    private StringBuffer optionsOnCmdLine = new StringBuffer("");    
    
    /**
     * Exits with status 1, so no caller continues past a call to it.
     */
    private void Usage() {
        System.out.println(messages.getString("OCFLoad.usage"));
        System.exit(1);
    }
    
    private boolean hasOption(int option) {
        if(optionsOnCmdLine.toString().indexOf(option) == -1)
            return false;
        else
            return true;
    }
    
    /**
     * Must run before Usage or prtError, which both read messages.
     */
    private static void initialize() {
        try {
            Locale loc = CmdUtils.initLocale();
            msgFormatter = new MessageFormat("");
            msgFormatter.setLocale(loc);
            
            messages = CmdUtils.getMessageBundle(loc);
        }
        catch (Exception e) {
            // trouble loading messageBundle ??
            System.out.println(e.getMessage());
            System.exit(1);
        }
    } /* initialize */    
    
    public static void main (String argv[]) throws Exception {
        new OCFLoad().run(argv);
    }
    
    private void parseCmdLine(String[] argv) {
        
        OCFGetOpt getopt;
        
        // Letters followed by a colon take an argument; -u and -v are flags.
        getopt = new OCFGetOpt(argv, "P:p:A:uvr:s:i:");
        
        int option = -1;
        
        while ((option = getopt.getopt()) != -1) {
            optionsOnCmdLine.append((char)option);
            switch (option) {
                case 'P':
                    pin = getopt.optArgGet().getBytes();
                    break;
                case 'p':
                    propFile = getopt.optArgGet();
                    break;
                case 'A':
                    aid = getopt.optArgGet();
                    break;
                case 'u':
                    unload = true;
                    break;
                case 'v':
                    verbose = true;
                    break;
                case 'r':
                    reader = getopt.optArgGet();
                    break;
                case 's':
                    // A non-numeric -s value throws NumberFormatException, which nothing here
                    // catches.
                    slot = (Integer.parseInt(getopt.optArgGet()));
                    break;
                case 'i':
                    inFile = getopt.optArgGet();
                    break;
                default:
                    Usage();
                    break;
            }/* switch */
        }/* while */
        
        // Arguments left after the options are the key=value properties that reParseCmdLine
        // stores.
        if ( getopt.optIndexGet() < argv.length )
            propSpecified = true;
        
        // if inFile was specified
        if ( hasOption('i') ) {
            try {
                // This runs before the card is known, so type is still empty here.
                parseInFile(inFile, hash);
            } catch (Exception e) {
                e.printStackTrace();
                prtError("OCFLoad.parsefile");
            }
        }
        
    } /*parseCmdLine */
    
    private void parseInFile ( String fileName, Hashtable h ) 
    throws Exception {
        
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        Hashtable h2 = null;
        StreamCorruptedException streamExc = null;
        
        try {
            fis = new FileInputStream(fileName);
            ois = new ObjectInputStream(fis);
            // A serialized Hashtable is merged so that entries already in h win: h's values
            // overwrite their copies in h2 first, then all of h2 goes into h.
            h2 = (Hashtable) ois.readObject(); 
            h2.putAll(h);
            h.putAll(h2);
            streamExc = null;
        }catch (StreamCorruptedException sce) {
            streamExc = sce;
        }
        
        // The file is not an object stream, so it is read again from the start as raw bytes and,
        // unless unloading, stored under type + ".binary"; with type still empty that key is
        // ".binary".
        if (streamExc != null) {
            // this is the default binary file, read again from its first byte
            fis.close();
            fis = new FileInputStream(fileName);
            byte b_array[] =  CmdUtils.inputStreamToByteArray(fis);
            if (!hasOption('u')) {
                h.put(new String(type + ".binary"), b_array);
                if ( verbose ) {
                    System.out.print("OCFLoad::");
                    System.out.print("File not a .capx file, assuming"); 
                    System.out.println(" it to be a "+ type + " type  file");
                }
            }
        } 
    }
    
    private void parsePropFile (String fileName, Hashtable h) throws Exception {
        FileInputStream fis = null;
        Properties     p = null;
        fis = new FileInputStream(fileName);
        p = new Properties();
        p.load(fis);
        Enumeration props = p.propertyNames();
        while ( props.hasMoreElements() ) {
            String prop = (String)props.nextElement();
            // Keys not already containing type get the prefix: with type X, aid becomes X.aid
            // while X.pin stays as it is.
            if ( prop.indexOf(type) == -1 )
                h.put(new String(type + "." + prop),p.getProperty(prop));
            else
                h.put(prop, p.getProperty(prop));
        }
    }/* parsePropFile */
        
    private void prtError(String key)
    {
        System.out.println(messages.getString(key));
        System.exit(1);
    }
    
    // Reparse the command line, we should be able to override app specific
    // properties.
    private void reParseCmdLine(String[] argv) {
        
        OCFGetOpt getopt;
        
        getopt = new OCFGetOpt(argv, "P:p:A:uvr:s:i:");
        
        int option = -1;
        // Drains the options only to advance the index; their values were already kept by
        // parseCmdLine.
        while ((option = getopt.getopt()) != -1) {}
        for (int i = getopt.optIndexGet(); i < argv.length; i++) {
            String key = "";
            String value = "";
            
            if (argv[i].indexOf("=") == -1)
                Usage();
            
            // The key is the first token and the value the last, so a=b=c stores c under a; "a=",
            // "=b" or a word without "=" leads to Usage.
            StringTokenizer st = new StringTokenizer(argv[i],"=");
            if (st.hasMoreTokens())
                key = st.nextToken();
            while (st.hasMoreTokens())
                value = st.nextToken();
            
            if ( key.equals("") || value.equals("") )
                Usage();            
            if ( key.indexOf(type) != -1 )
                hash.put(key,value);
            else
                hash.put(new String(type+"."+key),value);
        }//end for
        
        // Option values are stored under keys prefixed with the card type
        // and a '.'
        if (hasOption('A')) 

            hash.put(new String(type + ".aid"), aid);
        
        // Like -A above, these option values are put after the key=value arguments, so they
        // replace any argument with the same key.
        if (hasOption('P'))
            hash.put(new String(type + ".pin"), pin);
        
        if (hasOption('u'))
            hash.put(new String(type + ".unload"), new Boolean(unload));
        
        if (hasOption('v'))
            hash.put(new String(type + ".verbose"), new Boolean(verbose));
        
        // The properties file is read last, so its values overwrite both arguments and option
        // values for the same key.
        if ( hasOption('p') ) {
            try {
                parsePropFile(propFile, hash);
            } catch (Exception e) {
                e.printStackTrace();
                prtError("OCFLoad.parsePropfile");
            }
        }
        
        // Moves a raw binary stored by parseInFile while type was empty to its prefixed key; with
        // type X, ".binary" becomes "X.binary".
        if (hash.containsKey(".binary")) {
            byte[] barray = (byte[]) hash.get(".binary");
            if ( verbose ) 
                System.out.println("length of binary:" + barray.length);
            hash.remove(".binary");
            hash.put(new String(type + ".binary"),barray);
        }
    }
    
    public void run(String[] argv) {
        
        initialize();
        
        // parse command line, applet prop file specified on command line
        // may need to be overriden. Override it only for specific
        // properties  Eventually, we need to end up with the complete
        // property values.
        parseCmdLine(argv);
        
        // are the args legal ??
        if (!validArgs())
            Usage();
        
        try {
            Smartcard sc = new Smartcard("OCFLoad", "1");
            
            ReaderSpec rSpec = null;
            if(!reader.equals(""))

                rSpec = new ReaderSpec(reader);
            else
                rSpec = new ReaderSpec();
            
            System.out.println("reader is :" + rSpec.toString());
            
            // Waits for a card in the chosen reader, using default card, AID and timeout specs;
            // the card's name then becomes type.
            Card card = sc.waitForCardInserted(new CardSpec(),rSpec,new AIDSpec(), new TimeoutSpec());
            
            System.out.println("Card inserted: " + card);
            type = card.getCardName();
            if (verbose) System.out.println("OCFLoad::card name is :"+type);
            
            CardletAdminCardService cas = (CardletAdminCardService) 
                card.getCardService("com.sun.smartcard.CardletAdminCardService");

            //make sure the propFile overides the properties that are specified
            //on the command line for a specific card type.
            if (verbose) System.out.println("OCFLoad::loaded props before reparsing : "+hash);
            // Must come after type is set, so that keys get the card's prefix.
            reParseCmdLine(argv);
            if (verbose) System.out.println("OCFLoad::loaded props after reparsing : "+hash);
            
            if (verbose) System.out.println("loaded props finally are : "+hash);
            
            // The -P bytes are turned back into a String in the platform charset; without -P an
            // empty string is passed to the service.
            String pinS = "";
            if ( pin != null ) 	{
                if (verbose) System.out.println("OCFLoad::pin is :" +
                                                pin.toString());
                // change the pin to a String
                pinS = new String(pin);
            } else {
                if (verbose) System.out.println("OCFLoad::master pin is null");
            }
            
            // -u with -A unloads that AID, -u alone unloads every applet, and any other mix loads
            // using hash.
            if (hasOption('u') && hasOption('A')) {
                cas.unloadApplet(pinS, aid);
            } else if (hasOption('u') && !hasOption('A')) {
                cas.unloadAllApplets(pinS);
            } else { // install
                if ( hash != null  && verbose )
                    System.out.println("OCFLoad::hash :" + hash); 
                cas.loadApplet(pinS,hash);
            }
        
            System.out.println(messages.getString("OCFLoad.success"));
            
        }catch (Exception e) {
            e.printStackTrace();
            // Any failure from waiting for the card through the service call ends the process
            // through prtError.
            prtError("OCFLoad.getservice");
        }

    }/* run method */
    
    /**
     * With a properties source (-p, key=value arguments or -i), this rejects -u; without one, only
     * -u is accepted.
     */
    private boolean validArgs() {
        
        // properties file specified, or properties from command line
        // or both.
        if (propSpecified || hasOption('p'))
            propSpecified = true;
        
        if (propSpecified || hasOption('i')) {
            if (unload) // cannot unload and install at one go
                return false;
        } else {
            if (optionsOnCmdLine.equals("")) {
                if (verbose) System.out.println("no options specified");
                return false;
            } else if (!(propSpecified || hasOption('i') || hasOption('u'))) {
                // no properties specified or no options specified, or
                // no specify propFile or no unload option
                return false;
            }
        }
        return true;
    }//validArgs
    
}/* OCFLoad */
