/*
 * Chooses which of a router's numbered processing queues gets each posted method call, then adds
 * the call to that queue. When checkEmptyRouterQueues is on, postToQueue scans from the highest
 * queue number down. It takes the first queue that is missing, creating it, or empty, or takes the
 * queue directly when only one is configured. Failing that, it uses currentQueueNumber and
 * advances it cyclically under the instance lock. Queue lookup, creation and entry insertion all
 * run with access enforcement off, restored in finally blocks. Both static flags are read from
 * server properties once, when the class loads.
 */
package wt.router;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.fc.PersistenceHelper;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.queue.ProcessingQueue;
import wt.queue.QueueHelper;
import wt.queue.StandardQueueService;
import wt.services.ManagerServiceFactory;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTProperties;

public class RoundRobinRouter implements java.io.Serializable {

    private static final String RESOURCE = "wt.router.routerResource";
    private static final String CLASSNAME = RoundRobinRouter.class.getName();

    /**
     * Next round-robin slot, kept between 1 and the configured queue count and changed only inside
     * synchronized(this).
     */
    private int currentQueueNumber;

    private static boolean checkEmptyRouterQueues = true;
    private static boolean VERBOSE = false;

    private static final Logger logger = LogR.getLogger("wt.router");

    static {

        // If the properties cannot be read, the defaults stay: empty-queue checking on, verbose
        // off.
        try {
            WTProperties wtprops = WTProperties.getServerProperties();
            checkEmptyRouterQueues = wtprops.getProperty("wt.router.checkEmptyRouterQueues", true);
            VERBOSE = wtprops.getProperty("wt.router.verbose", false);

            // Verbose mode raises the shared "wt.router" logger to ALL.
            if (VERBOSE) {
                logger.setLevel(Level.ALL);
            }
        } catch (java.io.IOException ioe) {
        }
    }

    /**
     * initialQueue is only checked to be positive; a value of 0 or less throws with the router
     * name and the value.
     */
    public static RoundRobinRouter newRoundRobinRouter(String router, int nQueues, int initialQueue)
            throws WTException {

        RoundRobinRouter r = new RoundRobinRouter();

        if (initialQueue <= 0) {
            throw new WTException(RESOURCE, "5",

                    new Object[]{router, new Integer(initialQueue)});
        }

        r.currentQueueNumber = 1; //Always start at queue number 1

        return r;

    }

    public void postToQueue(RouterIfc rr, WTPrincipal principal,
                            String target, String m, Class[] mParamTypes,
                            Serializable[] mArgs) throws WTException {

        ProcessingQueue queue = null;
        // The loop runs from queue nQueues down to 1 and does not run at all when empty-queue
        // checking is off.
        for (int k = rr.getConfig().getNQueues(); (k > 0) && (checkEmptyRouterQueues); k--) {
            queue = getQueue(RoutingServerHelper.service.getQueueName(rr, k));
            // A queue that does not exist yet is created and used at once, ending the scan.
            if (queue == null) {
                queue = createQueue(rr, k);
                break;
            } else {

                // With a single queue there is no choice to make, so its emptiness is not checked.
                if (rr.getConfig().getNQueues() == 1 || isEmpty(queue)) {
                    break;
                } else {
                    // Clearing the pick ensures a non-empty queue seen last does not slip past the
                    // round-robin fallback below.
                    queue = null;
                }
            }
        }

        // Example with 3 queues and the cursor at 3: queue 3 is used and the cursor wraps to 1; at
        // 2, queue 2 is used and the cursor becomes 3.
        if (queue == null) {
            synchronized (this) {
                queue = getQueue(RoutingServerHelper.service.getQueueName(rr, currentQueueNumber));
                if (queue == null) {
                    queue = createQueue(rr, currentQueueNumber);
                }

                if (currentQueueNumber >= rr.getConfig().getNQueues()) {
                    currentQueueNumber = 1;
                } else {
                    currentQueueNumber++;
                }
            }
        }

        // The previous enforcement setting is restored even if adding the entry fails.
        boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            queue.addEntry(principal, target, m, mParamTypes, mArgs);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(enforce);
        }
    }

    /**
     * Creates any missing queues 1..nQueues, then walks the numbers above nQueues until one is
     * missing. It deletes only the empty queues after the last non-empty one. Example with nQueues
     * 2, where queue 3 is empty, 4 is non-empty, 5 is empty and 6 is missing: only queue 5 is
     * deleted.
     */
    private void initQueues(int routerNumber, int nQueues) throws WTException {

        int queueNumber = 1;

        for (queueNumber = 1; queueNumber <= nQueues; queueNumber++) {
            ProcessingQueue queue = getQueue(RoutingServerHelper.service.getQueueName(routerNumber, queueNumber));

            if (queue == null) {
                QueueHelper.manager.createQueue(RoutingServerHelper.service.getQueueName(routerNumber, queueNumber));
            }
        }

        Vector emptyQueues = new Vector();
        while (true) {
            ProcessingQueue queue = getQueue(RoutingServerHelper.service.getQueueName(routerNumber, queueNumber));
            if (queue == null) {
                for (Enumeration e = emptyQueues.elements(); e.hasMoreElements();) {
                    ProcessingQueue ele = (ProcessingQueue) e.nextElement();
                    PersistenceHelper.manager.delete(ele);
                }
                return;
            }

            if (isEmpty(queue)) {

                emptyQueues.addElement(queue);
            } else {

                // A non-empty queue means the empty queues before it are still followed by work,
                // so they are kept.
                emptyQueues.removeAllElements();
            }
            queueNumber++;
        }
    }

    private boolean isEmpty(ProcessingQueue queue) throws WTException {
        return RoutingServerHelper.service.isEmpty(queue);
    }


    /**
     * Logs the creation, then creates the queue through the StandardQueueService manager with
     * access enforcement off.
     */
    private ProcessingQueue createQueue(RouterIfc r, int n) throws WTException {
        ProcessingQueue queue = null;

        logger.info("Router: " + r.getConfig().getRouterName() + " Queue #" + n + " D.N.E., creating...");
        StandardQueueService queueService = (StandardQueueService) ManagerServiceFactory.getDefault().getManager(StandardQueueService.class);

        boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            queue = queueService.createQueue(RoutingServerHelper.service.getQueueName(r, n), true);

        } finally {
            SessionServerHelper.manager.setAccessEnforced(enforce);
        }
        return queue;
    }

    /**
     * Callers treat a null result as a queue that does not exist yet.
     */
    private ProcessingQueue getQueue(String queueName) throws WTException {
        ProcessingQueue queue = null;
        boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            queue = QueueHelper.manager.getQueue(queueName);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(enforce);
        }

        return queue;
    }
}
