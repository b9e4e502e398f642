package wt.facade.ixb.profile;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

/**
 * Times a block of work (an action, or an activity within one) and logs the time it took at
 * debug level when closed. Use it in a try-with-resources statement.
 */
public class ProfilePoint implements AutoCloseable {

    private static final Logger logger = LogR.getLogger(ProfilePoint.class.getName());

    private final String name;
    /**
     * Taken at construction, so the time runs from the factory call to close.
     */
    private final long start = System.nanoTime();

    private ProfilePoint(String name) {
        this.name = name;
    }

    /**
     * Both factories build the same point; the two names only tell actions from activities where
     * they are called.
     */
    public static ProfilePoint profileAction(String name) {
        return new ProfilePoint(name);
    }

    public static ProfilePoint profileActivity(String name) {
        return new ProfilePoint(name);
    }

    public String getName() {
        return name;
    }

    @Override
    public void close() {
        // The check avoids building the message when debug is off. Nanoseconds divided by
        // 1,000,000 truncate to whole milliseconds: 1,999,999 ns logs 1 ms.
        if (logger.isDebugEnabled())
            logger.debug(name + ": " + (System.nanoTime() - start) / 1000000 + " ms");
    }
}
