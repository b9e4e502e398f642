/*
 * Turns a QML statement element into a QuerySpec in a fixed order: from tables first, then select
 * items, joins, where conditions and order by items. Each from table is appended to the query, and
 * its from index is written back into the DOM as its index attribute. Select objects later find
 * their table by alias and read that attribute, so the from loop must run before the select loop.
 * Column, join and condition elements go to shared static handlers along with the parameter table,
 * and nested where elements are built recursively into negated and composite expressions.
 */
package wt.query.qml;

import java.util.Hashtable;

import org.w3c.dom.Element;

import wt.pds.StatementSpec;
import wt.query.ColumnExpression;
import wt.query.CompositeWhereExpression;
import wt.query.LogicalOperator;
import wt.query.NegatedExpression;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.WhereExpression;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Builds the QuerySpec of a QML statement: the from tables (their from indices are written to
 * their "index" attributes), the select objects and columns in their order, the joins, the
 * where conditions (with the parameter values) and the order by items.
 */
public class StatementFactory extends AbstractQueryStatementHandler {

    /**
     * Shared by every build call of every instance.
     */
    private static final ColumnHandler COLUMN_HANDLER = new ColumnHandler();
    private static final ConditionHandler CONDITION_HANDLER = new ConditionHandler();
    private static final JoinHandler JOIN_HANDLER = new JoinHandler();

    /** Builds the query of the statement (or query) element. */
    public StatementSpec build(Element element, Hashtable parameters) throws WTException {
        // A null element fails with message 11, which names the statement tag as the missing
        // element.
        if (element == null) {
            throw new QMLException("11", new Object[] { DTDConstants.STATEMENT_TAG });
        }
        // Accepts either the query element itself or a statement whose first child element is the
        // query. Anything else fails with message 10, naming the child's tag, or the outer tag
        // when there is no child.
        Element query = element.getTagName().equals(DTDConstants.QUERY_TAG) ? element : Util.getFirstChildElement(element);
        if (query == null || !query.getTagName().equals(DTDConstants.QUERY_TAG)) {
            throw new QMLException("10", new Object[] { (query == null) ? element.getTagName() : query.getTagName() });
        }
        // Null parameters become an empty table, so the handlers receive a table rather than null.
        Hashtable extra = (parameters == null) ? new Hashtable() : parameters;
        try {
            return buildQuery(query, extra);
        }
        catch (WTPropertyVetoException e) {
            // Property veto failures from the QuerySpec are rewrapped, so callers see only
            // QMLException or WTException.
            throw new QMLException(e);
        }
    }

    private QuerySpec buildQuery(Element query, Hashtable extra) throws WTException, WTPropertyVetoException {
        QuerySpec qs = new QuerySpec();
        // Called on the new, still empty QuerySpec, before any table or item is appended.
        newHandlerMap(qs);
        Element from = Util.findChildElement(query, DTDConstants.FROM_TAG);
        if (from == null) {
            // A from clause is required; a query without one fails with message 11.
            throw new QMLException("11", new Object[] { DTDConstants.FROM_TAG });
        }
        for (Element table = Util.getFirstChildElement(from); table != null; table = Util.getNextSiblingElement(table)) {
            // Tables are appended as not selected. Only the object items of select mark them
            // selected later, through setSelect.
            int index = qs.appendClassList(Util.getFromClass(table), false);
            table.setAttribute(DTDConstants.INDEX_ATTRIBUTE, Integer.toString(index));
        }
        Element select = Util.findChildElement(query, DTDConstants.SELECT_TAG);
        if (select != null) {
            // Distinct stays off unless the attribute is true.
            if (Util.getAttributeAsBoolean(select, DTDConstants.DISTINCT_ATTRIBUTE)) {
                qs.setDistinct(true);
            }
            for (Element item = Util.getFirstChildElement(select); item != null; item = Util.getNextSiblingElement(item)) {
                String tag = item.getTagName();
                if (tag.equals(DTDConstants.OBJECT_TAG)) {
                    // The alias leads back to the from element, whose index attribute was written
                    // by the from loop above.
                    Element table = Util.getAliasedFromElement(item, item.getAttribute(DTDConstants.ALIAS_ATTRIBUTE));
                    qs.setSelect(Integer.parseInt(table.getAttribute(DTDConstants.INDEX_ATTRIBUTE)), true);
                }
                else if (tag.equals(DTDConstants.COLUMN_TAG)) {
                    COLUMN_HANDLER.appendQueryElement(qs, item, extra);
                }
                else {
                    // Only object and column items are allowed in select.
                    throw new QMLException("10", new Object[] { tag });
                }
            }
        }
        // Scans every child of the query, so several link join and reference join groups may
        // appear. Other tags are skipped here because earlier or later steps handle them.
        for (Element child = Util.getFirstChildElement(query); child != null; child = Util.getNextSiblingElement(child)) {
            String tag = child.getTagName();
            if (tag.equals(DTDConstants.LINK_JOIN_TAG) || tag.equals(DTDConstants.REFERENCE_JOIN_TAG)) {
                for (Element join = Util.getFirstChildElement(child); join != null; join = Util.getNextSiblingElement(join)) {
                    JOIN_HANDLER.appendQueryElement(qs, join, extra);
                }
            }
        }
        Element where = Util.findChildElement(query, DTDConstants.WHERE_TAG);
        // An empty where element adds no condition, and only its first child element is used, as
        // the root of the expression tree.
        Element condition = (where == null) ? null : Util.getFirstChildElement(where);
        if (condition != null) {
            WhereExpression we = buildWhere(qs, condition, extra);
            // The from indices tell the query which tables the expression touches.
            qs.appendWhere(we, we.getFromIndicies());
        }
        Element orderBy = Util.findChildElement(query, DTDConstants.ORDER_BY_TAG);
        if (orderBy != null) {
            for (Element item = Util.getFirstChildElement(orderBy); item != null; item = Util.getNextSiblingElement(item)) {
                // The select element is passed along so that column targets can be resolved by
                // heading; it is null when the query has no select.
                appendOrderBy(qs, select, item, extra);
            }
        }
        return qs;
    }

