/*
 * Packs every setting into the single long bits. The lowest ranges hold a recorded flag and an
 * emitted flag for each event type, followed by five overdue action flags, four exception action
 * flags and nine single switches. Through indexOf, an enumerated setting becomes a bit by finding
 * its string in a fixed name list and adding the start of that list's range; the switches use
 * fixed positions. The constructor takes the whole long and longValue returns it, and equality and
 * hashing depend on it alone.
 */
package wt.workflow.engine;

import java.io.Serializable;

import wt.fc.EnumeratedType;

/**
 * The event settings of a workflow template or execution object, kept as bits of one long (the
 * form it is stored in): which events are recorded in the audit trail and emitted, what is done
 * when a deadline passes or an exception occurs, and a few switches (asynchronous execution,
 * dedicated queue, notifications...).
 */
public class WfEventConfiguration implements Serializable {
    static final long serialVersionUID = 1;

    /** Event types, in bit order; one bit each for recorded and for emitted. */
    private static final String[] EVENT_TYPES = {
        "PROCESS_CREATED", "PROCESS_STATE_CHANGED", "PROCESS_CONTEXT_CHANGED", "PROCESS_RESULT_CHANGED",
        "ACTIVITY_STATE_CHANGED", "ACTIVITY_CONTEXT_CHANGED", "ACTIVITY_RESULT_CHANGED",
        "ACTIVITY_ASSIGNMENT_CHANGED", "DEADLINE", "EXECUTION_ERROR" };
    /**
     * Recorded flags take bits 0 to 9 and emitted flags take bits 12 to 21, one for each entry of
     * EVENT_TYPES, so the two ranges never overlap.
     */
    private static final int RECORDED = 0;
    private static final int EMITTED = 12;

    private static final String[] OVERDUE_ACTIONS = { "NOTIFY", "ACT", "REASSIGN", "SKIP", "COMPLETE" };
    /**
     * Overdue actions take bits 24 to 28, one for each entry of OVERDUE_ACTIONS.
     */
    private static final int OVERDUE = 24;

    private static final String[] EXCEPTION_ACTIONS = { "ABORT", "ABORT_PROCESS", "NOTIFY_ON_ABORT", "NOTIFY_ON_EXCEPTION" };
    /**
     * Exception actions take bits 30 to 33, clear of the overdue range.
     */
    private static final int EXCEPTION = 30;

    /**
     * The single switches sit at fixed bits 36 to 44, all below 63, so 1L << bit is always a
     * positive single bit.
     */
    private static final int START_COMPUTED = 36;
    private static final int NOTIFY_ON_APPROACHING_DEADLINE = 37;
    private static final int NOTIFY_ON_PAST_DEADLINE = 38;
    private static final int ASYNCHRONOUS_EXECUTION = 39;
    private static final int DEDICATED_QUEUE = 40;
    private static final int IGNORE_UNRESOLVED_ROLE = 41;
    private static final int NOTIFY_ON_COMPLETE = 42;
    private static final int CREATE_INSTANCE = 43;
    private static final int VOTING_RECORDED = 44;

    private long bits;

    public WfEventConfiguration() {
    }

    public WfEventConfiguration(long bits) {
        this.bits = bits;
    }

    public long longValue() {
        return bits;
    }

    public WfEventConfiguration copy() {
        return new WfEventConfiguration(bits);
    }

    public boolean isEventRecorded(WfEventAuditType type) {
        return isSet(RECORDED + indexOf(EVENT_TYPES, type));
    }

    public void setEventRecorded(WfEventAuditType type, boolean recorded) {
        set(RECORDED + indexOf(EVENT_TYPES, type), recorded);
    }

    public boolean isEventEmitted(WfEventAuditType type) {
        return isSet(EMITTED + indexOf(EVENT_TYPES, type));
    }

    /**
     * Example: DEADLINE is index 8 in EVENT_TYPES, so setEventEmitted(DEADLINE, true) sets bit 12
     * + 8 = 20, which adds 1048576 to the long.
     */
    public void setEventEmitted(WfEventAuditType type, boolean emitted) {
        set(EMITTED + indexOf(EVENT_TYPES, type), emitted);
    }

    public boolean isOverdueAction(WfOverdueActionType action) {
        return isSet(OVERDUE + indexOf(OVERDUE_ACTIONS, action));
    }

