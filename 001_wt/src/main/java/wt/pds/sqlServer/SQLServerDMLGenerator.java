/*
 * Turns the persistence layer's generic function names and query parts into SQL Server T-SQL text,
 * overriding the standard generator wherever the two differ. The central getFunctionExpression
 * dispatches on the function name. It either writes the T-SQL itself (CASE for DECODE,
 * DATEADD/DATEDIFF for date TRUNC and ROUND, REPLICATE for LPAD, xml method calls) or rewrites the
 * argument vector and passes it to the superclass. Function names are resolved through the
 * datastore mapping in _getSQLFunctionName, which adds the schema prefix and brackets. Other
 * overrides emit SELECT, lock and stored procedure call text with SQL Server table hints, EXCEPT
 * for MINUS, typed NULL casts, and inline UNION tables of literals built from in-memory mapping
 * rows. All static state is only read after class initialization; the schema prefix is fetched
 * once from the default datastore when the class loads.
 */
package wt.pds.sqlServer;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import wt.dataservice.DSProperties;
import wt.dataservice.DataServiceFactory;
import wt.introspection.ColumnDescriptor;
import wt.introspection.WTIntrospector;
import wt.pds.ResultBuilder;
import wt.pds.StandardDMLGenerator;
import wt.pds.StatementSpec;
import wt.pom.DBProperties;
import wt.pom.PersistenceException;
import wt.pom.WTConnection;
import wt.query.ColumnExpression;
import wt.query.ConstantExpression;
import wt.query.ExternalTableExpression;
import wt.query.JoinClause;
import wt.query.KeywordExpression;
import wt.query.SQLFunction;
import wt.query.SetOperator;
import wt.query.TableExpression;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
* The SQLServerDMLGenerator class is used to build on all the
* basic statements necessary for DML pre and post processing.
* It maintains the functions used for both PreparedStatements,
* and also CallableStatements.
*/
public class SQLServerDMLGenerator extends StandardDMLGenerator implements Serializable {
    private static final String RESOURCE = "wt.pds.sqlServer.sqlServerResource";
    private static final String CLASSNAME = SQLServerDMLGenerator.class.getName();

    static final private String PDSRESOURCE = "wt.pds.pdsResource";
    /**
     * The hint list is deliberately left open so that more hints, such as NOWAIT, can be added
     * before the closing ')'; buildTableNameForUpdate and buildLockSQL both close it.
     */
    private static final String FOR_UPDATE = " WITH (ROWLOCK, UPDLOCK ";
    /**
     * Also left open; buildTableLockSQL appends the closing parenthesis.
     */
    private static final String TABLE_LOCK = " WITH (TABLOCK, UPDLOCK ";

    /**
     * Typed NULL literals returned by the getNullExpression overloads, so that a NULL column still
     * carries a SQL type.
     */
    private static final String NULL_DATE = "CONVERT(datetime,NULL,120)";
    private static final String NULL_BLOB = "CONVERT(image,NULL)";
    private static final String NULL_VARCHAR = "CONVERT(varchar,NULL)";

    /**
    * The tableName that uses temp table synax inside of SQLServer
    */
    protected static final String TEMP_TABLE_PREFIX = "#";

    /**
     * Joins the xml column expression to its method name in XML_EXISTS and XML_VALUE output.
     */
    private static final String FUNCTION_SEPERATOR = ".";

    // SQL Server equivalent of MINUS
    private static final String EXCEPT = " EXCEPT ";

    /**
     * Maps date part function names to the datepart keyword that the final branch of
     * getFunctionExpression inserts as the first argument. It is filled once in the static block
     * and only read afterwards. The two TIME_DIFFERENCE entries are reached only when the
     * datastore reports no infix operator for those names, because the infix branch is tested
     * first.
     */
    static private HashMap timeFormatMap = new HashMap();

    /**
     * Computed once at class load from the default datastore; it always ends in a dot so a
     * bracketed routine name can follow directly.
     */
    static private final String SQL_FUNCTION_PREFIX =
        DataServiceFactory.getDefault().getDatastore().getSchemaUserPrefix() + ".";

    static private final ConstantExpression TIMESTAMP_FORMAT_EXPRESSION =
        new ConstantExpression(SQLFunction.TIMESTAMP_SQL_FORMAT, false);
    /**
     * Bare type keywords inserted as leading arguments when TO_CHAR, TO_DATE and TO_NUMBER are
     * rewritten.
     */
    static private final KeywordExpression VARCHAR_EXPRESSION = new KeywordExpression("varchar");
    static private final KeywordExpression DATETIME_EXPRESSION = new KeywordExpression("datetime");
    static private final KeywordExpression BIGINT_EXPRESSION = new KeywordExpression("bigint");

    static private final KeywordExpression SECOND_STYLE_EXPRESSION = new KeywordExpression("ss");

    /**
     * Seconds per day and per hour, written with a decimal point so that dividing an integer
     * DATEDIFF second count yields a fractional result rather than integer division.
     */
    static private final KeywordExpression TIME_DIFF_IN_DAY_CONVERSION_EXPRESSION = new KeywordExpression("86400.0");
    static private final KeywordExpression TIME_DIFF_IN_HOUR_CONVERSION_EXPRESSION = new KeywordExpression("3600.0");

    /**
     * Datepart keywords. The DD, HH and MI entries are also compared as text in getDateRoundFormat
     * and getDateRoundOffset to choose the rounding step.
     */
    static private final KeywordExpression GET_SECOND_STYLE_EXPRESSION = new KeywordExpression("SS");
    static private final KeywordExpression GET_MINUTE_STYLE_EXPRESSION = new KeywordExpression("MI");
    static private final KeywordExpression GET_HOUR_STYLE_EXPRESSION = new KeywordExpression("HH");
    static private final KeywordExpression GET_DAY_STYLE_EXPRESSION = new KeywordExpression("DD");
    static private final KeywordExpression GE_MONTH_STYLE_EXPRESSION = new KeywordExpression("MM");
    static private final KeywordExpression GET_YEAR_STYLE_EXPRESSION = new KeywordExpression("YYYY");

    static private final String DEFAULT_SEQUENCE_INSERT_VALUE = "-1";

