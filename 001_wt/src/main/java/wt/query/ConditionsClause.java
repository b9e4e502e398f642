package wt.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import wt.util.WTException;

/**
 * A list of conditions with the logical text around them, as in a WHERE or HAVING clause. The
 * logical text (" AND ", " OR ", "NOT ", "(" and ")") is kept in a structure buffer; each where
 * expression is not in the buffer but stands at a position of it (its where index). The clause
 * text is the structure text with each expression put in at its position.
 */
public class ConditionsClause implements Cloneable, Serializable {

    static final long serialVersionUID = 1;

    public static final String AND = " AND ";
    public static final String OR = " OR ";
    public static final String NOT = "NOT ";
    public static final String OPEN_PAREN = "(";
    public static final String CLOSE_PAREN = ")";

    private Vector expressions = new Vector();
    /**
     * This runs in step with expressions: element i is the Integer position in structureBuffer
     * where expression i is written.
     */
    private Vector whereIndicies = new Vector();
    private StringBuffer structureBuffer = new StringBuffer();

    /**
     * A search condition found in a clause, with whether it is negated there.
     */
    public static class SearchConditionInfo {
        public final SearchCondition condition;
        public final boolean negated;

        public SearchConditionInfo(SearchCondition condition, boolean negated) {
            this.condition = condition;
            this.negated = negated;
        }
    }

    public int getCount() {
        return expressions.size();
    }

    public WhereExpression getWhereExpression(int index) {
        return (WhereExpression) expressions.elementAt(index);
    }

    /**
     * @return the position in the structure buffer of the expression at the index
     */
    public int getWhereIndex(int index) {
        return ((Integer) whereIndicies.elementAt(index)).intValue();
    }

    /**
     * Moves the expressions from the given index on back by the given number of characters, after
     * that much logical text was deleted in front of them.
     */
    public void resetWhereIndex(int fromIndex, int length) {
        // A negative fromIndex counts as 0, and moved positions are clamped at 0. For example,
        // positions 10 and 15 moved by 5 become 5 and 10.
        for (int i = Math.max(fromIndex, 0); i < whereIndicies.size(); i++) {
            int pos = getWhereIndex(i) - length;
            whereIndicies.setElementAt(Integer.valueOf(pos < 0 ? 0 : pos), i);
        }
    }

    /**
     * This is the live buffer. Editing it shifts the text under the stored where indicies unless
     * they are reset to match.
     */
    public StringBuffer getStructureBuffer() {
        return structureBuffer;
    }

    public void setStructureBuffer(StringBuffer structureBuffer) {
        // Null is replaced by an empty buffer, so the clause-building code never meets a null
        // structure.
        this.structureBuffer = (structureBuffer == null) ? new StringBuffer() : structureBuffer;
    }

    /**
     * @param start start position in the structure buffer
     * @param end end position, or -1 for the end of the buffer
     * @return the logical text between the positions (empty if none)
     */
    public String getLogicalString(int start, int end) {
        int length = structureBuffer.length();
        // A negative or too-large end means the buffer length, and start is clamped into [0, to].
        // For example, with length 8, start 3 and end -1 the result is substring(3, 8). A start
        // past the end gives "".
        int to = (end < 0 || end > length) ? length : end;
        int from = Math.max(0, Math.min(start, to));
        return structureBuffer.substring(from, to);
    }

    /**
     * Deletes the logical text from the start position up to (not including) the end position.
     * The where indicies are not moved: see {@link #resetWhereIndex(int, int)}.
     */
    public void deleteLogicalString(int start, int end) {
        int bufferLength = structureBuffer.length();
        int to = Math.min(end, bufferLength);
        // An end past the buffer is clamped. A negative start or an empty range deletes nothing.
        if (start < 0 || start >= to) {
            return;
        }
        structureBuffer.delete(start, to);
    }

    /**
     * Removes the expression at the index. Its logical text stays in the structure buffer.
     */
    public void deleteItemAt(int index) {
        // The matching logical text is not removed. Callers delete it and then call
        // resetWhereIndex.
        expressions.removeElementAt(index);
        whereIndicies.removeElementAt(index);
    }

    /** Appends logical text to the structure. */
    public void append(String logicalText) {
        structureBuffer.append(logicalText);
    }

    public void appendAnd() {
        append(AND);
    }

    public void appendOr() {
        append(OR);
    }

    public void appendNot() {
        append(NOT);
    }

    public void appendOpenParen() {
        append(OPEN_PAREN);
    }

    public void appendCloseParen() {
        append(CLOSE_PAREN);
    }

    /** Appends the expression at the end of the structure. */
    public void append(WhereExpression expression) {
        // The position is the current buffer length, so the expression follows all logical text
        // appended so far. Text appended later comes after it.
        append(expression, structureBuffer.length());
    }

