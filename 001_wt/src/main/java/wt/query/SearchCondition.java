package wt.query;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.dataservice.DataServiceFactory;
import wt.dataservice.DatastoreUtilities;
import wt.fc.EnumeratedType;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectIdentifier;
import wt.introspection.PropertyDisplayName;
import wt.log4j.LogR;
import wt.method.RemoteMethodServer;
import wt.pds.BasicStatementBuilder;
import wt.pds.DMLGenerator;
import wt.pds.DatabaseInfoUtilities;
import wt.pds.PDSObjectInput;
import wt.pom.DBProperties;
import wt.pom.PersistenceException;
import wt.util.CaseKind;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * The SearchCondition class represents a condition expression comparing a left hand side
 * expression with an optional right hand side expression.  A number of relational operators
 * have been predefined as constants, including the between and in predicates.
 */
public class SearchCondition implements WhereExpression, Externalizable
{
    private static final String RESOURCE = "wt.query.queryResource";
    private static final String CLASSNAME = SearchCondition.class.getName();

    /**
     * Comparative operator.
     */
    private String operator;

    /**
     * Additional parameter on the right hand side.
     */
    private String option;

    /**
     * The integer index flag for outer join
     */
    private int outerJoin = 0;

    /**
     * The integer index not for outer join
     */
    public static final int NO_OUTER_JOIN =  0;

    /**
     * The integer index left_outer_join
     */
    public static final int LEFT_OUTER_JOIN =  1;

    /**
     * The integer index right_outer_join
     */
    public static final int RIGHT_OUTER_JOIN =  2;


    /**
     * Index of the TableExpression.
     */
    private int[] fromIndicies;

    /**
     * Offset of this condition's bind parameters.
     */
    private int bindParameterOffset = -1;

    /**
     * Number of this condition's bind parameters.
     */
    private int bindParameterCount = 0;

    /**
     * Left-hand side of the relational (ConditionExpression) expression.
     */
    private RelationalExpression leftHandSide;

    /**
     * Right-hand side of the relational (ConditionExpression) expression.
     */
    private RelationalExpression rightHandSide;

    /**
     * Advanced query flag.  This field is transient, and therefore not externalized.
     */
    private transient boolean advancedQueryEnabled;

    static final long serialVersionUID = 1L;

    /**
     * The identifier of the externalization form for the SearchCondition.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -19132986965136610L;
    protected static final long OLD_FORMAT_VERSION_UID = -3784349010006212565L;

    /**
     * Equals operator.
     */
    public static final String EQUAL = "=";

    /**
     * Not equals operator.
     */
    public static final String NOT_EQUAL = "<>";

    /**
     * LIKE operator.
     */
    public static final String LIKE = "LIKE";

    /**
     * NOT LIKE operator.
     */
    public static final String NOT_LIKE = "NOT LIKE";

    /**
     * Greater than operator.
     */
    public static final String GREATER_THAN = ">";

    /**
     * Greater than or equal operator.
     */
    public static final String GREATER_THAN_OR_EQUAL = ">=";

    /**
     * Less than operator.
     */
    public static final String LESS_THAN = "<";

    /**
     * Less than or equal operator.
     */
    public static final String LESS_THAN_OR_EQUAL = "<=";

    /**
     * True operator.
     */
    public static final String IS_TRUE = "TRUE";

    /**
     * False operator.
     */
    public static final String IS_FALSE = "FALSE";

    /**
     * Null operator.
     */
    public static final String IS_NULL = "IS NULL";

    /**
     * Not null operator.
     */
    public static final String NOT_NULL = "IS NOT NULL";
    public static final String IS_NOT_NULL = NOT_NULL;

    /**
     * In operator.
     */
    public static final String IN = "IN";

    /**
     * Between operator.
     */
    public static final String BETWEEN = "BETWEEN";

    /**
     * Not In operator.
     */
    public static final String NOT_IN = "NOT IN";

    /**
     * Not Between operator.
     */
    public static final String NOT_BETWEEN = "NOT BETWEEN";

    /**
     * Matches any sequence of characters in LIKE patterns.
     */
    public static final char PATTERN_MATCH_MULITPLE = '%';

    /**
     * Matches a single character in LIKE patterns.
     */
    public static final char PATTERN_MATCH_SINGLE = '_';

    /**
     * Left from index
     */
    public static final int LEFT_FROM_INDEX = 0;

    /**
     * Right from index
     */
    public static final int RIGHT_FROM_INDEX = 1;

    private static final String ESCAPE = "ESCAPE ".trim();

    private static final char CASE_INSENSITIVE_BYPASS_CHAR = (char)223;

    private static DMLGenerator dmlGenerator = null;

    private static final Logger LOGGER = LogR.getLogger("wt.pds.general");

    private transient int isJoinCondition = -1;

    private transient List classAttributes = null;

    private transient int isJoinConditionForAutoNavi = -1;

    private transient JoinIndex joinFromIndicies = null;

    // Public Constructors - General
    //------------------------------------------------------------------------
    public SearchCondition()
    {
    }

    //------------------------------------------------------------------------
    /**
     * Constructor for generic relational expressions.
     * @param lhs  the left hand side expression
     * @param operator  the operator
     * @param rhs  the right hand side expression
     * @exception QueryException if there was an error constructing the expression.
     */
    public SearchCondition(RelationalExpression lhs, String operator, RelationalExpression rhs) throws QueryException
    {
        initialize(lhs, operator, rhs);
    }

    //------------------------------------------------------------------------
    /**
     * Constructor for unary relational expressions.
     * @param lhs  the left hand side expression
     * @param operator  the operator
     * @exception QueryException if there was an error constructing the expression.
     */
    public SearchCondition(RelationalExpression lhs, String operator) throws QueryException
    {
        initialize(lhs, operator, null);
    }

    //------------------------------------------------------------------------
    /**
     * Constructor for generic relational expressions using from indicies.  These indicies
     * will be used to qualify (disambiguate) attributes in the expressions.  The
     * indicies are index values into the array of TableExpressions specified in the
     * QuerySpec from clause.
     * @param lhs  the left hand side expression
     * @param operator  the operator
     * @param rhs  the right hand side expression
     * @param lhsIndex  the index into the TableExpression array for lhs
     * @param rhsIndex  the index into the TableExpression array for rhs
     * @exception QueryException if there was an error constructing the expression.
     */
    public SearchCondition(RelationalExpression lhs, String operator, RelationalExpression rhs, int lhsIndex, int rhsIndex) throws QueryException
    {
        initialize(lhs, operator, rhs, lhsIndex, rhsIndex);
    }

    //------------------------------------------------------------------------
    public Object getBindParameter() throws WTException
    {
        Vector bindParam = null;

	    Class columnClass = null;

        // The left hand side is not bound when the right side is an array. getClause renders the
        // left side without a bind marker in that case, so the parameter list must skip it as
        // well.
        if (leftHandSide != null && ! (rightHandSide instanceof ArrayExpression)) {
            Object leftParam = leftHandSide.getBindParameter();

	        if (leftHandSide instanceof ColumnExpression) {
	            columnClass = ((ColumnExpression) leftHandSide).getJavaType();
            }

            if (leftParam != null) {
                if (bindParam == null) {
                    bindParam = new Vector();
                }
                BasicStatementBuilder.appendBindParameter(leftParam, bindParam);
            }
        }

	    // The right hand side is bound unless the operator is LIKE. It is also bound for LIKE when
	    // the constant has no unescaped matcher, because getClause then writes the condition as
	    // "=".
	    boolean isLikeUseBind = isLikeUseBind();

	    boolean isLikeEquals = isLikeEquals();

        if (rightHandSide != null && (isLikeUseBind || isLikeEquals)) {
            // columnClass comes from the left column, when there is one, so the constant can be
            // converted to the column's Java type before binding. When no conversion applies
            // (null), the original expression supplies the parameter.
            ConstantExpression newRhs = getDMLGenerator().convertConstantExpression(rightHandSide, columnClass);
		    Object rightParam = null;
            if (newRhs == null) {
		        rightParam = rightHandSide.getBindParameter();
            } else {
                rightParam = newRhs.getBindParameter();
            }
            if (rightParam != null) {
                if (bindParam == null) {
                    bindParam = new Vector();
                }
                BasicStatementBuilder.appendBindParameter(rightParam, bindParam);
            }
        }
        if (bindParam != null) {
	        // bindParameterCount is recorded here as a side effect. This method must run before
	        // setBindParameterIndicies and getBindParameterFrom, or those see a count of 0.
	        bindParameterCount = bindParam.size();
        }
        return bindParam;
    }

    //------------------------------------------------------------------------
    public int getFromCount()
    {
        return leftHandSide.getFromCount() + (rightHandSide == null ? 0 : rightHandSide.getFromCount());
    }

    //------------------------------------------------------------------------
    public boolean isAdvancedQuery() throws WTException
    {
        // When advanced query is enabled this always reports false. Otherwise a subselect, an
        // aggregate function or ROWNUM on either side makes the condition advanced.
        return advancedQueryEnabled ? false : checkAdvancedQuery(leftHandSide) || checkAdvancedQuery(rightHandSide);
    }

