/*
 * Writes debug lines and stack traces when a server property turns debugging on. Settings live in
 * static fields that are loaded lazily on the first call to debugln or printStackTrace. Output
 * goes to the file named by the filename property, opened in append mode, or to System.out when no
 * file is set or it cannot be opened. A listener registered at class load clears and reloads these
 * settings whenever a matching property changes.
 */
package com.sun.opencard.common;

import com.sun.opencard.utils.OCFUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class OCFDebug
{
private static String OCFDEBUG = OCFConstants.OCF_SERVER_PROPERTY_PREFIX +
                                 "debugging";
        
private static String OCFDEBUG_FILE = OCFDEBUG + ".filename";

private static boolean		_isOn = false;
private static boolean		_initialised = false;	
private static PrintStream	_os = null;
        
private static DebugPropertyChangeListener propertyChangeListener = 
				new DebugPropertyChangeListener();
    static {
	OCFUtils.addPropertyChangeListener(propertyChangeListener);
    }

	protected static PrintStream openStream() {
		String filename = null;
		try {
			filename = OCFUtils.getProperty(OCFDEBUG_FILE, null);
		} catch (Exception e) { }
		if (filename == null) return null;
		File f;
		
		f = new File(filename);
		// An existing file that cannot be written is refused here, so init falls back to
		// System.out.
		if(f.exists() && !f.canWrite()) {
		    System.out.println("Cannot access debug log file: '" + filename + "'");
                    return null;
                }
		try{
             return new PrintStream( 
             		new FileOutputStream(filename, true) );
              } catch (FileNotFoundException e) {}
             System.out.println("OCFDebug.openStream '" + filename + "' not found");

             return null;
          }

private static void reinitialize( ) 
{
	if (_os != null) {
	// System.out is shared with the rest of the process, so only a file stream is closed.
	if (_os != System.out)
	    _os.close();
	_os = null;
	}
	_isOn = false;
	_initialised = false;
	init();
}
protected static void init( )
{
	try {
            String dbgWhenValidated =  OCFUtils.getProperty( OCFDEBUG, "0");
    	    // Any value other than "0" enables output, for example "1"; a missing property yields
    	    // the default "0", which leaves debugging off.
    	    _isOn = !dbgWhenValidated.equals( "0" ); 
	} catch (Exception e) { }
	if (_isOn)  {
	    _os  = openStream();
	    if (_os == null) _os = System.out;
	}
	_initialised = true;
}
public static void debugln( String str )
{
	     
	if (!_initialised) init();

	if (_isOn) {
	    _os.println(str);
	}
}

public static void printStackTrace( Throwable t ) 
{
	if (!_initialised) init();

	if (_isOn) {
	    	t.printStackTrace(_os);
	}
}
private static class DebugPropertyChangeListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent evt) {
	    String pn = evt.getPropertyName();
	    // The prefix match covers both the on/off key and the ".filename" key, so changing either
	    // one rebuilds the output stream.
	    if (pn.startsWith(OCFDEBUG)) {
		System.out.println("DebugPropertyChangeListener : <propertyChange>" + pn + " changed" ) ;
		reinitialize();  
		}
	}
}
}
