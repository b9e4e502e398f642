/*
 * Produces PostgreSQL SQL text for the persistence layer by overriding the standard generator. It
 * covers SELECT assembly, array-backed table expressions built on unnest, typed NULL literals,
 * EXCEPT in place of MINUS, constant conversion, and rewriting portable function names into
 * PostgreSQL forms. getFunctionExpression is the hub: each special case builds a new argument
 * vector and re-enters the inherited getFunctionExpression or getInfixExpression overloads. Any
 * case still unresolved goes to super after non-numeric constants at the positions in
 * ARGUMENT_CONVERSION_MAP are parsed to doubles and binding is switched off.
 * isFunctionExpressionBindSupported reads the same map and the same COALESCE/NVL names, so it
 * agrees with the generator about which calls cannot be bound. The static maps are filled once in
 * the static initializer and are only read after that.
 */
package wt.pds.postgreSQL;

import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import wt.fc.EnumeratedType;
import wt.introspection.WTIntrospector;
import wt.pds.ResultBuilder;
import wt.pds.StandardDMLGenerator;
import wt.pom.DBProperties;
import wt.pom.PersistenceException;
import wt.query.ColumnExpression;
import wt.query.ConstantExpression;
import wt.query.JoinClause;
import wt.query.RelationalExpression;
import wt.query.SQLFunction;
import wt.query.SetOperator;
import wt.query.TableExpression;
import wt.util.WTException;

public class PostgreSQLDMLGenerator extends StandardDMLGenerator {
    /**
     * Typed NULL literals returned by getNullExpression, so the NULL carries a PostgreSQL type
     * instead of being an untyped NULL.
     */
    private static final String NULL_BLOB = "NULL::bytea";
    private static final String NULL_NUMBER = "NULL::bigint";
    private static final String NULL_TIMESTAMP = "NULL::timestamp";
    /**
     * Format constant that TO_CHAR receives as its second argument when its first argument is a
     * date. It is appended when TO_CHAR has one argument and substituted for the exact format "dd
     * mm yyyy hh24:mi:ss" when it has two.
     */
    private static final ConstantExpression TIMESTAMP_FORMAT_EXPRESSION = new ConstantExpression(
            SQLFunction.TIMESTAMP_SQL_FORMAT, false);
    /**
     * Maps the TRUNC format codes to date_trunc field names, for example "MM" to "month". A code
     * that is not a key is passed through unchanged as the format constant.
     */
    private static final HashMap<String, String> DATE_TRUNC_FORMAT_MAP = new HashMap<String, String>();
    /**
     * Maps GET_* function names to the part-name constant inserted as the first argument of the
     * generated call.
     */
    private static final HashMap<String, ConstantExpression> DATE_PART_FORMAT_MAP = new HashMap<String, ConstantExpression>();

    /**
     * Maps a function name to the argument positions whose non-numeric constants are parsed as
     * doubles: position 0 for ABS and position 1 for SUBTRACT. Both the bind check and the
     * fallback in getFunctionExpression read it.
     */
    private static final HashMap<String, int[]> ARGUMENT_CONVERSION_MAP = new HashMap<String, int[]>();
    private static final ConstantExpression GET_SECOND_STYLE_EXPRESSION = new ConstantExpression("second");
    private static final ConstantExpression GET_MINUTE_STYLE_EXPRESSION = new ConstantExpression("minute");
    private static final ConstantExpression GET_HOUR_STYLE_EXPRESSION = new ConstantExpression("hour");
    private static final ConstantExpression GET_DAY_STYLE_EXPRESSION = new ConstantExpression("day");
    private static final ConstantExpression GET_MONTH_STYLE_EXPRESSION = new ConstantExpression("month");
    private static final ConstantExpression GET_YEAR_STYLE_EXPRESSION = new ConstantExpression("year");
    /**
     * Quoted run of 9s used as the TO_NUMBER/TO_CHAR format when the argument is not a constant,
     * so its length is unknown.
     */
    private static final String DEFAULT_TO_NUMBER_FORMAT = "'9999999999999999999999999999999999'";
    /**
     * Opening of the epoch extraction, which turns a timestamp difference into seconds. The
     * closing parenthesis is appended after the subtraction is written.
     */
    private static final String EXTRACT = "extract('epoch' from ";
    private static final Long SECONDS_PER_HOUR = new Long(3600);
    /**
     * Derived as 3600 * 24 = 86400 seconds.
     */
    private static final Long SECONDS_PER_DAY = new Long(SECONDS_PER_HOUR.longValue() * 24);
    /**
     * Cast type names matched by position to ROUND's two arguments and SUB_STRING's three, and
     * handed to the inherited overload that takes cast types. The first SUB_STRING entry is null.
     */
    private static final String[] ROUND_CAST_TYPES = { "numeric", "int" };
    private static final String[] SUB_STRING_CAST_TYPES = { null, "int", "int" };
    private static final String TRUNCATE_DATE_FUNCTION_NAME = "date_trunc";
    /**
     * Prefix that gets the argument count appended, so IN_STRING with 4 arguments becomes
     * WTInString4.
     */
    private static final String WT_IN_STRING_FUNCTION_NAME = "WTInString";

