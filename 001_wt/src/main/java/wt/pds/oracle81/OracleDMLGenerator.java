/*
 * Generates the Oracle-specific SQL text used by the shared DML generator. It covers function
 * expressions (timestamp TO_CHAR, XML value extraction, hour differences and date parts),
 * anonymous PL/SQL call blocks, SELECT statements with optimizer hints and FOR UPDATE, array table
 * expressions of the form TABLE(cast(? as SCHEMA.type)), and typed null expressions.
 * getFunctionExpression tries its own cases first and falls back to the superclass only when none
 * of them produced text. Array expressions take their collection type name from introspection and
 * their cardinality hint from DBProperties, and leave the single '?' for the caller to bind.
 */
package wt.pds.oracle81;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import wt.dataservice.DSProperties;
import wt.introspection.ColumnDescriptor;
import wt.introspection.WTIntrospector;
import wt.pds.ResultBuilder;
import wt.pds.StandardDMLGenerator;
import wt.pom.DBProperties;
import wt.pom.PersistenceException;
import wt.query.ColumnExpression;
import wt.query.ConstantExpression;
import wt.query.JoinClause;
import wt.query.SQLFunction;
import wt.query.TableExpression;
import wt.util.WTException;

public class
OracleDMLGenerator extends StandardDMLGenerator
    implements Serializable
{
    /**
     * Maps each date-part function name to the Oracle format string that getFunctionExpression
     * appends as an extra argument. It is filled once in the static block below and only read
     * afterwards.
     */
    private static HashMap timeFormatMap = new HashMap();
    /**
     * The quotes are part of the constant, so it can be added to an argument list as ready-made
     * SQL text; it renders a date as day, month, year and 24-hour time.
     */
    public static final String QUOTED_TIMESTAMP_FORMAT =
        "'dd mm yyyy hh24:mi:ss'";
    private static final String SEQUENCE = "_seq.nextval";
    private static final String CARDINALITY_HINT = "CARDINALITY";

    static
    {
        timeFormatMap.put("GET_SECONDS", "'SS')");
        timeFormatMap.put("GET_MINUTES", "'MI')");
        timeFormatMap.put("GET_HOURS", "'HH24')");
        timeFormatMap.put("GET_DAY", "'DD')");
        timeFormatMap.put("GET_MONTH", "'MM')");
        timeFormatMap.put("GET_YEAR", "'YYYY')");
    }

    public
    OracleDMLGenerator()
    {
    }

    /**
     * Checks the Oracle cases in a fixed order: single-date-argument TO_CHAR, XML_VALUE, functions
     * that have an infix operator, and then date-part functions. The date-part lookup reuses
     * sName, and it is reached only when the infix lookup returned null. When no branch sets
     * sResult, the superclass builds the expression with the same arguments.
     */
    public String
    getFunctionExpression( String sFunction, Vector vArguments,
                           boolean bDistinct, Vector vStatParms,
                           Vector vValues, boolean noNavi, boolean useLookAsideCache )
        throws WTException
    {
        String sResult = null;
        String sName = DATASTORE.getInfixOperator( sFunction );
        // The cast requires the single argument to be a ColumnExpression, otherwise a
        // ClassCastException is thrown. Adding the fixed format makes the text independent of the
        // session's default date format.
        if(sFunction.equals("TO_CHAR") && vArguments.size() == 1 && Date.class.isAssignableFrom(((ColumnExpression)vArguments.get(0)).getJavaType())){
            validateArguments( vArguments );
            // The vector is cloned so that the caller's argument vector does not gain the extra
            // format argument.
            Vector vActualArgs = (Vector)vArguments.clone();
            vActualArgs.addElement( QUOTED_TIMESTAMP_FORMAT  );
            sResult = getFunctionExpression( getSQLFunctionName(
                sFunction, useLookAsideCache  ), vActualArgs, bDistinct, false, vStatParms, vValues,
                noNavi );
        } else  if(sFunction.equals("XML_VALUE")){
            String xmlColumn = getArgumentExpression(vArguments, 0, bDistinct, true, vStatParms, vValues, noNavi);
            String xPath = null;
            Object xPathArg = vArguments.get(1);
            // A constant XPath in a non-DISTINCT query is inlined as a string literal, with single
            // quotes doubled and "[1]" appended so that only the first matching node is used; for
            // example /a/b'c becomes '/a/b''c[1]'. Any other XPath goes through the normal
            // argument rendering.
            if(!bDistinct && xPathArg instanceof ConstantExpression){
                StringBuilder xPathBuilder = new StringBuilder();
                xPathBuilder.append("'");
                xPathBuilder.append(String.valueOf(((ConstantExpression)xPathArg).getValue()).replace("'", "''")).append("[1]");
                xPathBuilder.append("'");
                xPath = xPathBuilder.toString();
            }
            else{
                xPath = getArgumentExpression(vArguments, 1, bDistinct, true, vStatParms, vValues, noNavi);
            }
            StringBuilder builder = new StringBuilder();
            // The result has the shape XMLCAST(XMLQUERY(xpath PASSING column RETURNING CONTENT) AS
            // VARCHAR(4000)), so the value comes back as text of at most 4000 characters.
            builder.append("XMLCAST(XMLQUERY(").append(xPath).append(" PASSING ").
                    append(xmlColumn).append(" RETURNING CONTENT) AS VARCHAR(4000)").append(')');
            sResult = builder.toString();
        } else  if( sName != null )
        {
            //The difference in hours is computed as the difference in days multiplied by 24.
            if(sFunction.equals("TIME_DIFFERENCE_IN_HOUR")){
                validateArguments( vArguments );
                Vector vActualArgs = new Vector();
                // Both arguments are cast to ColumnExpression. They become a nested
                // TIME_DIFFERENCE_IN_DAY call, which is the first operand of the infix operator,
                // with the constant 24 as the second operand; a day difference of 1.5 therefore
                // gives 36.
                vActualArgs.addElement( SQLFunction.newSQLFunction( "TIME_DIFFERENCE_IN_DAY",
                    (ColumnExpression)vArguments.elementAt(0), (ColumnExpression)vArguments.elementAt(1) ) );
                vActualArgs.addElement( new Integer( 24 ) );

                sResult = getInfixExpression( getSQLFunctionName(
                       sName, useLookAsideCache ), vActualArgs, bDistinct, false, vStatParms, vValues,
                       noNavi );
            }
            else{
                sResult = getInfixExpression( sName, vArguments, bDistinct, vStatParms, vValues, noNavi, useLookAsideCache );
            }
        }
        else if((sName = (String)timeFormatMap.get(sFunction)) != null){
            validateArguments(vArguments);
            Vector vActualArgs = (Vector)vArguments.clone();
            vActualArgs.addElement(sName);
            sResult = getFunctionExpression( getSQLFunctionName(
                sFunction, useLookAsideCache  ), vActualArgs, bDistinct, false, vStatParms, vValues,
                noNavi );
        }
        //No match above, so defer to the superclass.
        if(sResult == null)
            sResult = super.getFunctionExpression( sFunction, vArguments, bDistinct,
                vStatParms, vValues, noNavi, useLookAsideCache );
        return sResult;
    }

    /**
     * Produces the value expression for a sequence-backed column, using a sequence named after the
     * column; for example, base column ID yields ID_seq.nextval.
     */
    protected String
    buildInsertColumnForSeqeunce( ColumnDescriptor cdesc )
    {
        StringBuffer sbCall = new StringBuffer( 2048 );
        sbCall.append( cdesc.getBaseColumnName() );
        sbCall.append(SEQUENCE);
        return sbCall.toString();
    }

    protected String
    buildCallBody( String sQualifiedProcedureName, int iParams, boolean
                   bReturnResult )
    {
        StringBuffer sbCall = new StringBuffer( 2048 );

        sbCall.append( "BEGIN " );
        if( bReturnResult )
            sbCall.append( "? := " );
        sbCall.append( sQualifiedProcedureName );
        buildCallParameterList( iParams, sbCall );
        sbCall.append( "; END;" );

        return sbCall.toString();
    }

    /**
     * Assembles the statement in this order: SELECT, optional DISTINCT, hints, the select list
     * passed in sTables, the FROM clause, the condition clauses, and FOR UPDATE when bExecuteQuery
     * is true.
     */
    public String
    buildSelectStatement(Vector vTables, Vector vAliases,
        ResultBuilder rbResults, boolean bDistinct, String sTables,
        String sWhereClause, String sSequenceContainment,
        String sGroupByHaving, String sOrderBy,
        boolean bExecuteQuery,
        int[] iFirstRows, Vector vHints,
            boolean[] lookAsides, JoinClause  aJoinClause,
            boolean bucketProcess ) throws PersistenceException
    {
        StringBuffer sbStatement = new StringBuffer( 2048 );
        sbStatement.append( "SELECT " );

        if( bDistinct )
            sbStatement.append( "DISTINCT " );

        int iHints = vHints == null ? 0 : vHints.size();
        if(iHints > 0) sbStatement.append(" /*+ ");
        for( int iCrawl = 0 ; iCrawl < iHints ; iCrawl++ )
            sbStatement.append((String)vHints.elementAt(iCrawl)).append(' ');
        if(iHints > 0) sbStatement.append(" */ ");

        sbStatement.append( sTables );
        sbStatement.append( " FROM ");
        sbStatement.append(
            buildFromForSelect( vTables, vAliases, rbResults, bExecuteQuery, iFirstRows,
            lookAsides, null, aJoinClause, bucketProcess ) );
        // With SQL99 outer-join syntax disabled, the auto-navigate join conditions are computed
        // here and merged into the condition clauses. With it enabled, the condition overload
        // without those conditions is used.
        String autoNaviJoin = DBProperties.ENABLE_SQL99_OUTERJOIN_SYNTAX
                              ? null
                              : getAutoNaviJoinCondition( vTables, vAliases, iFirstRows,
                                                          lookAsides );
        String whereConditions =
            DBProperties.ENABLE_SQL99_OUTERJOIN_SYNTAX
            ? buildConditionForSelect( sWhereClause, sSequenceContainment, sGroupByHaving, sOrderBy )
            : buildConditionForSelect( sWhereClause, sSequenceContainment, sGroupByHaving, sOrderBy,
                autoNaviJoin );

        if( whereConditions != null && whereConditions.length() > 0 )
            sbStatement.append( whereConditions );
        // FOR UPDATE makes Oracle lock the selected rows until the transaction ends.
        if( bExecuteQuery )
            sbStatement.append( " FOR UPDATE" );
        return sbStatement.toString();
    }

    public TableExpression[] buildArrayTableExpression( String[] columnNames, List rows,
                            int startRow, int endRow, int startRankThreshold, int endRankThreshold,
                            boolean isPrimaryJoined, boolean isJoined, boolean isRight,
                            int fromComponentType, long fromComponentID )
    throws PersistenceException
    {
        // When isJoined is true, columnNames must hold at least two names; otherwise only the
        // first name is read.
        return buildPageTableExpression(columnNames[0], isJoined ? columnNames[1] : null,
                                        rows, startRow, endRow, startRankThreshold, endRankThreshold,
                                        isPrimaryJoined, isJoined, fromComponentType, fromComponentID );
    }


    /************************************************************************
     * API: Returns the table expression that will be used in iteration queries. The int parameter is unused.
     */
    public String buildArrayTableExpression( String sTableAlias, Class objectClass, String columnAliases, Object iterateObj, int empty )
    {
        // Returns either a bound collection table expression or, when no collection type can be
        // found, a constant union over dual.
        String sTableExpression = null;
        String arrayType = null;
        //Get the array type based upon the type of data being passed in. If no type is found,
        //fall back to using a constant union.
        if( objectClass != null )
        {
            // The collection type name is the introspected ObjectName of objectClass. A lookup
            // failure is only logged and leaves arrayType null, which selects the constant union
            // path below.
            try{
                arrayType =
                        WTIntrospector.getClassInfo(objectClass).getValue("ObjectName").toString();
            }
            catch(WTException e){
                LOGGER.warn("buildArrayTableExpression() exception looking up type: type=" + objectClass,e);
            }
        }

        if(arrayType == null){
            sTableExpression = buildConstantUnionTableExpression(sTableAlias,columnAliases,iterateObj,"dual");
        }
        else{
            // A null iterateObj counts as zero values for the hint; a non-null one must be an
            // Object[], otherwise the cast throws.
            int len = iterateObj == null ? 0 : ((Object[])iterateObj).length;
            StringBuilder sBuilder = new StringBuilder( 256 );
            int j=DBProperties.getArrayCardinalityHintValue(len, arrayType);
            sBuilder.append('(').append("SELECT " );
            sBuilder.append(" /*+ ").append(CARDINALITY_HINT).append('(');
            sBuilder.append("wtot ").append(j).append(')').append(" */ ");
            sBuilder.append( columnAliases );
            sBuilder.append( " FROM " ).append("TABLE");
            sBuilder.append('(');
            sBuilder.append("cast").append('(');
            sBuilder.append('?').append(" as ");
            sBuilder.append(DSProperties.DB_SCHEMA_USER.toUpperCase());
            sBuilder.append('.').append(arrayType);
            sBuilder.append(')').append( ')' );
            sBuilder.append(" wtot").append(')');

            if( sTableAlias != null )
            {
                sBuilder.append( ' ' );
                sBuilder.append( sTableAlias );
            }

            sTableExpression = sBuilder.toString();
        }
        return sTableExpression;
    }

    public String
    getNullExpression( int iSqlType ) {
        // BIT and BIGINT nulls are wrapped in ABS so that the null has a numeric type, and BLOB
        // nulls in TO_BLOB. Every other SQL type gets a plain NULL.
        switch (iSqlType) {
            case java.sql.Types.BIT:
            case java.sql.Types.BIGINT:
                return "ABS(NULL)" ;
            case java.sql.Types.BLOB:
                return "TO_BLOB(NULL)";
            default:
                return "NULL";
        }
    }
    /**
     * Returns a typed null expression for the given Java type.
     * @param type the Java type of the null value
     * @return the null expression
     */
    public String getNullExpression(Class type){
        String returnValue = "NULL";
        // Subclasses of Number and Boolean get a numeric null, Date subclasses get a date null,
        // and other classes get plain NULL. type must not be null, because isAssignableFrom throws
        // on a null argument.
        if(Number.class.isAssignableFrom(type) || Boolean.class.isAssignableFrom(type)){
            returnValue = "ABS(NULL)";
        }
        else if(Date.class.isAssignableFrom(type)){
            returnValue = "TO_DATE(NULL)";
        }
        return returnValue;
    }

    /**
    * Returns the Oracle DUAL table.
    */
    public String buildNullTableExpression(String alias){
        // The alias is ignored and the result is always DUAL.
        return "DUAL";
    }

    public void buildTableNameForUpdate( StringBuffer sbUpdate )
    {
        // No table name should be placed here in Oracle.
    }

    /************************************************************************
    * API: Builds the SELECT list for an array-based query.
    */
    public String[] buildArrayTableSelectList( int startRankThreshold, int endRankThreshold,
                                               boolean isPrimaryJoined, boolean isJoined,
                                               boolean isRight, int fromComponentType )
        throws PersistenceException
    {

        // select2 exists only for joined queries, so the returned array has two entries when
        // isJoined is true and one otherwise. A constant false is passed to buildPageSelectList
        // where isRight could go.
        StringBuilder select = new StringBuilder( 128 );
        StringBuilder select2 = null;
        if( isJoined )
            select2 = new StringBuilder( 128 );
        buildPageSelectList( startRankThreshold, endRankThreshold,
                             isPrimaryJoined, isJoined, false, select, select2);

        String[] result = new String[isJoined ? 2 : 1];
        result[0] = select.toString();
        if( isJoined )
            result[1] = select2.toString();
        return result;
    }

}
