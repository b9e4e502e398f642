/*
 * Implements a workflow robot activity that holds its process until a synchronization condition is
 * met. run picks one of three modes from synchType. EXPRESSION queues a check with the engine
 * service. EVENT registers the robot as an engine event listener. OBJECT_EVENT subscribes to
 * notifications on the object held in a process variable. The EVENT and OBJECT_EVENT modes then
 * evaluate an initial expression at once. For object events, notifyObjectEvent runs the synch
 * expression against the parent process context, writes changed values back inside a transaction
 * and fires a data-change event. A null, String or Vector result then decides whether the robot
 * stays open, completes with named events or completes without events. The lifecycle transition
 * hooks undo the listener or subscription, and resume restores it.
 */
package wt.workflow.robots;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.ObjectInput;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.events.KeyedEvent;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.notify.Notifiable;
import wt.notify.NotificationException;
import wt.notify.NotificationHelper;
import wt.notify.NotificationSubscription;
import wt.notify.NotifySubscriptionRecipient;
import wt.notify.ObjectSubscriptionListener;
import wt.org.WTPrincipal;
import wt.pom.Transaction;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.workflow.WfException;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfExpression;
import wt.workflow.definer.WfSynchRobotTemplate;
import wt.workflow.engine.FailedExpressionException;
import wt.workflow.engine.ProcessData;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfEngineHelper;
import wt.workflow.engine.WfEngineServerHelper;
import wt.workflow.engine.WfProcess;
import wt.workflow.engine.WfRouterType;
import wt.workflow.engine.WfState;
import wt.workflow.engine.WfTransition;

/**
 * The generated base class carries the four persisted properties declared here, and the robot
 * itself acts as an object subscription listener. The composite index is on the parent process
 * reference key id.
 */
@GenAsPersistable(

 superClass = wt.workflow.robots.WfRobotActivity.class,

 interfaces={ObjectSubscriptionListener.class},

 tableProperties = @TableProperties(

 compositeIndex1 = "parentProcessRef.key.id"),

 versions = {
 -565729540806984724L
 }, properties = {
 @GeneratedProperty( name = "targetClassName", type = java.lang.String.class ),
 @GeneratedProperty( name = "targetVariableName", type = java.lang.String.class,
         javaDoc = "Attribute that holds name of the variable that references the object to be used for object event synchronization." ),
 @GeneratedProperty( name = "eventKey", type = java.lang.String.class ),
 @GeneratedProperty( name = "synchType", type = wt.workflow.robots.WfSynchType.class,
         javaDoc = "Type of the synchronization.  Two types are possible: EVENT - for Windchill event synchronization - and EXPRESSION - for synchronization through user-defined expressions." )
 } )
public class WfSynchRobot extends wt.workflow.robots._WfSynchRobot {

    /**
     * Transient expression value.
     */
    private transient WfExpression synchExpr;

    /**
     * serialVersionUID
     */
    static final long serialVersionUID = 1;

    /**
     * Whether or not to run synch robot as Organization Administrator.
     * If true, then the following property should be set in wt.properties:
     * <PRE>
     * wt.workflow.robots.executeAsOrgAdministrator=true
     * </PRE>
     */
    private final static boolean EXECUTE_AS_ORG_ADMIN;

    /**
     * The logger to use for logging messages.
     */
    private final static Logger logger = LogR.getLogger(WfSynchRobot.CLASSNAME);

    /**
     * Reads the org administrator execution property.
     */
    static {
        // The flag is read once per class load from the local properties, defaulting to false. Any
        // failure is logged and rethrown as ExceptionInInitializerError, so the class does not
        // load with the final field unset.
        try {
            WTProperties props = WTProperties.getLocalProperties();
            EXECUTE_AS_ORG_ADMIN = props.getProperty(
                    "wt.workflow.robots.executeAsOrgAdministrator",
                    false);
            if (logger.isDebugEnabled() && !logger.isDebugEnabled()) {
                logger.setLevel(Level.DEBUG);
            }
        } catch (Throwable t) {
            logger.error("Error initializing " + WfSynchRobot.class.getName(),
                    t);
            throw new ExceptionInInitializerError(t);
        }
    }

    /**
     * Gets transient expression value.
     *
     * @return  Synch expression for the robot
     */
    public WfExpression getSynchExpr() {
        return synchExpr;
    }

    /**
     * Sets transient expression value.
     *
     * @param synchExpr Synch expression
     */
    public void setSynchExpr(WfExpression synchExpr)
            throws wt.util.WTPropertyVetoException {
        // Only replaces the transient cached expression, which is not persisted. After a reload
        // the field is empty again, and evaluateSynchExpression fetches the expression from the
        // template on its next call.
        this.synchExpr = synchExpr;
    }

    /**
     * Gets a string description of this instance, for use in logging.
     *
     * @return the String representation of this instance
     */
    public String toString() {
        return "SYNCH ROBOT: " + getName() + ", type = " + getSynchType();
    }

    /**
     * Creates a new object based on WfContainer argument.
     *
     * @param container Given WfContainer
     * @return new WfSynchRobot object
     * @throws WTException
     */
    public static WfSynchRobot newWfSynchRobot(WfContainer container)
            throws WTException {
        // initialize also sets the router type to CONDITIONAL after the base initialization.
        // Callers should therefore use this factory rather than the bare constructor.
        WfSynchRobot synchRobot = new WfSynchRobot();
        synchRobot.initialize(container);
        return synchRobot;
    }

