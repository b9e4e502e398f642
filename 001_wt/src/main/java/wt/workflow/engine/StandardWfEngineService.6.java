package wt.workflow.engine;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import org.apache.log4j.Logger;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.notify.NotificationHelper;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.project.Project;
import wt.project.Role;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.team.Team;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.Versioned;
import wt.workflow.definer.WfAssignedActivityTemplate;
import wt.workflow.definer.WfBlockTemplate;
import wt.workflow.definer.WfConnectorTemplate;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.definer.WfTemplateObjectType;
import wt.workflow.definer.WfVariableInfo;
import wt.workflow.work.WfAssignedActivity;
import wt.workflow.worklist.AdHocActivityInfo;

/**
 * Server-side workflow engine service. It queries processes, activities, connectors and audit
 * history, and builds and starts ad hoc processes.
 */
public class StandardWfEngineService extends StandardManager implements WfEngineServiceSvr, WfEngineService, Serializable {
    private static final Logger logger = LogR.getLogger("wt.workflow.engine");
    /**
     * A fresh Object serves as the MethodContext key, so only code holding this field can read or
     * clear the ignore-delete entry.
     */
    private static final Object IGNORE_DELETE_KEY = new Object();

	/**
	 * Create a new AdHoc process. The process will be created in a new
	 * WfBlockTemplate.
	 * @param activity the activity
	 * @param infos      a hashtable of AdHocActivityInfo objects containing
	 * the definitions of the various activities to be part of the process
	 */
	@Override
	public void
	newstartAdHocProcess( WfAdHocActivity activity,
		                  Hashtable<Integer, AdHocActivityInfo> infos) throws WTException {

		Enumeration  enum1                        = infos.elements();

		// An empty table returns at once. No block template is saved and no process is started.
		if (!enum1.hasMoreElements()) {
			new WTMessage("wt.workflow.engine.engineResource", "109", null);
			return;
		}
		AdHocActivityInfo   info                        = null;
		AdHocActivityInfo   predecessorInfo             = null;
		WfBlockTemplate     blockTemplate               = null;
		WfConnectorTemplate setUpConnectorTemplate      = null;
		WfConnectorTemplate setDownConnectorTemplate    = null;
		WfConnectorTemplate targetConnectorTemplate     = null;

		
		WTContainerRef containerRef = null;
		if(activity instanceof WTContained)
		{
			containerRef = ((WTContained)activity).getContainerReference();
		}
		
		// If the activity is not WTContained, or has no container, the template is placed in the
		// exchange container.
		if(containerRef == null)
		{
			System.out.println("In StandardWfEngineService.newstartAdHocProcess for getExchangeRef");
			containerRef = WTContainerHelper.service.getExchangeRef();
		}
		
		WfBlockTemplate newTemplate = WfBlockTemplate.newWfBlockTemplate(containerRef);
		newTemplate.setName(activity.getName() + "Block");
		// Saving the block template and its START and END connectors runs as the administrator.
		// The caller's principal is put back in the finally block, even when a save fails. The
		// linking pass below runs as the caller again.
		WTPrincipal saveUserPrincipal = SessionContext.setEffectivePrincipal(SessionHelper.manager.getAdministrator());
		try {
				blockTemplate = (WfBlockTemplate) PersistenceHelper.manager.save(newTemplate);
				WfConnectorTemplate template = WfConnectorTemplate.newWfConnectorTemplate(blockTemplate);
				// START uses OR and END uses AND. Every activity without a predecessor array hangs
				// off START, and every terminal activity is joined at END.
				template.setConnectorFunction(WfConnectorFunction.OR);
				template.setConnectorType(WfConnectorType.START);
				setUpConnectorTemplate = (WfConnectorTemplate) PersistenceHelper.manager.save(template);
				WfConnectorTemplate template2 = WfConnectorTemplate.newWfConnectorTemplate(blockTemplate);
				template2.setConnectorFunction(WfConnectorFunction.AND);
				template2.setConnectorType(WfConnectorType.END);
				setDownConnectorTemplate = (WfConnectorTemplate) PersistenceHelper.manager.save(template2);

				while (enum1.hasMoreElements()) {
					info = (AdHocActivityInfo) enum1.nextElement();
					// The linking pass below reads getTemplate() from every info. So each info is
					// saved into the block first, before any link is made, whatever order the
					// table returns them in.
					info.save(blockTemplate);
				}
				
		} catch (WTPropertyVetoException e) {
			if(logger.isDebugEnabled()) logger.debug(e.getLocalizedMessage(), e);
			throw new WTException(e.getLocalizedMessage());
		} finally {
			SessionContext.setEffectivePrincipal(saveUserPrincipal);
		}


		// The first enumeration is used up by the save loop, so a fresh one is needed for linking.
		enum1 = infos.elements();

		while (enum1.hasMoreElements()) {
			info = (AdHocActivityInfo) enum1.nextElement();

			// create links for predecessors
			int[] predecessors;
			// A null predecessor array links the activity from START. A non-null empty array
			// matches neither branch, so the activity gets no incoming link at all.
			if ((predecessors = info.getPredecessors()) != null) {
				if (predecessors.length == 1) {
					if (logger.isTraceEnabled()) logger.trace("Found exactly one predecessor: " + info.getName());
					// Predecessor entries are keys into infos. An id with no entry in the table is
					// skipped without a link or an error.
					predecessorInfo = infos.get(predecessors[0]);
					
					if (predecessorInfo != null) {
						if (logger.isTraceEnabled()) logger.trace(predecessorInfo.getName() + " -> " + info.getName());
						WfDefinerHelper.service.addLinkTemplate(predecessorInfo.getTemplate(), info.getTemplate());
					}
				}
				else if (predecessors.length > 1) {
					if (logger.isTraceEnabled()) logger.trace( "Creating an AND connector for :" + info.getName() + " number of predecessors = " + predecessors.length);
					// With several predecessors, one AND connector is made for this activity
					// alone. For predecessors {1, 2} the links are 1 -> AND, 2 -> AND and AND ->
					// activity.
					WfConnectorTemplate template = WfConnectorTemplate.newWfConnectorTemplate(blockTemplate);
					template.setConnectorFunction(WfConnectorFunction.AND);
					try {
						template.setConnectorType(WfConnectorType.DEFAULT);
					} catch (WTPropertyVetoException e) {
						if(logger.isDebugEnabled()) logger.debug(e.getLocalizedMessage(), e);
						throw new WTException(e.getLocalizedMessage());
					}

					targetConnectorTemplate = (WfConnectorTemplate) PersistenceHelper.manager.save(template);
					for (int i = 0; i < predecessors.length; i++) 
                    { 
						predecessorInfo = infos.get(predecessors[i]);
						
						if (predecessorInfo != null) {
							if (logger.isTraceEnabled()) logger.trace( predecessorInfo.getName() + " AND " + info.getName());
							WfDefinerHelper.service.addLinkTemplate(predecessorInfo.getTemplate(), targetConnectorTemplate);
						}
					}
	
					if (logger.isTraceEnabled()) logger.trace("AND -> " + info.getName());
					WfDefinerHelper.service.addLinkTemplate(targetConnectorTemplate, info.getTemplate());
				}
			} else 
			{
				if (logger.isTraceEnabled()) logger.trace("START -> " + info.getName());
				WfDefinerHelper.service.addLinkTemplate(setUpConnectorTemplate, info.getTemplate());
			}

			// activities that are no one's predecessor are linked to the END connector
			Enumeration enum2 = infos.elements();
			int         check = 1;

			while (enum2.hasMoreElements()) {
				if (((AdHocActivityInfo) enum2.nextElement()).isPredecessor(info.getId())) {
					check = 0;

					break;
				}
			}

			if (check == 1) {
				WfDefinerHelper.service.addLinkTemplate(info.getTemplate(), setDownConnectorTemplate);
			}
		}
		// The process is started only after every connector and link exists in the block template.
		createStartAdHocProcess(activity, blockTemplate);
	}

