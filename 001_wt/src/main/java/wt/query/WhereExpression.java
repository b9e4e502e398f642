package wt.query;

import java.util.List;
import java.util.Set;
import java.util.Vector;

import wt.util.WTException;

/**
 * A condition of a WHERE (or HAVING, or join ON) clause. The expression refers to the tables of
 * the FROM clause by position (from indicies); validate and setAliases bind it to the table
 * expressions and their aliases before getExpression renders the SQL text.
 */
public interface WhereExpression extends Cloneable {

    public Object getBindParameter() throws WTException;

    /** Number of FROM clause positions the expression refers to. */
    public int getFromCount();

    public int[] getFromIndicies();

    public int setFromIndicies(int[] fromIndicies, int position);

    public boolean isAdvancedQuery() throws WTException;

    public boolean isAdvancedQueryEnabled();

    public void setAdvancedQueryEnabled(boolean enabled);

    public List getCorrelatedClassAttributes();

    public int validate(TableExpression[] tables, int position) throws QueryException;

    public int setAliases(String[] aliases, int position) throws QueryException;

    public String getExpression(boolean useBind, Vector tables, Vector aliases) throws QueryException;

    public List getClassAttributes();

    /**
     * WhereClause.getJoinWhereClause calls these forms with false, ANDs what they return, and
     * treats a null result as no join condition.
     */
    public WhereExpression getJoinConditions(String fromAlias) throws QueryException;

    public boolean isAllJoinConditions(String fromAlias) throws QueryException;

    public WhereExpression getJoinConditions(String fromAlias, boolean forRemoval) throws QueryException;

    public boolean isAllJoinConditions(String fromAlias, boolean forRemoval) throws QueryException;

    public WhereExpression getJoinConditions(String fromAlias, int index, boolean mode) throws QueryException;

    public Set getJoinIndex();

    public WhereExpression getJoinConditions(JoinIndex joinIndex);

    public WhereExpression getJoinConditions(Set fromIndicies);

    public boolean isAllJoinConditions(Set fromIndicies);

    public boolean isAllJoinConditions(JoinIndex joinIndex);

    public boolean isAllOuterNonJoinConditions();

    public Object getBindParameterFrom(Vector bindParameters);

    public int setBindParameterIndicies(int currentIndex);

    /**
     * In SubSelectExpression each correlated attribute is bound to the table whose alias matches,
     * ignoring case, and to the first table otherwise.
     */
    public void handleCorrelatedAttributes(Vector tables, Vector fromAliases);

    /**
     * Redeclared public because Object.clone is protected; Cloneable alone does not let callers
     * copy through this interface.
     */
    public Object clone();
}