    static {
        DATE_TRUNC_FORMAT_MAP.put("MI", "minute");
        DATE_TRUNC_FORMAT_MAP.put("HH24", "hour");
        DATE_TRUNC_FORMAT_MAP.put("DD", "day");
        DATE_TRUNC_FORMAT_MAP.put("MM", "month");
        DATE_TRUNC_FORMAT_MAP.put("YYYY", "year");
        // Each shared part-name constant has binding turned off before it goes into
        // DATE_PART_FORMAT_MAP, so the part name is written into the SQL text rather than sent as
        // a parameter.
        GET_SECOND_STYLE_EXPRESSION.setUseBind(false);
        GET_MINUTE_STYLE_EXPRESSION.setUseBind(false);
        GET_HOUR_STYLE_EXPRESSION.setUseBind(false);
        GET_DAY_STYLE_EXPRESSION.setUseBind(false);
        GET_MONTH_STYLE_EXPRESSION.setUseBind(false);
        GET_YEAR_STYLE_EXPRESSION.setUseBind(false);
        DATE_PART_FORMAT_MAP.put("GET_SECONDS", GET_SECOND_STYLE_EXPRESSION);
        DATE_PART_FORMAT_MAP.put("GET_MINUTES", GET_MINUTE_STYLE_EXPRESSION);
        DATE_PART_FORMAT_MAP.put("GET_HOURS", GET_HOUR_STYLE_EXPRESSION);
        DATE_PART_FORMAT_MAP.put("GET_DAY", GET_DAY_STYLE_EXPRESSION);
        DATE_PART_FORMAT_MAP.put("GET_MONTH", GET_MONTH_STYLE_EXPRESSION);
        DATE_PART_FORMAT_MAP.put("GET_YEAR", GET_YEAR_STYLE_EXPRESSION);
        ARGUMENT_CONVERSION_MAP.put("ABS", new int[] { 0 });
        ARGUMENT_CONVERSION_MAP.put("SUBTRACT", new int[] { 1 });
    }

    /**
     * Assembles SELECT [DISTINCT] list FROM ... followed by the condition text and an optional FOR
     * UPDATE. The FROM part comes from buildFromForSelect, and the condition part carries WHERE,
     * GROUP BY, ORDER BY and HAVING.
     */
    @Override
    public String buildSelectStatement(Vector selectExpressions, Vector fromExpressions,
                                       ResultBuilder resultBuilder, boolean useTableAliases,
                                       String selectList, String whereCondition, String groupByCondition,
                                       String orderByCondition, String havingCondition, boolean isForUpdate,
                                       int[] lookAhead, Vector joinConditions, boolean[] joinAnnotations,
                                       JoinClause joinClause, boolean useSQL99Syntax)
            throws PersistenceException {
        StringBuilder sql = new StringBuilder(2048);
        sql.append("SELECT ");
        if (useTableAliases) {
            // The callers pass the statement's distinct flag (QuerySpec.isDistinct) in this place.
            sql.append("DISTINCT ");
        }
        sql.append(selectList);
        sql.append(" FROM ");
        sql.append(buildFromForSelect(selectExpressions, fromExpressions, resultBuilder, isForUpdate,
                lookAhead, joinAnnotations, null, joinClause, useSQL99Syntax));
        String condition;
        if (DBProperties.ENABLE_SQL99_OUTERJOIN_SYNTAX) {
            // WHERE clause does not include joins, just selection conditions
            condition = buildConditionForSelect(whereCondition, groupByCondition, orderByCondition,
                                                havingCondition);
        } else {
            // Without SQL99 outer-join syntax the join conditions come from
            // getAutoNaviJoinCondition and are merged into the condition text alongside the
            // selection conditions.
            condition = buildConditionForSelect(whereCondition, groupByCondition, orderByCondition,
                                                havingCondition, getAutoNaviJoinCondition(selectExpressions,
                                                                                          fromExpressions,
                                                                                          lookAhead,
                                                                                          joinAnnotations));
        }
        // A null or empty condition adds nothing, leaving a bare SELECT ... FROM.
        if (condition != null && condition.length() > 0) {
            sql.append(condition);
        }
        // FOR UPDATE is appended after the whole condition text, so it follows any ORDER BY that
        // the condition contains.
        if (isForUpdate) {
            sql.append(" FOR UPDATE");
        }
        return sql.toString();
    }

