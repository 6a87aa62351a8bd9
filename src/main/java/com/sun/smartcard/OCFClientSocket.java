package com.sun.smartcard;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Sends one call to the OCF server on this machine and returns the status
 * lines of its reply. The port is the system property ocf.server.port, 9120
 * by default. Each call uses a connection of its own.
 */
public class OCFClientSocket
{
  public static final int DEFAULT_PORT = 9120;
  private int port;

  public OCFClientSocket()
  {
    this.port = Integer.getInteger("ocf.server.port", DEFAULT_PORT).intValue();
  }

  /**
   * Sends GET /type/service/method?params; the server URL-decodes the values,
   * so each '+' of the base64 goes as %2B.
   */
  public String serverResponse(String type, String service, String method,
			       String encodedParams)
    throws SmartcardException
  {
    String query = (encodedParams == null) ? "" : encodedParams.replace("+", "%2B");
    String request = "GET /" + type + "/" + service + "/" + method + "?" +
      query + " HTTP/1.0\r\n\r\n";
    String reply;
    try {
      Socket socket = new Socket(InetAddress.getLoopbackAddress(), this.port);
      try {
	OutputStream out = socket.getOutputStream();
	out.write(request.getBytes("ISO-8859-1"));
	out.flush();
	ByteArrayOutputStream in = new ByteArrayOutputStream();
	socket.getInputStream().transferTo(in);
	reply = in.toString("ISO-8859-1");
      } finally {
	socket.close();
      }
    } catch (IOException e) {
      throw new SmartcardServerException(e.toString());
    }
    int start = reply.indexOf("<body>");
    int end = reply.lastIndexOf("</body>");
    if ((start == -1) || (end < start)) {
      int eol = reply.indexOf('\n');
      throw new SmartcardServerException(eol == -1 ? reply : reply.substring(0, eol).trim());
    }
    String body = reply.substring(start + "<body>".length(), end).replace("\r", "");
    if (Smartcard.debugOn())
      System.out.println(method + ": " + body);
    return body;
  }
}
