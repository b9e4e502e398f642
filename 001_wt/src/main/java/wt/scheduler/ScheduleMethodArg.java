package wt.scheduler;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.queue.MethodArgument;
import wt.util.WTException;

/**
 * An argument of the method of a schedule item, at position sequenceNumber (from 0).
 */
@GenAsPersistable(superClass = WTObject.class, versions = 5582950409012389102L, properties = {
    @GeneratedProperty(name = "theScheduleItemReference", type = ObjectReference.class),
    @GeneratedProperty(name = "sequenceNumber", type = int.class) })
public abstract class ScheduleMethodArg extends _ScheduleMethodArg {
    // The version for Java serialization only; each concrete argument's externalized layout
    // carries its own version.
    static final long serialVersionUID = 1;

    /**
     * Returns the argument, with its type, to pass to the method.
     */
    public abstract MethodArgument getMethodArgument();

    // Null when no item is linked. The referenced object comes from the reference as it stands.
    public ScheduleItem getScheduleItem() {
        return theScheduleItemReference == null ? null : (ScheduleItem) theScheduleItemReference.getObject();
    }

    // Passing null clears the link instead of failing.
    public void setScheduleItem(ScheduleItem item) throws WTException {
        setTheScheduleItemReference(item == null ? null : ObjectReference.newObjectReference(item));
    }
}
