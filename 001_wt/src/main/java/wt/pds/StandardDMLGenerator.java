/*
 * Builds SQL text for a persistence layer. It covers FROM lists for selects (comma lists, or SQL99
 * INNER/LEFT/RIGHT OUTER JOIN chains driven by a JoinClause), WHERE/GROUP BY/HAVING/ORDER BY
 * tails, INSERT, UPDATE and DELETE statements, row and table locks, JDBC call escapes, compound
 * set statements, zero-row dummy sub-selects, constant UNION ALL tables and the page-result arrays
 * used for paging. Subclasses provide the full SELECT and array-table builders and may override
 * hooks such as getSQLFunctionName, castExpression, getNullExpression and
 * buildInsertColumnForSeqeunce. Lock and call strings are cached in static maps that every
 * instance shares. Turning a StatementSpec into SQL either runs locally or is forwarded through
 * RemoteMethodServer, and locally the ResultBuilder first gets the connection's attribute map info
 * and a no-op access controller processor before the StatementBuilder renders the SQL.
 */
package wt.pds;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.dataservice.DSProperties;
import wt.dataservice.DataServiceFactory;
import wt.dataservice.Datastore;
import wt.dataservice.DatastoreFunction;
import wt.fc.DatastoreArray;
import wt.fc.ExtendedPageResults;
import wt.fc.ExtendedPageResultsList;
import wt.fc.PageResults;
import wt.fc.PageResultsList;
import wt.fc.Persistable;
import wt.fc.batch.InsertColumnExpression;
import wt.fc.batch.UpdateColumnExpression;
import wt.introspection.ClassInfo;
import wt.introspection.ColumnDescriptor;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.pom.DBProperties;
import wt.pom.PersistenceException;
import wt.pom.WTConnection;
import wt.query.ArrayTableExpression;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.ColumnExpression;
import wt.query.CompositeWhereExpression;
import wt.query.ConstantExpression;
import wt.query.JoinClause;
import wt.query.KeywordExpression;
import wt.query.LogicalOperator;
import wt.query.RelationalExpression;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.query.TableExpression;
import wt.query.WhereClause;
import wt.query.WhereExpression;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
* Abstract base for SQL-based DMLGenerator implementations.
*
* Responsible for building standard Statements (SELECT, UPDATE, etc.), building complex
* statements involving column aliasing, statement concatenation, caching of common statements,
* and constructing sub-selects.
*/
public abstract class StandardDMLGenerator implements RemoteAccess, DMLGenerator {
    private static final String RESOURCE = "wt.pds.pdsResource";
    private static final String CLASSNAME = StandardDMLGenerator.class.getName();
    /**
     * Read once when the class loads. When true, buildStatements and buildBindParameters do their
     * work in this JVM; when false, they invoke the same-named method remotely through
     * RemoteMethodServer.
     */
    static final boolean SERVER = RemoteMethodServer.ServerFlag;
    private static final String FC_RESOURCE = "wt.fc.fcResource";
    protected static final Logger LOGGER = LogR.getLogger("wt.pds.general");
    /**
     * The hint delimiters are also what buildCompoundStatement looks for: the NLSSORT rewrite
     * searches for the close-hint text and uses CLOSE_HINTS.length() to skip past a hint block
     * before cutting out the select list.
     */
    protected static final String OPEN_HINTS = " /*+ ";
    protected static final String CLOSE_HINTS = " */ ";
    private static final String VALUES = ") VALUES (";
    private static final String EMPTY_BLOB = "EMPTY_BLOB()";
    private static final String ADD_ONE = "+1";
    protected static final String NOWAIT = " NOWAIT";
    private static final String COMMA_PLACEHOLDER = ",?";
    /**
     * Lock SQL cache shared by buildLockStatement and buildTableLockStatement. Row-lock keys have
     * the form "TABLE,true" and table-lock keys the form "classname:wait=true", so the two kinds
     * use different key formats. Hashtable synchronizes each get and put separately, but the
     * lookup and the store are two calls, so two threads can both miss and both store a string for
     * the same key.
     */
    protected static final Hashtable<String, String> LOCK_SQL_MAP = new Hashtable<String, String>();
    /**
     * Maps a procedure or function name to an ArrayList indexed by parameter count, holding the
     * finished call string for each count. buildCall guards all access by synchronizing on the map
     * itself, so any new access path must hold the same monitor.
     */
    private static final HashMap FUNCTION_MAP = new HashMap();
    private static final HashMap PROCEDURE_MAP = new HashMap();
    /**
     * Written as a literal into the VALUES list of buildInsertStatement(ClassInfo,
     * ColumnDescriptor[]) as the starting update count of a new row.
     */
    private static final Integer INITIAL_UPDATE_COUNT = new Integer( 1 );
    /**
     * Values for the id and update-count SearchConditions in buildUpdateStatement(ClassInfo,
     * ColumnDescriptor[]), which renders its where clause with useBind set to true.
     */
    private static final Integer INTEGER_PLACEHOLDER = new Integer( -1 );
    private static final Long LONG_PLACEHOLDER = new Long( -1 );
    /**
     * Resolved from the default DataServiceFactory when the class loads. getFunctionExpression
     * asks it whether a function name has an infix operator, and getSQLFunctionName asks it for
     * the datastore's spelling of the name.
     */
    protected static final Datastore DATASTORE = DataServiceFactory.getDefault().getDatastore();
    private static final boolean CHANGE_COMPOUND_QUERY = true;
    /**
     * Built in the static block below. getFunctionExpression compares each argument against these
     * two keywords so that a DISTINCT or ALL argument is followed by a space instead of a comma,
     * as in an aggregate over distinct values.
     */
    private static final KeywordExpression ALL_KEYWORD;
    private static final KeywordExpression DISTINCT_KEYWORD;
    protected static final String NULL = "NULL";
    private static final String LOCK = "LOCK TABLE ";
    private static final String LOCK_MODE = " IN EXCLUSIVE MODE ";
    protected static final String FOR_UPDATE = " FOR UPDATE";
    /**
     * A one-row derived table with a single column wtnc. Dummy sub-selects and empty aggregate
     * selects use it as their FROM target when no real table is needed. Without an explicit alias
     * it is emitted as NULL_TABLE_WITH_ALIAS, using the alias wtnt.
     */
    private static final String NULL_TABLE = "(SELECT 1 wtnc)";
    private static final String NULL_TABLE_WITH_ALIAS = "(SELECT 1 wtnc) wtnt";
    static {
        // The keyword factories declare WTException. The fields are static final, so a failure has
        // to surface as ExceptionInInitializerError, and any later use of the class then fails
        // with NoClassDefFoundError.
        try {
            ALL_KEYWORD = KeywordExpression.Keyword.ALL.newKeywordExpression();
            DISTINCT_KEYWORD = KeywordExpression.Keyword.DISTINCT.newKeywordExpression();
        } catch (WTException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    public ConstantExpression convertConstantExpression(RelationalExpression relExpr, Class type) throws WTException {
        return null;
    }

    public boolean isFunctionExpressionBindSupported(String name, Vector arguments) throws WTException {
        return true;
    }

    /**
     * getFunctionExpression consults this only when the argument vector is empty: false emits the
     * bare function name, and true appends an empty pair of parentheses.
     */
    public boolean isNoArgumentFunctionParanthesesRequired() throws WTException {
        return false;
    }

    /**
     * Validates the argument count against DatastoreFunction limits before anything is rendered.
     * If the datastore reports an infix operator for the name, the result has the infix form
     * "(a)op(b)". Otherwise it is a call of the form NAME(a,b) that uses the datastore's SQL
     * function name. Both paths render each argument as a ColumnExpression and reject other
     * argument types.
     */
    public String getFunctionExpression(String name, Vector arguments, boolean useClassNameInColumnAliases, Vector extendedInfo, Vector column_aliases, boolean useBind, boolean encode) throws WTException {
        validateFunctionArguments(name, arguments);
        String functionName;
        String infix = DATASTORE.getInfixOperator(name);
        String result = null;
        if (infix == null) {
            functionName = getSQLFunctionName(name, encode);
            result = getFunctionExpression(functionName, arguments, useClassNameInColumnAliases, true, extendedInfo, column_aliases, useBind);
        } else {
            result = getInfixExpression(name, arguments, useClassNameInColumnAliases, extendedInfo, column_aliases, useBind, encode);
        }
        return result;
    }

    /**
     * Default ignores encode and returns the datastore's spelling of the name; subclasses can use
     * the flag to choose a different name.
     */
    protected String getSQLFunctionName(String name, boolean encode) {
        return DATASTORE.getSQLFunctionName(name);
    }

    /**
     * The text placed between operands comes from getSQLFunctionName, not from the value
     * DATASTORE.getInfixOperator returned in the caller; that value only decides that this path is
     * taken.
     */
    protected String getInfixExpression(String name, Vector arguments, boolean useClassNameInColumnAliases, Vector extendedInfo, Vector column_aliases, boolean useBind, boolean encode) throws WTException {
        String functionName = getSQLFunctionName(name, encode);
        return getInfixExpression(functionName, arguments, useClassNameInColumnAliases, true, extendedInfo, column_aliases, useBind);
    }

    public String getComputedColumnName(String functionName, Vector arguments, Vector extendedInfo, Vector column_aliases) throws WTException {
        return null;
    }

    /**
     * Renders the FROM clause body (without the FROM keyword) for a select. Each table's own
     * getExpression writes its name or sub-select with alias, join type and access-control
     * decoration. With SQL99 outer-join syntax disabled the tables become a comma list; when it is
     * enabled, a non-empty JoinClause turns them into a JOIN chain with ON conditions. tables must
     * not be empty, because both loops read element 0 before they test the count.
     */
    protected String buildFromForSelect(Vector tables, Vector tableAliases, ResultBuilder resultBuilder, boolean isConditional, int[] joinOrder, boolean[] aliasFlags, String namespace, JoinClause joinClause, boolean useBind) throws PersistenceException {
        StringBuffer fromBuffer = new StringBuffer(2048);
        int count = tables.size();
        TableExpression table = null;
        String tableAlias = null;
        boolean tableAliasFlag = false;
        int joinType = 0;
        // When the caller supplies no alias flags, they are derived from the result builder. A
        // table has its alias forced on when some item builder selects exactly one item and is not
        // descendant-query-type compatible, and the flagged index is that builder's first
        // from-index. If no builder qualifies, the array stays null and every table gets
        // tableAliasFlag false.
        if (aliasFlags == null) {
            Vector itemBuildersForADS = resultBuilder.getItemBuilders();
            for (int i = 0, len = itemBuildersForADS.size(); i < len; i++) {
                ItemBuilder itemBuilderForADS = (ItemBuilder) itemBuildersForADS.get(i);
                if (itemBuilderForADS.getItemCount() == 1 && !itemBuilderForADS.isDescendantQueryTypeCompatible()) {
                    if (aliasFlags == null) {
                        aliasFlags = new boolean[count];
                        for (int j = 0; j < count; j++) {
                            aliasFlags[j] = false;
                        }
                    }
                    aliasFlags[itemBuilderForADS.getFromIndicies()[0]] = true;
                }
            }
        }
        int index = 0;
        // Comma mode visits tables in joinOrder when one is given, otherwise in vector order. The
        // comma is driven by tableCount rather than i, so a null table that is skipped at the
        // start does not leave a leading comma.
        if (!DBProperties.ENABLE_SQL99_OUTERJOIN_SYNTAX) {
            LOGGER.trace("buildFromForSelect(): disabled");
            int tableCount = 0;
            int i = 0;
            do {
                if (joinOrder == null) {
                    index = i;
                    table = (TableExpression) tables.elementAt(i);
                    tableAlias = tableAliases == null ? null : (String) tableAliases.elementAt(i);
                } else {
                    index = joinOrder[i];
                    table = (TableExpression) tables.elementAt(joinOrder[i]);
                    tableAlias = tableAliases == null ? null : (String) tableAliases.elementAt(joinOrder[i]);
                }
                if (aliasFlags != null) {
                    tableAliasFlag = aliasFlags[index];
                }
                if (table == null) {
                    // Inside the do-while, continue jumps to the condition ++i < count, so the
                    // index still advances past the null table.
                    continue;
                }
                if (tableCount > 0) {
                    fromBuffer.append(',');
                }
                try {
                    if (table != null) {
                        fromBuffer.append(table.getExpression(resultBuilder.getAttributeMapInfo(), resultBuilder.getAccessControllerProcessor(), tableAlias, joinType, tableAliasFlag, useBind, isConditional));
                    }
                } catch (WTException ex) {
                    throw new PersistenceException(ex);
                }
                ++tableCount;
            } while (++i < count);
        } else {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("buildFromForSelect(): enabled + count is " + count);
            }
            int joinTo = 0;
            int joinFrom = 0;
            boolean[] outerJoinInfo = null;
            // outerJoinInfo is indexed by table position. A true entry marks that table as the
            // side to be outer-joined; the code compares it with joinTo and joinFrom below.
            if (joinClause != null && joinClause.getCount() > 0) {
                LOGGER.trace("buildFromForSelect(): not null join clause");
                outerJoinInfo = joinClause.getOuterJoinInfo();
            }
            int i = 0;
            while (true) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("buildFromForSelect(): handle i is " + i + " count is " + count);
                }
                joinType = 0;
                // With no join entries, each table stands for itself, joinTo is just its vector
                // index, and joinFrom trails one step behind (see the assignment after the table
                // is written).
                if (joinClause == null || joinClause.getCount() == 0) {
                    table = (TableExpression) tables.elementAt(i);
                    tableAlias = tableAliases == null ? null : (String) tableAliases.elementAt(i);
                    joinTo = i;
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("buildFromForSelect(): join clause is null , a_table is " + table + " alias is " + tableAlias + " tableIndex is " + joinTo);
                    }
                } else {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("buildFromForSelect(): join clause is not null i is " + i);
                    }
                    // The i-th join entry names the table to emit (joinTo) and, through
                    // getFromIndexJoinTo, the table index it is joined from (joinFrom). The alias
                    // and the alias flag are looked up by joinTo, not by i.
                    joinTo = joinClause.getFromIndex(i);
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("buildFromForSelect(): tableIndex is " + joinTo);
                    }
                    table = (TableExpression) tables.elementAt(joinTo);
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("buildFromForSelect(): a table is " + table);
                    }
                    if (tableAliases != null) {
                        if (LOGGER.isTraceEnabled()) {
                            LOGGER.trace("buildFromForSelect(): a_aliases count is " + tableAliases.size());
                        } else {
                            LOGGER.trace("buildFromForSelect(): a_aliases is null ");
                        }
                    }
                    tableAlias = tableAliases == null ? null : (String) tableAliases.elementAt(joinTo);
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("buildFromForSelect(): join clause is not null , a_table is " + table + " alias is " + tableAlias + " tableIndex is " + joinTo);
                    }
                    joinFrom = joinClause.getFromIndexJoinTo(i);
                }
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("buildFromForSelect(): from is " + joinFrom + " to is " + joinTo);
                }
                if (aliasFlags != null) {
                    tableAliasFlag = aliasFlags[joinTo];
                }
                try {
                    if (table != null) {
                        LOGGER.trace("table is not null");
                        // The first table never gets a join keyword or a comma, whatever the join
                        // clause holds.
                        if (i == 0) {
                            fromBuffer.append(table.getExpression(resultBuilder.getAttributeMapInfo(), resultBuilder.getAccessControllerProcessor(), tableAlias, joinType, tableAliasFlag, useBind, isConditional));
                            if (LOGGER.isTraceEnabled()) {
                                LOGGER.trace("buildFromForSelect(): from buffer is " + fromBuffer);
                            }
                        } else if (joinClause == null || joinClause.getCount() <= 0) {
                            if (i < count) {
                                fromBuffer.append(',');
                            }
                            fromBuffer.append(table.getExpression(resultBuilder.getAttributeMapInfo(), resultBuilder.getAccessControllerProcessor(), tableAlias, joinType, tableAliasFlag, useBind, isConditional));
                            if (LOGGER.isTraceEnabled()) {
                                LOGGER.trace("buildFromForSelect(): from buffer is " + fromBuffer);
                            }
                        } else {
                            LOGGER.trace("buildFromForSelect(): join clause is not null");
                            WhereClause aj_whereclause = joinClause.getWhereClauseForJoin(i);
                            WhereExpression aj_whereexpr = joinClause.getWhereExpressionForTableJoin(i);
                            if ((aj_whereclause != null && aj_whereclause.getCount() > 0) || aj_whereexpr != null) {
                                LOGGER.trace("buildFromForSelect(): join clause is not null and one of two is not null");
                                if (outerJoinInfo != null && outerJoinInfo[joinTo]) {
                                    fromBuffer.append(" LEFT OUTER JOIN ");
                                    joinType = 1;
                                    LOGGER.trace("buildFromForSelect(): outerJoinInfo != null && outerJoinInfo[to]");
                                } else if (outerJoinInfo != null && outerJoinInfo[joinFrom]) {
                                    fromBuffer.append(" RIGHT OUTER JOIN ");
                                    joinType = 2;
                                    LOGGER.trace("buildFromForSelect(): outerJoinInfo != null && outerJoinInfo[from]");
                                } else {
                                    fromBuffer.append(" INNER JOIN ");
                                }
                                fromBuffer.append(table.getExpression(resultBuilder.getAttributeMapInfo(), resultBuilder.getAccessControllerProcessor(), tableAlias, joinType, tableAliasFlag, useBind, isConditional));
                                if (LOGGER.isTraceEnabled()) {
                                    LOGGER.trace("buildFromForSelect(): from buffer is " + fromBuffer);
                                }
                                // An auto-navigate class table without a view table alias gets no
                                // ON text here; getAutoNaviJoinCondition is where join conditions
                                // for auto-navigate class tables are built.
                                if (table.isAutoNavigate() && table instanceof ClassTableExpression && ((ClassTableExpression) table).getViewTableAlias() == null) {
                                    LOGGER.trace("buildFromForSelect(): a_table.isAutoNavigate() && a_table instanceof ClassTableExpression");
                                } else {
                                    LOGGER.trace("buildFromForSelect(): else of a_table.isAutoNavigate() && a_table instanceof ClassTableExpression");
                                    // The ON text is the join expression, then " AND ", then the
                                    // join where clause. Either part may be missing, but the
                                    // enclosing test guarantees at least one of them, so ON is
                                    // never left empty.
                                    fromBuffer.append(" ON ");
                                    if (aj_whereexpr != null) {
                                        LOGGER.trace("buildFromForSelect():a_joinwhereExpression != null");
                                        fromBuffer.append(aj_whereexpr.getExpression(useBind, tables, tableAliases));
                                        if (LOGGER.isTraceEnabled()) {
                                            LOGGER.trace("buildFromForSelect(): from buffer is " + fromBuffer);
                                        }
                                    }
                                    if (aj_whereclause != null && aj_whereclause.getCount() > 0) {
                                        LOGGER.trace("buildFromForSelect():a_joinwhereClause != null && a_joinwhereClause.getCount() > 0");
                                        if (aj_whereexpr != null) {
                                            fromBuffer.append(" AND ");
                                        }
                                        fromBuffer.append(aj_whereclause.getClause(null, useBind, tables, tableAliases));
                                        if (LOGGER.isTraceEnabled()) {
                                            LOGGER.trace("buildFromForSelect(): from buffer is " + fromBuffer);
                                        }
                                    }
                                }
                            } else {
                                LOGGER.trace("buildFromForSelect(): else of join clause is not null and one of two is not null");
                                if (i < count) {
                                    fromBuffer.append(',');
                                }
                                fromBuffer.append(table.getExpression(resultBuilder.getAttributeMapInfo(), resultBuilder.getAccessControllerProcessor(), tableAlias, joinType, tableAliasFlag, useBind, isConditional));
                                if (LOGGER.isTraceEnabled()) {
                                    LOGGER.trace("buildFromForSelect(): from buffer is " + fromBuffer);
                                }
                            }
                        }
                        // Only without join entries does joinFrom follow joinTo, so that on the
                        // next pass it holds the previous table's index.
                        if (joinClause == null || joinClause.getCount() == 0) {
                            joinFrom = joinTo;
                        }
                    }
                } catch (PersistenceException ex) {
                    throw ex;
                } catch (WTException ex) {
                    throw new PersistenceException(ex);
                }
                // Exit test of the endless loop; the body has already run for i = 0, which is why
                // an empty tables vector cannot be handled.
                if ((++i) < count) {
                    continue;
                } else {
                    break;
                }
            }
        }
        return fromBuffer.toString();
    }

    /**
     * Concatenates the tail of a select. WHERE is written only for a non-empty where clause, while
     * GROUP BY, HAVING and ORDER BY are written for any non-null string, including an empty one.
     * For example ("a=1", null, null, "x") gives " WHERE a=1 ORDER BY x", and all nulls give null
     * rather than an empty string.
     */
    protected String buildConditionForSelect(String whereClause, String groupBy, String having, String orderBy) {
        StringBuffer conditionBuffer = null;
        if (whereClause != null && whereClause.length() > 0) {
            if (conditionBuffer == null) {
                conditionBuffer = new StringBuffer(2048);
                conditionBuffer.append(" WHERE ");
            }
            conditionBuffer.append(whereClause);
        }
        if (groupBy != null) {
            if (conditionBuffer == null) {
                conditionBuffer = new StringBuffer(2048);
            }
            conditionBuffer.append(" GROUP BY ");
            conditionBuffer.append(groupBy);
        }
        if (having != null) {
            if (conditionBuffer == null) {
                conditionBuffer = new StringBuffer(2048);
            }
            conditionBuffer.append(" HAVING ");
            conditionBuffer.append(having);
        }
        if (orderBy != null) {
            if (conditionBuffer == null) {
                conditionBuffer = new StringBuffer(2048);
            }
            conditionBuffer.append(" ORDER BY ");
            conditionBuffer.append(orderBy);
        }
        return conditionBuffer != null && conditionBuffer.length() != 0 ? conditionBuffer.toString() : null;
    }

    /**
     * Emits the pieces in this order: select list, from, join, other clause, and the WHERE last.
     * No SELECT or FROM keyword is added, so the select list and the from clause must already
     * contain them, and an otherClause always lands before the WHERE.
     */
    protected String buildPartialSelect(String selectListString, String whereClause, String fromClause, String joinClause, String otherClause) {
        StringBuffer statementBuffer = new StringBuffer(2048);
        statementBuffer.append(selectListString);
        if (fromClause != null) {
            statementBuffer.append(fromClause);
        }
        if (joinClause != null) {
            statementBuffer.append(joinClause);
        }
        if (otherClause != null) {
            statementBuffer.append(otherClause);
        }
        if (whereClause != null) {
            statementBuffer.append(" WHERE ").append(whereClause);
        }
        return statementBuffer.toString();
    }

    /**
     * Builds the full insert for a class. descriptors may be null-terminated, and counting stops
     * at the first null. The column list is classname, updateCount, the given columns,
     * updateStamp, createStamp, modifyStamp and id. Only two values are supplied, so positions 0
     * and 1 get the quoted class name and 1, and the rest become '?'. With three descriptors this
     * gives nine columns and VALUES ('<classname>',1,?,?,?,?,?,?,?), unless a column is routed
     * through the sequence hook.
     */
    public String buildInsertStatement(ClassInfo classInfo, ColumnDescriptor[] descriptors) throws PersistenceException {
        int count = 0;
        for (; count < descriptors.length; ++count) {
            if (descriptors[count] == null) {
                break;
            }
        }
        ColumnDescriptor[] fullDescriptors = new ColumnDescriptor[count + 6];
        fullDescriptors[0] = DatabaseInfoUtilities.getValidColumnDescriptor(classInfo, "thePersistInfo.theObjectIdentifier.classname");
        fullDescriptors[1] = DatabaseInfoUtilities.getValidColumnDescriptor(classInfo, "thePersistInfo.updateCount");
        System.arraycopy(descriptors, 0, fullDescriptors, 2, count);
        fullDescriptors[count + 2] = DatabaseInfoUtilities.getValidColumnDescriptor(classInfo, "thePersistInfo.updateStamp");
        fullDescriptors[count + 3] = DatabaseInfoUtilities.getValidColumnDescriptor(classInfo, "thePersistInfo.createStamp");
        fullDescriptors[count + 4] = DatabaseInfoUtilities.getValidColumnDescriptor(classInfo, "thePersistInfo.modifyStamp");
        fullDescriptors[count + 5] = DatabaseInfoUtilities.getValidColumnDescriptor(classInfo, "thePersistInfo.theObjectIdentifier.id");
        // quote only wraps the class name in single quotes and does not double any quote inside
        // it, unlike appendQuote.
        Object[] args = new Object[] { quote(classInfo.getClassname(), new StringBuffer(64)).toString(), INITIAL_UPDATE_COUNT };
        try {
            return buildInsertStatement(DatabaseInfoUtilities.getBaseTableName(classInfo), fullDescriptors, args);
        } catch (PersistenceException pex) {
            throw pex;
        } catch (WTException ex) {
            throw new PersistenceException(ex);
        }
    }

    /**
     * Default returns null, so buildInsertStatement leaves every descriptor with SQL type -766 out
     * of both the column list and the values list. A subclass that returns text gets that text
     * inserted verbatim as the column's value.
     */
    protected String buildInsertColumnForSeqeunce(ColumnDescriptor descriptor) {
        return null;
    }

    /**
     * Produces a JDBC call escape. For a function f with two parameters and no schema user this
     * gives "{ ? = call f(?,?) }"; with DB_SCHEMA_USER set, the name is prefixed by the schema and
     * a dot. A procedure with zero parameters gives "{ call p }" with no parentheses, because
     * buildCallParameterList writes nothing for a size of 0.
     */
    protected String buildCallBody(String procedureName, int parameterCount, boolean isFunction) {
        StringBuilder sb = new StringBuilder();
        sb.append("{ ");
        if (isFunction) {
            sb.append("? = ");
        }
        sb.append("call ");
        if (DSProperties.DB_SCHEMA_USER != null) {
            sb.append(DSProperties.DB_SCHEMA_USER).append('.');
        }
        sb.append(buildCallProcedureName(procedureName));
        sb.append(buildCallParameterList(parameterCount, new StringBuffer()).toString());
        sb.append(" }");
        return sb.toString();
    }

    protected String buildCallProcedureName(String procedureName) {
        return procedureName;
    }

    /**
     * Caches call strings first by name, in separate maps for functions and procedures, and then
     * by parameter count, so the same name called as a function and as a procedure yields two
     * different strings. The per-name list is padded with nulls up to the requested count. For
     * example, asking for count 3 on an empty list adds four slots and fills slot 3. The lookup,
     * the build and the store all happen under the map's monitor.
     */
    public String buildCall(String procedureName, int parameterCount, boolean isFunction) {
        HashMap m = isFunction ? FUNCTION_MAP : PROCEDURE_MAP;
        String stmt = null;
        synchronized (m) {
            ArrayList list = (ArrayList) m.get(procedureName);
            if (list == null) {
                list = new ArrayList();
                m.put(procedureName, list);
            }
            stmt = parameterCount < list.size() ? (String) list.get(parameterCount) : null;
            if (stmt == null) {
                stmt = buildCallBody(procedureName, parameterCount, isFunction);
                while (list.size() <= parameterCount) {
                    list.add(null);
                }
                list.set(parameterCount, stmt);
            }
        }
        return stmt;
    }

    public abstract String buildSelectStatement(Vector tables, Vector tableAliases, ResultBuilder resultBuilder, boolean encodingRequested, String fromClauseArg, String whereClause, String groupBy, String having, String orderBy, boolean responseCompatibilityFlag, int[] joinOrder, Vector extendedInfo, boolean[] aliasFlags, JoinClause joinClause, boolean useBind) throws PersistenceException;

    /**
     * Returns a full permutation of table indexes. A null order yields 0..n-1, and an order at
     * least as long as the table count is copied and cut to n entries. A shorter order is kept as
     * a prefix, and the tables it omits follow in ascending order: with 4 tables, {2,0} becomes
     * {2,0,1,3}. A partial order must not repeat an index, since a repeat leaves more unmarked
     * tables than free slots and the fill loop then writes past the end of order.
     */
    protected int[] getTableOrder(Vector tables, int[] tableOrder) {
        int adjustedCount = tables.size();
        int[] order = null;
        int order_idx;
        if (tableOrder != null) {
            if (tableOrder.length < adjustedCount) {
                int[] map = new int[adjustedCount];
                for (int i = 0; i < adjustedCount; ++i) {
                    map[i] = -1;
                }
                for (int i = 0; i < tableOrder.length; ++i) {
                    map[tableOrder[i]] = 0;
                }
                int count = 0;
                order = new int[adjustedCount];
                for (int i = 0; i < tableOrder.length; ++i) {
                    order[i] = tableOrder[i];
                }
                for (order_idx = 0; order_idx < adjustedCount; ++order_idx) {
                    if (map[order_idx] == -1) {
                        order[tableOrder.length + count] = order_idx;
                        ++count;
                    }
                }
            } else {
                order = new int[adjustedCount];
                for (int i = 0; i < adjustedCount; ++i) {
                    order[i] = tableOrder[i];
                }
            }
        } else {
            order = new int[adjustedCount];
            for (int i = 0; i < adjustedCount; ++i) {
                order[i] = i;
            }
        }
        return order;
    }

    /**
     * Joins the non-null statements with the operator string and adds ORDER BY when one is given
     * and something was produced. When the ORDER BY contains NLSSORT, the compound is wrapped
     * instead as "SELECT <aliases> FROM (<s1> op <s2> ...) ORDER BY ...", so the ordering applies
     * to named output columns of a derived table.
     */
    public String buildCompoundStatement(String[] statements, String operator, String orderBy) throws PersistenceException {
        StringBuffer resultBuffer = new StringBuffer(2048);
        int count = 0;
        boolean next = false;
        // Finds the first non-null statement. The NLSSORT branch rewrites only that one and
        // requires it to exist; the other statements keep their own select lists and line up with
        // it by position, as set operations do.
        for (; count < statements.length && statements[count] == null; ++count) {
        }
        // NLSSORT ordering: select the aliased columns from the compound statement wrapped as a sub-select
        if (orderBy != null && orderBy.indexOf("NLSSORT") != -1) {
            // The outer select list is built in resultBuffer, while newSelect receives the rebuilt
            // first statement with an alias on every column.
            resultBuffer.append("SELECT ");
            // The select list is taken as the text between the end of a leading hint block and the
            // first " FROM ". A close-hint found after FROM is ignored. A statement that starts
            // with a parenthesis keeps that parenthesis in the prefix that is stripped below.
            int from = statements[count].indexOf(" FROM ");
            int index = statements[count].indexOf(" */ ");
            int len1 = 0;
            if (index != -1 && index <= from) {
                len1 = index + CLOSE_HINTS.length();
            }
            String temp = statements[count].substring(len1, from);
            String fromPart = statements[count].substring(from);
            // Splitting on commas also splits function calls such as NVL(a.x, 0) into pieces, so
            // open and close parentheses are counted cumulatively across the tokens. While more
            // are open than closed, the pieces are copied back with a comma and alias detection
            // waits for the call to close.
            StringTokenizer st = new StringTokenizer(temp, ",");
            int cnt = 0;
            String alias = "alias";
            int aliasCount = 0;
            int classNameCount = 0;
            StringBuffer newSelect = new StringBuffer(2048);
            String columnAlias = null;
            String column = null;
            String finalAlias = null;
            int openParens = 0;
            int closeParens = 0;
            while (st.hasMoreTokens()) {
                boolean isSubQuery = false;
                if (cnt == 0) {
                    temp = st.nextToken();
                    // Unless a hint block was cut off, the first token still holds the leading
                    // keyword: 7 characters for "SELECT " and 8 for "(SELECT ". A following
                    // "DISTINCT " (9 characters) is removed as well and added back after the
                    // rebuilt select prefix.
                    if (statements[count].substring(0, 1).equalsIgnoreCase("(")) {
                        temp = temp.substring(len1 == 0 ? 8 : 0);
                        isSubQuery = true;
                    } else {
                        temp = temp.substring(len1 == 0 ? 7 : 0);
                    }
                    if (isSubQuery) {
                        newSelect.append("(SELECT ");
                    } else {
                        newSelect.append("SELECT ");
                    }
                    if (temp.indexOf("DISTINCT ") != -1) {
                        temp = temp.substring(9);
                        newSelect.append("DISTINCT ");
                    }
                } else {
                    temp = st.nextToken();
                }
                // Example: "NVL(a.x, 0) v" arrives as the tokens "NVL(a.x" and "0) v". After the
                // first token one parenthesis is open, so "NVL(a.x," is copied. After the second
                // token the counts balance and "v" is recognised as the alias, which yields
                // "NVL(a.x,0) v" in the rebuilt select and "v v" in the outer list.
                column = temp.trim();
                int partialOpenParens = countOpenParenthesis(column);
                int partialCloseParanthesis = countCloseParenthesis(column);
                openParens += partialOpenParens;
                closeParens += partialCloseParanthesis;
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("buildCompoundStatement() with NLS workaround: column=" + column + " totalOpenParens=" + openParens + " totalCloseParens=" + closeParens);
                }
                if (openParens > closeParens) {
                    newSelect.append(column);
                    newSelect.append(",");
                } else {
                    // A word after the last space that also follows the last ')' counts as the
                    // column alias, and the outer list selects "alias alias". Repeated
                    // classnameA2A2 aliases are made unique in the inner select as
                    // classnameA2A2_1, classnameA2A2_2 and so on, while the outer list maps each
                    // back with "classnameA2A2_1 classnameA2A2".
                    int lastParen = column.lastIndexOf(')');
                    int lastSpace = column.lastIndexOf(' ');
                    String classNameAlias = null;
                    if (lastSpace > 0 && lastSpace > lastParen) {
                        columnAlias = column.substring(lastSpace + 1);
                        if (columnAlias.equals("classnameA2A2")) {
                            ++classNameCount;
                            classNameAlias = "_" + classNameCount;
                        }
                        resultBuffer.append(columnAlias);
                        if (classNameAlias != null) {
                            resultBuffer.append(classNameAlias);
                        }
                        resultBuffer.append(" ");
                        resultBuffer.append(columnAlias);
                        resultBuffer.append(", ");
                        newSelect.append(column);
                        if (classNameAlias != null) {
                            newSelect.append(classNameAlias);
                        }
                        newSelect.append(", ");
                    } else {
                        ++aliasCount;
                        finalAlias = alias + aliasCount;
                        resultBuffer.append(finalAlias);
                        resultBuffer.append(", ");
                        newSelect.append(column);
                        newSelect.append(" ");
                        newSelect.append(finalAlias);
                        newSelect.append(", ");
                    }
                }
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("buildCompoundStatement(): with NLS workaround: statement=" + resultBuffer);
                    LOGGER.trace("buildCompoundStatement(): with NLS workaround: newSelect=" + newSelect);
                }
                ++cnt;
            }
            // Removes the trailing ", " left after the last column from both the rebuilt select
            // and the outer list.
            newSelect.delete(newSelect.length() - 2, newSelect.length());
            // Writes the rebuilt first statement back into the caller's array, so the caller sees
            // the aliased version afterwards.
            statements[count] = newSelect + fromPart;
            resultBuffer.delete(resultBuffer.length() - 2, resultBuffer.length());
            // Opens the derived table; the matching ')' is appended after the loop under the same
            // NLSSORT condition.
            resultBuffer.append(" FROM ");
            resultBuffer.append('(');
        }
        // Separators are written only between emitted statements, so null entries anywhere in the
        // array leave no extra operators.
        for (int i = 0; i < statements.length; ++i) {
            if (statements[i] == null) {
                continue;
            }
            if (next) {
                resultBuffer.append(operator);
            }
            resultBuffer.append(statements[i]);
            next = true;
        }
        if (orderBy != null && orderBy.indexOf("NLSSORT") != -1) {
            resultBuffer.append(')');
        }
        if (orderBy != null && resultBuffer.length() > 0) {
            resultBuffer.append(" ORDER BY ");
            resultBuffer.append(orderBy);
        }
        // With no non-null statements and no NLSSORT wrapping, the buffer stays empty and null is
        // returned, because ORDER BY is only added to a non-empty buffer.
        return resultBuffer.length() == 0 ? null : resultBuffer.toString();
    }

    /**
     * Auto-navigate classes lock their base table, and other classes lock their valid table name.
     * The SQL is cached per table name and wait flag, so later calls for the same pair skip the
     * introspection lookups that buildLockSQL needs.
     */
    public String buildLockStatement(ClassInfo classInfo, boolean wait) throws PersistenceException {
        String lock_sql = null;
        String table_name = null;
        if (DatabaseInfoUtilities.isAutoNavigate(classInfo)) {
            table_name = DatabaseInfoUtilities.getBaseTableName(classInfo);
        } else {
            table_name = DatabaseInfoUtilities.getValidTableName(classInfo);
        }
        String key = table_name + ',' + wait;
        lock_sql = LOCK_SQL_MAP.get(key);
        if (lock_sql == null) {
            lock_sql = buildLockSQL(table_name, DatabaseInfoUtilities.getValidColumnName(classInfo, "thePersistInfo.theObjectIdentifier.id"), wait);
            LOCK_SQL_MAP.put(key, lock_sql);
        }
        return lock_sql;
    }

    /**
     * Caches by class name rather than table name, and checks the cache before resolving the
     * table, so a cache hit does no introspection at all.
     */
    public String buildTableLockStatement(ClassInfo classinfo, boolean wait) throws PersistenceException {
        String cn = classinfo.getClassname();
        StringBuilder cn2 = new StringBuilder();
        cn2.append(cn).append(":wait=").append(wait);
        String lock_sql = LOCK_SQL_MAP.get(cn2.toString());
        if (lock_sql == null) {
            String table_name = null;
            if (DatabaseInfoUtilities.isAutoNavigate(classinfo)) {
                table_name = DatabaseInfoUtilities.getBaseTableName(classinfo);
            } else {
                table_name = DatabaseInfoUtilities.getValidTableName(classinfo);
            }
            lock_sql = buildTableLockSQL(table_name, DatabaseInfoUtilities.getValidColumnName(classinfo, "thePersistInfo.theObjectIdentifier.id"), wait);
            LOCK_SQL_MAP.put(cn2.toString(), lock_sql);
        }
        return lock_sql;
    }

    /**
     * Produces a parenthesized select that returns no rows, because of WHERE 1 != 1, but has one
     * NULL or COUNT(NULL) column for each column of the result builder, named with the same
     * aliases. It reads from the one-row null table with its default alias.
     */
    public String buildEmptyDummySubSelectStatement(ResultBuilder builder) throws WTException {
        StringBuffer nullBuffer = null;
        nullBuffer = new StringBuffer(2048);
        nullBuffer.append('(');
        nullBuffer.append("SELECT ");
        buildNullColumns(builder, nullBuffer);
        nullBuffer.append(' ').append(" FROM ").append(' ');
        nullBuffer.append(buildNullTableExpression(null));
        nullBuffer.append(' ').append(" WHERE ").append(" 1 != 1 ");
        nullBuffer.append(')');
        return nullBuffer == null ? null : nullBuffer.toString();
    }

    /**
     * Same zero-row select as buildEmptyDummySubSelectStatement, taking its columns from the
     * spec's result builder and putting the given alias after the closing parenthesis. The inner
     * null table still uses its default alias.
     */
    public String buildDummySubSelectStatement(StatementSpec spec, String alias) throws WTException {
        StringBuffer nullBuffer = null;
        nullBuffer = new StringBuffer(2048);
        nullBuffer.append('(');
        nullBuffer.append("SELECT ");
        buildNullColumns(spec.getResultBuilder(), nullBuffer);
        nullBuffer.append(' ').append(" FROM ").append(' ');
        nullBuffer.append(buildNullTableExpression(null));
        nullBuffer.append(" WHERE ").append(" 1 != 1 ");
        nullBuffer.append(')');
        nullBuffer.append(' ').append(alias);
        return nullBuffer == null ? null : nullBuffer.toString();
    }

    /**
     * Appends to the caller's buffer. A null whereClause yields a DELETE with no WHERE, which
     * removes every row of the base table.
     */
    public void buildDeleteStatement(ClassInfo classInfo, WhereExpression whereClause, boolean useBind, StringBuffer statement) throws WTException {
        statement.append("DELETE ").append(" FROM ");
        statement.append(DatabaseInfoUtilities.getBaseTableName(classInfo));
        if (whereClause != null) {
            statement.append(' ').append(" WHERE ");
            statement.append(whereClause.getExpression(useBind, null, null));
        }
    }

    /**
     * Builds the descriptor-driven update: a SET entry "col=?" for each descriptor up to the first
     * null, then the update-count increment, then WHERE on the id and the update count. Because
     * the descriptor path is used, no updateStamp entry is added. Errors are printed to standard
     * error and rethrown, with non-persistence errors wrapped in PersistenceException.
     */
    public String buildUpdateStatement(ClassInfo classInfo, ColumnDescriptor[] descriptors) throws PersistenceException {
        StringBuffer statement = new StringBuffer(2048);
        try {
            CompositeWhereExpression whereClause = new CompositeWhereExpression(LogicalOperator.AND);
            SearchCondition search = new SearchCondition(classInfo.getBusinessClass(), "thePersistInfo.theObjectIdentifier.id", "=", LONG_PLACEHOLDER);
            whereClause.append(search);
            search = new SearchCondition(classInfo.getBusinessClass(), "thePersistInfo.updateCount", "=", INTEGER_PLACEHOLDER);
            whereClause.append(search);
            this.buildUpdateStatement(classInfo, whereClause, true, descriptors, true, statement);
        } catch (PersistenceException pe) {
            pe.printStackTrace();
            throw pe;
        } catch (WTException wte) {
            wte.printStackTrace();
            throw new PersistenceException(wte);
        }
        return statement.toString();
    }

    /**
     * Example: the value O'Brien becomes 'O''Brien', so the quote inside survives as a SQL
     * literal. value must not be null, because its toString is called.
     */
    public void appendQuote(Object value, StringBuffer buffer) {
        String temp = "";
        String accum = "";
        String str = value.toString();
        // double each embedded single quote
        int pos = str.indexOf(39);
        while (pos >= 0) {
            temp = str.substring(0, pos + 1);
            str = str.substring(pos + 1, str.length());
            accum = accum + temp + '\'';
            pos = str.indexOf(39);
        }
        accum = accum + str;
        quote(accum, buffer);
    }

    /**
     * Wraps the value's string form in single quotes without escaping; callers that need embedded
     * quotes doubled use appendQuote.
     */
    public StringBuffer quote(Object value, StringBuffer buffer) {
        return buffer.append('\'').append(value).append('\'');
    }

    public abstract TableExpression[] buildArrayTableExpression(String[] arrayClassNames, List arrayValues, int startRow, int endRow, int totalRows, int multiplexFactor, boolean extendedGrouping, boolean useBind, boolean encode, int extendedRowCount, long sessionId) throws PersistenceException;

    /**
     * Always requests typed columns. The result has one entry, the page select list, or two when
     * hasExtendedRows is set, with the extended-row select list second.
     */
    public String[] buildArrayTableSelectList(int multiplexFactor, int groupIndex, boolean hasExtendedGrouping, boolean hasExtendedRows, boolean hasTypes, int extendedRowCount) throws PersistenceException {
        StringBuilder selectList = new StringBuilder(128);
        StringBuilder extendedSelectList = null;
        if (hasExtendedRows) {
            extendedSelectList = new StringBuilder(128);
        }
        buildPageSelectList(multiplexFactor, groupIndex, hasExtendedGrouping, hasExtendedRows, true, selectList, extendedSelectList);
        String[] results = new String[hasExtendedRows ? 2 : 1];
        results[0] = selectList.toString();
        if (hasExtendedRows) {
            results[1] = extendedSelectList.toString();
        }
        return results;
    }

    /**
     * Produces "UPDATE T SET a=?,b=? WHERE <id column>=?", with one bind for each attribute name
     * followed by the id. Unlike buildUpdateStatement it neither touches the update count nor
     * checks it. attributeNames must not be empty, since the do-while writes descriptors[0] before
     * testing the length.
     */
    public String buildAttributeUpdateStatement(Persistable object, String[] attributeNames) throws PersistenceException {
        try {
            ClassInfo classInfo = object.getClassInfo();
            int len = attributeNames.length;
            ColumnDescriptor[] descriptors = new ColumnDescriptor[len];
            for (int i = 0; i < len; ++i) {
                descriptors[i] = DatabaseInfoUtilities.getPersistableColumnDescriptor(object.getClass(), attributeNames[i]);
            }
            StringBuffer buffer = new StringBuffer(2048);
            buffer.append("UPDATE ");
            buffer.append(DatabaseInfoUtilities.getBaseTableName(classInfo));
            buffer.append(' ').append("SET ");
            int i = 0;
            do {
                if (i > 0) {
                    buffer.append(',');
                }
                buffer.append(descriptors[i].getBaseColumnName());
                buffer.append("=?");
            } while (++i != len);
            buffer.append(" WHERE ");
            buffer.append(DatabaseInfoUtilities.getValidColumnName(classInfo, "thePersistInfo.theObjectIdentifier.id"));
            buffer.append("=?");
            return buffer.toString();
        } catch (WTIntrospectionException cime) {
            throw new PersistenceException(cime);
        }
    }

    /**
     * Builds with topLevel true and subselectFlag false and wraps the single statement in
     * parentheses. No statements gives null. More than one, as a compound that builds into several
     * statements would be, is logged and rejected with message 19.
     */
    public String buildSubSelectStatement(StatementSpec statementSpec, WTConnection connection) throws WTException {
        String[] statements = buildStatements(statementSpec, connection, true, false);
        StringBuffer resultBuffer = null;
        if (statements == null || statements.length == 0) {
            return null;
        }
        if (statements.length != 1) {
            LOGGER.error("buildSubSelectStatement() invalid sub-select: sql=" + Arrays.toString(statements));
            throw new PersistenceException(RESOURCE, "19", null);
        }
        if (statements[0] != null) {
            resultBuffer = new StringBuffer(2048);
            resultBuffer.append('(');
            resultBuffer.append(statements[0]);
            resultBuffer.append(')');
        }
        return resultBuffer == null ? null : resultBuffer.toString();
    }

    /**
     * Same as the two-argument form except that topLevel is the inverse of subselectFlag;
     * subselectFlag itself is not passed on to the builder.
     */
    public String buildSubSelectStatement(StatementSpec statementSpec, boolean subselectFlag, WTConnection connection) throws WTException {
        String[] statements = buildStatements(statementSpec, connection, !subselectFlag, false);
        StringBuffer resultBuffer = null;
        if (statements == null || statements.length == 0) {
            return null;
        }
        if (statements.length != 1) {
            LOGGER.error("buildSubSelectStatement() invalid sub-select: sql=" + Arrays.toString(statements));
            throw new PersistenceException(RESOURCE, "19", null);
        }
        if (statements[0] != null) {
            resultBuffer = new StringBuffer(2048);
            resultBuffer.append('(');
            resultBuffer.append(statements[0]);
            resultBuffer.append(')');
        }
        return resultBuffer == null ? null : resultBuffer.toString();
    }

    /**
     * When not running locally, invokes "buildStatements" remotely with this generator as the
     * target. A WTException thrown remotely is rethrown as it is; any other cause or a
     * RemoteException is wrapped in a WTException that names the method.
     */
    public String[] buildStatements(StatementSpec statementSpec, WTConnection connection) throws WTException {
        if (SERVER) {
            return this._buildStatements(statementSpec, connection);
        }
        try {
            Class[] argTypes = { wt.pds.StatementSpec.class, wt.pom.WTConnection.class };
            Object[] args = { statementSpec, connection };
            return (String[]) RemoteMethodServer.getDefault().invoke("buildStatements", null, this, argTypes, args);
        } catch (InvocationTargetException ite) {
            Throwable target = ite.getTargetException();
            if (target instanceof WTException) {
                throw (WTException) target;
            }
            throw new WTException(target, FC_RESOURCE, "0", new Object[] { "buildStatements" });
        } catch (RemoteException re) {
            throw new WTException(re, FC_RESOURCE, "0", new Object[] { "buildStatements" });
        }
    }

    /**
     * The remote and local entry both end here, which builds with topLevel false and subselectFlag
     * false.
     */
    protected String[] _buildStatements(StatementSpec statementSpec, WTConnection connection) throws WTException {
        return this.buildStatements(statementSpec, connection, false, false);
    }

    /**
     * Static so that a client can reach it by class name. Locally it fetches the configured
     * DMLGenerator from DataServiceFactory, which may be a subclass, and calls its
     * _buildBindParameters.
     */
    public static Object buildBindParameters(StatementSpec statementSpec) throws WTException {
        if (SERVER) {
            DMLGenerator generator = (DMLGenerator) DataServiceFactory.getDefault().get(DMLGenerator.class);
            return generator._buildBindParameters(statementSpec);
        }
        try {
            Class[] argTypes = new Class[] { wt.pds.StatementSpec.class };
            Object[] args = new Object[] { statementSpec };
            return RemoteMethodServer.getDefault().invoke("buildBindParameters", StandardDMLGenerator.CLASSNAME, null, argTypes, args);
        } catch (InvocationTargetException ite) {
            Throwable target = ite.getTargetException();
            if (target instanceof WTException) {
                throw (WTException) target;
            }
            throw new WTException(target, FC_RESOURCE, "0", new Object[] { "buildBindParameters" });
        } catch (RemoteException re) {
            throw new WTException(re, FC_RESOURCE, "0", new Object[] { "buildBindParameters" });
        }
    }

    /**
     * Renders the SQL with binding forced on so that the builder records the bind values of
     * statement 0, then returns those values. The spec's previous useBind setting is restored in
     * finally even when rendering fails. The access controller processor and the attribute map
     * info set on the result builder are left in place. When no SQL was produced but bind values
     * exist, each value is replaced by " DUMMY_BINDPARAMETER ", which keeps the count.
     */
    public Object _buildBindParameters(StatementSpec statementSpec) throws WTException {
        StatementBuilder statementBuilder = statementSpec.getStatementBuilder();
        ResultBuilder resultBuilder = statementSpec.getResultBuilder();
        String[] statements = null;
        WTConnection connection = null;
        Vector bindParameters = null;
        boolean oldflag = statementSpec.isUseBind();
        try {
            try {
                statementSpec.setUseBind(true);
                resultBuilder.setAccessControllerProcessor(StandardACProcessor.STANDARD_NOOP_AC_PROCESSOR);
                connection = (WTConnection) MethodContext.getContext().getConnection();
                resultBuilder.setAttributeMapInfo(((SQLDatabasePds) connection.getPds()).getAttributeMapInfo());
                statements = statementBuilder.buildSQL(resultBuilder, null, false, false);
                bindParameters = statementBuilder.getStatementBindParameters(0);
                if ((statements == null || statements.length <= 0) && bindParameters != null) {
                    int size = bindParameters.size();
                    for (int i = 0; i < size; ++i) {
                        bindParameters.setElementAt(" DUMMY_BINDPARAMETER ", i);
                    }
                }
            } catch (WTException wte) {
                throw wte;
            } catch (Exception e) {
                throw new WTException(e);
            }
        } finally {
            try {
                statementSpec.setUseBind(oldflag);
            } catch (WTPropertyVetoException wtpve) {
                throw new WTException(wtpve);
            }
        }
        return bindParameters;
    }

    /**
     * Values are matched to descriptors by index. A null or missing value becomes '?', and a
     * non-null value is appended verbatim, so callers must quote literals themselves. Example:
     * descriptors [A, S, B], where S has SQL type -766 and the hook returns null, with values [x],
     * give "INSERT INTO t(A,B) VALUES (x,?)".
     */
    public String buildInsertStatement(String tableName, ColumnDescriptor[] descriptors, Object[] values) throws WTException {
        StringBuffer statement = new StringBuffer(2048);
        StringBuffer valueBuffer = new StringBuffer(2048);
        statement.append("INSERT INTO ").append(tableName).append('(');
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("buildInsertStatement(): table=" + tableName + " columnCount=" + descriptors.length + " valueCount=" + (values == null ? 0 : values.length));
        }
        // The comma written before a skipped column stays in the buffers. previousProcessed false
        // stops the next column from adding another one, so that comma ends up serving the next
        // column instead.
        boolean previousProcessed = true;
        for (int i = 0; i < descriptors.length; ++i) {
            if ((i != 0) && previousProcessed) {
                valueBuffer.append(',');
                statement.append(',');
            }
            if (!previousProcessed) {
                previousProcessed = true;
            }
            if (descriptors[i].getSQLType() == -766) {
                String valueForSequence = buildInsertColumnForSeqeunce(descriptors[i]);
                if (valueForSequence != null) {
                    statement.append(descriptors[i].getBaseColumnName());
                    valueBuffer.append(valueForSequence);
                    continue;
                }
                previousProcessed = false;
                continue;
            }
            statement.append(descriptors[i].getBaseColumnName());
            Object value = values != null && i < values.length ? values[i] : null;
            if (value == null) {
                valueBuffer.append('?');
            } else {
                valueBuffer.append(value);
            }
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("buildInsertStatement(): index=" + i + " column=" + descriptors[i] + " value=" + value);
            }
        }
        statement.append(VALUES).append(valueBuffer).append(')');
        return statement.toString();
    }

    /**
     * Here the namespace condition comes first as the WHERE, and the where clause is added with
     * AND. Every part is skipped when null or empty. Example: namespace "a.ns=1", where "b=2",
     * order by "c" give " WHERE a.ns=1 AND b=2 ORDER BY c".
     */
    protected String buildConditionForSelect(String whereClause, String groupBy, String having, String orderBy, String namespace) {
        StringBuffer conditionBuffer = null;
        if (namespace != null && namespace.length() != 0) {
            if (conditionBuffer == null) {
                conditionBuffer = new StringBuffer(2048);
            }
            conditionBuffer.append(" WHERE ");
            conditionBuffer.append(namespace);
        }
        if (whereClause != null && whereClause.length() > 0) {
            if (conditionBuffer == null) {
                conditionBuffer = new StringBuffer(2048);
                conditionBuffer.append(" WHERE ");
            } else {
                conditionBuffer.append(" AND ");
            }
            conditionBuffer.append(whereClause);
        }
        if (groupBy != null && groupBy.length() > 0) {
            if (conditionBuffer == null) {
                conditionBuffer = new StringBuffer(2048);
            }
            conditionBuffer.append(" GROUP BY ");
            conditionBuffer.append(groupBy);
        }
        if (having != null && having.length() > 0) {
            if (conditionBuffer == null) {
                conditionBuffer = new StringBuffer(2048);
            }
            conditionBuffer.append(" HAVING ");
            conditionBuffer.append(having);
        }
        if (orderBy != null && orderBy.length() > 0) {
            if (conditionBuffer == null) {
                conditionBuffer = new StringBuffer(2048);
            }
            conditionBuffer.append(" ORDER BY ");
            conditionBuffer.append(orderBy);
        }
        return conditionBuffer != null && conditionBuffer.length() != 0 ? conditionBuffer.toString() : null;
    }

    /**
     * Collects the join conditions of auto-navigate class tables in join order and joins them with
     * AND, returning null if none produces text. Without alias flags, every table is treated as
     * aliased. tables must not be empty, because the do-while reads the first element before it
     * tests the count.
     */
    public String getAutoNaviJoinCondition(Vector tables, Vector tableAliases, int[] joinOrder, boolean[] aliasFlags) throws PersistenceException {
        StringBuffer aClause = null;
        int adjustedCount = tables.size();
        TableExpression table = null;
        String tableAlias = null;
        boolean aliasFlag = true;
        int tableIndex = 0;
        int i = 0;
        do {
            if (joinOrder == null) {
                table = (TableExpression) tables.elementAt(i);
                tableAlias = tableAliases == null ? null : (String) tableAliases.elementAt(i);
                tableIndex = i;
            } else {
                table = (TableExpression) tables.elementAt(joinOrder[i]);
                tableAlias = tableAliases == null ? null : (String) tableAliases.elementAt(joinOrder[i]);
                tableIndex = joinOrder[i];
            }
            aliasFlag = aliasFlags == null ? true : aliasFlags[tableIndex];
            try {
                if (table instanceof ClassTableExpression && table.isAutoNavigate()) {
                    String condition = table.getJoinCondition(tableAlias, ((ClassTableExpression) table).getTableClass(), aliasFlag);
                    if (condition != null && condition.length() != 0) {
                        if (aClause == null) {
                            aClause = new StringBuffer(2048);
                        } else {
                            aClause.append(" AND ");
                        }
                        aClause.append(condition);
                    }
                }
            } catch (PersistenceException pex) {
                throw pex;
            } catch (WTException wte) {
                throw new PersistenceException(wte);
            }
        } while ((++i) < adjustedCount);
        return aClause == null ? null : aClause.toString();
    }

    /**
     * Expression-driven update. The return value tells the caller whether a "=?" bind for the
     * updateStamp column was appended; it is appended unless one of the expressions already sets
     * thePersistInfo.updateStamp.
     */
    public boolean buildUpdateStatement(ClassInfo classInfo, WhereExpression whereClause, boolean useBind, UpdateColumnExpression[] expressions, StringBuffer statement) throws WTException {
        return this.buildUpdateStatement(classInfo, whereClause, useBind, expressions, false, statement);
    }

    /**
     * Looks for the DatastoreArray descendant whose "ObjectName" value equals objectName; if
     * several match, the last one wins. If the lookup fails, a warning is logged and null is
     * passed on as the class, and the column count -1 goes to the abstract builder.
     */
    public String buildArrayTableExpression(String alias, String objectName, String tableAlias, Object rowValues) {
        Class clazz = null;
        try {
            ClassInfo classInfo = WTIntrospector.getClassInfo(DatastoreArray.class);
            ClassInfo descendent[] = classInfo.getDescendentInfos();
            for (int i = 0; i < descendent.length; ++i) {
                Object tmp = descendent[i].getValue("ObjectName");
                if (tmp != null && tmp.equals(objectName)) {
                    clazz = descendent[i].getBusinessClass();
                }
            }
        } catch (WTException wt) {
            LOGGER.warn("buildArrayTableExpression() exception looking up type: name=" + objectName, wt);
        }
        return this.buildArrayTableExpression(alias, clazz, tableAlias, rowValues, -1);
    }

    public abstract String buildArrayTableExpression(String alias, Class arrayClass, String tableAlias, Object columns, int columnCount);

    /**
     * Turns rows of constants into a derived table. Example: tableColumns "a,b", rows
     * {{1,2},{3,4}}, alias t and no separate table give "(SELECT 1 a,2 b  UNION ALL SELECT 3,4 )
     * t". A scalar row is wrapped as a one-column row, and null rows are skipped. Values are
     * written with toString and are not quoted.
     */
    public String buildConstantUnionTableExpression(String alias, String tableColumns, Object columnValues, String separateTable) {
        StringBuilder sb = new StringBuilder(256);
        int rows = columnValues == null ? 0 : ((Object[])columnValues).length;
        StringTokenizer st = new StringTokenizer(tableColumns, ",");
        int columns = st.countTokens();
        Object rowObject = null;
        Object[] row = null;
        int i = 0;
        int j = 0;
        boolean unionAll = false;
        sb.append('(');
        for (i = 0; i < rows; ++i) {
            j = 0;
            rowObject = ((Object[])columnValues)[i];
            row = null;
            if (rowObject instanceof Object[]) {
                row = (Object[])rowObject;
            } else if (rowObject != null) {
                row = new Object[1];
                row[0] = rowObject;
            }
            if (row == null) {
                continue;
            }
            if (unionAll) {
                sb.append(" UNION ALL ");
            }
            sb.append("SELECT ");
            for (int k = 0; k < columns; ++k) {
                sb.append(row[k]);
                ++j;
                // Column names are attached only while i is 0, so they appear only if the first
                // row is non-null. Each row must have at least as many entries as tableColumns has
                // names.
                if (i == 0) {
                    sb.append(' ').append(st.nextToken());
                }
                if (j < columns) {
                    sb.append(',');
                } else {
                    sb.append(' ');
                }
            }
            if (separateTable != null) {
                sb.append(" FROM ").append(separateTable);
            }
            unionAll = true;
        }
        sb.append(')');
        if (alias != null) {
            sb.append(' ').append(alias);
        }
        return sb.toString();
    }

    /**
     * Both overloads return a plain NULL whatever the type; subclasses can return a typed null
     * instead, which the page select lists and the dummy sub-select columns then pick up.
     */
    public String getNullExpression(int columnType) {
        return NULL;
    }

    public String getNullExpression(Class columnClass) {
        return NULL;
    }

    /**
     * A null alias selects the default alias wtnt; any other alias follows the null table after a
     * space.
     */
    public String buildNullTableExpression(String tableAlias) {
        String result = null;
        if (tableAlias == null) {
            result = NULL_TABLE_WITH_ALIAS;
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(NULL_TABLE).append(' ').append(tableAlias);
            result = sb.toString();
        }
        return result;
    }

    public void buildTableNameForUpdate(StringBuffer fromBuffer) {
    }

    public String getSetOperatorString(SetOperator setOperator) {
        return setOperator.toString();
    }

    /**
     * Example: table T, column C and has_nowait false give "SELECT C FROM T WHERE C=? FOR UPDATE
     * NOWAIT". The callers pass their wait flag here, so NOWAIT is added exactly when the caller
     * did not ask to wait.
     */
    public String buildLockSQL(String tab_name, String column_name, boolean has_nowait) {
        StringBuilder lsql = new StringBuilder(2048);
        lsql.append("SELECT ").append(column_name).append(" FROM ");
        lsql.append(tab_name);
        lsql.append(" WHERE ").append(column_name).append("=?");
        lsql.append(FOR_UPDATE);
        if (!has_nowait) {
            lsql.append(NOWAIT);
        }
        return lsql.toString();
    }

    /**
     * Gives "LOCK TABLE T IN EXCLUSIVE MODE " and adds " NOWAIT" under the same rule as
     * buildLockSQL.
     */
    public String buildTableLockSQL(String tab_name, String column_name, boolean has_nowait) {
        StringBuilder lsql = new StringBuilder(2048);
        lsql.append(LOCK);
        lsql.append(tab_name);
        lsql.append(LOCK_MODE);
        if (!has_nowait) {
            lsql.append(NOWAIT);
        }
        return lsql.toString();
    }

    /**
     * Produces "INSERT INTO t(c1,c2)(SELECT ...)" with no VALUES keyword. The rows come from the
     * parenthesized sub-select, whose columns must line up with the listed columns by position.
     */
    public String buildInsertStatement(String tableName, InsertColumnExpression[] columns, StatementSpec subSelectSpec, WTConnection connection) throws WTException {
        StringBuilder statementBuilder = new StringBuilder(2048);
        statementBuilder.append("INSERT INTO ").append(tableName);
        statementBuilder.append('(');
        for (int i = 0; i < columns.length; i++) {
            if (i != 0) {
                statementBuilder.append(',');
            }
            statementBuilder.append(columns[i].getColumnName());
        }
        statementBuilder.append(')');
        statementBuilder.append(buildSubSelectStatement(subSelectSpec, connection));
        return statementBuilder.toString();
    }

    /**
     * Writes one null column for each column of each item builder. A COUNT function becomes
     * "COUNT(NULL)" so that aggregate columns keep their shape, and any other column becomes
     * getNullExpression of its Java type. The name is the column alias; an alias of "null" becomes
     * "tableAlias" plus the column index, and without an alias a ClassAttribute uses its base
     * column name. Example: builders [[COUNT aliased cnt], [attribute X without alias]] give "
     * COUNT(NULL) cnt, NULL X".
     */
    private void buildNullColumns(ResultBuilder resultBuilder, StringBuffer nullBuffer) throws WTException {
        Vector itemBuilders = resultBuilder.getItemBuilders();
        int builderCount = itemBuilders.size();
        for (int k = 0; k < builderCount; k++) {
            ItemBuilder itemBuilder = (ItemBuilder) itemBuilders.elementAt(k);
            ColumnExpression[] i_column_info = new ColumnExpression[itemBuilder.getItemCount()];
            ColumnExpression[] i_ces = itemBuilder.getColumns();
            for (int i = 0; i < i_ces.length; ++i) {
                String colAlias = i_ces[i].getColumnAlias();
                if ((i_ces[i] instanceof SQLFunction) && ((SQLFunction) i_ces[i]).getName().equals("COUNT")) {
                    nullBuffer.append(' ').append("COUNT").append('(').append(NULL).append(')').append(' ');
                    if (colAlias != null) {
                        if (colAlias.equals("null")) {
                            nullBuffer.append("tableAlias" + i);
                        } else {
                            nullBuffer.append(colAlias);
                        }
                    } else if (i_ces[i] instanceof ClassAttribute) {
                        nullBuffer.append(((ClassAttribute) i_ces[i]).getColumnDescriptor().getBaseColumnName());
                    }
                } else {
                    nullBuffer.append(' ').append(this.getNullExpression(i_ces[i].getJavaType())).append(' ');
                    if (colAlias != null) {
                        if (colAlias.equals("null")) {
                            nullBuffer.append("tableAlias" + i);
                        } else {
                            nullBuffer.append(colAlias);
                        }
                    } else if (i_ces[i] instanceof ClassAttribute) {
                        nullBuffer.append(((ClassAttribute) i_ces[i]).getColumnDescriptor().getBaseColumnName());
                    }
                }
                // A comma follows every column except the last column of the last builder, so
                // commas also separate columns that come from different builders.
                if (k != builderCount - 1 || i != i_ces.length - 1) {
                    nullBuffer.append(',');
                }
            }
        }
    }

    /**
     * Shared body of both update forms. It stops at the first null entry. A descriptor becomes
     * "col=?", while an expression renders its attribute and value, and each SET entry ends in a
     * comma. The update-count increment is always written last, so no comma is left over. For one
     * expression col=val that does not set updateStamp, the SET list reads col=val,<updateStamp
     * column>=?,<count column>=<count column>+1.
     */
    protected boolean buildUpdateStatement(ClassInfo classInfo, WhereExpression whereClause, boolean useBind, Object[] columnData, boolean useColumnDescriptors, StringBuffer statement) throws WTException {
        String columnName = null;
        String columnValue = null;
        boolean updateStamp = !useColumnDescriptors;
        int len = columnData.length;
        statement.append("UPDATE ");
        statement.append(DatabaseInfoUtilities.getBaseTableName(classInfo));
        statement.append(' ').append("SET ");
        for (int i = 0; i < len; ++i) {
            if (columnData[i] == null) {
                break;
            }
            columnName = null;
            columnValue = null;
            ClassAttribute ca;
            if (useColumnDescriptors) {
                ColumnDescriptor descriptor = (ColumnDescriptor) columnData[i];
                columnName = descriptor.getBaseColumnName();
                columnValue = "?";
            } else {
                ca = ((UpdateColumnExpression) columnData[i]).getAttribute();
                if (ca.getAttributeName().equals("thePersistInfo.updateStamp")) {
                    updateStamp = false;
                }
                columnName = ca.getExpression(useBind, null, null, false);
                columnValue = ((UpdateColumnExpression) columnData[i]).getValue().getExpression(useBind, null, null, false);
            }
            statement.append(columnName).append("=").append(columnValue).append(',');
        }
        if (updateStamp) {
            statement.append(DatabaseInfoUtilities.getValidColumnName(classInfo, "thePersistInfo.updateStamp"));
            statement.append("=?").append(',');
        }
        String countColumn = DatabaseInfoUtilities.getValidColumnName(classInfo, "thePersistInfo.updateCount");
        statement.append(countColumn).append("=");
        statement.append(countColumn).append(ADD_ONE);
        if (whereClause != null) {
            statement.append(" WHERE ");
            statement.append(whereClause.getExpression(useBind, null, null));
        }
        return updateStamp;
    }

    /**
     * Writes "(?,?,?)" for a size of 3 and nothing at all for a size of 0 or less, which is why a
     * call with no parameters has no parentheses.
     */
    protected static StringBuffer buildCallParameterList(int size, StringBuffer buffer) {
        int i = 0;
        if (size > 0) {
            buffer.append('(');
            do {
                if (i > 0) {
                    buffer.append(',');
                }
                buffer.append('?');
            } while (++i != size);
            buffer.append(')');
        }
        return buffer;
    }

    protected String getFunctionExpression(String functionName, Vector arguments, boolean useClassNameInColumnAliases, boolean checkProduct, Vector extendedInfo, Vector column_aliases, boolean useBind) throws WTException {
        return this.getFunctionExpression(functionName, arguments, (String[]) null, useClassNameInColumnAliases, checkProduct, extendedInfo, column_aliases, useBind);
    }

    /**
     * Builds NAME(arg1,arg2,...). Each argument is rendered as a column expression and, when
     * argumentTypes has an entry for its position, passed through castExpression, which returns it
     * unchanged by default. After a DISTINCT or ALL keyword argument a space is written instead of
     * a comma, so the keyword prefixes the next argument. An empty argument list yields the bare
     * name, or the name plus "()" when isNoArgumentFunctionParanthesesRequired returns true.
     */
    protected String getFunctionExpression(String functionName, Vector arguments, String[] argumentTypes, boolean useClassNameInColumnAliases, boolean checkProduct, Vector extendedInfo, Vector column_aliases, boolean useBind) throws WTException {
        StringBuffer buffer = new StringBuffer(2048);
        buffer.append(functionName);
        String argument = null;
        int index = 0;
        if (arguments.size() != 0) {
            buffer.append('(');
            index = 0;
            do {
                argument = getArgumentExpression(arguments, index, useClassNameInColumnAliases, checkProduct, extendedInfo, column_aliases, useBind);
                String argumentType = argumentTypes == null || index >= argumentTypes.length ? null : argumentTypes[index];
                if (argumentType != null) {
                    argument = this.castExpression(argument, argumentType);
                }
                buffer.append(argument);
                ++index;
                if (index >= arguments.size()) {
                    break;
                }
                Object previous = arguments.get(index - 1);
                if (previous instanceof KeywordExpression && (KeywordExpression.isEqual((KeywordExpression) previous, DISTINCT_KEYWORD) || KeywordExpression.isEqual((KeywordExpression) previous, ALL_KEYWORD))) {
                    buffer.append(' ');
                } else {
                    buffer.append(',');
                }
            } while (true);
            buffer.append(')');
        } else if (this.isNoArgumentFunctionParanthesesRequired()) {
            buffer.append('(').append(')');
        }
        return buffer.toString();
    }

    protected String castExpression(String expression, String castType) {
        return expression;
    }

    /**
     * Renders each operand in parentheses with the operator text between them. Three arguments
     * with the operator "+" give "(a)+(b)+(c)". Fewer than two arguments are rejected with message
     * 200, because the loop always reads the argument at index 1.
     */
    protected static String getInfixExpression(String functionName, Vector arguments, boolean useClassNameInColumnAliases, boolean checkProduct, Vector extendedInfo, Vector column_aliases, boolean useBind) throws WTException {
        StringBuffer buffer = new StringBuffer(2048);
        int size = arguments.size();
        String argument = null;
        int index = 0;
        if (size < 2) {
            throw new PersistenceException(RESOURCE, "200", new Object[] { functionName, Integer.valueOf(size) });
        }
        buffer.append('(');
        argument = getArgumentExpression(arguments, index, useClassNameInColumnAliases, checkProduct, extendedInfo, column_aliases, useBind);
        buffer.append(argument);
        buffer.append(')');
        ++index;
        do {
            buffer.append(functionName);
            buffer.append('(');
            argument = getArgumentExpression(arguments, index, useClassNameInColumnAliases, checkProduct, extendedInfo, column_aliases, useBind);
            buffer.append(argument);
            buffer.append(')');
            ++index;
        } while (index < size);
        return buffer.toString();
    }

    /**
     * Every element must be a ColumnExpression, and the first element that is not aborts with
     * message 38. A null or empty vector passes.
     */
    protected static void validateArguments(Vector arguments) throws WTException {
        int size = arguments == null ? 0 : arguments.size();
        for (int i = 0; i < size; ++i) {
            Object obj = arguments.get(i);
            if (obj instanceof ColumnExpression) {
                continue;
            }
            throw new WTException(RESOURCE, "38", new Object[] { obj });
        }
    }

    protected static void validateFunctionArguments(String functionName, Vector arguments) throws WTException {
        validateFunctionArguments(functionName, arguments == null ? 0 : arguments.size());
    }

    /**
     * The limits come from DatastoreFunction, and a negative maximum means there is no upper
     * bound. Example: a minimum of 1 and a maximum of 2 with three arguments fails with message
     * 202, and zero arguments fails with message 201.
     */
    protected static void validateFunctionArguments(String functionName, int size) throws WTException {
        int min = DatastoreFunction.getMinArgCount(functionName);
        if (size < min) {
            throw new PersistenceException(RESOURCE, "201", new Object[] { functionName, Integer.valueOf(min), Integer.valueOf(size) });
        }
        int max = DatastoreFunction.getMaxArgCount(functionName);
        if (max >= 0 && size > max) {
            throw new PersistenceException(RESOURCE, "202", new Object[] { functionName, Integer.valueOf(max), Integer.valueOf(size) });
        }
    }

    /**
     * Depth-first search for the first ClassAttribute, descending into SQLFunction arguments in
     * order; other argument types are ignored. It returns null when none is found, including for a
     * null vector.
     */
    protected ClassAttribute findTargetClass(Vector arguments) {
        String method = "findTargetClass(Vector) ";
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Enter " + method + "{" + arguments + "}");
        }
        ClassAttribute target = null;
        int size = arguments == null ? 0 : arguments.size();
        for (int i = 0; target == null && i < size; ++i) {
            Object argument = arguments.get(i);
            if (argument instanceof ClassAttribute) {
                target = (ClassAttribute) argument;
                continue;
            }
            if (!(argument instanceof SQLFunction)) {
                continue;
            }
            ClassAttribute t = this.findTargetClass(((SQLFunction) argument).getArguments());
            if (t == null) {
                continue;
            }
            target = t;
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Exit  " + method + target);
        }
        return target;
    }

    /**
     * Checks that every ClassAttribute, including those nested in SQLFunction arguments, resolves
     * to the same actual target class as targetAttribute, and stops at the first mismatch. Empty
     * or null arguments give true. targetAttribute must be non-null whenever a ClassAttribute is
     * present.
     */
    protected boolean verifyTargetClass(Vector arguments, ClassAttribute targetAttribute) throws WTException {
        boolean valid = true;
        int size = arguments == null ? 0 : arguments.size();
        for (int i = 0; valid && i < size; ++i) {
            Object argument = arguments.get(i);
            if (argument instanceof ClassAttribute) {
                valid = targetAttribute.getActualTargetClass(null, null).equals(((ClassAttribute) argument).getActualTargetClass(null, null));
                continue;
            }
            if (!(argument instanceof SQLFunction)) {
                continue;
            }
            valid = this.verifyTargetClass(((SQLFunction) argument).getArguments(), targetAttribute);
        }
        return valid;
    }

    /**
     * Renders a ColumnExpression through its own getExpression. Any other object is rejected with
     * message 38 when checkProduct is set, or otherwise written with toString. The calls made in
     * this class pass checkProduct as true.
     */
    protected static String getArgumentExpression(Vector arguments, int index, boolean useClassNameInColumnAliases, boolean checkProduct, Vector extendedInfo, Vector column_aliases, boolean useBind) throws WTException {
        String result = null;
        Object argument = arguments.get(index);
        if (argument instanceof ColumnExpression) {
            result = ((ColumnExpression) argument).getExpression(useClassNameInColumnAliases, extendedInfo, column_aliases, useBind);
        } else if (checkProduct) {
            throw new WTException(RESOURCE, "38", new Object[] { argument });
        } else {
            result = argument.toString();
        }
        return result;
    }

    /**
     * Counts every '(' character, including those inside quoted literals; only the NLSSORT rewrite
     * in buildCompoundStatement uses it, to tell when a comma-split function call has closed
     * again.
     */
    private static int countOpenParenthesis(String msg) {
        char[] charArray = msg.toCharArray();
        int count = 0;
        for (int i = 0; i < charArray.length; ++i) {
            if (charArray[i] != '(') {
                continue;
            }
            ++count;
        }
        return count;
    }

    private static int countCloseParenthesis(String msg) {
        char[] charArray = msg.toCharArray();
        int count = 0;
        for (int i = 0; i < charArray.length; ++i) {
            if (charArray[i] != ')') {
                continue;
            }
            ++count;
        }
        return count;
    }

    /**
     * Fills in the connection from the current MethodContext when none is given. Its pds must be
     * an SQLDatabasePds, because it is cast in order to read the attribute map info. Access
     * control is switched to the no-op processor before the StatementBuilder renders. Exceptions
     * other than WTException are wrapped in a WTException.
     */
    protected static String[] buildStatements(StatementSpec statementSpec, WTConnection connection, boolean topLevel, boolean subselectFlag) throws WTException {
        StatementBuilder statementBuilder = statementSpec.getStatementBuilder();
        ResultBuilder resultBuilder = statementSpec.getResultBuilder();
        String[] statements = null;
        try {
            if (connection == null) {
                connection = (WTConnection) MethodContext.getContext().getConnection();
            }
            resultBuilder.setAttributeMapInfo(((SQLDatabasePds) connection.getPds()).getAttributeMapInfo());
            resultBuilder.setAccessControllerProcessor(StandardACProcessor.STANDARD_NOOP_AC_PROCESSOR);
            statements = statementBuilder.buildSQL(resultBuilder, connection, topLevel, subselectFlag);
        } catch (WTException wte) {
            throw wte;
        } catch (Exception e) {
            throw new WTException(e);
        }
        return statements;
    }

    /**
     * Gives "SELECT <empty aggregate list> FROM (SELECT 1 wtnc) wtnt", a one-row result in which
     * the aggregates evaluate over no real table.
     */
    public String buildEmptyAggregateSelectStatement(ResultBuilder resultBuilder) throws WTException {
        StringBuffer selectList = new StringBuffer(2048);
        selectList.append("SELECT ");
        selectList.append(resultBuilder.buildEmptyAggregateSelect()).append(" FROM ");
        String nullTable = buildNullTableExpression(null);
        selectList.append(nullTable);
        return selectList.toString();
    }

    /**
     * Fills a PageResultsList, plus an ExtendedPageResultsList when extendedRows is set, from the
     * raw page rows, then wraps each list's values in an ArrayTableExpression. Index 0 of the
     * result is the page table, and index 1 the extended table. endRow is passed on as the number
     * of rows to read.
     */
    protected TableExpression[] buildPageTableExpression(String arrayClassName, String extendedArrayClassName, List pageValues, int startRow, int endRow, int totalRows, int groupOrder, boolean extendedGrouping, boolean extendedRows, int extendedRowCount, long sessionId) throws PersistenceException {
        PageResultsList pageList = new PageResultsList();
        ExtendedPageResultsList extendedPageList = extendedRows ? new ExtendedPageResultsList() : null;
        buildPageDatastoreArray(pageValues, startRow, endRow, totalRows, groupOrder, extendedGrouping, extendedRows, extendedRowCount, sessionId, pageList, extendedPageList);
        TableExpression[] t = new ArrayTableExpression[extendedRows ? 2 : 1];
        try {
            t[0] = new ArrayTableExpression(PageResultsList.class, arrayClassName, pageList.getValues());
            if (extendedRows) {
                t[1] = new ArrayTableExpression(ExtendedPageResultsList.class, extendedArrayClassName, extendedPageList.getValues());
            }
        } catch (WTPropertyVetoException wexc) {
            throw new PersistenceException(wexc);
        } catch (PersistenceException pe) {
            throw pe;
        } catch (WTException wte) {
            throw new PersistenceException(wte);
        }
        return t;
    }

    /**
     * Each row is an Object[] of oid and class-name pairs, BigDecimal oid first, with an optional
     * Integer group order in the second-to-last slot. adjustedCount is the number of pairs,
     * reduced by one when a group column exists. rowCount rows are read starting at startRow, and
     * the do-while needs rowCount of at least 1 to end. rowOrder is the 1-based absolute position:
     * with startRow 20, the first row gets 21.
     */
    private void buildPageDatastoreArray(List pageValues, int startRow, int rowCount, int totalRows, int groupOrder, boolean extendedGrouping, boolean extendedRows, int extendedRowCount, long sessionId, PageResultsList pageList, ExtendedPageResultsList extendedPageList) throws PersistenceException {
        int adjustedCount = ((Object[])pageValues.get(startRow)).length / 2;
        if (groupOrder >= 0) {
            --adjustedCount;
        }
        boolean groupingFlag = groupOrder >= 0 && groupOrder < adjustedCount;
        String strSessionId = new String(new Long(sessionId).toString());
        int j = 0;
        // Ten oid and class slots per page record, matching the ten pairs that buildPageSelectList
        // writes when extended rows are used.
        int number_of_pairs = 10;
        int number_of_classnames = 10;
        Object[] values = null;
        int ridx = 0;
        do {
            j = 0;
            PageResults pageResult = new PageResults();
            pageResult.setSessionId(strSessionId);
            values = (Object[])pageValues.get(ridx + startRow);
            pageResult.setRowOrder((ridx + startRow + 1));
            if (groupingFlag) {
                pageResult.setGroupOrder(((Integer) values[values.length - 2]).longValue());
            } else {
                pageResult.setGroupOrder(0);
            }
            long[] oids = new long[number_of_pairs];
            String[] classNames = new String[number_of_classnames];
            // Slot c reads values[2c] and values[2c+1]. With extended grouping, slot 0 instead
            // takes values[0] as its oid with a null class, and slot c reads values[2c-1] and
            // values[2c]. Slots beyond the data get oid 0 and the null expression. Example: with 3
            // pairs and no extended grouping, slots 0 to 2 come from indices 0 to 5, and slot 3 (j
            // = 6 > 5) is filled with zero.
            if (!extendedRows) {
                for (int c = 0; c < number_of_pairs; c++) {
                    if (extendedGrouping) {
                        j = (c - 1) * 2 + 1;
                    } else {
                        j = c * 2;
                    }
                    if (extendedGrouping) {
                        if (c == 0) {
                            oids[c] = ((BigDecimal) values[0]).longValue();
                            classNames[c] = this.getNullExpression(String.class);
                        } else {
                            if (j <= adjustedCount * 2) {
                                oids[c] = values[j] == null ? 0 : ((BigDecimal) values[j]).longValue();
                                classNames[c] = values[j + 1] == null ? this.getNullExpression(String.class) : (String) values[j + 1];
                            } else {
                                oids[c] = new Long("0").longValue();
                                classNames[c] = this.getNullExpression(String.class);
                            }
                        }
                    } else {
                        if (j <= adjustedCount * 2 - 1) {
                            oids[c] = values[j] == null ? 0 : ((BigDecimal) values[j]).longValue();
                            classNames[c] = values[j + 1] == null ? this.getNullExpression(String.class) : (String) values[j + 1];
                        } else {
                            oids[c] = new Long("0").longValue();
                            classNames[c] = this.getNullExpression(String.class);
                        }
                    }
                }
                pageResult.setOids(oids);
                pageResult.setClassNames(classNames);
                pageList.add(pageResult);
            } else {
                // The ten main slots are read here without the bound check used above, so every
                // row must hold at least ten full pairs.
                for (int c = 0; c < number_of_pairs; c++) {
                    if (extendedGrouping) {
                        j = (c - 1) * 2 + 1;
                    } else {
                        j = c * 2;
                    }
                    if (extendedGrouping) {
                        if (c == 0) {
                            oids[c] = ((BigDecimal) values[0]).longValue();
                            classNames[c] = this.getNullExpression(String.class);
                        } else {
                            if ((BigDecimal) values[j] == null) {
                                oids[c] = 0;
                            } else {
                                oids[c] = ((BigDecimal) values[j]).longValue();
                            }
                            if (values[j + 1] == null) {
                                classNames[c] = this.getNullExpression(String.class);
                            } else {
                                classNames[c] = (String) values[j + 1];
                            }
                        }
                    } else {
                        if ((BigDecimal) values[j] == null) {
                            oids[c] = 0;
                        } else {
                            oids[c] = ((BigDecimal) values[j]).longValue();
                        }
                        if (values[j + 1] == null) {
                            classNames[c] = this.getNullExpression(String.class);
                        } else {
                            classNames[c] = (String) values[j + 1];
                        }
                    }
                }
                pageResult.setOids(oids);
                pageResult.setClassNames(classNames);
                pageList.add(pageResult);
                // Writes extendedRowCount + 1 extension records per row, each holding five slots
                // taken from pair index 10 + 5i + c. Without extended grouping, i = 1 and c = 2
                // read j = 34 and 35. Slots past adjustedCount are filled with zero. The records
                // reuse the oids and classNames arrays that were just set on the main page record.
                for (int i = 0; i <= extendedRowCount; i++) {
                    ExtendedPageResults extendedPageResult = new ExtendedPageResults();
                    extendedPageResult.setSessionId(strSessionId);
                    extendedPageResult.setRowOrder((ridx + startRow + 1));
                    extendedPageResult.setRowExtension(i);
                    for (int c = 0; c < 5; c++) {
                        j = (10 + (i * 5) + c) * 2;
                        if (extendedGrouping) {
                            j = (10 + (i * 5) + c - 1) * 2 + 1;
                            if (j <= adjustedCount * 2) {
                                if ((BigDecimal) values[j] == null) {
                                    oids[c] = 0;
                                } else {
                                    oids[c] = ((BigDecimal) values[j]).longValue();
                                }
                                if (values[j + 1] == null) {
                                    classNames[c] = this.getNullExpression(String.class);
                                } else {
                                    classNames[c] = (String) values[j + 1];
                                }
                            } else {
                                oids[c] = new Long("0").longValue();
                                classNames[c] = this.getNullExpression(String.class);
                            }
                        } else {
                            if (j <= adjustedCount * 2 - 1) {
                                if ((BigDecimal) values[j] == null) {
                                    oids[c] = 0;
                                } else {
                                    oids[c] = ((BigDecimal) values[j]).longValue();
                                }
                                if (values[j + 1] == null) {
                                    classNames[c] = this.getNullExpression(String.class);
                                } else {
                                    classNames[c] = (String) values[j + 1];
                                }
                            } else {
                                oids[c] = new Long("0").longValue();
                                classNames[c] = this.getNullExpression(String.class);
                            }
                        }
                    }
                    extendedPageResult.setOids(oids);
                    extendedPageResult.setClassNames(classNames);
                    extendedPageList.add(extendedPageResult);
                }
            }
        } while (++ridx != rowCount);
    }

    /**
     * Builds the column list that matches the page arrays: sessionId, rowOrder, a groupOrder only
     * when groupIndex lies in [0, multiplexFactor), then one pair of oid and class-name columns
     * for each slot. With hasTypes, every name is preceded by getNullExpression with one code for
     * the id columns and another for the class-name columns. Example with the default nulls: "NULL
     * sessionId, NULL rowOrder, NULL groupOrder, NULL <oid 0>, NULL <class 0>, ...".
     */
    protected void buildPageSelectList(int multiplexFactor, int groupIndex, boolean hasExtendedGrouping, boolean hasExtendedRows, boolean hasTypes, StringBuilder selectList, StringBuilder extendedSelectList) throws PersistenceException {
        boolean groupFlag = groupIndex >= 0 && groupIndex < multiplexFactor;
        if (hasTypes) {
            selectList.append(getNullExpression(-5));
        }
        selectList.append(' ').append("sessionId");
        selectList.append(", ");
        if (hasTypes) {
            selectList.append(getNullExpression(-5));
        }
        selectList.append(' ').append("rowOrder");
        if (groupFlag) {
            selectList.append(", ");
            if (hasTypes) {
                selectList.append(getNullExpression(-5));
            }
            selectList.append(' ').append("groupOrder");
        }
        // Without extended rows, multiplexFactor pairs are listed, plus the pair at index
        // multiplexFactor when extended grouping is on, so PageResults.OID_NAMES and CLASSNAMES
        // must have at least multiplexFactor + 1 entries.
        if (!hasExtendedRows) {
            for (int i = 0; i < multiplexFactor; i++) {
                selectList.append(", ");
                if (hasTypes) {
                    selectList.append(getNullExpression(-5));
                }
                selectList.append(' ');
                selectList.append(PageResults.OID_NAMES[i]).append(", ");
                if (hasTypes) {
                    selectList.append(getNullExpression(12));
                }
                selectList.append(' ');
                selectList.append(PageResults.CLASSNAMES[i]);
            }
            if (hasExtendedGrouping) {
                selectList.append(", ");
                if (hasTypes) {
                    selectList.append(getNullExpression(-5));
                }
                selectList.append(' ');
                selectList.append(PageResults.OID_NAMES[multiplexFactor]).append(", ");
                if (hasTypes) {
                    selectList.append(getNullExpression(12));
                }
                selectList.append(' ');
                selectList.append(PageResults.CLASSNAMES[multiplexFactor]);
            }
        } else {
            // With extended rows, the main list always has ten pairs, whatever multiplexFactor is.
            // extendedSelectList must then be non-null, and it receives sessionId, rowOrder,
            // rowExtension and five extended pairs.
            for (int i = 0; i < 10; i++) {
                selectList.append(", ");
                if (hasTypes) {
                    selectList.append(getNullExpression(-5));
                }
                selectList.append(' ');
                selectList.append(PageResults.OID_NAMES[i]).append(", ");
                if (hasTypes) {
                    selectList.append(getNullExpression(12));
                }
                selectList.append(' ');
                selectList.append(PageResults.CLASSNAMES[i]);
            }
            if (hasTypes) {
                extendedSelectList.append(getNullExpression(-5));
            }
            extendedSelectList.append(' ');
            extendedSelectList.append("sessionId").append(", ");
            if (hasTypes) {
                extendedSelectList.append(getNullExpression(-5));
            }
            extendedSelectList.append(' ');
            extendedSelectList.append("rowOrder").append(", ");
            if (hasTypes) {
                extendedSelectList.append(getNullExpression(-5));
            }
            extendedSelectList.append(' ');
            extendedSelectList.append("rowExtension");
            for (int i = 0; i < 5; i++) {
                extendedSelectList.append(", ");
                if (hasTypes) {
                    extendedSelectList.append(getNullExpression(-5));
                }
                extendedSelectList.append(' ');
                extendedSelectList.append(ExtendedPageResults.OID_NAMES[i]);
                extendedSelectList.append(", ");
                if (hasTypes) {
                    extendedSelectList.append(getNullExpression(12));
                }
                extendedSelectList.append(' ');
                extendedSelectList.append(ExtendedPageResults.CLASSNAMES[i]);
            }
        }
    }
}
