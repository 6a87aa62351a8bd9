/*
 * Answers smart card requests sent as URL paths of the form /type/method/service with an optional
 * name=value&... query. Both respond methods end in ocfResponse, which splits the path, decodes
 * the query into OCFParameters, hands the call to one shared OCFDispatcher and wraps its answer in
 * an HTML page. The framework and the dispatcher are created once, on the first request that gets
 * past parsing, behind a volatile flag and a lock. Any exception inside ocfResponse becomes an
 * OCF_EXCEPTION answer rather than being thrown.
 */
package com.sun.opencard.http;

import com.sun.opencard.common.OCFConstants;
import com.sun.opencard.common.OCFDebug;
import com.sun.opencard.common.OCFParameters;
import com.sun.opencard.common.OCFReturnValues;
import com.sun.opencard.server.OCFDispatcher;
import com.sun.opencard.server.OCFServer;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLDecoder;
import java.util.Vector;

public class OpenCardHandler implements Handler {

    private Server server;
    private String propsPrefix;    // property prefix
    private String UrlPrefix;      // URL prefix
    private static final String PREFIX = "prefix";
    private static OCFDispatcher dispatch = null;
    private static final String DEFAULT_PROP_FILE_LOADER = 
    "com.sun.opencard.utils.OCFPropertyFileLoader";
    /**
     * Volatile, so that a thread that sees init as true also sees the dispatcher that was assigned
     * before it.
     */
    private static volatile boolean init = false;
    private static Object initLock = new Object();

    public OpenCardHandler() {
        this( DEFAULT_PROP_FILE_LOADER );
    }

    /**
     * Sets a process-wide system property, so the last handler constructed decides the loader
     * class.
     */
    public OpenCardHandler(String propFileLoaderClassName) {
        System.setProperty("OpenCard.loaderClassName", 
                propFileLoaderClassName);
    }

    public boolean init(Server server, String prefix) {
        this.server = server;
        this.propsPrefix = prefix;

    // Set up prefix if we are handling a specific URL
        this.UrlPrefix = server.props.getProperty(propsPrefix + PREFIX, "/");

        return true;
    }

    /*
     * Handle an incoming request.
     * Always sends a response page and returns true.
     */
    public boolean respond(Request r) throws IOException {

        // Requests arriving through this method are served with client id 0.
        r.sendResponse(ocfResponse(0, new String(r.url), new 
                String(r.query).trim()));
        return true;
    }

    /**
     * Parses a raw request line: for "GET /OCF/m/s?a=1 HTTP/1.0" the path is /OCF/m/s and the
     * query is a=1, and without '?' the path runs up to HTTP. A line lacking HTTP makes substring
     * throw here, outside the catch in ocfResponse.
     */
    public static String respond(long client, String get) {

        int query = get.indexOf('?');
        int url   = get.indexOf('/');
        int http  = get.indexOf("HTTP");

        if (query < 0)
            return ocfResponse(client, get.substring(url, http).trim(), "");
        return ocfResponse(client, get.substring(url, query), get.substring   
                (query + 1, http).trim()); 
    }

    public static String ocfResponse(long client, String url, String s) 
    {
        String answer = null;

        try {
            // For /OCF/m/s the split gives ["", "OCF", "m", "s"]. Fewer than four parts throws
            // into the catch below before any initialization, and parts after the fourth are
            // ignored.
            String[] parts = url.split("/");

            // parts[0] is the empty string before the leading '/'
            String type = parts[1];
            String method = parts[2];
            String service = parts[3];
            Vector params = new Vector();

            if (!s.equals("")) {
                String[] par = s.split("&");

                for (int i = 0; i < par.length; i++) {
                    String param_str = par[i];
                    // A pair without '=' keeps its whole text as the value and gets an empty name,
                    // so "a=1&b" yields (a, 1) and ("", b).
                    String param_value = param_str
                            .substring(param_str.indexOf('=') + 1);
                    String param_type = param_str
                            .substring(0, Math.max(param_str.indexOf('='), 0));
                    params.addElement(new OCFParameters(param_type,
                            URLDecoder.decode(param_value, "ISO-8859-1"), true));
                }
            }

            if ( !init ) {
                synchronized( initLock ) {
                    if ( !init ) {
                        // If this throws, init stays false and the next request tries again.
                        OCFServer.initializeOCF();
                        dispatch = new OCFDispatcher();
                        init = true;
                    }
                }
            }

            // Type names are matched exactly and case-sensitively.
            if ( type.equals("OCF") ) {
                answer = dispatch.dispatchOCFService(method, service,
                String.valueOf(client), params);
            } else if (type.equals("CardService") ) {
                answer = dispatch.dispatchCardService(method, service, 
                String.valueOf(client), params);
            } else {
                throw new IllegalArgumentException("Invalid request type: "
                +type);
            }

          // Map InvocationTargetException to the actual exception.
        } catch (Exception e) {

        OCFDebug.printStackTrace(e);

        Throwable cause;

        if (e instanceof InvocationTargetException)
            cause = e.getCause();
        else
            cause = e;  
        // The ampersand is replaced first, so the entities added for < and > are not escaped a
        // second time.
        answer = new OCFReturnValues(OCFConstants.OCF_EXCEPTION, 
                cause.toString().replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;")).getReturnValues();
        }

        return "<html><title>Solaris Smart Card Project</title>\n"+
                "<head>"+escapeHtml(url)+"</head>\n<body>"+answer+"</body>\n";
    }

    // Escapes HTML markup characters so the request URL is echoed as text.
    private static String escapeHtml(String text) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '&': buf.append("&amp;"); break;
                case '"': buf.append("&quot;"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }
}
