package wt.query.qml;

import java.util.Hashtable;

import org.w3c.dom.Element;

import wt.query.QuerySpec;

/**
 * Handles a QML column element: appends it to the select of a query, or builds it as an
 * operand of a condition.
 */
public interface ColumnElementHandler extends QueryElementHandler {

    /**
     * Builds the column as an operand of a condition, with the from index of the query that it
     * refers to.
     */
    IndexedRelationalExpression buildRelationalExpression(QuerySpec query, Element element, Hashtable extra) throws QMLException;
}
