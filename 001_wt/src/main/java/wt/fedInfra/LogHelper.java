package wt.fedInfra;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

/**
 * The logger of the federation infrastructure (remote actions such as BAC deletes).
 */
public class LogHelper {

    /**
     * Configure logging under "wt.fedInfra" to reach these messages.
     */
    private static final Logger LOGGER = LogR.getLogger("wt.fedInfra");

    public static Logger getLogger() {
        return LOGGER;
    }
}
