package wt.scheduler;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;

import java.lang.reflect.Method;
import java.sql.Timestamp;

import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.org.WTPrincipalReference;
import wt.query.ClassAttribute;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.queue.MethodArgument;
import wt.queue.StatusInfo;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * An item of the scheduler: the static method targetClass.targetMethod, run with the item's
 * arguments (ScheduleMethodArg) on the schedule queue queueName, first at startDate and then every
 * periodicity measurementUnits (0 seconds, 1 minutes, 2 hours, 3 days, 4 months, 5 years; 0 for
 * once), toBeRun times (negative: no limit). Each run is recorded by a ScheduleHistory.
 */
@GenAsPersistable(superClass = WTObject.class, versions = 4113392170311860771L, properties = {
    @GeneratedProperty(name = "itemName", type = String.class),
    @GeneratedProperty(name = "itemDescription", type = String.class),
    @GeneratedProperty(name = "queueName", type = String.class),
    @GeneratedProperty(name = "targetClass", type = String.class),
    @GeneratedProperty(name = "targetMethod", type = String.class),
    @GeneratedProperty(name = "startDate", type = Timestamp.class),
    @GeneratedProperty(name = "nextTime", type = Timestamp.class),
    @GeneratedProperty(name = "periodicity", type = long.class),
    @GeneratedProperty(name = "measurementUnit", type = int.class),
    @GeneratedProperty(name = "toBeRun", type = long.class),
    @GeneratedProperty(name = "runCount", type = long.class),
    @GeneratedProperty(name = "cancelled", type = boolean.class),
    @GeneratedProperty(name = "immediateMode", type = boolean.class),
    @GeneratedProperty(name = "principalRef", type = WTPrincipalReference.class),
    @GeneratedProperty(name = "qeReference", type = ObjectReference.class) })
public class ScheduleItem extends _ScheduleItem implements Cloneable {
    // The version for Java serialization; the externalized layout is versioned separately by
    // EXTERNALIZATION_VERSION_UID in _ScheduleItem.
    static final long serialVersionUID = 1;

    // Items must be made here, not with the constructor, so that initialize runs before any field
    // is set.
    public static ScheduleItem newScheduleItem() throws WTException {
        ScheduleItem item = new ScheduleItem();
        item.initialize();
        return item;
    }

    public void setMethod(String targetClass, String targetMethod) throws WTPropertyVetoException {
        setTargetClass(targetClass);
        setTargetMethod(targetMethod);
    }

    public boolean getIsCancelled() {
        return isCancelled();
    }

    // Cannot fail, because the class implements Cloneable; the exception is turned into an
    // unchecked one only to satisfy the compiler.
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the history of the item's latest run (the latest submitted), or null.
     */
    public ScheduleHistory getLatestSchedHistory() throws WTException {
        // The item must already be persisted, since its object identifier is the key matched
        // against each history's item reference.
        QuerySpec qs = new QuerySpec(ScheduleHistory.class);
        qs.appendWhere(new SearchCondition(ScheduleHistory.class, "theScheduleItemReference.key", "=", PersistenceHelper.getObjectIdentifier(this)));
        // Sorts by submission time, newest first, so the first row is the latest run. Ties on
        // submission time come back in no stated order.
        qs.appendOrderBy(new OrderBy(new ClassAttribute(ScheduleHistory.class, "submissionTime"), true), qs.getFromClause().getPosition(ScheduleHistory.class));
        QueryResult result = PersistenceHelper.manager.find(qs);
        // Null when the item has never run or its histories were removed.
        return result.hasMoreElements() ? (ScheduleHistory) result.nextElement() : null;
    }

    /**
     * Runs the item's method with its arguments. A method that returns a status gives the status of
     * the run; otherwise the run is COMPLETED, or FAILED with the message of what it threw.
     */
    public SchedStatusInfo execute() throws WTException {
        MethodArgument[] arguments = SchedulingHelper.service.getItemMethodArguments(this);
        // The argument types must match the declared parameter types exactly, because getMethod
        // does no widening or boxing. A method taking int is not found for an Integer argument
        // type.
        Class[] types = new Class[arguments.length];
        Object[] values = new Object[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            types[i] = arguments[i].getArgType();
            values[i] = arguments[i].getArg();
        }
        // Starts as COMPLETED so that a method returning void or a non-status value counts as a
        // successful run.
        SchedStatusInfo status = SchedStatusInfo.newSchedStatusInfo(StatusInfo.COMPLETED);
        try {
            // Only public methods are found, and invoke with a null target works only for static
            // methods.
            Method method = Class.forName(getTargetClass()).getMethod(getTargetMethod(), types);
            Object result = method.invoke(null, values);
            // A null result, or one that is not a StatusInfo, leaves the run COMPLETED.
            if (result instanceof StatusInfo) {
                StatusInfo info = (StatusInfo) result;
                status.setCode(info.getCode());
                status.setMessage(info.getMessage());
            }
        } catch (java.lang.reflect.InvocationTargetException e) {
            status.setCode(StatusInfo.FAILED);
            status.setMessage(String.valueOf(e.getTargetException()));
        } catch (ReflectiveOperationException e) {
            status.setCode(StatusInfo.FAILED);
            status.setMessage(e.toString());
        }
        return status;
    }
}
