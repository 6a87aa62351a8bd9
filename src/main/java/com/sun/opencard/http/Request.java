package com.sun.opencard.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

/**
 * One HTTP request on a connection: reads the request line and headers, and
 * sends the reply. The connection stays open for the next request only when
 * the client asks for keep-alive, up to maxRequests requests.
 */
public class Request {

    boolean keepAlive = true;
    OutputStream out;
    byte[] url;                          // path of the request line
    byte[] query;                        // text after '?', never null

    private InputStream in;
    private int maxRequests;
    private int count = 0;

    Request(Connection c, int maxRequests) {
	this.maxRequests = maxRequests;
	try {
	    in = new BufferedInputStream(c.sock.getInputStream());
	    out = new BufferedOutputStream(c.sock.getOutputStream());
	} catch (IOException e) {
	    keepAlive = false;
	    out = new ByteArrayOutputStream();
	}
    }

    void Reset() {
	url = new byte[0];
	query = new byte[0];
    }

    private String readLine() throws IOException {
	ByteArrayOutputStream line = new ByteArrayOutputStream();
	int c;
	while ((c = in.read()) != -1 && c != '\n') {
	    if (c != '\r')
		line.write(c);
	}
	if (c == -1 && line.size() == 0)
	    return null;
	return line.toString("ISO-8859-1");
    }

    /**
     * Reads the next request; false when the client sent none.
     */
    boolean Read() throws IOException {
	if (in == null)
	    return false;
	String line = readLine();
	if (line == null || line.trim().length() == 0)
	    return false;
	StringTokenizer st = new StringTokenizer(line);
	st.nextToken();                       // the method
	if (!st.hasMoreTokens())
	    return false;
	String target = st.nextToken();
	int q = target.indexOf('?');
	url = (q < 0 ? target : target.substring(0, q)).getBytes("ISO-8859-1");
	query = (q < 0 ? "" : target.substring(q + 1)).getBytes("ISO-8859-1");

	boolean askedKeepAlive = false;
	String header;
	while ((header = readLine()) != null && header.length() > 0) {
	    if (header.toLowerCase().startsWith("connection:") &&
		header.toLowerCase().indexOf("keep-alive") != -1)
		askedKeepAlive = true;
	}
	keepAlive = askedKeepAlive && ++count < maxRequests;
	return true;
    }

    private void send(int code, String reason, String body) throws IOException {
	byte[] data = body.getBytes("ISO-8859-1");
	String head = "HTTP/1.0 " + code + " " + reason + "\r\n" +
	    "Content-Type: text/html\r\n" +
	    "Content-Length: " + data.length + "\r\n" +
	    "Connection: " + (keepAlive ? "keep-alive" : "close") + "\r\n\r\n";
	out.write(head.getBytes("ISO-8859-1"));
	out.write(data);
    }

    void sendError(int code, String msg, String extra) {
	keepAlive = false;
	String reason = (msg == null) ? "Error" : msg;
	try {
	    send(code, reason, "<html><body>" + code + " " + reason +
		 (extra == null ? "" : "\n" + extra) + "</body></html>\n");
	} catch (IOException e) {
	    // the client is gone
	}
    }

    void sendResponse(String body) throws IOException {
	send(200, "OK", body);
    }
}
