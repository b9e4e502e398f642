/*
 * Base class for workflow processes and activities: it holds their run state, timing figures,
 * deadline data and context variables, and moves them between states. changeStateAttributes is the
 * state machine. For each WfTransition it checks the current WfState, then either returns null as
 * a no-op, throws TransitionNotAllowedException, or updates the state and the running and
 * suspended totals. The changeStateTime field marks the moment of the last change for those
 * totals. START also resolves due-date and duration variables, sets the deadline and queues
 * deadline checks through WfEngineServerHelper.service. Stored data is read back through
 * readVersion, which picks a field layout by the stream's version UID.
 */
package wt.workflow.engine;

import com.ptc.windchill.annotations.metadata.Changeable;
import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.ColumnType;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SupportedAPI;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.enterprise.Simple;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.Persistable;
import wt.fc.PersistenceServerHelper;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.LifeCycleTemplate;
import wt.log4j.LogR;
import wt.pds.PDSObjectInput;
import wt.pom.Transaction;
import wt.session.SessionServerHelper;
import wt.util.EnumeratorVector;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfExpression;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.definer.WfTemplateObjectReference;

/**
 * Declares the persisted properties. key is frozen and stored in the wtkey column as a sequence.
 * timeToDeadline and timePastDeadline are marked non-persistent, so after a load from the database
 * they are null. Their getters therefore recompute them lazily. The three schedule-queue entry
 * numbers start at 0.
 */
@GenAsPersistable(superClass = Simple.class,interfaces = WTContained.class, versions = 4617302337003698326L, properties = {
		@GeneratedProperty(name = "name", type = String.class, supportedAPI = SupportedAPI.PUBLIC, javaDoc = "Human readable, descriptive identifier of the execution object.", accessors = {@PropertyAccessors(setExceptions = {})}, constraints = @PropertyConstraints(upperLimit = 4000)),
		@GeneratedProperty(name = "description", type = String.class, javaDoc = "Description of the execution object.", accessors = {@PropertyAccessors(setExceptions = {})}, constraints = @PropertyConstraints(upperLimit = 4000)),
		@GeneratedProperty(name = "priority", type = long.class, supportedAPI = SupportedAPI.PUBLIC, javaDoc = "Relative priority of the execution object in the set of all objects of a given type.  Valid values are numbers between one and five, with three being \"normal\" and one as the \"highest\" priority.", accessors = {@PropertyAccessors(setExceptions = {})}),
		@GeneratedProperty(name = "state", type = WfState.class, javaDoc = "State of the object.", accessors = {@PropertyAccessors(setExceptions = {})}, constraints = {@PropertyConstraints(upperLimit = 40)}, columnProperties = {@ColumnProperties(index = true)}),
		@GeneratedProperty(name = "context", type = ProcessData.class, supportedAPI = SupportedAPI.PUBLIC, javaDoc = "Input and output data for the execution object.  The context is described by a set of named variables (also called \"attributes\" or \"properties\").  These variables can be both read and written by the object. The context for a process correspond to the global data for all process activities.  For activities, it is possible to map its (local) variables onto process (global) variables.  This mapping provides the way by which activities communicate data.", accessors = {@PropertyAccessors(setExceptions = {})}, columnProperties = {@ColumnProperties(columnType = ColumnType.INLINE_BLOB)}),
		@GeneratedProperty(name = "startTime", type = Timestamp.class, javaDoc = "Time the execution of the object started.  Set by the 'start' transition.", accessors = {@PropertyAccessors(setExceptions = {})}),
		@GeneratedProperty(name = "endTime", type = Timestamp.class, javaDoc = "Time in which the enactment of the object ended. It is set by the complete, terminate and abort transitions.", accessors = {@PropertyAccessors(setExceptions = {})}),
		@GeneratedProperty(name = "template", type = WfTemplateObjectReference.class, javaDoc = "Reference to the template object from which the execution object was derived.  This object can be accessed using the 'getTemplate' method.", accessors = {@PropertyAccessors(setExceptions = {})}),
		@GeneratedProperty(name = "deadline", type = Timestamp.class, javaDoc = "Attribute that captures when the activty or process should complete.  It is computed adding the start time and the duration attributes (duration and process duration) from the object's template.  <p>The algorithm for computing the deadline is the following.  The deadline is computed twice: by summing the current time to duration and the time the the host process started (if there is one) to processDuration.  The least value is taken as the deadline.  The duration or processDuration attribute is ignored is it is zero (no value was set).  If both attributes are zero, the dealine is left null.  <p>The computed deadline value can be overwritten using the setDeadline method.  If duration is null or if the dealine is not explictly set, its value is 'null' meaning that there is no dealine and the object is never 'overdue.'", accessors = {@PropertyAccessors(setExceptions = {})}),
		@GeneratedProperty(name = "suspendTime", type = long.class, javaDoc = "Total time in milliseconds the object has been suspended.", accessors = {@PropertyAccessors(setExceptions = {})}),
		@GeneratedProperty(name = "alertTime", type = long.class, javaDoc = "Total time in milliseconds the execution object has been running.", accessors = {@PropertyAccessors(setExceptions = {})}),
		@GeneratedProperty(name = "changeStateTime", type = long.class, javaDoc = "Time of the last change of state.  This is an internal attribute  used to compute suspend and alert times.", accessors = {@PropertyAccessors(getAccess = GetAccess.PROTECTED, setExceptions = {})}),
		@GeneratedProperty(name = "eventConfiguration", type = WfEventConfiguration.class, javaDoc = "Attribute holding which internal execution events should be recorded and/or emitted.", accessors = {@PropertyAccessors(setExceptions = {})}),
		@GeneratedProperty(name = "key", type = long.class, javaDoc = "Identifier of the execution object.  The key of a WfProcess is unique amongst the set of all processes created by a particular WfProcessTemplate; the  key of an activity is unique within the set of all activities contained in a particular WfProcess.  <p> Implementation note: the easiest way to satisfy the uniqueness constraints is to make the key unique over all processes.", accessors = {@PropertyAccessors(setExceptions = {})}, constraints = {@PropertyConstraints(changeable = Changeable.FROZEN, upperLimit = 40)}, columnProperties = {@ColumnProperties(index = true, columnName = "wtkey", columnType = ColumnType.SEQUENCE)}),
		@GeneratedProperty(name = "timeToStart", type = Timestamp.class, javaDoc = "Time the execution of the object should wait until it starts.  If null execution starts immediately.  For stand-alone processes the default time to start is computed by adding the startDelay to the current time, if startDelay is not zero.  If startDelay is zero then timeToStart is left null.  <p>For nested processes and activities the current time is added to both the startDelay and the startProcessDelay: the greater is picked as the timeToStart.  If both startDelay and startProcessDelay are zero then timeToStart is left null. <p>For stand alone processes it should be possible to overwrite the default time with an absolute time.", accessors = {@PropertyAccessors(setExceptions = {})}),
		@GeneratedProperty(name = "timeToDeadline", type = Timestamp.class, javaDoc = "Time the execution of the object that, when reached, triggers a notification to appropriate parties that the deadline is approaching.", accessors = {@PropertyAccessors(setExceptions = {})}, columnProperties = {@ColumnProperties(persistent = false)}),
		@GeneratedProperty(name = "timePastDeadline", type = Timestamp.class, javaDoc = "Time the execution of the object that, when reached, triggers a notification to appropriate parties that the deadline has passed..", accessors = {@PropertyAccessors(setExceptions = {})}, columnProperties = {@ColumnProperties(persistent = false)}),
		@GeneratedProperty(name = "deadlineDuration", type = long.class, javaDoc = "Attribute that captures a time span after which the activty or process should be completed.  It is used to compute the deadline.  See the deadline attribute on this class.", accessors = {@PropertyAccessors(setExceptions = {})}),
		@GeneratedProperty(name = "adSQEN", type = long.class, initialValue = "0", javaDoc = "Attribute that captures a the ScheduleQueueEntry number.  "
				+ "for the approaching Deadline check.  It is used to lookup this entry "
				+ "so that it can be removed id a deadline update is in progress.", accessors = {@PropertyAccessors(setExceptions = {})}),
		@GeneratedProperty(name = "dSQEN", type = long.class, initialValue = "0", javaDoc = "Attribute that captures a the ScheduleQueueEntry number.  "
				+ "for the deadline check.  It is used to lookup this entry "
				+ "so that it can be removed id a deadline update is in progress.", accessors = {@PropertyAccessors(setExceptions = {})}),
		@GeneratedProperty(name = "pdSQEN", type = long.class, initialValue = "0", javaDoc = "Attribute that captures a the ScheduleQueueEntry number.  "
				+ "for the past Deadline check.  It is used to lookup this entry "
				+ "so that it can be removed id a deadline update is in progress.", accessors = {@PropertyAccessors(setExceptions = {})})

})
public abstract class WfExecutionObject extends _WfExecutionObject {

