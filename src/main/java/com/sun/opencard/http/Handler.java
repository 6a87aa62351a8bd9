/*
 * Request responder set up with a server and prefix; false means unanswered.
 */
package com.sun.opencard.http;

import java.io.IOException;

public interface Handler {

    public boolean init(Server server, String prefix);
    public boolean respond(Request r) throws IOException;
}
