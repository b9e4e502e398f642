package wt.workflow.engine;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;
import java.util.Vector;
import org.apache.log4j.Logger;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTValuedHashMap;
import wt.htmlutil.TemplateName;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.container.WTContainerServerHelper;
import wt.log4j.LogR;
import wt.notify.NotificationHelper;
import wt.notify.NotificationSubscription;
import wt.notify.NotifySubscriptionRecipient;
import wt.notify.TemplateEmailNotification;
import wt.notify.WTDistributionList;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.queue.WtQueue;
import wt.queue.WtQueueEntry;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.IterationIdentifier;
import wt.vc.wip.StandardWorkInProgressService;
import wt.workflow.definer.VariableNamePair;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.definer.WfProxyTemplate;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.definer.WfVariableMap;
import wt.workflow.work.WfAssignedActivity;
import wt.workflow.work.WfAssignment;
import wt.workflow.work.WorkItem;
import wt.workflow.work.WorkItemLink;

/**
 * Workflow engine service. It finds the processes attached to business objects, builds
 * distribution lists for processes and activities, and sends deadline notifications. Its static
 * helpers read WORKITEM_LINK and NOTIFICATION_SENDER, so both must be set before a notification
 * goes out.
 */
public class StandardWfEngineService extends StandardManager implements WfEngineServiceSvr, WfEngineService, Serializable
{

    /** Logger instance */
    private static final Logger logger = LogR.getLogger("wt.workflow.engine");

    /** Whether the open work item of an activity is looked up for notifications.
     */
    private static boolean WORKITEM_LINK;

    /**
     * The "sender" of a notification.
     */
    private static String NOTIFICATION_SENDER;