    static private final ConstantExpression LENGTH_ADD = new ConstantExpression(new Integer(1));
    static private final String REPLICATE = "REPLICATE";
    static private final char MINUS = '-';
    static private final char PLUS = '+';

    static {
        timeFormatMap.put("GET_SECONDS", GET_SECOND_STYLE_EXPRESSION);
        timeFormatMap.put("GET_MINUTES", GET_MINUTE_STYLE_EXPRESSION);
        timeFormatMap.put("GET_HOURS", GET_HOUR_STYLE_EXPRESSION);
        timeFormatMap.put("GET_DAY", GET_DAY_STYLE_EXPRESSION);
        timeFormatMap.put("GET_MONTH", GE_MONTH_STYLE_EXPRESSION);
        timeFormatMap.put("GET_YEAR", GET_YEAR_STYLE_EXPRESSION);
        timeFormatMap.put("TIME_DIFFERENCE_IN_DAY", GET_DAY_STYLE_EXPRESSION);
        timeFormatMap.put("TIME_DIFFERENCE_IN_HOUR", GET_HOUR_STYLE_EXPRESSION);
    }

    /**
     * Returns the T-SQL text for the named function call. Each recognised name either sets
     * expression directly or replaces cargs with a rewritten argument list. If expression is still
     * null at the end, the call is rendered as name() when cargs is empty, or else delegated to
     * the superclass with cargs. The caller's arguments vector is never modified: branches that
     * add or reorder elements work on a clone or a new Vector.
     */
    public String getFunctionExpression(String name, Vector arguments,
        boolean bindSupport, Vector parameterNames, Vector parameterValues,
        boolean emitParameterTypes, boolean addBindVariables)
        throws WTException {
        String expression = null;
        Vector cargs = arguments;
        // Looked up before dispatch; a non-null infix operator sends any name not matched by the
        // earlier branches to the infix branch.
        String infix = DATASTORE.getInfixOperator(name);
        if (name.equals("TO_CHAR")) {
            // The varchar type keyword becomes the first argument and shifts the original
            // arguments one place right, so the call is rendered with the target type first.
            cargs = (Vector) arguments.clone();
            cargs.insertElementAt(VARCHAR_EXPRESSION, 0);
            if (arguments.size() == 1) {
                ColumnExpression arg = (ColumnExpression) arguments.elementAt(0);
                // A lone date argument gets the timestamp format appended, giving (varchar, date,
                // format); any other single argument stays (varchar, value).
                if (Date.class.isAssignableFrom(arg.getJavaType())) {
                    cargs.addElement(TIMESTAMP_FORMAT_EXPRESSION);
                }
            } else
            if (arguments.size() == 2) {
                Object arg = arguments.elementAt(1);
                if (arg instanceof ConstantExpression) {
                    if (((ConstantExpression) arg).getValue().equals("dd mm yyyy hh24:mi:ss")) {
                        // After the insert at 0, index 2 of cargs holds the original second
                        // argument. Only the one pattern compared here is swapped for the
                        // timestamp format; other format values pass through unchanged.
                        cargs.setElementAt(TIMESTAMP_FORMAT_EXPRESSION, 2);
                    }
                }
            }
        } else
        if (name.equals("TO_NUMBER")) {
            // One argument becomes (bigint, value). With more, only the first two are kept and
            // their order is reversed, so TO_NUMBER(a, b) is passed on as (b, a).
            if (arguments.size() == 1) {
                cargs = new Vector(2);
                cargs.addElement(BIGINT_EXPRESSION);
                cargs.addElement(arguments.elementAt(0));
            } else {
                cargs = new Vector(arguments.size());
                cargs.addElement(arguments.elementAt(1));
                cargs.addElement(arguments.elementAt(0));
            }
        } else
        if (name.equals("NLSSORT")) {
            // Renders only the first argument's own expression, so any further arguments are
            // dropped. A first argument that is not a ColumnExpression raises a WTException with
            // message key 38 from the pds resource, carrying that argument.
            Object column = arguments.get(0);
            if (column instanceof ColumnExpression) {
                expression = ((ColumnExpression) column).getExpression(bindSupport,
                    parameterNames, parameterValues, emitParameterTypes);
            } else {
                Object[] args = { column };
                throw new WTException(PDSRESOURCE, "38", args);
            }
        } else
        if (name.equals("TO_DATE")) {
            // Same shape as TO_CHAR, but with the datetime keyword inserted first.
            cargs = (Vector) arguments.clone();
            cargs.insertElementAt(DATETIME_EXPRESSION, 0);
            if (arguments.size() == 1) {
                // A single value is parsed with the timestamp format, giving (datetime, value,
                // format).
                cargs.addElement(TIMESTAMP_FORMAT_EXPRESSION);
            } else
                if (arguments.size() == 2) {
                    if (arguments.get(1) instanceof ConstantExpression) {
                        ConstantExpression value = (ConstantExpression) arguments.get(1);
                        // Only the three SQLFunction formats pass through. Any other constant
                        // format, and any non-constant one, at cargs index 2 is replaced by the
                        // timestamp format.
                        if (!value.getValue().equals(SQLFunction.DATE_SQL_FORMAT) && !value.getValue().equals(SQLFunction.TIME_SQL_FORMAT) && !value.getValue().equals(SQLFunction.TIMESTAMP_SQL_FORMAT)) {
                            cargs.setElementAt(TIMESTAMP_FORMAT_EXPRESSION, 2);
                        }
                    } else {
                        cargs.setElementAt(TIMESTAMP_FORMAT_EXPRESSION, 2);
                    }
                }
        } else
        if (name.equals("DECODE")) {
            // cargs is still the caller's vector here; it is only read while the CASE text is
            // built.
            expression = getTSqlDecodeExpression(cargs, bindSupport, emitParameterTypes);
        } else
        if (name.equals("LPAD")) {
            // For two arguments this writes (REPLICATE(' ',n - L) + C), where n is the target
            // width, L the rendered LENGTH of the value and C the value converted to varchar.
            // LPAD(col, 10) thus becomes (REPLICATE(' ',10 - L) + C): spaces for the missing
            // width, then the text. With bind support on, n is written as a ? placeholder.
            StringBuilder buffer = new StringBuilder(2048);
            SQLFunction length = SQLFunction.newSQLFunction("LENGTH",
                (ColumnExpression) arguments.elementAt(0));
            SQLFunction convert = SQLFunction.newSQLFunction("CONVERT");
            // A veto from setArgumentAt is swallowed, leaving convert with whatever arguments were
            // set before it.
            try {
                convert.setArgumentAt(new KeywordExpression("varchar"), 0);
                convert.setArgumentAt((ColumnExpression) arguments.elementAt(0), 1);
            } catch (WTPropertyVetoException e) {
            }
            // The swapped (width, value) list is used only when expression stays unset, that is
            // for argument counts other than two, where it goes to the superclass.
            cargs = new Vector(arguments.size());
            cargs.addElement(arguments.elementAt(1));
            cargs.addElement(arguments.elementAt(0));
            if (arguments.size() == 2) {
                buffer.append('(').append(REPLICATE).append('(');
                buffer.append('\'').append(' ').append('\'');
                buffer.append(',');
                if (bindSupport) {
                    buffer.append("?");
                } else {
                    buffer.append(((ColumnExpression) arguments.
                        elementAt(1)).getExpression(bindSupport,
                        parameterNames, parameterValues, emitParameterTypes));
                }
                buffer.append(' ').append(MINUS).append(' ');
                buffer.append(length.getExpression(bindSupport, parameterNames,
                    parameterValues, emitParameterTypes));
                buffer.append(')').append(' ').append(PLUS).append(' ');
                buffer.append(convert.getExpression(bindSupport, parameterNames,
                    parameterValues, emitParameterTypes));
                buffer.append(')');
                expression = buffer.toString();
            } else
            if (arguments.size() == 3) {
                // three-argument form is not handled here
            }
        } else
        if (infix != null) {
            // DATEDIFF in seconds from the second argument to the first, divided by 3600.0 or
            // 86400.0 through the infix operator. A 7200-second gap gives 2.0 hours, and a
            // 43200-second gap gives 0.5 days. The result is positive when the first argument is
            // the later time.
            if (name.equals("TIME_DIFFERENCE_IN_HOUR") || name.equals("TIME_DIFFERENCE_IN_DAY")) {
                validateArguments(arguments);

                cargs = new Vector();
                cargs.addElement(SQLFunction.newSQLFunction("DATEDIFF",
                    SECOND_STYLE_EXPRESSION, (ColumnExpression) arguments.elementAt(1),
                    (ColumnExpression) arguments.elementAt(0)));
                if (name.equals("TIME_DIFFERENCE_IN_HOUR")) {
                    cargs.addElement(TIME_DIFF_IN_HOUR_CONVERSION_EXPRESSION);
                } else {
                    cargs.addElement(TIME_DIFF_IN_DAY_CONVERSION_EXPRESSION);
                }
                // Here the infix operator itself is passed through the datastore name mapping,
                // unlike the plain infix case below.
                expression = getInfixExpression(
                    getSQLFunctionName(infix, addBindVariables),
                    cargs, bindSupport, false,
                    parameterNames, parameterValues,
                    emitParameterTypes);
            } else {
                expression = getInfixExpression(infix, arguments,
                    bindSupport, parameterNames, parameterValues,
                    emitParameterTypes, addBindVariables);
            }
        } else
        if (name.equals("DATEDIFF")) {
            // With exactly three arguments and a constant date part, the part is passed as its
            // plain value rather than as the ConstantExpression. In every other shape expression
            // stays null and the superclass renders DATEDIFF.
            if (arguments.size() == 3) {
                Object part = arguments.get(0);
                if (part instanceof ConstantExpression) {
                    cargs = new Vector(3);
                    cargs.add(((ConstantExpression) part).getValue());
                    cargs.add(arguments.get(1));
                    cargs.add(arguments.get(2));
                    expression = getFunctionExpression(getSQLFunctionName(name,
                        addBindVariables), cargs, bindSupport, false,
                        parameterNames, parameterValues, emitParameterTypes);
                }
            }
        } else
        if (name.equals("SUB_STRING")) {
            // Two-argument SUB_STRING uses a separate routine: the mapped name has its last
            // character replaced by 2 (chop on, suffix 2). Other argument counts use the plain
            // mapped name.
            expression = getFunctionExpression(
                (arguments.size() == 2)?
                _getSQLFunctionName(name, "2", true) :
                getSQLFunctionName(name, addBindVariables),
                arguments, bindSupport, false, parameterNames,
                parameterValues, emitParameterTypes);
        } else
        if (name.equals("IN_STRING")) {
            // The argument count is appended to the mapped name without chopping, so a call with
            // three arguments uses the mapped name followed by 3.
            expression = getFunctionExpression(
                _getSQLFunctionName(name,
                    java.lang.Integer.toString(arguments.size()), false),
                cargs, bindSupport, false, parameterNames,
                parameterValues, emitParameterTypes);
        } else
        if (name.equals("TRUNC") || name.equals("ROUND")) {
            // The first argument's Java type selects date truncation or rounding, or numeric
            // handling; any other type leaves expression null for the superclass.
            ColumnExpression arg0 = (ColumnExpression) arguments.get(0);
            Class cl = arg0.getJavaType();
            if (Date.class.isAssignableFrom(cl)) {
                String style = null;
                // Without a second argument the day part is used. A second argument must be a
                // ColumnExpression; a non-constant one leaves style null, and the superclass then
                // renders the call.
                if (arguments.size() == 1) {
                    style = GET_DAY_STYLE_EXPRESSION.toString();
                } else
                if (arguments.size() == 2) {
                    ColumnExpression arg1 = (ColumnExpression) arguments.get(1);
                    if (arg1 instanceof ConstantExpression) {
                        style = ((ConstantExpression) arg1).getValue().toString();
                    }
                }
                if (style != null) {
                    String arg = arg0.getExpression(bindSupport, parameterNames,
                        parameterValues, emitParameterTypes);
                    StringBuilder sb = new StringBuilder();
                    // With style S and value x, TRUNC becomes DATEADD(S,DATEDIFF(S,0,x),0): it
                    // counts whole units from the zero date and adds them back, which drops the
                    // smaller parts. ROUND first adds half a unit with DATEADD(F,k,x), where F and
                    // k come from getDateRoundFormat and getDateRoundOffset. For the day style, x
                    // is shifted 12 hours before truncation, so 18:00 rounds up to the next day.
                    sb.append("DATEADD(").append(style).append(",DATEDIFF(");
                    sb.append(style).append(",0,");
                    if (name.equals("ROUND")) {
                        sb.append("DATEADD(").append(getDateRoundFormat(style));
                        sb.append(",").append(getDateRoundOffset(style));
                        sb.append(",");
                    }
                    sb.append(arg);
                    if (name.equals("ROUND")) {
                        sb.append(")");
                    }
                    sb.append("),0)");
                    expression = sb.toString();
                }
            } else
            if (Number.class.isAssignableFrom(cl)) {
                validateArguments(arguments);
                cargs = new Vector();
                cargs.add(arg0);
                if (arguments.size() == 1) {
                    // A missing scale defaults to 0 decimal places.
                    cargs.add(new Integer(0));
                } else {
                    Object arg1 = arguments.get(1);
                    Object scale = arg1;
                    // A constant scale whose Java type is not numeric, such as the text 2, is
                    // parsed into an Integer; text that is not an integer makes the Integer
                    // constructor throw NumberFormatException.
                    if (arg1 instanceof ConstantExpression && !Number.class.isAssignableFrom(((ConstantExpression) arg1).getJavaType())) {
                        scale = new Integer(((ConstantExpression) arg1).getValue().toString());
                    }
                    cargs.add(scale);
                }
                // TRUNC passes an extra argument of 1
                if (name.equals("TRUNC")) {
                    // The mapped function therefore receives (x, 2, 1) for TRUNC(x, 2) and (x, 2)
                    // for ROUND(x, 2).
                    cargs.add(new Integer(1));
                }
                expression = getFunctionExpression(getSQLFunctionName(name, false),
                    cargs, bindSupport, false, parameterNames,parameterValues,
                    emitParameterTypes);
            }
        } else
        if (name.equals("XML_EXISTS") || name.equals("XML_VALUE")) {
            // Renders first.method(query) in SQL Server's xml type method syntax; XML_VALUE adds
            // the nvarchar(4000) result type, so the value is returned as text.
            boolean isXmlValue = name.equals("XML_VALUE");
            StringBuilder buffer = new StringBuilder(2048);
            buffer.append(getArgumentExpression(arguments, 0, bindSupport,
                true, parameterNames, parameterValues, emitParameterTypes));
            buffer.append(FUNCTION_SEPERATOR);
            buffer.append(getSQLFunctionName(name, addBindVariables));
            buffer.append('(');
            Object queryArg = arguments.get(1);
            if (isXmlValue && (queryArg instanceof ConstantExpression)) {
                Object query = ((ConstantExpression) queryArg).getValue();
                // value() needs a single node, so a constant query q is wrapped as '(q)[1]' with
                // its single quotes doubled; /a/b becomes '(/a/b)[1]'. The query is inlined as
                // text, which is why isFunctionExpressionBindSupported reports false for these
                // names.
                buffer.append("'(").append(String.valueOf(query).replace("'", "''")).append(")[1]'");
            } else {
                // A non-constant query, or the XML_EXISTS query, is rendered with bind support
                // turned off.
                buffer.append(getArgumentExpression(arguments, 1, false, true,
                    parameterNames, parameterValues, emitParameterTypes));
            }
            if (isXmlValue) {
                buffer.append(", 'nvarchar(4000)'");
            }
            buffer.append(')');
            expression = buffer.toString();
        } else {
            // Remaining names that have a datepart in timeFormatMap get it as the first argument:
            // GET_YEAR(d) is rendered by the mapped function with (YYYY, d).
            Object style = timeFormatMap.get(name);
            if (style != null) {
                validateArguments(arguments);
                cargs = (Vector) arguments.clone();
                cargs.insertElementAt(style, 0);
                expression = getFunctionExpression(getSQLFunctionName(name, addBindVariables),
                    cargs, bindSupport, false, parameterNames,	parameterValues,	emitParameterTypes);
            }
        }
        if (expression == null) {
            if (cargs.size() == 0) {
                // even with no args, still need to check number of function args
                validateFunctionArguments(name, 0);
                // Zero arguments bypass the superclass and yield the mapped name followed by ().
                StringBuilder sql = new StringBuilder(2048);
                sql.append(getSQLFunctionName(name, addBindVariables));
                sql.append('(');
                sql.append(')');
                expression = sql.toString();
            } else {
                // Every other case, including names with no special handling, goes to the standard
                // generator with the possibly rewritten cargs.
                expression = super.getFunctionExpression(name, cargs, bindSupport,
                    parameterNames, parameterValues, emitParameterTypes, addBindVariables);
            }
        }
        return expression;
    }