    /** Adds the expression at the given position of the structure. */
    public void append(WhereExpression expression, int whereIndex) {
        expressions.addElement(expression);
        whereIndicies.addElement(Integer.valueOf(whereIndex));
    }

    /**
     * Appends the expression for the tables at the given positions of the FROM clause: the
     * expression is validated against those tables and takes their aliases. With no FROM clause
     * the expression is added as it is.
     *
     * @return the bind parameter of the expression (null if none)
     */
    public Object append(WhereExpression expression, int[] fromIndicies, FromClause fromClause) throws QueryException {
        if (fromIndicies != null && fromIndicies.length == 0) {
            // no positions given: each table of the expression is the first one of the FROM clause
            fromIndicies = new int[expression.getFromCount()];
        }
        // Null positions skip validation and aliasing entirely.
        if (fromIndicies != null && fromClause != null) {
            int count = fromIndicies.length;
            TableExpression[] tables = new TableExpression[count];
            String[] aliases = new String[count];
            for (int i = 0; i < count; i++) {
                tables[i] = fromClause.getTableExpressionAt(fromIndicies[i]);
                aliases[i] = (tables[i] == null) ? null : fromClause.getAliasAt(fromIndicies[i]);
            }
            // Validation runs first. If it or setAliases throws, the expression is not appended.
            expression.validate(tables, 0);
            expression.setAliases(aliases, 0);
        }
        if (fromIndicies != null) {
            // The positions are kept on the expression even when there is no FROM clause to check
            // them against.
            expression.setFromIndicies(fromIndicies, 0);
        }
        append(expression);
        return getBindParameter(expression);
    }

    /**
     * Appends the expression for the given tables and aliases.
     *
     * @return the bind parameter of the expression (null if none)
     */
    public Object append(WhereExpression expression, TableExpression[] tables, String[] aliases) throws QueryException {
        expression.validate(tables, 0);
        expression.setAliases(aliases, 0);
        append(expression);
        return getBindParameter(expression);
    }

    /**
     * A QueryException passes through unchanged. Any other WTException is wrapped, so callers only
     * see QueryException.
     */
    private static Object getBindParameter(WhereExpression expression) throws QueryException {
        try {
            return expression.getBindParameter();
        } catch (QueryException e) {
            throw e;
        } catch (WTException e) {
            throw new QueryException(e);
        }
    }

    /**
     * @return the FROM clause positions (int[]) of each expression
     */
    public List getWhereExpressionFromIndicies() {
        List result = new ArrayList(getCount());
        for (int i = 0; i < getCount(); i++) {
            result.add(getWhereExpression(i).getFromIndicies());
        }
        return result;
    }