    //
    // public WfEngineService interface part
    //
    /**
     * Find the processes running on the objects specified, optionally
     * restricted to the substates of the specified state. Only processes whose
     * primary business object lies in a container of one of the objects are
     * returned.
     *
     * @param objects The objects to search for processes.
     * @param state The state. If null will find all processes
     *            regardless of state.
     * @see WfProcess
     * @return Collection of WfProcess.
     */
    public WTCollection getAssociatedProcesses(WTCollection objects, WfState state) throws WTException
    {
        ProcessData context;
        Object object;
        ReferenceFactory fact;
        QueryResult qr;
        Iterator objectsIter;
        Vector vectorOID;
        String[] stateStrings;
        String[] oids;
        WTContainerRef objectCont;
        Vector vectorContainers;
        Enumeration subStates;
        int num_oids;
        QuerySpec query;
        WTArrayList processes;
        WTValuedHashMap checkedOutObjectsMap;

        fact = new ReferenceFactory();
        vectorOID = new Vector();
        stateStrings = null;
        oids = null;
        vectorContainers = new Vector();

        query = new QuerySpec(WfProcess.class);
        processes = new WTArrayList();
        if (state != null)
        {
            subStates = state.getSubstates();
            while (subStates.hasMoreElements())
            {
                vectorOID.addElement(((WfState)(subStates.nextElement())).toString());
            }
        }
        ((Vector)(vectorOID)).trimToSize();
        // Only the substates of the given state are collected, not the state itself. A null state,
        // or a state with no substates, leaves stateStrings null, and then no state condition is
        // added to the query.
        int num_states = ((Vector)(vectorOID)).size();
        if (num_states > 0)
        {
            stateStrings = new String[num_states];
            for (int s = 0; s < num_states; s++)
            {
                stateStrings[s] = (String)(vectorOID.elementAt(s));
            }
        }
        vectorOID.clear();

        Transaction.getCurrentTransaction();
        // Objects whose undo checkout was already validated in this transaction are stored in the
        // transaction context under this key. The map is only read here, and it is null when no
        // such validation has happened.
        checkedOutObjectsMap = (WTValuedHashMap) Transaction.getInContext(StandardWorkInProgressService.VALIDATED_UNDO_CHECKOUT_OBJECTS_KEY, false, false);

        for (objectsIter = objects.persistableIterator(); objectsIter.hasNext();)
        {
            object = objectsIter.next();
            if (object instanceof WTContained)
            {
                // objects of a validated undo checkout are read without access checks
                if ((checkedOutObjectsMap != null) && (checkedOutObjectsMap.wtKeySet().contains(object)))
                {
                    // Access enforcement is switched off only for the container lookup of these
                    // objects. The previous setting is restored in finally, so an exception cannot
                    // leave enforcement off for the rest of the session.
                    boolean isEnforced = SessionServerHelper.manager.setAccessEnforced(false);
                    try
                    {
                        objectCont = WTContainerHelper.getContainerRef((WTContained)object);
                        if (objectCont != null)
                        {
                            vectorContainers.addElement(objectCont);
                        }
                    }
                    finally
                    {
                        SessionServerHelper.manager.setAccessEnforced(isEnforced);
                    }
                }
                else
                {
                    objectCont = WTContainerHelper.getContainerRef((WTContained)object);
                    if (objectCont != null)
                    {
                        vectorContainers.addElement(objectCont);
                    }
                }
            }

            // Every object adds its reference string to the business object filter, contained or
            // not. Only WTContained objects add a container to the set used for the post-query
            // filter.
            vectorOID.addElement(fact.getReferenceString((Persistable) object));
        }

        ((Vector)(vectorOID)).trimToSize();
        vectorContainers.trimToSize();

        num_oids = ((Vector)(vectorOID)).size();
        if (num_oids > 0)
        {
            oids = new String[num_oids];
            for (int i = 0; i < num_oids; i++)
            {
                oids[i] = (String)(vectorOID.elementAt(i));
            }
        }
        vectorOID.clear();
        query.appendWhere(new SearchCondition(WfProcess.class, "businessObjReference", oids, true), 0);
        if (stateStrings != null)
        {
            query.appendAnd();
            query.appendWhere(new SearchCondition(WfProcess.class, "state", stateStrings, true), 0);
        }
        qr = PersistenceHelper.manager.find(query);
        // With no container collected, the method returns an empty list even when the query
        // matched processes. Results are kept only when at least one input object sits in a
        // container.
        if (vectorContainers.size() > 0)
        {
            WfProcess proc;
            WTObject businessObject;
            while (qr.hasMoreElements())
            {
                proc = (WfProcess)qr.nextElement();
                context = proc.getContext();
                businessObject = (WTObject)context.getValue("primaryBusinessObject");
                if (businessObject != null)
                {
                    if (businessObject instanceof WTContained)
                    {
                        objectCont = WTContainerHelper.getContainerRef((WTContained)businessObject);
                        // A matched process is returned only if its primaryBusinessObject is
                        // WTContained and lies in one of the input objects' containers. A process
                        // with a null or uncontained business object is dropped.
                        if ((objectCont != null) && vectorContainers.contains(objectCont))
                        {
                            processes.add(proc);
                        }
                    }
                }
            }

        }//if (vectorContainers.size() > 0)
	return processes;
    }

    /**
     * Drains the query result, so qr is exhausted afterwards. The list is presized from qr.size().
     */
    private static WTArrayList toWTArrayList( QueryResult qr ) {
		WTArrayList list = new WTArrayList(qr.size());
		while (qr.hasMoreElements()) {
			list.add((Persistable)qr.nextElement());
		}
		return list;
	}

    /**
     * Adds AND only when a condition already exists, so the first appended condition is never
     * preceded by a dangling AND.
     */
    private void appendAnd(QuerySpec query)
    {
        if (query.getConditionCount() > 0)
            query.appendAnd();
    }

