/*
 * Holds the framework's shared names as public static, non-final strings: card and property names,
 * property-key prefixes, the status strings returned by the API, the user ids for root and an
 * unknown caller, and the WaitForCardSpec values. It also builds the message locale from the
 * ocf.server.language and ocf.server.country properties, defaulting to en and US. It loads the
 * OCFMessages bundle for a locale, first from /usr/share/lib/locale/ and then from the class path.
 */
package com.sun.opencard.common;

import com.sun.opencard.utils.OCFUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
   Global constants used by the OpenCard Framework.
   XXX Is there a way to convert these to static finals?
*/
public class OCFConstants {

	public static String OCF_IBUTTON_CARD_NAME               = "IButton";
	public static String OCF_TimeLastValidated               = "TimeLastValidated";
	public static String OCF_Pin                             = "Pin";

       // Property prefixes
   
	public static String OCF_SERVER_PROPERTY_PREFIX         = "ocf.server.";  	
	public static String OCF_CLIENT_PROPERTY_PREFIX         = "ocf.client.";   	
	public static String OCF_CLIENT_RAW_PROPERTY_PREFIX     = "[raw].";   	
	/**
	 * Begins with OCF_CLIENT_PROPERTY_PREFIX, so any key under the default prefix also matches a
	 * test for the client prefix.
	 */
	public static String OCF_DEFAULT_PROPERTY_PREFIX        = "ocf.client.default.";   
        public static String OCF_OPENCARD_PROPERTY_PREFIX       = "OpenCard.";
        
// XXX might add prefixes for resource strings, too
	
	// return values of OCF API functions
	public static String OCF_SUCCESS                 = "OCF_Success";
	/**
	 * Status strings are plain values compared by content, and OpenCardHandler reports every
	 * failed request with OCF_EXCEPTION. Names and values do not always match: for example,
	 * OCF_INCORRECT_VERSION holds OCF_VersionMismatch.
	 */
	public static String OCF_EXCEPTION               = "OCF_Exception";
	public static String OCF_DUPLICATE_CLIENT        = "OCF_DuplicateClient";
	public static String OCF_NOCARD                  = "OCF_NoCard";
	public static String OCF_PARAMETER_ERROR         = "OCF_ParameterError";
	public static String OCF_CARD_LOCKED             = "OCF_CardLocked";
	public static String OCF_CARD_UNLOCKED           = "OCF_CardUnlocked";
	public static String OCF_DOUBLELOCK              = "OCF_DoubleLock";
	public static String OCF_INCORRECT_VERSION       = "OCF_VersionMismatch";
	public static String OCF_INVALID_CLIENT          = "OCF_InvalidClientHandle";
	public static String OCF_INVALID_CARD            = "OCF_InvalidCardHandle";    
	public static String OCF_TIMEOUT                 = "OCF_Timeout";
	public static String OCF_SERVICE_NOT_SUPPORTED   = "OCF_ServiceNotSupported";
	public static String OCF_CARD_NOT_SUPPORTED      = "OCF_CardNotSupported";
	public static String OCF_RDR_NOT_SUPPORTED       = "OCF_ReaderNotSupported";
	public static String OCF_NOSUCH_PROPERTY         = "OCF_NoSuchProperty";
	public static String OCF_VERIFY_ERROR            = "OCF_VerifyError";
	public static String OCF_UNAUTHORIZED_ACCESS     = "OCF_UnauthorizedAccess";
	public static String OCF_NO_CARDS_CONFIGURED     = "OCF_NoCardsConfigured";
	public static String OCF_NO_READERS_CONFIGURED   = "OCF_NoReadersConfigured";

    // user ids: root, and a caller whose uid is not known
	public static String ROOT_USER                   = "0";
	public static String NO_UID_AVAILABLE            = "-1";
	// prefix of the client properties only root may change
	public static String OCF_ROOT                    = "root.";

    /// WaitForCardSpec values
	public static String OCF_WaitForCardSpec_DefaultAID    = "WaitForCardSpec_DefaultAID"; 
   	public static String OCF_WaitForCardSpec_AnyAID        = "WaitForCardSpec_AnyAID";  
   	public static String OCF_WaitForCardSpec_AnyReader     = "WaitForCardSpec_AnyReader";  
   	public static String OCF_WaitForCardSpec_DefaultReader = "WaitForCardSpec_DefaultReader";  
   	public static String OCF_WaitForCardSpec_AnyCard       = "WaitForCardSpec_AnyCard";    
   	public static String OCF_WaitForCardSpec_DefaultCard   = "WaitForCardSpec_DefaultCard";    

    // OCF Service mode
   	public static int OCF_NOBLOCK = 1;
   	
    /**
     * Evaluates to 900000.
     */
    public static long MAX_BLOCKING_TIME = 1000 * 60 * 15; 

    /**
     * The name of the base bundle file, of which language-dependent
     * variants could be usable for our locale.
     */
    private final static String BASE_BUNDLE_NAME
	 = "OCFMessages";

    /** The language-property name. */
    public static String LANGUAGE
	 = OCF_SERVER_PROPERTY_PREFIX + "language";

    /** The country-property name. */
    public static String COUNTRY
	 = OCF_SERVER_PROPERTY_PREFIX + "country";

    /** The default language identifier. */
    public static String ENGLISH
	 = "en";
    
    /** The default country identifier. */
    public static String USA
	 = "US";

    /**
     * Each property is read with its own default, so with neither set the result is new
     * Locale("en", "US"), and a language set alone, such as fr, gives fr_US.
     */
    public static Locale initLocale() throws Exception {
	String lang;
	String country;
	try {
	    lang  = OCFUtils.getProperty(OCFConstants.LANGUAGE,
					 OCFConstants.ENGLISH );
	    country = OCFUtils.getProperty(OCFConstants.COUNTRY,
					   OCFConstants.USA );
	} catch (Exception e) {
	    // Any failure while reading the properties gives the JVM's default locale instead of
	    // en_US.
	    return Locale.getDefault();
	}
	return new Locale(lang, country);
    }

    /**
     * Looks in two places in order and returns the first bundle found; a MissingResourceException
     * reaches the caller only when both lookups fail.
     */
    public static ResourceBundle getMessageBundle(Locale locale) 
	throws Exception {
	try {
	    // The trailing slash makes URLClassLoader treat the URL as a directory, so the OCFMessages
	    // variants for the locale are looked up inside it.
	    URL[] urls = {new URL("file:/usr/share/lib/locale/")};
	    return ResourceBundle.getBundle(
		BASE_BUNDLE_NAME, 
		locale,
		new URLClassLoader(urls));
	} catch (MalformedURLException e) {
	} catch (MissingResourceException e) {
	}
	// Reached when the directory holds no bundle for the locale or its fallbacks; this lookup
	// searches the normal class path.
	try {
	    return ResourceBundle.getBundle(
		BASE_BUNDLE_NAME, 
		locale);
	} catch (MissingResourceException e) {
	    // The message is printed to standard error, and then the same exception is rethrown to the
	    // caller.
	    System.err.println("Missing resource bundle ``"
		 + "/usr/share/lib/locale/" + BASE_BUNDLE_NAME
		 + "'' for locale ``" + locale + "''; trying default...");
	    throw e;
	}
    }
}