    @Override
    public TableExpression[] buildArrayTableExpression(String[] names, List valueList,
                                                       int chunkSize, int arrayLength,
                                                       int minimalQuerySize, int parameterSize,
                                                       boolean columnsAreUnique, boolean useTableAliases,
                                                       boolean useBulkOnly, int numberOfColumns,
                                                       long numberOfValues)
            throws PersistenceException {
        // names[0] is always used and names[1] only when useTableAliases is set, so callers that
        // set useTableAliases must pass at least two names. useBulkOnly is not forwarded.
        return buildPageTableExpression(names[0], useTableAliases ? names[1] : null, valueList,
                                        chunkSize, arrayLength, minimalQuerySize, parameterSize,
                                        columnsAreUnique, useTableAliases, numberOfColumns,
                                        numberOfValues);
    }

    /**
     * Returns a subquery that turns one bound array parameter into rows, or a constant union when
     * the element type is unknown. For a composite type T with columns "a, b" and alias x, the
     * result is "(SELECT (wtot).a,(wtot).b FROM (SELECT unnest(ARRAY[?]::T[]) as wtot) as wtte)
     * x". For a simple base type with column "id" it is "(SELECT id FROM (SELECT
     * unnest(ARRAY[?]::T[]) as id) as wtte)".
     */
    @Override
    public String buildArrayTableExpression(String alias, Class type, String columnNames, Object value,
                                            int parameterOrdinal) {
        String baseType = null;
        boolean isSimpleBaseType = false;

        if (type != null) {
            try {
                PostgreSQLArrayStatementParameter.ElementTypeInfo elementTypeInfo =
                    PostgreSQLArrayStatementParameter.getElementType(WTIntrospector.getClassInfo(type));
                baseType = elementTypeInfo.name;
                isSimpleBaseType = elementTypeInfo.baseType;
            } catch (WTException e) {
                // A failed lookup is logged and leaves baseType null, which selects the
                // constant-union branch below.
                LOGGER.warn("buildArrayTableExpression() exception looking up type: type=" + type, e);
            }
        }
        if (baseType != null) {
            StringBuilder sql = new StringBuilder(256);
            // A simple element is aliased by the column name itself so the outer select can name
            // it directly. A composite element is aliased wtot and each field is read as
            // (wtot).field.
            String uniqueTableAlias = isSimpleBaseType ? columnNames : "wtot";
            String uniqueTableExpression = isSimpleBaseType ?
                                           "" : "(" + uniqueTableAlias + ").";
            sql.append('(').append("SELECT ");
            String[] columnNameList = columnNames.split(Character.toString(','));
            // Each trimmed column name is written with a comma placed only between names. The
            // break on the last index ends the loop.
            for (int i = 0; true; i++) {
                sql.append(uniqueTableExpression).append(columnNameList[i].trim());
                if (i == (columnNameList.length - 1)) {
                    break;
                } else {
                    sql.append(',');
                }
            }
            sql.append(" FROM ").append('(').append("SELECT ");
            // use the unnest function to explode the array into the rows of a table expression
            sql.append("unnest(ARRAY[?]::").append(baseType)
               .append("[]) as ").append(uniqueTableAlias).append(") as wtte)");
            // Without an alias the subquery is returned unnamed.
            if (alias != null) {
                sql.append(' ').append(alias);
            }
            return sql.toString();
        } else {
            // use a constant union table expression to explode the array
            return buildConstantUnionTableExpression(alias, columnNames, value, null);
        }
    }

    /**
     * Always builds the page select list and builds the bulk list only when useTableAliases is
     * set. The result therefore has one element, or two with the bulk list at index 1.
     */
    @Override
    public String[] buildArrayTableSelectList(int offset, int numberOfRows, boolean columnsAreUnique,
                                              boolean useTableAliases, boolean useBulkOnly,
                                              int numberOfColumns)
            throws PersistenceException {
        StringBuilder pageSelect = new StringBuilder(128);
        StringBuilder bulkSelect = null;
        if (useTableAliases) {
            bulkSelect = new StringBuilder(128);
        }
        buildPageSelectList(offset, numberOfRows, columnsAreUnique, useTableAliases, false, pageSelect,
                            bulkSelect);
        String[] selectLists = new String[useTableAliases ? 2 : 1];
        selectLists[0] = pageSelect.toString();
        if (useTableAliases) {
            selectLists[1] = bulkSelect.toString();
        }
        return selectLists;
    }

    @Override
    public String getNullExpression(int sqlType) {
        String nullExpression = "NULL";
        // Only BIGINT and BIT map to a bigint NULL and only BLOB maps to a bytea NULL. Any other
        // type, for example Types.VARCHAR, yields a plain "NULL".
        switch (sqlType) {
        case Types.BIGINT:
        case Types.BIT:
            nullExpression = NULL_NUMBER;
            break;
        case Types.BLOB:
            nullExpression = NULL_BLOB;
            break;
        }
        return nullExpression;
    }