    /**
     * Ignores addBindVariables; every name goes through _getSQLFunctionName with nothing appended.
     */
    protected String getSQLFunctionName(String functionName, boolean addBindVariables) {
        return _getSQLFunctionName(functionName, null, false);
    }

    /**
     * Maps a generic name through the datastore and returns null when there is no mapping.
     * Anything from a '(' onward is cut off. A name starting with $USER_NAME has that 10-character
     * marker and the one character after it replaced by the schema prefix, and the rest is
     * bracketed. For a mapped text $USER_NAME.F(x) this gives prefix.[F]; with appendArgs 3 it
     * gives prefix.[F3] when chop is false and prefix.[3] when chop is true.
     */
    private String _getSQLFunctionName(String functionName, String appendArgs,
        boolean chop) {
        String sqlFunctionName = DATASTORE.getSQLFunctionName(functionName);
        if (sqlFunctionName != null) {
            int start = sqlFunctionName.indexOf('(');
            // The start > 0 check keeps a name that begins with '(' whole.
            if (start > 0) {
                sqlFunctionName = sqlFunctionName.substring(0, start);
            }
            boolean prefix = sqlFunctionName.startsWith("$USER_NAME");
            if (prefix || appendArgs != null) {
                StringBuilder buffer = new StringBuilder();
                if (prefix) {
                    buffer.append(SQL_FUNCTION_PREFIX).append('[');
                    sqlFunctionName = sqlFunctionName.substring(10 + 1);
                }
                buffer.append(sqlFunctionName);
                if (appendArgs != null) {
                    if (chop) {
                        // Chopping removes the last character of the name already in the buffer
                        // before the suffix is added; the prefix comes before the name and is left
                        // intact.
                        buffer.deleteCharAt(buffer.length() - 1);
                    }
                    buffer.append(appendArgs);
                }
                if (prefix) {
                    buffer.append(']');
                }
                sqlFunctionName = buffer.toString();
            }
        }
        return sqlFunctionName;
    }

