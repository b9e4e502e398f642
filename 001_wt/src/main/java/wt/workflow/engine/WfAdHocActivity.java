/*
 * Drives a workflow activity whose work can be handed to a performer container, such as a process
 * or a block. changeState applies a transition in three ways. A deferred START may be queued as a
 * time event. For an existing performer, every transition other than RESET and START is forwarded
 * to it. The rest update the activity itself, evaluate routing, call doWork, then register and
 * propagate the event. receiveEvent takes transitions sent to the activity through the same steps,
 * each state change locking the activity inside its own transaction and rethrowing any WTException
 * as a registered WfException after reporting it once.
 */
package wt.workflow.engine;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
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
import wt.workflow.work.WfAssignedActivity;

/**
 * The version listed here matches the suffix of readVersion_7315038284781759810L below, which
 * reads that stored layout; the composite index covers the parent process reference.
 */
@GenAsPersistable(superClass = WfAssignedActivity.class, interfaces = {
    WfRequester.class }, versions = {
-7315038284781759810L }, tableProperties = @TableProperties(compositeIndex1 = "parentProcessRef.key.id"))
public class WfAdHocActivity extends _WfAdHocActivity
{
    static final long serialVersionUID = 1;

    /** A <code>Logger</code> to use for logging. */
    private static final Logger logger = LogR.getLogger(WfAdHocActivity.CLASSNAME);

    /** A flag for logging purposes. */
    private static final boolean VERBOSE;

    /** Value of the wt.workflow.engine.abortProcessOnAbort property. */
    private static final boolean ABORT_PROCESS_ON_ABORT;

    // Runs once at class load; a failure reading the local properties is logged and rethrown as
    // ExceptionInInitializerError, which leaves the class unusable.
    static
    {
        try
        {
            WTProperties props = WTProperties.getLocalProperties();
            // Both flags default to false when their property is absent.
            VERBOSE = props.getProperty("wt.workflow.engine.verbose", false);
            ABORT_PROCESS_ON_ABORT = props.getProperty("wt.workflow.engine.abortProcessOnAbort", false);
            // Verbose mode forces DEBUG on this class's logger, so every isDebugEnabled guard
            // below starts logging.
            if (VERBOSE && !logger.isDebugEnabled())
            {
                logger.setLevel(Level.DEBUG);
            }
        }
        catch (Throwable t)
        {
            logger.error("Error initializing " + WfAdHocActivity.class.getName(), t);
            throw new ExceptionInInitializerError(t);
        }
    }

    /**
     * Create a new WfAdHocActivity in the given container
     **/
    public static WfAdHocActivity newWfAdHocActivity(final WfContainer parent) throws WTException
    {
        // The new activity is bound to parent through initialize before it is returned.
        final WfAdHocActivity activity = new WfAdHocActivity();
        activity.initialize(parent);
        return activity;
    }

    public String toString()
    {
        return "AD HOC ACTIVITY: " + getName() + ", performer = " + getPerformerRef();
    }

    /**
     * @see WfActivity#getContext
     */
    public ProcessData getContext()
    {
        try
        {
            // With no performer, the activity's own context from the superclass is the only one
            // available.
            WfContainer containerRef = getPerformer();
            if (containerRef == null)
            {
                return super.getContext();
            }
            // The performer is restored through the persistence manager so the state check below
            // sees its current stored state.
            WfContainer container = (WfContainer) PersistenceServerHelper.manager.restore(containerRef);
            WfState containerState = container.getState();
            // a closed performer of a routed activity leaves only the
            // context of the ad hoc activity itself valid
            if (WfState.CLOSED.includes(containerState) && !getRouterType().equals(WfRouterType.NONE))
            {
                return super.getContext();
            }
            // if the container is a block, it can be iterated, and the
            // superclass context is used
            if (container instanceof WfBlock)
            {
                return super.getContext();
            }
            // Only a non-block performer that is open, or closed with router type NONE, supplies
            // the context itself.
            return container.getContext();
        }
        catch (WTException e)
        {
            // getContext declares no checked exceptions, so persistence failures surface as
            // WTRuntimeException.
            throw new WTRuntimeException(e);
        }
    }