	/**
	 * Decides if and how an assignment occurred should be published.
	 */
	@Override
	public void changeAssignmentEvent(WfAssignedActivity theActivity,
		                              WTPrincipal thePrincipal,
		                              WTPrincipal delegateParticipant,
		                              Role role,
		                              String borrowDesc,
		                              String ownershipDesc) throws WTException {

		if (logger.isTraceEnabled()) logger.trace("=> changeAssignmentEvent: " + theActivity.getName());

		WfEventAuditType	eventType = WfEventAuditType.ACTIVITY_ASSIGNMENT_CHANGED;
		Timestamp      		timestamp = new Timestamp(System.currentTimeMillis());
		
		// Recording and emitting are checked separately, so one assignment change can create an
		// audit record, dispatch an event, both or neither.
		if (theActivity.getEventConfiguration().isEventRecorded(eventType)) {
			WfEventHelper.createAssignmentEvent(eventType, theActivity, thePrincipal, delegateParticipant, role, borrowDesc, ownershipDesc);
		}
		
		if (theActivity.getEventConfiguration().isEventEmitted(eventType)) {
			WfEngineServiceEvent thisEvent = new WfEngineServiceEvent(this, theActivity, eventType, timestamp, delegateParticipant, null);
			// The event is vetoable. An exception from a listener propagates to the caller after
			// any audit record above has already been created.
			getManagerService().dispatchVetoableEvent(thisEvent, thisEvent.getEventKey());
		}

		if (logger.isTraceEnabled()) logger.trace("   changeAssignmentEvent - OUT: recorded = " + theActivity.getEventConfiguration().isEventRecorded(eventType));
	}


