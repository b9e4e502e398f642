/*
 * Packs the execution and monitoring switches of a project object into one long. Each flag
 * constant is a single bit, and every is/set pair reads or writes that bit through get and set.
 * Per-event notifications use two further bit ranges, one for managers and one for the owner, and
 * the bit within a range is chosen by the event's position in EVENTS. Equality, hashing and the
 * text form all come from the long alone.
 */
package wt.projmgmt.execution;

/**
 * How a plan, activity or deliverable is executed and monitored: a set of flags kept in one long
 * (that is how it is stored). Bit 47 (0x800000000000) is the flag for recording actual dates.
 */
public class ExecutionConfiguration implements java.io.Serializable {

    static final long serialVersionUID = 1L;

    /**
     * Bits 0 to 8, 10 and 12 to 19 are taken by these flags, bit 47 by the actual-dates flag, and
     * the event ranges use 20 to 43; a new flag must pick a bit outside all of these.
     */
    private static final long ALLOW_STATE_CHANGE = 1L << 0;
    private static final long CREATE_TASK = 1L << 1;
    private static final long EVENT_RECORDED = 1L << 2;
    private static final long FORCE_COMPLETE = 1L << 3;
    private static final long FORCE_DEADLINE_TO_INHERITED = 1L << 4;
    private static final long HAS_DELIVERABLES = 1L << 5;
    private static final long IN_TIMELINE = 1L << 6;
    private static final long LINK_DELIVERABLES = 1L << 7;
    private static final long NOTIFY_MANAGER_OBJECT_COMPLETES = 1L << 8;
    private static final long NOTIFY_MANAGER_STATUS_TURNS_RED = 1L << 10;
    private static final long REASSIGNED = 1L << 12;
    private static final long ROLL_UP_COST = 1L << 13;
    private static final long ROLL_UP_DELIVERABLES = 1L << 14;
    private static final long ROLL_UP_FINISH_DATE = 1L << 15;
    private static final long ROLL_UP_PERCENT_COMPLETE = 1L << 16;
    private static final long ROLL_UP_STATUS = 1L << 17;
    private static final long ROLL_UP_WORK = 1L << 18;
    private static final long UPDATE_WORK_COMPUTE_PER_COMP = 1L << 19;
    private static final long RECORD_ACTUAL_DATES = 0x800000000000L;

    /** The events that can be notified, in the order of their bits. */
    private static final String[] EVENTS = { "DEADLINE", "DEADLINE_CHANGE", "FINISH_CHANGE", "NODE_CREATION",
            "OBJECT_DELETION", "OWNER_CHANGE", "PERCENT_CHANGE", "RISK_CHANGE", "STATE_CHANGE", "STATUS_CHANGE",
            "TIME_PAST_DEADLINE", "TIME_TO_DEADLINE" };
    /**
     * A manager bit is 20 plus the event's index and an owner bit is 32 plus it, so the twelve
     * events give managers bits 20 to 31 and owners bits 32 to 43. A thirteenth event would make
     * the manager bit 32 collide with the owner's first bit, and reordering EVENTS moves bits and
     * changes what longs already stored mean.
     */
    private static final int MANAGER_EVENT_BASE = 20;
    private static final int OWNER_EVENT_BASE = 32;

    /**
     * A configuration built with the default constructor starts at 0, with every flag off.
     */
    private long value;

    public ExecutionConfiguration() {
    }

    /**
     * Takes any long unchanged, so longValue returns exactly what was passed in.
     */
    public ExecutionConfiguration(long value) {
        this.value = value;
    }

    public long longValue() {
        return value;
    }

    /**
     * True when any bit of the mask is set; every caller passes a single-bit mask, and a zero mask
     * reads false.
     */
    private boolean get(long bit) {
        return (value & bit) != 0;
    }

    /**
     * Turns the bit on with OR, or off with AND of its complement, leaving other bits alone;
     * clearing bit 1 from 0x3 gives 0x1.
     */
    private void set(long bit, boolean on) {
        value = on ? (value | bit) : (value & ~bit);
    }

    public boolean isRecordActualDates() {
        return get(RECORD_ACTUAL_DATES);
    }

    public void setRecordActualDates(boolean on) {
        set(RECORD_ACTUAL_DATES, on);
    }

    public boolean isAllowStateChange() {
        return get(ALLOW_STATE_CHANGE);
    }

    public void setAllowStateChange(boolean on) {
        set(ALLOW_STATE_CHANGE, on);
    }

    public boolean isCreateTask() {
        return get(CREATE_TASK);
    }

    public void setCreateTask(boolean on) {
        set(CREATE_TASK, on);
    }

    public boolean isEventRecorded() {
        return get(EVENT_RECORDED);
    }

    /** Whether events of the type are recorded: recording is one switch for all event types. */
    public boolean isEventRecorded(wt.projmgmt.monitor.ProjectEventType type) {
        return isEventRecorded();
    }

    public void setEventRecorded(boolean on) {
        set(EVENT_RECORDED, on);
    }

    public boolean isForceComplete() {
        return get(FORCE_COMPLETE);
    }

    public void setForceComplete(boolean on) {
        set(FORCE_COMPLETE, on);
    }

    public boolean isForceDeadlineToInherited() {
        return get(FORCE_DEADLINE_TO_INHERITED);
    }

