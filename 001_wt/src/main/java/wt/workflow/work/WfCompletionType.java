package wt.workflow.work;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * How many assignments must be completed to complete an activity: all, any, or a number.
 */
@GenAsEnumeratedType
public class WfCompletionType extends _WfCompletionType {
    static final long serialVersionUID = 1;

    /**
     * Each name must stay equal to its .value entry in WfCompletionTypeRB.
     */
    public static final WfCompletionType ALL = toWfCompletionType("ALL");

    public static final WfCompletionType ANY = toWfCompletionType("ANY");

    public static final WfCompletionType NUMBER = toWfCompletionType("NUMBER");
}
