/*
 * Reads the two scheduler flags once, when the class is initialized, from the server properties;
 * each flag is false when unset.
 */
package wt.scheduler;

import java.io.IOException;

import wt.util.WTProperties;

/**
 * Settings of the scheduler: wt.scheduler.verbose logs its work, wt.scheduler.debugFullInfo logs
 * all of it.
 */
public final class SchedulerProperties {

    public static final boolean VERBOSE;
    public static final boolean DEBUG_FULL_INFO;

    static {
        WTProperties props;
        try {
            props = WTProperties.getServerProperties();
        } catch (IOException e) {
            // If the properties cannot be read, initialization of the class fails, and later uses
            // of the class then throw NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
        VERBOSE = props.getProperty("wt.scheduler.verbose", false);
        DEBUG_FULL_INFO = props.getProperty("wt.scheduler.debugFullInfo", false);
    }

    private SchedulerProperties() {
    }
}