    @Override
    public String getNullExpression(Class javaType) {
        String nullExpression = "NULL";
        // Any Number or Boolean subclass gets a bigint NULL and any java.util.Date subclass,
        // including java.sql.Timestamp, gets a timestamp NULL. Every other class gets a plain
        // NULL.
        if (Number.class.isAssignableFrom(javaType) || Boolean.class.isAssignableFrom(javaType)) {
            nullExpression = NULL_NUMBER;
        } else if (Date.class.isAssignableFrom(javaType)) {
            nullExpression = NULL_TIMESTAMP;
        }
        return nullExpression;
    }

    /**
     * Returns the representation of the specified set operator.
     * MINUS is mapped to EXCEPT.
     *
     * @param operator Identifies the set operator to return as a String.
     * @return A String representation of the specified set operator.
     */
    @Override
    public String getSetOperatorString(SetOperator operator) {
        // Operators are compared by their string form. Only MINUS is replaced, and its replacement
        // carries surrounding spaces.
        if (operator.toString().equals(SetOperator.MINUS.toString())) {
            return " EXCEPT ";
        } else {
            return operator.toString();
        }
    }

    /**
     * This method converts the rhs value expression based on the type of the lhs value expression.
     **/
    @Override
    public ConstantExpression convertConstantExpression(RelationalExpression lhsExp, Class lhsJavaType)
            throws WTException {
        // A null return means no conversion applies, including when the argument is not a
        // ConstantExpression or lhsJavaType is null. The argument named lhsExp is the constant
        // being converted.
        ConstantExpression convertedExpression = null;
        if (lhsExp instanceof ConstantExpression) {
            ConstantExpression rhsExp = (ConstantExpression) lhsExp;
            if (lhsJavaType != null) {
                if (Number.class.isAssignableFrom(lhsJavaType) && // lhs is Number but rhs is not Number
                        !Number.class.isAssignableFrom(rhsExp.getJavaType())) {
                    // A numeric left side with a non-numeric constant parses the constant's text
                    // as a double, for example "42" to 42.0. Text that is not a number makes
                    // parseDouble throw NumberFormatException, which propagates to the caller.
                    convertedExpression = new ConstantExpression(Double.valueOf(Double
                                                                                        .parseDouble(rhsExp
                                                                                                             .getValue()
                                                                                                             .toString())));
                } else if ((lhsJavaType.equals(Boolean.class) ||
                        lhsJavaType.equals(boolean.class)) &&
                                String.class.equals(rhsExp.getJavaType())) {
                    // A Boolean or boolean left side with a String constant parses the text as a
                    // short, for example "1" to 1. Non-numeric text throws NumberFormatException.
                    convertedExpression =
                            new ConstantExpression(Short.valueOf(Short.parseShort(rhsExp.getValue().toString())));
                }
            }
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("convertConstantExpression(): expression=" + lhsExp + " type=" + lhsJavaType +
                                " converted=" + convertedExpression);
        }
        return convertedExpression;
    }

    @Override
    public boolean isFunctionExpressionBindSupported(String functionName, Vector arguments)
            throws WTException {
        // XML_VALUE is never bound, and neither are COALESCE, NULL_VALUE and NVL. This matches the
        // COALESCE branch of getFunctionExpression, which passes false for useBind.
        if (functionName.equals("XML_VALUE")) {
            return false;
        }
        boolean bindSupported = !(functionName.equals("COALESCE") ||
                functionName.equals("NULL_VALUE") ||
                functionName.equals("NVL"));
        if (bindSupported) {
            // non-numeric constants of these arguments are converted to numbers and cannot be bound
            int[] argumentsConverted = ARGUMENT_CONVERSION_MAP.get(functionName);
            if (argumentsConverted != null && arguments != null) {
                int numberOfArguments = arguments.size();
                for (int i = 0; i < argumentsConverted.length; i++) {
                    // A listed position beyond the argument count stops the scan. For example,
                    // SUBTRACT with one argument hits index 1 >= 1 and stays bindable.
                    if (argumentsConverted[i] >= numberOfArguments) {
                        break;
                    }
                    Object argument = arguments.get(argumentsConverted[i]);
                    if (argument instanceof ConstantExpression &&
                            !Number.class.isAssignableFrom(((ConstantExpression) argument).getJavaType())) {
                        bindSupported = false;
                        break;
                    }
                }
            }
        }
        return bindSupported;
    }

    @Override
    public boolean isNoArgumentFunctionParanthesesRequired() throws WTException {
        return true;
    }