    //------------------------------------------------------------------------
    public boolean isAdvancedQueryEnabled()
    {
        return advancedQueryEnabled;
    }

    //------------------------------------------------------------------------
    public void setAdvancedQueryEnabled(boolean f)
    {
        advancedQueryEnabled = f;
    }

    //------------------------------------------------------------------------
    public int validate(TableExpression[] tables, int fromCount) throws QueryException
    {
        int tableCount = leftHandSide.validate(tables, fromCount);
        if (rightHandSide != null) {
            // The right side validates from the position after the left side's tables, so that
            // table positions stay in left-then-right order. setAliases below follows the same
            // order.
            tableCount += rightHandSide.validate(tables, fromCount + tableCount);
        }
        return tableCount;
    }

    //------------------------------------------------------------------------
    public int setAliases(String[] aliases, int fromCount) throws QueryException
    {
        int aliasCount = leftHandSide.setFromAlias(aliases, fromCount);
        if (rightHandSide != null) {
            aliasCount += rightHandSide.setFromAlias(aliases, fromCount + aliasCount);
        }
        return aliasCount;
    }

    //------------------------------------------------------------------------
    public String getExpression(boolean hasBindMarker, Vector tables, Vector aliases) throws QueryException
    {
        return getClause(hasBindMarker, hasBindMarker, tables, aliases);
    }

    //------------------------------------------------------------------------
    public int setFromIndicies(int[] fromIndicies, int fromCount)
    {
        int tableCount = getFromCount();

	if (tableCount>0) {
	    this.fromIndicies = new int[tableCount];
	    for (int ii=0; ii<tableCount;ii++) {
		// This copies getFromCount() entries starting at fromCount from the shared array. The
		// caller's array must hold that many entries from that position.
		this.fromIndicies[ii] = fromIndicies[fromCount++];
		}
	}

        return tableCount;
    }

    //------------------------------------------------------------------------
    public List getClassAttributes()
    {
        // The list is built once and cached. An empty result is reported as null, but the empty
        // list stays cached.
        if (classAttributes == null) {
            classAttributes = new ArrayList(getFromCount());
            if (leftHandSide != null) {
                List attributes = leftHandSide.getClassAttributes();
                if (attributes != null) {
                    classAttributes.addAll(attributes);
                }
            }
            if (rightHandSide != null) {
                List attributes = rightHandSide.getClassAttributes();
                if (attributes != null) {
                    classAttributes.addAll(attributes);
                }
            }
        }
        return classAttributes.size() == 0 ? null : classAttributes;
    }

    //------------------------------------------------------------------------
    public WhereExpression getJoinConditions(String tableAlias) throws QueryException
    {
        SearchCondition joinCondition = null;
        // The auto-navigation flag is reset on every call here. isAllJoinConditions only computes
        // it while it is still -1.
        isJoinConditionForAutoNavi = 0;
        if( isJoinCondition() ) {
            if( classAttributes == null ) {
                classAttributes = getClassAttributes();
            }
            Iterator it = null;
            try {
                for( it = classAttributes.iterator(); it.hasNext(); ) {
                    ClassAttribute classAttribute = (ClassAttribute)it.next();
                    // A match is made on the actual table alias of any class attribute in the
                    // condition.
                    if( tableAlias.equals( classAttribute.getActualTableAlias(null, null) ) ) {
                        joinCondition = this;
                        isJoinConditionForAutoNavi = 1;
                        break;
                    }
                }
            }
            catch( WTException e ) {
                throw new QueryException( e );
            }
        }
        return joinCondition == null ? null : joinCondition;
    }

    //------------------------------------------------------------------------
    public boolean isAllJoinConditions(String tableAlias) throws QueryException
    {
        if( isJoinConditionForAutoNavi == -1 ) {
            isJoinConditionForAutoNavi = 0;
            if( isJoinCondition() ) {
                if( classAttributes == null ) {
                    classAttributes = getClassAttributes();
                }
                Iterator it = null;
                try {
                    for( it = classAttributes.iterator(); it.hasNext(); ) {
                        ClassAttribute classAttribute = (ClassAttribute)it.next();
                        if( tableAlias.equals( classAttribute.getActualTableAlias(null, null) ) ) {
                            isJoinConditionForAutoNavi = 1;
                            break;
                        }
                    }
                }
                catch( WTException e ) {
                    throw new QueryException( e );
                }
            }
        }
        return isJoinConditionForAutoNavi == 1;
    }

    //------------------------------------------------------------------------
    public Set getJoinIndex()
    {
        HashSet conditionSet = null;

        // Join index sets are produced only when SQL99 outer join syntax is enabled; otherwise
        // this always returns null.
        if(DBProperties.ENABLE_SQL99_OUTERJOIN_SYNTAX)
        {
            if( isJoinCondition == -1 ) {
                isJoinCondition = 0;
            }

            int[] outerJoinIndex = getJoinFromIndex();
            if( outerJoinIndex != null ) {
                // This is a two-table join. For a right outer join the right table is marked as
                // the outer side; for any other outer join value the left table is marked.
                if( outerJoinIndex[RIGHT_FROM_INDEX] != -1 ) {
                    isJoinCondition = 1;
                    conditionSet = new HashSet( 1 );
                    if( outerJoin != NO_OUTER_JOIN ) {
                        if( joinFromIndicies == null ) {
                            joinFromIndicies = new JoinIndex( outerJoinIndex );
                        }
                        if(outerJoin == RIGHT_OUTER_JOIN) {
                            joinFromIndicies.setOuterJoinFromIndex( outerJoinIndex[RIGHT_FROM_INDEX] );
                        } else {
                            joinFromIndicies.setOuterJoinFromIndex( outerJoinIndex[LEFT_FROM_INDEX] );
                        }
                        conditionSet.add( joinFromIndicies );
                    }
                }
                else if( outerJoin != NO_OUTER_JOIN ) {
                    isJoinCondition = 1;
                    conditionSet = new HashSet( 1 );
                    if( joinFromIndicies == null ) {
                        joinFromIndicies = new JoinIndex( outerJoinIndex );
                    }
                    joinFromIndicies.setOuterJoinFromIndex( outerJoinIndex[LEFT_FROM_INDEX] );
                    conditionSet.add( joinFromIndicies );
                }
            }
        }
        return conditionSet == null ? null : conditionSet;
    }

    //------------------------------------------------------------------------
    public WhereExpression getJoinConditions(JoinIndex outerJoinIndex)
    {
        if( isJoinCondition() ) {
            LOGGER.trace( "SearchCondition get join condition with itself" );
            if( joinFromIndicies == null ) {
                getJoinIndex();
            }
            // joinFromIndicies is filled lazily by getJoinIndex. It stays null when SQL99 syntax
            // is off and isJoinCondition has not created it.
            return outerJoinIndex.equals( joinFromIndicies ) ? this : null;
        }
        return null;
    }

    //------------------------------------------------------------------------
    public boolean isAllOuterNonJoinConditions()
    {
        return outerJoin != 0;
    }

    //------------------------------------------------------------------------
    public Object getBindParameterFrom(Vector singleBindParameters)
    {
        Object value = null;
        if( bindParameterCount > 0 ) {
	        // The warning covers a short or null vector. For example, an offset of 4 with a count
	        // of 2 needs at least 6 elements; with fewer, null is returned.
	        int vectorSize = singleBindParameters == null ? 0 : singleBindParameters.size();
            if( (bindParameterOffset + bindParameterCount) > vectorSize ) {
                LOGGER.warn( "getBindParameterFrom(): searchCondtion=" + this +
                    " bindParameterOfset=" + bindParameterOffset +
                    " bindParameterCount=" + bindParameterCount +
                    " singleBindParameter=" + singleBindParameters );
            }
            else {
                // A single parameter is returned as the element itself, and several are returned
                // as a sublist view. For example, an offset of 3 with a count of 2 gives elements
                // 3 and 4.
                if( bindParameterCount == 1 ) {
                    value = singleBindParameters.elementAt( bindParameterOffset );
                }
                else {
                    value = singleBindParameters.subList( bindParameterOffset, bindParameterOffset + bindParameterCount );
                }
            }
        }
        return value;
    }

    //------------------------------------------------------------------------
    public int setBindParameterIndicies(int groupParamOffset)
    {
        // The return value is the offset for the next condition. For example, a group offset of 4
        // with 2 parameters returns 6.
        bindParameterOffset = groupParamOffset;
        return bindParameterOffset + bindParameterCount;
    }

    //------------------------------------------------------------------------
    public WhereExpression getJoinConditions(Set joinOnIndex)
    {
        if( isJoinCondition() ) {
            LOGGER.trace( "SearchCondition get join condition with itself" );
            if( joinFromIndicies == null ) {
                getJoinIndex();
            }
            return joinOnIndex != null && joinOnIndex.contains( joinFromIndicies ) ? this : null;
        }
        return null;
    }

