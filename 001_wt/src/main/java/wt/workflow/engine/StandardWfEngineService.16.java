package wt.workflow.engine;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;
import org.apache.log4j.Logger;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainHelper;
import wt.admin.DomainAdministered;
import wt.enterprise.Managed;
import wt.enterprise.RevisionControlled;
import wt.events.KeyedEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.fc.collections.WTCollection;
import wt.fc.delete.DeleteHelper;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.folder.FolderNotFoundException;
import wt.folder.folderResource;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTRuntimeException;
import wt.util.WTStringUtilities;
import wt.workflow.definer.NodeTemplateLink;
import wt.workflow.definer.WfConnectorTemplate;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfNodeTemplate;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.definer.WfProcessTemplateMaster;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.robots.WfSynchRobot;
import wt.workflow.robots.synchEventResource;

/** WfEngineService implementation.
 */
public class StandardWfEngineService extends StandardManager
        implements WfEngineServiceSvr, WfEngineService, Serializable {

    private static final Logger logger = LogR.getLogger("wt.workflow.engine");
    private static final Object IGNORE_DELETE_KEY = new Object();
    private static SynchRobotCache synchRobotCache;
    private static NodeTemplateLinkCache nodeTemplateLinkCache;
    private static NodeTemplateCache nodeTemplateCache;
    private static final boolean EXECUTE_AS_ORG_ADMIN;
    private static final boolean DOMAIN_BASED_WORKFLOW;
    private static final boolean USE_GRANULAR_SYNCH_ROBOT_CACHE;

    protected Vector getRobotEventKeys() {
        if (logger.isTraceEnabled()) {
            logger.trace("=> StandardWfEngineService.getRobotEventKeys - IN");
        }
        Vector keys = new Vector();
        Locale locale = WTContext.getContext().getLocale();
        ResourceBundle rb = ResourceBundle.getBundle(synchEventResource.class.getName(), locale);
        // getKeys also returns keys inherited from parent bundles; duplicates are dropped, and the
        // first-seen order is kept.
        for (Enumeration e = rb.getKeys(); e.hasMoreElements();) {
            String k = (String) e.nextElement();
            if (!keys.contains(k)) {
                keys.addElement(k);
            }
        }
        if (logger.isTraceEnabled()) {
            logger.trace("   getRobotEventKeys - OUT: " + keys);
        }
        return keys;
    }

    /**
     * For an asynch task sent to the server by an <B>SynchRobot</B> object,
     * evaluate the appropriate synch expression, and determine if the process
     * that is waiting on this robot is ready to continue.
     */
    protected void synchRobotToEvent(ObjectIdentifier oid,
                                     KeyedEvent event) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("=> StandardWfEngineService.synchRobotToEvent - IN: "
                    + oid + ", event = " + event.getEventKey());
        }
        WfSynchRobot synchRobot = null;
        // The transaction is set to null after every commit, so the outer finally rolls back only
        // when an exception left it uncommitted.
        Transaction trx = new Transaction();
        WTPrincipal oldPrincipal = null;
        try {
            trx.start();
            WTPrincipal executeAsOrgAdminPrincipal = null;
            String eventKey = event.getEventKey();
            // Taken from the event target before the robot is read, because both cache removals
            // below need it as part of the granular cache key.
            String objectClassName = event.getEventTarget().getClass().getName();
            // Disable access control
            boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
            try {
                // Refresh rereads the robot from the database; a robot deleted since it was cached
                // ends in the ObjectNoLongerExistsException handler.
                synchRobot = (WfSynchRobot) PersistenceHelper.manager.refresh(oid);
                WfProcess process = synchRobot.getParentProcess();
                // only call complete if the robot and its associated process
                // are all operating
                if (!synchRobot.getState().equals(WfState.OPEN_RUNNING) ||
                    !process.getState().equals(WfState.OPEN_RUNNING)) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("   nothing to synchronize: robot or its parent process is not open_running");
                    }
                    
                    // remove the robot from the local cache.
                    if (USE_GRANULAR_SYNCH_ROBOT_CACHE) {
                        // Granular mode keys robots by event key plus target class name; otherwise
                        // by event key alone. Each removal must use the key form of the mode in
                        // force.
                        getSynchRobotCache().removeSynchRobot(eventKey, objectClassName, oid);
                    } else {
                        getSynchRobotCache().removeSynchRobot(eventKey, oid);
                    }
                   
                    trx.commit();
                    trx = null;
                    return;
                }
                
                // Support for "Execute Workflow Activities As Organization Manager is On"
                if (EXECUTE_AS_ORG_ADMIN) {
                	if (logger.isTraceEnabled()) {
                        logger.trace(">>>executeAsOrgAdmin is enabled.");
                    }
                	executeAsOrgAdminPrincipal = getOrgAdmin(process);
                	  if (executeAsOrgAdminPrincipal!=null) {
                     	// oldPrincipal stays null unless the principal was switched, so the outer
                     	// finally restores it only in that case.
                     	oldPrincipal = SessionContext.setEffectivePrincipal(executeAsOrgAdminPrincipal);
                	         }
                     }
                }  // End of Support for Execute Workflow Activities As Org Admin

            catch (ObjectNoLongerExistsException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug(e.getLocalizedMessage(), e);
                    logger.debug("   nothing to synchronize: robot has been deleted");
                }
              
                 // remove the old robot from local cache
                if (USE_GRANULAR_SYNCH_ROBOT_CACHE) {
                    getSynchRobotCache().removeSynchRobot(eventKey, objectClassName, oid);
                } else {
                    getSynchRobotCache().removeSynchRobot(eventKey, oid);
                }
                
                trx.commit();
                trx = null;
                return;
            }
            finally {
                SessionServerHelper.manager.setAccessEnforced(accessEnforced);
            }
            
            try {
                // if we cannot grab the lock on the robot, just return.
                PersistenceServerHelper.manager.lock(synchRobot, true);
            }
            catch (WTException e) {
                // The reads so far are committed rather than rolled back, and this event is
                // dropped for the robot.
                trx.commit();
                trx = null;
                logger.error("   synchRobotToEvent - OUT: "
                        + "Failed to grab lock on robot, it might fail to process an event.");
                return;
            }
            
            // the event target has to match the target class of the synch robot
            Object targetObject = event.getEventTarget();
            if (targetObject == null) {
                if (logger.isTraceEnabled()) {
                    logger.trace("   target object null, robot's class = "
                            + synchRobot.getTargetClassName());
                }
            }
            else {
                if (logger.isTraceEnabled()) {
                    logger.trace("   robot's class = "
                            + synchRobot.getTargetClassName()
                            + ", object's class = "
                            + targetObject.getClass().getName());
                }
                // Granular mode needs an exact class name match. Otherwise a subclass of the
                // target class is accepted too: with a robot target of wt.fc.WTObject, an event on
                // a WTObject subclass goes on here but returns in granular mode.
                if (synchRobot.getTargetClassName() != null) {
                	if(USE_GRANULAR_SYNCH_ROBOT_CACHE) {
                		//if the object does not match the target object of the synch robot, just return. 
                		if (!synchRobot.getTargetClassName().equals(targetObject.getClass().getName())) {
                				trx.commit();
                				trx = null;
                				return;
                			}
                		}else {  // the object has to be assignable to the robot's target class
                	Class targetClass = null;
                	try {
                		targetClass = Class.forName(synchRobot.getTargetClassName());
                	}
                	catch (ClassNotFoundException cnfe) {
                		// An unloadable target class aborts the call; the outer finally rolls the
                		// transaction back.
                		throw new WTRuntimeException(cnfe);
                	}
                	if (!targetClass.isAssignableFrom(targetObject.getClass())) {
                		trx.commit();
                		trx = null;
                		return;
                	}
                	}//end else 
                }
            }
            
            // A null result means no action; a String is one event, and a Vector holds several.
            Object localEvent = synchRobot.evaluateSynchExpression(event);
            if (logger.isTraceEnabled()) {
                logger.trace("   local event = " + localEvent);
            }
            if (localEvent == null) {
                if (logger.isTraceEnabled()) {
                    logger.trace("   synchRobotToEvent - OUT: null event");
                }
                trx.commit();
                trx = null;
                return;
            }
            
            // A result that is neither String nor Vector leaves this vector empty, so the robot is
            // completed by state change.
            Vector localEventVector = new Vector();
            // convert single String to Vector
            if (localEvent instanceof String) {
                localEventVector.addElement((String) localEvent);
            }
            else if (localEvent instanceof Vector) {
                localEventVector = (Vector) localEvent;
            }
            // complete the robot with the events if we were returned a vector
            // of String events, otherwise
            // call changeState(WfTransition.COMPLETE)
            if (localEventVector.size() > 0) {
                synchRobot.complete(localEventVector);
            }
            else {
                synchRobot.changeState(WfTransition.COMPLETE);
            }
            trx.commit();
            trx = null;
        } finally {
        	// The effective principal is restored before any rollback, on every exit path.
        	if (oldPrincipal != null) {
                SessionContext.setEffectivePrincipal(oldPrincipal);
                }
            if (trx != null) {
                trx.rollback();
            }
        }

        if (logger.isTraceEnabled()) {
            logger.trace("   synchRobotToEvent - OUT");
        }
    }

    
    /**
     * Moves all the open running process instances of the objects in the
     * collection to the domain of the object.
     */
    private void synchProcessToObjectsDomain(WTCollection associatedDataCollection)
            throws WTException {
        Iterator it = associatedDataCollection.persistableIterator();
        WTObject object;
        WfProcess process = null;
        AdminDomainRef domainRef = null;
        Transaction trx = new Transaction();

        // Domain changes run as the administrator; the previous principal is restored in the
        // finally on every exit.
        WTPrincipal oldPrincipal = SessionContext
                .setEffectivePrincipal(SessionHelper.manager.getAdministrator());
        try {
            trx.start();
            logger.isDebugEnabled();
            while (it.hasNext()) {
                object = (WTObject) it.next();
                // Only done with domain based workflows and only for
                // primary business objects; otherwise stop without committing.
                if (!DOMAIN_BASED_WORKFLOW || !isPrimaryBusinessObject(object)) {
                    return;
                }
                domainRef = null;
                // Only Managed or RevisionControlled objects supply a domain. For other objects
                // the processes are still enumerated, but none is moved.
                if (object != null && (object instanceof Managed || object instanceof RevisionControlled)) {
                    domainRef = ((DomainAdministered) object).getDomainRef();
                }
                // Find all open running processes of the object
                Enumeration en = getAssociatedProcesses(object, WfState.OPEN_RUNNING);
                while (en.hasMoreElements()) {
                    process = (WfProcess) en.nextElement();
                    // moves each process instance to the domain of the Primary business object.
                    if (domainRef != null) {
                        AdministrativeDomainHelper.manager.changeAdministrativeDomain(process, domainRef);
                        if (logger.isTraceEnabled()){
                            logger.trace("   Moving " + process.getName() + " domain " + domainRef);
                        }
                    }// End if reference not null
                }
            }// End While
            trx.commit();
            trx = null;
        } finally {
            SessionContext.setEffectivePrincipal(oldPrincipal);
            if (trx != null) {
                trx.rollback();
            }
        }
    }

    private SynchRobotCache getSynchRobotCache() throws WTException {
        if (synchRobotCache == null) {
            // The lock is taken on the class because the cache field is static; the second null
            // check keeps a thread that waited from building a second cache.
            synchronized (StandardWfEngineService.class) {
                if (synchRobotCache == null) {
                    try {
                        synchRobotCache = new SynchRobotCache();
                    } catch (RemoteException e) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(e.getLocalizedMessage(), e);
                        }
                        throw new WTException(e);
                    }
                }
            }
        }
        return synchRobotCache;
    }

    /**
     * Built on first use; a RemoteException from the constructor is wrapped, and the field stays
     * null so a later call tries again.
     */
    private synchronized NodeTemplateLinkCache getNodeTemplateLinkCache() throws WTException {
        if (nodeTemplateLinkCache == null) {
            try {
                nodeTemplateLinkCache = new NodeTemplateLinkCache();
            } catch (RemoteException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug(e.getLocalizedMessage(), e);
                }
                throw new WTException(e);
            }
        }
        return nodeTemplateLinkCache;
    }

    /**
     * Built on first use; a RemoteException from the constructor is wrapped, and the field stays
     * null so a later call tries again.
     */
    private synchronized NodeTemplateCache getNodeTemplateCache() throws WTException {
        if (nodeTemplateCache == null) {
            try {
                nodeTemplateCache = new NodeTemplateCache();
            } catch (RemoteException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug(e.getLocalizedMessage(), e);
                }
                throw new WTException(e);
            }
        }
        return nodeTemplateCache;
    }

    private WfConnector getStartConnector(ObjectIdentifier containerOid) throws WTException {
        QuerySpec qs = new QuerySpec(WfConnector.class);
        // The match is on connectors of this container with type START; if several match, only the
        // first is returned.
        qs.appendWhere(new SearchCondition(WfConnector.class, "parentProcessRef.key", "=", containerOid), 0);
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(WfConnector.class, "connectorType", "=", WfConnectorType.START), 0);
        Enumeration en = PersistenceHelper.manager.find(qs);
        if (!en.hasMoreElements()) {
            // A container without a start connector is treated as a runtime error, not a checked
            // one.
            throw new WTRuntimeException("Container " + containerOid + " has no start connector");
        }
        return (WfConnector) en.nextElement();
    }

    /**
     * Returns the references of the node templates that are reachable both
     * forwards and backwards from the node's template.
     */
    private Vector getLoopNodes(WfNode node) throws WTException {
        WfNodeTemplate template = (WfNodeTemplate) node.getTemplateReference().getObject();
        // "destination" walks to successor templates and "source" to predecessors.
        Vector forwardRefs = getReachableNodeRefs(template, "destination");
        Vector backwardRefs = getReachableNodeRefs(template, "source");
        // Only nodes reachable both ways form the loop, and the start template is always among
        // them. For A→B→C→A with D after C: forward {A,B,C,D}, backward {A,C,B}, loop {A,B,C}.
        Vector loopNodes = new Vector();
        Enumeration en = forwardRefs.elements();
        while (en.hasMoreElements()) {
            Object nodeRef = en.nextElement();
            if (backwardRefs.contains(nodeRef)) {
                loopNodes.addElement(nodeRef);
            }
        }
        return loopNodes;
    }

    /**
     * Returns references to the connector templates that immediately follow
     * the given loop nodes but are not part of the loop.
     */
    public Vector<ObjectReference> getImmediateConnectorsOutsideLoopLink(Vector loopNodeRefs) throws WTException {
        Vector connectorRefs = new Vector();
        // Refs whose object is not a WfNodeTemplate are skipped. A connector is added once, even
        // when several loop nodes lead to it.
        for (ObjectReference nodeRef : (Vector<ObjectReference>) loopNodeRefs) {
            if (nodeRef.getObject() instanceof WfNodeTemplate) {
                Enumeration successors = ((WfNodeTemplate) nodeRef.getObject()).getSuccessors();
                while (successors.hasMoreElements()) {
                    Object successor = successors.nextElement();
                    if (successor instanceof WfConnectorTemplate
                            && !loopNodeRefs.contains(ObjectReference.newObjectReference((WfConnectorTemplate) successor))
                            && !connectorRefs.contains(ObjectReference.newObjectReference((WfConnectorTemplate) successor))) {
                        connectorRefs.add(ObjectReference.newObjectReference((WfConnectorTemplate) successor));
                    }
                }
            }
        }
        return connectorRefs;
    }

    /**
     * Walks the node template links in the given role and returns references
     * to all node templates reachable from the template, the template included.
     */
    private Vector getReachableNodeRefs(WfNodeTemplate template, String role) throws WTException {
        Vector toVisit = new Vector();
        Vector visited = new Vector();
        Vector reachableRefs = new Vector();
        toVisit.addElement(template);
        while (toVisit.size() > 0) {
            WfNodeTemplate current = (WfNodeTemplate) toVisit.elementAt(0);
            toVisit.removeElementAt(0);
            // A template is checked against visited here and before queuing, so cycles in the
            // template graph end the walk.
            if (!visited.contains(current)) {
                visited.addElement(current);
                reachableRefs.addElement(ObjectReference.newObjectReference(current));
            }
            Enumeration nodeTemplates = getNodeTemplateCache().getNodeTemplates(role, current);
            // A null result means no cache entry; the links are navigated once and the cache is
            // filled from that result.
            if (nodeTemplates == null) {
                QueryResult qr = PersistenceHelper.manager.navigate(current, role, NodeTemplateLink.class);
                nodeTemplates = getNodeTemplateCache().updateNodeTemplateCache(role, current, qr);
            }
            while (nodeTemplates.hasMoreElements()) {
                WfNodeTemplate next = (WfNodeTemplate) nodeTemplates.nextElement();
                if (!visited.contains(next) && !toVisit.contains(next)) {
                    toVisit.addElement(next);
                }
            }
        }
        return reachableRefs;
    }

    private void addPRefs(Vector principalRefs, Enumeration en) {
        while (en.hasMoreElements()) {
            addPrin(principalRefs, (WTPrincipalReference) en.nextElement());
        }
    }

    private void addPrin(Vector principalRefs, WTPrincipalReference principalRef) {
        // Duplicates are found with equals; the first-seen order is kept.
        if (principalRefs.indexOf(principalRef) < 0) {
            principalRefs.addElement(principalRef);
        }
    }

    private Enumeration resolveGroup(WTGroup group) throws WTException {
        Enumeration members = group.members();
        Vector memberRefs = new Vector();
        while (members.hasMoreElements()) {
            memberRefs.addElement(WTPrincipalReference.newWTPrincipalReference((WTPrincipal) members.nextElement()));
        }
        return memberRefs.elements();
    }

    private boolean sameContainer(NodeTemplateLink link) {
        WfNodeTemplate source = link.getSource();
        WfNodeTemplate destination = link.getDestination();
        if (source.getParentTemplate().equals(destination.getParentTemplate())) {
            return true;
        }
        return false;
    }

    /**
     * Returns the container of the execution object created from the given
     * node template.
     */
    private WfContainer getContainer(WfNode node, WfNodeTemplate template) throws WTException {
        WfNode execNode = null;
        // Template objects name their own execution class. Any other template is looked up as a
        // WfConnector, and only the first match is used.
        if (template instanceof WfTemplateObject) {
            Class execObjClass = ((WfTemplateObject) template).getExecObjClass();
            QuerySpec qs = new QuerySpec(execObjClass);
            qs.appendWhere(new SearchCondition(execObjClass, "template.key", "=", getOid(template)), 0);
            Enumeration en = PersistenceHelper.manager.find(qs);
            if (en.hasMoreElements()) {
                execNode = (WfNode) en.nextElement();
            }
        } else {
            QuerySpec qs = new QuerySpec(WfConnector.class);
            qs.appendWhere(new SearchCondition(WfConnector.class, "template.key", "=", getOid(template)), 0);
            Enumeration en = PersistenceHelper.manager.find(qs);
            if (en.hasMoreElements()) {
                execNode = (WfNode) en.nextElement();
            }
        }
        return (WfContainer) execNode.getParentProcessRef().getObject();
    }

    private Object getIgnoreDelete() {
        // Null when nothing was stored under the key in this method context.
        return MethodContext.getContext().get(IGNORE_DELETE_KEY);
    }

    /**
     * Accepts an ObjectReference or a Persistable; null gives null.
     */
    private static ObjectIdentifier getOid(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof ObjectReference) {
            return (ObjectIdentifier) ((ObjectReference) obj).getKey();
        }
        return PersistenceHelper.getObjectIdentifier((Persistable) obj);
    }

    private static long getId(Object obj) {
        // A result of 0 stands for a null argument.
        if (obj == null) {
            return 0L;
        }
        return getOid(obj).getId();
    }

    private static WfProcess getProcess(Object obj) throws WTException {
        if (obj instanceof WfProcess) {
            return (WfProcess) obj;
        }
        if (obj instanceof ObjectReference) {
            // Recursion lets a reference, or a connector's parent, be any of the handled types.
            return getProcess(((ObjectReference) obj).getObject());
        }
        if (obj instanceof WfActivity) {
            return ((WfActivity) obj).getParentProcess();
        }
        if (obj instanceof WfBlock) {
            return ((WfBlock) obj).getParentProcess();
        }
        if (obj instanceof WfConnector) {
            return getProcess(((WfConnector) obj).getParentProcessRef().getObject());
        }
        throw new WTRuntimeException("Class not handled: " + obj.getClass().getName());
    }

    /**
     * Creates the folder of the given path, creating missing parent folders
     * first.
     */
    protected Folder createNestedFolder(String path, AdminDomainRef domainRef) throws WTException {
        String folderPath = path;
        // The last path segment is dropped: "/Default/A/B" gives the parent "/Default/A". An
        // unchanged path has no parent to create, so it fails with FolderNotFoundException.
        String parentPath = WTStringUtilities.trimTail(folderPath, '/');
        if (folderPath.equals(parentPath)) {
            Object[] params = {folderPath};
            throw new FolderNotFoundException(folderResource.class.getName(), "12", params);
        }
        Folder folder;
        try {
            folder = FolderHelper.service.getFolder(parentPath);
        } catch (FolderNotFoundException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("   " + e.getMessage());
            }
            // Recursion creates missing ancestors from the top down before this folder is created.
            folder = createNestedFolder(parentPath, domainRef);
        }
        if (folder != null) {
            folder = FolderHelper.service.createSubFolder(folderPath, domainRef);
        }
        return folder;
    }

    public static String trimToProcessSubPath(String path) {
        int index = path.indexOf("Workflows");
        // For "/Default/Workflows/Sub/Proc", index is 9, giving "/Workflows/Sub": the slash before
        // "Workflows" up to the last slash. A path without "Workflows" is returned unchanged.
        return index >= 0 ? path.substring(index - 1, path.lastIndexOf('/')) : path;
    }

    public static String trimToProcessParentPath(String path) {
        int index = path.indexOf("Workflows");
        // For "/Default/Workflows/Sub/Proc" this gives "/Default", the part before the slash that
        // precedes "Workflows".
        return index >= 0 ? path.substring(0, index - 1) : path;
    }

    private WfProcess createProcessInstance(WfContainerTemplate template, Object businessObject, WTContainerRef containerRef,
            boolean persist) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("=> createProcessInstance: " + template.getName());
        }
        Transaction trx = new Transaction();
        try {
            trx.start();
            // always start from the latest iteration of a process template
            if (template instanceof WfProcessTemplate) {
                WfProcessTemplate processTemplate = (WfProcessTemplate) template;
                // The passed iteration is replaced by the latest iteration of its master.
                template = WfDefinerHelper.service.getLatestIteration((WfProcessTemplateMaster) processTemplate.getMaster());
            }
            WTPrincipal principal = SessionHelper.manager.getPrincipal();
            // A map under "ReassignMultipleLC" in the method context can name the creator per
            // business object. Without a non-null entry, the session principal is the creator.
            HashMap creatorMap = (HashMap) MethodContext.getContext().get("ReassignMultipleLC");
            WTPrincipalReference creatorRef;
            if (creatorMap != null && creatorMap.containsKey(businessObject) && creatorMap.get(businessObject) != null) {
                creatorRef = (WTPrincipalReference) creatorMap.get(businessObject);
            } else {
                creatorRef = WTPrincipalReference.newWTPrincipalReference(principal);
            }
            WfProcess process = WfProcess.newWfProcess(containerRef);
            process.setProcessAttributes(template, creatorRef, businessObject, containerRef);
            // When persist is false the process is not saved, but its creation event is still
            // raised inside the transaction.
            if (persist) {
                if (logger.isTraceEnabled()) {
                    logger.trace("   createProcessInstance: persist");
                }
                process = (WfProcess) saveProcess(process);
            }
            createProcessEvent(process);
            if (logger.isTraceEnabled()) {
                logger.trace("   createProcessInstance for RoleHolder - OUT");
            }
            trx.commit();
            trx = null;
            return process;
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
    }

    private WfProcess createProcessInstance(WfContainerTemplate template, Object businessObject, WTContainerRef containerRef)
            throws WTException {
        return createProcessInstance(template, businessObject, containerRef, true);
    }

    private static WTContainerRef getDefaultContainer() throws WTException {
        return WTContainerHelper.service.getExchangeRef();
    }

    /**
     * A process is active unless its primary business object is marked for
     * delete.
     */
    private static boolean isPboActive(WfExecutionObject execObject) throws WTException {
        WfProcess process = getProcess(execObject);
        // Access control is off only while the context is read, so a business object hidden from
        // the caller still counts.
        boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        WTObject pbo;
        try {
            pbo = (WTObject) process.getContext().getValue("primaryBusinessObject");
        } finally {
            SessionServerHelper.manager.setAccessEnforced(accessEnforced);
        }
        // A process without a primary business object counts as active.
        return pbo == null ? true : !DeleteHelper.isMarkedForDelete(pbo);
    }
}
