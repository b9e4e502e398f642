package wt.query.report;

import java.util.Map;

import org.w3c.dom.Element;

import wt.query.ColumnExpression;
import wt.query.qml.QMLException;
import wt.util.WTException;

/**
 * Turns a macro of a report query (such as the current time or the current user) into the
 * expression and the value that the query uses in its place.
 */
public interface MacroExpressionProcessor {

    /** The expression for the macro element, with the document's definitions. */
    ColumnExpression buildExpression(Element macro, Map docDefs) throws QMLException;

    /** The macro's current value. */
    Object getValue() throws WTException;
}