    /**
     * XML_EXISTS and XML_VALUE inline their query text, so they are the only names reported as not
     * supporting bind variables.
     */
    public boolean isFunctionExpressionBindSupported(String name, Vector args)
        throws WTException {
        return  !name.equals("XML_EXISTS") && !name.equals("XML_VALUE");
    }

    /**
    * For sequence(identity) columns, we can not insert values to them.
    * SQLServer does not recognize We will insert -1 in place of them.
    */
    protected String buildInsertColumnForSeqeunce(ColumnDescriptor cd) {
        // The literal text -1 is written into the VALUES list for each such column.
        return DEFAULT_SEQUENCE_INSERT_VALUE;
    }

    /**
    * Builds CallStatement to call stored procedure.
    *
    * @param procedure The name of the stored procedure.
    * @param argCount The count of arguments excluding the return value argument.
    * @param hasReturn Indicates if the procedure has a return value argument.
    */
    protected String buildCallBody(String procedure, int argCount, boolean hasReturn) {
        // Produces { call [prefix][name] followed by the parameter list from
        // buildCallParameterList }. Dots in the procedure name become underscores inside the
        // brackets, so pkg.proc is called as [pkg_proc]. One extra parameter slot is added when
        // hasReturn is set.
        StringBuffer buffer = new StringBuffer(2048);
        buffer.append("{ call ");

        // The schema prefix is added only when a schema user is configured.
        if (DSProperties.DB_SCHEMA_USER != null) {
            buffer.append(SQL_FUNCTION_PREFIX);
        }

        buffer.append("[" + procedure.replace('.', '_') + "]");

        buildCallParameterList(argCount + (hasReturn ? 1 : 0), buffer);
        buffer.append(" }");
        return buffer.toString();
    }