	/**
	 * Start the process.
	 */
	@Override
	public WfProcess startProcess(WfProcess theProcess,
		                          ProcessData theContext,
		                          long sourceTrigger) throws WTException {
		return theProcess.start(theContext, sourceTrigger, false);
	}
    
	
	@Override
	public void setIgnoreDelete(Object context)throws WTException{
		
		// A null context removes the flag from the current MethodContext. Otherwise the context is
		// stored under this class's private key.
		if(context != null)
			MethodContext.getContext().put(IGNORE_DELETE_KEY, context);
		
		else
			MethodContext.getContext().remove(IGNORE_DELETE_KEY);

	}

	@Override
	public Enumeration getProcesses(WfState state) throws WTException{
		// Uses the default container.
		return getProcesses(state, getDefaultContainer());
	}

    
	@Override
	public Enumeration getProcesses(WfProcessTemplate theTemplate,
		                            WfState theState) throws WTException {
		QuerySpec query = new QuerySpec(WfProcess.class);
		SearchCondition sc = null;

		sc = new SearchCondition(WfProcess.class, "template.key", SearchCondition.EQUAL, getOid(theTemplate));

		query.appendWhere(sc, 0);

		if (theState != null) {
			query.appendAnd();
			query.appendOpenParen();

			// The first substate is read without a hasMoreElements check, so theState must have at
			// least one substate. The substates are ORed inside parentheses, then ANDed with the
			// template match.
			Enumeration enum1 = theState.getSubstates();
			WfState       state       = (WfState) enum1.nextElement();
			sc                        = new SearchCondition(WfProcess.class, "state", SearchCondition.EQUAL, state);

			query.appendWhere(sc, 0);

			while (enum1.hasMoreElements()) {
				query.appendOr();

				state = (WfState) enum1.nextElement();
				sc    = new SearchCondition(WfProcess.class, "state", SearchCondition.EQUAL, state);

				query.appendWhere(sc, 0);
			}

			query.appendCloseParen();
		}

		return (Enumeration) PersistenceHelper.manager.find(query);
	}

