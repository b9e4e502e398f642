package wt.vc.baseline;

/**
 * The table of a baseline class and the table of its member links, for native SQL.
 */
public class BaselineAndBaselineMemberTable {

    /**
     * Set once in the constructor. NativeSQLSupport fills both with the valid table names of a
     * class and its member link class.
     */
    public final String BASELINE;
    public final String BASELINEMEMBER;

    public BaselineAndBaselineMemberTable(String baselineTable, String baselineMemberTable) {
        BASELINE = baselineTable;
        BASELINEMEMBER = baselineMemberTable;
    }
}