    /**
    * Builds the SELECT Statement
    *
    * @param selectTables A vector of TableDescriptor
    * @param resultBuilder Used for getting the positions info and creating instance of object
    * @param distinct If the select is select distinct
    * @param selectColumns List of columns after SELECT(col1, col2,col3,...)
    * @param whereCondition Condition after WHERE: (col1 = '' and col2 = '1')
    * @param groupBy Group by statement in SQL without GROUP by: (col1, col2)
    * @param having having clause
    * @param orderBy After Order By: (col1, col2)
    * @param forUpdate need to add "for update" to the statement
    */
    public String buildSelectStatement(Vector selectTables, Vector fromTables,
        ResultBuilder resultBuilder, boolean distinct, String selectColumns,
        String whereCondition, String groupBy, String having, String orderBy,
        boolean forUpdate, int[] fullTextIndexPositions,
        Vector fullTextConditions, boolean[] outerJoinTableFlags,
        JoinClause joinClause, boolean addDistinct)
        throws PersistenceException {
        // The FROM text comes from buildFromForSelect, which also receives forUpdate; the trailing
        // condition part is built in one of two ways depending on the outer join syntax setting.
        StringBuffer buffer = new StringBuffer(2048);
        buffer.append("SELECT ");
        if (distinct) {
            buffer.append("DISTINCT ");
        }
        buffer.append(selectColumns);
        buffer.append(" FROM ");

        buffer.append(buildFromForSelect(selectTables, fromTables,
            resultBuilder, forUpdate, fullTextIndexPositions,
            outerJoinTableFlags, null, joinClause,
            addDistinct));

        String condition = null;
        // With the SQL99 outer join setting on, no automatic navigation join conditions are passed
        // to buildConditionForSelect. Otherwise they are computed from the table lists and merged
        // into the condition.
        if (DBProperties.ENABLE_SQL99_OUTERJOIN_SYNTAX) {
            condition = buildConditionForSelect(whereCondition, groupBy,
                having, orderBy);
        } else {
            String joinConditions = getAutoNaviJoinCondition(selectTables,
                fromTables, fullTextIndexPositions, outerJoinTableFlags);
            condition = buildConditionForSelect(whereCondition, groupBy,
                having, orderBy, joinConditions);
        }
        // A null condition leaves the statement ending at the FROM clause.
        if (condition != null) {
            buffer.append(condition);
        }
        return buffer.toString();
    }

    /**
    * Builds the Sub SELECT Statement
    *
    * @param spec StatementSpec
    * @param forUpdate not used by this implementation
    * @param connection connection used to build the statement
    */
    public String buildSubSelectStatement(StatementSpec spec, boolean forUpdate,
        WTConnection connection) throws WTException {
        // forUpdate is dropped; the statement is built only from spec and connection.
        return buildSubSelectStatement(spec, connection);
    }