    /**
     * Lets the class view tables of the FROM clause know the class attributes the expression at
     * the index uses, so they map them to their view columns.
     */
    public void setClassViewColumn(int index, FromClause fromClause) throws QueryException {
        List attributes = getWhereExpression(index).getClassAttributes();
        // A null attribute list or FROM clause does nothing.
        int count = (attributes == null || fromClause == null) ? 0 : attributes.size();
        for (int i = 0; i < count; i++) {
            ClassAttribute attribute = (ClassAttribute) attributes.get(i);
            String alias = attribute.getFromAlias();
            if (alias == null) {
                continue;
            }
            for (int j = 0; j < fromClause.getCount(); j++) {
                // The first table with a matching alias ends the search. Only class view tables
                // receive the attribute.
                if (alias.equals(fromClause.getAliasAt(j))) {
                    TableExpression table = fromClause.getTableExpressionAt(j);
                    if (table instanceof ClassViewExpression) {
                        table.appendClassAttribute(attribute);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Builds the SQL text of the clause.
     *
     * @param fromClause FROM clause whose tables and aliases are used when none are given
     * @param useBind whether values are rendered as bind markers
     */
    public String getClause(FromClause fromClause, boolean useBind, Vector tables, Vector aliases) throws QueryException {
        if (tables == null && fromClause != null) {
            tables = fromClause.getTableExpressions();
            aliases = fromClause.getAliases();
        }
        StringBuilder clause = new StringBuilder();
        int previous = 0;
        for (int i = 0; i < getCount(); i++) {
            int position = getWhereIndex(i);
            // This interleaves the logical text and the expressions. For example, with "(" at 0, "
            // AND " at 1–5 and ")" at 6, expressions at positions 1 and 6 give "(e0 AND e1)".
            clause.append(getLogicalString(previous, position));
            clause.append(getWhereExpression(i).getExpression(useBind, tables, aliases));
            // previous never moves backwards and never passes the buffer end. Expressions stored
            // out of order therefore never repeat logical text.
            previous = Math.max(previous, Math.min(position, structureBuffer.length()));
        }
        clause.append(getLogicalString(previous, -1));
        return clause.toString();
    }

    /**
     * @return the search conditions of the clause, with whether the logical text makes each one
     *         negated
     */
    public List getAllSearchConditions() {
        List result = new ArrayList();
        for (int i = 0; i < getCount(); i++) {
            List one = new ArrayList(1);
            one.add(getWhereExpression(i));
            // Negation here comes from the NOTs in the structure text. collect adds any
            // NegatedExpression nested inside.
            collect(one, isNegatedAt(getWhereIndex(i)), result);
        }
        return result;
    }

    /**
     * @param expressions where expressions
     * @param negated whether the expressions are negated
     * @return the search conditions in the expressions, looking into composite and negated ones
     */
    public static List getAllSearchConditions(List expressions, boolean negated) {
        List result = new ArrayList();
        collect(expressions, negated, result);
        return result;
    }

    /**
     * @param expression a where expression
     * @param negated whether the expression is negated
     * @param result the list to add the search conditions to, or null for a new one
     * @return the list of the search conditions in the expression
     */
    public static List getAllSearchConditions(WhereExpression expression, boolean negated, List result) {
        if (result == null)
            result = new ArrayList();
        List one = new ArrayList(1);
        one.add(expression);
        collect(one, negated, result);
        return result;
    }

    private static void collect(List expressions, boolean negated, List result) {
        int count = (expressions == null) ? 0 : expressions.size();
        for (int i = 0; i < count; i++) {
            Object expression = expressions.get(i);
            // Expressions that are not search, composite or negated expressions add nothing.
            if (expression instanceof SearchCondition) {
                result.add(new SearchConditionInfo((SearchCondition) expression, negated));
            } else if (expression instanceof CompositeWhereExpression) {
                // The children of a composite inherit the current negation unchanged.
                collect(((CompositeWhereExpression) expression).getExpressions(), negated, result);
            } else if (expression instanceof NegatedExpression) {
                List inner = new ArrayList(1);
                inner.add(((NegatedExpression) expression).getExpression());
                // Each NegatedExpression flips the negation for what it wraps, so two nested ones
                // cancel out.
                collect(inner, !negated, result);
            }
        }
    }

    /**
     * Reads the structure up to the position: the expression there is negated when an odd number
     * of NOTs stand directly before it or before the parentheses it is in.
     */
    private boolean isNegatedAt(int position) {
        String text = getLogicalString(0, position);
        ArrayList<Boolean> levels = new ArrayList<Boolean>();
        boolean current = false;
        boolean pendingNot = false;
        int i = 0;
        while (i < text.length()) {
            // A second NOT before the same item cancels the first. "NOT NOT " leaves the item not
            // negated.
            if (text.startsWith("NOT", i)) {
                pendingNot = !pendingNot;
                i += 3;
            } else if (text.charAt(i) == '(') {
                // The enclosing level is saved, and the parenthesis's contents become negated if a
                // NOT stood just before it. For example, "NOT ( AND " makes the next expression
                // negated.
                levels.add(Boolean.valueOf(current));
                current = current ^ pendingNot;
                pendingNot = false;
                i++;
            } else if (text.charAt(i) == ')') {
                // An unmatched ")" falls back to not negated.
                current = levels.isEmpty() ? false : levels.remove(levels.size() - 1).booleanValue();
                pendingNot = false;
                i++;
            } else if (text.startsWith("AND", i) || text.startsWith("OR", i)) {
                // A NOT applies only to the next item, so AND or OR clears a pending one.
                pendingNot = false;
                i += 2;
            } else {
                i++;
            }
        }
        return current ^ pendingNot;
    }

    @Override
    public Object clone() {
        try {
            ConditionsClause clone = (ConditionsClause) super.clone();
            clone.expressions = new Vector(expressions.size());
            for (int i = 0; i < expressions.size(); i++) {
                // Each expression is cloned, so the two clauses share none, apart from constant
                // expressions, which return themselves.
                clone.expressions.addElement(getWhereExpression(i).clone());
            }
            clone.whereIndicies = new Vector(whereIndicies);
            // A new buffer is made, so appends to the clone do not show in the original.
            clone.structureBuffer = new StringBuffer(structureBuffer.toString());
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    @Override
    public String toString() {
        StringBuilder clause = new StringBuilder();
        int previous = 0;
        for (int i = 0; i < getCount(); i++) {
            int position = getWhereIndex(i);
            clause.append(getLogicalString(previous, position));
            clause.append(getWhereExpression(i));
            previous = Math.max(previous, Math.min(position, structureBuffer.length()));
        }
        clause.append(getLogicalString(previous, -1));
        return clause.toString();
    }
}
