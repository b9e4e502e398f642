/*
 * A persistent schedule-method argument kept by value. The generated argVal property holds a
 * MethodArgument that carries both the value and its type, and getMethodArgument returns it as is.
 */
package wt.scheduler;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;

import wt.queue.MethodArgument;
import wt.util.WTException;

/**
 * An argument of a schedule item's method kept by value, with its type.
 */
@GenAsPersistable(superClass = ScheduleMethodArg.class, versions = -6310431196233805947L, properties = {
    @GeneratedProperty(name = "argVal", type = MethodArgument.class) })
public class PrimitiveArg extends _PrimitiveArg {
    static final long serialVersionUID = 1;

    // The factory runs initialize before the new argument is returned.
    public static PrimitiveArg newPrimitiveArg() throws WTException {
        PrimitiveArg arg = new PrimitiveArg();
        arg.initialize();
        return arg;
    }

    public MethodArgument getMethodArgument() {
        return getArgVal();
    }
}
