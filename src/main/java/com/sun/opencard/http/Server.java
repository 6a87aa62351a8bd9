package com.sun.opencard.http;

import com.sun.opencard.common.OCFDebug;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

/**
 * The OCF server: accepts HTTP connections on the loopback interface and
 * hands each one to a Connection, which passes its requests to the handler.
 * The port is the system property ocf.server.port, 9120 by default.
 */
public class Server {

    public static final int DEFAULT_PORT = 9120;

    Properties props;
    Handler handler;
    int maxRequests;                    // requests served on one connection
    long requestCount = 0;

    public Server(Properties props, Handler handler, int maxRequests) {
	this.props = props;
	this.handler = handler;
	this.maxRequests = maxRequests;
	handler.init(this, "");
    }

    void log(Socket s, int level, String msg) {
	OCFDebug.debugln("Server " + s.getInetAddress() + ":" + s.getPort() +
			 " [" + level + "] " + msg);
    }

    public void serve(ServerSocket listener) throws IOException {
	while (true) {
	    new Connection(this, listener.accept()).start();
	}
    }

    public static void main(String[] args) throws IOException {
	OpenCardHandler handler = new OpenCardHandler();
	Server server = new Server(new Properties(), handler, 100);
	int port = Integer.getInteger("ocf.server.port", DEFAULT_PORT).intValue();
	ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	System.out.println("OCF server listening on " +
			   listener.getInetAddress().getHostAddress() + ":" + port);
	server.serve(listener);
    }
}
