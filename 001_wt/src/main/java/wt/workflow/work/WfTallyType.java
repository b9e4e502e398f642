package wt.workflow.work;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * How the votes of an activity are tallied: all, any, a number, a percentage or plurality.
 */
@GenAsEnumeratedType
public class WfTallyType extends _WfTallyType {
    static final long serialVersionUID = 1;

    /**
     * Each name must stay equal to its .value entry in WfTallyTypeRB.
     */
    public static final WfTallyType ALL = toWfTallyType("ALL");

    public static final WfTallyType ANY = toWfTallyType("ANY");

    public static final WfTallyType NUMBER = toWfTallyType("NUMBER");

    public static final WfTallyType PERCENT = toWfTallyType("PERCENT");

    public static final WfTallyType PLURALITY = toWfTallyType("PLURALITY");

    /**
     * The lower-case prefix is part of the name and must match the .value entry exactly.
     */
    public static final WfTallyType notPLURALITY = toWfTallyType("notPLURALITY");
}