    /**
    * Builds the array mapping table table expression to be used in FROM clause
    *
    * @param aliases two parameter aliases for use in select: 0 - main mapping table, 1 - optional second "wide" table
    * @param mappings mapper objects that store values
    * @param start starting row position in mappings
    * @param count number of rows to use in mapping
    */
    public TableExpression[] buildArrayTableExpression(String[] aliases,
        List mappings, int start, int count, int idColumnPosition, int columnsSize,
        boolean dynamicColumns, boolean multiplePresent,
        boolean computeAggrLarge, int firstNonEmptyBucket, long bucketMapId)
        throws PersistenceException {

        // Each mapping entry is an Object[] of (value, text) pairs, two slots per pair; when
        // columnsSize is non-negative the last pair is not data and is discounted. A row of length
        // 8 has 4 pairs, 3 after the discount, and haveIdIndex holds when columnsSize is below 3.
        // Only the row at start is used to size every row.
        Object[] mappingRow  = (Object[]) mappings.get(start); //start of the index
        int lengthOfRow = mappingRow.length;
        int totalMappingPairs =  lengthOfRow / 2;
        if( columnsSize >= 0)
                totalMappingPairs--;  //discount the idIndex
        // With an id index, the last element of each row is an Integer index into mappings that
        // names the row whose data is used; the second-to-last element of that target row becomes
        // the start index column.
        boolean  haveIdIndex = columnsSize >= 0 && columnsSize < totalMappingPairs;
        int  columnsExtra = 0;
        int  columnsExtra1 = 0;
        int subTableCount = 1;
        if( multiplePresent)
           subTableCount = 2;
        Object[][] rows = null;
        ExternalTableExpression[] ret = new ExternalTableExpression[subTableCount];

        // Each output row holds the mapping id, row position and start index, then one value
        // column and one text column per pair, so 3 pairs give 9 columns. Dynamic columns add one
        // more pair. With multiplePresent the first table is fixed at 23 columns (3 plus 10 pairs)
        // and the second at 13 (3 plus 5 pairs).
        int columnsCommon = (totalMappingPairs*2) + 3;

        // Adjust columns sizes for dynamic columns when the dynamic mapping table
        // is built.
        if (dynamicColumns) {
                columnsExtra = 2;
        }

        if( multiplePresent) {
            columnsCommon = 23 ; // from 3 to 25 ie totals 23
            columnsExtra = 0;
            columnsExtra1 = 13; // rest 13..
        }

        // One row table for "extra" columns
        rows = new Object[count][];
        Object[][] rows1 = null;

        if( multiplePresent)
            rows1 = new Object[count][];

        // The same bucketMapId is written into the first column of every row in both tables.
        Long mappingId = new Long(bucketMapId);
        // The do-while runs until rowsDone equals count, so count must be at least 1; rows and
        // rows1 are sized by count.
        int rowsDone = 0, m = 3, n = 3;
        // For each row
        do {
            Object[] row = new Object[columnsCommon+columnsExtra];
            m = 3;

            row[0] = mappingId;

            // Use mapping id index to find actual mapping start.
            Object[] idMap = haveIdIndex ?
                (Object[]) mappings.get((Integer) ((Object[]) mappings.get(rowsDone+start))[lengthOfRow-1]) : (Object[]) mappings.get(rowsDone+start);
            // rowsDone is incremented before it is used, so the first row's position column is
            // start+1, and each row is stored at index rowsDone-1.
            rowsDone++;

            // Add position index to distinguish rows
            row[1] = new Integer(rowsDone+start);

            // Add start index of table1 data.

            row[2] = haveIdIndex?
                new Integer(idMap[idMap.length-2].toString()) : new Integer("0");

            // Copy the mappings from the mapping row.
            Object objValue = null;
            Object strValue = null;
            Object[] row1  = null;
            if( !multiplePresent)
            {
                // Without multiplePresent, pair i goes to columns 3+2i (value) and 4+2i (text).
                // Values must be BigDecimal and missing ones become 0; text is quoted by
                // toStringLiteral, or becomes a typed NULL when absent.
                for (int idMapIndex = 0; idMapIndex < totalMappingPairs; idMapIndex++) {

                    int pos = 2*idMapIndex;
                    if( dynamicColumns)
                    {
                            // In dynamic mode pair slots start one element later, at odd offsets
                            // 2i+1, because idMap[0] is taken alone as the first value with a NULL
                            // text.
                            pos++;
                        // The first pair takes idMap[0] without a text value.
                        if(idMapIndex == 0)
                        {
                             objValue = idMap[0];
                             strValue =  getNullExpression(java.lang.String.class);

                             // Strip text mapping.
                             row[(idMapIndex*2)+ m] = objValue;
                             row[(idMapIndex*2)+ m +1] = strValue;

                             // m grows by 2 once per row in the dynamic case, so the later pairs
                             // go one pair further to the right in the row than the pair index
                             // alone would place them.
                             m += 2;
                        }
                        // Now consider the rest of the pairs
                        if( pos < totalMappingPairs*2)
                        {
                             objValue = idMap[pos];
                             strValue = idMap[pos+1];
                        }
                        else {
                             objValue = null;
                             strValue =  null;
                        }
                    }
                    else {
                        if( pos < totalMappingPairs*2 - 1 )
                        {
                             objValue = idMap[pos];
                             strValue = idMap[pos+1];
                        }
                        else {
                             objValue = null;
                             strValue =  null;
                        }
                    }
                    // A null value means no value, so use 0.
                    row[(idMapIndex*2)+ m] = (BigDecimal) (idMapIndex < totalMappingPairs && objValue != null ?
                        objValue : new BigDecimal("0"));

                    // A null value means no value, so indicate no string value.
                    row[(idMapIndex*2)+ m +1] =
                    (strValue == null ? getNullExpression(java.lang.String.class): toStringLiteral(strValue));
                }
            }
            else {
                for (int idMapIndex = 0; idMapIndex < 10; idMapIndex++ ) // first 10 pairs go into the first table
                {
                        // With multiplePresent, the first table always holds pairs 0 to 9, read
                        // with the same dynamic offset rule as above.
                        int pos = 2*idMapIndex;
                        if( dynamicColumns)
                        {
                            pos++;
                            // The first pair takes idMap[0] without a text value.
                            if( idMapIndex == 0) {
                              objValue = idMap[0];
                              strValue =  null;
                            } else {

                              objValue = idMap[pos];
                              strValue = idMap[pos+1];

                            }
                        }
                        else {
                              objValue = idMap[pos];
                              strValue = idMap[pos+1];
                        }
                        // A null value means no value, so use 0.
                        row[(idMapIndex*2)+ m] = (BigDecimal) (objValue != null ?
                        objValue : new BigDecimal("0"));
                        // A null value means no value, so indicate no string value.
                        row[(idMapIndex*2)+ m +1] = (strValue == null ?
                        getNullExpression(java.lang.String.class) : toStringLiteral(strValue));
                }
                // Remaining pairs go into the second table, five per bucket
                for( int idx = 0 ; idx <= firstNonEmptyBucket ; idx++)
                {

                    // Each second-table row holds the mapping id, row position and bucket index
                    // idx, then five pairs. Bucket idx covers pairs 10+5*idx to 14+5*idx, so
                    // bucket 1, slot 0 reads pair 15 at element 30 (31 in dynamic mode). Pairs
                    // past the data area become 0 and NULL.
                    row1 = new Object[columnsExtra1];
                    row1[0] = mappingId;
                    row1[1] = new Integer(rowsDone+start);
                    row1[2] = new Integer(idx);
                    for( int j1 = 0 ; j1 < 5 ; j1++)
                    {
                      int pos = ((10+(idx*5))+j1)*2;
                      if( dynamicColumns)
                      {
                         pos++;

                        if( pos < totalMappingPairs*2 ) {
                             objValue = idMap[pos];
                             strValue = idMap[pos+1];
                        } else {
                             objValue = null;
                             strValue =  null;
                        }
                      }
                      else {
                             if( pos < totalMappingPairs*2 -1 ) {
                                    objValue = idMap[pos];
                                    strValue = idMap[pos+1];
                                } else {
                                    objValue = null;
                                    strValue =  null;
                             }
                      }
                      row1[j1*2+ n] = (BigDecimal) ( objValue != null ?
                        objValue : new BigDecimal("0"));
                      // A null value means no value, so indicate no string value.
                      row1[j1*2+ n +1] = (strValue == null ?
                        getNullExpression(java.lang.String.class) : toStringLiteral(strValue));
                    }
                    rows1[rowsDone - 1] = row1;
                }

            }

            // Add the filled mapping row to the result
            rows[rowsDone - 1] = row;
        } while (rowsDone != count);


        // Generate mapping table expression
        StringBuffer tableExpression = new StringBuffer(2048);
        // Renders ( SELECT <aliases[0]> UNION SELECT v, ... UNION SELECT ... ). The alias text
        // forms the first branch, so it must supply as many columns as each data row. UNION
        // removes duplicate rows; the distinct position column keeps data rows apart.
        tableExpression.append(" ( SELECT ").append(aliases[0]).append(" UNION ");
        for (int i = 0; i < count; i++) {
            Object[] r = rows[i];
            tableExpression.append("SELECT ");
            for (int k = 0; k < columnsCommon+columnsExtra; k++) {
                tableExpression.append(r[k]);
                if (k < (columnsCommon+columnsExtra) - 1) {
                    tableExpression.append(", ");
                }
            }
            if (i < count - 1) {
                tableExpression.append(" UNION ");
            }
        }
        tableExpression.append(" )");
        StringBuffer tableExpression1 = null ;

         if( multiplePresent)
         {
           tableExpression1 = new StringBuffer(2048);
           // subtable2 starts here....
           // Generate mapping mapping table second part of the columns and values
           tableExpression1.append(" ( SELECT ").append(aliases[1]).append(" UNION ");
           for (int i = 0; i < count; i++) {
             Object[] r = rows1[i];
             tableExpression1.append(" SELECT ");
             for (int k = 0; k <  columnsExtra1; k++) {
                tableExpression1.append(r[k]);
                if (k < (columnsExtra1) - 1) {
                    tableExpression1.append(", ");
                }
             }
             if (i < count - 1) {
                tableExpression1.append(" UNION ");
             }
           }

           tableExpression1.append(" )");
        }// end of second sub table

        // The result holds one expression, or two when multiplePresent is set.
        ret[0] = new ExternalTableExpression(tableExpression.toString());
        if( multiplePresent)
             ret[1] = new ExternalTableExpression(tableExpression1.toString());

        return  ret;
    }