	public final static String EXCEPTION_MESSAGE = "Exception";

	static final long serialVersionUID = 1L;

	// The level of this logger may be forced to DEBUG by the static block when the verbose
	// property is on.
	private static final Logger logger = LogR.getLogger(WfExecutionObject.CLASSNAME);
	
	// Stream version UIDs of earlier field layouts. readVersion and readOldVersion compare an
	// incoming UID against these, and each one selects its own field order.
	private static final long R70_EXTERNALIZATION_VERSION_UID = 4077840114888180046L ;
	private static final long R60_EXTERNALIZATION_VERSION_UID = -1638837744117471147L;
	private static final long R30_EXTERNALIZATION_VERSION_UID = -3497717159166414703L;
	// Final flag, so it is assigned exactly once, in the static block below.
	private final static boolean VERBOSE;
	// Key looked up in the transaction map by evaluateExpression. A Boolean true stored under it
	// suppresses the START expression.
	private static final String SKIP_START_TRANSITION_EXPRESSION = "skipStartTransitionExpression";

	static {
		// Reads the local property wt.workflow.engine.verbose, which defaults to false. Any
		// failure is rethrown as ExceptionInInitializerError, so the class never loads with
		// VERBOSE unassigned.
		try {
			VERBOSE = WTProperties.getLocalProperties().getProperty("wt.workflow.engine.verbose", false);
			if (VERBOSE) {
				// The level is only raised. If DEBUG or a finer level such as TRACE is already in
				// effect, it is left alone and the finer setting survives.
				if (!logger.isDebugEnabled()) {
					logger.setLevel(Level.DEBUG);
				}
			}
		} catch (Throwable t) {
			logger.error("Error initializing " + WfExecutionObject.class.getName(), t);
			throw new ExceptionInInitializerError(t);
		}
	}

	// Picks the reader by version. The current UID and R70 each have a dedicated reader. Every
	// other UID goes to readOldVersion, which handles R60 and R30 and hands anything else to the
	// superclass.
	@Override
	protected boolean readVersion(final WfExecutionObject obj,
			final ObjectInput input, final long version, final boolean superRead,
			final boolean nested) throws IOException, ClassNotFoundException  {

		boolean retVal;
		if (version == EXTERNALIZATION_VERSION_UID) {
			retVal = readVersion4617302337003698326L(input,version,nested);
		} else if (version == R70_EXTERNALIZATION_VERSION_UID) {
			retVal = readVersion_R70_EXTERNALIZATION_VERSION_UID(input,version,nested);
		} else {
			retVal = readOldVersion(input, version, superRead, nested);
			// Only for unmatched versions read from a PDSObjectInput, EvolvableHelper is asked to
			// have the stored blob rewritten. Reads of the current or R70 layouts never make this
			// request.
			if (input instanceof PDSObjectInput)
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}

		return retVal;

	}

	@Override
	boolean readOldVersion(final ObjectInput input, final long version,
			final boolean superRead, final boolean nested)
					throws IOException, ClassNotFoundException {

		boolean retVal = true;

		// The R60 layout is the R70 layout without containerReference, so the container reference
		// is not set from this stream. Fields come in alphabetical name order, and the writer's
		// order must match exactly; swapping two reads shifts every later field.
		if (version == R60_EXTERNALIZATION_VERSION_UID) {
			if (!nested) {
				super_readExternal_WfExecutionObject(input);
			}
			alertTime = input.readLong();
			changeStateTime = input.readLong();
			context = (ProcessData) input.readObject();
			deadline = (java.sql.Timestamp) input.readObject();
			description = (java.lang.String) input.readObject();
			endTime = (java.sql.Timestamp) input.readObject();
			eventConfiguration = (wt.workflow.engine.WfEventConfiguration) input.readObject();
			key = input.readLong();
			name = (java.lang.String) input.readObject();
			priority = input.readLong();
			startTime = (java.sql.Timestamp) input.readObject();
			// The state is stored as a string. EnumeratedTypeUtil is tried first, and when it
			// throws WTInvalidParameterException the string is parsed with WfState.toWfState
			// instead.
			String enumValueAsString = (java.lang.String) input.readObject();
			try {
				state = (wt.workflow.engine.WfState) EnumeratedTypeUtil
						.toEnumeratedType(enumValueAsString);
			} catch (WTInvalidParameterException wtipe) {
				state = WfState.toWfState(enumValueAsString);
			}
			suspendTime = input.readLong();
			template = (wt.workflow.definer.WfTemplateObjectReference) input.readObject();
			timeToStart = (java.sql.Timestamp) input.readObject();

			// The two notification times are read only when the stream is not a PDSObjectInput.
			// From persistence streams they stay null and are recomputed by their getters on first
			// use.
			if (!(input instanceof PDSObjectInput)) {
				timePastDeadline = (java.sql.Timestamp) input.readObject();
				timeToDeadline = (java.sql.Timestamp) input.readObject();
			}

		} else {

			// The R30 layout never reads superclass data here, even when not nested. Its last
			// object is the template reference, and timeToStart stays unset.
			if (version == R30_EXTERNALIZATION_VERSION_UID) {
				alertTime = input.readLong();
				changeStateTime = input.readLong();
				context = (ProcessData) input.readObject();
				deadline = (java.sql.Timestamp) input.readObject();
				description = (java.lang.String) input.readObject();
				endTime = (java.sql.Timestamp) input.readObject();
				eventConfiguration = (wt.workflow.engine.WfEventConfiguration) input.readObject();
				key = input.readLong();
				name = (java.lang.String) input.readObject();
				priority = input.readLong();
				startTime = (java.sql.Timestamp) input.readObject();
				// Unlike the other layouts, R30 parses the state only through WfState.toWfState,
				// with no EnumeratedTypeUtil attempt.
				state = WfState.toWfState((java.lang.String) input.readObject());
				suspendTime = input.readLong();
				template = (wt.workflow.definer.WfTemplateObjectReference) input.readObject();
			} else {
				// An unknown version inside a nested read cannot be handed on, because a nested
				// read covers only this class's own fields. It fails with InvalidClassException,
				// which reports both the stream UID and the local UID.
				if (nested) {
					throw new InvalidClassException(wt.workflow.engine.WfExecutionObject.CLASSNAME,
							"Local class not compatible: stream classdesc externalizationVersionUID="
									+ version
									+ " local class externalizationVersionUID="
									+ EXTERNALIZATION_VERSION_UID);
				} else {
					retVal = super_readVersion_WfExecutionObject(this, input,
							version, false, false);
					// if this class didn't recognize this version and super read any part
					// of it ( superRead == false ),
					// and this is our first time through ( nested == false ),
					// then have super read its "extension 0"
					if (retVal && !superRead
							&& version != EXTERNALIZATION_VERSION_UID) {
						// The extension's own version UID comes next in the stream. Passing
						// nested=true reads only this class's fields without rereading superclass
						// data. If that UID is also unknown, the nested branch above throws.
						long versionEx0 = input.readLong();
						readVersion(this, input, versionEx0, false, true);
					}
				}

			}

		}

		// True for the R60 and R30 layouts; otherwise whatever the superclass reader reported.
		return retVal;
	}

