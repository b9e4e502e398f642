package wt.workflow.engine;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import org.apache.log4j.Logger;
import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.pom.Transaction;
import wt.queue.ProcessingQueue;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTRuntimeException;
import wt.workflow.WfException;
import wt.workflow.definer.NodeTemplateLink;
import wt.workflow.definer.WfBlockTemplate;
import wt.workflow.definer.WfConnectorTemplate;
import wt.workflow.definer.WfNodeTemplate;
import wt.workflow.definer.WfNodeTemplateReference;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.definer.WfTemplateObjectReference;
import wt.workflow.robots.WfRobotActivity;
import wt.workflow.robots.WfSynchRobot;
import wt.workflow.robots.WfSynchType;
import wt.workflow.work.OverdueWorkItemLink;
import wt.workflow.work.WfAssignedActivity;
import wt.workflow.work.WorkItem;

public class StandardWfEngineService extends StandardManager implements WfEngineServiceSvr, WfEngineService, Serializable {
    private static final String CLASSNAME=StandardWfEngineService.class.getName();

    private static final Logger logger=LogR.getLogger("wt.workflow.engine");

    private ProcessingQueue workflowPropagationQueue;


    private static boolean NO_DEDICATED_PROPAGATION ;

    private static int PROPAGATION_POOL_SIZE;

    private static int threadNumber=0;


    /** get a processing queue for an execution object (either a process or an activity).
     */

    private ProcessingQueue getPropagationQueue(Object executionObject) throws WTException{

        // With dedicated propagation off and a pool size of 1, every execution object shares the
        // single service queue, so the process is never looked up.
        if (NO_DEDICATED_PROPAGATION && PROPAGATION_POOL_SIZE ==1 ) {
            return workflowPropagationQueue;
        }

        WfProcess process = getProcess (executionObject);
        if (logger.isTraceEnabled()) logger.trace("=> Engine.getPropagationQueue: " + process.getName());

        ProcessingQueue queue = null;

        // A process that does not ask for a dedicated queue still shares the service queue while
        // the pool size is 1; with a larger pool it falls through to its own queue reference.
        if ( !process.getEventConfiguration().isDedicatedQueue() && PROPAGATION_POOL_SIZE ==1 ){
            return workflowPropagationQueue;
        }


        ObjectReference ref = process.getPropagationQueueReference();
        if (logger.isTraceEnabled()) logger.trace("   queue ref = " + ref);

        // A missing reference, or one without a key, means no queue exists yet for this process,
        // so one is created on demand.
        if (ref==null || ref.getKey() == null ) {
            queue = WfEngineServerHelper.service.createPropagationQueue(process);
        }
        else {
            try {
                queue = (ProcessingQueue) ref.getObject();
            }
            catch (WTRuntimeException wtre ) {
                if (logger.isDebugEnabled()) logger.debug(wtre.getLocalizedMessage(),wtre);
                Throwable throwable = wtre.getNestedThrowable();
                // A referenced queue that has since been deleted is recreated instead of failing;
                // any other runtime failure is rethrown unchanged.
                if (throwable instanceof ObjectNoLongerExistsException ) {
                    queue = WfEngineServerHelper.service.createPropagationQueue(process);
                }
                else {
                    throw wtre;
                }
            }
        }

        if (logger.isTraceEnabled()) logger.trace("   getPropagationQueue - OUT: " + queue);
        return queue;
    }

