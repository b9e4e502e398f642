package wt.step.processor;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

/**
 * The log of a STEP import: warnings about values that could not be taken over.
 */
public class ImportLog {
    /**
     * One logger, named after this class, serves all imports.
     */
    private static final Logger logger = LogR.getLogger(ImportLog.class.getName());

    public static void warning(String message) {
        logger.warn(message);
    }
}