	/**
	 * Set the deadline.
	 *
	 * @param t -
	 *            Timestamp time in which the object should be finished
	 */
	@Override
	public void setDeadline(Timestamp t) {
		// setNanos(0) clears the whole fractional second on the caller's own Timestamp object, so
		// the argument itself is altered. Example: 10:00:00.750 is stored as 10:00:00.000. A
		// caller that must keep its value passes a copy, as START does.
		if (t != null) {
			t.setNanos(0);
		}
		deadline = t;
	}

	/**
	 * Get the event configuration, taken from the template if not set.
	 */
	@Override
	public WfEventConfiguration getEventConfiguration() {
		// Copied from the template on first use and cached in the field. Later changes to the
		// template's configuration are not seen once a value is cached. This requires the template
		// reference to resolve.
		if (eventConfiguration == null) {
			eventConfiguration = ((WfTemplateObject) getTemplate().getObject()).getEventConfiguration();
		}
		return eventConfiguration;
	}

	/**
	 * Get the Time To Deadline
	 *
	 * @return -
	 *         Timestamp time in which the object should be notifed that the deadline is approaching
	 */
	@Override
	public Timestamp getTimeToDeadline() {

		// Cached after the first computation. setDeadline does not clear the cache, so code that
		// changes the deadline must also call computeTimeToDeadline, as changeDeadline does. RESET
		// clears the cache.
		if (timeToDeadline == null) {
			timeToDeadline = calculateTimeToDeadline();
		}
		return timeToDeadline;
	}

	/**
	 * Get the Time Past Deadline
	 *
	 * @return -
	 *         Timestamp time in which the object should be notifed that the deadline has past.
	 */
	@Override
	public Timestamp getTimePastDeadline() {

		// Same lazy caching as getTimeToDeadline. The cache is refreshed by
		// computeTimePastDeadline and cleared by RESET.
		if (timePastDeadline == null) {
			timePastDeadline = calculateTimePastDeadline();
		}
		return timePastDeadline;
	}