    //------------------------------------------------------------------------
    public boolean isAllJoinConditions(Set joinOnIndex)
    {
        if( isJoinCondition() ) {
            LOGGER.trace( "SearchCondition get join condition with itself" );
            if( joinFromIndicies == null ) {
                getJoinIndex();
            }
            return joinFromIndicies != null ? ( joinOnIndex.contains( joinFromIndicies ) ? true : false) : false;
        }
        LOGGER.trace( "SearchCondition does not get join condition" );
        return false;
    }

    //------------------------------------------------------------------------
    public boolean isAllJoinConditions(JoinIndex outerJoinIndex)
    {
        if( isJoinCondition() ) {
            LOGGER.trace( "SearchCondition get join condition with itself" );
            if( joinFromIndicies == null ) {
                getJoinIndex();
            }
            return outerJoinIndex.equals( joinFromIndicies ) ? true : false;
        }
        LOGGER.trace( "SearchCondition does not get join condition" );
        return false;
    }

    //------------------------------------------------------------------------
    public WhereExpression getJoinConditions(String tableAlias, boolean isSearchConditionJoin) throws QueryException
    {
        SearchCondition joinCondition = null;
        isJoinConditionForAutoNavi = 0;
        if( isJoinCondition() ) {
            if( classAttributes == null ) {
                classAttributes = getClassAttributes();
            }
            Iterator it = null;
            try {
                for( it = classAttributes.iterator(); it.hasNext(); ) {
                    ClassAttribute classAttribute = (ClassAttribute)it.next();
                    if( tableAlias.equals( classAttribute.getActualTableAlias(null, null) ) ) {
                        joinCondition = this;
                        isJoinConditionForAutoNavi = 1;
                        break;
                    }
                }
            }
            catch( WTException e ) {
                throw new QueryException( e );
            }
        }
        return joinCondition == null ? null : joinCondition;
    }

    //------------------------------------------------------------------------
    public boolean isAllJoinConditions(String tableAlias, boolean isSearchConditionJoin) throws QueryException
    {
        if( isJoinConditionForAutoNavi == -1 ) {
            isJoinConditionForAutoNavi = 0;
            if( isJoinCondition() ) {
                if( classAttributes == null ) {
                    classAttributes = getClassAttributes();
                }
                Iterator it = null;
                try {
                    for( it = classAttributes.iterator(); it.hasNext(); ) {
                        ClassAttribute classAttribute = (ClassAttribute)it.next();
                        if( tableAlias.equals( classAttribute.getActualTableAlias(null, null) ) ) {
                            isJoinConditionForAutoNavi = 1;
                            break;
                        }
                    }
                }
                catch( WTException e ) {
                    throw new QueryException( e );
                }
            }
        }
        return isJoinConditionForAutoNavi == 1;
    }

    //------------------------------------------------------------------------
    public WhereExpression getJoinConditions(String tableAlias, int outerJoin, boolean isSearchConditionJoin) throws QueryException
    {
        if( isJoinCondition() ) {
            LOGGER.trace( "SearchCondition get join condition with itself" );
            if( joinFromIndicies == null ) {
                getJoinIndex();
            }
            // For a single-table outer condition, the match is on the outer table index; other
            // joins are matched by alias.
            if( joinFromIndicies.isOuterNonJoin() ) {
                return joinFromIndicies.getOuterJoinFromIndex() == outerJoin ? this : null;
            }
            return getJoinConditions( tableAlias );
        }
        return null;
    }

    //------------------------------------------------------------------------
    public void handleCorrelatedAttributes(Vector tables, Vector fromAliases)
    {
        int fromCount = fromAliases == null ? 0 : fromAliases.size();
        if (fromCount > 0) {
            List attributes = getCorrelatedClassAttributes();
            if (attributes != null && attributes.size() > 0) {
                Iterator it = attributes.iterator();
                // An attribute without a matching alias falls back to table 0. The index is reset
                // after each attribute so that one match does not carry over to the next.
                int tableIndex = 0; // assume the first table
                while (it.hasNext()) {
                    ClassAttribute classAttribute = (ClassAttribute) it.next();
                    String alias = classAttribute.getFromAlias();
                    if (alias != null) {
                        for (int ii = 0; ii < fromCount; ii++) {
                            if (alias.equalsIgnoreCase((String) fromAliases.elementAt(ii))) {
                                tableIndex = ii;
                                break;
                            }
                        }
                    }
                    classAttribute.setCorrelatedTable((TableExpression) tables.elementAt(tableIndex));
                    tableIndex = 0; // reset to the first table
                }
            }
        }
    }

    //------------------------------------------------------------------------
    public List getCorrelatedClassAttributes()
    {
        List attributes = null;
        if (leftHandSide != null && leftHandSide instanceof SubSelectExpression) {
            List subSelectAttributes = ((SubSelectExpression) leftHandSide).getCorrelatedClassAttributes();
            if (subSelectAttributes != null) {
                if (attributes == null) {
                    attributes = new ArrayList();
                }
                attributes.addAll(subSelectAttributes);
            }
        }
        if (rightHandSide != null && rightHandSide instanceof SubSelectExpression) {
            List subSelectAttributes = ((SubSelectExpression) rightHandSide).getCorrelatedClassAttributes();
            if (subSelectAttributes != null) {
                if (attributes == null) {
                    attributes = new ArrayList();
                }
                attributes.addAll(subSelectAttributes);
            }
        }
        return attributes;
    }

    //------------------------------------------------------------------------
    public Object clone()
    {
        // This is a shallow copy: the index array and both expressions are shared with the
        // original. The transient join caches start fresh and are recomputed on demand.
        SearchCondition searchCond = new SearchCondition();
        searchCond.operator = operator;
        searchCond.option = option;
        searchCond.setAdvancedQueryEnabled(isAdvancedQueryEnabled());
        searchCond.fromIndicies = fromIndicies;
        searchCond.bindParameterOffset = bindParameterOffset;
        searchCond.bindParameterCount = bindParameterCount;
        searchCond.leftHandSide = leftHandSide;
        searchCond.rightHandSide = rightHandSide;
        searchCond.outerJoin = outerJoin;
        return searchCond;
    }

    //------------------------------------------------------------------------
    public RelationalExpression getLeftHandSide()
    {
        return leftHandSide;
    }

    //------------------------------------------------------------------------
    public RelationalExpression getRightHandSide()
    {
        return rightHandSide;
    }

