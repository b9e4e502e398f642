package wt.replication.unit;

/**
 * The foreign key link between a unit and its replication baseline.
 */
public class UnitBaselineLink extends _UnitBaselineLink {
    /**
     * Fixed at 1; the link's fields come from _UnitBaselineLink.
     */
    static final long serialVersionUID = 1;
}