	@Override
	public Enumeration getProcessSteps(WfContainer theProcess,
                                               WfState theState)
                                        throws WTException
           {
           QuerySpec query = new QuerySpec(WfActivity.class);
           SearchCondition sc   = new SearchCondition(WfActivity.class,
                                                 "parentProcessRef.key",
                                                 SearchCondition.EQUAL,
                                                 getOid(theProcess));

           query.appendWhere(sc, 0);

           if(theState != null)
                    {
                    query.appendAnd();
                    query.appendOpenParen();

                    // The first substate is read unguarded, so theState must have at least one
                    // substate. Activities matching any substate are returned.
                    Enumeration enum1 = theState.getSubstates();
                    WfState state = (WfState)enum1.nextElement();
                    sc = new SearchCondition(WfActivity.class,
                                            "state",
                                            SearchCondition.EQUAL,
                                            state);
                    query.appendWhere(sc, 0);

                    while(enum1.hasMoreElements())
                             {
                             query.appendOr();

                             state = (WfState)enum1.nextElement();
                             sc = new SearchCondition(WfActivity.class,
                                    "state",
                                    SearchCondition.EQUAL,
                                    state);
                             query.appendWhere(sc, 0);
                             }
                    query.appendCloseParen();
                    }

           return (Enumeration)PersistenceHelper.manager.find(query);
           }