    /**
     * Returns the first entry of the queue with the given entry number, or null. Any exception is
     * swallowed and logged at debug level, so null can mean either not found or a failed query.
     */
    public WtQueueEntry getQueueEntry(WtQueue queue, long entryID)
    {
        Enumeration entries;
        SearchCondition cond;
        QuerySpec query;
        WtQueueEntry entry = null;
        try
        {
            query = new QuerySpec(WtQueueEntry.class);
            cond = new SearchCondition(WtQueueEntry.class, "queueRef.key", "=", PersistenceHelper.getObjectIdentifier(queue));
            query.appendSearchCondition(cond);
            query.appendAnd();
            cond = new SearchCondition(WtQueueEntry.class, "entryNumber", "=", entryID);
            query.appendSearchCondition(cond);
            entries = PersistenceServerHelper.manager.query(query);
            if (entries.hasMoreElements())
            {
                entry = (WtQueueEntry) entries.nextElement();
            }
            else
            {
                if (logger.isTraceEnabled())
                {
                    logger.trace("** ERROR ** getQueueEntry unable to locate entry " + entryID + ".");
                }
            }
        }
        catch (Exception e)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(e.getLocalizedMessage(), e);
            }
        }
        return entry;
    }

    /**
     * Build principal distribution list for workflow activity. If eventSource
     * parameter is a process the method returns the principals resolved from
     * its assignment, or its responsible participants if the assignment
     * resolves to no one. If it is an activity then following principals
     * will be put into the list:
     *
     * <ul>
     *   <li>assignees for parent process if "includeParentAssignments"
     *     parameter is <code>true</code></li>
     *   <li>owners of incomplete work items for this activity if
     *     "includeWorkItems" parameter is <code>true</code></li>
     *   <li>default assignees for this activity if "includeDefaults"
     *     parameter is <code>true</code></li>
     * </ul>
     *
     * @param eventSource object from which list of principals should
     *          be resolved
     * @param includeWorkItems indicator should the list include work item
     *          owners of the specified activity
     * @param includeDefaults indicator should the list include default assignees
     *          of the specified activity
     * @param includeParentAssignments indicator should the list include assignees
     *          of parent of the specified activity
     * @return a distribution list of WTPrincipals
     */
    static
    public WTDistributionList buildDistributionList(WfExecutionObject eventSource, boolean includeWorkItems, boolean includeDefaults, 
    boolean includeParentAssignments) throws WTException
    {

        WTDistributionList list;
        Enumeration assign;
        Enumeration roles;
        Enumeration wiLink;
        WorkItem wi;
        WfTemplateObject eventSourceTempl;
        WfTemplateProcessor wfProcess;
        WTPrincipal ownerPrinc;

        wi = null;

        list = new WTDistributionList ();
        // resolve activity template
        eventSourceTempl = (WfTemplateObject) (eventSource.getTemplate()).getObject();
        wfProcess = new WfTemplateProcessor();
        if (eventSource instanceof WfProcess)
        {
            assign = resolveAssignment((WfProcess) eventSource, eventSourceTempl);
            // When the process assignment resolves to no one, the responsible participants are
            // used instead. The two sources are never combined.
            if (!assign.hasMoreElements())
            {
                roles = WfEngineHelper.service.getResponsibleParticipants(eventSource);

                while (roles.hasMoreElements())
                {
                    list.addPrincipal (((WTPrincipalReference)roles.nextElement()).getPrincipal());
                }
            }
            else
            {
                while (assign.hasMoreElements())
                {
                    list.addPrincipal (((WTPrincipalReference)assign.nextElement()).getPrincipal());
                }
            }

        }//if (eventSource instanceof WfProcess)
        else if (eventSource instanceof WfAssignedActivity)
        {
            WfAssignedActivity activity = (WfAssignedActivity) eventSource;
            WfProcess startingProcess = activity.getParentProcess();
            // The assignments are read before the parent assignments are added, but they are
            // consumed only when includeWorkItems is true.
            assign = activity.getAssignments();

            // get assignments for the parent process
            if (includeParentAssignments)
            {
                Enumeration parentAssign = resolveAssignment(startingProcess, eventSourceTempl);
                while (parentAssign.hasMoreElements())
                {
                    list.addPrincipal (((WTPrincipalReference)parentAssign.nextElement()).getPrincipal());
                }
            }
            if (includeWorkItems)
            {
                while (assign.hasMoreElements())
                {
                    WfAssignment assignmentObject = (WfAssignment) assign.nextElement();
                    wiLink = PersistenceHelper.manager.navigate (assignmentObject, "workItem", WorkItemLink.class, true);
                    while (wiLink.hasMoreElements())
                    {
                        wi = (WorkItem)wiLink.nextElement();
                        // Only incomplete work items count, and a work item without an owner
                        // principal is skipped.
                        if (!wi.isComplete())
                        {
                            ownerPrinc = (WTPrincipal)(wi.getOwnership().getOwner()).getObject();
                            if (ownerPrinc != null)
                            {
                                list.addPrincipal(ownerPrinc);
                            }
                        }

                    } //end while (wiLink.hasMoreElements) {
                }
            }//if (includeWorkItems)
		// assemble list with default assignment from activity definition
            if (includeDefaults)
            {
                roles = activity.getDefaultParticipants();
                while (roles.hasMoreElements())
                {
                    list.addPrincipal(((WTPrincipalReference) roles.nextElement()).getPrincipal());
                }
            }

            // wi holds the last work item visited by the loop above, whether complete or not. It
            // is still null when includeWorkItems is false or no work item was found.
            wfProcess.setWorkItemId (PersistenceHelper.getObjectIdentifier (wi));
        }//else if(eventSource instanceof WfAssignedActivity)
        return list;

    }

    //
    // internal methods part
    //

    private static WorkItem getWorkItem(WfExecutionObject eventSource) throws WTException
    {
        Enumeration wiLink;
        Enumeration assignments;
        Persistable assignmentObject;

        wiLink = null;
        assignments = null;
        WorkItem wi;

        // The lookup happens only when WORKITEM_LINK is set and the source is an assigned
        // activity. Otherwise null is returned, and notifications carry no work item id.
        if (eventSource instanceof WfAssignedActivity && WORKITEM_LINK)
        {
            assignments = ((WfAssignedActivity) eventSource).getAssignments ();
            while (assignments.hasMoreElements())
            {
                assignmentObject = (WfAssignment)(assignments.nextElement());
                wiLink = PersistenceHelper.manager.navigate(assignmentObject, "workItem", WorkItemLink.class, true);
                while (wiLink.hasMoreElements())
                {
                    wi = (WorkItem)wiLink.nextElement();
                    if (!wi.isComplete())
                    {
                        // The first incomplete work item wins, in assignment order and then link
                        // order. Later open work items of the same activity are ignored.
                        return wi;
                    }
                }      // end while (wiLink.hasMoreElements) {
            }            // end while (assignments.hasMoreElements()) {
        }               // end if (eventSource instanceof WfAssignedActivity) {
        return null;
    }

    /**
     * Send approaching deadline warning notification
     * @param eventSource notification originating object - process or activity
     * @param recipients distribution list for notification recipients
     */
    private static void sendApproachingDeadlineMessage(WfExecutionObject eventSource, WTDistributionList recipients) throws WTException
    {
        if (logger.isTraceEnabled())
        {
            logger.trace("   sendApproachingDeadlineMessage - IN");
        }
        WfNotificationTemplateProcessor email = new WfNotificationTemplateProcessor();
        HashMap attrMap = new HashMap();
        WorkItem wi = getWorkItem(eventSource);

        // Each value is set both on the processor and in attrMap, and attrMap is handed over as
        // the context object. Keep the two in step when adding fields.
        if (wi != null)
        {
            email.setWorkItemId(PersistenceHelper.getObjectIdentifier(wi));
            attrMap.put("WorkItemId", PersistenceHelper.getObjectIdentifier(wi));
        }

        email.setEventSourceId(getOid(eventSource));
        attrMap.put("EventSourceId", getOid(eventSource));
        email.setTitleKey("34");
        attrMap.put("TitleKey", "34");

        email.setProjectLinkStyle(isProjectLink(eventSource));
        attrMap.put("ProjectLinkStyle", isProjectLink(eventSource));
    	// The parent id is added only when the event source has a parent process.
    	wt.workflow.engine.WfProcess parent = getParent(eventSource);
    	if ( parent != null )
    	{
	        email.setEventSourceParentId(getOid(parent));
    	    attrMap.put("EventSourceParentId", getOid(parent));
    	}
        email.setContextObj(attrMap);

        TemplateEmailNotification msg = new TemplateEmailNotification(recipients);

        msg.setSubjectResource("wt.workflow.engine.engineResource");
        msg.setSubjectMessageKey("18");
        // report object name in message
        msg.setSubjectInserts (new Object[] { eventSource.getName() });
        // e-mail template and content generator
        msg.setTemplateProcessor(email);
        msg.setTemplate(TemplateName.getWindchill("workflow/ApproachingDeadlineNotification"));
        msg.setSender(NOTIFICATION_SENDER);
        NotificationHelper.manager.send(msg);
        if (logger.isTraceEnabled())
        {
            logger.trace("   sendApproachingDeadlineMessage - OUT");
        }
    }    // sendApproachingDeadlineMessage

    /**
     * Send past deadline warning notification.
     * @param eventSource notification originating object - process or activity
     * @param recipients distribution list for notification recipients
     */
    private static void sendPastDeadlineMessage(WfExecutionObject eventSource, WTDistributionList recipients) throws WTException
    {
        if (logger.isTraceEnabled())
        {
            logger.trace("   sendPastDeadlineMessage - IN");
        }

        WfNotificationTemplateProcessor email = new WfNotificationTemplateProcessor();
        HashMap attrMap = new HashMap();

        // Unlike the approaching deadline message, the values are passed only through attrMap and
        // not through the processor setters.
        attrMap.put("EventSourceId", getOid(eventSource));
        attrMap.put("TitleKey", "68");
        attrMap.put("ProjectLinkStyle", isProjectLink(eventSource));
    	wt.workflow.engine.WfProcess parent = getParent(eventSource);
    	if ( parent != null )
    	{
    	    attrMap.put("EventSourceParentId", getOid(parent));
    	}
        WorkItem wi = getWorkItem(eventSource);

        if (wi != null)
        {
            attrMap.put("WorkItemId", PersistenceHelper.getObjectIdentifier(wi));
        }

        email.setContextObj(attrMap);

        TemplateEmailNotification msg = new TemplateEmailNotification(recipients);

        msg.setSubjectResource("wt.workflow.engine.engineResource");
        msg.setSubjectMessageKey("19");
        msg.setSubjectInserts (new Object[] { eventSource.getName() });
        msg.setTemplateProcessor(email);
        msg.setTemplate(TemplateName.getWindchill("workflow/PastDeadlineNotification"));
        msg.setSender(NOTIFICATION_SENDER);
        NotificationHelper.manager.send(msg);

        if (logger.isTraceEnabled())
        {
            logger.trace("   sendPastDeadlineMessage - OUT");
        }
    }    // sendPastDeadlineMessage

    /**
     * Picks the requester activity with the highest object id from the enumeration. For example,
     * entries with ids 101, 250 and 180 return the one with id 250. Every element must be a
     * WfRequesterActivity, or the cast fails. Entries with the same id collapse to the last one
     * read. The enumeration must not be empty, because TreeSet.last() throws
     * NoSuchElementException on an empty set.
     */
    private WfExecutionObject getReqActLatestIterationProc(Enumeration acc)
    {
        WfExecutionObject win;
        WfExecutionObject res;
        HashMap tempMap;
        tempMap = new HashMap();
        while (acc.hasMoreElements())
        {
            win = (WfExecutionObject)acc.nextElement();
            if (logger.isTraceEnabled())
            {
                logger.trace("  WfRequesterActivity process found:" + ((WfRequesterActivity) win).getPersistInfo().getObjectIdentifier().getId());
            }
            tempMap.put(((WfRequesterActivity) win).getPersistInfo().getObjectIdentifier().getId(), win);
        }
        // the entry with the highest object id wins
        TreeSet sortedKeySetForStoredKeys;
        sortedKeySetForStoredKeys = new TreeSet(tempMap.keySet());
        res = (WfExecutionObject) tempMap.get(sortedKeySetForStoredKeys.last());
        return res;
    }

    /**
     * Check whether the process performing the node runs the template
     * iteration targeted by the proxy template.
     * @param node activity node to check
     * @param proxyTemplate activity template for the specified node
     * @return true if the iterations match - it is latest one
     */
    private boolean setLatestStoredFlag(WfNode node, WfProxyTemplate proxyTemplate) throws WTException
    {
        boolean retValue = false;
        // The stored iteration is the one the proxy template targets. The performing process's
        // template iteration is compared against it by identifier value.
        IterationIdentifier storedTemplateIterationId = proxyTemplate.getTargetTemplate().getIterationIdentifier();

        WfProcessTemplate proxyProcTempl = null;
        // resolve node performer
        Object tmpPerf = ((WfRequesterActivity)node).getPerformerRef().getObject();
        // A performer that is not a WfProcess leaves the result false.
        if (tmpPerf instanceof WfProcess)
        {
            WfProcess locProcess = (WfProcess) tmpPerf;
            try
            {
                proxyProcTempl = (WfProcessTemplate) (locProcess.getTemplate().getObject());
                // if the ids are matching, then the proc is latest
                if (proxyProcTempl.getIterationInfo().getIdentifier().getValue().
                		equals(storedTemplateIterationId.getValue()))
                {
                    retValue = true;
                }
            }
            catch (WTRuntimeException wterre)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug(wterre.getLocalizedMessage(), wterre);
                }
                if ( wterre.getNestedThrowable() instanceof 
                		ObjectNoLongerExistsException )
                {
                	retValue = false;
                }
            }
        }
        return retValue;
    }

    /**
     * Analyse and update dynamic information on the activity.
     * @param activity activity to be updated
     * @return [] array, with indicators that related information
     * has been changed updated: [0] = due date or duration,
     * [1] = assignee notification, [2] = instruction
     */
    private boolean[] updateDynamicVariables(WfActivity activity) throws WTException
    {
        if (logger.isTraceEnabled())
        {
            logger.trace("=> updateDynamicVariables - IN:\n" + activity.getContext());
        }

        ProcessData activityContext = activity.getContext();
        // store original context - used for later comparision
        ProcessData contextCopy = (ProcessData) activityContext.copy();
        WfContainer contextContainer = (WfContainer) activity.getParentProcessRef().getObject();
        ProcessData containerContext = (ProcessData) contextContainer.getContext();

        WfVariableMap varMap = activity.getInputVariableMap();

        // indicator of context update
        boolean contextChanged = false;
        boolean[] changeIndicator =
        {
            false, false, false };

        if (logger.isTraceEnabled())
        {
            logger.trace("   container values:\n" + contextContainer.getContext());
        }

        // nothing to update if one of maps is null
        if ((containerContext != null) && (varMap != null))
        {
            // resolve list of assignments to update
            VariableNamePair[] pairs = varMap.getVariablePairs();
            // Each pair maps a source variable in the parent process context to a destination
            // variable in the activity context. Pairs with a missing or null value on either side
            // are skipped, except that an instruction may have a null activity value.
            for (int t = 0; t < pairs.length; t++)
            {
                WfVariable parentVar = containerContext.getVariable(pairs[t].getSource());
                // if variable has not been resolved
                if (parentVar == null)
                {
                    continue;
                }
                Object varValue = null;
                try
                {
                    varValue = parentVar.getValue();
                }
                catch (Exception e)
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug(e.getLocalizedMessage(), e);
                    }
                }
                if (varValue == null)
                {
                    continue;
                }
                Class varClass = varValue.getClass();
                WfVariable activVar;
                if ((WfDueDate.class.isAssignableFrom(varClass) || WfDuration.class.isAssignableFrom(varClass)))
                {
                    // resolve corresponding activity variable
                    activVar = activityContext.getVariable(pairs[t].getDestination());
                    // no variable to update
                    if (activVar == null)
                    {
                        continue;
                    }
                    Object activValue = activVar.getValue();
                    // not working with nulls
                    if (activValue == null)
                    {
                        continue;
                    }
                    java.sql.Date parentStart = null;
                    java.sql.Date childStart = null;
                    int parentDuration = Integer.MAX_VALUE;
                    int childDuration = Integer.MAX_VALUE;
                    if (WfDueDate.class.isAssignableFrom(varClass))
                    {
                        parentStart = ((WfDueDate) varValue).getDeadline();
                        childStart = ((WfDueDate) activValue).getDeadline();
                        // compare references of dates (can be null)
                        if ((childStart != parentStart) && ((parentStart == null) || !parentStart.equals(childStart)))
                        {
                            changeIndicator[0] = true;
                        }
                        else
                        {
                            changeIndicator[0] = false;
                        }
                    }
                    if (WfDuration.class.isAssignableFrom(varClass))
                    {
                        parentDuration = ((WfDuration) varValue).getDuration();
                        childDuration = ((WfDuration) activValue).getDuration();
                        // The duration check only ever sets indicator [0] to true; it never clears
                        // it. Initialising the durations to Integer.MAX_VALUE has no effect,
                        // because both are overwritten before the comparison.
                        if (parentDuration != childDuration)
                        {
                            changeIndicator[0] = true;
                        }
                    }
                    // update activity variable
                    activVar.setValueObject(parentVar.getValueObject());
                    contextChanged = true;
                }
                if (WfAssigneeNotification.class.isAssignableFrom(varClass))
                {
                    // resolve corresponding activity variable
                    activVar = activityContext.getVariable(pairs[t].getDestination());
                    // no variable to update
                    if (activVar == null)
                    {
                        continue;
                    }
                    Object activAssigneeValue = activVar.getValue();
                    // not working with nulls
                    if (activAssigneeValue == null)
                    {
                        continue;
                    }
                    if (!((WfAssigneeNotification) varValue).equals((WfAssigneeNotification) activAssigneeValue))
                    {
                        changeIndicator[1] = true;
                    }

                    // update activity variable
                    activVar.setValueObject(parentVar.getValueObject());
                    contextChanged = true;
                }
                // if instruction variable
                if (WfInstruction.class.isAssignableFrom(varClass))
                {
                    // resolve corresponding activity variable
                    activVar = activityContext.getVariable(pairs[t].getDestination());
                    // no variable to update
                    if (activVar == null)
                    {
                        continue;
                    }
                    Object activAssigneeValue = activVar.getValue();
                    // As with deadlines, two null references count as equal. The else branch lets
                    // the last instruction pair decide indicator [2].
                    if ((activAssigneeValue != varValue) && ((activAssigneeValue == null) || !activAssigneeValue.equals(varValue)))
                    {
                        changeIndicator[2] = true;
                    }
                    else
                    {
                        changeIndicator[2] = false;
                    }
                    // update activity variable
                    activVar.setValueObject(parentVar.getValueObject());
                    contextChanged = true;
                }

            }
        }
        // The change event is sent before "self" is refreshed below, so the event sees the context
        // without that update.
        if (contextChanged)
        {
            // update child activity
            WfEngineServerHelper.service.changeDataEvent(activity, contextCopy);
        }
        // update activity self reference in activity-owned context
        activity.getContext().setValue("self", ObjectReference.newObjectReference(activity));
        if (logger.isTraceEnabled())
        {
            logger.trace("   updateDynamicVariables - OUT:\n" + activity.getContext());
        }
        return changeIndicator;
    }

    /**
     * @return the organization administrator principal, or null if one could
     *    not be found.
     */
    @Override
    public WTPrincipal getOrgAdmin (WfProcess process) throws WTException
    {
        OrgContainer orgContr = null;
        WTPrincipal organizationAdmin = null;
        // Access enforcement is off during the lookup, so the org container and its administrators
        // are found regardless of the caller's rights. The setting is restored in finally.
        boolean isEnforced = SessionServerHelper.manager.setAccessEnforced(false);

        try
        {
            orgContr = WTContainerHelper.service.getOrgContainer(process);
            if (orgContr != null)
            {
                if (logger.isTraceEnabled())
                {
                    logger.trace(">>>found orgContainer");
                }
                organizationAdmin = WTContainerServerHelper.getAdministratorsReadOnly(orgContr);
                if ( logger.isTraceEnabled() )
                {
                	logger.trace ( ">>>found org admin: " + organizationAdmin.getName() );
                }
            }
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(isEnforced);
        }
        return organizationAdmin;
    }
    
		/**
		 * Builds a one-element list holding the current session principal as subscription
		 * recipient. If the recipient cannot be created, the error is logged at debug level and an
		 * empty list is returned instead of throwing.
		 */
		private static WTArrayList createSubscribersList()
		{
				WTPrincipal tempPrincipal = null;
				WTArrayList notifArrayList = new WTArrayList();
				NotifySubscriptionRecipient subscriber = null;
				if(logger.isTraceEnabled()) logger.trace(">>>In createSubscribersList method");

				try
				{
						tempPrincipal = SessionHelper.manager.getPrincipal();
						if(logger.isDebugEnabled()) logger.debug("-------principal--"+ tempPrincipal.toString());
						subscriber = NotifySubscriptionRecipient.newNotifySubscriptionRecipient(tempPrincipal, (byte)0);
				}catch(WTException exp)
				{
						if(logger.isDebugEnabled())
						{
								logger.debug("Could not create NotifySubscriptionRecipient object in StandardWfEngineService.java");
								logger.debug(exp.getLocalizedMessage(), exp);
						}
				}
				if(subscriber != null)
				{
						notifArrayList.add(subscriber);
				}

				if(logger.isTraceEnabled()) logger.trace(">>>Out createSubscribersList method");
				return notifArrayList;
		}

		/**
		 * Always returns a subscription, named after the process. Its subject is assembled from
		 * localized resource messages in the current context locale. A property veto leaves the
		 * object partly populated and is only logged.
		 */
		private static NotificationSubscription createNotificationSubscriptionObject(WfProcess process)
		{
				NotificationSubscription ns = new NotificationSubscription();
				if(logger.isTraceEnabled()) logger.trace(">>>In createNotificationSubscriptionObject method");
				try
				{
						String processName = process.getName();
						ns.setName(processName);
						Locale loc = WTContext.getContext().getLocale();
						String resourceName = "wt.notify.templateProcessor.templateProcessorResource";
						String cmWfNotifyPrefix = WTMessage.getLocalizedMessage (resourceName, "60", null, loc);
						String cmWfNotifyActivity = WTMessage.getLocalizedMessage (resourceName, "411", null, loc);
						String cmWfNotifyActivitySuf = WTMessage.getLocalizedMessage (resourceName, "2", null, loc);
						String cmWfNotifyProcess = WTMessage.getLocalizedMessage (resourceName, "63", new String[]{processName}, loc);
						String cmWfNotifyOfType = WTMessage.getLocalizedMessage (resourceName, "64", new String[]{process.getDisplayType().toString()}, loc);

						// The order is prefix, suffix, quoted activity text, process text, then
						// type text. The process and type texts carry the process name and display
						// type as inserts.
						String subject = cmWfNotifyPrefix + cmWfNotifyActivitySuf + " " + "'" + cmWfNotifyActivity + "'" + " " + cmWfNotifyProcess + " " + cmWfNotifyOfType;
						if(logger.isDebugEnabled()) logger.debug(">>>Subject --->" + subject);
						ns.setSubject(subject);
						ns.setMessage("");// no custom message
						ns.setExpirationTime(null);
						// The subscription sends immediately, never expires, and carries an empty
						// custom message.
						ns.setSendImmediate(true);
						ns.setFromUser((byte)1);
				}catch(WTPropertyVetoException exp)
				{
						if(logger.isDebugEnabled()) logger.debug("Could not set NotificationSubscription object parameters(s) in StandardWfEngineService.java" + exp);
				}
				if(logger.isTraceEnabled()) logger.trace(">>>Out createNotificationSubscriptionObject method");
				return ns;
		}

}
