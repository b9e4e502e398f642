/*
 * Timer robot template holding two delays and carrying them through copying, node building and
 * both persistence paths. Both delays start at zero. Copying and the datastore write both turn a
 * null delay into 0, so a null passed to a setter comes back as zero. copy and createWfNode follow
 * the same factory-then-setAttributes pattern as the other robot templates, and the object stream
 * puts this class's version number in front of the data.
 */
package wt.workflow.definer;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.inf.container.WTContainerRef;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfNode;
import wt.workflow.robots.WfTimerActivity;

/**
 * The template of a timer: an activity that completes when its delay has elapsed, counted from
 * the start of the activity (timer delay) or of its process (timer process delay).
 */
public class WfTimerTemplate extends WfRobotActivityTemplate {
    static final long serialVersionUID = 1;

    public static final String TIMER_DELAY = "timerDelay";
    public static final String TIMER_PROCESS_DELAY = "timerProcessDelay";

    /**
     * Each template starts with zero for both delays rather than null.
     */
    TimeToElapse timerDelay = new TimeToElapse(0L);
    TimeToElapse timerProcessDelay = new TimeToElapse(0L);

    public static WfTimerTemplate newWfTimerTemplate(WTContainerRef containerReference) throws WTException {
        WfTimerTemplate template = new WfTimerTemplate();
        template.initialize(containerReference);
        return template;
    }

    public TimeToElapse getTimerDelay() {
        return timerDelay;
    }

    public void setTimerDelay(TimeToElapse timerDelay) throws WTPropertyVetoException {
        this.timerDelay = timerDelay;
    }

    public TimeToElapse getTimerProcessDelay() {
        return timerProcessDelay;
    }

    public void setTimerProcessDelay(TimeToElapse timerProcessDelay) throws WTPropertyVetoException {
        this.timerProcessDelay = timerProcessDelay;
    }

    public WfTemplateObject copy() throws WTException {
        return copy(getContainerReference());
    }

    public WfTemplateObject copy(WTContainerRef containerRef) throws WTException {
        WfTimerTemplate copy = newWfTimerTemplate(containerRef);
        copyAttributes(copy);
        // New TimeToElapse objects are made from the long values, so the copy shares no delay
        // object with this template; a null delay becomes 0.
        copy.timerDelay = new TimeToElapse(timerDelay == null ? 0L : timerDelay.longValue());
        copy.timerProcessDelay = new TimeToElapse(timerProcessDelay == null ? 0L : timerProcessDelay.longValue());
        return copy;
    }

    public Class getExecObjClass() {
        return WfTimerActivity.class;
    }

    /**
     * Builds the timer of the container from this template; it is not saved here. The timer
     * reads its delays from the template when it runs.
     */
    public WfNode createWfNode(WfContainer container) throws WTException {
        WfTimerActivity timer = WfTimerActivity.newWfTimerActivity(container);
        setAttributes(timer);
        return timer;
    }

    public static final long EXTERNALIZATION_VERSION_UID = -2209816345177264210L;

    public void writeExternal(ObjectOutput output) throws IOException {
        // Layout: version number, superclass data, then the two delays as objects; readExternal
        // reads them back in this order.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(timerDelay);
        output.writeObject(timerProcessDelay);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // A stream written under another version number is rejected before anything else is read.
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(getClass().getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        timerDelay = (TimeToElapse) input.readObject();
        timerProcessDelay = (TimeToElapse) input.readObject();
    }

    /**
     * The delays are stored as milliseconds.
     */
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        // A null delay is written as 0, so a template read back from the datastore never has a
        // null delay.
        output.setLong(TIMER_DELAY, timerDelay == null ? 0L : timerDelay.longValue());
        output.setLong(TIMER_PROCESS_DELAY, timerProcessDelay == null ? 0L : timerProcessDelay.longValue());
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        // Each delay is rebuilt from its stored long value.
        timerDelay = new TimeToElapse(input.getLong(TIMER_DELAY));
        timerProcessDelay = new TimeToElapse(input.getLong(TIMER_PROCESS_DELAY));
    }
}