	/**
	 * Change the attributes of the EO according with the transition passed as a parameter.
	 *
	 * @param aTransition
	 *            The transition type.
	 */
	public WfExecutionObject changeStateAttributes(WfTransition aTransition) throws WTException {
		logger.isDebugEnabled();
		if (logger.isDebugEnabled()) {
			logger.debug("=> WfExecutionObject.changeStateAttributes - IN: " + getName() + " (" + getClass().getName()
					+ ")" + "\n      current state = " + state.toString() + ", transition = " + aTransition.getDisplay());
		}
		WfExecutionObject thisObject;

		// Every branch follows one contract. It returns null when the object already sits in the
		// target state, throws TransitionNotAllowedException when the state cannot take the
		// transition, and otherwise updates fields in memory and returns the object. Leaving
		// OPEN_RUNNING adds the elapsed time to alertTime, and leaving
		// OPEN_NOT_RUNNING_SUSPENDED_INTERMITTED adds it to suspendTime.
		if (aTransition.equals(WfTransition.START)) {
			if (state.equals(WfState.OPEN_RUNNING)) {
				if (logger.isDebugEnabled()) {
					logger.debug("   changeStateAttributes - OUT: transition not allowed: " + aTransition + " in state "
							+ state);
				}
				return null;
			}
			thisObject = this;

			// Each value is the first context variable whose declared class is exactly WfDueDate
			// or WfDuration, or null when there is none.
			WfDueDate ddata = thisObject.getVarDueDate();
			WfDuration duration = thisObject.getVarDuration();

			WfDueDate pddata = null;
			WfDuration pduration = null;
			boolean r_deadline = false;

			// For an activity, the parent process's due date and duration are used only where the
			// activity has none of its own. r_deadline records that at least one was inherited,
			// which later skips computeDeadline.
			if (thisObject instanceof WfActivity) {
				WfProcess pProcess = ((WfActivity) thisObject).getParentProcess();
				pddata = pProcess.getVarDueDate();
				pduration = pProcess.getVarDuration();
				if (logger.isDebugEnabled()) {
					logger.debug("   changeStateAttributes - : pdueData: " + pddata + ", pduration " + pduration);
				}
			}
			if (pddata != null && ddata == null) {
				ddata = pddata;
				r_deadline = true;
			}
			if (pduration != null && duration == null) {
				duration = pduration;
				r_deadline = true;
			}
			if (logger.isDebugEnabled()) {
				logger.debug("   changeStateAttributes - : r_deadline: " + r_deadline);
			}
			// An inherited deadline is kept only under two conditions: the parent process has a
			// business object, and that object is LifeCycleManaged with a routing lifecycle
			// template. A non-routing template or a missing business object clears r_deadline, so
			// computeDeadline runs. A business object that is not LifeCycleManaged leaves
			// r_deadline true.
			if (r_deadline && thisObject instanceof WfActivity) {
				WfProcess pProcess = ((WfActivity) thisObject).getParentProcess();
				WTReference pboRef = pProcess.getBusinessObjectReference(new ReferenceFactory());
				if (logger.isDebugEnabled()) {
					logger.debug("   changeStateAttributes - : pboRef: " + pboRef);
				}
				if (pboRef != null) {
					Persistable pboObject = pboRef.getObject();
					if (logger.isDebugEnabled()) {
						logger.debug("   changeStateAttributes - : pboObject: " + pboObject);
					}
					if (pboObject instanceof LifeCycleManaged) {
						LifeCycleManaged lifemanaged = (LifeCycleManaged) pboObject;
						LifeCycleTemplate lifeCycleTemplate = (LifeCycleTemplate) lifemanaged.getLifeCycleTemplate()
								.getObject();
						if (!lifeCycleTemplate.isRouting()) {
							r_deadline = false;
						}
						if (logger.isDebugEnabled()) {
							logger.debug("   changeStateAttributes - : not a routing r_deadline: " + r_deadline);
						}
					}
				} else {
					r_deadline = false;
				}
			}

			thisObject.getVarNotification();
			// the process could be closed and then reseted
			if (WfState.CLOSED.includes(state)) {
				if (thisObject instanceof WfActivity) {
					thisObject = ((WfActivity) thisObject).changeState(WfTransition.RESET, false);

				} else {
					thisObject = changeState(WfTransition.RESET);
				}
			} else if (!state.equals(WfState.OPEN_NOT_RUNNING_NOT_STARTED)) {
				Object[] args = { aTransition.getDisplay(), state.getDisplay() };
				throw new TransitionNotAllowedException("wt.workflow.engine.engineResource",
						"1", args);
			}
			// A single instant is used for startTime, computeDeadline and changeStateTime so that
			// all three agree. Example: now=1000 gives startTime 1000, and alert accounting starts
			// from 1000.
			long now = System.currentTimeMillis();

			// reset times
			thisObject.setStartTime(new Timestamp(now));
			thisObject.setEndTime(null);

			// The deadline changes only when a WfDueDate variable exists; a variable holding no
			// deadline clears it. Copying into a new Timestamp keeps setDeadline's setNanos(0)
			// from altering the Timestamp held in the context variable.
			if (ddata != null) {
				if (ddata.getDeadline() != null) {
					thisObject.setDeadline(new Timestamp(ddata.getDeadline().getTime()));
				} else {
					thisObject.setDeadline(null);
				}
			}

			// A positive duration is stored in milliseconds, and zero or below is stored as 0.
			// With no WfDuration variable, the existing deadlineDuration is left as it was.
			if (duration != null) {
				if (duration.getDuration() > 0) {
					thisObject.setDeadlineDuration(duration.getDurationInMillis());
				} else {
					thisObject.setDeadlineDuration(0);
				}
			}

			// Deadline computation is left to the subclass. It is skipped only when an inherited
			// deadline was kept.
			if (!r_deadline) {
				thisObject.computeDeadline(now);
			}

			// Stamping changeStateTime before entering OPEN_RUNNING is what lets a later COMPLETE,
			// SUSPEND, SKIP, TERMINATE or ABORT add the running period to alertTime.
			thisObject.setChangeStateTime(now);
			thisObject.setState(WfState.OPEN_RUNNING);
			if (logger.isDebugEnabled()) {
				logger.debug("   obj = " + thisObject.getName() + ", deadline = " + thisObject.getDeadline()
						+ ", configuration = " + thisObject.getEventConfiguration().isOverdueAction());
			}
			// update the deadline and time to deadline schedule queue's entries (if any)
			if (thisObject.getDeadline() != null && thisObject.getEventConfiguration().isOverdueAction())
				WfEngineServerHelper.service.queueDeadlineCheck(thisObject);
			if (thisObject.getTimeToDeadline() != null &&
					thisObject.getEventConfiguration().isNotifyOnApproachingDeadline())
				WfEngineServerHelper.service.queueTimeToDeadlineCheck(thisObject);
			if (thisObject.getTimePastDeadline() != null &&
					thisObject.getEventConfiguration().isNotifyOnPastDeadline())
				WfEngineServerHelper.service.queueTimePastDeadlineCheck(thisObject);
			// The caller must use this returned object, which may differ from this when a reset
			// ran above.
			return thisObject;

		} else if (aTransition.equals(WfTransition.COMPLETE)) {
			// COMPLETE on a closed object is a no-op, and only a running object may complete.
			// Example: running since changeStateTime=2000, completed at 9000, gives alertTime +=
			// 7000.
			if (WfState.CLOSED.includes(state)) {
				if (logger.isDebugEnabled()) {
					logger.debug("   changeStateAttributes - OUT: transition not allowed: " + aTransition + " in state "
							+ state);
				}
				return null;
			}
			if (!state.equals(WfState.OPEN_RUNNING)) {

				Object[] args = { aTransition.getDisplay(), state.getDisplay() };
				throw new TransitionNotAllowedException("wt.workflow.engine.engineResource",
						"1", args);
			}
			long now = System.currentTimeMillis();
			endTime = new Timestamp(System.currentTimeMillis());
			alertTime += now - changeStateTime;
			changeStateTime = now;
			state = WfState.CLOSED_COMPLETED_EXECUTED;

		} else if (aTransition.equals(WfTransition.DISABLE)) {
			// DISABLE is accepted only from not-started. A second DISABLE is a no-op.
			if (state.equals(WfState.OPEN_NOT_RUNNING_SUSPENDED_DISABLED)) {
				if (logger.isDebugEnabled()) {
					logger.debug("   changeStateAttributes - OUT: transition not allowed: " + aTransition + " in state "
							+ state);
				}
				return null;
			}
			if (!state.equals(WfState.OPEN_NOT_RUNNING_NOT_STARTED)) {
				Object[] args = { aTransition.getDisplay(), state.getDisplay() };
				throw new TransitionNotAllowedException("wt.workflow.engine.engineResource",
						"1", args);
			}
			state = WfState.OPEN_NOT_RUNNING_SUSPENDED_DISABLED;

		} else if (aTransition.equals(WfTransition.ENABLE)) {
			// ENABLE only returns a disabled object to not-started. It is a no-op on a not-started
			// object and throws from other states.
			if (state.equals(WfState.OPEN_NOT_RUNNING_NOT_STARTED)) {
				if (logger.isDebugEnabled()) {
					logger.debug("   changeStateAttributes - OUT: transition not allowed: " + aTransition + " in state "
							+ state);
				}
				return null;
			}
			if (!state.equals(WfState.OPEN_NOT_RUNNING_SUSPENDED_DISABLED)) {
				Object[] args = { aTransition.getDisplay(), state.getDisplay() };
				throw new TransitionNotAllowedException("wt.workflow.engine.engineResource",
						"1", args);
			}
			state = WfState.OPEN_NOT_RUNNING_NOT_STARTED;

		} else if (aTransition.equals(WfTransition.SUSPEND)) {
			// SUSPEND is accepted only while running. The running period up to now is added to
			// alertTime before the state changes.
			if (state.equals(WfState.OPEN_NOT_RUNNING_SUSPENDED_INTERMITTED)) {
				if (logger.isDebugEnabled()) {
					logger.debug("   changeStateAttributes - OUT: transition not allowed: " + aTransition + " in state "
							+ state);
				}
				return null;
			}
			if (!state.equals(WfState.OPEN_RUNNING)) {
				Object[] args = { aTransition.getDisplay(), state.getDisplay() };
				throw new TransitionNotAllowedException("wt.workflow.engine.engineResource",
						"1", args);
			}
			long now = System.currentTimeMillis();
			alertTime += now - changeStateTime;
			changeStateTime = now;
			state = WfState.OPEN_NOT_RUNNING_SUSPENDED_INTERMITTED;

		} else if (aTransition.equals(WfTransition.RESUME)) {
			// RESUME is accepted only from the intermitted suspension. Example: suspended at 5000
			// and resumed at 8000 gives suspendTime += 3000. endTime is cleared because the object
			// is running again.
			if (state.equals(WfState.OPEN_RUNNING)) {
				if (logger.isDebugEnabled()) {
					logger.debug("   changeStateAttributes - OUT: transition not allowed: " + aTransition + " in state "
							+ state);
				}
				return null;
			}
			if (!state.equals(WfState.OPEN_NOT_RUNNING_SUSPENDED_INTERMITTED)) {
				Object[] args = { aTransition.getDisplay(), state.getDisplay() };
				throw new TransitionNotAllowedException("wt.workflow.engine.engineResource",
						"1", args);
			}
			long now = System.currentTimeMillis();
			suspendTime += now - changeStateTime;
			changeStateTime = now;
			state = WfState.OPEN_RUNNING;
			endTime = null;

		} else if (aTransition.equals(WfTransition.SKIP)) {
			// SKIP has no state guard. Timing totals grow only from the running or intermitted
			// states. Example: skipping a not-started object adds nothing, sets endTime to now and
			// closes it as not executed.
			long now = System.currentTimeMillis();
			if (state.equals(WfState.OPEN_RUNNING)) {
				alertTime += now - changeStateTime;
				changeStateTime = now;
			} else if (state.equals(WfState.OPEN_NOT_RUNNING_SUSPENDED_INTERMITTED)) {
				suspendTime += now - changeStateTime;
				changeStateTime = now;
			}
			endTime = new Timestamp(now);
			state = WfState.CLOSED_COMPLETED_NOT_EXECUTED;

		} else if (aTransition.equals(WfTransition.TERMINATE)) {
			// TERMINATE and ABORT share the same guard and accounting and differ only in the
			// closed state they set. Both are no-ops on objects that are already closed.
			if (WfState.CLOSED.includes(state)) {
				if (logger.isDebugEnabled()) {
					logger.debug("   changeStateAttributes - OUT: transition not allowed: " + aTransition + " in state "
							+ state);
				}
				return null;
			}
			long now = System.currentTimeMillis();
			if (state.equals(WfState.OPEN_RUNNING)) {
				alertTime += now - changeStateTime;
				changeStateTime = now;
			} else if (state.equals(WfState.OPEN_NOT_RUNNING_SUSPENDED_INTERMITTED)) {
				suspendTime += now - changeStateTime;
				changeStateTime = now;
			}
			endTime = new Timestamp(now);
			state = WfState.CLOSED_TERMINATED;

		} else if (aTransition.equals(WfTransition.ABORT)) {
			if (WfState.CLOSED.includes(state)) {
				if (logger.isDebugEnabled()) {
					logger.debug("   changeStateAttributes - OUT: transition not allowed: " + aTransition + " in state "
							+ state);
				}
				return null;
			}
			long now = System.currentTimeMillis();
			if (state.equals(WfState.OPEN_RUNNING)) {
				alertTime += now - changeStateTime;
				changeStateTime = now;
			} else if (state.equals(WfState.OPEN_NOT_RUNNING_SUSPENDED_INTERMITTED)) {
				suspendTime += now - changeStateTime;
				changeStateTime = now;
			}
			endTime = new Timestamp(now);
			state = WfState.CLOSED_ABORTED;

		} else if (aTransition.equals(WfTransition.RESET)) {
			// RESET on a not-started object changes nothing, yet it still returns this rather than
			// null. Otherwise the context is reset against the template first, then totals and
			// times are cleared. key, name, deadlineDuration and the queue entry numbers are kept.
			if (state.equals(WfState.OPEN_NOT_RUNNING_NOT_STARTED)) {
			} else {
				resetValues();
				alertTime = 0;
				suspendTime = 0;
				startTime = null;
				endTime = null;
				deadline = null;
				timeToDeadline = null;
				timePastDeadline = null;
				changeStateTime = 0;
				state = WfState.OPEN_NOT_RUNNING_NOT_STARTED;
			}
		} else {
			// A transition matching none of the branches is a runtime error rather than a checked
			// one.
			throw new WTRuntimeException("Unknown transition: " + aTransition);
		}
		logger.debug("=> WfExecutionObject.changeStateAttributes - OUT");
		return this;
	}

