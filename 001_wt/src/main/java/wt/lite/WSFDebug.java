package wt.lite;

import wt.util.WTProperties;

/**
 * Debug switches of the lightweight loaders, read from wt.properties, and their trace output.
 */
public class WSFDebug {

    /** Whether the loaders trace each object they handle (wt.lite.loader.verbose). */
    public static final boolean WSF_LOADER = flag("wt.lite.loader.verbose");

    private static boolean flag(String name) {
        try {
            // Read once, when the class is initialised, so changing the property has no effect on
            // an already loaded class.
            return WTProperties.getLocalProperties().getProperty(name, false);
        } catch (java.io.IOException e) {
            // If the properties cannot be read, tracing is off.
            return false;
        }
    }

    /** Prints the message when the switch is on. */
    public static void trace(String message, boolean on) {
        if (on)
            System.out.println(message);
    }
}
