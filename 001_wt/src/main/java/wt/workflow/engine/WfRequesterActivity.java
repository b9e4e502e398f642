/*
 * Models a workflow activity whose work is done by a separate container, a block or a nested
 * process, reached through performerRef. Most getters delegate to that performer and rethrow
 * WTException as WTRuntimeException; the context and time getters also throw when no performer is
 * set. changeState passes transitions down to the performer, and for a process it first copies the
 * parent process's context, priority and primary business object into it, or queues a START whose
 * time to start lies ahead. receiveEvent takes a WfTransition, sets this activity's state inside a
 * transaction, evaluates any router expression, then registers and propagates the event. Both
 * entry points report failures to the engine service once and rethrow a WfException marked as
 * registered.
 */
package wt.workflow.engine;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.log4j.LogR;
import wt.pom.Transaction;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.workflow.WfException;

@GenAsPersistable(superClass = WfActivity.class, interfaces = WfRequester.class, versions = 9185927545572799892L, tableProperties = @TableProperties(compositeIndex1 = "parentProcessRef.key.id"))
public class WfRequesterActivity extends _WfRequesterActivity {
  static final long serialVersionUID = 0x00000001;

  private static final Logger logger = LogR.getLogger(WfRequesterActivity.CLASSNAME);

  /**
   * Read once from the local property wt.workflow.engine.verbose, default false; when true it
   * forces this class's logger to DEBUG even if the logging setup left it higher.
   */
  private static final boolean VERBOSE;
  static {
    try {
      VERBOSE = WTProperties.getLocalProperties().getProperty("wt.workflow.engine.verbose", false);
      if (VERBOSE && !logger.isDebugEnabled()) {
        logger.setLevel(Level.DEBUG);
      }
    }
    catch (Throwable e) {
      logger.error("Error initializing " + WfRequesterActivity.class.getName(), e);
      // Any failure here aborts class initialization, so the class cannot be used at all.
      throw new ExceptionInInitializerError(e);
    }
  }

  /**
   * @exclude
   */
  boolean readOldVersion(java.io.ObjectInput in, long versionID, boolean readVersionCalledFromSubclass, final boolean rearWriteFanctoring) throws java.io.IOException,
      java.lang.ClassNotFoundException {
    boolean successfulRead = true;

    // Version 9150611091338085037 stored only the performer, as a WfProcessReference. For any
    // other old version, rearWriteFanctoring rejects the stream; otherwise the superclass reads
    // its part, and when called directly for a non-current version a further version id is read
    // from the stream and dispatched again through readVersion. The result is whatever the
    // superclass read returned.
    if (versionID == 9150611091338085037L)
      performerRef = (WfProcessReference) in.readObject();
    else if (rearWriteFanctoring) { throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + versionID
        + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID); }
    // package-protected, not private or subclass can't access it
    else if ((successfulRead = super_readVersion_WfRequesterActivity(this, in, versionID, false, false)) && !readVersionCalledFromSubclass
        && versionID != EXTERNALIZATION_VERSION_UID && readVersion(this, in, in.readLong(), false, true)) {
      // already handled in readVersion
    }

