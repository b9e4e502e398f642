package wt.workflow.engine;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.admin.AdministrativeDomainHelper;
import wt.calendar.CalendarService;
import wt.events.summary.CompleteSummaryEvent;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.log4j.LogR;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pom.Transaction;
import wt.services.ServiceFactory;
import wt.session.SessionServerHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.workflow.WfException;
import wt.workflow.definer.UserEventVector;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfExpression;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.definer.WfVariableMap;
import wt.workflow.work.WfAssignedActivity;

/**
The WfActivity class represents an activity in a process instance.
*/

@GenAsPersistable(
	superClass = WfExecutionObject.class,
	interfaces = { WfNode.class },
	versions = -7862258174138194826L,
	properties = {
		@GeneratedProperty(name = "routerType", type = WfRouterType.class,
		javaDoc = "This attribute tells whether the router is a conditional router, a manual router or none.",
		accessors = { @PropertyAccessors( setExceptions = { } ) },
		constraints = { @PropertyConstraints(
			upperLimit = 40) } ),

		@GeneratedProperty(name = "userEventList", type = UserEventVector.class,
		javaDoc = "List of the user defined events.  This is copied from the activity template object.  Can't be  edited.",
		accessors = { @PropertyAccessors( setExceptions = { } )},
		constraints = { @PropertyConstraints(upperLimit = 4000)}),

		@GeneratedProperty(name = "inputVariableMap", type = WfVariableMap.class,
		javaDoc = "Input map from process to activity variables.  This is copied from the link that joins the activity template object to its parent template.  Can't be  edited.",
		accessors = { @PropertyAccessors( setExceptions = { })},
		constraints = { @PropertyConstraints(upperLimit = 4000)}),

		@GeneratedProperty(name = "outputVariableMap", type = WfVariableMap.class,
		javaDoc = "Output map from activity to process variables.  This is copied from the link that joins the activity template object to its parent template.  Can't be  edited.",
		accessors = { @PropertyAccessors( setExceptions = { })},
		constraints = { @PropertyConstraints(upperLimit = 4000)}),

		@GeneratedProperty(name = "tripCount", type = int.class, initialValue = "0"),

		@GeneratedProperty(name = "parentProcessRef", type = WfContainerReference.class,
		javaDoc = "The process or block that holds the activity.",
		accessors = { @PropertyAccessors( setExceptions = { } ) } ) }
)



public abstract class WfActivity extends _WfActivity {

	static final long serialVersionUID = 1L;

	private static final boolean VERBOSE;
	private static final boolean CALC_DEFAULTS;

	// use preferred time zone (true) or user time zone (false)
	private static final boolean usePreferredTimeZone;
	private static final boolean ABORT_PROCESS_ON_ABORT;
	private static final Logger logger =
		LogR.getLogger(WfActivity.CLASSNAME);

	static {
		try {
			WTProperties properties = WTProperties.getLocalProperties();
			VERBOSE = properties.getProperty("wt.workflow.engine.verbose", false);
			ABORT_PROCESS_ON_ABORT =
				properties.getProperty("wt.workflow.engine.abortProcessOnAbort", false);
			CALC_DEFAULTS =
				properties.getProperty("wt.calendar.calculateDefaults", false);
			usePreferredTimeZone =
				properties.getProperty("wt.calendar.usePreferredTimeZone", true);

			// The verbose property only raises the log level to debug; it never lowers a level
			// already set.
			if (VERBOSE && !logger.isDebugEnabled()) {
				logger.setLevel(Level.DEBUG);
			}
		}
		catch (Throwable t) {
			logger.error("Error initializing " + WfActivity.class.getName(), t);
			// Any failure reading properties makes the class unusable rather than running with
			// half set flags.
			throw new ExceptionInInitializerError(t);
		}

	}



   /**
    * Initializes activity considering containing process or block.
    *
    * @param process  process or block in which activity is contained
    */
   protected void initialize(WfContainer process) throws wt.util.WTException {
		super.initialize(process.getContainerReference());
		// The parent reference is kept so values and the owning process can be found later; the
		// priority is inherited from the container at creation.
		parentProcessRef = WfContainerReference.newWfContainerReference(process);
		setPriority(process.getPriority());
		userEventList = new UserEventVector();
   }


	/**
	* The getTemplateReference returns the reference to the initiating template.
	**/
	public ObjectReference getTemplateReference() {
		return getTemplate();
	}
   

	/**
	 * Changes the state for the passed transition and propagates the resulting event.
	 **/
	public WfExecutionObject changeState (WfTransition transition)
		throws WTException {	
		return changeState (transition, false, true);		
	}


	/**
	 * The second argument indicates whether the resulting event is propagated
	 * to the successors of the activity.
	 **/
	public WfExecutionObject changeState (WfTransition transition, boolean propagate)
		throws WTException {	
		return changeState (transition, false, propagate);
	}
	

   /**
    * Displays attributes for the activity.
    */
	public String toString() {
		StringBuffer toStringBuffer = new StringBuffer(super.toString());

		toStringBuffer.append("\n input map = " + inputVariableMap);
		toStringBuffer.append("\n output map = " + outputVariableMap);
		toStringBuffer.append("\n router type = " + routerType.getDisplay());
		toStringBuffer.append("\n user event list = " + userEventList);
		toStringBuffer.append("\n trip count = " + tripCount);

		return toStringBuffer.toString();
	}


	/**
		Returns the router event for conditional routing.
	**/
	public Object getRouterEvent() throws WTException {
		if (routerType.equals(WfRouterType.CONDITIONAL)) {
			return evaluateRouterExpression();
		}
		else {  // type manual or none
			return null;
		}
	}



