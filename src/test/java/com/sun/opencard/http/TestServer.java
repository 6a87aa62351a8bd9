package com.sun.opencard.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.Properties;

/** One OCF server per test run, on a free loopback port named by ocf.server.port. */
public class TestServer {

    private static int port = 0;

    public static synchronized int start() throws Exception {
        if (port == 0) {
            Server server = new Server(new Properties(), new OpenCardHandler(), 100);
            ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            port = listener.getLocalPort();
            System.setProperty("ocf.server.port", String.valueOf(port));
            Thread t = new Thread(() -> {
                try {
                    server.serve(listener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            t.setDaemon(true);
            t.start();
        }
        return port;
    }

    public static String encode(String value) {
        return Base64.getEncoder().encodeToString(value.getBytes()).replace("+", "%2B");
    }

    public static String decode(String value) {
        return new String(Base64.getMimeDecoder().decode(value));
    }

    /** The body of the reply to a GET of path. */
    public static String get(String path) throws Exception {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), start())) {
            OutputStream out = s.getOutputStream();
            out.write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes("ISO-8859-1"));
            out.flush();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            in.transferTo(reply);
            String text = reply.toString("ISO-8859-1");
            return text.substring(text.indexOf("<body>") + 6, text.indexOf("</body>"));
        }
    }

    /** The decoded value of tag in a reply body, or null. */
    public static String value(String body, String tag) {
        for (String line : body.split("\n")) {
            if (line.startsWith(tag + "=")) {
                return decode(line.substring(tag.length() + 1));
            }
        }
        return null;
    }

    public static String status(String body) {
        return body.substring("OCFstatus=".length(), body.indexOf('\n'));
    }
}
