package wt.workflow.engine;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * What is done when a workflow activity is past its deadline: notify, act, reassign, skip or complete it.
 */
@GenAsEnumeratedType
public class WfOverdueActionType extends _WfOverdueActionType {
    static final long serialVersionUID = 1;

    /**
     * The names are matched as text by WfEventConfiguration, whose list puts them at bits 24 to
     * 28. Renaming one makes its bit unreachable.
     */
    public static final WfOverdueActionType NOTIFY = toWfOverdueActionType("NOTIFY");

    public static final WfOverdueActionType ACT = toWfOverdueActionType("ACT");

    public static final WfOverdueActionType REASSIGN = toWfOverdueActionType("REASSIGN");

    public static final WfOverdueActionType SKIP = toWfOverdueActionType("SKIP");

    public static final WfOverdueActionType COMPLETE = toWfOverdueActionType("COMPLETE");
}
