package wt.scheduler;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.sql.Timestamp;

import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.WTObject;
import wt.queue.StatusInfo;
import wt.util.WTException;

/**
 * The record of one run of a schedule item: its status (READY, EXECUTING, COMPLETED, FAILED,
 * ...) and when it was submitted, started and completed.
 */
@GenAsPersistable(superClass = WTObject.class, versions = -2697013806614474311L, properties = {
    @GeneratedProperty(name = "theScheduleItemReference", type = ObjectReference.class),
    @GeneratedProperty(name = "instanceStatus", type = SchedStatusInfo.class),
    @GeneratedProperty(name = "submissionTime", type = Timestamp.class),
    @GeneratedProperty(name = "executionStartTime", type = Timestamp.class),
    @GeneratedProperty(name = "completionTime", type = Timestamp.class) })
public class ScheduleHistory extends _ScheduleHistory {
    static final long serialVersionUID = 1;

    public static ScheduleHistory newScheduleHistory() throws WTException {
        ScheduleHistory history = new ScheduleHistory();
        history.initialize();
        return history;
    }

    public ScheduleItem getScheduleItem() {
        // A null reference yields null rather than failing.
        return theScheduleItemReference == null ? null : (ScheduleItem) theScheduleItemReference.getObject();
    }

    public void setScheduleItem(ScheduleItem item) throws WTException {
        // A null item clears the reference.
        setTheScheduleItemReference(item == null ? null : ObjectReference.newObjectReference(item));
    }

    /**
     * Runs a method posted for a schedule: args holds the method ("package.Class.method"), its
     * arguments (Serializable[]) and the history of the run, which records the run's times and
     * outcome. A method (Serializable, String, Serializable[], ScheduleHistory) is given the
     * method's name too; else a method (Serializable, Serializable[]) is called.
     */
    public static void execScheduled(Serializable target, Serializable[] args) throws Exception {
        // args must hold at least three entries, in this order. A shorter array or wrong types
        // throw before any status is recorded.
        String name = (String) args[0];
        Serializable[] methodArgs = (Serializable[]) args[1];
        ScheduleHistory history = (ScheduleHistory) args[2];
        // The name is split at its last dot: "pkg.Cls.run" loads pkg.Cls and calls run. A name
        // without a dot makes substring(0, -1) throw.
        Class cls = Class.forName(name.substring(0, name.lastIndexOf('.')).trim());
        String methodName = name.substring(name.lastIndexOf('.') + 1).trim();
        Timestamp started = new Timestamp(System.currentTimeMillis());
        // The status starts as COMPLETED. Only an exception thrown by the invoked method turns it
        // to FAILED.
        SchedStatusInfo status = SchedStatusInfo.newSchedStatusInfo(StatusInfo.COMPLETED);
        boolean recordedByMethod = false;
        try {
            try {
                // The four-argument form is tried first. getDeclaredMethod finds only methods
                // declared on cls itself, while the fallback getMethod finds public ones,
                // inherited ones included.
                Method m = cls.getDeclaredMethod(methodName, Serializable.class, String.class, Serializable[].class, ScheduleHistory.class);
                m.setAccessible(true);
                m.invoke(null, target, name, methodArgs, history);
                // This is reached only if invoke returned normally. A method that threw leaves the
                // flag false, so FAILED is written even for a CountedHistory.
                recordedByMethod = history instanceof CountedHistory;
            } catch (NoSuchMethodException e) {
                // If neither signature exists, the NoSuchMethodException propagates and the
                // history is left untouched.
                cls.getMethod(methodName, Serializable.class, Serializable[].class).invoke(null, target, methodArgs);
            }
        } catch (java.lang.reflect.InvocationTargetException e) {
            status.setCode(StatusInfo.FAILED);
            // The message is the method's own exception, not the reflective wrapper.
            status.setMessage(String.valueOf(e.getTargetException()));
        }
        // The outcome goes on the stored history, which the scheduler may have updated since this
        // copy was posted.
        if (PersistenceHelper.isPersistent(history)) {
            // The refreshed copy replaces the passed one, so changes the method made to the passed
            // history count only if it stored them.
            history = (ScheduleHistory) PersistenceHelper.manager.refresh(history);
        }
        history.setExecutionStartTime(started);
        if (!recordedByMethod) {
            // The status is written only when the method did not record its own outcome.
            history.setInstanceStatus(status);
        }
        history.setCompletionTime(new Timestamp(System.currentTimeMillis()));
        // A history that was never stored is changed in memory only.
        if (PersistenceHelper.isPersistent(history)) {
            PersistenceServerHelper.manager.update(history);
        }
    }
}
