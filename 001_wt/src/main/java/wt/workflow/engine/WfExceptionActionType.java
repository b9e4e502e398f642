package wt.workflow.engine;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * What is done when a workflow activity fails: abort it or its process, and notify of the exception or the abort.
 */
@GenAsEnumeratedType
public class WfExceptionActionType extends _WfExceptionActionType {
    static final long serialVersionUID = 1;

    /**
     * The names are matched as text by WfEventConfiguration, whose list puts them at bits 30 to
     * 33. Renaming one makes its bit unreachable.
     */
    public static final WfExceptionActionType ABORT = toWfExceptionActionType("ABORT");

    public static final WfExceptionActionType ABORT_PROCESS = toWfExceptionActionType("ABORT_PROCESS");

    public static final WfExceptionActionType NOTIFY_ON_ABORT = toWfExceptionActionType("NOTIFY_ON_ABORT");

    public static final WfExceptionActionType NOTIFY_ON_EXCEPTION = toWfExceptionActionType("NOTIFY_ON_EXCEPTION");
}