   /**
    * Evaluates router expression to give name of next transition.
    *
    * @return  name of next transition
    */
	public Object evaluateRouterExpression() throws WTException {
		logger.debug("=> WfActivity.evaluateRouterExpression - IN");

		WfTemplateObject activityTemplate =
		  (WfTemplateObject) getTemplate().getObject();

		WfExpression routerExpression =
		  WfDefinerHelper.service.getRouterExpression(activityTemplate);

		if ((routerExpression == null) ||
		  (routerExpression.getExprBody() == null) ||
		  (routerExpression.getExprBody().trim().length() == 0) ) {
			logger.debug("   WfActivity.evaluateRouterExpression - OUT: expression not found or was empty");
			return null;
		}

		// The expression may change the variables it receives, so they are written back into the
		// context after it runs.
		Object[] objects = getContext().getObjects();
		Object result = routerExpression.execute(objects);
		getContext().setValues(objects);

		if (logger.isDebugEnabled()) {
			logger.debug("   evaluateRouterExpression - OUT: " + result);
		}

		return result;
	}


	/**
	 * Reads the activity variables from the parent container through the input map.
	 **/
	public void readValues() throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("=> activity read values - IN:\n" + getContext());
		}

		ProcessData previousData = getContext().copy();
		WfContainer parentContainer = (WfContainer) parentProcessRef.getObject();

		if (logger.isDebugEnabled()) {
			logger.debug("   container values:\n" + parentContainer.getContext());
		}

		// A data event fires only when the input map changed a value, and the event carries the
		// values from before.
		if (getContext().readValues(parentContainer.getContext(), inputVariableMap)) {
			WfEngineServerHelper.service.changeDataEvent(this, previousData);
		}

		// "self" is always set after reading, so expressions can refer to the activity even when
		// no input is mapped.
		getContext().setValue("self", ObjectReference.newObjectReference(this));

		if (logger.isDebugEnabled()) {
			logger.debug("   activity read values - OUT:\n" + getContext());
		}
	}


	/**
	 * Writes the activity variables back to the parent process through the output map.
	 **/
	public void writeValues() throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("=> activity write values - IN:\n" + getContext());
		}

		// Access control is switched off so the activity can write the process it belongs to; the
		// finally restores the caller's setting even on failure.
		boolean previousEnforcementValue =
		  SessionServerHelper.manager.setAccessEnforced(false);

		try {
			getContext().checkDataMissing(getName());

			WfProcess parentProcess = getParentProcess();
			ProcessData previousData = parentProcess.getContext().copy();

			// The first write is a dry run on the unlocked process to learn whether anything
			// changes; only then is the process locked, written again and saved, so unchanged
			// values cost no lock.
			if (getContext().writeValues(parentProcess.getContext(), outputVariableMap)) {
				// values changed: write them again on the locked process and save it
				WfProcess lockedProcess = (WfProcess) WfEngineServerHelper.lock(parentProcess);
				getContext().writeValues(lockedProcess.getContext(), outputVariableMap);
				parentProcess = (WfProcess) PersistenceHelper.manager.save(lockedProcess);
				WfEngineServerHelper.service.changeDataEvent(parentProcess, previousData);
			}

			if (logger.isDebugEnabled()) {
				logger.debug("   activity write values - OUT:\n" + parentProcess.getContext());
			}
		}
		finally {
			SessionServerHelper.manager.setAccessEnforced(previousEnforcementValue);
		}
	}


	
	/**
	 * Hooks for extra work on the transitions; subclasses may override them.
	 **/
	protected void doStartTransition() throws WTException {
		//dummy method
	}

	protected void doCompleteTransition() throws WTException {
		//dummy method
	}

	protected void doSuspendTransition() throws WTException {
		//dummy method
	}

	protected void doResumeTransition() throws WTException {
		//dummy method
	}

	protected void doDisableTransition() throws WTException {
		//dummy method
	}

	protected void doEnableTransition() throws WTException {
	}

	protected void doSkipTransition() throws WTException {
		//dummy method
	}

	protected void doTerminateTransition() throws WTException {
		//dummy method
	}

	protected void doAbortTransition() throws WTException {
		//dummy method
	}

	protected void doResetTransition() throws WTException {
		//dummy method
	}


	/**
	 * Completes the activity, firing the passed events.
	 **/
	public WfActivity complete(Vector events) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("=> WfActivity.complete - IN: " + getName() + ", events = " + events);
		}

		WfActivity thisActivity = this;
		Transaction transact = new Transaction();

		try {
			transact.start();

			// Unlike changeState, complete does not evaluate a router expression; the passed
			// events are registered and always propagated.
			thisActivity = (WfActivity) WfEngineServerHelper.lock(thisActivity);

			WfState previousState = thisActivity.getState();

			thisActivity = (WfActivity) thisActivity.changeStateAttributes(WfTransition.COMPLETE);

			if (thisActivity == null) {	// transition not ok
				logger.debug("   WfActivity.complete: transition not ok, returning...");
				transact.commit();
				transact = null;
				return this;
			}

			PersistenceServerHelper.manager.update(thisActivity);

			// A null events vector throws here, after the state is already updated; the
			// transaction then rolls back.
			Enumeration eventEnum = events.elements();
			while (eventEnum.hasMoreElements()) {
				thisActivity = (WfActivity) thisActivity.evaluateExpression(eventEnum.nextElement());
			}

			thisActivity = (WfActivity) thisActivity.evaluateExpression(WfTransition.COMPLETE);
			thisActivity.doCompleteTransition();
			thisActivity.writeValues();
			thisActivity.registerEvent(events, previousState);
			thisActivity.propagateEvent(events);

			logger.debug("<= WfActivity.complete - OUT");

			transact.commit();
			transact = null;

			return thisActivity;
		}
		catch (WTException wte) {
			if (logger.isDebugEnabled()) {
				logger.debug("   WfActivity.complete, exception caught " +
				  getName() + ", exception = " + wte.getLocalizedMessage());
			}

			if ( ! (wte instanceof WfException) || !((WfException) wte).isRegistered()) {
				WfEngineServerHelper.service.executionErrorEvent(thisActivity, wte);
			}

			WfException wfException = getWfException(wte, WfTransition.COMPLETE);
			wfException.setRegistered(true);

			throw wfException;
		}
		finally {
			if (transact != null) {
				transact.rollback();
			}
		}
	}


	/**
	 * Does work for the passed transition.  This method is called by the changeState
	 * method after the transitions are changed and the activity object is saved.
	 *
	 * @exception WfException when the transition cannot be serviced due to some
	 * execution failure.
	 **/
	protected void doWork(WfTransition transition)
	  throws WTException {
		// perform the work corresponding to the transition
		if (transition.equals(WfTransition.START)) {
			doStartTransition();
		}
		else if (transition.equals(WfTransition.COMPLETE)) {
			doCompleteTransition();
		}
		else if (transition.equals(WfTransition.DISABLE)) {
			doDisableTransition();
		}
		else if (transition.equals(WfTransition.ENABLE)) {
			doEnableTransition();
		}
		else if (transition.equals(WfTransition.SUSPEND)) {
			doSuspendTransition();
		}
		else if (transition.equals(WfTransition.RESUME)) {
			doResumeTransition();
		}
		else if (transition.equals(WfTransition.SKIP)) {
			doSkipTransition();
		}
		else if (transition.equals(WfTransition.TERMINATE)) {
			doTerminateTransition();
		}
		else if (transition.equals(WfTransition.ABORT)) {
			doAbortTransition();
		}
		else if (transition.equals(WfTransition.RESET)) {
			doResetTransition();
		}
		else {
			Object[] objArray = { "WfExecutionObject.checkTransition" };

			throw new WTRuntimeException("wt.workflow.engine.engineResource", "0", objArray);
		}
	}



	protected Timestamp computeTimeToStart(long currentTime) throws WTException {
		long timeToStart = ((WfTemplateObject)getTemplate().getObject()).getStartDelay().getTimeToElapse();
		long timeToStartProcess = ((WfTemplateObject)getTemplate().getObject()).getStartProcessDelay().getTimeToElapse();
		Timestamp timeToStartTs = null;

		// The start delay counts from now, the process start delay from the process start; the
		// later of the two wins. If only the process delay is set, timeToStart is 0 and the
		// comparison is against now, so a process start time already passed gives null. Example:
		// now=100, delay=0, process start=50, process delay=80 gives 130.
		if (timeToStart > 0) {
			timeToStartTs = new Timestamp(currentTime + timeToStart);
		}
		if (timeToStartProcess > 0) {
			long startTime = getParentProcess().getStartTime().getTime();

			if (startTime + timeToStartProcess > currentTime + timeToStart) {
				timeToStartTs = new Timestamp(startTime + timeToStartProcess);
			}
		}

		return timeToStartTs;
	}


	/**
	 * Computes and sets the deadline from the due date, the duration or the
	 * durations of the activity template.
	 **/
	protected void computeDeadline(long currentTime) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("=> WfActivity.computeDeadline - IN: \n" +
			  "\t" + new Timestamp(currentTime) + ", " +
			  "\t deadline = " + getDeadline() + ", " +
			  "\t duration = " + getDeadlineDuration());
		}

		Timestamp deadlineTs = null;
		Timestamp computedDeadline = new Timestamp(0);
		long globalDeadlineDuration = -1;
		long globalDuration = -1;
		long durationValue = -1;
		WfDuration duration = getVarDuration();
		WfDueDate wfDueDate = null;

		wfDueDate = getVarDueDate();
		WfTemplateObject activityTemplate =
		  (WfTemplateObject) getTemplate().getObject();
		globalDeadlineDuration = activityTemplate.getDuration().getTimeToElapse();
		globalDuration = activityTemplate.getProcessDuration().getTimeToElapse();
		
		// Order of precedence: a due date not in the past, then a positive duration variable, then
		// the template durations.
		if (wfDueDate != null) {
			//	There is a Due Date/Time value. This will have precedence
			//	over duration and the global deadline.
			try {
				computedDeadline = new Timestamp(wfDueDate.getDeadline().getTime());
				// A due date that has already passed is ignored and the durations decide.
				if (computedDeadline.getTime() >= currentTime) {	//	Else, allow to continue on with checking duration and global duration.
					deadlineTs = computedDeadline;
					setDeadline(deadlineTs);
					computeTimeToDeadline();
					computeTimePastDeadline();
					if (logger.isDebugEnabled()) {
						logger.debug("   WfActivity.computeDeadline - OUT: deadline = " + deadlineTs);
						logger.debug("      line: 1239");
					}
					return;
				}
			}
			catch (java.lang.NullPointerException nullPointEx) {
				//	No default date; clear the deadline and go on with the durations.
				deadlineTs = null;
				setDeadline(deadlineTs);
				computeTimeToDeadline();
				computeTimePastDeadline();
				if (logger.isDebugEnabled()) {
					logger.debug("   WfActivity.computeDeadline - OUT: deadline = " + deadlineTs);
					logger.debug("      line: 1251");
				}
			}
		}
		if (duration != null) {
			durationValue = duration.getDurationInMillis();
			//  If we get a valid deadline, then return it; quit here.
			//  If not, then check the global deadline & global duration --
			//  at the bottom.
			if (durationValue > 0) {
				deadlineTs = computeDeadline(currentTime, durationValue, 0);
				setDeadline(deadlineTs);
				computeTimeToDeadline();
				computeTimePastDeadline();
				if (logger.isDebugEnabled()) {
					logger.debug("   WfActivity.computeDeadline - OUT: deadline = " + deadlineTs);
					logger.debug("      line: 1263");
				}
				return;
			}
		}
		//  If -- all kinds of deadlines are absent -- then quit here.  Don't return a deadline.
		if ((globalDeadlineDuration <= 0) && (globalDuration <= 0)) {
			return;
		}
		//  We have either a global duration, or a process
		//  duration, or both.  Invoke computeDeadline.
		deadlineTs = computeDeadline(currentTime, globalDeadlineDuration, globalDuration);
		setDeadline(deadlineTs);
		computeTimeToDeadline();
		computeTimePastDeadline();
		if(logger.isDebugEnabled()) {
			logger.debug("   WfActivity.computeDeadline - OUT: deadline = " + deadlineTs);
			logger.debug("      line: 1278");
		}
	}



	/**
	 * The getParentProcess returns the WfProcess object of which this activity is a part
	 * This is write-lockable.
	 **/
	public WfProcess getParentProcess()	throws WTException {
		boolean previousEnforcementValue =
		  SessionServerHelper.manager.setAccessEnforced(false);

		try {
			WfContainer parentContainer = (WfContainer) parentProcessRef.getObject();

			WfProcess process = null;

			if (parentContainer == null)
				return null;

			// A block is not a process, so the lookup climbs through the block to its process; a
			// null parent gives null.
			if (parentContainer instanceof WfProcess) {
				process = (WfProcess) parentContainer;
			}
			else {
				process = ((WfBlock) parentContainer).getParentProcess();
			}

			return process;
		}
		finally {
			SessionServerHelper.manager.setAccessEnforced(previousEnforcementValue);
		}
	}


	
	/**
	 * Changes the state of the activity for the passed transition.
	 * @return WfActivity the activity whose transition is changed.
	 * @exception WTException
	 * @param transition WfTransition
	 * @param isImmediate boolean  if true, a delayed start is not queued
	 * @param propagate boolean  if true, the resulting event is sent to the successors
	 **/
	protected WfExecutionObject changeState(WfTransition transition, boolean isImmediate,
			boolean propagate) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("=> WfActivity.changeState - IN: " + getName() +
			  ", transition = " + transition + ", is immediate = " + isImmediate +
			  ", propagate = " + propagate);
		}

		long currentTimeInMillis = System.currentTimeMillis();

		//  An activity that is already running is not started again.
		if (transition.equals(WfTransition.START) && getState().equals(WfState.OPEN_RUNNING)) {
			if (logger.isDebugEnabled()) {
				logger.debug("   changeState - OUT: transition not allowed: " + transition +
				  " in state " + getState());
			}
			return this;
		}

		WfActivity thisActivity = this;

		// A delayed start is queued as a time event and returns before locking; the queued event
		// is expected to call back once the time arrives, and the stored time to start keeps the
		// delay from being computed again.
		if (transition.equals(WfTransition.START) &&
		  (! thisActivity.getEventConfiguration().isStartComputed()) &&
		  ! isImmediate) {
			if (thisActivity.getTimeToStart() == null) {  // update time to start
				Timestamp timeToStart =
				  thisActivity.computeTimeToStart(currentTimeInMillis);
				if (timeToStart != null) {
					thisActivity.setTimeToStart(timeToStart);
					thisActivity = (WfActivity)
					  PersistenceHelper.manager.save(thisActivity);
				}
			}

			if (thisActivity.getTimeToStart() != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("   WfActivity: time to start = " + getTimeToStart() +
					  ", now = " + new Timestamp(currentTimeInMillis));
				}

				if (thisActivity.getTimeToStart().after(
				  new Timestamp(currentTimeInMillis))) {

					WfEngineServerHelper.service.queueTimeEvent(thisActivity,
					  thisActivity.getTimeToStart(), WfTransition.START);

					return thisActivity;
				}
			}
		}

		Transaction transactLock = new Transaction();

		try {
			transactLock.start();

			// Acquire lock
			thisActivity = (WfActivity) WfEngineServerHelper.lock(thisActivity);

			if (logger.isDebugEnabled()) {
				logger.debug("   WfActivity.changeState: lock acquired on " + getName());
			}

			WfState previousState = thisActivity.getState();

			//  Look for a valid transition while already in CLOSED_COMPLETED_EXECUTED.
			if (WfState.CLOSED.includes(getState()) && transition.equals(WfTransition.COMPLETE)) {
				if (thisActivity.getState().equals(WfState.CLOSED_COMPLETED_EXECUTED)) {
					transactLock.commit();
					transactLock = null;
					return this;
				}
				else if (thisActivity.getState().equals(WfState.CLOSED_TERMINATED)) {
					//  A terminated activity keeps its state.
				}
				else {
					thisActivity.setState(WfState.OPEN_RUNNING);
				}
			}

			thisActivity = (WfActivity)thisActivity.changeStateAttributes(transition);

			// A null from changeStateAttributes means the transition is not allowed; the
			// transaction still commits, and the caller receives the unlocked object.
			if (thisActivity == null) {	// transition not ok
				logger.debug("   WfActivity.changeState: transition not ok, returning...");
				transactLock.commit();
				transactLock = null;
				return this;
			}

			// On start, the trip count goes up by one for each run, so a looped activity counts
			// its passes; variables are read in before due date and duration are taken from them,
			// and these must precede the deadline computation.
			if (transition.equals(WfTransition.START)) {
				try {
					thisActivity.setTripCount(getTripCount() + 1);
				}
				catch (WTPropertyVetoException propVetoException) {
					throw new WTException(propVetoException);
				}

				thisActivity.readValues();

				thisActivity.updateWfDueDate();
				thisActivity.updateWfDuration();

				thisActivity.computeDeadline(currentTimeInMillis);


				thisActivity.updateWfAssigneeNotification();
			}
			else if (transition.equals(WfTransition.RESUME)) {
				thisActivity.checkSuspendedProcess();
			}

			PersistenceServerHelper.manager.update(thisActivity);
			Object events = transition;

			// Router events, when present, replace the transition as the events that are
			// registered and propagated; a router result that is neither a String nor a Vector is
			// still registered and propagated, but no expressions are evaluated for it.
			if (transition.equals(WfTransition.COMPLETE)) {
				Object routerEvents = null;

				//  Check if a router expression is available; if so, evaluate it.
				if (thisActivity.hasRouterExpression()) {
					routerEvents = thisActivity.evaluateRouterExpression();
					PersistenceServerHelper.manager.update(thisActivity);
				}

				if (routerEvents != null) {
					events = routerEvents;
				}

				if (events instanceof String) {	// single event
						thisActivity = (WfActivity)thisActivity.evaluateExpression(events);
				}
				else if (events instanceof Vector) {	// vector of events
						Vector eventList = (Vector) events;
						Enumeration eventEnum = eventList.elements();
						while (eventEnum.hasMoreElements()) {
							thisActivity = (WfActivity)thisActivity.evaluateExpression(eventEnum.nextElement());
						}
				}
			}

			// The transition's own expression runs after the event expressions, and writing values
			// back happens after doWork so that work done by the hook reaches the process.
			thisActivity = (WfActivity)thisActivity.evaluateExpression(transition);
			thisActivity.doWork(transition);

			if (transition.equals(WfTransition.COMPLETE)) {
				thisActivity.writeValues();

				// The summary contribution uses this object, not the locked copy.
				if (this instanceof WfAssignedActivity) {
					CompleteSummaryEvent summaryEvent =
					  CompleteSummaryEvent.getSummaryEvent();

					summaryEvent.contribute((WfAssignedActivity) this);
				}
			}

			thisActivity.registerEvent(events, previousState);

			if (propagate) {
				thisActivity.propagateEvent(events);
			}

			logger.debug("   WfActivity.changeState - OUT");

			transactLock.commit();
			transactLock = null;

			return thisActivity;
		}
		catch (WTException wte) {
			logger.error("   WfActivity.change state, exception caught " +
			  getName() + ", exception = " + wte.getLocalizedMessage(), wte);

			// An error is reported only once: exceptions already registered by a nested call are
			// not reported again, and the rethrown one is marked registered.
			if ( ! (wte instanceof WfException) || !((WfException) wte).isRegistered()) {
				WfEngineServerHelper.service.executionErrorEvent(thisActivity, wte);
			}

			WfException wfException = getWfException(wte, transition);
			wfException.setRegistered(true);

			throw wfException;
		}
		finally {
			// The transaction variable is nulled after a commit, so only paths that end in an
			// exception roll back.
			if (transactLock != null) {
				transactLock.rollback();
			}

			if (logger.isDebugEnabled()) {
				logger.debug("   WfActivity.changeState, lock released on " +
				  "activity " + getName());
			}
		}
	}


	/**
	 * Reads the activity object of a previous externalization version.
	 **/
	boolean readOldVersion(ObjectInput inStream, long versionUID, boolean skipSuper, boolean fromClass)
		throws IOException, ClassNotFoundException {

		boolean success = true;

		// This older stream layout has no parent reference and no trip count, and its router type
		// is read by name; one unused object sits between the maps and the router type.
		if (versionUID == 6305995873663540075L) {
			inputVariableMap = (WfVariableMap) inStream.readObject();
			outputVariableMap = (WfVariableMap) inStream.readObject();
			inStream.readObject();	// no longer used
			routerType = WfRouterType.toWfRouterType((String) inStream.readObject());
			userEventList = (UserEventVector) inStream.readObject();
		}
		else if (fromClass) {
			throw new InvalidClassException(CLASSNAME, 
			 "Local class not compatible: stream classdesc externalizationVersionUID=" + versionUID + " local class externalizationVersionUID="
					+ EXTERNALIZATION_VERSION_UID);
		}
		// super first, then this
		else {
			success = super_readVersion_WfActivity(this, inStream, versionUID, false, false);

			// The current version ends the chain; for any other version the next part's version id
			// is read from the stream and handled in turn.
			if (success && (skipSuper == false) && (versionUID != EXTERNALIZATION_VERSION_UID)) {
				// read the version of the next part
				long streamId = inStream.readLong();

				readVersion(this, inStream, streamId, false, true);
			}
		}

		return success;
	}



	boolean readVersion_7862258174138194826L(ObjectInput input, long version, boolean skipSuper	) throws IOException, ClassNotFoundException {
		if(!skipSuper) {
			super_readExternal_WfActivity(input	);
		}
		inputVariableMap = (wt.workflow.definer.WfVariableMap) input.readObject();
		outputVariableMap = (wt.workflow.definer.WfVariableMap) input.readObject();
		parentProcessRef = (wt.workflow.engine.WfContainerReference) input.readObject();
		String val = (String) input.readObject();
		try {
			// The router type may be stored in either the enumerated form or as a plain name, so
			// the name form is tried when the first fails.
			routerType =(WfRouterType) EnumeratedTypeUtil.toEnumeratedType(val)	;
			}
		catch (WTInvalidParameterException e) {
			 routerType =  WfRouterType.toWfRouterType(val)	;
			}
		// Field order must match the write order exactly: maps, parent reference, router type,
		// trip count, then event list.
		tripCount = input.readInt()  ;
		userEventList = (wt.workflow.definer.UserEventVector) input.readObject();
		return true;
	}





	// Start, resume and complete failures are wrapped in their own exception types even when
	// already a WfException; other transitions keep the WfException or wrap a plain WTException.
	protected WfException getWfException(WTException wte, WfTransition transition) {
		if (transition.equals(WfTransition.START)) {
			return new CannotStartException(wte);
		}
		else if (transition.equals(WfTransition.RESUME)) {
			return new CannotResumeException(wte);
		}
		else if (transition.equals(WfTransition.COMPLETE)) {
			return new CannotCompleteException(wte);
		}

		if (!(wte instanceof WfException)) {
			return new WfException(wte);
		}
		else {
			return (WfException) wte;
		}
	}


	/**
	 * Method to propagate event.  Should be overriden for extra behavior connected with
	 * the transitions.
	 **/
	protected void propagateEvent(Object events) throws WTException {
		// A single event aborts the whole process only when it is ABORT and the
		// abortProcessOnAbort property is set; otherwise, and for every member of a vector, events
		// go to the successors.
		if (!(events instanceof Vector)) {  // single event
			if (logger.isDebugEnabled()) {
				logger.debug("   change state, event to propagate = " + events);
			}

			// Send event to successors of activity for propagation
			if (events.equals(WfTransition.ABORT) && ABORT_PROCESS_ON_ABORT) {
				getParentProcess().changeState(WfTransition.ABORT);
			}
			else {
				WfEngineServerHelper.service.sendEventToSuccessors(
				  ObjectReference.newObjectReference(this), events, false);
			}
		}
		else {  // vector of events
			Vector eventList = (Vector) events;
			Enumeration eventEnum = eventList.elements();
			Object currentEvent = null;

			boolean logging = logger.isDebugEnabled();

			while (eventEnum.hasMoreElements()) {
				currentEvent = eventEnum.nextElement();

				if (logging) {
					logger.debug("   change state, event to propagate = " + currentEvent);
				}

				WfEngineServerHelper.service.sendEventToSuccessors(
				  ObjectReference.newObjectReference(this), currentEvent, false);
			}
		}
	}


	/**
	 * Method to register event for changing state of activity.
	 **/
	protected void registerEvent(Object events, WfState previousState) throws WTException {

		// If the event is a vector, then pass it along intact.
		// Otherwise create a vector and add the event to it.
		Vector eventList = new Vector();

		// A passed vector is registered as it is; a single event is stored as its string form.
		if (events instanceof Vector) {
			eventList = (Vector) events;
		}
		else {  // single event
			eventList.addElement(events.toString());
		}

		WfEngineServerHelper.service.changeStateEvent(this, previousState, eventList);
	}


	/**
	 * This method checks whether the process of this activity is
	 * NOT RUNNING and SUSPENDED.
	**/
	protected void checkSuspendedProcess() throws WTException {

		WfProcess process = getParentProcess();
		WfProcess refreshedProcess = (WfProcess)
		  PersistenceHelper.manager.refresh(process);

		// Resuming an activity fails while its process is suspended; the process is refreshed
		// first so that state is current.
		if (refreshedProcess.getState().equals(WfState.OPEN_NOT_RUNNING_SUSPENDED_INTERMITTED)) {

			Object[] objArray = {getName(), refreshedProcess.getName()};

			throw new TransitionNotAllowedException(
			  "wt.workflow.engine.engineResource", "20", objArray);

		}
	}


	/**
	 * Method to delete the activity.  Should be overriden for extra behavior.
	 **/
	public void deleteActivity() throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("=> WfActivity.deleteActivity: " + getName());
		}

		Transaction transact = new Transaction();

		try {
			transact.start();

			// Delete activity object
			PersistenceHelper.manager.delete(this);

			transact.commit();
			transact = null;
		}
		finally {
			if (transact != null) {
				transact.rollback();
			}
		}

		logger.debug("   WfActivity.deleteActivity - OUT");
	}



	/**
	 * Finds out if the activity has a router expression.
	 **/
	protected boolean hasRouterExpression() throws WTException {
		WfTemplateObject activityTemplate =
		  (WfTemplateObject) getTemplate().getObject();

		WfExpression routerExpression =
		  WfDefinerHelper.service.getRouterExpression(activityTemplate);

		if (routerExpression == null ||
		  routerExpression.getExprBody() == null ||
		  routerExpression.getExprBody().trim().length() == 0) {

			return false;
		}

		return true;
	}


   /**
    * Computes deadline given deadline duration and process duration.
    *
    * @param currentTime  current time in milliseconds
    * @param durationTime  duration to add to current time
    * @param processDuration  complete process duration
    * @return calculated deadline
    */
	public Timestamp computeDeadline(long currentTime,
	  long durationTime, long processDuration) throws WTException {

		if (logger.isDebugEnabled()) {
			logger.debug("=> WfActivity.computeDeadline - IN: " +
			  new Timestamp(currentTime) + ", duration = " +	durationTime +
			  ", process duration = " + processDuration);
		}

		// Zero for both durations means no deadline; negative values fall through both branches
		// and also give null.
		if (durationTime == 0 && processDuration == 0) {
			logger.debug("   WfActivity.computeDeadline - OUT: null (duration, process duration == 0)");
			return null;
		}

		Timestamp deadline = null;
		Timestamp computedDeadline = null;

		WTPrincipal systemCalendarOwner = getSystemCalendarOwner(); // default owner
		CalendarService calendarService = (CalendarService)
		  ServiceFactory.getService(CalendarService.class);

		Vector slackers = new Vector();

		if (this instanceof WfAssignedActivity) {
			slackers = ((WfAssignedActivity)this).resolveAssigneesToPRefs();
		}

		if (durationTime > 0) {
			Timestamp calDeadline;

			if (logger.isDebugEnabled()) {
					logger.debug("Time Zone Display Name :: " + WTContext.getContext().getTimeZone().getDisplayName());
					logger.debug("Time Zone Offest :: " + WTContext.getContext().getTimeZone().getOffset(currentTime));
					logger.debug("Before Offset Calculation Time is:: "+new Timestamp(currentTime));
			}
			 
			// shift into the user's time zone
			if(!usePreferredTimeZone) {
				// When the user time zone is in force, the start time is shifted by the zone
				// offset before the calendar math and shifted back at the end; both shifts must
				// stay paired or the deadline drifts by the offset.
				currentTime = currentTime + WTContext.getContext().getTimeZone().getOffset(currentTime); 
			}
			if(logger.isDebugEnabled()) {
				logger.debug("After Addition of Offset Time is:: "+new Timestamp(currentTime));
			}
			 
			computedDeadline = new Timestamp(currentTime + durationTime);
			calDeadline = new Timestamp(currentTime); 
			if(logger.isDebugEnabled()) {
				logger.debug("computedDeadline Time :: "+computedDeadline);
				logger.debug("calDeadline Time :: "+calDeadline);
			}

			// If there are slackers then use their calendars.
			// Otherwise use the default calendar.
			if ((slackers.size() == 0) || CALC_DEFAULTS) {
				Timestamp tmp =
				  calendarService.calculateDeadline(systemCalendarOwner, currentTime, durationTime);
				if (tmp.after(computedDeadline)) {
					computedDeadline = tmp;
				}
			}
			else {
				boolean logging = logger.isDebugEnabled();
				
				// Across several assignees the latest calendar deadline wins, because the value
				// only ever moves later.
				for (int i = 0; i < slackers.size(); i++) {
					WTPrincipalReference slacker = (WTPrincipalReference) slackers.elementAt(i);
					if (logging) {
						logger.debug("   slacker = " + slacker);
					}
					if (slacker != null) {

						// If the slacker has a delegate for the period, use the
						// delegate's calendar to calculate the deadline.
						Timestamp calculationDate = new Timestamp(currentTime);
						// The delegate lookup covers a period starting at local midnight of the
						// start day and lasting the duration.
						calculationDate.setHours(0);
						calculationDate.setMinutes(0);
						calculationDate.setSeconds(0);
						WTPrincipalReference delegate = calendarService.getDelegate(
						  slacker, calculationDate.getTime(), calculationDate.getTime() + durationTime);
						if (delegate != null) {
							calDeadline = calendarService.calculateDeadline(
							  delegate, currentTime, durationTime);
						}
						else {
							calDeadline = calendarService.calculateDeadline(
							  slacker, currentTime, durationTime);
						}
					}

					// A slacker entry that is null leaves calDeadline at its previous value, so
					// the previous slacker's result, or the start time, is compared again.
					if (calDeadline.after(computedDeadline)) {
						// The deadline is rebuilt from the calendar result's day part, then the
						// time of day of the start plus that of the duration, each taken modulo
						// 86400000 ms, which is one day; e.g. a start at 10:00
						// plus a 2 h duration puts the result near 12:00 on the day the calendar
						// chose.
						computedDeadline =
						new Timestamp(calDeadline.getTime() - calDeadline.getTime() % 86400000L
						+ currentTime % 86400000L
						+ durationTime % 86400000L);
					}
				}
			}
			long computedDeadline_tmp = computedDeadline.getTime();
			if(logger.isDebugEnabled()) {
				logger.debug("Final Deadline Time Before w/o Offset Calculation :: "+computedDeadline);
			}
			if(!usePreferredTimeZone) {
				// Undoes the earlier shift, using the offset at the computed instant, which can
				// differ from the start offset across a daylight saving change.
				computedDeadline_tmp = computedDeadline_tmp - WTContext.getContext().getTimeZone().getOffset(computedDeadline_tmp);
			}

			Timestamp computedDeadlineAfterOffsetAdjustment = new Timestamp(computedDeadline_tmp); 
			if(logger.isDebugEnabled()) {
				logger.debug("Final Deadline Time After Offest Calculation ::"+computedDeadlineAfterOffsetAdjustment);
			}

			deadline = computedDeadlineAfterOffsetAdjustment;
		}

		// A process duration caps the deadline: the earlier of the activity deadline and the
		// process deadline is kept, and the process deadline is never earlier than process start
		// plus duration.
		if (processDuration > 0) {
			long startTime = getParentProcess().getStartTime().getTime();
			Timestamp storedDeadline = new Timestamp(startTime + processDuration);
			computedDeadline = calendarService.calculateDeadline(
			  systemCalendarOwner, startTime, processDuration);

			if (computedDeadline.before(storedDeadline)) {
				computedDeadline = storedDeadline;
			}

			if (deadline == null || computedDeadline.before(deadline)) {
				deadline = computedDeadline;
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("   WfActivity.computeDeadline - OUT: deadline = " + deadline);
		}

		return deadline;
	}


	// The administrators group owns the system calendar; a missing group is a runtime failure
	// rather than a checked one.
	private WTPrincipal getSystemCalendarOwner() throws WTException {
		WTGroup administrators = OrganizationServicesHelper.manager.getGroup(
		  AdministrativeDomainHelper.ADMIN_GROUP_NAME,
		  AdministrativeDomainHelper.ADMIN_GROUP_SERVICE);

		if (administrators == null) {
			throw new WTRuntimeException("No administrator group");
		}

		return administrators;
	}


	/**
    * This method retrieves the parent process using the read-only object
    * of the parent reference.
    *
    * @return  WfProcess containing this WfActivity
    * @throws WTException
    */
	public WfProcess getParentProcessReadOnly()throws WTException {
		boolean previousEnforcementValue =
		SessionServerHelper.manager.setAccessEnforced(false);

		try {
			WfContainer parentContainer = (WfContainer)
			  parentProcessRef.getReadOnlyObject();

			WfProcess process = null;

			if (parentContainer == null) {
				return null;
			}

			if (parentContainer instanceof WfProcess) {
				process = (WfProcess) parentContainer;
			}
			else {
				process = ((WfBlock) parentContainer).getParentProcessReadOnly();
			}

			return process;
		}
		finally {
			SessionServerHelper.manager.setAccessEnforced(previousEnforcementValue);
		}
	}


	/** This method sets the deadline field from the WfDueDate variable.
	 * This method also sets the start and end times of the activity.
	 * @return -1 if no due date variable is set; otherwise the current time.
	 *
	 **/
	public long updateWfDueDate() throws WTException {
		// Start time is reset and end time cleared on every call, whether or not a due date
		// exists; updateWfDuration does the same again just after.
		long nextIssueTime = -1;

		WfDueDate wfDueDate = getVarDueDate();

		//	Go ahead and set the start and end times!
		long nowTimeInMs = System.currentTimeMillis();
		Timestamp startTime = new Timestamp(nowTimeInMs);
		setStartTime(startTime);
		setEndTime(null);

		//	Implements defaultValue=null for deadline due date.
		if (wfDueDate != null) {
			// A due date variable without a date clears the deadline; no variable at all leaves it
			// unchanged.
			if (wfDueDate.getDeadline() != null) {
				setDeadline(new Timestamp(wfDueDate.getDeadline().getTime()));
				nextIssueTime = nowTimeInMs;
			}
			else {
				setDeadline(null);
			}
		}
		return nextIssueTime;
	}


	/** This method sets the deadline duration from the WfDuration variable.
	 * This method also sets the start and end times of the activity.
	 *
	 * @return -1 if no positive duration is set; otherwise the current time.
	 */
	public long updateWfDuration() throws WTException {
		long nextIssueTime = -1;

		WfDuration duration = getVarDuration();

		//	Go ahead and set the start and end times!
		long nowTimeInMs = System.currentTimeMillis();
		Timestamp startTime = new Timestamp(nowTimeInMs);
		setStartTime(startTime);
		setEndTime(null);

		if (duration != null) {
			long durationInMillis = duration.getDurationInMillis();
			if (durationInMillis > 0) {
				setDeadlineDuration(durationInMillis);
				nextIssueTime = nowTimeInMs;
			}
			else {
				// A zero or negative duration variable resets the deadline duration to 0.
				this.setDeadlineDuration(0);
			}
		}

		return nextIssueTime;
	}


// This updates whether they should be notified etc. and is done every time the
// activity starts, not just when created.
	public boolean updateWfAssigneeNotification() throws WTException {
			boolean rtnValue = false;

		WfAssigneeNotification notify = getVarNotification();
		WfEventConfiguration currentEventConfig = getEventConfiguration();

		if (notify != null) {
			// Any requested notification forces the overdue action to notify and queues the
			// deadline check; the approaching and past deadline checks are queued only for
			// positive offsets.
			if (notify.isNotifyAssignees() || notify.isNotifyResponsibleRole()) {
				//	Notification is requested, so the overdue action is always notify.
				currentEventConfig.setOverdueAction(WfOverdueActionType.NOTIFY, true);
				WfEngineServerHelper.service.queueDeadlineCheck(this);
				rtnValue = true;
				if (notify.getTimeBeforeDeadlineAssignees() > 0 || notify.getTimeBeforeDeadline() > 0) {
					currentEventConfig.setNotifyOnApproachingDeadline(true);
					WfEngineServerHelper.service.queueTimeToDeadlineCheck(this);
				}
				if (notify.getTimeAfterDeadlineAssignees() > 0 || notify.getTimeAfterDeadline() > 0) {
					currentEventConfig.setNotifyOnPastDeadline(true);
					WfEngineServerHelper.service.queueTimePastDeadlineCheck(this);
				}
			}
		}
		return rtnValue;
	}


}