	/**
	 * Returns the WfProcesses of a container, filtered by parameters like
	 * <B>template</B>, <B>time</B>, <B>associated business object</B> and
	 * <B>only those processes created by a particular workflow user</B>.
	 *
	 * @param container        the container
	 * @param template         the template
	 * @param strFlag          the state or business object filter
	 * @param pbo              the pbo
	 * @param spDate           the sp date
	 * @param epDate           the ep date
	 * @param strIncludeClosed the name of the creating user
	 * @return the processes
	 * @throws WTException the WT exception
	 */
	@Override
	public QueryResult getProcesses(WTContainerRef container, WfProcessTemplate template, String strFlag, String pbo, Timestamp spDate, Timestamp epDate, String strIncludeClosed) throws WTException {
		if(logger.isTraceEnabled()) logger.trace("=> StandardWfEngineService.getProcesses( WTContainerRef, WfProcessTemplate, String, String, Timestamp, Timestamp ) - IN: ");
		QueryResult queryResult = new QueryResult();
		QuerySpec query = new QuerySpec(WfProcess.class);
		SearchCondition sc = null;
		// With a null container no query runs, and an empty QueryResult is returned whatever the
		// other filters are.
		if(null != container) {
			// Filter by container.

			sc = new SearchCondition(WfProcess.class, "containerReference.key", SearchCondition.EQUAL, (ObjectIdentifier) container.getKey());
			query.appendWhere(sc, 0);
			
			if(null != template) {
				query.appendAnd();

				sc = new SearchCondition(WfProcess.class, "template.key", SearchCondition.EQUAL, getOid(template));

				query.appendWhere(sc, 0);		
			}
			
			// For a Versioned business object, the query also matches the branch form "VR:<class
			// name>:<branch id>". That form, OR the exact reference string, matches processes on
			// any iteration of that branch. If resolving the reference fails, the exception is
			// swallowed and only the exact string is compared.
			if(pbo != null && !(pbo.equals(""))) {
				query.appendAnd();
				String pboLong = pbo;
				query.appendOpenParen();

				try {
					ReferenceFactory rf = new ReferenceFactory();
					WTReference wtReference = rf.getReference(pbo);
					Persistable persistable = wtReference.getObject();
					if (persistable instanceof Versioned) {
						String branchKey = "VR:"+ persistable.getClass().getName();
						String branchPbo = branchKey +":" +((Versioned)persistable).getBranchIdentifier();
						sc = new SearchCondition(WfProcess.class, "businessObjReference", SearchCondition.EQUAL, branchPbo);
						query.appendWhere(sc, 0);
						// The OR must come after the branch condition, so the exact-match
						// condition at the end always closes the parenthesised group.
						query.appendOr();
					}
				}
				catch(Exception e){
				 }
				
				sc = new SearchCondition(WfProcess.class, "businessObjReference", SearchCondition.EQUAL, pboLong);
				query.appendWhere(sc, 0);
				query.appendCloseParen();			
			}
			if(strFlag != null && strFlag.equals("WITHOUT_PBO")) {
				query.appendAnd();

				SearchCondition sc1 = new SearchCondition(
						new ClassAttribute(WfProcess.class,"businessObjReference"),"IS NULL");
				query.appendWhere(sc1, 0);		
			}
			
			// Despite its name, this parameter is a creator's user name. Each WTUser with that
			// name adds a creator condition joined with AND. An empty string applies no creator
			// filter.
			if(null != strIncludeClosed) {
				if(!strIncludeClosed.equals("")) {
					QuerySpec qs = new QuerySpec(WTUser.class);
					sc = new SearchCondition(WTUser.class, WTUser.NAME,SearchCondition.EQUAL,strIncludeClosed);

					qs.appendWhere(sc, 0);		

					QueryResult qr = (QueryResult)PersistenceHelper.manager.find(qs);

					while(qr.hasMoreElements()) {
						Persistable user = (Persistable) qr.nextElement();
						query.appendAnd();
						query.appendOpenParen();			

						sc = new SearchCondition(WfProcess.class, "creator.key", "IN",getOid(user));
						query.appendWhere(sc, 0);		
						query.appendCloseParen();			

					} //while ends
				} //if Not null  ends
			}//if strIncludeClosed != null ends
			
			
			if(strFlag != null && strFlag.equals("INVALID_PBO")) {
				query.appendAnd();

				SearchCondition sc1 = new SearchCondition(
						new ClassAttribute(WfProcess.class,"businessObjReference"),"IS NOT NULL");
				query.appendWhere(sc1, 0);		
			}

			// State filter
			if(strFlag != null && !strFlag.equals("ALL") && !strFlag.equals("OVERDUE") && !strFlag.equals("INVALID_PBO") && !strFlag.equals("WITHOUT_PBO") && !strFlag.equals("PROC_ACTIVITY_OVERDUE") && !strFlag.equals("PROC_WORKITEM_ORPHANED")) {

				query.appendAnd();
				query.appendOpenParen();			

				WfState state = null;

				// STALLED selects the same four open states as OPEN_RUNNING.
				if(strFlag.equals("OPEN_RUNNING") ||
						strFlag.equals("STALLED") ) {
					sc = new SearchCondition(WfProcess.class, "state", SearchCondition.EQUAL, WfState.OPEN_RUNNING);
					query.appendWhere(sc, 0);
					query.appendOr();

					sc = new SearchCondition(WfProcess.class, "state", SearchCondition.EQUAL, WfState.OPEN_NOT_RUNNING);
					query.appendWhere(sc,0);
					query.appendOr();

					sc = new SearchCondition(WfProcess.class, "state", SearchCondition.EQUAL, WfState.OPEN_NOT_RUNNING_NOT_STARTED);
					query.appendWhere(sc,0);
					query.appendOr();

					sc = new SearchCondition(WfProcess.class, "state", SearchCondition.EQUAL, WfState.OPEN);
					query.appendWhere(sc,0);

				} else if(strFlag.equals("SUSPENDED")) {
					sc = new SearchCondition(WfProcess.class, "state", SearchCondition.EQUAL, WfState.OPEN_NOT_RUNNING_SUSPENDED);
					query.appendWhere(sc, 0);
					query.appendOr();

					sc = new SearchCondition(WfProcess.class, "state", SearchCondition.EQUAL, WfState.OPEN_NOT_RUNNING_SUSPENDED_DISABLED);
					query.appendWhere(sc,0);
					query.appendOr();

					sc = new SearchCondition(WfProcess.class, "state", SearchCondition.EQUAL, WfState.OPEN_NOT_RUNNING_SUSPENDED_INTERMITTED);
					query.appendWhere(sc,0);
				}
				else if(strFlag.equals("ABORTED")) {
					sc = new SearchCondition(WfProcess.class, "state", SearchCondition.EQUAL, WfState.CLOSED_ABORTED);
					query.appendWhere(sc,0);
				}
				else if(strFlag.equals("CLOSED_EXECUTED")) {
					sc = new SearchCondition(WfProcess.class, "state", SearchCondition.EQUAL, WfState.CLOSED);
					query.appendWhere(sc, 0);
					query.appendOr();

					sc = new SearchCondition(WfProcess.class, "state", SearchCondition.EQUAL, WfState.CLOSED_COMPLETED);
					query.appendWhere(sc, 0);
					query.appendOr();

					sc = new SearchCondition(WfProcess.class, "state", SearchCondition.EQUAL, WfState.CLOSED_COMPLETED_EXECUTED);
					query.appendWhere(sc, 0);
					query.appendOr();

					sc = new SearchCondition(WfProcess.class, "state", SearchCondition.EQUAL, WfState.CLOSED_COMPLETED_NOT_EXECUTED);
					query.appendWhere(sc, 0);
				}
				else if(strFlag.equals("CLOSED_TERMINATED")) {
					sc = new SearchCondition(WfProcess.class, "state", SearchCondition.EQUAL, WfState.CLOSED_TERMINATED);
					query.appendWhere(sc, 0);
				}

				query.appendCloseParen();			
			}

			// Processes whose deadline is at or before the current moment count as overdue. The
			// Date to sql.Date to Timestamp chain keeps the same millisecond value.
			if(strFlag != null && strFlag.equals("OVERDUE")) {
				query.appendAnd();

				java.util.Date dt = new java.util.Date();
				java.sql.Date now = new java.sql.Date( dt.getTime() );
				java.sql.Timestamp timestamp = new java.sql.Timestamp( now.getTime() );
				sc =
					new SearchCondition(WfProcess.class, WfProcess.DEADLINE, SearchCondition.LESS_THAN_OR_EQUAL, timestamp);
				query.appendWhere(sc, 0);

			}
			
			// Both creation-date bounds are inclusive. Either can be null to leave that side open.
			if(spDate != null)
			{
				query.appendAnd();
				sc = new SearchCondition( WfProcess.class, "thePersistInfo.createStamp", SearchCondition.GREATER_THAN_OR_EQUAL, spDate );
				query.appendWhere( sc, 0 );		
			}
			
			if(epDate != null)
			{
				query.appendAnd();
				sc = new SearchCondition( WfProcess.class, "thePersistInfo.createStamp", SearchCondition.LESS_THAN_OR_EQUAL, epDate );
				query.appendWhere( sc, 0 );		
			}

			
			if (logger.isTraceEnabled()) logger.trace("=> StandardWfEngineService.getProcesses() ---> Query - " + query);
			if (logger.isTraceEnabled()) logger.trace("=> StandardWfEngineService.getProcesses( WTContainerRef, WfProcessTemplate, String, String, Timestamp, Timestamp ) - OUT: " );
			queryResult = (QueryResult) PersistenceHelper.manager.find(query);
		}
		return queryResult;
	}

