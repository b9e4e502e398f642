package wt.audit;

import java.sql.Timestamp;

/**
 * The period an audit report covers: from a start time to an end time (either may be null for an
 * open end).
 */
public class AuditPeriod implements java.io.Serializable {

    static final long serialVersionUID = 1L;

    private final Timestamp start;
    private final Timestamp end;

    public AuditPeriod(Timestamp start, Timestamp end) {
        this.start = start;
        this.end = end;
    }

    public Timestamp getStart() {
        return start;
    }

    public Timestamp getEnd() {
        return end;
    }

    /** Whether the time lies within the period. */
    public boolean contains(Timestamp time) {
        // Both ends are inclusive, and a null end leaves that side open. A null time lies in no
        // period.
        return time != null && (start == null || !time.before(start)) && (end == null || !time.after(end));
    }
}
