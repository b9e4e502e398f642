package wt.query.qml;

import java.util.Hashtable;

import org.w3c.dom.Element;

import wt.query.QuerySpec;

/**
 * Adds what a QML element describes (a select column, a join, ...) to a query.
 */
public interface QueryElementHandler {

    /**
     * extra holds the parameter values by name. StatementFactory never passes null.
     */
    void appendQueryElement(QuerySpec query, Element element, Hashtable extra) throws QMLException;
}
