/*
 * Serves one accepted socket on its own thread, reading requests in a loop while the request keeps
 * the connection alive. Each request goes to the server's handler, and a 404 is sent when the
 * handler does not respond. I/O failures are logged, other exceptions get a 500 reply, and the
 * output is flushed and the socket closed on exit.
 */
package com.sun.opencard.http;

import java.io.IOException;
import java.net.Socket;

class Connection extends Thread {

    Server  server;
    Socket  sock;                       // HTTP socket connection

    Request request;

    Connection(Server s, Socket sk) {
	server = s;
	sock = sk;
	server.log (sock, 4, "New connection!");
	request = new Request (this, server.maxRequests);
    }

    public void run() {
	try {
	    while (request.keepAlive) {
		request.Reset();

		if(!request.Read()) break;      // No request

		server.requestCount++;

		// find a plugin for the URL and respond

		if(!server.handler.respond(request)) {
		    request.sendError(404, null, null);
		}
		request.out.flush();
	    }
	}
	catch (IOException e) {
	    e.printStackTrace();
	    server.log (sock, 4, "I/O error on socket");
	}
	catch (Exception e) {
	    e.printStackTrace();
	    request.sendError(500, e.toString(), null);
	}
	finally {
	    server.log (sock, 4, "Socket Close");
	    try {
		request.out.flush();
		sock.close();
	    }
	    catch (IOException e) { // ignore
	    }
	}
    }

}