    /**
    * Builds the array mapping table table expression to be used in FROM clause
    *
    * @param alias alias for use in select
    * @param type type of objects in mapping table
    * @param columnName column name of the object id or value to use in mapping to the ArrayTableExpression
    * @param mappingTableName values for the constant union expression used when no type table name is found
    * @param paramIndex parameter index for array mapping table.
    */
    public String buildArrayTableExpression(String alias, Class type,
        String columnName, Object mappingTableName, int paramIndex) {
        // Selects columnName from the temp table named # plus the type's ObjectName, filtered to
        // paramIndex when it is positive and followed by the alias, e.g. (SELECT col FROM #name
        // WHERE paramIndex = 2) a. If type is null or the lookup fails (logged as a warning), the
        // rows come from buildConstantUnionTableExpression instead.
        String sql = null;
        String name = null;
        if (type != null) {
            try {
                name = WTIntrospector.getClassInfo(type).getValue(
                    "ObjectName").toString();
            } catch(WTException e) {
                LOGGER.warn("buildArrayTableExpression() " +
                    "exception looking up type: type=" + type, e);
            }
        }
        if (name == null) {
            sql = buildConstantUnionTableExpression(alias, columnName,
                mappingTableName, null);
        } else {
            StringBuffer sb = new StringBuffer(256);
            sb.append('(').append("SELECT ");
            sb.append(columnName).append(" FROM ");
            sb.append(SQLServerDMLGenerator.TEMP_TABLE_PREFIX).append(name);
            if (paramIndex > 0) {
                sb.append(" WHERE ");
                sb.append("paramIndex");
                sb.append(" = ").append(paramIndex);
            }
            sb.append(')');
            if (alias != null) {
                sb.append(' ').append(alias);
            }
            sql = sb.toString();
        }
        return sql;
    }

    /**
     * Get ns table expression for null in a Select Statement.
     *
     * @param type Type of the column for which the null expression is needed.
     *
     * @return NULL expression for null value.
     */
    public String getNullExpression(int type) {
        // Only BLOB, VARCHAR and -767 get typed casts; every other code returns plain NULL.
        String ret = "NULL";
        if (type == java.sql.Types.BLOB) {
            ret = NULL_BLOB;
        } else if (type == java.sql.Types.VARCHAR || type == -767) {
            ret = NULL_VARCHAR;
        }
        return ret;
    }

    /**
    * Get ns table expression for null in a Select Statement.
    *
    * @param cl Java type of the column for which the null expression is needed.
    *
    * @return NULL expression for null value.
    */
    public String getNullExpression(Class cl) {
        String ret = "NULL";
        // Dates get the datetime cast, numbers a CONVERT to the SQL type the datastore maps the
        // class to, and any other class, String included, plain NULL. The mapping rows above use
        // this for absent text.
        if (Date.class.isAssignableFrom(cl)) {
            ret = NULL_DATE;
        } else if (Number.class.isAssignableFrom(cl)) {
            int type = DATASTORE.getType(cl);
            StringBuilder buffer = new StringBuilder();
            buffer.append("CONVERT(");
            buffer.append(DATASTORE.getSQLTypeString(type, 0));
            buffer.append(",NULL)");
            ret = buffer.toString();
        }
        return ret;
    }

