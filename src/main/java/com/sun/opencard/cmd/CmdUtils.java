package com.sun.opencard.cmd;

import com.sun.smartcard.Smartcard;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class CmdUtils {
    
    private  static final String BASE_BUNDLE_NAME = "OCFMessages";
    
    public static String LANGUAGE ="language";
    public static String COUNTRY ="country";
    public static String ENGLISH ="en";
    public static String USA ="US";
    
    public void CmdUtils() {}
    
    /* 
     *  Gets an instance of ResourceBundle, given a Locale. If we use the
     *  default ClassLoader, we have to put the properties file in the
     *  ocf classpath for it to be found. Hence, we use a URLClassLoader
     *  pointing to a default location for the properties file, and if it
     *  is not found, we default to the one from the ocf classpath
     */
    public static ResourceBundle getMessageBundle(Locale loc) 
    throws Exception {
        
	ResourceBundle messages = null;
        
	try {
	    URL[] urls = { new URL ("file:/usr/share/lib/locale/") };
	    ClassLoader cl = new URLClassLoader(urls);
	    messages = ResourceBundle.getBundle(BASE_BUNDLE_NAME, loc, cl);
	} catch (MalformedURLException e) {
	    // Shouldn't get here.
	    
        } catch (MissingResourceException e) {                       
            try {
                messages = ResourceBundle.getBundle(BASE_BUNDLE_NAME, loc);
            } catch (MissingResourceException e2) {
                throw e2;
            }
        }              
        return messages;
    } /* getMessageBundle */
    
    
    
    
    public static Locale initLocale() throws Exception {
        
        // Create a Locale based on the language and country properties
        // of the smartcard framework. If the values can't be read, we'll
        // just use default settings.
        String language = null;
        String country = null;
        try {
            
            Smartcard sc = new Smartcard();
            language = sc.getProperty(LANGUAGE);
            country = sc.getProperty(COUNTRY);
        }
        catch (Exception e) {
            return Locale.getDefault();
        }
        return new Locale(language, country);
    }/*initLocale*/
    
    public static byte[] inputStreamToByteArray(InputStream is) 
    throws IOException {
        
	byte b[] = null;
        byte read[] = new byte[1024];
        int num;
        
        FilterInputStream fis = new BufferedInputStream(is);
	
	while((num = fis.read(read)) > 0) {
            byte newb[] = null;
            int index = 0;
            
            if (b != null) {
                newb = new byte[num+b.length];
                index = b.length;
		
                for(int i = 0; i < index; i++)
                    newb[i] = b[i];
            }
            else
                newb = new byte[num];
            
            for(int i = 0; i < num; i++)
		newb[i+index] = read[i];
            b = newb;
	}
	
        return b;
    }
    
}/* CmdUtils */
