package wt.pds;

import java.util.Vector;

import wt.fc.FilterResultProcessor;
import wt.introspection.ClassInfo;
import wt.pom.PersistenceException;
import wt.query.WhereExpression;
import wt.util.WTException;

/**
 * The access controller of the components of a compound query whose components read different
 * numbers of access controlled tables: it does what the original controller does, and carries the
 * greatest number of access controlled tables of a component (max count), which every component's
 * select is built for.
 */
public class CompoundAccessController implements AccessController {

    private final AccessController original;
    /**
     * The greatest number of access controlled tables read by any component; every component's
     * select is built for this count.
     */
    private int maxCount;

    /**
     * Every call is passed to the original controller unchanged.
     */
    public CompoundAccessController(AccessController original) {
        this.original = original;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public FilterResultProcessor getFilter() throws WTException {
        return original.getFilter();
    }

    public boolean checkAccess(Object object) throws PersistenceException {
        return original.checkAccess(object);
    }

    public boolean checkAccess(Object[] values) throws PersistenceException {
        return original.checkAccess(values);
    }

    public WhereExpression buildAccessCondition(Vector classAliases) throws PersistenceException {
        return original.buildAccessCondition(classAliases);
    }

    public Vector getItemBuilders(Vector classAliases, ResultBuilder resultBuilder, int columnStartIndex)
            throws PersistenceException {
        // The item builders are the original's, built from the given start column.
        return original.getItemBuilders(classAliases, resultBuilder, columnStartIndex);
    }

    public ItemBuilder getViewItemBuilder(ClassInfo classInfo, String name) {
        return original.getViewItemBuilder(classInfo, name);
    }

    public void checkQuery(StatementSpec stmtSpec) throws PersistenceException {
        original.checkQuery(stmtSpec);
    }

    public boolean isItemBuilderProvided() {
        return original.isItemBuilderProvided();
    }
}