    /**
     * Groups execution objects by the queue that will process them, mapping each queue to a
     * WTCollection of its objects. In the shared-queue case the input collection itself becomes
     * the only value.
     */
    private WTKeyedHashMap getPropagationQueue(WTCollection executionObjects) throws WTException{

        WTKeyedHashMap queueToProcessMap = new WTKeyedHashMap();

        if (NO_DEDICATED_PROPAGATION && PROPAGATION_POOL_SIZE ==1 ) {
            queueToProcessMap.put(workflowPropagationQueue, executionObjects);
        }
        else {

            for (Iterator iterator = executionObjects.persistableIterator();iterator.hasNext();) {
                Object object = iterator.next();
                if (logger.isTraceEnabled()) logger.trace("=> Engine.getPropagationQueue(collection): " + object);
                ProcessingQueue key = null;
                key = getPropagationQueue(object);
                // Objects of the same process resolve to the same queue key and so end up in one
                // list.
                if (queueToProcessMap.containsKey(key))
                   ((WTCollection)queueToProcessMap.get(key)).add(object);
                else {
                    WTArrayList valuesCollection = new WTArrayList();
                    valuesCollection.addElement(object);
                    queueToProcessMap.put(key, valuesCollection);
                }
            }
        }
        if (logger.isTraceEnabled()) logger.trace("   getPropagationQueue(collection) - OUT: queueToProcessMap.size: " + queueToProcessMap.size());
        return queueToProcessMap;
    }

    /**
     * Any node that is not an execution object is treated as a connector.
     */
    private static String nodeToString(WfNode node) {
        if (node == null)
            return "node is null";
        StringBuffer buffer = new StringBuffer(node.getClass().getName());
        if (node instanceof WfExecutionObject) {
            buffer.append(", name = " + ((WfExecutionObject)node).getName());
        }
        else {
            buffer.append(", function = " + ((WfConnector)node).getConnectorFunction() + ", type = "
                + ((WfConnector)node).getConnectorType());
        }
        return buffer.toString();
    }

    private static String linkToString(WfLink link) {
        if (link == null)
            return "link is null";
        return ((Object)link).getClass().getName() + ", MAP: " + link.getEventActionMap();
    }

    /** Fails if a container to be deleted still has an existing requester.
     */
    private void checkProcessDeletion(WTCollection containers) throws WTException {
        WfRequester requester = null;
        for (Iterator iterator = containers.persistableIterator();iterator.hasNext();) {
            WfContainer container = (WfContainer)iterator.next();
            ObjectReference requesterRef = container.getRequesterRef();
            // A container without a requester reference never blocks deletion.
            if (requesterRef == null)
                continue;
            try {
                if (requesterRef != null)
                    requester = (WfRequester)requesterRef.getObject();
                // The first container whose requester still exists and is not deleted aborts the
                // whole check with an exception.
                if (requester != null && !PersistenceHelper.isDeleted((Persistable)requester)) {
                    Object[] params = { container.getName() };
                    throw new WfException("wt.workflow.engine.engineResource", "11", params);
                }
            }
            catch (WTRuntimeException wtre) {
                if (logger.isDebugEnabled()) logger.debug(wtre.getLocalizedMessage(),wtre);
                // A requester that no longer exists does not block deletion; other runtime
                // failures are rethrown.
                if (wtre.getNestedThrowable() instanceof ObjectNoLongerExistsException)
                    continue;
                throw wtre;
            }
        }
    }