    private WhereExpression buildWhere(QuerySpec qs, Element element, Hashtable extra) throws WTException {
        String tag = element.getTagName();
        if (tag.equals(DTDConstants.CONDITION_TAG)) {
            return CONDITION_HANDLER.buildWhereExpression(qs, element, extra);
        }
        if (tag.equals(DTDConstants.NEGATED_CONDITION_TAG)) {
            // A negated condition wraps only its first child element.
            return new NegatedExpression(buildWhere(qs, Util.getFirstChildElement(element), extra));
        }
        if (tag.equals(DTDConstants.COMPOSITE_CONDITION_TAG)) {
            // A composite type of or gives OR; any other value, including a missing attribute,
            // which reads as an empty string, gives AND.
            boolean or = DTDConstants.COMPOSITE_CONDITION_TYPE_OR.equals(element.getAttribute(DTDConstants.TYPE_ATTRIBUTE));
            CompositeWhereExpression composite = new CompositeWhereExpression(or ? LogicalOperator.OR : LogicalOperator.AND);
            for (Element child = Util.getFirstChildElement(element); child != null; child = Util.getNextSiblingElement(child)) {
                WhereExpression we = buildWhere(qs, child, extra);
                // Each child expression is added with its own from indices.
                composite.append(we, we.getFromIndicies());
            }
            return composite;
        }
        // Any other tag fails with message 10.
        throw new QMLException("10", new Object[] { tag });
    }

    /**
     * An order by item holds a column, or a column target naming the heading of a select
     * column; its type says ascending or descending.
     */
    private void appendOrderBy(QuerySpec qs, Element select, Element item, Hashtable extra) throws WTException {
        Element column = Util.getFirstChildElement(item);
        // A column target is replaced by the select column whose heading matches. Without a select
        // element it stays a column target and fails the check below with its own tag name. With
        // no match, the message names the item's tag.
        if (column != null && column.getTagName().equals(DTDConstants.COLUMN_TARGET_TAG) && select != null) {
            column = Util.findChildElement(select, DTDConstants.HEADING_ATTRIBUTE, column.getAttribute(DTDConstants.HEADING_ATTRIBUTE));
        }
        if (column == null || !column.getTagName().equals(DTDConstants.COLUMN_TAG)) {
            throw new QMLException("10", new Object[] { (column == null) ? item.getTagName() : column.getTagName() });
        }
        // The expression is cast to ColumnExpression, and its indices name the from tables that
        // the order by uses.
        IndexedRelationalExpression ire = COLUMN_HANDLER.buildRelationalExpression(qs, column, extra);
        // DTDConstants decides from the type attribute whether the item sorts descending.
        boolean descending = DTDConstants.isOrderByTypeDescending(item.getAttribute(DTDConstants.TYPE_ATTRIBUTE));
        qs.appendOrderBy(new OrderBy((ColumnExpression) ire.getExpression(), descending), ire.getIndicies());
    }
}
