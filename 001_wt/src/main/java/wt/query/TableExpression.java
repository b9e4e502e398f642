package wt.query;

import java.util.Vector;

import wt.pds.AccessControllerProcessor;
import wt.pds.AttributeMapInfo;
import wt.pds.ItemBuilder;
import wt.pom.PersistenceException;
import wt.util.WTException;

/**
 * A table source in a query's FROM clause. It carries the access-control, descendant,
 * advanced-query and bind settings and renders itself as SQL DML.
 */
public interface TableExpression extends Cloneable
{
    /**
     * These constants name the attributes exposed by the getters and setters below.
     */
    public static String TABLE_CLASS             = "tableClass";
    public static String BIND_PARAMETER          = "bindParameter";
    public static String ACCESS_CONTROL_REQUIRED = "accessControlRequired";
    public static String DESCENDANTS_INCLUDED    = "descendantsIncluded";
    public static String ADVANCED_QUERY          = "advancedQuery";
    public static String ADVANCED_QUERY_ENABLED  = "advancedQueryEnabled";

    //attribute in-lining setting
    public static String USE_BIND                = "useBind";
    /**
     * This names the attribute reported by isDefaultSetting.
     */
    public static String DEFAULT_SETTING         = "defaultSetting";

    /**
     * This method getter for <b> tableClass</b> attribute.
     * @return               <em>tableClass</em> attribute of the
     *                       <a href="TableExpression.html">
     *                       TableExpression</a> object specified
     */
    public abstract Class getTableClass();

    /**
     * Returns the value to bind for this table expression, or null when there is none.
     */
    public abstract Object getBindParameter() throws WTException;

    /**
     * This method getter for <b> accessControlRequired</b> attribute.
     * <p>
     * This attribute specifies whether the data exposed by this table
     * is subject to access control to ensure the data is appropriate
     * for the session under which access is requested.
     * @return               <em>accessControlRequired</em> attribute of the
     *                       <a href="TableExpression.html">
     *                       TableExpression</a> object specified
     * @see                  #setAccessControlRequired(boolean)
     */
    public abstract boolean isAccessControlRequired();

    /**
     * This method setter for <b> accessControlRequired</b> attribute.
     * <p>
     * This attribute specifies whether the data exposed by this table
     * is subject to access control to ensure the data is appropriate
     * for the session under which access is requested.
     * @param                <em>boolean</em> value to set for
     *                       <b>accessControlRequired</b> attribute of the
     *                       <a href="TableExpression.html">
     *                       TableExpression</a> object specified
     * @see                  #isAccessControlRequired()
     */
    public abstract void setAccessControlRequired(boolean accessControlRequired);

    /**
     * This method getter for <b> descendantsIncluded</b> attribute.
     * @return               <em>descendantsIncluded</em> attribute of the
     *                       <a href="TableExpression.html">
     *                       TableExpression</a> object specified
     * @see                  #setDescendantsIncluded(boolean)
     */
    public abstract boolean isDescendantsIncluded();

    /**
     * This method setter for <b> descendantsIncluded</b> attribute.
     * <p>
     * This attribute controls the inclusion of subclasses in table expressions.
     * @param                <em>boolean</em> value to set for
     *                       <b>descendantsIncluded</b> attribute of the
     *                       <a href="TableExpression.html">
     *                       TableExpression</a> object specified
     * @see                  #isDescendantsIncluded()
     */
    public abstract void setDescendantsIncluded(boolean descendantsIncluded);

    /**
     * This methods returns the advancedQuery switch of this table expression.
     */
    public abstract boolean isAdvancedQuery() throws WTException;

    /**
     * @see #isAdvancedQuery()
     */
    public abstract boolean isAdvancedQueryEnabled();

    /**
     * @see #isAdvancedQueryEnabled()
     */
    public abstract void setAdvancedQueryEnabled(boolean state);

    //attributes in-lining setting
    public abstract boolean isUseBind();
    /**
     * Sets whether values of this table are bound as parameters instead of being in-lined in the
     * SQL.
     */
    public abstract void setUseBind(boolean state);
    /**
     * Reports whether the bind setting is still the default, as opposed to one set explicitly.
     */
    public abstract boolean isDefaultSetting();

