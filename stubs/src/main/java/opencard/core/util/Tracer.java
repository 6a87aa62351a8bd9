/*
 * Stand-in for the OpenCard Framework (not served by any registry), written
 * from this project's calls only: debug lines, printed when the system
 * property OpenCard.trace is set.
 */
package opencard.core.util;

public class Tracer {
    private final String source;

    public Tracer(Class c) {
        source = c.getName();
    }

    public Tracer(Object o, Class c) {
        this(c);
    }

    public void debug(String method, String msg) {
        if (System.getProperty("OpenCard.trace") != null) {
            System.err.println(source + "." + method + ": " + msg);
        }
    }
}