	@Override
	public HashMap getProcessNodeDueDates(WfProcessTemplate theTemplate) throws WTException {
		HashMap processNodeDueDates = new HashMap();
		Enumeration enumeration = WfDefinerHelper.service.getStepTemplates(theTemplate, WfTemplateObjectType.ASSIGNED_ACTIVITY_TEMPLATE);
		WfDueDate wfduedate = null;
		String key = null;
		WfDueDate wfduedateclone = null;
		WfAssignedActivityTemplate wfassignedactivitytemplate = null;
		WfVariableInfo[] wfvariableinfo = null;

		// The map is keyed by a reference to each assigned activity template. Templates with no
		// WfDueDate variable get no entry. If one template has several, the last one in the
		// signature wins.
		while(enumeration.hasMoreElements()) {
			wfduedate = null;
			wfassignedactivitytemplate = (WfAssignedActivityTemplate)enumeration.nextElement();
			wfvariableinfo = wfassignedactivitytemplate.getContextSignature().getVariableList();

			for(int i = 0; i < wfvariableinfo.length; i++) {

				if (wfvariableinfo[i] != null) {
					if (wfvariableinfo[i].getVariableClass() == WfDueDate.class) {
						wfduedate = (WfDueDate)wfvariableinfo[i].getDefaultValue();
						// A template with no default due date gets a new WfDueDate. Otherwise it
						// gets the result of copy() on the default.
						if(wfduedate == null){
							wfduedateclone = new WfDueDate();
						}else {
							wfduedateclone = wfduedate.copy();
						}
						processNodeDueDates.put(ObjectReference.newObjectReference(wfassignedactivitytemplate), wfduedateclone);
					} // If ends here
				} //if not null ends
			} //End of for Loop
			wfduedate = null;
			wfduedateclone = null;
			key = null;
		} //End of While Enumeration loop
		return processNodeDueDates;
	}