    /**
     * This method returns an vector containing the tables involved
     * in this table expression. This includes all descendants of this
     * class.
     *
     * @exception      wt.query.QueryException
     * @return         <em>java.util.Vector</em> containing tables involved
     *                 in an expression. The
     *                 elements are of type <em>Class</em> or <br>
     *                 <em>String</em>, directly
     *                 representing the tables contained in an expression.
     */
    public abstract Vector getTables() throws QueryException;

    /**
     * This method returns an string containing the query expression
     * in SQL DML.
     *
     * @param          attbuild
     *                 AttributeMapInfo which resolves attribute
     *                 name to column name
     * @param          secapi
     *                 AccessControlProcessor to use when getting
     *                 an access control expression due to dynamic
     *                 join requirements
     * @param          secuserkey
     *                 key for the entity (user) to use
     *                 when requesting secuity tables or views
     *                 for dynamic join
     * @param          tblcount
     *                 number of the next table expression to
     *                 use in appending to base tables
     * @param          usealias
     *                 true if alias is to be used
     * @param          matchclasses
     *                 true if descendant classes are to be
     *                 used when matching implied (from class)
     * @param          iswrapped
     *                 true if this is wrapped relation
     * @return         <em>String</em> containing SQL DML
     */
     public abstract String getExpression(AttributeMapInfo attbuild,
                                          AccessControllerProcessor secapi,
                                          String secuserkey,
                                          int tblcount,
                                          boolean usealias,
                                          boolean matchclasses,
                                          boolean iswrapped) throws WTException;

    /**
     * This method returns an boolean flag indicating whether the topmost class included
     * in this expression is the target of a dynamic join for secuity.  If not, then no
     * security is needed internally
     *
     * @return         <em>boolean</em> indicating whether access control is needed
     */
    public abstract boolean isAccessControlled() throws WTException;

    /**
     * This method returns an boolean flag indicating whether the topmost class included
     * in this expression is set to automatically use views to accomplish persistence and
     * processing needed.
     *
     * @return         <em>boolean</em> indicating whether automatic navigation to VIEWs is indicated
     */
    public abstract boolean isAutoNavigate() throws WTException;

    /**
     * This method provides the join condition for the specified table and
     * the current table expression.
     *
     * @exception      wt.util.WTException
     * @param          otherAlias the alias of the other side table
     * @return         <em>String</em> containing the join condition for this table
     *                 expression and the speciifed table. For example, if the other table
     *                 was A with primary key A.id, and the base table was B with
     *                 B.aid to A.id, then ' = B.aid ' would be returned.
     */
    public String getJoinCondition(String otherAlias, Class joineePersistable, boolean isOuterJoin)throws WTException;


    /**
     * This method allows subclasses to create or modify an ItemBuilder
     * for column access.
     *
     * @exception      wt.pom.PersistenceException
     * @param    paramClass   The base persistable class
     * @param    accIdentifier    An identifier that describes the purpose of
     *                             this Access
     */

    public ItemBuilder getColumnAccessItemBuilder(Class paramClass, int accIdentifier)throws PersistenceException;

    /**
     * This method adds a ClassAttribute object to the TableExpression.
     * @param                <em>ClassAttribute</em>
     */
    public void appendClassAttribute(ClassAttribute argClassAttribute);

    /**
     * Returns the classes this table expression is valid for, such as when matching attributes to
     * it.
     */
    public Class[] getValidClasses() throws WTException;

    /**
     * Clears the columns gathered through appendClassAttribute.
     */
    public void columnsReset();

    /**
     * Determine whether to use view table alias or modified table alias
     *
     * some functions such as select columns or
     * count(*)are applied to the view table whereas 'where'
     * condition and dynamic join is applied to the modified table.
     * Some functions such as selecting 'distinct' records
     * should use either modified table alias or view table alias.
     *
     * @return boolean
     */
    public boolean isUseViewTableAlias();

    /**
    The clone method makes a copy of this object and returns it.
    */

    public Object clone();
}
