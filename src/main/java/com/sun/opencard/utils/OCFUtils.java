/*
 * Keeps lazily loaded in-memory copies of two properties files, a general configuration file and a
 * keys file, and routes every read, write and delete to one of them by the key's prefix. After
 * each change it rewrites the whole file and notifies registered listeners. Both tables load on
 * first use through load(), so callers need no setup call; a missing configuration file makes
 * every access throw, while a missing keys file just yields an empty table. It also Base64-encodes
 * and decodes parameter strings, resolves a class name against package lists read from the
 * configuration, and picks a card service by asking each registered service factory.
 */
package com.sun.opencard.utils;

import com.sun.opencard.common.OCFConstants;
import com.sun.opencard.common.OCFDebug;
import com.sun.opencard.common.OCFException;
import com.sun.opencard.common.OCFGlobals;
import com.sun.opencard.server.OCFCardHandle;
import com.sun.opencard.service.ocf.CTListeningService;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import opencard.core.service.CardService;
import opencard.core.service.CardServiceFactory;
import opencard.core.service.CardServiceRegistry;
import opencard.core.service.SmartCard;

public class OCFUtils {
    // Set first: OCFDebug registers its listener while OCFUtils may still be initializing.
    private static PropertyChangeSupport propertyChanges = new PropertyChangeSupport(OCFUtils.class);

    protected static final String OCF_CONFIG_FILE =
        "/etc/smartcard/opencard.properties";
        protected static final String OCF_KEYS_FILE =
        	"/etc/smartcard/.keys";
        /**
         * Any key starting with this prefix is read from, written to and deleted in the keys file
         * instead of the configuration file; the match is case-sensitive.
         */
        protected static final String KEYS_PROP_PREFIX = "ocf.server.keys.";

    /**
     * Null means not loaded yet, or the last load failed; load() fills these on the next access.
     */
    protected static Properties ocfProperties = null;
    protected static Properties ocfKeys = null;