	/**
	 * Valid transitions for this model
	 *
	 * @return an Enumeration with all valid transitions
	 */
	public Enumeration validTransitions() {
		// RESET is always offered. Closed states get nothing else, while open states add
		// TERMINATE, ABORT and moves specific to their state. An open state outside the four known
		// ones throws. changeStateAttributes still applies its own checks, whatever this list
		// holds.
		EnumeratorVector enumerator = new EnumeratorVector();
		enumerator.addElement(WfTransition.RESET);
		if (WfState.OPEN.includes(state)) {
			enumerator.addElement(WfTransition.TERMINATE);
			enumerator.addElement(WfTransition.ABORT);
			if (state.equals(WfState.OPEN_NOT_RUNNING_NOT_STARTED)) {
				enumerator.addElement(WfTransition.START);
				enumerator.addElement(WfTransition.SKIP);
				enumerator.addElement(WfTransition.DISABLE);
			} else if (state.equals(WfState.OPEN_NOT_RUNNING_SUSPENDED_DISABLED)) {
				enumerator.addElement(WfTransition.ENABLE);
			} else if (state.equals(WfState.OPEN_NOT_RUNNING_SUSPENDED_INTERMITTED)) {
				enumerator.addElement(WfTransition.RESUME);
			} else if (state.equals(WfState.OPEN_RUNNING)) {
				enumerator.addElement(WfTransition.COMPLETE);
				enumerator.addElement(WfTransition.SUSPEND);
			} else {
				Object[] args = { "WfExecutionObject.validTransitions" };
				throw new WTRuntimeException("wt.workflow.engine.engineResource", "0",
						args);

			}
		}
		return enumerator;
	}