    //------------------------------------------------------------------------
    /**
     * Converts a string constant value to upper case.  Unless caseSensitive is set,
     * the CASE_INSENSITIVE_BYPASS_CHAR characters are kept as they are.
     * @param value  the constant value to convert
     * @param caseSensitive  case sensitive flag
     * @return String the converted constant
     */
    public static String convertCaseInsensitiveConstant(String value, boolean caseSensitive)
    {
        String newValue;
        // When caseSensitive is set, or the bypass character is absent, the whole value is
        // upper-cased. Otherwise the value is split on the bypass character, keeping the
        // delimiters. Each delimiter token is copied unchanged and every other run is upper-cased,
        // so "ab", bypass, "cd" becomes "AB", bypass, "CD". A null value throws
        // NullPointerException.
        if (caseSensitive || value.indexOf(CASE_INSENSITIVE_BYPASS_CHAR) < 0) {
            newValue = value.toUpperCase();
        }
        else {
            StringBuffer buf = new StringBuffer(value.length());
            StringTokenizer st = new StringTokenizer(value, Character.toString(CASE_INSENSITIVE_BYPASS_CHAR), true);
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                if (token.charAt(0) == CASE_INSENSITIVE_BYPASS_CHAR) {
                    buf.append(token);
                }
                else {
                    buf.append(token.toUpperCase());
                }
            }
            newValue = buf.toString();
        }
        return newValue;
    }

    //------------------------------------------------------------------------
    // Object
    //------------------------------------------------------------------------
    /**
     * Constructor using an object identifier as ID search criteria.
     * @param searchClass  the class to search upon
     * @param searchAttribute  the attribute to search upon
     * @param relationalOp  the relational operator
     * @param objectId  an ObjectIdentifier
     * @exception QueryException if there was an error constructing the expression.
     */
    public SearchCondition(Class searchClass, String searchAttribute, String relationalOp, ObjectIdentifier objectId) throws QueryException
    {
        if (objectId == null) {
            throw new QueryException(RESOURCE, "5", null);
        }
        // The comparison is made on the ".id" sub-attribute using the identifier's long id, which
        // is why the type check uses Long.
        initialize(searchClass, searchAttribute + ".id", relationalOp, new Long(objectId.getId()));
        validateSearchTerm(Long.class);
    }

    //------------------------------------------------------------------------
    // String
    //------------------------------------------------------------------------
    /**
     * Constructor using a string constant as a search criteria.
     * @param searchClass  the class to search upon
     * @param searchAttribute  the attribute to search upon
     * @param relationalOp  the relational operator
     * @param searchValue  a String constant
     * @exception QueryException if there was an error constructing the expression.
     */
    public SearchCondition(Class searchClass, String searchAttribute, String relationalOp, String searchValue) throws QueryException
    {
        this(searchClass, searchAttribute, relationalOp, searchValue, true/*caseSensitive*/);
    }

    //------------------------------------------------------------------------
    /**
     * Constructor using a string constant as a search criteria.  If the caseSensitive parameter
     * is false, the value is converted to the casing of the attribute's column; if the column
     * has no casing, the attribute is compared in upper case as well.
     * @param searchClass  the class to search upon
     * @param searchAttribute  the attribute to search upon
     * @param relationalOp  the relational operator
     * @param searchValue  a String constant
     * @param caseSensitive  case sensitive flag
     * @exception QueryException if there was an error constructing the expression.
     */
    public SearchCondition(Class searchClass, String searchAttribute, String relationalOp, String searchValue, boolean caseSensitive) throws QueryException
    {
        String currentCasing = null;
        if (! caseSensitive && searchValue != null) {
            try {
                currentCasing = DatabaseInfoUtilities.getStringCase(searchClass, searchAttribute);
            }
            catch (WTException e) {
                throw new QueryException(e);
            }
            // A lower-case column gets a lower-cased value. An upper-case column gets a fully
            // upper-cased value. A column with no recorded casing gets an upper-cased value that
            // keeps its bypass characters, and its left hand side is wrapped in UPPER below so
            // both sides compare in upper case.
            if (currentCasing != null && currentCasing.equals(CaseKind.LOWER.toString())) {
                searchValue = searchValue.toLowerCase();
            }
            else {
                searchValue = convertCaseInsensitiveConstant(searchValue, CaseKind.UPPER.toString().equals(currentCasing));
            }
        }
        initialize(searchClass, searchAttribute, relationalOp, new ConstantExpression(searchValue));
        validateSearchTerm(String.class);
        // UPPER is applied after validateSearchTerm, so the type check still sees the plain
        // ClassAttribute.
        if (! caseSensitive && currentCasing == null) {
            leftHandSideToUpper();
        }
    }

    //------------------------------------------------------------------------
    // Character
    //------------------------------------------------------------------------
    /**
     * Constructor using a Character object as search criteria.
     * @param searchClass  the class to search upon
     * @param searchAttribute  the attribute to search upon
     * @param relationalOp  the relational operator
     * @param searchValue  a Character object
     * @exception QueryException if there was an error constructing the expression.
     */
    public SearchCondition(Class searchClass, String searchAttribute, String relationalOp, Character searchValue) throws QueryException
    {
        // The character is compared as a fixed length string of 3, padded with spaces.
        initialize(searchClass, searchAttribute, relationalOp, new FixedLengthStringExpression(searchValue, 3, ' '));
        validateSearchTerm(Character.class);
    }

    //------------------------------------------------------------------------
    // char
    //------------------------------------------------------------------------
    /**
     * Constructor using a primitive char as search criteria.
     * @param searchClass  the class to search upon
     * @param searchAttribute  the attribute to search upon
     * @param relationalOp  the relational operator
     * @param searchValue  a primitive char
     * @exception QueryException if there was an error constructing the expression.
     */
    public SearchCondition(Class searchClass, String searchAttribute, String relationalOp, char searchValue) throws QueryException
    {
        this(searchClass, searchAttribute, relationalOp, new Character(searchValue));
    }

    //------------------------------------------------------------------------
    // String array
    //------------------------------------------------------------------------
    /**
     * Constructor using a string array as a search criteria.
     * @param searchClass  the class to search upon
     * @param searchAttribute  the attribute to search upon
     * @param searchValues  an array of strings to search upon
     * @param caseSensitive  true or false
     * @exception QueryException if there was an error constructing the expression.
     */
    public SearchCondition(Class searchClass, String searchAttribute, String[] searchValues, boolean caseSensitive) throws QueryException
    {
        this(searchClass, searchAttribute, searchValues, caseSensitive/*caseSensitive*/, false/*negate*/);
    }

    //------------------------------------------------------------------------
    /**
     * Constructor using a string array as a search criteria.
     * @param searchClass  the class to search upon
     * @param searchAttribute  the attribute to search upon
     * @param searchValues  an array of strings to search upon
     * @param caseSensitive  true or false
     * @param negate  set to true to negate the search criteria "NOT IN"
     * @exception QueryException if there was an error constructing the expression.
     */
    public SearchCondition(Class searchClass, String searchAttribute, String[] searchValues, boolean caseSensitive, boolean negate) throws QueryException
    {
        // An empty or null array is rejected, because an IN list must have at least one element.
        if ((searchValues == null) || (searchValues.length == 0)) {
            throw new QueryException(RESOURCE, "9", null);
        }
        String currentCasing = null;
        String[] targetValues = searchValues;
        if (! caseSensitive) {
            try {
                currentCasing = DatabaseInfoUtilities.getStringCase(searchClass, searchAttribute);
            }
            catch (WTException e) {
                throw new QueryException(e);
            }
            targetValues = new String[searchValues.length];
            // Each value is converted with the same casing rule as the single-string constructor.
            // A null element throws NullPointerException when the search is case insensitive.
            boolean lowerCase = currentCasing != null && currentCasing.equals(CaseKind.LOWER.toString());
            for (int ii = 0; ii < searchValues.length; ii++) {
                targetValues[ii] = (lowerCase ? searchValues[ii].toLowerCase() : convertCaseInsensitiveConstant(searchValues[ii], CaseKind.UPPER.toString().equals(currentCasing)));
            }
        }
        initialize(searchClass, searchAttribute, (negate ? NOT_IN : IN), new ArrayExpression(targetValues));
        validateSearchTerm(String.class);
        if (! caseSensitive && currentCasing == null) {
            leftHandSideToUpper();
        }
    }

    //------------------------------------------------------------------------
    // Boolean
    //------------------------------------------------------------------------
    /**
     * Constructor for truth conditions.
     * @param searchClass  the search class
     * @param searchAttribute  the search attribute
     * @param relationalOp  the relational operator - IS_TRUE or IS_FALSE
     * @exception QueryException  if there was an error constructing the expression
     */
    public SearchCondition(Class searchClass, String searchAttribute, String relationalOp) throws QueryException
    {
        initialize(searchClass, searchAttribute, relationalOp, null);
        validateSearchTerm(Boolean.class);
    }

    //------------------------------------------------------------------------
    // BigDecimal
    //------------------------------------------------------------------------
    /**
     * Constructor using a BigDecimal rhs value.
     * @param searchClass  the class to search upon
     * @param searchAttribute  the attribute to search upon
     * @param relationalOp  the relational operator
     * @param searchValue  a BigDecimal value
     * @exception QueryException if there was an error constructing the expression.
     */
    public SearchCondition(Class searchClass, String searchAttribute, String relationalOp, BigDecimal searchValue) throws QueryException
    {
        initialize(searchClass, searchAttribute, relationalOp, searchValue);
        validateSearchTerm(BigDecimal.class);
    }

    //------------------------------------------------------------------------
    // Byte
    //------------------------------------------------------------------------
    /**
     * Constructor using a Byte rhs value.
     * @param searchClass  the class to search upon
     * @param searchAttribute  the attribute to search upon
     * @param relationalOp  the relational operator
     * @param searchValue  a Byte value
     * @exception QueryException if there was an error constructing the expression.
     */
    public SearchCondition(Class searchClass, String searchAttribute, String relationalOp, Byte searchValue) throws QueryException
    {
        initialize(searchClass, searchAttribute, relationalOp, searchValue);
        validateSearchTerm(Byte.class);
    }

    //------------------------------------------------------------------------
    // byte
    //------------------------------------------------------------------------
    /**
     * Constructor using a primitive rhs byte value.
     * @param searchClass  the class to search upon
     * @param searchAttribute  the attribute to search upon
     * @param relationalOp  the relational operator
     * @param searchValue  a primitive byte
     * @exception QueryException if there was an error constructing the expression.
     */
    public SearchCondition(Class searchClass, String searchAttribute, String relationalOp, byte searchValue) throws QueryException
    {
        this(searchClass, searchAttribute, relationalOp, new Byte(searchValue));
    }

    //------------------------------------------------------------------------
    // Double
    //------------------------------------------------------------------------
    /**
     * Constructor using a Double rhs value.
     * @param searchClass  the class to search upon
     * @param searchAttribute  the attribute to search upon
     * @param relationalOp  the relational operator
     * @param searchValue  a Double value
     * @exception QueryException if there was an error constructing the expression.
     */
    public SearchCondition(Class searchClass, String searchAttribute, String relationalOp, Double searchValue) throws QueryException
    {
        initialize(searchClass, searchAttribute, relationalOp, searchValue);
        validateSearchTerm(Double.class);
    }

    //------------------------------------------------------------------------
    // double
    //------------------------------------------------------------------------
    /**
     * Constructor using a primitive rhs double value.
     * @param searchClass  the class to search upon
     * @param searchAttribute  the attribute to search upon
     * @param relationalOp  the relational operator
     * @param searchValue  a primitive double
     * @exception QueryException if there was an error constructing the expression.
     */
    public SearchCondition(Class searchClass, String searchAttribute, String relationalOp, double searchValue) throws QueryException
    {
        this(searchClass, searchAttribute, relationalOp, new Double(searchValue));
    }

    //------------------------------------------------------------------------
    // Float
    //------------------------------------------------------------------------
    /**
     * Constructor using a Float rhs value.
     * @param searchClass  the class to search upon
     * @param searchAttribute  the attribute to search upon
     * @param relationalOp  the relational operator
     * @param searchValue  a Float value
     * @exception QueryException if there was an error constructing the expression.
     */
    public SearchCondition(Class searchClass, String searchAttribute, String relationalOp, Float searchValue) throws QueryException
    {
        initialize(searchClass, searchAttribute, relationalOp, searchValue);
        validateSearchTerm(Float.class);
    }

    //------------------------------------------------------------------------
    // float
    //------------------------------------------------------------------------
    /**
     * Constructor using a primitive rhs float value.
     * @param searchClass  the class to search upon
     * @param searchAttribute  the attribute to search upon
     * @param relationalOp  the relational operator
     * @param searchValue  a primitive float
     * @exception QueryException if there was an error constructing the expression.
     */
    public SearchCondition(Class searchClass, String searchAttribute, String relationalOp, float searchValue) throws QueryException
    {
        this(searchClass, searchAttribute, relationalOp, new Float(searchValue));
    }

    //------------------------------------------------------------------------
    // Integer
    //------------------------------------------------------------------------
    /**
     * Constructor using an Integer rhs value.
     * @param searchClass  the class to search upon
     * @param searchAttribute  the attribute to search upon
     * @param relationalOp  the relational operator
     * @param searchValue  an Integer value
     * @exception QueryException if there was an error constructing the expression.
     */
    public SearchCondition(Class searchClass, String searchAttribute, String relationalOp, Integer searchValue) throws QueryException
    {
        initialize(searchClass, searchAttribute, relationalOp, searchValue);
        validateSearchTerm(Integer.class);
    }

    //------------------------------------------------------------------------
    // int
    //------------------------------------------------------------------------
    /**
     * Constructor using a primitive rhs int value.
     * @param searchClass  the class to search upon
     * @param searchAttribute  the attribute to search upon
     * @param relationalOp  the relational operator
     * @param searchValue  a primitive int
     * @exception QueryException if there was an error constructing the expression.
     */
    public SearchCondition(Class searchClass, String searchAttribute, String relationalOp, int searchValue) throws QueryException
    {
        this(searchClass, searchAttribute, relationalOp, new Integer(searchValue));
    }

    //------------------------------------------------------------------------
    // Long
    //------------------------------------------------------------------------
    /**
     * Constructor using a Long rhs value.
     * @param searchClass  the class to search upon
     * @param searchAttribute  the attribute to search upon
     * @param relationalOp  the relational operator
     * @param searchValue  a Long value
     * @exception QueryException if there was an error constructing the expression.
     */
    public SearchCondition(Class searchClass, String searchAttribute, String relationalOp, Long searchValue) throws QueryException
    {
        initialize(searchClass, searchAttribute, relationalOp, searchValue);
        validateSearchTerm(Long.class);
    }

    //------------------------------------------------------------------------
    // long
    //------------------------------------------------------------------------
    /**
     * Constructor using a primitive rhs long value.
     * @param searchClass  the class to search upon
     * @param searchAttribute  the attribute to search upon
     * @param relationalOp  the relational operator
     * @param searchValue  a primitive long
     * @exception QueryException if there was an error constructing the expression.
     */
    public SearchCondition(Class searchClass, String searchAttribute, String relationalOp, long searchValue) throws QueryException
    {
        this(searchClass, searchAttribute, relationalOp, new Long(searchValue));
    }

    //------------------------------------------------------------------------
    // long array
    //------------------------------------------------------------------------
    /**
     * Constructor using a long array as search criteria.
     * @param searchClass  the class to search upon
     * @param searchAttribute  the attribute to search upon
     * @param searchValues  an array of long values to search upon
     * @exception QueryException if there was an error constructing the expression.
     */
    public SearchCondition(Class searchClass, String searchAttribute, long[] searchValues) throws QueryException
    {
        this(searchClass, searchAttribute, searchValues, false/*notIn*/);
    }

    //------------------------------------------------------------------------
    // Integer array
    //------------------------------------------------------------------------
    /**
     * Constructor using an Integer array as search criteria.
     * @param searchClass  the class to search upon
     * @param searchAttribute  the attribute to search upon
     * @param searchValues  an array of Integer values to search upon
     * @param notIn  the not functionality
     * @exception QueryException if there was an error constructing the expression.
     */
    public SearchCondition(Class searchClass, String searchAttribute, Integer[] searchValues, boolean notIn) throws QueryException
    {
        if ((searchValues == null) || (searchValues.length == 0)) {
            throw new QueryException(RESOURCE, "9", null);
        }
        initialize(searchClass, searchAttribute, notIn ? NOT_IN : IN, new ArrayExpression(searchValues));
        validateSearchTerm(Integer.class);
    }

    //------------------------------------------------------------------------
    // long array
    //------------------------------------------------------------------------
    /**
     * Constructor using a long array as search criteria.
     * @param searchClass  the class to search upon
     * @param searchAttribute  the attribute to search upon
     * @param searchValues  an array of long values to search upon
     * @param notIn  the not functionality
     * @exception QueryException if there was an error constructing the expression.
     */
    public SearchCondition(Class searchClass, String searchAttribute, long[] searchValues, boolean notIn) throws QueryException
    {
        if ((searchValues == null) || (searchValues.length == 0)) {
            throw new QueryException(RESOURCE, "9", null);
        }
        initialize(searchClass, searchAttribute, notIn ? NOT_IN : IN, new ArrayExpression(searchValues));
        validateSearchTerm(Long.class);
    }

    //------------------------------------------------------------------------
    // Short
    //------------------------------------------------------------------------
    /**
     * Constructor using a Short rhs value.
     * @param searchClass  the class to search upon
     * @param searchAttribute  the attribute to search upon
     * @param relationalOp  the relational operator
     * @param searchValue  a Short value
     * @exception QueryException if there was an error constructing the expression.
     */
    public SearchCondition(Class searchClass, String searchAttribute, String relationalOp, Short searchValue) throws QueryException
    {
        initialize(searchClass, searchAttribute, relationalOp, searchValue);
        validateSearchTerm(Short.class);
    }

    //------------------------------------------------------------------------
    // short
    //------------------------------------------------------------------------
    /**
     * Constructor using a primitive rhs short value.
     * @param searchClass  the class to search upon
     * @param searchAttribute  the attribute to search upon
     * @param relationalOp  the relational operator
     * @param searchValue  a primitive short
     * @exception QueryException if there was an error constructing the expression.
     */
    public SearchCondition(Class searchClass, String searchAttribute, String relationalOp, short searchValue) throws QueryException
    {
        this(searchClass, searchAttribute, relationalOp, new Short(searchValue));
    }

    //------------------------------------------------------------------------
    // Date
    //------------------------------------------------------------------------
    /**
     * Constructor using a Date value.
     * @param searchClass  the class to search upon
     * @param searchAttribute  the attribute to search upon
     * @param relationalOp  the relational operator
     * @param searchValue  a Date value
     * @exception QueryException if there was an error constructing the expression.
     */
    public SearchCondition(Class searchClass, String searchAttribute, String relationalOp, Date searchValue) throws QueryException
    {
        boolean useTime = false;
        // With date truncation on and a default time zone offset other than zero at that instant,
        // the value is truncated and then compared as a timestamp instead of a date. A null
        // searchValue throws NullPointerException here.
        if (DBProperties.PDS_TRUNCATE_DATE) {
            useTime = TimeZone.getDefault().getOffset(searchValue.getTime()) != 0;
            if (useTime) {
                LOGGER.info("Using Date with time due to non-zero timezone offset");
                searchValue = new Date(DatastoreUtilities.truncateToDate(searchValue.getTime()));
            }
        }
        initialize(searchClass, searchAttribute, relationalOp, SQLFunction.newSQLFunction("TO_DATE", new DateExpression(searchValue, useTime ? DateExpression.TIMESTAMP_JAVA_FORMAT : DateExpression.DATE_JAVA_FORMAT), new ConstantExpression(useTime ? SQLFunction.TIMESTAMP_SQL_FORMAT : SQLFunction.DATE_SQL_FORMAT)));
        validateSearchTerm(Date.class);
    }

    //------------------------------------------------------------------------
    // Time
    //------------------------------------------------------------------------
    /**
     * Constructor using a Time value.
     * @param searchClass  the class to search upon
     * @param searchAttribute  the attribute to search upon
     * @param relationalOp  the relational operator
     * @param searchValue  a Time value
     * @exception QueryException if there was an error constructing the expression.
     */
    public SearchCondition(Class searchClass, String searchAttribute, String relationalOp, Time searchValue) throws QueryException
    {
        initialize(searchClass, searchAttribute, relationalOp, SQLFunction.newSQLFunction("TO_DATE", new DateExpression(searchValue, DateExpression.TIME_JAVA_FORMAT), new ConstantExpression(SQLFunction.TIME_SQL_FORMAT)));
        validateSearchTerm(Time.class);
    }

    //------------------------------------------------------------------------
    // Timestamp
    //------------------------------------------------------------------------
    /**
     * Constructor using a Timestamp value.
     * @param searchClass  the class to search upon
     * @param searchAttribute  the attribute to search upon
     * @param relationalOp  the relational operator
     * @param searchValue  a Timestamp value
     * @exception QueryException if there was an error constructing the expression.
     */
    public SearchCondition(Class searchClass, String searchAttribute, String relationalOp, Timestamp searchValue) throws QueryException
    {
        initialize(searchClass, searchAttribute, relationalOp, SQLFunction.newSQLFunction("TO_DATE", new DateExpression(searchValue, DateExpression.TIMESTAMP_JAVA_FORMAT), new ConstantExpression(SQLFunction.TIMESTAMP_SQL_FORMAT)));
        validateSearchTerm(Timestamp.class);
    }

    //------------------------------------------------------------------------
    // Range Implementations
    //------------------------------------------------------------------------
    public SearchCondition(Class searchClass, String searchAttribute, boolean isBetween, AttributeRange attrRange) throws QueryException
    {
        Object start = attrRange.getStart();
        Object end = attrRange.getEnd();
        // Both ends set gives BETWEEN or NOT BETWEEN. A start alone gives ">= start" for between
        // and "< start" for not between. An end alone gives "<= end" for between and "> end" for
        // not between. Both ends missing is an error. The one-ended cases treat the bound the
        // same way as BETWEEN and NOT BETWEEN do.
        if (start == null && end == null) {
            throw new QueryException(RESOURCE, "39", null);
        }
        else if (start != null && end != null) {
            initialize(searchClass, searchAttribute, isBetween ? BETWEEN : NOT_BETWEEN, new RangeExpression(attrRange));
        }
        else if (start != null) {
            initialize(searchClass, searchAttribute, (isBetween ? GREATER_THAN_OR_EQUAL : LESS_THAN), ConstantExpression.newExpression(start));
        }
        else {
            initialize(searchClass, searchAttribute, (isBetween ? LESS_THAN_OR_EQUAL : GREATER_THAN), ConstantExpression.newExpression(end));
        }
    }

    //------------------------------------------------------------------------
    // EnumeratedType
    //------------------------------------------------------------------------
    /**
     * Constructor for use with EnumeratedTypes.
     * @param searchClass  the class to search upon
     * @param searchAttribute  the attribute to search upon
     * @param relationalOp  either be equal, or not equal
     * @param enumType  an EnumeratedType
     * @exception QueryException if there was an error constructing the expression.
     */
    public SearchCondition(Class searchClass, String searchAttribute, String relationalOp, EnumeratedType enumType) throws QueryException
    {
        initialize(searchClass, searchAttribute, relationalOp, new ConstantExpression(enumType.toString()));
        validateSearchTerm(enumType.getClass());
    }

    //------------------------------------------------------------------------
    // Enum
    //------------------------------------------------------------------------
    /**
     * Constructor for use with Java enums.
     * @param searchClass  the class to search upon
     * @param searchAttribute  the attribute to search upon
     * @param relationalOp  either be equal, or not equal
     * @param e  an enum
     * @exception QueryException if there was an error constructing the expression.
     */
    public SearchCondition(Class searchClass, String searchAttribute, String relationalOp, Enum e) throws QueryException
    {
        initialize(searchClass, searchAttribute, relationalOp, new ConstantExpression(e.name()));
        validateSearchTerm(e.getClass());
    }

    //------------------------------------------------------------------------
    // Null Implementations
    //------------------------------------------------------------------------
    /**
     * Constructor for null and not null conditions.
     * @param searchClass  the class to search upon
     * @param searchAttribute  the attribute to search upon
     * @param isIsNull  a boolean value to determine is null, versus not null
     * @exception QueryException if there was an error constructing the expression.
     */
    public SearchCondition(Class searchClass, String searchAttribute, boolean isIsNull) throws QueryException
    {
        initialize(searchClass, searchAttribute, (isIsNull ? IS_NULL : NOT_NULL), null);
    }

    //------------------------------------------------------------------------
    // Join Implementations
    //------------------------------------------------------------------------
    /**
     * Constructor to join two classes on equality.
     * @param searchClass  the class to search upon
     * @param searchAttribute  the attribute to search upon
     * @param joinClass  the join class
     * @param joinAttribute  the join attribute
     * @exception QueryException if there was an error constructing the expression.
     */
    public SearchCondition(Class searchClass, String searchAttribute, Class joinClass, String joinAttribute) throws QueryException
    {
        initialize(searchClass, joinClass, searchAttribute, joinAttribute, EQUAL);
    }

    //------------------------------------------------------------------------
    public SearchCondition(Class searchClass, String searchAttribute, String relationalOp, boolean y) throws QueryException
    {
        // The boolean argument is not used.
        initialize(searchClass, searchAttribute, relationalOp, new ConstantExpression());
    }

    //------------------------------------------------------------------------
    private void initialize(Class searchClass, String searchAttribute, String relationalOp, Object constantValue) throws QueryException
    {
        initialize(searchClass, searchAttribute, relationalOp, constantValue == null ? null : new ConstantExpression(constantValue));
    }

    //------------------------------------------------------------------------
    private void initialize(Class searchClass, Class joinClass, String searchAttribute, String joinAttribute, String relationalOp) throws QueryException
    {
        initialize(searchClass, searchAttribute, relationalOp, new ClassAttribute(joinClass, joinAttribute));
    }

    //------------------------------------------------------------------------
    private void initialize(Class searchClass, String searchAttribute, String relationalOp, RelationalExpression rhs) throws QueryException
    {
        initialize(new ClassAttribute(searchClass, searchAttribute), relationalOp, rhs);
    }

    //------------------------------------------------------------------------
    private void initialize(RelationalExpression lhs, String relationalOp, RelationalExpression rhs) throws QueryException
    {
        initialize(lhs, relationalOp, rhs, -1, -1);
    }

    //------------------------------------------------------------------------
    private void initialize(RelationalExpression lhs, String relationalOp, RelationalExpression rhs, int lhsIndex, int rhsIndex) throws QueryException
    {
        // Only the IS_TRUE and IS_FALSE constants themselves are rewritten, because the test
        // compares references. An equal string from another source is not rewritten; it passes
        // checkOperator and is stored as the operator "TRUE" or "FALSE".
        if (IS_TRUE == relationalOp || IS_FALSE == relationalOp) { // current interface does use TRUE and FALSE as identifiers
            // truth or falsehood
            initialize(lhs, "=", new ConstantExpression(new Integer(relationalOp == IS_TRUE ? 1 : 0)));
        }
        else {
            // all other situations
            leftHandSide = lhs;
            // checkOperator trims its argument, but the untrimmed string is the one stored. An
            // operator such as " = " is accepted and later written out with its spaces.
            if (! checkOperator(relationalOp)) {
                Object[] args = new Object[]{relationalOp};
                throw new QueryException(RESOURCE, "127", args);
            }
            operator = relationalOp;
            // IS NULL or IS NOT NULL then no RHS
            if (IS_NULL.equals(relationalOp) || NOT_NULL.equals(relationalOp)) {
                rightHandSide = null;
            }
            else {
                rightHandSide = rhs;
            }
        }

        // Convert single element arrays into equality test.
        if ((IN.equals(operator) || NOT_IN.equals(operator)) && (rightHandSide instanceof ArrayExpression)) {
            Object resultObject = ((ArrayExpression) rightHandSide).getSingleValue();

            if (resultObject != null) {
                operator = IN.equals(operator) ? "=" : "<>";
                rightHandSide = new ConstantExpression(resultObject);
            }
        }

        // assign table indicies if specified
        setLeftFromIndex(lhsIndex);
        setRightFromIndex(rhsIndex);
    }

    //------------------------------------------------------------------------
    public boolean isJoinCondition()
    {
        // The result is cached as a tri-state: -1 means not computed, 0 means no, and 1 means yes.
        // A condition counts as a join when its indices name two different tables, or when it has
        // one table and an outer join flag is set. The cache is transient, so it is recomputed
        // after deserialization or clone.
        if( isJoinCondition == -1 ) {
            isJoinCondition = 0;
            if( joinFromIndicies == null ) {
                int[] outerJoinIndex = getJoinFromIndex();
                if( outerJoinIndex != null
                    && (outerJoinIndex[RIGHT_FROM_INDEX] != -1
                                || outerJoin != NO_OUTER_JOIN) ) {
                    // joinFromIndicies is created here only once. Later calls to getJoinIndex
                    // reuse the same object and only update its outer join side.
                    joinFromIndicies = new JoinIndex( outerJoinIndex );
               }
            }
            if( joinFromIndicies != null ) {
                isJoinCondition = 1;
            }
        }
        return isJoinCondition == 1;
    }

    //------------------------------------------------------------------------
    public int getOuterJoin()
    {
        return outerJoin;
    }


    //------------------------------------------------------------------------
    public void setOuterJoin( int outerJoin ) throws WTPropertyVetoException
    {
        this.outerJoin = outerJoin;
    }

    //------------------------------------------------------------------------
    public String getOption()
    {
        return option;
    }

    //------------------------------------------------------------------------
    public void setOption(String spec) throws WTPropertyVetoException
    {
        optionValidate(spec);
        // The option must be exactly two space-separated words, the first being ESCAPE (case
        // ignored). The second word must be 3 characters long with quotes at positions 0 and 2, as
        // in 'x', or 5 characters long with quotes at positions 1 and 3. Anything else is vetoed
        // and the previous option is kept.
        String[] escPhrase = WTStringUtilities.toArray(spec, " ");
        boolean escValid = escPhrase.length == 2 && escPhrase[0].equalsIgnoreCase(ESCAPE);

        if (escValid) {
            int len = escPhrase[1].length();
            escValid = (len == 3 || len == 5);
            if (escValid) {
                int first = len == 3 ? 0 : 1;
                escValid = escPhrase[1].charAt(first) == '\'' && escPhrase[1].charAt(first+2) == '\'';
            }
        }
        if (! escValid) {
            Object[] args = new Object[]{spec};
            throw new WTPropertyVetoException(RESOURCE, "121", args, new PropertyChangeEvent(this, "option", option, spec));
        }
        option = spec;
    }

    //------------------------------------------------------------------------
    private void optionValidate(String spec) throws WTPropertyVetoException
    {
        // the option is limited to 200 characters
        if (spec != null && spec.length() > 200) {
            Object[] args = new Object[]{new PropertyDisplayName(CLASSNAME, "option"), "200"};
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", args, new PropertyChangeEvent(this, "option", option, spec));
        }
    }

    //------------------------------------------------------------------------
    public String getAttributeName()
    {
        return (leftHandSide != null && (leftHandSide instanceof ClassAttribute)) ?
                ((ClassAttribute) leftHandSide).getAttributeName() : null;
    }

    //------------------------------------------------------------------------
    public String getOperator()
    {
        return operator;
    }

    //------------------------------------------------------------------------
    public int[] getFromIndicies()
    {
        return fromIndicies;
    }

    //------------------------------------------------------------------------
    public int getLeftFromIndex()
    {
        // The left index is always slot 0. It is -1 when the left side has no tables or no indices
        // were assigned.
        return leftHandSide.getFromCount() > 0 && fromIndicies != null ? fromIndicies[LEFT_FROM_INDEX] : -1;
    }

    //------------------------------------------------------------------------
    /**
     * This method assigns the fromIndex value of all invoked subordinate expressions to
     * the value of fromIndex.
     * @param fromIndex  the value for fromIndex
     */
    public void setLeftFromIndex(int fromIndex)
    {
        // The array is sized for both sides so that setRightFromIndex can fill the slots after the
        // left ones. For example, with a left count of 1 and a right count of 1, fromIndicies has
        // length 2 and slot 0 holds the left index.
        int fromCount = leftHandSide.getFromCount();
        if (fromCount > 0) {
            if (fromIndicies == null) {
                fromIndicies = new int[getFromCount()];
            }
            for (int ii = 0; ii < fromCount; ii++) {
                fromIndicies[ii] = fromIndex;
            }
        }
    }

    //------------------------------------------------------------------------
    public int getRightFromIndex()
    {
        int leftFromCount = leftHandSide.getFromCount();
        int rightFromCount = rightHandSide == null ? 0 : rightHandSide.getFromCount();
        // The right index is read from the first slot after the left entries. It is -1 when the
        // right side has no tables or when the array is too short to hold that slot.
        return rightFromCount > 0 && fromIndicies != null && leftFromCount < fromIndicies.length ? fromIndicies[leftFromCount] : -1;
    }

    //------------------------------------------------------------------------
    /**
     * This method assigns the fromIndex value of all invoked subordinate expressions to
     * the value of fromIndex.
     * @param fromIndex  the value for fromIndex
     */
    public void setRightFromIndex(int fromIndex)
    {
        int leftFromCount = leftHandSide.getFromCount();
        int rightFromCount = rightHandSide == null ? 0 : rightHandSide.getFromCount();
        if (rightFromCount > 0) {
            int fromCount = leftFromCount + rightFromCount;
            if (fromIndicies == null) {
                fromIndicies = new int[fromCount];
            }
            // Right hand entries start right after the left ones. For example, a left count of 2
            // and a right count of 1 means slot 2 receives fromIndex.
            for (int ii = leftFromCount; ii < fromCount; ii++) {
                fromIndicies[ii] = fromIndex;
            }
        }
    }

    //------------------------------------------------------------------------
    public String toString()
    {
        String str = null;
        // SQL text is rendered only inside the method server; elsewhere a fixed placeholder is
        // returned.
        if (RemoteMethodServer.ServerFlag) {
            try {
                str = getClause(false, false, null, null);
            }
            catch (QueryException e) {
                e.printStackTrace();
            }
        }
        else {
            str = "<SearchCondition>";
        }
        return str;
    }

    //------------------------------------------------------------------------
    // private methods
    private String getClause(boolean lhsBind, boolean rhsBind, Vector fromClause, Vector fromAliases ) throws QueryException
    {
        StringBuffer clause = new StringBuffer();
        clause.append('(');
        // Correlated attributes must be tied to outer tables before the subselect is rendered.
        if (rightHandSide instanceof SubSelectExpression || (leftHandSide instanceof SubSelectExpression)) {
            handleCorrelatedAttributes(fromClause, fromAliases);
        }

        /* Array expressions that need splitting are written as several
           conditions joined together. */
        if( (rightHandSide instanceof ArrayExpression)
            && ((ArrayExpression)rightHandSide).isSplitRequired(rhsBind) ) {
            ArrayExpression[] expArray = ((ArrayExpression)rightHandSide).split(rhsBind);
            String conjunction = operator.equals(IN) ? " OR " : " AND ";
            for (int ii = 0; ii < expArray.length; ) {
                clause.append(leftHandSide.getExpression(false, fromClause, fromAliases, isOuterJoin(LEFT_OUTER_JOIN)));
                clause.append(' ').append(operator);
                clause.append(' ');
                clause.append(expArray[ii].getExpression(false, fromClause, fromAliases, false));
                ++ii;
                if (ii < expArray.length) {
                    clause.append(conjunction);
                }
            }
        } else if( (leftHandSide instanceof ArrayExpression)
            && ((ArrayExpression)leftHandSide).isSplitRequired(lhsBind) ) {
            ArrayExpression[] expArray = ((ArrayExpression)leftHandSide).split(lhsBind);
            for (int ii = 0; ii < expArray.length; ) {
                clause.append(expArray[ii].getExpression(false, fromClause, fromAliases, false));
                clause.append(' ').append(operator);
                clause.append(' ');
                clause.append(rightHandSide.getExpression(rhsBind, fromClause, fromAliases, isOuterJoin(RIGHT_OUTER_JOIN)));
                ++ii;
                // A split left hand array is always joined with OR, whatever the operator.
                if (ii < expArray.length) {
                    clause.append(" OR ");
                }
            }
        } else if (rightHandSide instanceof SubSelectExpression) {
            String subSelStatement = rightHandSide.getExpression(rhsBind,  fromClause, fromAliases, false);
            // A subselect that renders to null is replaced with an empty placeholder subselect
            // built from its result builder, so the SQL stays well formed.
            if( subSelStatement == null ) {
                try {
                    subSelStatement = getDMLGenerator().buildEmptyDummySubSelectStatement(((SubSelectExpression)rightHandSide).getSubSelect().getResultBuilder());
                }
                catch( WTException e ) {
                    throw new QueryException(e);
                }
            }
            clause.append(leftHandSide.getExpression(lhsBind, fromClause, fromAliases, isOuterJoin(LEFT_OUTER_JOIN)));
            clause.append(' ').append(operator);
            clause.append(' ');
            clause.append(subSelStatement);
        } else {
	    boolean isLikeEquals = isLikeEquals();

            // The left side is never bound when the right side is an array; this matches what
            // getBindParameter collects.
            clause.append(leftHandSide.getExpression(rightHandSide instanceof ArrayExpression ? false : lhsBind, fromClause, fromAliases, isOuterJoin(LEFT_OUTER_JOIN)));
            clause.append(' ');
            // A LIKE whose constant has no unescaped matcher is written as "=". Its ESCAPE option
            // is left out below because "=" does not accept one.
            clause.append(isLikeEquals ? EQUAL : operator);
            clause.append(' ');

	    boolean forUse = false;

	    // For "=", "<>" and LIKE-as-equals, the right side is bound whenever binding is requested.
	    // Any other operator binds it unless the operator is LIKE.
	    if (isLikeEquals || operator.equals("=") || operator.equals("<>")) {
		forUse = true;
            }

	    if (rightHandSide != null) {
		clause.append(rightHandSide.getExpression(rhsBind ? (forUse ? true : isLikeUseBind()) : false, fromClause, fromAliases, isOuterJoin(RIGHT_OUTER_JOIN)));
	    }

            if( option != null && !isLikeEquals) {
                clause.append(' ').append(option);
            }
        }
        clause.append(')');
        return clause.toString();
    }

    //------------------------------------------------------------------------
    private boolean isOuterJoin( int number ) {
        // The old-style outer join marker is passed to the expressions only when SQL99 join syntax
        // is off, and only on the side that matches the outer join flag.
        return !DBProperties.ENABLE_SQL99_OUTERJOIN_SYNTAX && outerJoin == number;
    }

    //------------------------------------------------------------------------
    private boolean isLikeUseBind()
    {
	boolean useBind=true;

        if (operator != null) {
	    if( operator.equals(LIKE) ) {
		useBind=false;
	    }
        }

        return useBind;
    }

    //------------------------------------------------------------------------
    private boolean isLikeEquals()
    {
	boolean likeEquals=false;

        if (operator != null) {
	    if( operator.equals(LIKE) ) {
		if ( rightHandSide instanceof ConstantExpression ) {
		    likeEquals = ! ((ConstantExpression)rightHandSide).isUnescapedMatcher();
		}
	    }
        }

        return likeEquals;
    }

    //------------------------------------------------------------------------
    private void validateSearchTerm(Class clas) throws QueryException
    {
        // Only a plain ClassAttribute on the left is type-checked; function or subselect left
        // sides skip the check.
        if (leftHandSide != null && leftHandSide instanceof ClassAttribute) {
            checkType(clas, (ClassAttribute) leftHandSide);
        }
    }

    //------------------------------------------------------------------------
    private void checkType(Class searchClass, ClassAttribute attribute) throws QueryException
    {
        Class jdbcClass = null;

        try {
             jdbcClass = DatabaseInfoUtilities.getColumnClass(attribute);
	}
	catch (WTException e) {
	    throw new QueryException(e);
	}

        // Strings are accepted for VARCHAR columns and Integers for INTEGER columns
        // even when the mapped column class differs.
        if (! jdbcClass.isAssignableFrom(searchClass)) {
            int sqlType = 0;
            try {
                sqlType = attribute.getColumnDescriptor().getSQLType();
            }
            catch (PersistenceException e) {
                throw new QueryException(e);
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("checkType(): sqlType=" + sqlType + " javaType=" + searchClass.getName());
            }
            boolean error = ! (((sqlType == Types.VARCHAR) && String.class.getName().equals(searchClass.getName())) ||
                             ((sqlType == Types.INTEGER) && Integer.class.getName().equals(searchClass.getName())));
            if (error) {
                Object[] args = new Object[]{attribute.getAttributeName(), jdbcClass.getName(), searchClass.getName()};
                throw new QueryException(RESOURCE, "4", args);
            }
        }
    }

    //------------------------------------------------------------------------
    /**
     * Internal method to wrap the LHS expression in an UPPER function.
     */
    private void leftHandSideToUpper() throws QueryException
    {
        // The cast requires the left side to be a column expression. The constructors that call
        // this always build a ClassAttribute first.
        leftHandSide = SQLFunction.newSQLFunction("UPPER", (ColumnExpression) leftHandSide);
    }

    //------------------------------------------------------------------------
    private boolean checkAdvancedQuery(RelationalExpression expr)
    {
        boolean advanced = false;
        if (expr != null) {
            if (expr instanceof SubSelectExpression) {
                advanced = true;
            }
            else if (expr instanceof SQLFunction) {
                advanced = ((SQLFunction) expr).isAggregate();
            }
	    else if (expr instanceof KeywordExpression) {
	        advanced = KeywordExpression.ROWNUM.getValue().equals(((KeywordExpression)expr).getValue());
            }
        }
        return advanced;
    }

    //------------------------------------------------------------------------
    // utility
    private boolean checkOperator(String operator)
    {
        boolean valid = false;
        String op = operator.trim();
        if (   op.equals(EQUAL) ||
               op.equals(NOT_EQUAL) ||
               op.equals(LIKE) ||
               op.equals(NOT_LIKE) ||
               op.equals(GREATER_THAN) ||
               op.equals(GREATER_THAN_OR_EQUAL) ||
               op.equals(LESS_THAN) ||
               op.equals(LESS_THAN_OR_EQUAL) ||
               op.equals(IS_TRUE) ||
               op.equals(IS_FALSE) ||
               op.equals(IS_NULL) ||
               op.equals(NOT_NULL) ||
               op.equals(IN) ||
               op.equals(BETWEEN) ||
               op.equals(NOT_IN) ||
               op.equals(NOT_BETWEEN) ) {
            valid = true;
        }
        return valid;
    }

    //------------------------------------------------------------------------
    private DMLGenerator getDMLGenerator()
    {
        // The generator is looked up once and kept in a static field for all conditions.
        if(dmlGenerator == null) {
            dmlGenerator = (DMLGenerator)DataServiceFactory.getDefault().get(DMLGenerator.class);
        }
        return dmlGenerator;
    }

    //------------------------------------------------------------------------
    private int[] getJoinFromIndex()
    {
        // This reduces fromIndicies to a pair {left, right}. The first index other than -1 becomes
        // left, and the first later index that differs from it becomes right. For example, {2, 2,
        // 5} gives {2, 5}, {3, -1} gives {3, -1}, and {-1, -1} gives null.
        int[] joinIndex = null;
        int length = fromIndicies == null ? 0 : fromIndicies.length;
        if( fromIndicies != null && length >= 1 ) {
            for( int i = 0; i < length; i++ ) {
                if( fromIndicies[i] != -1 ) {
                    if(joinIndex == null) {
                        joinIndex = new int[2];
                        joinIndex[LEFT_FROM_INDEX] = fromIndicies[i];
                        joinIndex[RIGHT_FROM_INDEX] = -1;
                    }
                    else if( joinIndex[LEFT_FROM_INDEX] != fromIndicies[i] ) {
                        joinIndex[RIGHT_FROM_INDEX] = fromIndicies[i];
                        return joinIndex;
                    }
                }
            }
        }
        return joinIndex == null ? null : joinIndex;
    }

    //------------------------------------------------------------------------
    // EXTERNALIZATION METHODS
    //------------------------------------------------------------------------
    public void writeExternal(ObjectOutput output) throws IOException
    {
        // Fields are written in a fixed order that both read paths depend on. Changing the order
        // or adding a field requires a new version id and a matching reader.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        output.writeInt(bindParameterCount);
        output.writeInt(bindParameterOffset);
        output.writeObject(fromIndicies);
        output.writeObject(leftHandSide);
        output.writeObject(operator);
        output.writeObject(option);
        output.writeInt(outerJoin);
        output.writeObject(rightHandSide);
    }

    //------------------------------------------------------------------------
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
        long  internVersion = input.readLong();
        readVersion(this, input, internVersion, false, false);
    }

    //------------------------------------------------------------------------
    protected boolean readVersion(SearchCondition thisObj, ObjectInput input, long internalVersion, boolean rewrite, boolean okToHandleBlobColumns) throws IOException, ClassNotFoundException
    {
        boolean needRewrite = true;

        // The current format reads directly. Any other id goes to readOldVersion, which accepts
        // only the old format id and rejects everything else with InvalidClassException.
        if (internalVersion == EXTERNALIZATION_VERSION_UID) {
            needRewrite = readVersion_19132986965136610L(input, internalVersion, okToHandleBlobColumns);
        }
        else {
            needRewrite = readOldVersion(input, internalVersion, rewrite, okToHandleBlobColumns);
            // When the object is read from stored data in an older form, it asks to be written
            // back in the current form.
            if (input instanceof PDSObjectInput) {
                // In case the external form has been evolved, request it to be written in current form.
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }
        return needRewrite;
    }

    private boolean readOldVersion(ObjectInput input, long oldVersion, boolean rewrite, boolean okToHandleBlobColumns) throws IOException, ClassNotFoundException
    {
        boolean needRewrite = true;

        if (oldVersion == OLD_FORMAT_VERSION_UID) {
            // The old format has the same field order as the current one, so the result always
            // requests a rewrite.
            bindParameterCount = input.readInt();
            bindParameterOffset = input.readInt();
            fromIndicies = (int[]) input.readObject();
            leftHandSide = (RelationalExpression) input.readObject();
            operator = (String) input.readObject();
            option = (String) input.readObject();
            outerJoin = input.readInt();
            rightHandSide = (RelationalExpression) input.readObject();

            needRewrite = true;
        }
        else {
            String str = "Local class not compatible: stream classdesc externalizationVersionUID=" + oldVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID;
            throw new InvalidClassException(CLASSNAME, str);
        }
        return needRewrite;
    }

    //------------------------------------------------------------------------
    private boolean readVersion_19132986965136610L(ObjectInput input, long internVersion, boolean okToHandleBlobColumns) throws IOException, ClassNotFoundException
    {
        // The read order must match writeExternal exactly. The transient caches and the advanced
        // query flag are not read, so they are back at their defaults after deserialization.
        bindParameterCount = input.readInt();
	    bindParameterOffset = input.readInt();
        fromIndicies = (int[]) input.readObject();
        leftHandSide = (RelationalExpression) input.readObject();
        operator = (String) input.readObject();
        option = (String) input.readObject();
        outerJoin = input.readInt();
        rightHandSide = (RelationalExpression) input.readObject();

        return true;
    }
}
