package wt.phonehome.queue;

import java.io.Serializable;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.services.ManagerException;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.util.WTException;

/**
 * Starts the usage report scheduler with the method server: at startup it creates the
 * PhoneHomeQueueScheduler, which queues the first report creation.
 */
public class StandardPhoneHomeQueueService extends StandardManager implements Serializable {

    static final long serialVersionUID = 1L;
    private static final String CLASSNAME = StandardPhoneHomeQueueService.class.getName();
    private static final Logger logger = LogR.getLogger(CLASSNAME);

    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * initialize() runs before the instance is returned, so callers always get a started manager.
     */
    public static StandardPhoneHomeQueueService newStandardPhoneHomeQueueService() throws WTException {
        StandardPhoneHomeQueueService instance = new StandardPhoneHomeQueueService();
        instance.initialize();
        return instance;
    }

    /**
     * The scheduler looks the schedule queue up as the session principal, so it runs as the
     * administrator in a session context of its own; the previous context is put back.
     */
    @Override
    protected synchronized void performStartupProcess() throws ManagerException {
        // The finally block restores this context even when setAdministrator or the scheduler
        // throws. Without it, the startup thread would keep the administrator principal.
        SessionContext prevContext = SessionContext.newContext();
        try {
            SessionHelper.manager.setAdministrator();
            new PhoneHomeQueueScheduler();
        } catch (WTException e) {
            // Without an administrator, no scheduler is created and no report is queued. Startup
            // still goes on.
            logger.warn("No administrator to schedule the usage reports (OK if installation): " + e.getLocalizedMessage());
        } finally {
            SessionContext.setContext(prevContext);
        }
    }
}