	@Override
	public String toString() {
		// Reads each attribute through its getter. getState().getDisplay() needs a non-null state,
		// which initialize sets.
		StringBuffer s = new StringBuffer(super.toString());
		s.append("\n name = " + getName());
		s.append("\n description = " + getDescription());
		s.append("\n key = " + getKey());
		s.append("\n state = " + getState().getDisplay());
		s.append("\n priority = " + getPriority());
		s.append("\n context = " + getContext());
		s.append("\n template = " + getTemplate());
		s.append("\n start time = " + getStartTime());
		s.append("\n end time = " + getEndTime());
		s.append("\n deadline = " + getDeadline());
		s.append("\n suspend time = " + getSuspendTime());
		s.append("\n alert time = " + getAlertTime());
		s.append("\n change state time = " + changeStateTime);
		return s.toString();
	}

	/**
	 * Evaluates the template's expression for the given transition.
	 *
	 * @param _state
	 *            the transition
	 * @return the (possibly refreshed) execution object
	 * @throws WTException
	 */
	public WfExecutionObject evaluateExpression(Object _state) throws WTException {
		// The result is this when the START expression is skipped, when there is no template or no
		// expression, or when the expression is blank. Otherwise the result is a freshly restored
		// instance carrying the updated context. A false result throws FailedTransitionException.
		// Callers must carry on with the returned object.
		WfExecutionObject obj;

		if (logger.isDebugEnabled()) {
			logger.debug("=> WfExecutionObject.evaluateExpression - IN: " + _state);
		}

		if (_state.equals(WfTransition.START)) {
			// check if the skip flag is set in the transaction map
			if (logger.isDebugEnabled()) {
				logger.debug(
						"=> checking value SKIP_START_TRANSITION_EXPRESSION from global transactoin map "
								+ _state);
			}

			boolean skipExpressionExecution = false;
			// The skip flag is honoured only when a Boolean is stored under the key. Values of any
			// other type are ignored.
			Map map = getTransactionMap();
			if ((map.containsKey(SKIP_START_TRANSITION_EXPRESSION))
					&& (map.get(SKIP_START_TRANSITION_EXPRESSION) instanceof Boolean)) {
				skipExpressionExecution = (Boolean) map.get(SKIP_START_TRANSITION_EXPRESSION);
			}

			if (logger.isDebugEnabled()) {
				logger.debug("=> value  of SKIP_START_TRANSITION_EXPRESSION from global transactoin map "
						+ skipExpressionExecution);
			}

			if (skipExpressionExecution) {
				if (logger.isDebugEnabled()) {
					logger.debug("=> skipping START transition evaluation for " + _state);
				}
				return this;
			}
		}

		WfTemplateObject template = null;
		obj = this;

		try {
			// If the template reference cannot be resolved, the failure is tolerated only for a
			// process being terminated. The template then stays null and the method returns this.
			template = (WfTemplateObject) this.template.getObject();
		} catch (WTRuntimeException e) {
			if (this instanceof WfProcess) {
				if (_state.equals(WfTransition.TERMINATE)) {
					if (logger.isDebugEnabled()) {
						logger.debug(" Exception " + e);
					}
				} else {
					throw e;
				}
			} else {
				throw e;
			}
		}

		if (template != null) {
			WfExpression expression = WfDefinerHelper.service.getTransitionExpression(template, _state);
			if (expression == null || expression.getExprBody() == null
					|| expression.getExprBody().trim().length() == 0) {
				logger.debug("   WfExecutionObject.evaluateExpression - OUT: expression not found or was empty");
				return this;
			} else {
				Boolean status = null;
				Object[] objs;
				// Access enforcement is switched off while the expression runs, and the previous
				// setting is restored in finally so that an exception cannot leave it off.
				boolean r_enforced = SessionServerHelper.manager.setAccessEnforced(false);
				try {
					// The expression receives the context's values as an array and may replace
					// elements in it. That same array is written back after the restore below.
					objs = obj.context.getObjects();
					status = (Boolean) expression.execute(objs);
				} finally {
					SessionServerHelper.manager.setAccessEnforced(r_enforced);
				}
				if (!status.booleanValue()) {
					Object[] args = { _state.toString(), getName() };
					throw new FailedTransitionException("wt.workflow.engine.engineResource",
							"21", args);
				}
				// refresh the object and set the context values
				obj = (WfExecutionObject) PersistenceServerHelper.manager.restore(obj);
				// Only the values produced by the expression are applied on top of the freshly
				// loaded object, and the update stores them.
				obj.context.setValues(objs);
				PersistenceServerHelper.manager.update(obj);
				logger.debug("   evaluateExpression - OUT");
			}
		}
		return obj;
	}

	/**
	 * Reset variables in the context that are not defined in the process template.
	 *
	 *
	 * @exception wt.util.WTException
	 */
	public void resetValues() throws WTException {
		// Variables not in the template's context signature are reset. This requires the template
		// reference to resolve.
		WfTemplateObject templateObj = (WfTemplateObject) template.getObject();
		getContext().reset(templateObj.getContextSignature());
	}

	/**
	 * Method that returns the identifier to be used to refer to the object in error messages
	 *
	 * @return A string to be used for identification purposes.
	 */
	@Override
	public String getIdentity() {
		// The name is used as the identity, so objects with the same name are not told apart in
		// messages.
		return name;
	}

	/**
	 * Indicates if the execution object is overdue. An execution object is considered overdue if its deadline is
	 * before its end time (when closed) or before the current time.
	 */
	public boolean isOverdue() {
		// No deadline means never overdue. A closed object is compared using its end time, and an
		// open one using the current time. Example: deadline 10:00 and closed at 09:30 gives
		// false; open at 10:05 gives true; an end time equal to the deadline is not overdue.
		Timestamp temp = null;
		if (getDeadline() == null) {
			return false;
		}
		if (WfState.CLOSED.includes(getState())) {
			temp = getEndTime();
		} else {
			temp = new Timestamp(System.currentTimeMillis());
		}
		if (getDeadline().before(temp)) {
			return true;
		}
		return false;
	}

	/**
	 * Method to change the state of an execution object.
	 *
	 * @param aTransition
	 *            The transition type.
	 */
	public abstract WfExecutionObject changeState(WfTransition aTransition) throws WTException;

	/**
	 * Method to compute the deadline
	 *
	 * @param time
	 *            The time in milliseconds at which the object is being started
	 */
	protected abstract void computeDeadline(long time) throws WTException;

	// Recomputes the cached notification time from the current deadline; callers use this after
	// changing the deadline.
	protected void computeTimeToDeadline() {
		timeToDeadline = calculateTimeToDeadline();
	}

	// Recomputes the cached past-deadline time from the current deadline, in the same way.
	protected void computeTimePastDeadline() {
		timePastDeadline = calculateTimePastDeadline();
	}

