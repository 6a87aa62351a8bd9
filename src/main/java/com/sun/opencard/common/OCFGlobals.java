package com.sun.opencard.common;

/**
 * The user id of the request being served. Each connection is served by its
 * own thread, so the id is kept per thread.
 */
public class OCFGlobals {

    private static ThreadLocal currentUID = new ThreadLocal();

    public static void storeCurrentUID(String uid) {
	currentUID.set(uid);
    }

    public static String getCurrentUID() {
	return (String) currentUID.get();
    }
}