    /** Deletes the templates, connectors, nodes, queues, work items and voting audits belonging to the containers,
     * and recursively the performers of contained requesters.
     */
    private void deleteContainedObjects(WTCollection containers) throws WTException {
        if (logger.isTraceEnabled()) logger.trace("=> Engine.deleteContainedObjects - IN");
        Iterator iterator = containers.persistableIterator();
        Transaction trx = new Transaction();
        // Access checks are off for the whole cascade, including the recursive pass over
        // performers, and the previous setting is restored in the finally block.
        boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            // All deletions for the batch, recursion included, share this one transaction.
            trx.start();
            while (iterator.hasNext()) {
                WfContainer container = (WfContainer)iterator.next();
                WTCollection performers = new WTArrayList();
                WfTemplateObject template;
                try {
                    template = (WfTemplateObject)container.getTemplate().getObject();
                }
                catch (Exception e) {
                    logger.error("deleteContainedObjects: Unable to get template for container (OK to ignore)");
                    e.printStackTrace();
                    continue;
                }
                // Only a top-level block template is deleted here; templates with a parent are
                // left alone.
                if (template instanceof WfBlockTemplate && template.getParentTemplate() == null)
                    PersistenceHelper.manager.delete(template);

                if (logger.isTraceEnabled()) logger.trace("   deleting contained connectors...");
                Enumeration connectors = getProcessConnectors(container);
                while (connectors.hasMoreElements()) {
                    WfConnector connector = (WfConnector)connectors.nextElement();
                    PersistenceHelper.manager.delete(connector);
                }

                if (logger.isTraceEnabled()) logger.trace("   deleting associated steps...");
                QueryResult nodes = getContainerNodes(container);
                while (nodes.hasMoreElements()) {
                    WfNode node = (WfNode)nodes.nextElement();
                    if (node instanceof WfSynchRobot) {
                        WfSynchRobot robot = (WfSynchRobot)node;
                        // Event listeners and object-event subscriptions exist only for running
                        // synch robots and are removed before the node is deleted.
                        if (robot.getState().equals(WfState.OPEN_RUNNING)) {
                            if (robot.getSynchType().equals(WfSynchType.EVENT))
                                removeEventListener(robot);
                            else if (robot.getSynchType().equals(WfSynchType.OBJECT_EVENT))
                                robot.deleteSubscriptions();
                        }
                    }
                    if (node instanceof WfAssignedActivity) {
                        WfAssignedActivity activity = (WfAssignedActivity)node;
                        Enumeration links = PersistenceHelper.manager.navigate(activity, "overdueWorkItem",
                            OverdueWorkItemLink.class, false);
                        while (links.hasMoreElements()) {
                            OverdueWorkItemLink link = (OverdueWorkItemLink)links.nextElement();
                            WorkItem overdueWorkItem = link.getOverdueWorkItem();
                            PersistenceHelper.manager.delete(link);
                            PersistenceHelper.manager.delete(overdueWorkItem);
                        }
                    }
                    // The performer is captured before the requester node is deleted, then
                    // restored from the database and kept for a recursive pass.
                    if (node instanceof WfRequester) {
                        WfContainer performer = ((WfRequester)node).getPerformer();
                        if (node instanceof WfActivity)
                            ((WfActivity)node).deleteActivity();
                        else
                            PersistenceHelper.manager.delete((Persistable)node);
                        if (performer != null && !PersistenceHelper.isDeleted(performer))
                            performers.add((WfContainer)PersistenceServerHelper.manager.restore(performer));
                    }
                    // Activities are always removed through deleteActivity rather than a plain
                    // delete, whether or not they are requesters.
                    if (!(node instanceof WfRequester)) {
                        if (node instanceof WfActivity) {
                            ((WfActivity)node).deleteActivity();
                            continue;
                        }
                        PersistenceHelper.manager.delete((Persistable)node);
                    }
                }

                if (container instanceof WfProcess) {
                    WfProcess process = (WfProcess)container;
                    if (logger.isTraceEnabled()) logger.trace("   deleting associated queues...");
                    deleteDedicatedQueues(process);

                    if (logger.isTraceEnabled()) logger.trace("   deleting associated work items...");
                    Enumeration links = PersistenceHelper.manager.navigate(process, "overdueWorkItem",
                        OverdueWorkItemLink.class, false);
                    while (links.hasMoreElements()) {
                        OverdueWorkItemLink link = (OverdueWorkItemLink)links.nextElement();
                        WorkItem overdueWorkItem = link.getOverdueWorkItem();
                        PersistenceHelper.manager.delete(link);
                        PersistenceHelper.manager.delete(overdueWorkItem);
                    }

                    if (logger.isTraceEnabled()) logger.trace("Deleting associated WfVotingEventAudit records...");
                    Enumeration votingEvents = getVotingEventsForProcess(process).getEnumeration();
                    WTSet audits = new WTHashSet();
                    while (votingEvents.hasMoreElements())
                        audits.add((WfVotingEventAudit)votingEvents.nextElement());
                    // All voting audits of the process are deleted as one set.
                    PersistenceHelper.manager.delete(audits);
                    if (logger.isTraceEnabled()) logger.trace("Finished deleting associated WfVotingEventAudit records...");
                }

                // Performers are cleared recursively inside the same transaction, then deleted
                // themselves unless the recursion already removed them.
                if (performers != null && performers.size() > 0) {
                    deleteContainedObjects(performers);
                    for (Iterator performerIterator = performers.persistableIterator();performerIterator.hasNext();) {
                        WfContainer performer = (WfContainer)performerIterator.next();
                        if (performer != null && !PersistenceHelper.isDeleted(performer))
                            PersistenceHelper.manager.delete(performer);
                    }
                }
            }
            trx.commit();
            // Clearing trx marks the commit as done, so the finally block rolls back only when an
            // exception escaped before commit.
            trx = null;
        }
        finally {
            if (trx != null)
                trx.rollback();
            SessionServerHelper.manager.setAccessEnforced(enforced);
        }
        if (logger.isTraceEnabled()) logger.trace("   deleteContainedObjects - OUT");
    }

    /**
     * Creates a successor node from the template link's destination and returns the link from the
     * given node to it. The successor is placed in the node's own parent process when the template
     * link stays in one container, otherwise in the container resolved for the destination.
     */
    private WfLink getSuccessor(WfNode node, NodeTemplateLink templateLink) throws WTException {
        if (logger.isTraceEnabled()) logger.trace("=> Engine.getSuccessor: template_link = " + templateLink.getLinkType());
        WfContainer container;
        if (sameContainer(templateLink))
            container = (WfContainer)node.getParentProcessRef().getObject();
        else
            container = getContainer(node, templateLink.getDestination());
        WfNode succNode = getSuccNode(container, templateLink.getDestination());
        WfLink link = templateLink.createWfLink(container, node, succNode);
        if (logger.isTraceEnabled()) logger.trace("   getSuccessor - OUT: successor node = " + nodeToString(succNode));
        return link;
    }

    private WfNode getSuccNode(WfContainer container, WfNodeTemplate template) throws WTException {
        if (logger.isTraceEnabled()) logger.trace("=> Engine.getSuccNode: container = " + container.getName() + ", template's class = "
            + ((Object)template).getClass().getName());
        // A destination that is a template object becomes a requester activity pointing at it; any
        // other destination is taken as a connector template and becomes an OR connector of
        // default type.
        if (template instanceof WfTemplateObject) {
            WfRequesterActivity activity = WfRequesterActivity.newWfRequesterActivity(container);
            activity.setTemplate(WfTemplateObjectReference.newWfTemplateObjectReference((WfTemplateObject)template));
            return activity;
        }
        WfConnector connector = WfConnector.newWfConnector(container, WfConnectorFunction.OR, WfConnectorType.DEFAULT);
        connector.setTemplate(WfNodeTemplateReference.newWfNodeTemplateReference((WfConnectorTemplate)template));
        return connector;
    }


      /**
       * Runs on a worker thread, so it first sets the session principal to the user captured when
       * the task was built, then propagates the event to the node by its oid.
       */
      class PropagateEvent implements Runnable {

        private int  thread;

        private Object                  event;

        private ObjectReference         nodeRef;

        private WTPrincipal             currentUser;

        public PropagateEvent(WTPrincipal current, ObjectReference oref, Object obj) {
            super();
            // Each task takes the next number from a counter shared by all tasks.
            thread=++threadNumber;
            currentUser = current;
            nodeRef = oref;
            event = obj;
        }

        public void run() {
            if (logger.isTraceEnabled()) logger.trace("=> PropagateEvent.run");
            try {
                SessionHelper.manager.setPrincipal(currentUser.getName());
                propagateEvent((ObjectIdentifier) nodeRef.getKey(), (Serializable)event);
            }
            catch (WTException wte) {
                if (logger.isDebugEnabled()) logger.debug(wte.getLocalizedMessage(),wte);
                // run cannot throw checked exceptions, so failures are wrapped in
                // WTRuntimeException.
                throw new WTRuntimeException(wte);
            }
        }
      }


      /**
       * Runs the robot on a worker thread under the principal captured when the task was built.
       */
      class RobotWork implements Runnable {

        private WfRobotActivity robot;

        private WTPrincipal currentUser;

        public RobotWork(WTPrincipal current, WfRobotActivity robo) {
            super();
            currentUser = current;
            robot = robo;
        }

        public void run() {
            try {
                if (logger.isTraceEnabled()) logger.trace("=> RobotWork.run "+ robot.getName());
                SessionHelper.manager.setPrincipal(currentUser.getName());
                robot.run();
            }
            catch (WTException wte) {
                if (logger.isDebugEnabled()) logger.debug(wte.getLocalizedMessage(),wte);
                throw new WTRuntimeException(wte);
            }

        }

    }

    /**
     * Saves as administrator so the save does not depend on the current user's access; the
     * previous effective principal is restored even when the save fails.
     */
    private WfNode saveWfNode(WfNode node, AdminDomainRef domainRef) throws WTException {
        WTPrincipal sav = SessionContext.setEffectivePrincipal(SessionHelper.manager.getAdministrator());
        try {
            // Only domain-administered nodes take the domain reference; other nodes are saved
            // without one.
            if (node instanceof DomainAdministered)
                ((DomainAdministered) node).setDomainRef(domainRef);
            return (WfNode) PersistenceHelper.manager.save((Persistable) node);
        }
        finally {
            SessionContext.setEffectivePrincipal(sav);
        }
    }


    /**
     * An ad hoc activity without a performer passes unchecked. Otherwise the refreshed performer
     * must be in a closed state and the router must be manual or manual exclusive, or
     * CannotStartException is thrown.
     */
    private void checkStartAdHocProcess(WfAdHocActivity adhoc) throws WTException {
        WfContainer container = adhoc.getPerformer();
        if (container == null)
            return;
        container = (WfContainer)PersistenceHelper.manager.refresh(container);
        if (!WfState.CLOSED.includes(container.getState())
            || (!adhoc.getRouterType().equals(WfRouterType.MANUAL) && !adhoc.getRouterType().equals(WfRouterType.MANUAL_EXCLUSIVE)))
            throw new CannotStartException("wt.workflow.engine.engineResource",
                "22", new Object[] { adhoc.getName() });
    }


      /**
       * Sends the exception message as administrator on a worker thread.
       */
      class SendNotification implements Runnable {

        private WfExecutionObject obj;
        private Exception          exception;
        private Timestamp           eventTime;

        public SendNotification(WfExecutionObject wfobj, Exception ex, Timestamp time) {
            super();
            obj = wfobj;
            exception=ex;
            eventTime=time;
        }

        public void run() {
            try {
                if (logger.isTraceEnabled()) logger.trace("=> Engine.SendNotification.run");
                SessionHelper.manager.setAdministrator();
                sendExceptionMessage(obj, exception, eventTime);
            }
            catch (WTException wte) {
                if (logger.isDebugEnabled()) logger.debug(wte.getLocalizedMessage(),wte);
                throw new WTRuntimeException(wte);
            }

        }

    }
      class ChangeState implements Runnable {

        private WTCollection    executionObjects;
        private WfTransition    transition;
        private boolean            propagate;

        /**
         * A single object is wrapped in a list so both constructors share the per-queue batching
         * in run.
         */
        public ChangeState(WfExecutionObject obj, WfTransition tran, boolean propag) {
            super();
            WTArrayList coll = new WTArrayList();
            coll.add(obj);
            executionObjects=coll;
            transition = tran;
            propagate  = propag;
        }
        public ChangeState(WTCollection collection, WfTransition tran, boolean propag) {
            super();
            executionObjects=collection;
            transition = tran;
            propagate  = propag;
        }

        public void run() {
            try {
                if (logger.isTraceEnabled()) logger.trace("=> Engine.ChangeState.run: collection.size: " + executionObjects.size()+ ", transition = "+transition);
                SessionHelper.manager.setAdministrator();

                WTKeyedMap keyedMap = getPropagationQueue(executionObjects);
                Iterator keyIterator = keyedMap.entrySet().iterator();
                while (keyIterator.hasNext()) {
                   WTKeyedMap.WTEntry pair = (WTKeyedMap.WTEntry) keyIterator.next();
                   ProcessingQueue key = (ProcessingQueue) pair.getKeyAsPersistable();
                   WTCollection valuesCollection= (WTCollection) pair.getValue();
                   // Each object adds three consecutive arguments, oid, transition and propagate
                   // flag, matching argumentTypes. For example two objects on one queue give a
                   // list of 6 entries, queued as one multi-entry changeState call run as
                   // administrator.
                   Class[] argumentTypes= { ObjectIdentifier.class, WfTransition.class, Boolean.class } ;
                   ArrayList arguments = new ArrayList();
                   for (Iterator iterator = valuesCollection.persistableIterator();iterator.hasNext();) {
                        Object currentObj = iterator.next();
                        ObjectIdentifier oid=getOid((Persistable)currentObj);
                        arguments.add(oid);
                        arguments.add(transition);
                        arguments.add(Boolean.valueOf(propagate));
                   }
                   key.addMultiEntry(SessionHelper.manager.getAdministrator(),
                                "changeState",
                                CLASSNAME,
                                argumentTypes,
                                arguments);
                }

                if (logger.isTraceEnabled()) logger.trace("   Engine.ChangeState.run - OUT");
            }
            catch (WTException wte) {
                if (logger.isDebugEnabled()) logger.debug(wte.getLocalizedMessage(),wte);
                throw new WTRuntimeException(wte);
            }
        }

    }

      /**
       * Queues one restoreState call for the activity, by oid and as administrator, on the
       * activity's propagation queue.
       */
      class RestoreState implements Runnable {

        private WfActivity              activity;
        private WfTransition            transition;

        public RestoreState(WfActivity wfactivity) {
            super();
            activity = wfactivity;
        }


        public void run() {
            try {
                if (logger.isTraceEnabled()) logger.trace("=> Engine.RestoreState.run: " + activity.getName());
                SessionHelper.manager.setAdministrator();

                ProcessingQueue queue = getPropagationQueue(activity);
                Class[] argumentTypes= { ObjectIdentifier.class } ;
                Object[] args = { getOid(activity) };
                queue.addEntry(SessionHelper.manager.getAdministrator(),
                                "restoreState",
                                CLASSNAME,
                                argumentTypes,
                                args);
            }
            catch (WTException wte) {
                if (logger.isDebugEnabled()) logger.debug(wte.getLocalizedMessage(),wte);
                throw new WTRuntimeException(wte);
            }
        }

    }

    /** Abort the host process of either a process or an activity
     */
    private void abortHostProcess(WfExecutionObject executionObject) throws WTException {

        Object candidate = null ;
        WfProcess hostProcess=null ;

        if ( executionObject instanceof WfActivity ) {
            candidate = ((WfActivity)executionObject).getParentProcess();
        }
        else {
            WfProcess process = (WfProcess)executionObject;
            // For a nested process the host is the parent process of the requesting activity; a
            // top-level process is its own host.
            if (process.isNested()) {
                WfRequester requester = process.getRequester();
                if ( requester instanceof WfActivity )
                    candidate = ((WfActivity)requester).getParentProcess();
                else
                    throw new WTRuntimeException("Process requesters not implemented yet");
            }
            else {
                candidate = process;
            }
        }

        // A candidate that is not a process leaves hostProcess null, and nothing is aborted.
        if (candidate instanceof WfProcess )
            hostProcess = (WfProcess)candidate;

        // The abort is queued as a state change with propagation rather than applied directly.
        if (hostProcess != null )
            queueStateChange(hostProcess, WfTransition.ABORT, true, false);
    }
}
