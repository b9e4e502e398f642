/*
 * Declares how one datastore's SQL is produced from query and persistence descriptions. Callers
 * pass table lists, aliases and clauses, some already rendered as strings and some as query
 * objects, and get statement text back or have it written into a StringBuffer they own. Many
 * methods take useBind or encode flags, so the same request can produce bind parameters or literal
 * values. The SQL of set operators, quoting and null expressions comes from this interface too, so
 * the SQL pieces callers combine all come from one generator.
 */
package wt.pds;

import java.util.List;
import java.util.Vector;

import wt.fc.batch.InsertColumnExpression;
import wt.fc.batch.UpdateColumnExpression;
import wt.introspection.ClassInfo;
import wt.introspection.ColumnDescriptor;
import wt.pom.PersistenceException;
import wt.pom.WTConnection;
import wt.query.ConstantExpression;
import wt.query.JoinClause;
import wt.query.RelationalExpression;
import wt.query.SetOperator;
import wt.query.TableExpression;
import wt.query.WhereExpression;
import wt.util.WTException;

/**
 * Writes the SQL of the datastore in use: selects, inserts, updates, deletes, locks, functions and
 * quoted values. DataServiceFactory gives the generator of the datastore.
 */
public interface DMLGenerator {

    /**
     * The from, where, group by, having and order by parts arrive as prepared strings; useBind
     * chooses bind parameters over inlined values in the text produced.
     */
    String buildSelectStatement(Vector tables, Vector tableAliases, ResultBuilder resultBuilder, boolean encodingRequested,
            String fromClauseArg, String whereClause, String groupBy, String having, String orderBy,
            boolean responseCompatibilityFlag, int[] joinOrder, Vector extendedInfo, boolean[] aliasFlags,
            JoinClause joinClause, boolean useBind) throws PersistenceException;

    /**
     * Combines statements that are already built under one operator string, such as one returned
     * by getSetOperatorString, with a single order by for the whole result.
     */
    String buildCompoundStatement(String[] statements, String operator, String orderBy) throws PersistenceException;

    /** @return the SQL of the set operator */
    String getSetOperatorString(SetOperator setOperator);

    String buildEmptyAggregateSelectStatement(ResultBuilder resultBuilder) throws WTException;

    String buildSubSelectStatement(StatementSpec statementSpec, WTConnection connection) throws WTException;

    String buildDummySubSelectStatement(StatementSpec spec, String alias) throws WTException;

    String buildEmptyDummySubSelectStatement(ResultBuilder builder) throws WTException;

    String buildInsertStatement(String tableName, InsertColumnExpression[] columns, StatementSpec subSelectSpec,
            WTConnection connection) throws WTException;

    /**
     * Returns a plain Object, so callers must know the concrete type the datastore's generator
     * gives back.
     */
    Object _buildBindParameters(StatementSpec statementSpec) throws WTException;

    String buildInsertStatement(ClassInfo classInfo, ColumnDescriptor[] descriptors) throws PersistenceException;

    /** @return the insert of a row of the given values (bind parameters where a value is null) */
    String buildInsertStatement(String tableName, ColumnDescriptor[] descriptors, Object[] values) throws WTException;

    String buildUpdateStatement(ClassInfo classInfo, ColumnDescriptor[] descriptors) throws PersistenceException;

    /**
     * Appends to the caller's StringBuffer instead of returning text, so the caller controls and
     * may reuse the buffer.
     */
    boolean buildUpdateStatement(ClassInfo classInfo, WhereExpression whereClause, boolean useBind,
            UpdateColumnExpression[] expressions, StringBuffer statement) throws WTException;

    void buildDeleteStatement(ClassInfo classInfo, WhereExpression whereClause, boolean useBind, StringBuffer statement)
            throws WTException;

    String buildLockStatement(ClassInfo classInfo, boolean wait) throws PersistenceException;

    String buildTableLockStatement(ClassInfo classInfo, boolean wait) throws PersistenceException;

    String buildCall(String procedureName, int parameterCount, boolean isFunction);

    String buildArrayTableExpression(String alias, Class arrayClass, String tableAlias, Object columns, int columnCount);

    /**
     * Returns an array of expressions, so one call over rows startRow to endRow of arrayValues may
     * yield more than one table expression.
     */
    TableExpression[] buildArrayTableExpression(String[] arrayClassNames, List arrayValues, int startRow, int endRow, int totalRows,
            int multiplexFactor, boolean extendedGrouping, boolean useBind, boolean encode, int extendedRowCount, long sessionId)
            throws PersistenceException;

    String[] buildArrayTableSelectList(int multiplexFactor, int groupIndex, boolean hasExtendedGrouping, boolean hasExtendedRows,
            boolean hasTypes, int extendedRowCount) throws PersistenceException;

    String buildNullTableExpression(String tableAlias);

    void buildTableNameForUpdate(StringBuffer fromBuffer);

    ConstantExpression convertConstantExpression(RelationalExpression relExpr, Class type) throws WTException;

    boolean isFunctionExpressionBindSupported(String name, Vector arguments) throws WTException;

    String getFunctionExpression(String name, Vector arguments, boolean useClassNameInColumnAliases, Vector extendedInfo,
            Vector columnAliases, boolean useBind, boolean encode) throws WTException;

    String getComputedColumnName(String functionName, Vector arguments, Vector extendedInfo, Vector columnAliases)
            throws WTException;

    String getNullExpression(Class columnClass);

    /**
     * Returns nothing and only appends to the buffer.
     */
    void appendQuote(Object value, StringBuffer buffer);

    /**
     * Returns a StringBuffer, so calls can be chained, unlike appendQuote.
     */
    StringBuffer quote(Object value, StringBuffer buffer);
}