	/**
	 * Method to change the deadline.
	 */
	public WfExecutionObject changeDeadline(Timestamp newDeadline) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("=> WfExecutionObject.changeDeadline: new Deadline = " + newDeadline + ", old deadline = "
					+ getDeadline());

		}
		// Two nulls, or equal timestamps, leave everything untouched and return this without
		// starting a transaction.
		Timestamp oldDeadline = getDeadline();
		if ((newDeadline == oldDeadline) || (newDeadline != null && newDeadline.equals(oldDeadline))
				|| (oldDeadline != null && oldDeadline.equals(newDeadline))) {
			return this;
		}

		// Inside one transaction the method locks, sets the deadline, recomputes both notification
		// times, updates and restores. These steps must happen in this order so that the stored
		// row and the returned instance agree.
		Transaction tr = new Transaction();
		WfExecutionObject theExecObj = this;
		try {
			tr.start();
			// The locked instance returned by the helper is the one changed and returned; the
			// original this is not modified.
			theExecObj = (WfExecutionObject) WfEngineServerHelper.lock(theExecObj);
			theExecObj.setDeadline(newDeadline);
			theExecObj.computeTimeToDeadline();
			theExecObj.computeTimePastDeadline();
			PersistenceServerHelper.manager.update(theExecObj);
			// we should not lose the object
			theExecObj = (WfExecutionObject) PersistenceServerHelper.manager.restore(theExecObj);
			tr.commit();
			// Clearing tr marks success. In finally, a non-null tr means an exception occurred, so
			// the transaction is rolled back and nothing is queued.
			tr = null;
		} finally {
			if (tr != null) {
				tr.rollback();
			} else if (newDeadline != null) {
				// try to update the three schedule queue entries
				// send Time To Deadline check notification
				if (theExecObj.getTimeToDeadline() != null &&
						theExecObj.getEventConfiguration().isNotifyOnApproachingDeadline())
					WfEngineServerHelper.service.queueTimeToDeadlineCheck(theExecObj);
				// send deadline check notification
				if (theExecObj.getDeadline() != null && theExecObj.getEventConfiguration().isOverdueAction())
					WfEngineServerHelper.service.queueDeadlineCheck(theExecObj);
				// send Time Past Deadline check notification
				if (theExecObj.getTimePastDeadline() != null &&
						theExecObj.getEventConfiguration().isNotifyOnPastDeadline())
					WfEngineServerHelper.service.queueTimePastDeadlineCheck(theExecObj);

			}
			logger.debug("   WfExecutionObject.changeDeadline - OUT");
		}
		return theExecObj;
	}

	// Zeroes the three schedule-queue entry numbers on this instance only, without persisting
	// them, and always returns true.
	public boolean removeDeadlineQueueEntries() throws WTException {
		logger.debug("   WfExecutionObject.removeDeadlineQueueEntries - IN");

		// reset the schedule queue entry numbers
		adSQEN = 0;
		dSQEN = 0;
		pdSQEN = 0;

		logger.debug("   WfExecutionObject.removeDeadlineQueueEntries - OUT");
		return true;
	}

	// Reads the current layout: the R70 fields plus adSQEN, dSQEN, deadlineDuration and pdSQEN,
	// each in its alphabetical slot. The writer must emit fields in this exact order.
	@Override
	boolean readVersion4617302337003698326L(final ObjectInput input,
			@SuppressWarnings("unused")
			final long version, final boolean nested) throws IOException,
			ClassNotFoundException  {
		if (!nested) {
			super_readExternal_WfExecutionObject(input);
		}
			adSQEN = input.readLong();
			alertTime = input.readLong();
			changeStateTime = input.readLong();
			// The container reference appears in streams from the R70 layout onward.
			containerReference = (wt.inf.container.WTContainerRef) (input.readObject());
			context = (ProcessData) input.readObject();
			dSQEN = input.readLong();
			deadline = (java.sql.Timestamp) input.readObject();
			deadlineDuration = input.readLong();
			description = (java.lang.String) input.readObject();
			endTime = (java.sql.Timestamp) input.readObject();
			eventConfiguration = (wt.workflow.engine.WfEventConfiguration) input.readObject();
			key = input.readLong();
			name = (java.lang.String) input.readObject();
			pdSQEN = input.readLong();
			priority = input.readLong();
			startTime = (java.sql.Timestamp) input.readObject();
			String enumValueAsString = (java.lang.String) input.readObject();
			try {
				state = (wt.workflow.engine.WfState) EnumeratedTypeUtil.toEnumeratedType(enumValueAsString);
			} catch (WTInvalidParameterException wtipe) {
				state = WfState.toWfState(enumValueAsString);
			}
			suspendTime = input.readLong();
			template = (wt.workflow.definer.WfTemplateObjectReference) input.readObject();
			timeToStart = (java.sql.Timestamp) input.readObject();

				if (!(input instanceof PDSObjectInput)) {
					timePastDeadline = (java.sql.Timestamp) input.readObject();
					timeToDeadline = (java.sql.Timestamp) input.readObject();
				}

		return true;
	}

	/**
	 * Set the time to deadline (notification time)
	 *
	 * @return timeToDeadline - the time the object should be marked as being at the time to deadline
	 */
	protected Timestamp calculateTimeToDeadline() {
		logger.debug("=> WfExecutionObject.calculateTimeToDeadline - IN");
		// With no deadline there is nothing to notify, so null is returned.
		if (deadline == null) {
			return null;
		}
		Timestamp timeToDeadline = null;
		long timeToElapse = 0;
		// A positive offset from the assignee notification variable wins; otherwise the template's
		// time-to-deadline offset is used. Example: deadline 12:00 with a 2-hour variable offset
		// gives 10:00. With a template offset of zero, the result equals the deadline.
		if (getVarNotification() != null) {
			timeToElapse = getVarNotification().getTimeBeforeDeadlineInMillis();
		}
		if (timeToElapse > 0) {
			timeToDeadline = new Timestamp(deadline.getTime() - timeToElapse);
		} else {
			timeToElapse = ((WfTemplateObject) getTemplate().getObject()).getTimeToDeadline().getTimeToElapse();
			timeToDeadline = new Timestamp(deadline.getTime() - timeToElapse);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("   calculateTimeToDeadline - OUT: time to deadline = " + timeToDeadline);
		}
		return timeToDeadline;
	}

	/**
	 * Set the time past the deadline(notification time)
	 *
	 * @return timePastDeadline - the time the object deadline has past
	 */
	protected Timestamp calculateTimePastDeadline() {
		logger.debug("=> WfExecutionObject.calculateTimePastDeadline - IN");
		if (deadline == null) {
			return null;
		}
		Timestamp timePastDeadline = null;
		long timePast = 0;
		// Mirrors calculateTimeToDeadline, except that the offset is added. Example: deadline
		// 12:00 with a 30-minute offset gives 12:30. A zero variable offset falls back to the
		// template's past-deadline offset.
		if (getVarNotification() != null) {
			timePast = getVarNotification().getTimeAfterDeadlineInMillis();
		}
		if (timePast > 0) {
			timePastDeadline = new Timestamp(deadline.getTime() + timePast);
		} else {
			timePast = ((WfTemplateObject) getTemplate().getObject()).getTimePastDeadline().getTimeToElapse();
			timePastDeadline = new Timestamp(deadline.getTime() + timePast);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("   calculateTimePastDeadline - OUT: time past deadline = " + timePastDeadline);
		}
		return timePastDeadline;
	}

	@Override
	protected void initialize() throws WTException {
		System.out.println("In WfExecutionObject.initialize for getExchangeRef");
		// With no container given, the object is placed in the exchange container.
		initialize(WTContainerHelper.service.getExchangeRef());
	}

	/**
	 * Overload Modeled initialize. Initializes the object in the given container.
	 */
	protected void initialize(WTContainerRef containerReference) throws WTException {
		// The superclass is initialized first, and then the state is set to not-started. The
		// domain is taken from the container's system domain, so the container reference must
		// resolve. A veto on the container is rethrown as WTException.
		super.initialize();
		state = WfState.OPEN_NOT_RUNNING_NOT_STARTED;
		try {
			setContainerReference(containerReference);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		setDomainRef(((WTContainer) containerReference.getObject()).getSystemDomainReference());
		suspendTime = 0;
		alertTime = 0;
	}

	// Scans the context in getNames order and returns the first variable whose declared class is
	// exactly WfDueDate; a subclass does not match. The result is null when no variable matches or
	// its value is null.
	protected WfDueDate getVarDueDate() {
		logger.debug("=> WfExecutionObject.getVarDueDate - IN");
		ProcessData data = getContext();
		String vars[] = data.getNames();
		WfDueDate ddata = null;
		for (int i = 0; i < vars.length; i++) {
			if (data.getVariableClass(vars[i]) == WfDueDate.class) {
				ddata = (WfDueDate) data.getValue(vars[i]);
				break;
			}
		}
		logger.debug("=> WfExecutionObject.getVarDueDate - OUT");
		return ddata;
	}

	// Same scan as getVarDueDate, matching the exact class WfDuration.
	protected WfDuration getVarDuration() {
		logger.debug("=> WfExecutionObject.getVarDuration - IN");
		ProcessData data = getContext();
		String vars[] = data.getNames();
		WfDuration duration = null;
		for (int i = 0; i < vars.length; i++) {
			if (data.getVariableClass(vars[i]) == WfDuration.class) {
				duration = (WfDuration) data.getValue(vars[i]);
				break;
			}
		}
		logger.debug("=> WfExecutionObject.getVarDuration - OUT");
		return duration;
	}

	// Same scan, matching the exact class WfAssigneeNotification. The deadline notification
	// calculations depend on this lookup.
	protected WfAssigneeNotification getVarNotification() {
		logger.debug("=> WfExecutionObject.getVarNotification - IN");
		ProcessData data = getContext();
		String vars[] = data.getNames();
		WfAssigneeNotification notification = null;
		for (int i = 0; i < vars.length; i++) {
			if (data.getVariableClass(vars[i]) == WfAssigneeNotification.class) {
				notification = (WfAssigneeNotification) data.getValue(vars[i]);
				break;
			}
		}
		logger.debug("=> WfExecutionObject.getVarNotification - OUT");
		return notification;
	}

	// Reads the R70 layout, which is the current one without the three queue entry numbers and
	// deadlineDuration. Those fields are not read and keep whatever value the instance already
	// had.
	private boolean readVersion_R70_EXTERNALIZATION_VERSION_UID(
			final ObjectInput input,
			@SuppressWarnings("unused")
			final long version,
			final boolean nested) throws IOException, ClassNotFoundException {

		if (!nested) {
			super_readExternal_WfExecutionObject(input);
		}
		alertTime = input.readLong();
		changeStateTime = input.readLong();
		containerReference = (wt.inf.container.WTContainerRef) (input.readObject());
		context = (ProcessData) input.readObject();
		deadline = (java.sql.Timestamp) input.readObject();
		description = (java.lang.String) input.readObject();
		endTime = (java.sql.Timestamp) input.readObject();
		eventConfiguration = (wt.workflow.engine.WfEventConfiguration) input.readObject();
		key = input.readLong();
		name = (java.lang.String) input.readObject();
		priority = input.readLong();
		startTime = (java.sql.Timestamp) input.readObject();
		String enumValueAsString = (java.lang.String) input.readObject();
		try {
			state = (wt.workflow.engine.WfState) EnumeratedTypeUtil.toEnumeratedType(enumValueAsString);
		} catch (WTInvalidParameterException wtipe) {
			state = WfState.toWfState(enumValueAsString);
		}
		suspendTime = input.readLong();
		template = (wt.workflow.definer.WfTemplateObjectReference) input.readObject();
		timeToStart = (java.sql.Timestamp) input.readObject();
		if (!(input instanceof wt.pds.PDSObjectInput)) {
			timePastDeadline = (java.sql.Timestamp) input.readObject();
			timeToDeadline = (java.sql.Timestamp) input.readObject();
		}

		return true;
	}

	/**
	 * Set the time to deadline (notification time)
	 *
	 * @return timeToDeadline - the time the object should be marked as being at the time to deadline
	 */
	protected Timestamp calculateTimeToDeadline(boolean isAssignee) {
		logger.debug("=> WfExecutionObject.calculateTimeToDeadlineForAssignee - IN isAssignee" + isAssignee);
		if (deadline == null) {
			return null;
		}
		Timestamp timeToDeadline = null;
		long timeToElapse = 0;
		if (getVarNotification() != null) {
			// isAssignee selects the assignee-specific offset of the notification variable. A zero
			// or missing offset falls back to the same template offset that the no-argument
			// version uses.
			if (isAssignee) {
				timeToElapse = getVarNotification().getTimeBeforeDeadlineAssigneesInMillis();
			} else {
				timeToElapse = getVarNotification().getTimeBeforeDeadlineInMillis();
			}
		}
		if (timeToElapse > 0) {
			timeToDeadline = new Timestamp(deadline.getTime() - timeToElapse);
		} else {
			timeToElapse = ((WfTemplateObject) getTemplate().getObject()).getTimeToDeadline().getTimeToElapse();
			timeToDeadline = new Timestamp(deadline.getTime() - timeToElapse);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("   calculateTimeToDeadlineForAssignee - OUT: time to deadline = " + timeToDeadline);
		}
		return timeToDeadline;
	}

	/**
	 * Get the Time To Deadline
	 *
	 * @return -
	 *         Timestamp time in which the object should be notifed that the deadline is approaching
	 */
	public Timestamp getTimeToDeadline(boolean isAssignee) {
		// Unlike the no-argument getter, this result is computed on every call and never cached.
		return calculateTimeToDeadline(isAssignee);
	}

	private Map getTransactionMap() throws WTException {
		Transaction currentTransaction = Transaction.getCurrentTransaction();
		Map map;
		// A shared transaction uses the shared map; any other transaction uses the global map. The
		// START skip flag is looked up in the map chosen here.
		if (currentTransaction.isShared()) {
			map = Transaction.getSharedMap();
		} else {
			map = Transaction.getGlobalMap();
		}
		return map;
	}
}
