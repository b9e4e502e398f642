/*
 * Runs an expression robot activity: it loads the expression from the activity's template and
 * evaluates it against the parent process's context objects. It then writes those objects back to
 * the locked process, fires a data-change event and queues the activity's completion, all in one
 * transaction. Before evaluating, run reloads this activity through refreshRobot, which retries
 * while the object is not yet found, and refreshes the parent process. getContext exposes the
 * parent process's data to callers.
 */
package wt.workflow.robots;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.ObjectInput;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.fc.ObjectNoLongerExistsException;
import wt.fc.PersistenceHelper;
import wt.log4j.LogR;
import wt.pom.Transaction;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfExprRobotTemplate;
import wt.workflow.definer.WfExpression;
import wt.workflow.engine.FailedExpressionException;
import wt.workflow.engine.ProcessData;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfEngineServerHelper;
import wt.workflow.engine.WfProcess;
import wt.workflow.engine.WfTransition;

/**
 * Defines the behavior for expression robots. These robots are use to
 * run arbitrary Java code.
 *
 * @see WfExprRobotTemplate
 **/

@GenAsPersistable(superClass = WfRobotActivity.class, versions = {-513906058583990486L}, tableProperties = {@TableProperties(compositeIndex1 = "parentProcessRef.key.id")})
public class WfExpressionRobot extends _WfExpressionRobot {

    static final long serialVersionUID = 1L;
    private static final Logger logger = LogR.getLogger(CLASSNAME);
    // Read once in the static block; when true it raises the logger to DEBUG, so every
    // debug-guarded message in run is logged.
    private static final boolean VERBOSE;
    private static final int NRETRIES = 5;
    private static final int SLEEPTIME = 1;

    static {
        try {
            VERBOSE = WTProperties.getLocalProperties().getProperty("wt.workflow.engine.verbose", false);
            if (VERBOSE && !logger.isDebugEnabled())
                logger.setLevel(Level.DEBUG);
        }
        catch (Throwable throwable) {
            logger.error("Error initializing " + WfExpressionRobot.class.getName(), throwable);
            // Any failure while reading properties aborts class initialization, since the final
            // VERBOSE could not otherwise be assigned.
            throw new ExceptionInInitializerError(throwable);
        }
    }

    public String toString() {
        return "EXPRESSION ROBOT: " + PersistenceHelper.getObjectIdentifier(this);
    }

    public static WfExpressionRobot newWfExpressionRobot(WfContainer parent) throws WTException {
        WfExpressionRobot wFExpressionRobot = new WfExpressionRobot();
        wFExpressionRobot.initialize(parent);
        return wFExpressionRobot;
    }

    public void run() throws WTException {
        if (logger.isDebugEnabled())
            logger.debug("=> WfExpressionRobot.run - IN");
        WfExprRobotTemplate wfExprRobotTemplate = (WfExprRobotTemplate) getTemplate().getObject();
        WfExpression wfExpression = WfDefinerHelper.service.getRobotExpression(wfExprRobotTemplate);
        // With no expression, run returns without touching the process or completing the activity.
        if (wfExpression == null)
            return;
        // The refreshed copy, not this instance, is the one whose COMPLETE transition is queued
        // below.
        WfExpressionRobot wfActivity = refreshRobot();
        WfProcess wfprocess = getParentProcess();
        WfProcess wfprocess2 = (WfProcess) PersistenceHelper.manager.refresh(wfprocess);
        if (logger.isDebugEnabled())
            logger.debug("=> WfExpressionRobot.run => Process before execution - " + wfActivity + " " + wfprocess2);
        // The expression receives this array and may change its elements in place; the same array
        // is written back at the save step, so any changes it makes reach the process.
        Object[] arrobject = wfprocess2.getContext().getObjects();
        try {
            ((Boolean) wfExpression.execute(arrobject)).booleanValue();
        }
        catch (WTException wtexception) {
            throw new FailedExpressionException(wtexception);
        }
        Transaction transaction = new Transaction();
        try {
            transaction.start();
            // Locking the process inside the transaction keeps other writers from changing its
            // context between the copy and the save.
            WfProcess wfprocess3 = (WfProcess) WfEngineServerHelper.lock(wfprocess2);
            // The copy is taken before setValues so that changeDataEvent receives the old values
            // alongside the saved process.
            ProcessData processData = wfprocess3.getContext().copy();
            wfprocess3.getContext().setValues(arrobject);
            wfprocess3 = (WfProcess) PersistenceHelper.manager.save(wfprocess3);
            WfEngineServerHelper.service.changeDataEvent(wfprocess3, processData);
            if (logger.isDebugEnabled())
                logger.debug("=> WfExpressionRobot.run => Process after execution - " + wfprocess3);
            WfEngineServerHelper.service.queueStateChange(wfActivity, WfTransition.COMPLETE, false, true);
            transaction.commit();
            // Setting the transaction to null marks success, so the finally block rolls back only
            // when commit was not reached.
            transaction = null;
        }
        catch (WTException wtexception) {
            throw new FailedExpressionException(wtexception);
        }
        finally {
            if (transaction != null)
                transaction.rollback();
        }
    }

    public ProcessData getContext() {
        try {
            WfProcess wfprocess = getParentProcess();
            if (wfprocess == null)
                throw new WTRuntimeException(getName() + " activity is without a parent process");
            return wfprocess.getContext();
        }
        catch (WTException wtexception) {
            throw new WTRuntimeException(wtexception);
        }
    }

    public void resetValues() throws WTException {
    }

    @Override
    boolean readVersion_513906058583990486L(ObjectInput input, long serialVersionUID, boolean superRead) throws IOException, ClassNotFoundException {
        // When superRead is true the superclass state has already been read, so it is not read
        // again.
        if (!superRead) {
            super_readExternal_WfExpressionRobot(input);
        }
        return true;
    }

    private WfExpressionRobot refreshRobot() throws WTException {
        WfExpressionRobot robot = null;
        int i = 0;
        // Up to five refresh attempts: after each of the first four ObjectNoLongerExistsException
        // failures it sleeps 1000 ms, and the fifth failure is rethrown, for at most about 4 s of
        // waiting.
        while (i < 5) {
            try {
                robot = (WfExpressionRobot) PersistenceHelper.manager.refresh(this);
                break;
            }
            catch (ObjectNoLongerExistsException ex) {
                if (i < 4) {
                    try {
                        Thread.sleep(1000L);
                    }
                    catch (InterruptedException e) {
                        throw new WTException(e);
                    }
                } else {
                    throw ex;
                }
            }
            i++;
        }
        // robot can be null here only if the loop ended without a break, which the rethrow on the
        // last attempt prevents.
        if (robot == null) {
            throw new WTRuntimeException("shouldn\'t ever get here");
        }
        return robot;
    }

}
