package wt.pds;

import java.util.Vector;

import wt.fc.FilterResultProcessor;
import wt.introspection.ClassInfo;
import wt.pom.PersistenceException;
import wt.query.WhereExpression;
import wt.util.WTException;

/**
 * An access controller that allows everything: no condition, builders or filter, and every check
 * passes. Controllers that restrict only some things extend it.
 */
public class AccessControllerAdapter implements AccessController {

    /** The controller that allows everything. */
    public static final AccessController NOOP_ACCESS_CONTROLLER = new AccessControllerAdapter();

    public FilterResultProcessor getFilter() throws WTException {
        return null;
    }

    public boolean checkAccess(Object object) throws PersistenceException {
        // Every object passes, so no result is ever dropped.
        return true;
    }

    public boolean checkAccess(Object[] values) throws PersistenceException {
        return true;
    }

    public WhereExpression buildAccessCondition(Vector classAliases) throws PersistenceException {
        // Null adds no condition, so the query runs as built.
        return null;
    }

    public Vector getItemBuilders(Vector classAliases, ResultBuilder resultBuilder, int columnStartIndex)
            throws PersistenceException {
        // Returns null, not an empty vector; callers must take null as no builders.
        return null;
    }

    public ItemBuilder getViewItemBuilder(ClassInfo classInfo, String name) {
        return null;
    }

    /**
     * Empty: every query may be run.
     */
    public void checkQuery(StatementSpec stmtSpec) throws PersistenceException {
    }

    public boolean isItemBuilderProvided() {
        // False, matching getItemBuilders returning null.
        return false;
    }
}