    return successfulRead;
  }

  /**
   * Returns a one line description of the receiver.
   *
   * @return a one line description of the receiver
   */
  public String toString() {
    return "REQUESTER ACTIVITY: performer = " + getPerformerRef();
  }

  public static WfRequesterActivity newWfRequesterActivity(WfContainer performer) throws WTException {
    WfRequesterActivity activity = new WfRequesterActivity();
    activity.initialize(performer);
    return activity;
  }

  /**
   * Gets the name of the object
   */
  public String getName() {
    try {
      WfContainer performer = getPerformer();
      // Unlike the context and time getters below, a missing performer gives null here instead of
      // an exception.
      return performer == null ? null : performer.getName();
    }
    catch (WTException e) {
      throw new WTRuntimeException(e);
    }
  }

  /**
   * Gets the description of the object
   */
  public String getDescription() {
    try {
      WfContainer performer = getPerformer();
      return performer == null ? null : performer.getDescription();
    }
    catch (WTException e) {
      throw new WTRuntimeException(e);
    }
  }

  /**
   * Gets the data context associated with this object
   */
  public ProcessData getContext() {
    try {
      WfContainer performer = getPerformer();
      // A missing performer is an error for data and timing, reported through engine resource key
      // 5; setContext and every getter after it follow the same pattern.
      if (performer == null) {
        throw new WTRuntimeException("wt.workflow.engine.engineResource", "5", null);
      }
      return performer.getContext();
    }
    catch (WTException e) {
      throw new WTRuntimeException(e);
    }
  }

  /**
   * Sets the data context associated with this work
   *
   * @param d
   *          the data
   */
  public void setContext(ProcessData d) {
    try {

      WfContainer performer = getPerformer();
      if (performer == null) {
        throw new WTRuntimeException("wt.workflow.engine.engineResource", "5", null);
      }
      performer.setContext(d);
    }
    catch (WTException e) {
      throw new WTRuntimeException(e);
    }
  }

  /**
   * Gets the start time of the performer
   */
  public Timestamp getStartTime() {
    try {
      WfContainer performer = getPerformer();
      if (performer == null) {
        throw new WTRuntimeException("wt.workflow.engine.engineResource", "5", null);
      }
      return performer.getStartTime();
    }
    catch (WTException e) {
      throw new WTRuntimeException(e);
    }
  }

  /**
   * Gets the end time for the relevant object
   */
  public Timestamp getEndTime() {
    try {
      WfContainer performer = getPerformer();
      if (performer == null) {
        throw new WTRuntimeException("wt.workflow.engine.engineResource", "5", null);
      }
      return performer.getEndTime();
    }
    catch (WTException e) {
      throw new WTRuntimeException(e);
    }
  }

  /**
   * Gets the deadline for this object
   */
  public Timestamp getDeadline() {
    try {
      WfContainer performer = getPerformer();
      if (performer == null) {
        throw new WTRuntimeException("wt.workflow.engine.engineResource", "5", null);
      }
      return performer.getDeadline();
    }
    catch (WTException e) {
      throw new WTRuntimeException(e);
    }
  }

  /**
   * Get the alert time
   */
  public long getAlertTime() {
    try {
      WfContainer performer = getPerformer();
      if (performer == null) {
        throw new WTRuntimeException("wt.workflow.engine.engineResource", "5", null);
      }
      return performer.getAlertTime();
    }
    catch (WTException e) {
      throw new WTRuntimeException(e);
    }
  }

  /**
   * Get the suspension
   */
  public long getSuspendTime() {
    try {
      WfContainer performer = getPerformer();
      if (performer == null) {
        throw new WTRuntimeException("wt.workflow.engine.engineResource", "5", null);
      }
      return performer.getSuspendTime();
    }
    catch (WTException e) {
      throw new WTRuntimeException(e);
    }
  }

  /**
   * Handles a transition event; a completed iterated block whose expression holds starts a new iteration.
   */
  public void receiveEvent(Object targetObj) throws WTException {

    if (logger.isDebugEnabled()) {
      logger.debug("=> WfRequesterActivity.receiveEvent - IN: " + getName() + ", event = " + targetObj);
    }
    // Only transitions are accepted as incoming events; a router result can replace the event only
    // after this check.
    if (!(targetObj instanceof WfTransition)) {
      throw new WTRuntimeException("Unsupported event");
    }

    WfTransition regulatedTransition;
    regulatedTransition = (WfTransition) targetObj;

    WfRequesterActivity activity = this;
    // Read before locking or changing anything, so registerEvent records the state the activity
    // actually left.
    WfState fromState = getState();

    Transaction trx = new Transaction();

    try {
      trx.start();

      // The lock returns the locked copy; every later change and update goes through activity, not
      // this.
      activity = (WfRequesterActivity) WfEngineServerHelper.lock(activity);

      if (logger.isDebugEnabled()) {
        logger.debug("   WfRequesterActivity.receiveEvent, lock acquired on " + getName());
      }

      if (regulatedTransition.equals(WfTransition.COMPLETE)) {
        WfContainer container = getPerformer();

        if (container instanceof WfBlock) {
          WfBlock block = (WfBlock) container;

          // For an iterated block whose expression still holds, RESET then START begins another
          // pass, and the method commits and returns without closing this activity or registering
          // and propagating the event. RESET has to come first to reopen the closed block.
          if (block.isIterated() && block.evaluateBlockExpression()) {
            logger.debug("   block is iterated and expression is true");
            block.changeState(WfTransition.RESET);
            block.changeState(WfTransition.START);

            if (logger.isDebugEnabled()) {
              logger.debug("   WfRequesterActivity.receiveEvent - OUT: new iteration");
            }
            trx.commit();
            trx = null;
            return;
          }

          activity.setState(WfState.CLOSED_COMPLETED_EXECUTED);
          PersistenceServerHelper.manager.update(activity);
        }
        else {
          activity.setState(WfState.CLOSED_COMPLETED_EXECUTED);
          PersistenceServerHelper.manager.update(activity);

          getParentProcess();
          Object routerValue = null;

          // A router result that is not null replaces the event for the rest of the method,
          // including registerEvent and propagateEvent. A String result is evaluated once, a
          // Vector element by element in order, and the COMPLETE transition is evaluated last in
          // either case.
          if (activity.hasRouterExpression()) {
            routerValue = activity.evaluateRouterExpression();
            PersistenceServerHelper.manager.update(activity);
          }
          // The router result replaces the event that is registered and propagated
          if (routerValue != null) {
            targetObj = routerValue;
          }
          if (targetObj instanceof String) {
            activity = (WfRequesterActivity) activity.evaluateExpression(targetObj);
          }
          else if (targetObj instanceof Vector) {
            Enumeration events = ((Vector) targetObj).elements();
            while (events.hasMoreElements()) {
              activity = (WfRequesterActivity) activity.evaluateExpression(events.nextElement());
            }
          }
          activity = (WfRequesterActivity) activity.evaluateExpression(regulatedTransition);
          activity.writeValues();
        }
      }
      else {
        if (regulatedTransition.equals(WfTransition.START)) {
          try {
            // Each START counts one more trip, so a trip count of 2 becomes 3; a veto from the
            // setter is rethrown as WTException.
            activity.setTripCount(getTripCount() + 1);
          }
          catch (WTPropertyVetoException e) {
            throw new WTException(e);
          }
          activity.setState(WfState.OPEN_RUNNING);
        }
        else if (regulatedTransition.equals(WfTransition.DISABLE)) {
          activity.setState(WfState.OPEN_NOT_RUNNING_SUSPENDED_DISABLED);
        }
        else if (regulatedTransition.equals(WfTransition.ENABLE)) {
          activity.setState(WfState.OPEN_NOT_RUNNING_NOT_STARTED);
        }
        else if (regulatedTransition.equals(WfTransition.SUSPEND)) {
          activity.setState(WfState.OPEN_NOT_RUNNING_SUSPENDED_INTERMITTED);
        }
        else if (regulatedTransition.equals(WfTransition.RESUME)) {
          activity.setState(WfState.OPEN_RUNNING);
        }
        else if (regulatedTransition.equals(WfTransition.SKIP)) {
          activity.setState(WfState.CLOSED_COMPLETED_NOT_EXECUTED);
        }
        else if (regulatedTransition.equals(WfTransition.TERMINATE)) {
          activity.setState(WfState.CLOSED_TERMINATED);
        }
        else if (regulatedTransition.equals(WfTransition.ABORT)) {
          activity.setState(WfState.CLOSED_ABORTED);
        }
        else if (regulatedTransition.equals(WfTransition.RESET)) {
          activity.setState(WfState.OPEN_NOT_RUNNING_NOT_STARTED);
        }
        else {
          // Any other transition, for example COMPLETE_TASK, is not valid for this activity and
          // fails with engine resource key 0.
          Object[] args = {"WfRequesterActivity.reciveEvent"};
          throw new WTRuntimeException("wt.workflow.engine.engineResource", "0", args);
        }
        // Every branch that reaches this point persists the new state with a single update; the
        // COMPLETE branches saved theirs above.
        PersistenceServerHelper.manager.update(activity);
      }
      activity.registerEvent(targetObj, fromState);
      activity.propagateEvent(targetObj);

      if (logger.isDebugEnabled()) {
        logger.debug("   WfRequesterActivity.receiveEvent - OUT");
      }
      trx.commit();
      trx = null;
    }
    catch (WTException wte) {
      // An exception already reported deeper in the call chain is not reported again; whatever was
      // caught is rethrown as a registered WfException built for this transition.
      if (!(wte instanceof WfException) || !((WfException) wte).isRegistered()) {
        WfEngineServerHelper.service.executionErrorEvent(activity, wte);
      }

      WfException re = getWfException(wte, regulatedTransition);
      re.setRegistered(true);
      throw re;

    }
    finally {
      // trx is set to null only after a commit, so a non-null value here means an exception or
      // early exit left the transaction open and it must be undone.
      if (trx != null) {
        trx.rollback();
      }
    }
  }

  /**
   * Changes the state of the performer; a start may be queued until the time to start is reached.
   */
  public WfExecutionObject changeState(WfTransition transition) throws WTException {
    if (logger.isDebugEnabled()) {
      logger.debug("=> WfRequesterActivity.changeState - IN, transition = " + transition);
    }
    WfContainer container = getPerformer();
    WfRequesterActivity activity = this;

    // Only a START on a performer that is not a block can be deferred. The time to start is
    // computed and saved only if none is stored yet; when it lies in the future, for example an
    // hour after now, the START is handed to the engine queue and the activity returns without
    // opening a transaction.
    if (transition.equals(WfTransition.START) && !(container instanceof WfBlock)) {
      long now = System.currentTimeMillis();

      if (logger.isDebugEnabled()) {
        logger.debug("   WfRequesterActivity.changeState - START: " + getName() + ", time to start = " + getTimeToStart() + ", now = " + new Timestamp(now));
      }
      if (activity.getTimeToStart() == null) {
        Timestamp timeToStart = activity.computeTimeToStart(now);
        if (timeToStart != null) {
          activity.setTimeToStart(timeToStart);
          activity = (WfRequesterActivity) PersistenceHelper.manager.save(activity);
        }
      }

      if ((activity.getTimeToStart() != null) && activity.getTimeToStart().after(new Timestamp(now))) {
        WfEngineServerHelper.service.queueStateChange(activity, transition, false, true);
        return activity;
      }
    }

    Transaction trx = new Transaction();

    try {
      trx.start();

      // Transitions other than START go straight to the performer.
      if (!transition.equals(WfTransition.START)) {
        container.changeState(transition);
      }
      else {
        if (container instanceof WfBlock) {
          WfBlock block = (WfBlock) container;

          // A block starts only when its expression holds; otherwise it is skipped.
          if (block.evaluateBlockExpression()) {
            block.changeState(WfTransition.START);
          }
          else {
            block.changeState(WfTransition.SKIP);
          }
        }
        else {
          // Starting twice fails, and a closed performer is reset first so it can run again; any
          // other state besides not started rejects the transition.
          if (getState().equals(WfState.OPEN_RUNNING)) {
            Object[] args = {getName()};
            throw new AlreadyRunningException("wt.workflow.engine.engineResource", "2", args);
          }
          else if (WfState.CLOSED.includes(getState())) {
            container = (WfContainer) container.changeState(WfTransition.RESET);
          }
          else if (!getState().equals(WfState.OPEN_NOT_RUNNING_NOT_STARTED)) {
            Object[] args = {transition.getDisplay(), getState().getDisplay()};
            throw new TransitionNotAllowedException("wt.workflow.engine.engineResource", "1", args);
          }

          // The refreshed performer is cast to WfProcess, so on this path a performer that is not
          // a block must be a process.
          container = (WfProcess) PersistenceHelper.manager.refresh(container);

          WfProcess parentProc = getParentProcess();
          if (logger.isDebugEnabled()) {
            logger.debug("   requester activity - read values to process: process values\n" + parentProc.getContext());
          }
          // Parent context values are copied in through the input variable map, along with the
          // parent's priority, and the process is saved before it starts so the start sees these
          // values.
          container.getContext().readValues(parentProc.getContext(), getInputVariableMap());
          container.setPriority(parentProc.getPriority());
          if (container instanceof WfProcess) {
            logger.debug(" Setting the pbo for the nested process");
            ((WfProcess) container).setPrimaryBusinessObject(parentProc.getContext());
          }
          container = (WfProcess) PersistenceHelper.manager.save(container);
          if (logger.isDebugEnabled()) {
            logger.debug("   requester activity - read values to process: performer values\n" + container.getContext());
          }
          container.changeState(WfTransition.START);
        }
      }
      trx.commit();
      trx = null;

    }
    catch (WfException e) {
      // A WfException is reported only once; any other WTException is wrapped, reported and marked
      // registered before it is rethrown.
      if (!e.isRegistered()) {
        WfEngineServerHelper.service.executionErrorEvent(activity, e);
        e.setRegistered(true);
      }

      throw e;
    }
    catch (WTException e) {
      WfException wfe = new WfException(e);
      WfEngineServerHelper.service.executionErrorEvent(activity, e);
      wfe.setRegistered(true);
      throw wfe;

    }
    finally {
      if (trx != null) {
        trx.rollback();
      }
    }

    return activity;
  }

  /**
   * Gets the performer
   */
  public WfContainer getPerformer() throws WTException {
    // Returns null when there is no reference, and also when resolving the reference fails, since
    // every exception from that lookup is caught here.
    if (performerRef == null) {
      return null;
    }
    WfContainer performer = null;
    try {
      performer = (WfContainer) performerRef.getObject();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    catch (Throwable t) {
    }

    return performer;
  }

  /**
   * Current-version reader: the superclass fields are read first unless a subclass already read
   * them, then the performer as a WfContainerReference, where the older format held a
   * WfProcessReference.
   */
  boolean readVersion9185927545572799892L(ObjectInput in, long theVersionID, boolean readVersionCalledFromSubclass) throws IOException, ClassNotFoundException {
    if (!readVersionCalledFromSubclass) {
      super_readExternal_WfRequesterActivity(in);
    }

    performerRef = (WfContainerReference) in.readObject();
    return true;
  }

  /**
   * The queue flag is ignored; this always behaves like changeState with only the transition.
   */
  public WfExecutionObject changeState(WfTransition theTransition, boolean theQueueFlag) throws WTException {
    return changeState(theTransition);
  }
}
