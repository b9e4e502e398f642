package wt.workflow.engine;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import org.apache.log4j.Logger;
import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.change2.ChangeHelper2;
import wt.change2.ChangeItemIfc;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.Cabinet;
import wt.folder.CabinetBased;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.folder.FolderNotFoundException;
import wt.inf.container.ClassicContainerNotFoundException;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.org.WTPrincipalReference;
import wt.project.Role;
import wt.query.ClassAttribute;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.team.Team;
import wt.team.TeamManaged;
import wt.team.TeamReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;
import wt.workflow.definer.WfProcessDefinition;

/** Standard implementation of WfEngineServiceSvr and WfEngineService interface. */
public class StandardWfEngineService extends StandardManager implements WfEngineServiceSvr, WfEngineService, Serializable {

    /**
     * @param teamRef the <code>TeamReference</code> being used in some process in the database.
     * @param bContainedObject if true, and the <code>teamReference</code> is being used by a WfContainer, only the
     *        <code>WfContainer</code> will be returned in the final <code>Vector</code>; if false (default), and there is a used reference,
     *        every single occurrence of the reference will be returned in the final vector.
     * @exception WTException if problems occur on methods invoked.
     * @return a Vector containing persistable ObjectReferences of the WfProcess objects which use the TeamReference.
     */
    @Override
    public Vector whereUsed(TeamReference teamRef, boolean bContainedObject) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("=> whereUsed: " + teamRef.getName());
        }
        QueryResult qr = null;

        // first do a query based on the WfProcess.teamId field
        QuerySpec qrySpec = new QuerySpec(WfProcess.class);
        // The first pass matches only processes whose own team is this team. Usage through context
        // variables is found in the second pass below.
        qrySpec.appendWhere(new SearchCondition(WfProcess.class, "teamId.key", "=", StandardWfEngineService.getOid((Team) teamRef.getObject())), 0);
        qr = PersistenceServerHelper.manager.query(qrySpec);
        // create a new Vector for the return from this query
        Vector usedByVector = new Vector();
        while (qr.hasMoreElements()) {
            ObjectReference tmpRef = ObjectReference.newObjectReference((WfProcess) qr.nextElement());
            usedByVector.addElement(tmpRef);
            // exit now if one usage is found.
            if (bContainedObject) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Exit whereUsed: " + teamRef.getName() + ".  Found first occurrence of Engine objects that use this team.");
                }
                return usedByVector;
            }
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Found " + usedByVector.size() + " WfProcess objects with Team used in the TeamReference attribute");
        }

        // ---------------------------------------------------- now do a query based on the Context objects
        // check each WfExecutionObject not yet in the Vector; slow, but implementation should be simple.
        qrySpec = new QuerySpec(WfExecutionObject.class);
        qr = PersistenceServerHelper.manager.query(qrySpec);

        boolean tmpBool = true;
        // loop through each execution object and check to see if any of them have a Team
        // in their contextual properties.
        while (qr.hasMoreElements()) {
            WfExecutionObject wfExecution = (WfExecutionObject) qr.nextElement();
            // create a reference to this object
            ObjectReference execObjRef = ObjectReference.newObjectReference(wfExecution);

            // make sure the Vector doesn't contain this ObjectReference
            if (!(usedByVector.contains(execObjRef))) {
                // attempt to get each field from the context, one by one, and check each one to see
                // if it is a TeamReference and, if it is, whether or not this is the same TeamRef.
                String[] nameArray = wfExecution.getContext().getNames();
                for (int i = 0; i < nameArray.length; i++) {
                    Object prop = null;
                    // Reset for every name, so one context value that cannot be read does not stop
                    // the later names from being checked.
                    tmpBool = true; // set value so that if it's never false it will be true
                    try {
                        prop = wfExecution.getContext().getValue(nameArray[i]);
                    } catch (WTRuntimeException wfre) {
                        // attribute was not able to be retrieved from the context
                        // do not try to cast the prop to a TeamRef to evaluate its equality
                        if (logger.isTraceEnabled()) {
                            logger.trace("   " + wfre.getMessage());
                        }
                        tmpBool = false;
                    }
                    // if val not null and is TeamRef, evaluate it for equality
                    if (tmpBool && (prop instanceof TeamReference)) {
                        // The match compares string forms: the context value's reference against
                        // the team object itself, not reference against reference.
                        if (prop.toString().equals(teamRef.getObject().toString())) {
                            // Forces the inner loop to end after the first matching name, so an
                            // execution object is added at most once.
                            i = nameArray.length; // exit the loop now; prevent multiple matches.
                            usedByVector.addElement(execObjRef);
                            if (bContainedObject) {
                                if (logger.isTraceEnabled()) {
                                    logger.trace("Exit whereUsed: " + teamRef.getName() + ", Found first occurrence of Engine objects that use this team.");
                                }
                                return usedByVector;
                            }
                        }
                    } // end of if prop is a team
                } // end of loop through each contextual item
            } // end of if already found in vector
        } // end of more execution objects

        if (logger.isTraceEnabled()) {
            logger.trace("  whereUsed - OUT: " + teamRef.getName() + ", found " + usedByVector.size() + " uses.");
        }
        return usedByVector;

    } // end WhereUsed()


    /**
     * Method to get the name of the team associated with the passed <code>WfContainer</code>.
     * @param wfc an engine object for which to get the team name.
     * @exception WTException if an exception is encountered by the method.
     * @return - the name of the team associated with the WfContainer object.
     * @see wt.workflow.worklist.WorkItem#getCurrentTeamName()
     */
    @Override
    public String getTeamName(WfContainer wfc) throws WTException {
        // Any container that is not a process is treated as a block, and the name comes from its
        // enclosing process's team.
        WfProcess p = null;
        if (wfc instanceof WfProcess) {
            p = (WfProcess) wfc;
        } else {
            p = (WfProcess) ((WfBlock) wfc).getParentProcess();
        }
        String result = p.getTeamId().getName();
        return result;
    }

    @Override
    public QueryResult getAssociatedProcesses(Persistable bo, WfState state, WTContainerRef context) throws WTException {

        QuerySpec qs = null;
        QueryResult qr = null;
        ReferenceFactory rf = new ReferenceFactory();
        String refString = null;

        // no need to query if the bo is a workflow process
        if (bo instanceof WfExecutionObject) {
            return (new QueryResult());
        }

        refString = rf.getReferenceString(bo);

        if (bo instanceof Workable) {
            // if the object is a working copy, substitute its predecessor
            if (WorkInProgressHelper.isWorkingCopy((Workable) bo) && (bo instanceof Iterated)) {
                Iterated pred = VersionControlHelper.service.predecessorOf((Iterated) bo);
                if (pred != null) {
                    refString = rf.getReferenceString(pred);
                }
            }
        } // end of if Workable

        // query for all workflow processes using this p-b-o
        qs = new QuerySpec(WfProcess.class);
        qs.appendWhere(new SearchCondition(WfProcess.class, "businessObjReference", "=", refString), 0);
        if (state != null) {
            qs.appendAnd();
            qs.appendOpenParen();
            // get the parent's level of state or deeper
            Enumeration enm = state.getSubstates();
            // get the initial property
            WfState wfS = (WfState) enm.nextElement();
            qs.appendWhere(new SearchCondition(WfProcess.class, "state", "=", wfS), 0);
            // OR all the remaining conditions together
            while (enm.hasMoreElements()) {
                qs.appendOr();
                wfS = (WfState) enm.nextElement();
                qs.appendWhere(new SearchCondition(WfProcess.class, "state", "=", wfS), 0);
            }
            qs.appendCloseParen();
        }
        if (context != null) {
            qs.appendAnd();
            // The container filter is ANDed with the business object filter and any state group.
            qs.appendWhere(new SearchCondition(WfProcess.class, "containerReference.key", "=", (ObjectIdentifier) context.getKey()), 0);
        }
        // append the order by
        qs.appendOrderBy(WfProcess.class, "startTime", true);
        qr = PersistenceHelper.manager.find(qs);
        return (qr);
    }

    @Override
    public QueryResult getOverdueProcesses(WTContainerRef context) throws WTException {
        // The time is taken once per call. In SQL a null deadline is never less than now, so
        // processes with no deadline are excluded.
        java.sql.Timestamp now = new java.sql.Timestamp(System.currentTimeMillis());
        // get all processes with a deadline less than now
        QuerySpec qs = new QuerySpec(WfProcess.class);
        qs.appendWhere(new SearchCondition(WfProcess.class, "deadline", "<", now), 0);
        if (context != null) {
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(WfProcess.class, "containerReference.key", "=", (ObjectIdentifier) context.getKey()), 0);
        }
        QueryResult qr = PersistenceHelper.manager.find(qs);
        return qr;
    }

    @Override
    public QueryResult getProcesses(long processId) throws WTException {
        QuerySpec qs = new QuerySpec(WfProcess.class);
        // A processId of 0 adds no condition, so every process is returned.
        if (processId != 0) {
            qs.appendOpenParen();
            qs.appendWhere(new SearchCondition(WfProcess.class, "key", "=", processId), 0);
            qs.appendCloseParen();
        }
        QueryResult qr = PersistenceHelper.manager.find(qs);
        return qr;
    }

    @Override
    public QueryResult getProcesses(WfState state, WTContainerRef context) throws WTException {
        QuerySpec qs = new QuerySpec(WfProcess.class);
        if (state != null) {
            qs.appendOpenParen();
            // get the parent's level of state or deeper
            Enumeration enm = state.getSubstates();
            // get the initial property
            WfState wfS = (WfState) enm.nextElement();
            qs.appendWhere(new SearchCondition(WfProcess.class, "state", "=", wfS), 0);
            // OR all the remaining conditions together
            while (enm.hasMoreElements()) {
                qs.appendOr();
                wfS = (WfState) enm.nextElement();
                qs.appendWhere(new SearchCondition(WfProcess.class, "state", "=", wfS), 0);
            }
            qs.appendCloseParen();
        }
        // AND is needed only when a state group comes before this condition. Without a state, the
        // container condition is the only one and is appended without AND.
        if (state != null && context != null) {
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(WfProcess.class, "containerReference.key", "=", (ObjectIdentifier) context.getKey()), 0);
        }
        if (state == null && context != null) {
            qs.appendWhere(new SearchCondition(WfProcess.class, "containerReference.key", "=", (ObjectIdentifier) context.getKey()), 0);
        }
        QueryResult qr = PersistenceHelper.manager.find(qs);
        return qr;
    }

    @Override
    public Folder getWfFolder(String folderName, WTObject pbo, WTContainerRef context) throws WTException {

        if (logger.isTraceEnabled()) {
            logger.trace("=> Engine.getWfFolder: " + folderName + ", pbo = " + (pbo == null ? "null" : getOid(pbo).toString()) + ", context = " + getOid(context));
        }

        Folder wfFolder = null;
        // The context saved here is restored in the finally block, so the administrator rights set
        // next apply only to the folder lookup and creation, even when an exception is thrown.
        SessionContext gLCtx = SessionContext.newContext();
        try {
            SessionHelper.manager.setAdministrator();

            WTContainer c = (WTContainer)context.getObject();
            Cabinet cab = null;
            String topLevelPath = null;
            AdminDomainRef adRef = null;
            // The pbo's own location is used only when it is cabinet based, domain administered,
            // contained, and in the same container as the requested context. Any other pbo falls
            // through to the container's system cabinet and domain.
            if (pbo != null && pbo instanceof CabinetBased && pbo instanceof DomainAdministered && pbo instanceof WTContained && 
                    context.equals(((WTContained) pbo).getContainerReference())) {
                if (isPrimaryBusinessObject(pbo)) {
                    // with domain based workflow, use the pbo's folder and domain
                    if (DOMAIN_BASED_WORKFLOW) {
                        WTObject restoredPbo = (WTObject) PersistenceServerHelper.manager.restore(pbo);
                        adRef = ((DomainAdministered) restoredPbo).getDomainRef();
                        // For change items, the change service supplies the folder. Only its path
                        // is used, because wfFolder is replaced by the lookup below.
                        if (restoredPbo instanceof ChangeItemIfc) {
                            Folder relevantFolder = ChangeHelper2.service.getRelevantFolder((ChangeItemIfc) restoredPbo);
                            wfFolder = relevantFolder;
                            topLevelPath = relevantFolder.getFolderPath();
                        } else {
                            topLevelPath = ((CabinetBased) restoredPbo).getLocation();
                        }
                    } else {
                        cab = c.getSystemCabinet();
                        topLevelPath = cab.getFolderPath();
                        adRef = c.getSystemDomainReference();
                    }
                } else {
                    cab = c.getSystemCabinet();
                    topLevelPath = cab.getFolderPath();
                    adRef = c.getSystemDomainReference();
                    
                    // A non-primary pbo that is itself a process is placed relative to the parent
                    // process's location, not at the system cabinet root. Its domain stays the
                    // system domain set above.
                    if (pbo instanceof WfProcess) {
                        CabinetBased cb = (CabinetBased) pbo;
                        // a process is placed relative to the location of the parent process
                        topLevelPath = trimToProcessParentPath(cb.getLocation());
                    }
                }
            } else {  // other pbos are stored in the system cabinet
                cab = c.getSystemCabinet();
                topLevelPath = cab.getFolderPath();
                adRef = c.getSystemDomainReference();
            }

            // folderPath is the top-level path followed by the requested folder name
            String folderPath = topLevelPath + folderName;
            if (logger.isTraceEnabled()) {
                logger.trace("   wf folder path = " + folderPath);
            }
            try {
                wfFolder = FolderHelper.service.getFolder(folderPath, context);
            } catch (FolderNotFoundException fnf) {
                if (logger.isTraceEnabled()) {
                    logger.trace("   " + folderPath + " not found");
                }
                // Reached only when the full path is missing. Each prefix is looked up and created
                // if absent, so "/Default/Workflows/Change" checks "/Default", then
                // "/Default/Workflows", then "/Default/Workflows/Change". StringTokenizer drops
                // empty tokens, so repeated slashes collapse. Folders created here take the domain
                // chosen above.
                StringTokenizer wfFolderPath = new StringTokenizer(folderPath, "/");
                String fName = "";
                // form the path by stepwise building onto the subfolderPath, creating missing folders
                while (wfFolderPath.hasMoreElements()) {
                    fName = fName + "/" + wfFolderPath.nextToken();
                    if (logger.isTraceEnabled()) {
                        logger.trace("   folder path = " + fName);
                    }
                    try {
                        wfFolder = FolderHelper.service.getFolder(fName, context);
                    } catch (FolderNotFoundException fnf2) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(fnf2.getLocalizedMessage(), fnf2);
                        }
                        // A missing prefix is created in the chosen domain. Since the loop ends on
                        // the full path, wfFolder ends up as the deepest folder.
                        wfFolder = FolderHelper.service.createSubFolder(fName, adRef, context);
                    }
                }
            }
        } finally {
            SessionContext.setContext(gLCtx);
        }

        if (logger.isTraceEnabled()) {
            logger.trace("   getWfFolder - OUT: " + wfFolder.getFolderPath());
        }
        return wfFolder;
    }

    @Override
    public Folder getWfFolder(String folderName) throws WTException {
        // With no pbo, the folder is always resolved under the default container's system cabinet
        // and domain.
        return getWfFolder(folderName, null, getDefaultContainer());
    }

    /**
     * Creates WfProcess objects based upon persistable objects (pbo's). A map of (persistable/definition) object pairs must be supplied from which the
     * appropriate processes can be created and subsequently linked to the persistable objects. The name of each process instance must be supplied in the
     * objToWfNameMap. Processes generated will receive a priority based upon the priority value passed into this method.
     * @param objToWfDefMap a <code>WTValuedHashMap</code> consisting of keys equal to the persistable objects with values equal to their associated WfProcessDefinition
     *        objects.
     * @param objToWfNameMap a <code>WTKeyedHashMap</code> keyed by the persistable objects with associated process names (the desired name of each potential
     *        workflow process) as the values.
     * @param objects a <code>WTCollection</code> of the persistable objects desired for association with newly created WfProcesses.
     * @param copyTeam a <code>boolean</code> flag that controls whether or not the newly created WfProcesses are initialized with the same team template, if any, as the
     *        persistable objects they are created against.
     * @param processPriority a <code>long</code> value that represents the priority of the newly created processes.
     * @return a <code>WTValuedMap</code> ; keys are persistable objects used to create the new processes that were created and saved. The values are the
     *         <code>WfProcess</code> objects linked to the persistable objects.
     * @exception WTException if any nested methods throw it or if any exceptions are encountered during processing.
     * @see #createProcesses( WTValuedMap, WTKeyedMap, WTCollection, boolean, long, WTContainerRef )
     */

    @Override
    public WTValuedMap createProcesses(WTValuedMap objToWfDefMap, WTKeyedMap objToWfNameMap, WTCollection objects, boolean copyTeam, long processPriority)
            throws WTException {

        // A null context makes each process use its object's container, or the exchange container
        // for objects that are not contained.
        return createProcesses(objToWfDefMap, objToWfNameMap, objects, copyTeam, processPriority, null);
    } // end of createProcesses()


    /**
     * Creates WfProcess objects based upon persistable objects (pbo's). A map of (persistable/definition) object pairs must be supplied from which the
     * appropriate processes can be created and subsequently linked to the persistable objects. The name of each process instance must be supplied in the
     * objToWfNameMap. Processes generated will receive a priority based upon the priority value passed into this method.
     * @param objToWfDefMap a <code>WTValuedHashMap</code> consisting of keys equal to the persistable objects with values equal to their associated WfProcessDefinition
     *        objects.
     * @param objToWfNameMap a <code>WTKeyedHashMap</code> keyed by the persistable objects with associated process names (the desired name of each potential
     *        workflow process) as the values.
     * @param objects a <code>WTCollection</code> of the persistable objects desired for association with newly created WfProcesses.
     * @param copyTeam a <code>boolean</code> flag that controls whether or not the newly created WfProcesses are initialized with the same team template, if any, as the
     *        persistable objects they are created against.
     * @param processPriority a <code>long</code> value that represents the priority of the newly created processes.
     * @param wfContext a <code>WTContainerRef</code> that specifies the container context in which the processes will be created; if null, the container
     *        of each persistable object is used, or the exchange container for objects that are not contained.
     * @return a <code>WTValuedMap</code> ; keys are persistable objects used to create the new processes that were created and saved. The values are the
     *         <code>WfProcess</code> objects linked to the persistable objects.
     * @exception WTException if any nested methods throw it or if any exceptions are encountered during processing.
     * @see #createProcesses( WTValuedMap, WTKeyedMap, WTCollection, boolean, long )
     */
    @Override
    public WTValuedMap createProcesses(WTValuedMap objToWfDefMap, WTKeyedMap objToWfNameMap, WTCollection objects, boolean copyTeam, long processPriority,
            WTContainerRef wfContext) throws WTException {

        if (logger.isTraceEnabled()) {
            logger.trace("=> Engine.createProcesses - IN:  objToWfDefMap.size = " + objToWfDefMap.size() + ", objToWfNameMap.size = " + objToWfNameMap.size()
                    + ", collection.size = " + objects.size());
        }

        // create a Map to store the process associated
        WTValuedHashMap pboToProcMap = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(objToWfDefMap.size()));

        // Map contains persistables as keys and processes as values
        Iterator objIter = objects.persistableIterator();
        try {
            while (objIter.hasNext()) {
                WTObject obj = (WTObject) objIter.next();

                // get the definition to use for the object
                WfProcessDefinition def = (WfProcessDefinition) objToWfDefMap.getPersistable(obj);
                // Objects with no definition get no process and do not appear in the returned map.
                if (def != null) {
                    // create a new process, using the supplied container if provided,
                    // otherwise the container of the object.
                    WTContainerRef destReference = null;
                    // Container precedence: the supplied context first, then the object's own
                    // container, then the exchange container, and finally the default container if
                    // no exchange container exists.
                    if (wfContext != null) {
                        destReference = wfContext;
                    }
                    // if no wfContext supplied, use the container of the object
                    else if (obj instanceof WTContained) {
                        destReference = ((WTContained) obj).getContainerReference();
                    }
                    // else use the exchange container
                    else {
                        try {
                            System.out.println("In StandardWfEngineService.createProcesses for getExchangeRef");
                            destReference = WTContainerHelper.service.getExchangeRef();
                        } catch (wt.inf.container.ClassicContainerNotFoundException e) {
                            destReference = getDefaultContainer(); // also throws WTException
                            if (logger.isDebugEnabled()) {
                                logger.debug(e.getLocalizedMessage(), e);
                            }
                        }
                    }
                    WfProcess process = createProcessInstance(def.getProcessTemplate(), obj, destReference, false);
                    // set the name supplied in the map as the name of the process
                    String processName = (String) objToWfNameMap.get(obj);
                    process.setName(processName);

                    // if we want the team initialized, do so here
                    if (copyTeam) {
                        // The team template is copied only from team-managed objects; for other
                        // objects copyTeam has no effect.
                        if (obj instanceof TeamManaged) {
                            TeamManaged tM = (TeamManaged) obj;
                            process.setTeamTemplateId(tM.getTeamTemplateId());
                        }
                    }
                    WfEngineServerHelper.service.setPrimaryBusinessObject(process, obj, false);
                    // need to set the established priority to the process
                    process.setPriority(processPriority);

                    // add the object to the map with its persistable
                    pboToProcMap.put(obj, process);
                }
            }

        } // end of try
        // catch all the vetoable exceptions
        catch (WTPropertyVetoException wpe) {
            // log exception at debug level
            if (logger.isDebugEnabled()) {
                logger.debug(wpe.getLocalizedMessage(), wpe);
            }
            // now throw the WTException
            throw new WTException(wpe);
        }

        // All processes are saved together only after every one has been built and linked to its
        // object.
        saveProcesses((WTCollection) pboToProcMap.values());

        if (logger.isTraceEnabled()) {
            logger.trace("=> Engine.createProcesses - OUT:  pboToProcessMap.size = " + pboToProcMap.size());
        }
        return pboToProcMap;
    }


    /**
     * Starts the processes.
     * @param processes list of objects which implement WfProcess.
     * @see wt.workflow.engine.WfProcess
     */
    @Override
    public WTCollection startProcesses(WTCollection processes) throws WTException {

        if (logger.isTraceEnabled()) {
            logger.trace("=> Engine.startProcesses - IN: " + processes.size() + " processes");
        }

        // queue the processes for startup
        queueStateChange(processes, WfTransition.START, false, true);

        if (logger.isTraceEnabled()) {
            logger.trace("  Engine.startProcesses - OUT");
        }
        return processes;
    }

    /**
     * Provides a list of WfAssignmentEventAudit objects matching optional passed criteria. If no criteria is passed, all WfAssignmentEventAudit objects will be
     * returned. If optional criteria is passed (or is not null), the list of WfAssignmentEventAudit objects returned will be those objects matching criteria.
     * @param process a WfProcess with unique, persistent key.
     * @param role the role to match.
     * @param newAssignee whose key will match WfAssignmentEventAudit object's new assignee
     * @param oldAssignee whose key will match WfAssignmentEventAudit object's old assignee
     * @param workReference a standard objectReference who's business object (bo) is associated with WfAssignmentEventAudit objects.
     * @exception wt.util.WTException if any problem occurs with queries.
     * @return WTCollection of persistent WfAssignmentEventAudit objects matching optional passed criteria.
     */
    @Override
    public WTCollection getAssignmentEvents(WfProcess process, Role role, WTPrincipalReference newAssignee, WTPrincipalReference oldAssignee,
            WTReference workReference) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("=> getAssignmentEvents: " + (process == null ? "null" : process.getName()) + ", role = " + role + "\n"
                    + "      new assignee = " + newAssignee + ", old assignee = " + oldAssignee + ", bus object = " + workReference);
        }

        QuerySpec qs = new QuerySpec();
        int AASPEC = qs.appendClassList(WfAssignmentEventAudit.class, true);
        int WPSPEC = qs.appendClassList(WfProcess.class, false);
        // Audit rows are joined to their process through processKey. Only the audit class is
        // selectable, so the result holds audit objects only.
        qs.appendWhere(new SearchCondition(WfAssignmentEventAudit.class, "processKey", WfProcess.class, "key"), AASPEC, WPSPEC);

        // process the optional criteria here.
        if (process != null) {
            qs.appendAnd();
            // Every optional criterion is ANDed onto the join. With all criteria null, every
            // assignment audit that has a process is returned.
            qs.appendWhere(
                    new wt.query.SearchCondition(WfProcess.class, "thePersistInfo.theObjectIdentifier.id", "=", StandardWfEngineService.getId(process)),
                    WPSPEC);
        }
        if (role != null) {
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(WfAssignmentEventAudit.class, "role", "=", role), AASPEC);
        }
        if (newAssignee != null) {
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(WfAssignmentEventAudit.class, "newAssigneeRef.key", "=", (ObjectIdentifier) newAssignee.getKey()),
                    AASPEC);
        }
        if (oldAssignee != null) {
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(WfAssignmentEventAudit.class, "oldAssigneeRef.key", "=", (ObjectIdentifier) oldAssignee.getKey()),
                    AASPEC);
        }
        if (workReference != null) {
            qs.appendAnd();
            ReferenceFactory rf = new ReferenceFactory();
            String objRefStr = rf.getReferenceString(workReference);
            // The business object filter applies to the joined process, not to the audit row.
            qs.appendWhere(new SearchCondition(WfProcess.class, "businessObjReference", "=", objRefStr), WPSPEC);
        }

        // set the order by AND removal of duplicates
        try {
            ClassAttribute orderbyAttr = new ClassAttribute(WfAssignmentEventAudit.class, "thePersistInfo.theObjectIdentifier.id");
            qs.appendOrderBy(new OrderBy(orderbyAttr, false), new int[] { AASPEC });
            qs.setQuerySet(false);
        } catch (wt.util.WTPropertyVetoException wpe) {
            // log exception at debug level
            if (logger.isDebugEnabled()) {
                logger.debug(wpe.getLocalizedMessage(), wpe);
            }
            // now throw the WTException
            throw new WTException(wpe);
        }

        QueryResult qr = PersistenceHelper.manager.find(qs);

        if (logger.isTraceEnabled()) {
            logger.trace("   getAssignmentEvents - OUT: " + qr.size());
        }
        // return the collection
        return (StandardWfEngineService.toWTArrayList(qr));
    }


    /**
     * Provides a list of WfVotingEventAudit objects matching optional passed criteria. If no criteria is passed, all WfVotingEventAudit objects will be returned.
     * If optional criteria is passed (or is not null), the list of WfVotingEventAudit objects returned will be those objects matching criteria.
     * @param process a WfProcess with unique, persistent key.
     * @param role the role to match.
     * @param user whose key will match WfVotingEventAudit object's 'assignee' <code>WTPrincipalReference</code>.
     * @param workRef a standard objectReference who's business object (bo) is associated with WfVotingEventAudit objects.
     * @exception wt.util.WTException if any problem occurs with queries.
     * @return WTCollection of persistent WfVotingEventAudit objects matching optional passed criteria.
     */
    @Override
    public WTCollection getVotingEvents(WfProcess process, Role role, WTPrincipalReference user, WTReference workRef) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("=> getVotingEvents: " + (process == null ? "null" : process.getName()) + ", role = " + role + "\n" + "      user = " + user + ", bus object = "
                    + workRef);
        }


        // setup the query
        QuerySpec qs = new QuerySpec();
        int VESPEC = qs.appendClassList(WfVotingEventAudit.class, true);
        int WPSPEC = qs.appendClassList(WfProcess.class, false);
        try {
            // Limits the query to the voting audit class itself, leaving out subclasses. A veto
            // here is only logged and the query proceeds, unlike a veto from setQuerySet.
            qs.setDescendantQuery(false);
        } catch (wt.util.WTPropertyVetoException wpe) {
            // log exception at debug level
            if (logger.isDebugEnabled()) {
                logger.debug(wpe.getLocalizedMessage(), wpe);
            }
        }
        // Voting audits are joined to their process through processKey, and only the audit class
        // is selectable.
        qs.appendWhere(new SearchCondition(WfVotingEventAudit.class, "processKey", WfProcess.class, "key"), VESPEC, WPSPEC);

        // process the optional criteria here.
        if (process != null) {
            qs.appendAnd();
            qs.appendWhere(
                    new wt.query.SearchCondition(WfProcess.class, "thePersistInfo.theObjectIdentifier.id", "=", StandardWfEngineService.getId(process)),
                    WPSPEC);
        }
        if (role != null) {
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(WfVotingEventAudit.class, "role", "=", role), VESPEC);

        }
        if (user != null) {
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(WfVotingEventAudit.class, "assigneeRef.key", "=", (ObjectIdentifier) user.getKey()), VESPEC);
        }
        if (workRef != null) {
            qs.appendAnd();
            ReferenceFactory rf = new ReferenceFactory();
            String objRefStr = rf.getReferenceString(workRef);
            qs.appendWhere(new SearchCondition(WfProcess.class, "businessObjReference", "=", objRefStr), WPSPEC);
        }
        try {
            qs.setQuerySet(false);
        } catch (wt.util.WTPropertyVetoException wpe) {
            // log exception at debug level
            if (logger.isDebugEnabled()) {
                logger.debug(wpe.getLocalizedMessage(), wpe);
            }
            // now throw the WTException
            throw new WTException(wpe);
        }

        // order by modification time
        qs.appendOrderBy(WfVotingEventAudit.class, "thePersistInfo.modifyStamp", true);
        QueryResult qr = PersistenceHelper.manager.find(qs);

        if (logger.isTraceEnabled()) {
            logger.trace("   getVotingEvents - OUT: " + qr.size());
        }
        return (StandardWfEngineService.toWTArrayList(qr));
    }


    /**
     * Retrieves DataEventAudit objects (in a WTCollection) for the passed execution object, matching optional parameter criteria. If optional criteria
     * is passed (i.e. param is not null), the list of DataEventAudit objects returned will be those objects matching criteria.
     * @param execObj execution object (WfProcess or WfActivity) for which to search audit events; must not be null, else a WTRuntimeException will be thrown.
     * @param role the role to match.
     * @param user whose key will match DataEventAudit.
     * @param workRef a standard objectReference who's business object (bo) is associated with DataEventAudit objects.
     * @exception wt.util.WTException if any problem occurs with queries.
     * @exception wt.util.WTRuntimeException if execution object argument is null
     * @return collection of persistent objects matching optional passed criteria; empty if no data events are found.
     */
    @Override
    public WTCollection getDataEvents(WfExecutionObject execObj, Role role, WTPrincipalReference user, WTReference workRef) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("=> getDataEvents: " + (execObj == null ? "null" : execObj.getName()) + ", role = " + role + "\n" + "      user = " + user + ", bus object = "
                    + workRef);
        }

        // Checked after the trace so that tracing can still report a null argument. Without an
        // execution object there is no key to join on.
        if (execObj == null) {
            throw new WTRuntimeException("Execution object can't be null");
        }
        // setup the query
        QuerySpec qs = new QuerySpec();
        int DESPEC = qs.appendClassList(WfDataEventAudit.class, true);
        int EOSPEC = 0;

        // A process joins through processKey; any other execution object is joined as an activity
        // through activityKey.
        if (execObj instanceof WfProcess) {
            EOSPEC = qs.appendClassList(WfProcess.class, false);
            qs.appendWhere(new SearchCondition(WfDataEventAudit.class, "processKey", WfProcess.class, "key"), DESPEC, EOSPEC);
        } else {
            EOSPEC = qs.appendClassList(WfActivity.class, false);
            qs.appendWhere(new SearchCondition(WfDataEventAudit.class, "activityKey", WfActivity.class, "key"), DESPEC, EOSPEC);
        }

        // the passed execObj is non-null, so this should always be true
        qs.appendAnd();
        // The id condition is placed on the execution object entry at EOSPEC, whichever class was
        // joined there.
        qs.appendWhere(
                new wt.query.SearchCondition(WfExecutionObject.class, "thePersistInfo.theObjectIdentifier.id", "=", StandardWfEngineService.getId(execObj)),
                EOSPEC);

        // process the optional criteria here.
        if (role != null) {
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(WfDataEventAudit.class, "role", "=", role), DESPEC);

        }
        // The user is matched against the audit's userRef key.
        if (user != null) {
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(WfDataEventAudit.class, "userRef.key", "=", (ObjectIdentifier) user.getKey()), DESPEC);
        }
        if (workRef != null) {
            qs.appendAnd();
            ReferenceFactory rf = new ReferenceFactory();
            String objRefStr = rf.getReferenceString(workRef);
            qs.appendWhere(new SearchCondition(WfProcess.class, "businessObjReference", "=", objRefStr), EOSPEC);
        }
        try {
            qs.setQuerySet(false);
        } catch (wt.util.WTPropertyVetoException wpe) {
            // log exception at debug level
            if (logger.isDebugEnabled()) {
                logger.debug(wpe.getLocalizedMessage(), wpe);
            }
            // now throw the WTException
            throw new WTException(wpe);
        }

        QueryResult qr = PersistenceHelper.manager.find(qs);

        if (logger.isTraceEnabled()) {
            logger.trace("   getDataEvents - OUT: " + qr.size());
        }
        return (StandardWfEngineService.toWTArrayList(qr));
    }

    private static final Logger logger = LogR.getLogger("wt.workflow.engine");

    /**
     * Decides whether a primary business object's workflow folder and domain follow the object's
     * own location, or the container's system cabinet and domain.
     */
    private static final boolean DOMAIN_BASED_WORKFLOW;

}