    /**
     * Runs the robot.
     *
     * @throws WTException
     */
    public void run() throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug("=> WfSynchRobot.run - IN: event key = '" +
                    getEventKey() + "'");
        }
        // The modes are tested in order. Any value other than the three known types reaches the
        // WTRuntimeException branch, and a null synchType fails at the first equals call.
        if (synchType.equals(WfSynchType.EXPRESSION)) {
            // EXPRESSION robots register nothing on the robot itself; the engine service is asked
            // to queue a synch check.
            WfEngineServerHelper.service.queueSynchCheck(this);
        } else if (synchType.equals(WfSynchType.EVENT)) {
            // Registers the engine listener, then runs the initial condition check with the stored
            // event key.
            subscribeToClassEvent();
        } else if (synchType.equals(WfSynchType.OBJECT_EVENT)) {
            // Creates the object subscription, then runs the initial condition check against the
            // target object.
            subscribeToObjectEvent();
        } else {
            throw new wt.util.WTRuntimeException("Unknown synch robot type");
        }
        logger.debug("   WfSynchRobot.run - OUT");
    }

    /**
     * method that is called upon activity completion
     *
     * @throws WfException exceptions thrown by workflow system
     * @throws WTException standard Windchill exception
     */
    protected void doCompleteTransition()
            throws WTException {
        // EXPRESSION robots match neither branch, so completion does nothing for them here.
        if (synchType.equals(WfSynchType.EVENT)) {
            WfEngineServerHelper.service.removeEventListener(this);
        }
        else if (synchType.equals(WfSynchType.OBJECT_EVENT)) {
            deleteSubscriptions();
        }
    }

    /**
     * called upon activity suspension. Robot removes itself from the list of
     * event listeners or deletes its object subscriptions
     *
     * @throws WfException exceptions thrown by workflow system
     * @throws WTException standard Windchill exception
     */
    protected void doSuspendTransition()
            throws WTException {
        if (synchType.equals(WfSynchType.EVENT)) {
            WfEngineServerHelper.service.removeEventListener(this);
        } else if (synchType.equals(WfSynchType.OBJECT_EVENT)) {
            deleteSubscriptions();
        }
    }

    /**
     * Called upon activity resumption.
     * Restores the event listener or the object event subscription.
     *
     * @throws  WfException Exceptions thrown by workflow system
     * @throws  WTException Standard Windchill exception
     */
    protected void doResumeTransition() throws WTException {
        // For OBJECT_EVENT, subscribeToObjectEvent re-creates the subscription and re-runs the
        // initial check, so a condition that became true while suspended can complete the robot
        // right on resume. For EVENT, only the listener is re-added and no initial check runs.
        if (synchType.equals(WfSynchType.EVENT)) {
            WfEngineServerHelper.service.addEventListener(this);
        }
        else if (synchType.equals(WfSynchType.OBJECT_EVENT)) {
            subscribeToObjectEvent();
        }
    }

    /**
     * Called upon activity termination.  Removes the synchronization robot
     * from wf engine listeners or deletes its object subscriptions.
     *
     * @throws WfException Exceptions thrown by workflow system
     * @throws WTException Standard Windchill exception
     */
    protected void doTerminateTransition() throws WTException {
        if (synchType.equals(WfSynchType.EVENT)) {
            WfEngineServerHelper.service.removeEventListener(this);
        }
        else if (synchType.equals(WfSynchType.OBJECT_EVENT)) {
            deleteSubscriptions();
        }
    }

    /**
     * Called upon activity abort.  Removes the robot from wf engine
     * listeners or deletes its object subscriptions.
     *
     * @throws WfException Exceptions thrown by workflow system
     * @throws WTException Standard Windchill exception
     */
    protected void doAbortTransition() throws WTException {
        if (synchType.equals(WfSynchType.EVENT)) {
            WfEngineServerHelper.service.removeEventListener(this);
        }
        else if (synchType.equals(WfSynchType.OBJECT_EVENT)) {
            deleteSubscriptions();
        }
    }

    /**
     * Called upon activity reset.
     *
     * @throws WfException Exceptions thrown by workflow system
     * @throws WTException Standard Windchill exception
     */
    protected void doResetTransition()
            throws WTException {
        // Reset undoes the listener or subscription the same way as complete, suspend, terminate
        // and abort do. Only resume and run set them up.
        if (synchType.equals(WfSynchType.EVENT))
            WfEngineServerHelper.service.removeEventListener(this);
        else if (synchType.equals(WfSynchType.OBJECT_EVENT))
            deleteSubscriptions();
    }

    /**
     * Evaluates the synch expression for a posted event.
     *
     * @param event the event being posted
     * @return the object being returned
     * @throws WTException
     */
    public Object evaluateSynchExpression(KeyedEvent event) throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug("=> WfSynchRobot.evaluateSynchExpression: " +
                    getName() + ", event = " + event);
        }
        // The synch expression is loaded lazily from the template and cached in the transient
        // field. If none exists or its body is blank, a new plain Object is returned, which is
        // neither null, a String nor a Vector.
        if (synchExpr == null) {
            synchExpr = WfDefinerHelper.service.getSynchExpression(
                    (WfSynchRobotTemplate) getTemplate().getObject());
            if (synchExpr == null || synchExpr.getExprBody() == null ||
                    synchExpr.getExprBody().trim().length() == 0) {
                logger.debug("evaluateSynchExpression - OUT: synch expr " +
                        "or empty");
                return new Object();
            }
        }
        WfProcess process = getParentProcess();
        if (logger.isDebugEnabled()) {
            logger.debug("   before execution; context\n" +
                    process.getContext());
        }
        /**
         * Make sure we have the latest instance.
         * access check turned off
         */
        boolean orig_value = SessionServerHelper.manager.setAccessEnforced(false);
        // The refresh runs with access enforcement off, so the latest process state can be read
        // whatever the session's rights. The earlier setting is restored in finally even if the
        // refresh fails.
        WfProcess lprocess;
        try
        {
            lprocess = (WfProcess) PersistenceHelper.manager.refresh(process);
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(orig_value);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("In evaluateSynchExpression(KeyedEvent event ),context of refreshed process \n"+lprocess.getContext());
        }
        // a holds the context values handed to the expression. Afterwards, changes to a are
        // detected by comparing it with a second read of the stored context values.
        Object[] a = getValues(lprocess);
        Object retval = null;
        // The expression runs before the transaction starts, so a failure here, wrapped as
        // FailedExpressionException, writes nothing to the process.
        try {
            retval = executeExpr(synchExpr, a, lprocess, event);
        }
        catch (WTException exc) {
            throw new FailedExpressionException(exc);
        }
        // trans is set to null right after commit. The finally block then rolls back only when an
        // exception left the commit unreached.
        Transaction trans = new Transaction();
        try {
            trans.start();
            // The copy of the context taken before any change is passed to changeDataEvent, so the
            // event carries both old and new values.
            ProcessData oldContext = lprocess.getContext().copy();
            // The save happens only when an entry differs by equals, with nulls treated as equal.
            // For example, a = [doc, 5] against stored [doc, 4] locks, updates and saves the
            // process and fires changeDataEvent. Identical arrays skip all of that.
            if (!same(a, getValues(lprocess))) {
                // The process is locked before its values are overwritten, and the locked instance
                // is the one that gets saved.
                lprocess = (WfProcess) WfEngineServerHelper.lock(lprocess);
                lprocess.getContext().setValues(a);
                // When org-admin execution is enabled but the process has no org admin, the save
                // runs as the current principal.
                if (EXECUTE_AS_ORG_ADMIN) {
                    // With an org admin found, the save runs under that principal. The caller's
                    // principal is restored in finally even when the save throws.
                    WTPrincipal orgAdmin =
                            WfEngineHelper.service.getOrgAdmin(lprocess);
                    if (orgAdmin != null) {
                        WTPrincipal currPrincipal = SessionContext.
                                setEffectivePrincipal(orgAdmin);
                        try {
                            lprocess = (WfProcess) PersistenceHelper.manager.
                                    save(lprocess);
                        }
                        finally {
                            SessionContext.setEffectivePrincipal(currPrincipal);
                        }
                    }
                    else {
                        lprocess = (WfProcess) PersistenceHelper.manager.save(lprocess);
                    }
                }
                else {
                    lprocess = (WfProcess) PersistenceHelper.manager.save(lprocess);
                }
                WfEngineServerHelper.service.changeDataEvent(lprocess,
                    oldContext);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("   after execution; context\n" +
                        lprocess.getContext());
            }
            trans.commit();
            trans = null;
            if (logger.isDebugEnabled()) {
                logger.debug("   evaluateSynchExpression - OUT: " + retval);
            }
            return retval;
        }
        finally {
            if (trans != null) {
                trans.rollback();
            }
        }
    }

    /**
     * Used to retrieve the value of a posted event.
     *
     * @param target_id the identifier of the object being posted
     * @param event_key the event being posted
     * @return the object being returned
     */
    public Object evaluateSynchExpression(ObjectIdentifier target_id,
                                          String event_key) throws WTException {
        // Object-event variant: it receives the target identifier and event key instead of a
        // KeyedEvent, and it executes the expression inside the transaction.
        if (logger.isDebugEnabled()) {
            logger.debug("=> WfSynchRobot.evaluateSynchExpression: " +
                    getName() + ", target id = " + target_id + ", event = " +
                    event_key);
        }
        // Same lazy load and blank-expression shortcut as the KeyedEvent overload: a new plain
        // Object is returned without touching the process.
        if (synchExpr == null) {
            synchExpr = WfDefinerHelper.service.getSynchExpression(
                    (WfSynchRobotTemplate) getTemplate().getObject());
            if (synchExpr == null || synchExpr.getExprBody() == null ||
                    synchExpr.getExprBody().trim().length() == 0) {
                logger.debug("   evaluateSynchExpression - OUT: synch expr " +
                        "or empty");
                return new Object();
            }
        }
        WfProcess process = getParentProcess();
        if (logger.isDebugEnabled()) {
            logger.debug("   before execution; context\n" +
                    process.getContext());
        }
        /**
         * Make sure we have the latest instance.
         * access check turned off
         */
        boolean origVal = SessionServerHelper.manager.setAccessEnforced(false);
        WfProcess lprocess;
        try
        {
            // Access enforcement is suspended only for this refresh and restored in finally.
            lprocess = (WfProcess) PersistenceHelper.manager.refresh(process);
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(origVal);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("In evaluateSynchExpression(ObjectIdentifier target_id, String event_key), context of refreshed process \n"+lprocess.getContext());
        }
        // Here the expression runs inside the transaction and its exceptions propagate unwrapped.
        // Any failure rolls back in the finally block.
        Transaction trans = new Transaction();
        try {
            trans.start();
            Object[] a = getValues(lprocess);
            Object retval = executeExpr(
                    synchExpr, a, lprocess, event_key, target_id);
            // The process is refreshed again after execution, so the snapshot and the comparison
            // use the stored state after the expression ran rather than the instance read before
            // it.
            lprocess = (WfProcess) PersistenceHelper.manager.refresh(lprocess);
            ProcessData oldContext = lprocess.getContext().copy();
            // As in the other overload, nothing is locked or saved and no data-change event fires
            // unless some context value differs from a.
            if (!same(a, getValues(lprocess))) {
                lprocess = (WfProcess) WfEngineServerHelper.lock(lprocess);
                lprocess.getContext().setValues(a);
                PersistenceHelper.manager.save(lprocess);
                WfEngineServerHelper.service.changeDataEvent(lprocess,
                        oldContext);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("   after execution; context\n" +
                        lprocess.getContext());
            }
            trans.commit();
            trans = null;
            if (logger.isDebugEnabled()) {
                logger.debug("   evaluateSynchExpression - OUT: " + retval);
            }
            return retval;
        }
        finally {
            if (trans != null) {
                trans.rollback();
            }
        }
    }

    /**
     * This method is used in the case of class event with synch robot. The
     * first time the robot is invoked by a workflow process, it checks if the
     * condition is already met, in which case, event propagation takes place.
     * Otherwise, the robot remains open and running, until the condition is
     * met (at which point, event propagation takes place, only the first time
     * the condition is met)
     *
     * @param event_key the event to check
     */
    public void checkInitialCondition(String event_key) throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug("=> checkInitialCondition: " + event_key);
        }
        Transaction trans = new Transaction();
        try {
            trans.start();
            Object retval = null;
            try {
                // Locking the robot serializes concurrent checks. Any WTException from the lock is
                // treated as the robot already being locked, so the method commits the still-empty
                // transaction and returns quietly.
                PersistenceServerHelper.manager.lock(this);
            }
            catch (WTException lex) {
                trans.commit();
                trans = null;
                logger.debug("   checkInitialCondition - OUT: robot is " +
                        "locked: return");
                return;
            }
            WfExpression expr;
            try {
                // The initial condition is a transition expression stored on the template under a
                // fixed name. It is separate from the synch expression used for later events.
                expr = WfDefinerHelper.service.getTransitionExpression(
                        (WfSynchRobotTemplate) getTemplate().getObject(),
                        "_INITIAL_SYNCH_EXPRESSION_");
                // A missing or blank initial expression ends the check with a commit. The robot
                // stays open and waits for events.
                if (expr == null || expr.getExprBody() == null ||
                        expr.getExprBody().trim().length() == 0) {
                    logger.debug("   checkInitialCondition - OUT: synch " +
                            "expr or empty");
                    trans.commit();
                    trans = null;
                    return;
                }
                WfProcess process = getParentProcess();
                if (logger.isDebugEnabled()) {
                    logger.debug("   context before execution\n" +
                             process.getContext());
                }
                // The parent process is locked before its values are read and rewritten, so the
                // read, execute and write sequence is not interleaved with other writers.
                WfProcess lprocess = (WfProcess) WfEngineServerHelper.lock(process);
                Object[] a = getValues(lprocess);
                // The expression is executed directly rather than through executeExpr, so the
                // org-admin setting has no effect on this overload.
                retval = expr.execute(a, event_key);
                if (logger.isDebugEnabled()) {
                    logger.debug("   local event = " + retval);
                }
                // Unlike evaluateSynchExpression, the values in a are written back, saved and
                // announced with changeDataEvent unconditionally, even when the expression changed
                // nothing.
                WfProcess plock = (WfProcess) PersistenceHelper.manager.
                        refresh(lprocess);
                ProcessData oldContext = plock.getContext().copy();
                plock.getContext().setValues(a);
                PersistenceHelper.manager.save(plock);
                WfEngineServerHelper.service.changeDataEvent(plock,
                        oldContext);
                if (logger.isDebugEnabled()) {
                    logger.debug("context after execution\n" +
                            plock.getContext());
                }
            }
            catch (Exception exc) {
                if (logger.isDebugEnabled()) {
                    logger.debug("   checkInitialCondition - exception: " +
                             exc);
                }
                WfEngineServerHelper.service.executionErrorEvent(this, exc);
                Exception excE = null;
                WfException wfe;
                if (exc instanceof WfException) {
                    wfe = (WfException) exc;
                }
                else {
                    wfe = new WfException(exc);
                }
                if (!wfe.isRegistered()) {
                    wfe.setRegistered(true);
                }
                throw wfe;
            }
            // A null result means the condition is not yet met. The transaction commits the
            // context update and the robot remains open.
            if (retval == null) {
                logger.debug("   checkInitialCondition - OUT: null event");
                trans.commit();
                trans = null;
                return;
            }
            // A String becomes a one-element event list, and a Vector is used as it is. Any other
            // non-null type leaves the list empty. For example, "Approved" calls complete with
            // [Approved], while Boolean.TRUE or an empty Vector takes the changeState(COMPLETE)
            // branch.
            Vector v = new Vector();
            if (retval instanceof String) {
                v.addElement((String) retval);
            }
            else if (retval instanceof Vector) {
                v = (Vector) retval;
            }
            if (v.size() > 0) {
                complete(v);
            }
            else {
                changeState(WfTransition.COMPLETE);
            }
            trans.commit();
            trans = null;
        }
        finally {
            if (trans != null) {
                trans.rollback();
            }
        }
        logger.debug("   checkInitialCondition - OUT");
    }

    // Object-event form of the initial check. It first confirms that the robot and its process are
    // both OPEN_RUNNING and locks the robot as the administrator. It then runs the initial
    // expression with the target identifier through executeExpr and maps the result to completion
    // the same way as the String overload.
    public void checkInitialCondition(ObjectIdentifier target_id,
                                      String event_key)
                                              throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug("=> checkInitialCondition: " + getName() +
                    ", target object = " + target_id + ", event = " + eventKey);
        }
        Transaction trans = new Transaction();
        WTPrincipal currPrincipal = null;
        try {
            trans.start();
            // The administrator principal covers only the state check and the lock. The inner
            // finally restores the caller's principal before the expression runs.
            currPrincipal = SessionContext.setEffectivePrincipal(
                    SessionHelper.manager.getAdministrator());
            WfProcess process = null;
            try {
                process = getParentProcess();
                // When the robot or process is not OPEN_RUNNING, the return leaves trans set, so
                // the outer finally rolls back the transaction rather than committing it.
                if (!getState().equals(WfState.OPEN_RUNNING) ||
                    !process.getState().equals(WfState.OPEN_RUNNING)) {
                    logger.debug("   checkInitialCondition - OUT: robot " +
                            "not running");
                    return;
                }
                // A lock failure is caught below and, like the not-running case, ends the method.
                // Here, though, the transaction is committed.
                PersistenceServerHelper.manager.lock(this);
            }
            catch (WTException lex) {
                trans.commit();
                trans = null;
                logger.debug("   checkInitialCondition - OUT: robot is locked");
                return;
            }
            finally {
                SessionContext.setEffectivePrincipal(currPrincipal);
            }

            Object retval = null;
            WfExpression expr;
            try {
                expr = WfDefinerHelper.service.getTransitionExpression(
                        (WfSynchRobotTemplate) getTemplate().getObject(),
                        "_INITIAL_SYNCH_EXPRESSION_");
                if (expr == null || expr.getExprBody() == null ||
                        expr.getExprBody().trim().length() == 0) {
                    logger.debug("   checkInitialCondition - OUT: synch " +
                            "expr or empty");
                    trans.commit();
                    trans = null;
                    return;
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("   context before execution\n" +
                            process.getContext());
                }
                WfProcess lprocess = (WfProcess) WfEngineServerHelper.lock(
                        process);
                Object[] a = getValues(lprocess);
                // executeExpr applies the org-admin setting here, unlike the direct execute call
                // in the String overload.
                retval = executeExpr(expr, a, lprocess, event_key, target_id);
                if (logger.isDebugEnabled()) {
                    logger.debug("   local event = " + retval);
                }
                // Refreshes the locked process and then writes back all values unconditionally,
                // firing changeDataEvent with the earlier snapshot.
                WfProcess plock = (WfProcess) PersistenceHelper.manager.
                        refresh(lprocess);
                ProcessData oldContext = plock.getContext().copy();
                plock.getContext().setValues(a);
                PersistenceHelper.manager.save(plock);
                WfEngineServerHelper.service.changeDataEvent(plock,
                                                             oldContext);
                if (logger.isDebugEnabled()) {
                    logger.debug("   context after execution\n" +
                            plock.getContext());
                }
            }
            catch (Exception exc) {
                if (logger.isDebugEnabled()) {
                    logger.debug("   checkInitialCondition - exception: " +
                            exc);
                }
                WfEngineServerHelper.service.executionErrorEvent(this, exc);
                Exception excE = null;
                WfException wfe;
                if (exc instanceof WfException) {
                    wfe = (WfException) exc;
                }
                else {
                    wfe = new WfException(exc);
                }
                if (!wfe.isRegistered()) {
                    wfe.setRegistered(true);
                }
                throw wfe;
            }
            if (logger.isDebugEnabled()) {
                logger.debug("   local event = " + retval);
            }
            if (retval == null) {
                logger.debug("   checkInitialCondition - OUT: null event");
                trans.commit();
                trans = null;
                return;
            }
            // The Vector test comes first here, but the mapping matches the String overload:
            // String to a single event, Vector as is, anything else to an empty list and plain
            // completion.
            Vector ev = new Vector();
            if (retval instanceof Vector) {
                ev = (Vector) retval;
            }
            else if (retval instanceof String) {
                ev.addElement((String) retval);
            }
            if (ev.size() > 0) {
                complete(ev);
            }
            else {
                changeState(WfTransition.COMPLETE);
            }
            trans.commit();
            trans = null;
        }
        finally {
            if (trans != null) {
                trans.rollback();
            }
        }
        logger.debug("   checkInitialCondition - OUT");
    }

    /**
     * Gets the context of the activity
     *
     * @return the context of the activity
     */
    public ProcessData getContext() {
       // Resolves the context through the parent process. A checked lookup failure is rethrown as
       // WTRuntimeException, because this method declares no checked exceptions. A missing parent
       // fails with the activity name in the message.
       WfProcess process;
       try {
           process = getParentProcess();
       }
       catch (WTException ex) {
           throw new WTRuntimeException(ex);
       }
       if (process == null) {
           throw new WTRuntimeException(getName() +
                                        " activity is without a parent process");
       }
       return process.getContext();

   }

   /**
    * Does nothing for synch robots.
    */
   public void resetValues() throws WTException {
   }

    /**
     * Method that is invoked by object event listener
     *
     * @param target_id the identifier of the object being posted
     * @param event_key the event being posted
     */
    public void notifyObjectEvent(ObjectIdentifier target_id,
                                  String event_key) throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug("=> WfSynchRobot.notifyObjectEvent - IN: " +
                    getName() + ", target object = " + target_id + ", event = "
                    + eventKey);
        }
        Transaction trans = new Transaction();
        // Access enforcement stays off for the whole method, including expression evaluation and
        // completion. The outer finally restores it after the transaction is settled.
        boolean orig_value = SessionServerHelper.manager.setAccessEnforced(false);

        try {
            trans.start();

            // The administrator principal is used only for the state check and the robot lock. It
            // is restored in the inner finally before evaluation.
            WTPrincipal currPrincipal = SessionContext.setEffectivePrincipal(
                    SessionHelper.manager.getAdministrator());
            try {
                // Events arriving for a robot or process that is not OPEN_RUNNING are ignored. The
                // transaction is committed and the method returns without evaluating anything.
                if (!getState().equals(WfState.OPEN_RUNNING) ||
                    !getParentProcess().getState().equals(
                            WfState.OPEN_RUNNING)) {
                    logger.debug("   notifyObjectEvent - OUT: robot not " +
                            "running");
                    trans.commit();
                    trans = null;
                    return;
                }
                // Any WTException from the lock is taken as another thread holding the robot, and
                // the event is dropped after a commit.
                PersistenceServerHelper.manager.lock(this);
            }
            catch (WTException lex) {
                trans.commit();
                trans = null;
                logger.debug("   notifyObjectEvent - OUT: robot is locked");
                return;
            }
            finally {
                SessionContext.setEffectivePrincipal(currPrincipal);
            }

            Object retval = null;
            try {
                // evaluateSynchExpression starts its own Transaction while this one is still open,
                // and it writes any changed context values before the result is examined here.
                retval = evaluateSynchExpression(target_id, event_key);
            }
            catch (Exception exc) {
                if (logger.isDebugEnabled()) {
                    logger.debug("   notifyObjectEvent - exception: " + exc);
                }
                // Failures are reported through executionErrorEvent and rethrown as a registered
                // WfException. trans remains set, so the finally block rolls back.
                WfEngineServerHelper.service.executionErrorEvent(this, exc);
                Exception excE = null;
                WfException wfe;
                if (exc instanceof WfException) {
                    wfe = (WfException) exc;
                }
                else {
                    wfe = new WfException(exc);
                }
                if (!wfe.isRegistered()) {
                    wfe.setRegistered(true);
                }
                throw wfe;
            }
            if (logger.isDebugEnabled()) {
                logger.debug("   local event = " + retval);
            }
            // A null result leaves the robot running and waiting for the next matching event.
            if (retval == null) {
                logger.debug("   notifyObjectEvent - OUT: null event");
                trans.commit();
                trans = null;
                return;
            }
            // The result maps as in checkInitialCondition. For example, a Vector ["Released",
            // "Notify"] calls complete with both events, and a plain Object, such as the value
            // returned for a blank synch expression, ends in changeState(COMPLETE).
            Vector ev = new Vector();
            if (retval instanceof Vector) {
                ev = (Vector) retval;
            }
            else if (retval instanceof String) {
                ev.addElement((String) retval);
            }
            if (ev.size() > 0) {
                complete(ev);
            }
            else {
                changeState(WfTransition.COMPLETE);
            }
            trans.commit();
            trans = null;
        }
        finally {
            if (trans != null) {
                trans.rollback();
            }

            SessionServerHelper.manager.setAccessEnforced(orig_value);
        }
        logger.debug("notifyObjectEvent - OUT");
    }

    /**
     * Manual reader for versioned stream serialization.
     */
    boolean readVersion_565729540806984724L(ObjectInput input, long version, boolean skipFlag)
            throws IOException , ClassNotFoundException {
          // When skipFlag is false, the superclass state is read first. The four own fields then
          // follow in a fixed order: eventKey, synchType as a string, targetClassName and
          // targetVariableName. That order must match what was written.
          if (!skipFlag) {
            super_readExternal_WfSynchRobot(input);
      }
      eventKey = (String) input.readObject();
      String tmpVal = (String) input.readObject();

      // The stored synch type text is first resolved as a full enumerated type. If that is
      // rejected, only the part after the last '.' is looked up as a WfSynchType.
      try {
        synchType = (WfSynchType) EnumeratedTypeUtil.toEnumeratedType(tmpVal);
      }
      catch (WTInvalidParameterException wtipe) {
        synchType = WfSynchType.toWfSynchType(wt.util.WTStringUtilities.tail(tmpVal, '.'));
      }
      targetClassName = (String) input.readObject();
      targetVariableName = (String) input.readObject();
      return true;
    }



    /**
     * Initialize this instance.
     *
     * @param container container of the robot
     */
    protected void initialize(WfContainer container) throws WTException {
        super.initialize(container);
        // CONDITIONAL routing is set after the base initialization so that it overrides whatever
        // the base class assigned.
        setRouterType(WfRouterType.CONDITIONAL);
    }

    /**
     * Subscribes to an object event.
     *
     * @throws WTException
     */
    protected void subscribeToObjectEvent() throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug("=> WfSynchRobot.subscribeToObjectEvent - IN: " +
                    getName());
        }
        // The target object comes from the process variable named targetVariableName. A null value
        // fails with resource message 7, and a value that is not both Persistable and Notifiable
        // fails with message 8.
        Object va = getContext().getValue(targetVariableName);
        if (va == null) {
            Object[] params = new Object[1];
            params[0] = targetVariableName;
            throw new WfException("wt.workflow.robots.robotsResource", "7",
                                params);
        }
        if (!(va instanceof Persistable && va instanceof Notifiable)) {
            Object[] params = new Object[1];
            params[0] = targetVariableName;
            throw new WfException("wt.workflow.robots.robotsResource", "8",
                                params);
        }
        try {
            // The local eventKey shadows the field but holds the same value, read through the
            // getter.
            String eventKey = getEventKey();
            NotificationSubscription subscription = NotificationSubscription.
                    newNotificationSubscription();
            subscription.setName(getName());
            // The subscription is sent immediately and marked immutable. Its name is the robot
            // name, which makes it recognizable in the notification data.
            subscription.setSendImmediate(true);
            subscription.setMutable(false);
            NotifySubscriptionRecipient recipient = NotifySubscriptionRecipient.
                    newNotifySubscriptionRecipient(this,
                                                   0);
            recipient.setSubscription(subscription);
            // The filter map holds only the robot's event key, mapped to null.
            HashMap filters = new HashMap();
            filters.put(eventKey, null);
            NotificationHelper.manager.createObjectSubscription(
                    subscription, recipient,
                    (Notifiable) va, false, filters, true, true);
        }
        catch (NotificationException nex) {
            // Notification and property-veto failures are both wrapped as WfException. In either
            // case, the initial check below does not run.
            throw new WfException(nex);
        }
        catch (WTPropertyVetoException pex) {
            throw new WfException(pex);
        }
        // The initial condition is checked immediately with the target's identifier. A condition
        // that already holds can therefore complete the robot without waiting for an event.
        checkInitialCondition(getId(va), eventKey);
        logger.debug("   subscribeToObjectEvent - OUT");
    }

    /**
     * Subscribes to a class event.
     *
     * @throws WTException
     */
    protected void subscribeToClassEvent() throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug("=> WfSynchRobot.subscribeToClassEvent - IN: " +
                    getName());
        }
        String event_key = getEventKey();
        // A robot without an event key fails with resource message 5 before any listener is
        // registered.
        if (event_key == null) {
            Object[] params = new Object[1];
            params[0] = getName();
            throw new WfException("wt.workflow.robots.robotsResource", "5",
                                params);
        }
        // The listener is registered before the initial check, so the robot is already listening
        // while the initial condition is evaluated.
        WfEngineServerHelper.service.addEventListener(this);
        checkInitialCondition(event_key);
        logger.debug("subscribeToClassEvent - OUT");
    }


    /**
     * Removes the notification subscriptions held by this robot
     * (created by the object event subscription).
     * Called upon completion of the activity.
     *
     * @throws WTException
     */
    public void deleteSubscriptions()throws WTException
    {
        // The administrator principal is set before the try. The finally block therefore always
        // restores the caller's principal, including when the lookup or unsubscribe throws.
        WTPrincipal currPrincipal =
            SessionContext.setEffectivePrincipal(SessionHelper.manager.getAdministrator());

        String processStatus = null;

        if (logger.isDebugEnabled())
            logger.debug("=> WfSynchRobot.deleteSubscriptions - IN: "+getName());

        boolean accessEnforced = false;

        try
        {
            // setAccessEnforced returns the previous setting. That value is what the finally block
            // puts back.
            accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);

            Object va = getContext().getValue(targetVariableName);

            ObjectReference ref = ObjectReference.newObjectReference(this);

            // Subscriptions are looked up by this robot's reference and then unsubscribed together
            // in one call.
            Collection notificationColl = NotificationHelper.manager.getNotificationSubscriptions(null,ref,null);

            //retrieve process status from the method context
            MethodContext context = MethodContext.getContext();

            if(context != null)
                processStatus = (String)context.get("PROCESS_STATUS");

            // A PROCESS_STATUS of CORRUPTED in the current method context skips the unsubscribe. A
            // missing context, a missing status or any other status proceeds with it.
            if(processStatus != null && processStatus.equals("CORRUPTED"))
            {
                logger.debug("WfSynchRobot.deleteSubscriptions: skipping unsubcribte as process is corrupt");
            }
            else
            {
                logger.debug("WfSynchRobot.deleteSubscriptions: process status from MethodContext: "+processStatus);
                NotificationHelper.manager.unsubscribe(notificationColl, ref, true);
            }
        }
        catch(wt.util.WTException ex)
        {
            // The error is logged without the exception and rethrown unchanged, after the finally
            // block restores the principal and access setting.
            logger.error("Exception In WfSynchRobot.deleteSubscription");
            throw ex;
        }
        finally
        {
            SessionContext.setEffectivePrincipal(currPrincipal);
            SessionServerHelper.manager.setAccessEnforced(accessEnforced);
        }

        logger.debug("deleteSubscriptions - OUT");
    }

    /**
     * Gets the context values from the specified process.
     *
     * @param process containing context with values
     * @return  the context values from the specified process
     */
    private Object[] getValues(WfProcess process) {
        Object[] a2 = null;
        // The context objects are read with access enforcement off, and the previous setting is
        // restored in finally.
        boolean orig_value = SessionServerHelper.manager.setAccessEnforced(false);
        try
        {
            a2 = process.getContext().getObjects();
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(orig_value);
        }
        return a2;
    }

    /**
     * Gets an object identifier from the specified object.
     *
     * @param obj   Object to retrieve identifier from
     * @return an object identifier
     */
    private ObjectIdentifier getId(Object obj) {
        // A null object maps to a null identifier. Any other object is cast to Persistable, which
        // subscribeToObjectEvent has already checked for its target.
        if (obj == null) return null;
        return PersistenceHelper.getObjectIdentifier((Persistable) obj);
    }

    /**
     * Executes an expression.
     *
     * @param expr      Expression to execute
     * @param values    Values to pass to the expression
     * @param process   Context of the expression
     * @param event     Event on which the expression was invoked
     * @return results of the expression execution
     * @throws WTException
     */
    private Object executeExpr(WfExpression expr, Object[] values,
                               WfProcess process, KeyedEvent event)
            throws WTException {
        Object retval = null;
        boolean surrogate = false;
        // surrogate records that the expression already ran under the org admin, so it is not run
        // a second time. When the flag is off or the process has no org admin, it runs once under
        // the current principal.
        if (EXECUTE_AS_ORG_ADMIN) {
            WTPrincipal orgAdmin = WfEngineHelper.service.getOrgAdmin(process);
            if (orgAdmin != null) {
                WTPrincipal currPrincipal = SessionContext.setEffectivePrincipal(
                        orgAdmin);
                surrogate = true;
                try {
                    // The caller's principal is restored in finally even if the expression throws,
                    // and the exception still propagates.
                    retval = expr.execute(values, event);
                }
                finally {
                    SessionContext.setEffectivePrincipal(currPrincipal);
                }
            }
        }
        if (!surrogate) {
            retval = expr.execute(values, event);
        }

        return retval;
    }

    /**
     * Executes an expression.
     *
     * @param expr      Expression to execute
     * @param values    Values to pass to the expression
     * @param process   Context of the expression
     * @param target_id Object event identifier
     * @param eventKey  Key of the event on which the expression was invoked
     * @return results of the expression execution
     * @throws WTException
     */
    private Object executeExpr(WfExpression expr, Object[] values,
                               WfProcess process, String eventKey,
                               ObjectIdentifier target_id)
            throws WTException {
        Object retval = null;
        boolean surrogate = false;
        // Same org-admin selection as the KeyedEvent form, but it passes the target identifier and
        // event key to the expression.
        if (EXECUTE_AS_ORG_ADMIN) {
            WTPrincipal orgAdmin = WfEngineHelper.service.getOrgAdmin(process);
            if (orgAdmin != null) {
                WTPrincipal currPrincipal = SessionContext.setEffectivePrincipal(
                        orgAdmin);
                surrogate = true;
                try {
                    // The expression receives the values, then the target identifier, then the
                    // event key.
                    retval = expr.execute(values, target_id, eventKey);
                }
                finally {
                    SessionContext.setEffectivePrincipal(currPrincipal);
                }
            }
        }
        if (!surrogate) {
            retval = expr.execute(values, target_id, eventKey);
        }

        return retval;
    }

    private boolean sameObj(Object o1, Object o2) {
        // Two nulls count as equal, and null against a non-null value does not. Otherwise equality
        // is decided by o1.equals(o2).
        if (o1 == null) {
            if (o2 == null) {
                return true;
            }
            return false;
        }
        return o1.equals(o2);
    }

    private boolean same(Object[] a1, Object[] a2) {
        // Arrays of different length are never the same. Otherwise entries are compared pairwise.
        // For example, [doc, null] against [doc, null] is the same, while [doc, 4] against [doc,
        // 5] differs at index 1.
        if (a1.length != a2.length) {
            return false;
        }
        int i, n;
        for (i = 0, n = a1.length; i < n; i++) {
            if (!sameObj(a1[i], a2[i])) {
                return false;
            }
        }
        return true;
    }

}
