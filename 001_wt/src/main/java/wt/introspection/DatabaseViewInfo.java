package wt.introspection;

/**
 * A view joining the tables of some classes: each table has an alias in the view, its columns are
 * AliasDescriptors, and the criteria are the join conditions.
 */
public class DatabaseViewInfo extends TableInfo {

    private static final long serialVersionUID = 1L;

    /**
     * The arrays are stored as passed. Only the getters hand out copies.
     */
    private final String[] tableAliases;
    private final ClassInfo[] classes;
    private final CriteriaDescriptor[] criterion;

    public DatabaseViewInfo(String viewname, AliasDescriptor[] columns, String[] tableAliases, ClassInfo[] classes,
            CriteriaDescriptor[] criterion) {
        super(viewname, columns);
        // Aliases and classes match by index, so both arrays must be the same length and in the
        // same order.
        this.tableAliases = tableAliases;
        this.classes = classes;
        this.criterion = criterion;
    }

    /** @return the table aliases, parallel to {@link #getClasses()} */
    public String[] getTableAliases() {
        // This is a shallow copy, so the array is new but its elements are the same objects.
        return tableAliases.clone();
    }

    public ClassInfo[] getClasses() {
        return classes.clone();
    }

    public CriteriaDescriptor[] getCriterion() {
        return criterion.clone();
    }
}
