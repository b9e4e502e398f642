/*
 * Supplies the fixed answers that a where expression with constant SQL text gives to the query
 * builder: it claims no FROM positions, aliases, bind values, correlated attributes or join
 * conditions. A subclass supplies only getConditionText, and both getExpression and toString
 * return that text unchanged. The advanced query flag is the only state; it is stored and reported
 * back but never changes the generated text.
 */
package wt.query;

import java.io.Serializable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import wt.util.WTException;

/**
 * Base of the where expressions that are always true or always false: they refer to no table and
 * bind no value.
 */
abstract class ConstantWhereExpression implements WhereExpression, Serializable {

    static final long serialVersionUID = 1;

    /**
     * Only read back by isAdvancedQueryEnabled; isAdvancedQuery answers false whatever this holds,
     * and getExpression ignores it.
     */
    private boolean advancedQueryEnabled;

    /** @return the SQL text of the condition */
    protected abstract String getConditionText();

    public Object getBindParameter() throws WTException {
        return null;
    }

    public int getFromCount() {
        return 0;
    }

    public int[] getFromIndicies() {
        return null;
    }

    /**
     * The expression occupies no FROM positions, so it takes nothing from the array and returns 0;
     * validate and setAliases below return 0 for the same reason.
     */
    public int setFromIndicies(int[] fromIndicies, int position) {
        return 0;
    }

    public boolean isAdvancedQuery() throws WTException {
        return false;
    }

    public boolean isAdvancedQueryEnabled() {
        return advancedQueryEnabled;
    }

    public void setAdvancedQueryEnabled(boolean enabled) {
        advancedQueryEnabled = enabled;
    }

    public List getCorrelatedClassAttributes() {
        return null;
    }

    public int validate(TableExpression[] tables, int position) throws QueryException {
        return 0;
    }

    public int setAliases(String[] aliases, int position) throws QueryException {
        return 0;
    }

    /**
     * The bind flag, tables and aliases are ignored because the text names no column and binds no
     * value, so it is identical in every statement.
     */
    public String getExpression(boolean useBind, Vector tables, Vector aliases) throws QueryException {
        return getConditionText();
    }

    public List getClassAttributes() {
        return null;
    }

    public WhereExpression getJoinConditions(String fromAlias) throws QueryException {
        return null;
    }

    public boolean isAllJoinConditions(String fromAlias) throws QueryException {
        return false;
    }

    public WhereExpression getJoinConditions(String fromAlias, boolean forRemoval) throws QueryException {
        return null;
    }

    public boolean isAllJoinConditions(String fromAlias, boolean forRemoval) throws QueryException {
        return false;
    }

    public WhereExpression getJoinConditions(String fromAlias, int index, boolean mode) throws QueryException {
        return null;
    }

    public Set getJoinIndex() {
        return null;
    }

    public WhereExpression getJoinConditions(JoinIndex joinIndex) {
        return null;
    }

    public WhereExpression getJoinConditions(Set fromIndicies) {
        return null;
    }

    public boolean isAllJoinConditions(Set fromIndicies) {
        return false;
    }

    public boolean isAllJoinConditions(JoinIndex joinIndex) {
        return false;
    }

    public boolean isAllOuterNonJoinConditions() {
        return false;
    }

    public Object getBindParameterFrom(Vector bindParameters) {
        return null;
    }

    /**
     * No bind parameter is consumed, so the counter passes through unchanged and the next
     * expression in the statement gets the same index.
     */
    public int setBindParameterIndicies(int currentIndex) {
        return currentIndex;
    }

    public void handleCorrelatedAttributes(Vector tables, Vector fromAliases) {
    }

    /** The expression holds no state to copy, so the same instance serves. */
    public Object clone() {
        return this;
    }

    @Override
    public String toString() {
        return getConditionText();
    }
}
