package wt.pom;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.WTException;

/**
 * Registered while the before-completion listeners of a transaction run. Changes made then are
 * not seen by listeners that already ran, so each one is logged (logger
 * "wt.pom.beforeCompletion", info level; with the stack at debug level).
 */
class BeforeCompletionValidationListener extends POMOperationListenerAdapter {

    private static final Logger LOGGER = LogR.getLogger("wt.pom.beforeCompletion");

    @Override
    public void notifyCreate(Object obj) throws WTException {
        report("create", obj);
    }

    @Override
    public void notifyUpdate(Object obj, boolean isRefresh) throws WTException {
        // Refresh updates only reload objects, so they are not reported; real updates are.
        if (!isRefresh) {
            report("update", obj);
        }
    }

    @Override
    public void notifyDelete(Object obj) throws WTException {
        report("delete", obj);
    }

    /**
     * The debug branch adds a new Exception so the stack of the change is logged; at info only the
     * message is. Checking the levels first skips building the string when neither level is on.
     */
    private void report(String operation, Object obj) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Change in before completion phase: " + operation + " " + obj, new Exception("stack"));
        } else if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Change in before completion phase: " + operation + " " + obj);
        }
    }
}
