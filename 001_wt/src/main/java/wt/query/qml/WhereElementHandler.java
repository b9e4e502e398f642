package wt.query.qml;

import java.util.Hashtable;

import org.w3c.dom.Element;

import wt.query.QuerySpec;
import wt.query.WhereExpression;

/**
 * Builds the where expression of a QML condition element.
 */
public interface WhereElementHandler {

    /**
     * Returns the where expression the element describes within the query; failures surface as
     * QMLException.
     */
    WhereExpression buildWhereExpression(QuerySpec query, Element element, Hashtable extra) throws QMLException;
}