    @Override
    public String getFunctionExpression(String functionName, Vector arguments, boolean useBind,
                                        Vector bindValues, Vector argumentTypes, boolean treatBlobAsText,
                                        boolean objectSupport)
            throws WTException {
        String functionExpression = null;
        // Null arguments count as zero, so every branch that checks the count is skipped and the
        // call falls through toward super.
        int numberOfArguments = (arguments == null) ? 0 : arguments.size();
        // DECODE is rewritten as a CASE expression by getDecodeExpression.
        if (functionName.equals("DECODE")) {
            functionExpression =
                    getDecodeExpression(arguments, useBind, treatBlobAsText);
        } else if (functionName.equals("TRUNC") && numberOfArguments == 2) {
            ColumnExpression dateExpression = (ColumnExpression) arguments.get(0);
            ColumnExpression format = (ColumnExpression) arguments.get(1);
            Class javaType =
                    dateExpression.getJavaType();
            if (Date.class.isAssignableFrom(javaType) && format instanceof ConstantExpression) {
                String formatString = ((ConstantExpression) format).getValue().toString();
                String newFormatString = DATE_TRUNC_FORMAT_MAP.get(formatString);
                if (newFormatString != null) {
                    format = new ConstantExpression(newFormatString);
                }
                Vector newArguments = new Vector();
                newArguments.add(format);
                newArguments.add(dateExpression);
                functionExpression = getFunctionExpression(TRUNCATE_DATE_FUNCTION_NAME, newArguments,
                                                           useBind, false, bindValues, argumentTypes,
                                                           treatBlobAsText);
            }
        } else if (functionName.equals("TO_CHAR") && numberOfArguments > 0) {
            validateArguments(arguments);
            ColumnExpression columnExpression = (ColumnExpression) arguments.get(0);
            Class javaType =
                    (columnExpression == null) ? null : columnExpression.getJavaType();
            if (javaType != null) {
                if (Date.class.isAssignableFrom(javaType)) {
                    if (numberOfArguments == 1) {
                        Vector newArguments = (Vector) arguments.clone();
                        newArguments.add(TIMESTAMP_FORMAT_EXPRESSION);
                        functionExpression = getFunctionExpression(getSQLFunctionName(functionName, false),
                                                                   newArguments, useBind, false, bindValues,
                                                                   argumentTypes, treatBlobAsText);
                    } else if (numberOfArguments == 2) {
                        Object formatExpression = arguments.elementAt(1);
                        if (formatExpression instanceof ConstantExpression &&
                                ((ConstantExpression) formatExpression).getValue().equals("dd mm yyyy hh24:mi:ss")) {
                            Vector newArguments = (Vector) arguments.clone();
                            newArguments.setElementAt(TIMESTAMP_FORMAT_EXPRESSION, 1);
                            functionExpression = getFunctionExpression(getSQLFunctionName(functionName, false),
                                                                       newArguments, useBind, false,
                                                                       bindValues, argumentTypes,
                                                                       treatBlobAsText);
                        }
                    }
                } else if (Number.class.isAssignableFrom(javaType) && numberOfArguments == 1) {
                    Vector newArguments = (Vector) arguments.clone();
                    // The format length follows the constant's text, for example a constant 12345
                    // gives '99999'. A non-constant argument gets the default format.
                    newArguments.add(getNumberFormat((ColumnExpression) arguments.get(0)));
                    functionExpression = getFunctionExpression(getSQLFunctionName(functionName, false),
                                                               newArguments, useBind, false, bindValues,
                                                               argumentTypes, treatBlobAsText);
                } else if (String.class.isAssignableFrom(javaType) && numberOfArguments == 1) {
                    Object columnArgument = arguments.get(0);
                    functionExpression =
                            ((ColumnExpression) columnArgument).getExpression(useBind, bindValues,
                                                                              argumentTypes, treatBlobAsText);
                }
            }
        } else if (functionName.equals("TO_NUMBER") && numberOfArguments == 1) {
            validateArguments(arguments);
            Vector newArguments = (Vector) arguments.clone();
            // TO_NUMBER always gains a second format argument computed by getNumberFormat in the
            // same way.
            newArguments.add(getNumberFormat((ColumnExpression) arguments.get(0)));
            functionExpression = getFunctionExpression(getSQLFunctionName(functionName, false),
                                                       newArguments, useBind, false, bindValues,
                                                       argumentTypes, treatBlobAsText);
        } else if (functionName.equals("TO_DATE") && numberOfArguments == 1) {
            validateArguments(arguments);
            // A non-column argument, or one whose type is not a date, leaves the result null and
            // falls through to super.
            Object argument = arguments.get(0);
            if (argument instanceof ColumnExpression &&
                    Date.class.isAssignableFrom(((ColumnExpression) argument).getJavaType())) {
                functionExpression =
                        ((ColumnExpression) argument).getExpression(useBind, bindValues, argumentTypes,
                                                                    treatBlobAsText);
            }
            // Generate the column expression directly for to date if type of argument is date.
        } else if ((functionName.equals("COALESCE") || functionName.equals("NULL_VALUE") ||
                functionName.equals("NVL")) && numberOfArguments > 1) {
            // when the first argument is a string or enumerated type,
            // the other constants are generated as plain text strings
            ColumnExpression firstExpression = (ColumnExpression) arguments.get(0);
            Class firstJavaType
                    = (firstExpression == null) ? null : firstExpression.getJavaType();
            Vector newArguments = (Vector) arguments.clone();
            if (firstJavaType != null &&
                    (firstJavaType.equals(String.class) || EnumeratedType.class.isAssignableFrom(firstJavaType))) {
                for (int i = 1; i < numberOfArguments; i++) {
                    ColumnExpression columnExpression = (ColumnExpression) arguments.get(i);
                    Class javaType
                            = (columnExpression == null) ? null : columnExpression.getJavaType();
                    // Each non-string constant after the first argument is replaced by a string
                    // constant of its text, for example 0 becomes '0'. Non-constant arguments and
                    // string constants are left as they are.
                    if (javaType != null && !javaType.equals(String.class) &&
                            columnExpression instanceof ConstantExpression) {
                        String value = ((ConstantExpression) columnExpression).getValue().toString();
                        newArguments.setElementAt(new ConstantExpression(value), i);
                    }
                }
            }
            // Binding is forced off here, in line with isFunctionExpressionBindSupported reporting
            // false for these names.
            functionExpression = getFunctionExpression(getSQLFunctionName(functionName, false),
                                                       newArguments, false, false, bindValues,
                                                       argumentTypes, treatBlobAsText);
        } else if (functionName.equals("TIME_DIFFERENCE_IN_HOUR") ||
                functionName.equals("TIME_DIFFERENCE_IN_DAY")) {
            // divide the epoch seconds of the difference by the seconds per hour or day
            validateArguments(arguments);
            // The result is the epoch seconds of the difference divided by 3600 or 86400. For
            // example, two timestamps 90 minutes apart give 5400 / 3600 = 1.5 for
            // TIME_DIFFERENCE_IN_HOUR. The divisor vector holds a raw SQL String and a Long.
            StringBuilder dateSubtractExpression =
                    new StringBuilder();
            dateSubtractExpression.append(EXTRACT);
            dateSubtractExpression.append(getInfixExpression(getSQLFunctionName("SUBTRACT",
                                                                                false), arguments, useBind,
                                                             false, bindValues, argumentTypes,
                                                             treatBlobAsText));
            dateSubtractExpression.append(')');
            Vector newArguments = new Vector();
            newArguments.add(dateSubtractExpression.toString());
            newArguments.add(functionName.equals("TIME_DIFFERENCE_IN_HOUR") ? SECONDS_PER_HOUR
                                     : SECONDS_PER_DAY);
            functionExpression = getInfixExpression(getSQLFunctionName("DIVIDE", false),
                                                    newArguments, useBind, false, bindValues, argumentTypes,
                                                    treatBlobAsText);
        } else if (functionName.equals("ROUND") && numberOfArguments > 0) {
            // One date argument rounds to the nearest day by adding 12 hours and truncating to the
            // day. For example, 13:00 becomes 01:00 the next day and truncates to the next
            // midnight, while 11:00 stays on the same day. A single non-date argument falls
            // through to super.
            if (numberOfArguments == 1) {
                ColumnExpression column = (ColumnExpression) arguments.get(0);
                if (Date.class.isAssignableFrom(column.getJavaType())) {
                    Vector newArguments = new Vector();
                    newArguments.add(GET_DAY_STYLE_EXPRESSION);
                    String dateExpression =
                            column.getExpression(useBind, bindValues, argumentTypes, treatBlobAsText);
                    newArguments.add(dateExpression + " + interval '12 hours'");
                    functionExpression = getFunctionExpression(TRUNCATE_DATE_FUNCTION_NAME, newArguments,
                                                               useBind, false, bindValues, argumentTypes,
                                                               treatBlobAsText);
                }
            } else if (numberOfArguments == 2) {
                validateArguments(arguments);
                // Two-argument ROUND applies ROUND_CAST_TYPES, one entry per argument position.
                functionExpression =
                        getFunctionExpression(getSQLFunctionName("ROUND", false), arguments, ROUND_CAST_TYPES,
                                              useBind, false, bindValues, argumentTypes, treatBlobAsText);
            }
        } else if (functionName.equals("IN_STRING") && numberOfArguments > 2) {
            validateArguments(arguments);
            // IN_STRING needs more than two arguments. With three it is emitted as a call to
            // WTInString3.
            functionExpression =
                    getFunctionExpression(WT_IN_STRING_FUNCTION_NAME + numberOfArguments, arguments, useBind,
                                          false, bindValues, argumentTypes, treatBlobAsText);
        } else if (functionName.equals("SUB_STRING") && numberOfArguments == 3) {
            // substring requires integer arguments
            validateArguments(arguments);
            functionExpression =
                    getFunctionExpression(getSQLFunctionName("SUB_STRING", false), arguments, SUB_STRING_CAST_TYPES,
                                          useBind, false, bindValues, argumentTypes, treatBlobAsText);
        } else if (functionName.equals("XML_EXISTS")) {
            // The first two arguments swap places, so XML_EXISTS needs at least two arguments or
            // get(1) throws. Any further arguments are dropped.
            validateArguments(arguments);
            Vector newArguments = new Vector();
            newArguments.add(arguments.get(1));
            newArguments.add(arguments.get(0));
            functionExpression = getFunctionExpression(getSQLFunctionName(functionName, false), newArguments,
                                                       useBind, false, bindValues, argumentTypes,
                                                       treatBlobAsText);
        } else if (functionName.equals("XML_VALUE")) {
            // the path function returns an array, but we just want a string
            StringBuilder sql = new StringBuilder(2048);
            // The output has the form array_to_string(fn(path, document), ''), which joins the
            // matched values with an empty separator.
            sql.append("array_to_string(");
            sql.append(getSQLFunctionName(functionName, false));
            sql.append('(');
            boolean isPlainTextPath = false;
            Object pathArgument = arguments.get(1);
            if (pathArgument instanceof ConstantExpression) {
                Object value = ((ConstantExpression) pathArgument).getValue();
                // unless the path ends in an attribute, select the text of the first match
                String text = value.toString().trim();
                // A constant path must be non-empty after trimming. A path ending in ']' is
                // treated as a plain text path.
                isPlainTextPath = (text.charAt(text.length() - 1) == ']');
                if (!isPlainTextPath) {
                    int slash = text.lastIndexOf('/');
                    int at = text.lastIndexOf('@');
                    // A path whose last '@' comes after its last '/' selects an attribute and is
                    // left as it is. Any other path is wrapped to take the text of its first
                    // match. For example, "/a/b" becomes "(/a/b)[1]/text()", while "/a/@id" is
                    // left as it is.
                    isPlainTextPath = !(at != -1 && slash <= at);
                }
                // The path value is written inside single quotes, with each quote inside it
                // doubled.
                sql.append("'");
                if (isPlainTextPath) {
                    sql.append("(");
                }
                sql.append(value.toString().replace("'", "''"));
                if (isPlainTextPath) {
                    sql.append(")[1]/text()");
                }
                sql.append("'");
            } else {
                // A non-constant path is written without binding, whereas the document argument at
                // index 0 follows the caller's useBind.
                sql.append(getArgumentExpression(arguments, 1, false, true, bindValues, argumentTypes,
                                                 treatBlobAsText));
            }
            sql.append(',');
            sql.append(getArgumentExpression(arguments, 0, useBind, true, bindValues, argumentTypes,
                                             treatBlobAsText));
            sql.append("), '')");
            functionExpression = sql.toString();
        } else {
            // date part functions take the part name as their first argument
            ConstantExpression partString = DATE_PART_FORMAT_MAP.get(functionName);
            // For example, GET_YEAR(d) gets the 'year' part constant inserted before d. Names that
            // are not keys leave the result null and reach super.
            if (partString != null) {
                Vector newArguments = (Vector) arguments.clone();
                newArguments.insertElementAt(partString, 0);
                functionExpression = getFunctionExpression(getSQLFunctionName(functionName, false),
                                                           newArguments, useBind, false, bindValues,
                                                           argumentTypes, treatBlobAsText);
            }
        }
        // if function is not one of the above, just call super getFunction()
        if (functionExpression == null) {
            // The vector is cloned only on the first change, so the caller's vector is never
            // modified. Binding is switched off for the whole call once any argument is converted.
            Vector newArguments = arguments;
            boolean newUseBind = useBind;
            int[] argumentsConverted = ARGUMENT_CONVERSION_MAP.get(functionName);
            if (argumentsConverted != null && arguments != null) {
                int argumentCount = arguments.size();
                for (int i = 0; i < argumentsConverted.length; i++) {
                    if (argumentsConverted[i] >= argumentCount) {
                        break;
                    }
                    Object argument = arguments.get(argumentsConverted[i]);
                    if (argument instanceof ConstantExpression &&
                            !Number.class.isAssignableFrom(((ConstantExpression) argument).getJavaType())) {
                        // For example, ABS('5') reaches super as ABS(5.0) written inline. Text
                        // that is not a number throws NumberFormatException.
                        double value =
                                Double.parseDouble(((ConstantExpression) argument)
                                                           .getValue()
                                                           .toString());
                        if (newArguments == arguments) {
                            newArguments = (Vector) arguments.clone();
                        }
                        newArguments.setElementAt(new ConstantExpression(Double.valueOf(value)), argumentsConverted[i]);
                        newUseBind = false;
                    }
                }
            }
            functionExpression = super.getFunctionExpression(functionName, newArguments, newUseBind,
                                                             bindValues, argumentTypes, treatBlobAsText,
                                                             objectSupport);
        }
        return functionExpression;
    }