	@Override
	public Enumeration getProcessConnectors(WfContainer theProcess) throws WTException {
		QuerySpec query = new QuerySpec(WfConnector.class);
		SearchCondition sc                   = new SearchCondition(WfConnector.class,
				"parentProcessRef.key",
				SearchCondition.EQUAL,
				getOid(theProcess));

		query.appendWhere(sc, 0);

		return (Enumeration) PersistenceHelper.manager.find(query);
	}

	@Override
	public Vector getProcessRoles(WfProcess theProcess) throws WTException {
		// The roles come from the process's team, and the team reference must resolve.
		return ((Team) theProcess.getTeamId().getObject()).getRoles();
	}


	@Override
	public WfExecutionObject changeState(WfExecutionObject theObj,
			WfTransition transition) throws WTException {
		if (logger.isTraceEnabled()) logger.trace("=> engine.changeState: " + theObj.getName() + ", transition = " + transition);
		return theObj.changeState(transition);
	}


	@Override
	public Enumeration getHistory(WfExecutionObject exObj,
                                              WfEventAuditType     type) throws WTException {
		QuerySpec     query = new QuerySpec(WfEventAudit.class);

          SearchCondition sc;

		// Audit records of a process are matched on processKey, and those of any other execution
		// object on activityKey. A null type returns every event type.
		if (exObj instanceof WfProcess) {
			sc = new SearchCondition(WfEventAudit.class,
					                 "processKey",
					                 SearchCondition.EQUAL,
					                 exObj.getKey());
				} else {
			sc = new SearchCondition(WfEventAudit.class,
					                 "activityKey",
					                 SearchCondition.EQUAL,
					                 exObj.getKey());
				}

		query.appendWhere(sc, 0);

          if ( type != null )
              {
              query.appendAnd();
              sc = new SearchCondition(WfEventAudit.class,
                            "eventType",
                            SearchCondition.EQUAL,
                            type);
              query.appendWhere(sc, 0);
              }

		return (Enumeration) PersistenceHelper.manager.find(query);
	}