    /**
     * Listeners receive the events fired by setProperty and deleteProperty, with the key as the
     * property name.
     */
    public static void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChanges.addPropertyChangeListener(listener);
    }

    /**
     * Records the ATR of every card already present, as the card listener does on insertion.
     */
    public static void initializeExistingCardATRProperties() {
        CTListeningService.getATRsOfExistingCards();
    }

    /**
     * Returns the decoded bytes, which is the reverse of encodeParams.
     */
    public static byte[] decodeParams(String params) throws IOException {
        // The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so
        // input with embedded newlines still decodes.
        return Base64.getMimeDecoder().decode(params);
    }

    /**
     * Delete the given property in the OCF properties file
     * @param property
     *        The name of the property to delete.
     * @return
     *          The value of the Object or null if the value doesn't
     * 		exist.
     * @throws Exception
     */
    public static Object deleteProperty(String property) throws Exception {
    	OCFDebug.debugln("OCFUtils::deleteProperty");
        Object p = null;
        // Tables are null until first use, so they must be loaded before being touched; this
        // throws if the configuration file is missing, even when deleting from the keys file.
        load();

        if(property.startsWith(KEYS_PROP_PREFIX)) {
        	p = ocfKeys.remove(property);
        	// The whole table is stored back, replacing the file, so any earlier comments,
        	// ordering and layout in that file are lost.
        	try (FileOutputStream out = new FileOutputStream(OCF_KEYS_FILE)) { ocfKeys.store(out, null); }
        }
        else {
        	p = ocfProperties.remove(property);
        	try (FileOutputStream out = new FileOutputStream(OCF_CONFIG_FILE)) { ocfProperties.store(out, null); }
        }
        // Fired even when the key did not exist; with both values null, PropertyChangeSupport
        // still notifies listeners.
        propertyChanges.firePropertyChange(property, p, null);
        return p;
    }

    /**
     * Encodes the text of String.valueOf(params) in the platform default charset, so a null
     * argument encodes the word null. The basic encoder emits no line breaks, so the loop only
     * drops the appended newline: "ab" becomes YWI= plus a newline, then YWI=.
     */
    public static String encodeParams(Object params) throws IOException {
        String s = Base64.getEncoder().encodeToString(String.valueOf(params).getBytes()) + "\n";
        String s_block = "", str = "";

        int i = 0, j = 0;
        while(j != -1) {
            // When no newline remains, continue jumps to the loop test, which sees -1 and ends;
            // text after the last newline is dropped, which is why one is appended above.
            j = s.indexOf('\n', i);
            if(j == -1) continue;
            str = s.substring(i, j);
            s_block += str;
            i = j + 1;
        }
        return s_block;
    }

    /**
     * Scans factories in registry order; only a factory that knows the card's ID is asked for its
     * service classes, and the first class assignable to cardServiceClass is requested from
     * smartcard with false as the second argument. Returns null when no factory offers such a
     * class.
     */
    public static CardService getCardService(SmartCard smartcard, Class cardServiceClass, OCFCardHandle cardHandle) throws Exception {
        Enumeration csfs = CardServiceRegistry.getRegistry().getCardServiceFactories();

        Enumeration csc = null;
        Class serviceClass = null;
        CardService service = null;

        while(csfs.hasMoreElements()) {
            CardServiceFactory csf = (CardServiceFactory)csfs.nextElement();
            // Is the card supported by the CardServiceFactory ?
            if(csf.knows(cardHandle.getCardID())) {
                csc = csf.cardServiceClasses(cardHandle.getCardID());
                // loop over the CardService classes when the target CardService
                // can be assigned to one of the CardService classes.
                while(csc.hasMoreElements()) {
                    serviceClass = (Class)csc.nextElement();

                    if(cardServiceClass.isAssignableFrom(serviceClass)) {
                        // get the service.
                        service = smartcard.getCardService(serviceClass, false);
                        // Only the first matching class of a factory is tried; if the card returns
                        // null for it, the outer loop moves on to the next factory.
                        break;
                    }
                }
            }
            if(service != null) break;
        }
        return service;
    }

    /**
     * Reads a space-separated package list stored under the server prefix plus clientType, and
     * tries each package plus a dot plus infoString. The loop does not stop at a hit, so with
     * packages "a.b c.d" where both a.b.X and c.d.X load, c.d.X is returned. If no package yields
     * a class, ClassNotFoundException is thrown.
     */
    public static Class getClass(String infoString, String clientType) throws Exception {
        Class classObject = null;

        // first get servicePackages
        String servicePackages = getProperty(OCFConstants.OCF_SERVER_PROPERTY_PREFIX + clientType, null);
        if(servicePackages != null) {
	    StringTokenizer st = new StringTokenizer(servicePackages, " ");
	    while(st.hasMoreTokens()) {
            	String tmp = st.nextToken();
                try {
                    OCFDebug.debugln("Trying to init : " + tmp + "." + infoString);
                    // Class.forName initializes each class it finds, so every package hit runs
                    // static initializers even if a later package wins.
                    classObject = Class.forName(tmp + "." + infoString);
                } catch( ClassNotFoundException cnfe) {}
	    }
        }
        // no package provided the class
        if(classObject == null) {
            throw new ClassNotFoundException(infoString);
        }
        return classObject;
    }

    /**
     * Keys under the keys prefix come only from the keys table, and all others from the
     * configuration table. A non-null defaultStr is returned for any missing key, so the
     * exceptions below are reached only when defaultStr is null.
     */
    public static String getProperty(String key, String defaultStr) throws Exception {
        String str = null;
        load();

        if(key.startsWith( KEYS_PROP_PREFIX )) {
            str = ocfKeys.getProperty( key, defaultStr );
            if(str == null)
                throw new OCFException("Property : " + key + " not defined");
        }
        else {
            str = ocfProperties.getProperty( key, defaultStr );
            if(str == null) {
                // fall back to the default property with the same last name part
                if(key.startsWith(OCFConstants.OCF_CLIENT_PROPERTY_PREFIX)) {
                    // Example: for the client prefix followed by reader.timeout, only the text
                    // after the last dot is kept, giving the default prefix followed by timeout.
                    int index = key.lastIndexOf(".");
                    String defaultkey = OCFConstants.OCF_DEFAULT_PROPERTY_PREFIX +
                        key.substring(index + 1, key.length());
                    str = ocfProperties.getProperty(defaultkey, null);
                    if(str == null) {
                        throw new OCFException("Property : " + key + " not defined");
                    }
                }
                // failed
                else throw new OCFException("Property : " + key + " not defined");
            }
        }
        return str;
    }

    public static Enumeration listPropertyNames() throws Exception
    {
    	OCFDebug.debugln("OCFUtils::listProperties " + OCFGlobals.getCurrentUID());
        Vector v = new Vector();
        load();

    	// Root also gets the key names; others only the properties.
    	if( OCFGlobals.getCurrentUID().equals( OCFConstants.ROOT_USER )) {
    		// Names from both tables are gathered into one Vector so a single enumeration covers
    		// them; a name present in both files appears twice.
    		Enumeration e = ocfProperties.propertyNames();
    		while(e.hasMoreElements())
    			{
    				v.addElement(e.nextElement());
    			}

                Enumeration keys = ocfKeys.propertyNames();
                while(keys.hasMoreElements()) {
                    v.addElement(keys.nextElement());
                }
    		return v.elements();
    	}
    	else
    		return ocfProperties.propertyNames();

   }

    /**
     * The cheap null checks skip the class lock once both tables exist, and each loader repeats
     * the check under the lock. The configuration file loads first, so when it fails the keys file
     * is not read.
     */
    private static void load() throws Exception {
        if(ocfProperties == null)
            loadOCFProperties();
        if(ocfKeys == null)
            loadOCFKeys();
    }

    protected synchronized static void loadOCFKeys() throws Exception {
        // in case that the variable has been set by a previous call from another
        // thread.
        if(ocfKeys != null) return;
        // Assigned before reading; if the file is absent or unreadable the table stays empty and
        // no error is raised, unlike the configuration file.
        ocfKeys = new Properties();

        File OCFKeysFile = new File(OCF_KEYS_FILE);
        if(OCFKeysFile.exists() && OCFKeysFile.canRead()) {
            try {
                Properties allOCFKeys = new Properties();
                allOCFKeys.load(new FileInputStream(OCFKeysFile));

                // get the ocf.server.keys, which are privileged and
                // they will be passed to callers depending by its uid.
                Enumeration propertyNames = allOCFKeys.propertyNames();
                String temp = null;
                while(propertyNames.hasMoreElements()) {
                    temp = (String)propertyNames.nextElement();
                    allOCFKeys.getProperty(temp);
                    ocfKeys.put(temp, allOCFKeys.getProperty(temp));
                }
            } catch(IOException io) {
                ocfKeys = null;    // read again at the next call
                throw new Exception("Could not load OCF keys file: " + OCF_KEYS_FILE + "\n" + io.getLocalizedMessage());
            }
        }
    }

    protected synchronized static void loadOCFProperties() throws Exception {
        // in case that the variable has been set by a previous call from another
        // thread.
        if(ocfProperties != null) return;
        ocfProperties = new Properties();

        File OCFConfigurationFile = new File(OCF_CONFIG_FILE);
        if(OCFConfigurationFile.exists() && OCFConfigurationFile.canRead()) {
            try {
                Properties allOCFProperties = new Properties();
                allOCFProperties.load(new FileInputStream(OCFConfigurationFile));

                Enumeration propertyNames = allOCFProperties.propertyNames();
                String temp = null;
                while(propertyNames.hasMoreElements()) {
                    temp = (String)propertyNames.nextElement();
                    allOCFProperties.getProperty(temp);
                    ocfProperties.put(temp, allOCFProperties.getProperty(temp));
                }
            } catch(IOException io) {
                ocfProperties = null;    // read again at the next call
                throw new Exception("Could not load OCF property file: " + OCF_CONFIG_FILE + "\n" + io.getLocalizedMessage());
            }
        } else {
            // Resetting to null makes every later access retry the load and throw again, so reads
            // and writes of both tables fail until the file exists.
            ocfProperties = null;
            throw new Exception("OCF properties file not present " + " or unable to read: " + OCF_CONFIG_FILE);
        }
    }

    /**
     * Routes by the same prefix as getProperty and then rewrites the whole target file.
     * Properties.setProperty returns the previous value, which becomes the event's old value, so
     * setting a key to its current value fires no event; a null value throws NullPointerException.
     */
    public static void setProperty(String key, String value) throws Exception
    {
       	load();

    	Object old;
    	if(key.startsWith(KEYS_PROP_PREFIX)) {
    		old = ocfKeys.setProperty(key, value);
    		try (FileOutputStream out = new FileOutputStream(OCF_KEYS_FILE)) { ocfKeys.store(out, null); }
    	}
    	else {
    		old = ocfProperties.setProperty(key, value);
    		try (FileOutputStream out = new FileOutputStream(OCF_CONFIG_FILE)) { ocfProperties.store(out, null); }
    	}
    	propertyChanges.firePropertyChange(key, old, value);
    }
}