    /**
     * Casts using the PostgreSQL :: syntax.
     **/
    @Override
    protected String castExpression(String expression, String type) {
        // For example, ("x", "int") gives "(x)::int". The parentheses keep the cast applied to the
        // whole expression.
        StringBuilder castExpression =
                new StringBuilder();
        castExpression.append('(');
        castExpression.append(expression);
        castExpression.append(')');
        castExpression.append("::");
        castExpression.append(type);
        return castExpression.toString();
    }

    @Override
    protected String buildCallProcedureName(String procedureName) {
        // Every dot becomes an underscore, so "pkg.proc" is called as "pkg_proc".
        return procedureName.replace('.', '_');
    }

    /**
     * A constant gets one 9 per character of its text, so 12.5 (text "12.5") gives '9999', with
     * the dot counted too. Any other expression gets DEFAULT_TO_NUMBER_FORMAT.
     */
    private static String getNumberFormat(ColumnExpression exp) {
        String formatString = DEFAULT_TO_NUMBER_FORMAT;
        if (exp instanceof ConstantExpression) {
            int size =
                    ((ConstantExpression) exp).getValue().toString().length();
            StringBuilder format = new StringBuilder();
            format.append('\'');
            for (int i = 0; i < size; i++) {
                format.append('9');
            }
            format.append('\'');
            formatString = format.toString();
        }
        return formatString;
    }

