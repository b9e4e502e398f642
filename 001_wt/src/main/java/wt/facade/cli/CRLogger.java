package wt.facade.cli;

import org.apache.log4j.Logger;

/**
 * The logger that command-line tools write their messages to.
 */
public class CRLogger {

    /**
     * One shared instance; every tool logs to the log4j category "wt.facade.cli", so its level and
     * output are set there.
     */
    private static final CRLogger INSTANCE = new CRLogger();

    private final Logger logger = Logger.getLogger("wt.facade.cli");

    public static CRLogger getInstance() {
        return INSTANCE;
    }

    public Logger getLogger() {
        return logger;
    }

    /** Writes the message (a String or a WTMessage) at level INFO. */
    public void info(Object message) {
        logger.info(message);
    }

    /** Writes the message at level ERROR. */
    public void error(Object message) {
        logger.error(message);
    }
}
