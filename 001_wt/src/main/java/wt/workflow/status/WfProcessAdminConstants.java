package wt.workflow.status;

/**
 * The filter options of the process administration that find processes in error or with
 * warnings, and the states its queries look for.
 */
public final class WfProcessAdminConstants {

    /**
     * Filter options of processes in error: 12 failed or severe queue entries, 13 invalid primary
     * business object, 14 and 15 invalid components, 16 aborted, 17 closed with open components,
     * 18 orphaned work items.
     */
    public static final int[] WfProcessErrors = { 12, 13, 14, 15, 16, 17, 18 };

    /**
     * Filter options of processes with warnings: 21 to 27 (22 heavily updated, 24 suspended, ...).
     */
    public static final int[] WfProcessWarnings = { 21, 22, 23, 24, 25, 26, 27 };

    /** Process states in which no component should still run. */
    public static final String[] WFPROCESS_INVALID_RUNNING_STATES = { "CLOSED_COMPLETED", "CLOSED_COMPLETED_EXECUTED",
        "CLOSED_COMPLETED_NOT_EXECUTED", "CLOSED_ABORTED", "CLOSED_TERMINATED" };

    /**
     * These three states also appear in WFPROCESS_OPEN_STATES, so a change here belongs there too.
     */
    public static final String[] WFPROCESS_SUSPENDED_STATES = { "OPEN_NOT_RUNNING_SUSPENDED",
        "OPEN_NOT_RUNNING_SUSPENDED_DISABLED", "OPEN_NOT_RUNNING_SUSPENDED_INTERMITTED" };

    /**
     * Every state beginning with OPEN, including the parent states OPEN and OPEN_NOT_RUNNING.
     */
    public static final String[] WFPROCESS_OPEN_STATES = { "OPEN", "OPEN_RUNNING", "OPEN_NOT_RUNNING",
        "OPEN_NOT_RUNNING_NOT_STARTED", "OPEN_NOT_RUNNING_SUSPENDED", "OPEN_NOT_RUNNING_SUSPENDED_DISABLED",
        "OPEN_NOT_RUNNING_SUSPENDED_INTERMITTED" };

    /** Queue entry states of a stalled process. */
    public static final String[] WFPROCESS_STALLED_STATES = { "SEVERE", "FAILED" };

    /** Classes whose queue entries carry on workflow processes. */
    public static final String[] WFPROCESS_STALLED_TARGET_CLASSES = { "wt.workflow.engine.StandardWfEngineService" };

    /**
     * Holds constants only; it is never instantiated.
     */
    private WfProcessAdminConstants() {
    }
}
