/*
 * Robot activity that completes after a delay taken from its timer template. On run, it computes
 * the completion time once from the activity and process start times and saves it. With no
 * completion time it completes at once; otherwise it queues a COMPLETE transition with the engine
 * for that time. A reset clears and saves the completion time, so the next run computes it again.
 */
package wt.workflow.robots;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.ObjectInput;
import java.sql.Timestamp;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.fc.PersistenceHelper;
import wt.log4j.LogR;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.workflow.definer.WfTimerTemplate;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfEngineServerHelper;
import wt.workflow.engine.WfTransition;

@GenAsPersistable( superClass = WfRobotActivity.class, versions = {-6655310394253950876L}, properties = {@GeneratedProperty( name = "timeToComplete", type = Timestamp.class, javaDoc = "Time to wait to effect a COMPLETE transition.  It is computed from the timerDelay and timerProcessDelay of the corresponding template in the following fashion.  The time is computed adding the timerDelay to the start time of the activity and adding the timerProcessDelay to the start time of the host process.  The greater is selected as the timeToComplete value.  If either timerDelay or timerProcessDelay is zero then it is ignored.  If both are zero the COMPLETE transition occurs immediately, with no waiting." )}, tableProperties = {@TableProperties( compositeIndex1 = "parentProcessRef.key.id" )} )
public class WfTimerActivity extends _WfTimerActivity {
    static final long serialVersionUID = 1L;
    private static final Logger logger = LogR.getLogger(WfTimerActivity.CLASSNAME);
    // Controlled by wt.workflow.engine.verbose; if that property cannot be read, class
    // initialization fails.
    private static final boolean VERBOSE;

    static {
        try {
            VERBOSE = WTProperties.getLocalProperties().getProperty("wt.workflow.engine.verbose", false);
            if (VERBOSE && !logger.isDebugEnabled()) {
                logger.setLevel(Level.DEBUG);
            }
        } catch (Throwable t) {
            logger.error("Error initializing " + WfTimerActivity.class.getName(), t);
            throw new ExceptionInInitializerError(t);
        }
    }


    @Override
    public String toString() {
        return "TIMER ROBOT: " + getTimeToComplete();
    }

    // Creates the timer and initializes it against its parent process; the new object is not saved
    // here.
    public static WfTimerActivity newWfTimerActivity(WfContainer parentProcess)
            throws WTException {
        WfTimerActivity result = new WfTimerActivity();
        result.initialize(parentProcess);
        return result;
    }

    @Override
    public void run() throws WTException {
        System.currentTimeMillis();

        if (logger.isDebugEnabled()) {
            logger.debug("   WfTimerActivity.run - IN: " + getName() + ", time to complete = " + getTimeToComplete());
        }

        WfTimerActivity timer = this;
        // A non-null value means the time was already computed and saved by an earlier run, so it
        // is reused rather than computed again.
        if (timer.getTimeToComplete() == null) {
            // calculate completion time
            timer.setTimeToComplete();
            if (timer.getTimeToComplete() != null) {
                // The save happens only when a time was computed, and the saved copy returned by
                // the persistence manager is used from here on.
                timer = (WfTimerActivity) PersistenceHelper.manager.save(timer);
            }
        }

        // Null here means neither template delay was positive.
        if (timer.getTimeToComplete() == null) {
            // immediately complete the activity
            timer.changeState(WfTransition.COMPLETE);
        } else {
            // put it back into the queue and wait
            // until we are requested to effect a COMPLETE
            WfEngineServerHelper.service.queueTimeEvent(timer, this.getTimeToComplete(), WfTransition.COMPLETE);
        }
    }

    @Override
    boolean readVersion_6655310394253950876L(ObjectInput input, long readSerialVersionUID, boolean superDone)
            throws IOException, ClassNotFoundException {
        if (!superDone) {
            super_readExternal_WfTimerActivity(input);
        }
        // Superclass state is read first and then the timestamp, so the stream holds the
        // superclass fields followed by timeToComplete.
        timeToComplete = (Timestamp) input.readObject();
        return true;
    }


    // Only positive delays are used. For example, an activity start of 1000 ms with a delay of 500
    // gives 1500, and a process start of 0 with a process delay of 2000 gives 2000. Since 1500 is
    // before 2000, 2000 is chosen. If neither delay is positive, the field is left as it was.
    protected void setTimeToComplete() throws WTException {
        long templateDelay = ((WfTimerTemplate) getTemplate().getObject()).getTimerDelay().getTimeToElapse();
        if (templateDelay > 0) {
            // compute based on activity start time
            timeToComplete = new Timestamp(this.getStartTime().getTime() + templateDelay);
        }
        long processTimerDelay = ((WfTimerTemplate) getTemplate().getObject()).getTimerProcessDelay().getTimeToElapse();
        if (processTimerDelay > 0) {
            // compute based on process start time
            long processTime = getParentProcess().getStartTime().getTime();
            if (logger.isInfoEnabled()) {
                logger.info("process start = " + new Timestamp(processTime));
            }
            Timestamp timestamp = new Timestamp(processTime + processTimerDelay);
            // With a negative templateDelay, timeToComplete may not have been set here. In that
            // case a field that is still null takes the process delay timestamp.
            if (templateDelay == 0 || timeToComplete == null || timeToComplete.before(timestamp)) {
                // With a zero activity delay, the process timestamp is used directly, whatever the
                // field held.
                timeToComplete = timestamp;  // use the process delay timers timestamp
            }
        }
        if (logger.isDebugEnabled())
            logger.debug("WfTimerActivity.setTimeToComplete - OUT: timerDelay = " + templateDelay
                         + ", timerProcessDelay = " + processTimerDelay
                         + ", time to complete = " + getTimeToComplete());
    }

    @Override
    protected void doResetTransition() throws WTException {
        // The superclass reset runs first; the completion time is then cleared and saved, so the
        // cleared value is persisted as well.
        super.doResetTransition();

        // force the recalculation of the timers complete time
        // this the case when the reset transition is explicit or implicit (route reset)
        this.timeToComplete = null;

        PersistenceHelper.manager.save(this);
    }

}