	@Override
	public void deleteClosedProcesses(SearchCondition theConditions) throws WTException {
        QuerySpec query = new QuerySpec(WfProcess.class);
		SearchCondition sc    = null;

		if ((theConditions) != null) {
			query.appendWhere(theConditions, 0);
			query.appendAnd();
		}

		query.appendOpenParen();

		// The first CLOSED substate is read unguarded. The caller's conditions, which must target
		// WfProcess, are ANDed with an OR over all closed substates.
		Enumeration enum1 = WfState.CLOSED.getSubstates();
		WfState      state = (WfState) enum1.nextElement();

		sc = new SearchCondition(WfProcess.class, "state", SearchCondition.EQUAL, state);
		query.appendWhere(sc, 0);

		while (enum1.hasMoreElements()) {
			query.appendOr();
			state = (WfState) enum1.nextElement();
			sc    = new SearchCondition(WfProcess.class, "state", SearchCondition.EQUAL, state);
			query.appendWhere(sc, 0);
		}

		query.appendCloseParen();
		enum1 = PersistenceHelper.manager.find(query);

		while (enum1.hasMoreElements()) {
			WfProcess nextProcess = (WfProcess) enum1.nextElement();
			// Nested processes are never passed to deleteProcess here. Only non-nested closed
			// processes are deleted.
			if (!nextProcess.isNested())
			  deleteProcess(nextProcess);
		}
	}


	@Override
	public void subscribeProcess( WfProcess theProcess ) throws WTException
	{
		if(logger.isTraceEnabled()) logger.trace(">>>In subscribeProcess method");
		NotificationHelper.manager.createObjectSubscriptions(createNotificationSubscriptionObject(theProcess), 
		        												createSubscribersList(), 
		        												createTargetObjectsCollection(theProcess), 
		        												createEventsHashMap(), 
		        												false);
		if(logger.isTraceEnabled()) logger.trace(">>>Out subscribeProcess method");
	}


    @Override
    public Enumeration getOverdueProcesses() throws WTException
           {
           // Uses the default container.
           return getOverdueProcesses(getDefaultContainer());
           }



	/**
	 * Get a list of overdue workitems for the given process
	 */
	@Override
	public Enumeration getOverdueActivities(WfProcess process) throws WTException {
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		QuerySpec query     = new QuerySpec(WfActivity.class);
		SearchCondition sc    = new SearchCondition(WfActivity.class,
                                                      "parentProcessRef.key",
                                                      SearchCondition.EQUAL,
                                                      getOid(process));
		query.appendWhere(sc, 0);
		
		query.appendAnd();
		// An activity counts as overdue only when its deadline is strictly before now. The OVERDUE
		// process filter in getProcesses also counts a deadline equal to now.
		sc = new SearchCondition(WfActivity.class, "deadline", SearchCondition.LESS_THAN, timestamp);
		query.appendWhere(sc, 0);
		return (Enumeration) PersistenceHelper.manager.find(query);
	}

	/**
	 * Complete the activity.
	 */
	@Override
	public WfActivity complete(WfActivity activity, Vector labels) throws WTException {
		return activity.complete(labels);
	}

	/**
	*
	* @param: container - Container object which could be either WfProcess or WfBlock
	* @return: project name if the project exist for this container else null
	* @exception: WTException
	*
	**/
	@Override
	public String getProjectName(WfContainer container) throws WTException {
			Object obj = null;
			// Any container that is not a WfProcess is cast to WfBlock and resolved to its parent
			// process.
			if (container instanceof WfProcess) {
				obj = (WfProcess)container;
			}
			else {
				obj = ((WfBlock)container).getParentProcess();
			}

		WfProcess wfproc = (WfProcess) obj;

		Object obj1 = null;
		ObjectReference objr = wfproc.getProjectRef();

		if (objr == null)
			return null;

		// A project reference that cannot be resolved, or that resolves to something other than a
		// Project, yields null rather than an error.
		try {
				obj1 = objr.getObject();
			}
				catch (WTRuntimeException wtre) {
				if(logger.isDebugEnabled()) logger.debug(wtre.getLocalizedMessage(), wtre);
				return null;

		}

		if (!(obj1 instanceof Project))
			return null;

		Project prjt = (Project) obj1;

		return prjt.getName();
	}

}
