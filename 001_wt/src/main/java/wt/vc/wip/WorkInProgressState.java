package wt.vc.wip;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * The work in progress state of a Workable object: checked in, checked out (the original copy),
 * working (the working copy, reserved or private), and the transient states used while an
 * operation moves an object from one state to another.
 */
@GenAsEnumeratedType
public class WorkInProgressState extends _WorkInProgressState {
    /**
     * Fixed at 1, so the UID does not change with each edit of the class.
     */
    static final long serialVersionUID = 1;

    /**
     * Each code passed to toWorkInProgressState must equal the matching value entry in
     * WorkInProgressStateRB. For example, "c/i" is CHECKED_IN_VALUE.
     */
    public static final WorkInProgressState CHECKED_IN = toWorkInProgressState("c/i");

    public static final WorkInProgressState CHECKED_OUT = toWorkInProgressState("c/o");

    public static final WorkInProgressState CHECKED_OUT_TO_SANDBOX = toWorkInProgressState("c/o-sb");

    public static final WorkInProgressState WORKING = toWorkInProgressState("wrk");

    public static final WorkInProgressState PRIVATE_WORKING = toWorkInProgressState("wrk-p");

    /**
     * The TO_ and PRIVATE_TO_ states are the transient ones. No checkout rests in them once an
     * operation ends.
     */
    public static final WorkInProgressState TO_WORKING = toWorkInProgressState("to wrk");

    public static final WorkInProgressState TO_PRIVATE_WORKING = toWorkInProgressState("to wrk-p");

    public static final WorkInProgressState TO_CHECKED_IN = toWorkInProgressState("to c/i");

    public static final WorkInProgressState TO_DELETED = toWorkInProgressState("to del");

    public static final WorkInProgressState PRIVATE_TO_DELETED = toWorkInProgressState("to del-p");

    public static final WorkInProgressState TERMINAL = toWorkInProgressState("term");
}
