package wt.pds;

import java.util.Vector;

import wt.fc.FilterResultProcessor;
import wt.introspection.ClassInfo;
import wt.pom.PersistenceException;
import wt.query.WhereExpression;
import wt.util.WTException;

/**
 * Controls access to the results of a query: it may add a condition to the query, add item
 * builders for the columns it needs, filter the results, and check each result.
 */
public interface AccessController {

    /** @return a filter for the results, or null for none */
    FilterResultProcessor getFilter() throws WTException;

    /**
     * False denies the object; true lets it through.
     */
    boolean checkAccess(Object object) throws PersistenceException;

    /**
     * The same check on the built column values of one result row.
     */
    boolean checkAccess(Object[] values) throws PersistenceException;

    /** @return a condition that the query must meet, or null for none */
    WhereExpression buildAccessCondition(Vector classAliases) throws PersistenceException;

    /** @return the item builders of the columns the checks need, or null for none */
    Vector getItemBuilders(Vector classAliases, ResultBuilder resultBuilder, int columnStartIndex)
            throws PersistenceException;

    /**
     * Builder of a named item of a view class, or null if none is provided.
     */
    ItemBuilder getViewItemBuilder(ClassInfo classInfo, String name);

    /** @throws PersistenceException if the query may not be run */
    void checkQuery(StatementSpec stmtSpec) throws PersistenceException;

    /**
     * True if getItemBuilders supplies builders that the results must be built with.
     */
    boolean isItemBuilderProvided();
}