    public void setForceDeadlineToInherited(boolean on) {
        set(FORCE_DEADLINE_TO_INHERITED, on);
    }

    public boolean isHasDeliverables() {
        return get(HAS_DELIVERABLES);
    }

    public void setHasDeliverables(boolean on) {
        set(HAS_DELIVERABLES, on);
    }

    public boolean isInTimeline() {
        return get(IN_TIMELINE);
    }

    public void setInTimeline(boolean on) {
        set(IN_TIMELINE, on);
    }

    public boolean isLinkDeliverables() {
        return get(LINK_DELIVERABLES);
    }

    public void setLinkDeliverables(boolean on) {
        set(LINK_DELIVERABLES, on);
    }

    public boolean isNotifyManagerObjectCompletes() {
        return get(NOTIFY_MANAGER_OBJECT_COMPLETES);
    }

    public void setNotifyManagerObjectCompletes(boolean on) {
        set(NOTIFY_MANAGER_OBJECT_COMPLETES, on);
    }

    public boolean isNotifyManagerStatusTurnsRed() {
        return get(NOTIFY_MANAGER_STATUS_TURNS_RED);
    }

    public void setNotifyManagerStatusTurnsRed(boolean on) {
        set(NOTIFY_MANAGER_STATUS_TURNS_RED, on);
    }

    public boolean isReassigned() {
        return get(REASSIGNED);
    }

    public void setReassigned(boolean on) {
        set(REASSIGNED, on);
    }

    public boolean isRollUpCost() {
        return get(ROLL_UP_COST);
    }

    public void setRollUpCost(boolean on) {
        set(ROLL_UP_COST, on);
    }

    public boolean isRollUpDeliverables() {
        return get(ROLL_UP_DELIVERABLES);
    }

    public void setRollUpDeliverables(boolean on) {
        set(ROLL_UP_DELIVERABLES, on);
    }

    public boolean isRollUpFinishDate() {
        return get(ROLL_UP_FINISH_DATE);
    }

    public void setRollUpFinishDate(boolean on) {
        set(ROLL_UP_FINISH_DATE, on);
    }

    public boolean isRollUpPercentComplete() {
        return get(ROLL_UP_PERCENT_COMPLETE);
    }

    public void setRollUpPercentComplete(boolean on) {
        set(ROLL_UP_PERCENT_COMPLETE, on);
    }

    public boolean isRollUpStatus() {
        return get(ROLL_UP_STATUS);
    }

    public void setRollUpStatus(boolean on) {
        set(ROLL_UP_STATUS, on);
    }

    public boolean isRollUpWork() {
        return get(ROLL_UP_WORK);
    }

    public void setRollUpWork(boolean on) {
        set(ROLL_UP_WORK, on);
    }

    public boolean isUpdateWorkComputePerComp() {
        return get(UPDATE_WORK_COMPUTE_PER_COMP);
    }

    public void setUpdateWorkComputePerComp(boolean on) {
        set(UPDATE_WORK_COMPUTE_PER_COMP, on);
    }

    /**
     * Looks up the event's string form in EVENTS and shifts 1 to base plus its index:
     * STATUS_CHANGE at index 9 gives bit 29 for managers and bit 41 for owners. An unknown event,
     * or null, which String.valueOf turns into "null", yields 0.
     */
    private static long eventBit(int base, wt.projmgmt.monitor.ProjectEventType event) {
        String key = String.valueOf(event);
        for (int i = 0; i < EVENTS.length; i++) {
            if (EVENTS[i].equals(key)) {
                return 1L << (base + i);
            }
        }
        return 0L;
    }

    /** Whether the managers are notified of the event. */
    public boolean isNotifyManagerOfEvent(wt.projmgmt.monitor.ProjectEventType event) {
        // A zero bit means the event is not in EVENTS, which reads as not notified.
        long bit = eventBit(MANAGER_EVENT_BASE, event);
        return bit != 0L && get(bit);
    }

    public void setNotifyManagerOfEvent(wt.projmgmt.monitor.ProjectEventType event, boolean on) {
        long bit = eventBit(MANAGER_EVENT_BASE, event);
        // An event not in EVENTS leaves the value unchanged.
        if (bit != 0L) {
            set(bit, on);
        }
    }

    /** Whether the owner is notified of the event. */
    public boolean isNotifyOwnerOfEvent(wt.projmgmt.monitor.ProjectEventType event) {
        long bit = eventBit(OWNER_EVENT_BASE, event);
        return bit != 0L && get(bit);
    }

    public void setNotifyOwnerOfEvent(wt.projmgmt.monitor.ProjectEventType event, boolean on) {
        long bit = eventBit(OWNER_EVENT_BASE, event);
        if (bit != 0L) {
            set(bit, on);
        }
    }

    public boolean equals(Object obj) {
        // Only the bits are compared, so configurations built by different setter sequences are
        // equal when they end with the same flags; hashCode hashes the same long to match.
        return (obj instanceof ExecutionConfiguration) && ((ExecutionConfiguration) obj).value == value;
    }

    public int hashCode() {
        return Long.valueOf(value).hashCode();
    }

    public String toString() {
        // Prints the bits in hexadecimal without a prefix: ALLOW_STATE_CHANGE together with
        // ROLL_UP_COST gives 2001.
        return Long.toHexString(value);
    }
}
