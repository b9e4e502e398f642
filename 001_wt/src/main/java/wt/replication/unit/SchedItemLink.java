package wt.replication.unit;

/**
 * The foreign key link between a schedule item and the unit operation record it runs.
 */
public class SchedItemLink extends _SchedItemLink {
    /**
     * Fixed at 1; the link's fields come from _SchedItemLink.
     */
    static final long serialVersionUID = 1;
}