    /**
     * Receive an event
     */
    public void receiveEvent(Object obj) throws WTException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("=> WfAdHocActivity.receiveEvent - IN: " + getName() + ", event = " + obj);
        } // end if logger.isDebugEnabled

        // Only WfTransition events are accepted, and anything else is rejected before any
        // transaction starts.
        if (!(obj instanceof WfTransition))
        {
            throw new WTRuntimeException("Unsupported event");
        }
        // if the ad hoc activity has a manual router, the event is ignored
        // unless it is a terminate event.
        if (getRouterType().equals(WfRouterType.MANUAL) || getRouterType().equals(WfRouterType.MANUAL_EXCLUSIVE))
        {
            // Under MANUAL or MANUAL_EXCLUSIVE routing, every transition except TERMINATE is
            // dropped without changing state, registering or propagating anything.
            if (!((WfTransition) obj).equals(WfTransition.TERMINATE))
                return;
        }

        WfAdHocActivity activity = this;
        {
            // Taken from this instance before locking, so registerEvent can record the state the
            // event started from.
            final WfState originalState = getState();
            final WfTransition eventTransition = (WfTransition) obj;

            // trx is set to null after each commit so the finally block skips rollback; any exit
            // before a commit, including an exception, rolls back.
            Transaction trx = new Transaction();
            try
            {
                trx.start(); // BEGIN TRANSACTION

                {
                    // The lock returns the locked copy, and all later changes are made on that
                    // copy rather than on this.
                    activity = (WfAdHocActivity) WfEngineServerHelper.lock(activity);

                    if (logger.isDebugEnabled())
                        logger.debug("   WfAdHocActivity.receiveEvent, lock acquired on " + this.getName());

                    //
                    // 1. compute new state if not at activity start
                    //

                    WfContainer containerRef = activity.getPerformer();

                    WfTransition trans = (WfTransition) obj;

                    // A START event skips steps 1 to 3 and is only registered and propagated
                    // below.
                    if (!trans.equals(WfTransition.START))
                    {
                        // changeStateAttributes returns null when the transition is not allowed;
                        // the transaction is then committed and the event is neither registered
                        // nor propagated.
                        activity = (WfAdHocActivity) activity.changeStateAttributes(trans);
                        if (activity == null)
                        {
                            logger.debug("   WfAdHocActivity.changeState: transition not ok, returning...");
                            trx.commit();
                            trx = null;
                            return;
                        }

                        // The new state is written before routing and doWork run.
                        PersistenceServerHelper.manager.update(activity);

                        //
                        // 2. evaluate routing expression
                        //
                        if (trans.equals(WfTransition.COMPLETE))
                        {
                            // an iterated block is restarted instead of finishing
                            if (!finished())
                            {
                                // finished() returns false after restarting an iterated block, so
                                // this completion stops here with no routing, doWork, registration
                                // or propagation.
                                trx.commit();
                                trx = null;
                                return;
                            }

                            // Without a router expression, or when it yields null, obj is still
                            // the WfTransition, which is neither a String nor a Vector, so no
                            // routing expression is evaluated.
                            Object routerResult = null;
                            if (activity.hasRouterExpression())
                            {
                                routerResult = activity.evaluateRouterExpression();

                                // persist the result of the router expression
                                PersistenceServerHelper.manager.update(activity);
                            }

                            if (routerResult != null)
                                obj = routerResult;

                            // A String result is evaluated as one routing expression. A Vector is
                            // evaluated element by element in order, each call returning the
                            // activity used for the next.
                            if (obj instanceof String)
                            {
                                activity = (WfAdHocActivity) activity.evaluateExpression(obj);
                            }
                            else
                                if (obj instanceof Vector)
                                {
                                    Vector manyRoutingObjs = (Vector) obj;
                                    Enumeration enumri = manyRoutingObjs.elements();
                                    while (enumri.hasMoreElements())
                                    {
                                        activity = (WfAdHocActivity) activity.evaluateExpression(enumri.nextElement());
                                    }
                                }
                            // Written for every completion that reaches this point, before doWork.
                            activity.writeValues();
                        }
                        else
                            if (trans.equals(WfTransition.RESUME))
                            {
                                // A RESUME is refused while the parent process is
                                // OPEN_NOT_RUNNING_SUSPENDED_INTERMITTED; since trx is still set,
                                // the state change already updated above is rolled back.
                                WfProcess process = getParentProcess();
                                process = (WfProcess) PersistenceServerHelper.manager.restore(process);
                                if (process.getState().equals(WfState.OPEN_NOT_RUNNING_SUSPENDED_INTERMITTED))
                                {
                                    Object[] args = { activity.getName(), process.getName() };
                                    throw new TransitionNotAllowedException("wt.workflow.engine.engineResource", "20", args);
                                }
                            }

                        //
                        // 3. and delegate to subclasses for further
                        // work
                        activity = (WfAdHocActivity) activity.evaluateExpression(trans);

                        // doWork runs on the activity returned by evaluating the transition itself
                        // as an expression.
                        activity.doWork(trans);

                        if (trans.equals(WfTransition.COMPLETE))
                        {
                            // Only a WfProcess performer gets this second writeValues after
                            // doWork.
                            if (containerRef instanceof WfProcess)
                                activity.writeValues();
                        }
                    }

                    //
                    // 4. register the event in system dependency manager
                    // and propagate the event to
                    // dependent executions.
                    activity.registerEvent(obj, originalState);

                    // obj is the router result when one was produced, otherwise the original
                    // transition, and both registerEvent and propagateEvent receive it.
                    activity.propagateEvent(obj);

                    logger.debug("   WfAdHocActivity.receiveEvent - OUT");
                    trx.commit();
                    trx = null;
                } // END TRANSACTION
                return;
            }
            catch (WTException e)
            {
                WfTransition transition = eventTransition;
                if (logger.isDebugEnabled())
                    logger.debug("   WfAdHocActivity.receiveEvent, exception caught " + getName() + ", exception = " + e.getLocalizedMessage());
                // An execution error event is raised only for exceptions not already marked
                // registered, so a failure rethrown through nested state changes is reported once.
                if (!(e instanceof WfException) || !((WfException) e).isRegistered())
                    WfEngineServerHelper.service.executionErrorEvent(activity, e);
                // The failure is wrapped into a WfException for the event's transition and marked
                // registered before it is rethrown.
                WfException wfe = getWfException(e, transition);
                wfe.setRegistered(true);
                throw wfe;
            }
            finally
            {
                if (trx != null)
                {
                    trx.rollback();
                }
            }
        }
    }

    /**
     * This method applies the specified transition to the specified work item, the
     * receiver of the event will be the activity itself (or similar object)
     */
    public WfExecutionObject changeState(final WfTransition transition) throws WTException
    {
        // Public form: not immediate, so a START may be deferred to its time to start, and the
        // event is propagated.
        return this.changeState(transition, false, true);
    }

    /**
     * get the performer object of the ad hoc activity
     * 
     * @returns WfContainer the performer object
     */
    public WfContainer getPerformer() throws WTException
    {
        // A missing reference means no performer; otherwise the reference is resolved to its
        // container.
        if (performerRef == null)
            return null;
        return (WfContainer) performerRef.getObject();
    }

    // Reads the stored layout of this version: the superclass fields first unless the native
    // format is used, then performerRef, so the order must match how the object was written; it
    // returns true in every case.
    boolean readVersion_7315038284781759810L(final ObjectInput input, final long oldVersion,
	    final boolean nativeFormat) throws IOException, ClassNotFoundException
    {
        // read superclass stuff
        if (!nativeFormat)
            super_readExternal_WfAdHocActivity(input);

        // read value for performerRef
        this.performerRef = (WfContainerReference) input.readObject();

        return true;
    }

    /**
     * Apply the specified transition event to this activity, or to its performer
     * if there is one.
     * 
     * @param isImmediate
     *            if true, perform operation immediately. If false,
     *            a start is queued as a time event when a future
     *            start time is set.
     **/
    protected WfExecutionObject changeState(final WfTransition transition, final boolean isImmediate, final boolean propagate) throws WTException
    {
        if (logger.isDebugEnabled())
            logger.debug("=> WfAdHocActivity.changeState - IN: " + getName() + ", transition = " + transition + ", is immediate = " + isImmediate + ", propagate = " + propagate);

        WfAdHocActivity activity = this;

        /*
         * If a future start time is set for this activity, queue the time event.
         */
        if (transition.equals(WfTransition.START) && !isImmediate)
        {
            // A non-immediate START whose time to start lies in the future is queued as a time
            // event instead of being applied now; with no time to start, or one not after now, the
            // start proceeds at once.
            final long now = System.currentTimeMillis();

            // A time to start is computed and saved only when none is stored yet; a stored value
            // is reused as it is.
            if (activity.getTimeToStart() == null)
            {
                final Timestamp timeToStart = activity.computeTimeToStart(now);
                if (timeToStart != null)
                {
                    activity.setTimeToStart(timeToStart);
                    activity = (WfAdHocActivity) PersistenceHelper.manager.save(activity);
                }
            }
            if (activity.getTimeToStart() != null)
            {
                if (logger.isDebugEnabled())
                    logger.debug("   WfAdHocActivity: time to start = " + getTimeToStart() + ", now = " + new Timestamp(now));

                // For example, a time to start one hour ahead is queued and the activity returned
                // unchanged, while one equal to now or earlier lets the start run now.
                if (activity.getTimeToStart().after(new Timestamp(now)))
                {
                    WfEngineServerHelper.service.queueTimeEvent(activity, activity.getTimeToStart(), WfTransition.START);
                    return activity;
                }
            }
        }

        //
        // 1. compute new state if not at activity start
        //
        {
            // As in receiveEvent, trx is nulled after each commit, so only exits before a commit
            // roll back in the finally block.
            Transaction trx = new Transaction();
            try
            {
                trx.start(); // BEGIN TRANSACTION

                //
                // 0. lock the activity object
                //
                activity = (WfAdHocActivity) WfEngineServerHelper.lock(activity);
                if (logger.isDebugEnabled())
                    logger.debug("   WfAdHocActivity.change state, lock acquired on " + this.getName());

                WfContainer containerRef = activity.getPerformer();
                WfContainer container = null;

                // must be done BEFORE transition advances activity state!
                if (containerRef != null && transition.equals(WfTransition.COMPLETE))
                {
                    // With a performer, COMPLETE is applied to the performer only; this activity's
                    // own state, routing and propagation are untouched on this branch.
                    container = containerRef;
                    container.changeState(WfTransition.COMPLETE);
                }
                else
                    if (containerRef != null && (!transition.equals(WfTransition.RESET) && !transition.equals(WfTransition.START)))
                    {
                        // Every other transition except RESET and START is likewise forwarded to
                        // the performer alone.
                        container = containerRef;
                        container.changeState(transition);
                    }
                    else
                    {
                        // Reached with no performer, or for RESET and START, so a COMPLETE arrives
                        // here only when there is no performer.
                        final WfState originalState = activity.getState();

                        activity = (WfAdHocActivity) activity.changeStateAttributes(transition);

                        if (activity == null)
                        {
                            logger.debug("   WfAdHocActivity.changeState: transition not ok, returning...");
                            trx.commit();
                            trx = null;
                            // When the transition is not allowed, the commit is done and the
                            // unlocked original is returned with nothing registered or propagated.
                            return this;
                        }

                        if (transition.equals(WfTransition.RESUME))
                        {
                            activity.checkSuspendedProcess();
                        }
                        else
                            if (transition.equals(WfTransition.START))
                            {
                                // count the number of times the activity is started
                                try
                                {
                                    // Each START raises the trip count by one, counted from this
                                    // instance's value; a veto on the property becomes a
                                    // WTException so the catch below reports it.
                                    activity.setTripCount(this.getTripCount() + 1);
                                }
                                catch (WTPropertyVetoException e1)
                                {
                                    throw new WTException(e1);
                                }
                                activity.readValues();
                            }
                            else if (containerRef != null && transition.equals(WfTransition.RESET))
                                activity.setPerformerRef(null);

                        // The new state is written here, and on a RESET with a performer so is the
                        // cleared performer reference, after which getPerformer returns null.
                        PersistenceServerHelper.manager.update(activity);

                        // obj starts as the transition and is replaced by the router result only
                        // on COMPLETE.
                        Object obj = transition;

                        if (transition.equals(WfTransition.COMPLETE))
                        {
                            //
                            // 2. evaluate routing expression
                            //

                            Object routerResult = null;
                            if (activity.hasRouterExpression())
                            {
                                routerResult = activity.evaluateRouterExpression();

                                // persist the result of the router expression
                                PersistenceServerHelper.manager.update(activity);
                            }

                            if (routerResult != null)
                                obj = routerResult;

                            // Same routing as receiveEvent: one expression for a String, each
                            // element in order for a Vector, nothing for the bare transition.
                            if (obj instanceof String)
                            {
                                activity = (WfAdHocActivity) activity.evaluateExpression(obj);
                            }
                            else
                                if (obj instanceof Vector)
                                {
                                    Vector manyobjs = (Vector) obj;
                                    Enumeration enumer = manyobjs.elements();
                                    while (enumer.hasMoreElements())
                                    {
                                        activity = (WfAdHocActivity) activity.evaluateExpression(enumer.nextElement());
                                    }
                                }
                        }

                        //
                        // 3. and delegate to subclasses for further work
                        //
                        activity = (WfAdHocActivity) activity.evaluateExpression(transition);

                        activity.doWork(transition);

                        if (transition.equals(WfTransition.COMPLETE))
                        {
                            // Unlike receiveEvent, values are written once on COMPLETE, after
                            // doWork.
                            activity.writeValues();
                        }

                        // 4. register the event in system dependency manager
                        activity.registerEvent(obj, originalState);

                        // and propagate the event to dependent executions.
                        if (propagate)
                            activity.propagateEvent(obj);
                    }

                // The commit covers every branch, including those that only forwarded the
                // transition to the performer.
                trx.commit();
                trx = null;
            } // END TRANSACTION
            catch (final WTException e)
            {
                if (logger.isDebugEnabled())
                    logger.debug("   WfActivity.change state, exception caught " + getName() + ", exception = " + e.getLocalizedMessage());
                // Reported only if not already registered, then wrapped and marked registered,
                // exactly as in receiveEvent.
                if (!(e instanceof WfException) || !((WfException) e).isRegistered())
                    WfEngineServerHelper.service.executionErrorEvent(activity, e);
                final WfException wfe = getWfException(e, transition);
                wfe.setRegistered(true);
                throw wfe;
            }
            finally
            {
                if (trx != null)
                {
                    trx.rollback();
                }
                if (logger.isDebugEnabled())
                    logger.debug("   WfAdHocActivity.changeState, lock released on ad hoc activity " + this.getName());
            }
            // Returns the locked and possibly updated copy, not this, except where an earlier
            // return applies.
            return activity;
        }
    }

    // Decides whether a completion may go on to routing. Only when the performer is an iterated
    // WfBlock whose block expression evaluates true is the block reset and started again and false
    // returned; any other performer, or none, gives true.
    private boolean finished() throws WTException
    {
        Object containerRef = this.getPerformer();
        if (containerRef instanceof WfBlock)
        {
            WfBlock block = (WfBlock) containerRef;
            if (block.isIterated())
            {
                boolean finished = block.evaluateBlockExpression();
                if (finished)
                {
                    logger.debug("   block is iterated and expression is true");
                    // iterate: reset the block
                    block.changeState(WfTransition.RESET);
                    // and restart it
                    block.changeState(WfTransition.START);
                    return false;
                }
            }
        }
        return true;
    }

    // Non-immediate change where the caller decides propagation; b is passed as the propagate
    // flag.
    public WfExecutionObject changeState(WfTransition wfTransition, boolean b) throws WTException
    {
        if (logger.isDebugEnabled())
            logger.debug("=> WfAdHocActivity.changeState - IN: " + getName() + ", transition = " + wfTransition + ", propagate = " + b);
        return this.changeState(wfTransition, false, b);
    }
}