    /**
     * Returns whether any action is taken when the deadline passes.
     */
    public boolean isOverdueAction() {
        // Tests bits 24 to 28 one by one and stops at the first one that is set.
        for (int i = 0; i < OVERDUE_ACTIONS.length; i++) {
            if (isSet(OVERDUE + i)) {
                return true;
            }
        }
        return false;
    }

    public void setOverdueAction(WfOverdueActionType action, boolean enabled) {
        set(OVERDUE + indexOf(OVERDUE_ACTIONS, action), enabled);
    }

    public boolean isExceptionAction(WfExceptionActionType action) {
        return isSet(EXCEPTION + indexOf(EXCEPTION_ACTIONS, action));
    }

    public void setExceptionAction(WfExceptionActionType action, boolean enabled) {
        set(EXCEPTION + indexOf(EXCEPTION_ACTIONS, action), enabled);
    }

    public boolean isStartComputed() {
        return isSet(START_COMPUTED);
    }

    public void setStartComputed(boolean value) {
        set(START_COMPUTED, value);
    }

    public boolean isNotifyOnApproachingDeadline() {
        return isSet(NOTIFY_ON_APPROACHING_DEADLINE);
    }

    public void setNotifyOnApproachingDeadline(boolean value) {
        set(NOTIFY_ON_APPROACHING_DEADLINE, value);
    }

    public boolean isNotifyOnPastDeadline() {
        return isSet(NOTIFY_ON_PAST_DEADLINE);
    }

    public void setNotifyOnPastDeadline(boolean value) {
        set(NOTIFY_ON_PAST_DEADLINE, value);
    }

    public boolean isAsynchronousExecution() {
        return isSet(ASYNCHRONOUS_EXECUTION);
    }

    public void setAsynchronousExecution(boolean value) {
        set(ASYNCHRONOUS_EXECUTION, value);
    }

    public boolean isDedicatedQueue() {
        return isSet(DEDICATED_QUEUE);
    }

    public void setDedicatedQueue(boolean value) {
        set(DEDICATED_QUEUE, value);
    }

    public boolean isIgnoreUnresolvedRole() {
        return isSet(IGNORE_UNRESOLVED_ROLE);
    }

    public void setIgnoreUnresolvedRole(boolean value) {
        set(IGNORE_UNRESOLVED_ROLE, value);
    }

    public boolean isNotifyOnComplete() {
        return isSet(NOTIFY_ON_COMPLETE);
    }

    public void setNotifyOnComplete(boolean value) {
        set(NOTIFY_ON_COMPLETE, value);
    }

    public boolean isCreateInstance() {
        return isSet(CREATE_INSTANCE);
    }

    public void setCreateInstance(boolean value) {
        set(CREATE_INSTANCE, value);
    }

    public boolean isVotingRecorded() {
        return isSet(VOTING_RECORDED);
    }

    public void setVotingRecorded(boolean value) {
        set(VOTING_RECORDED, value);
    }

    public boolean equals(Object other) {
        return (other instanceof WfEventConfiguration) && ((WfEventConfiguration) other).bits == bits;
    }

    public int hashCode() {
        // Folds the high 32 bits onto the low 32 with exclusive or, the same mixing Long.hashCode
        // uses, so objects that are equal by bits hash alike.
        return (int) (bits ^ (bits >>> 32));
    }

    public String toString() {
        return String.valueOf(bits);
    }

    private boolean isSet(int bit) {
        // A negative bit from an unknown value reads as not set instead of being shifted. Java
        // masks a long shift count to its low six bits, so without this check -64 would act as a
        // shift of 0 and test bit 0.
        return bit >= 0 && (bits & (1L << bit)) != 0;
    }

    private void set(int bit, boolean value) {
        // Unlike isSet, writing an unknown value fails with IllegalArgumentException and leaves
        // bits unchanged.
        if (bit < 0) {
            throw new IllegalArgumentException("Unknown event configuration value");
        }
        bits = value ? (bits | (1L << bit)) : (bits & ~(1L << bit));
    }

    /**
     * Returns the position of the value in the list, or a negative number (so that no bit
     * matches) when it is not known.
     */
    private static int indexOf(String[] values, EnumeratedType value) {
        // A null value skips the search and also gets the negative result.
        if (value != null) {
            for (int i = 0; i < values.length; i++) {
                if (values[i].equals(value.toString())) {
                    return i;
                }
            }
        }
        // -64 stays negative after any range start is added to it; the largest start is 30, giving
        // -34. So isSet and set always see a negative bit for an unknown or null value.
        return -64;
    }
}