    /**
    * Build Empty select statement for empty aggregate computation.
    *
    * @param rb resultBuilder holding aggregate aliases.
    *
    * @return select statement with null for each ColumnExpression.
    */
    public String buildEmptyAggregateSelectStatement(ResultBuilder rb)
        throws wt.util.WTException {
        // There is no FROM clause, so the statement yields one row built from the result builder's
        // select list.
        return "SELECT "+rb.buildEmptyAggregateSelect();
    }

    /**
    * Appends the row update lock hint to the table name.
    */
    public void buildTableNameForUpdate(StringBuffer buffer) {
        // Closes the hint list that FOR_UPDATE leaves open.
        buffer.append(FOR_UPDATE).append(')');
    }

    /**
    * Returns the SQL text of a set operator, using EXCEPT for MINUS.
    */
    public String getSetOperatorString(SetOperator setOperator) {
        // Operators are compared by their text, so any operator printing as MINUS maps to EXCEPT;
        // the others are used as they print.
        if (setOperator.toString().equals(
            wt.query.SetOperator.MINUS.toString())) {
            return EXCEPT;
        }
        return setOperator.toString();
    }

    /**
    * Get Lock sql for select PrimaryVersion information.
    */
    public String buildLockSQL(String tableName, String primaryKey, boolean nowait) {
        // Produces SELECT pk FROM t WITH (ROWLOCK, UPDLOCK ) WHERE pk=?, or the same with , NOWAIT
        // inside the hint list, depending on the flag. The statement expects one bind value for
        // the key.
        StringBuffer buffer = new StringBuffer(2048);
        buffer.append("SELECT ").append(primaryKey).append(" FROM ");
        buffer.append(tableName);
        buffer.append(FOR_UPDATE);
        if (!nowait) {
            buffer.append(',').append(" NOWAIT").append(')');
        } else {
            buffer.append(')');
        }
        buffer.append(" WHERE ").append(primaryKey).append("=?");
        return buffer.toString();
    }

    /**
     * Takes an update table lock with a single SELECT. When the LOCK_TIMEOUT statements are added,
     * timeout 0 makes a blocked lock request fail at once, and -1 afterwards restores unlimited
     * waiting for the session. The statements are returned as one text separated by semicolons.
     */
    public String buildTableLockSQL(String tableName, String tableClause,
        boolean nowait) {
        StringBuffer buffer = new StringBuffer(2048);
        if (!nowait) {
            buffer.append("SET LOCK_TIMEOUT 0; ");
        }
        buffer.append("SELECT ").append(tableClause).append(" FROM ");
        buffer.append(tableName);
        buffer.append(TABLE_LOCK);
        buffer.append(')');
        if (!nowait) {
            buffer.append("; SET LOCK_TIMEOUT -1");
        }
        return buffer.toString();
    }

    /**
     * Builds CASE e WHEN a1 THEN r1 ... [ELSE d] END from DECODE(e, a1, r1, ..., d).
     * DECODE(x,1,'a',2,'b','z') has six arguments: pairs at indexes 1-2 and 3-4, then count is 1
     * and index 5 becomes the ELSE. Parameter lists are passed as null, so no bind parameters are
     * collected here.
     */
    private String getTSqlDecodeExpression(Vector cargs, boolean bindSupport, boolean emitParameterTypes) throws WTException {
        int largs = cargs.size();

        StringBuffer buffer = new StringBuffer(2048);
        buffer.append("CASE");

        if (largs > 2) {
            buffer.append(' ');
            buffer.append(getArgumentExpression(cargs, 0, bindSupport, true, null, null, emitParameterTypes));
            buffer.append(' ');
            int i = 1;
            int count = largs - 1;
            // i is advanced once inside the body to move from WHEN to THEN, and once by the loop
            // to reach the next pair, while count drops by two per pair.
            for (; count >= 2; count -= 2, i++) {
                buffer.append("WHEN");
                buffer.append(' ');
                buffer.append(getArgumentExpression(cargs, i++, bindSupport, true, null, null, emitParameterTypes));
                buffer.append(' ');
                buffer.append("THEN");
                buffer.append(' ');
                buffer.append(getArgumentExpression(cargs, i, bindSupport, true, null, null, emitParameterTypes));
                buffer.append(' ');
            }
            // a remaining odd argument is the default value
            if (count == 1) {
                buffer.append("ELSE");
                buffer.append(' ');
                buffer.append(getArgumentExpression(cargs, i, bindSupport, true, null, null, emitParameterTypes));
                buffer.append(' ');
            }
            buffer.append("END");
            buffer.append(' ');
        }
        return buffer.toString();
    }

    /**
     * Returns the next smaller unit, used to add half a unit before truncating: DD gives HH, HH
     * gives MI, MI gives SS, and any other style gives null.
     */
    private String getDateRoundFormat(String style) {
        String ret = null;
        if (style.equalsIgnoreCase(GET_DAY_STYLE_EXPRESSION.toString())) {
            ret = GET_HOUR_STYLE_EXPRESSION.toString();
        } else
        if (style.equalsIgnoreCase(GET_HOUR_STYLE_EXPRESSION.toString())) {
            ret = GET_MINUTE_STYLE_EXPRESSION.toString();
        } else
        if (style.equalsIgnoreCase(GET_MINUTE_STYLE_EXPRESSION.toString())) {
            ret = GET_SECOND_STYLE_EXPRESSION.toString();
        }
        return ret;
    }

    /**
     * Wraps the text in single quotes and doubles embedded ones, so it's becomes 'it''s'.
     */
    private static String toStringLiteral(Object value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Half of one unit, counted in the next smaller unit: 12 hours for a day, otherwise 30
     * (minutes for an hour, seconds for a minute).
     */
    private String getDateRoundOffset(String style) {
        String ret = null;
        if (style.equalsIgnoreCase(GET_DAY_STYLE_EXPRESSION.toString())) {
            ret = "12";
        } else {
            ret = "30";
        }
        return ret;
    }
}