    private String getDecodeExpression(Vector argumentExpressions, boolean useBind, boolean treatBlobAsText)
            throws WTException {
        // DECODE compares in the type of its first argument: the number search values of a text
        // or enumerated column are compared as text (PostgreSQL has no varchar = integer).
        Class caseType = ((ColumnExpression) argumentExpressions.get(0)).getJavaType();
        if (caseType != null && (String.class.isAssignableFrom(caseType) || EnumeratedType.class.isAssignableFrom(caseType))) {
            // The clone keeps the rewrite of search values out of the caller's vector.
            argumentExpressions = (Vector) argumentExpressions.clone();
            // Only search positions 1, 3, 5 and so on that have a following result are visited, so
            // a trailing default is never converted. For DECODE(col, 1, 'a', 2, 'b', 'z'), indexes
            // 1 and 3 become text and index 5 is left alone.
            for (int i = 1; i + 1 < argumentExpressions.size(); i += 2) {
                Object search = argumentExpressions.get(i);
                if (search instanceof ConstantExpression && ((ConstantExpression) search).getValue() instanceof Number) {
                    argumentExpressions.set(i, new ConstantExpression(((ConstantExpression) search).getValue().toString()));
                }
            }
        }
        StringBuilder formatString = new StringBuilder();
        formatString.append("CASE");
        if (argumentExpressions.size() > 2) {
            formatString.append(' ');
            formatString.append(getArgumentExpression(argumentExpressions, 0, useBind, true, null, null,
                                                      treatBlobAsText));
            formatString.append(' ');
            // noOfArguments counts the arguments left after the case expression. Each pair becomes
            // WHEN/THEN, and a single remaining argument becomes ELSE. With the six arguments
            // above, 5 leaves 3, then 1, then ELSE, giving "CASE col WHEN '1' THEN 'a' WHEN '2'
            // THEN 'b' ELSE 'z' END ".
            int noOfArguments = argumentExpressions.size() - 1;
            int count = 1;
            while (true) {
                if (noOfArguments >= 2) {
                    formatString.append("WHEN");
                    formatString.append(' ');
                    formatString.append(getArgumentExpression(argumentExpressions, count, useBind, true,
                                                              null, null, treatBlobAsText));
                    formatString.append(' ');
                    count++;
                    formatString.append("THEN");
                    formatString.append(' ');
                    formatString.append(getArgumentExpression(argumentExpressions, count, useBind, true,
                                                              null, null, treatBlobAsText));
                    formatString.append(' ');
                    count++;
                    noOfArguments -= 2;
                } else if (noOfArguments == 1) {
                    formatString.append("ELSE");
                    formatString.append(' ');
                    formatString.append(getArgumentExpression(argumentExpressions, count, useBind, true,
                                                              null, null, treatBlobAsText));
                    formatString.append(' ');
                    count++;
                    noOfArguments--;
                }
                // The loop ends as soon as every argument has been written.
                if (count >= argumentExpressions.size()) {
                    break;
                }
            }
            formatString.append("END");
            formatString.append(' ');
        }
        return formatString.toString();
    }

}
