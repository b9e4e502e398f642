/*
 * Wraps an expression compiled by XPathFactory and evaluates it through the JDK's generic
 * XPathEvaluationResult, so one call yields whatever type the expression produces. evaluate(Node)
 * normalizes that into a NodeList, Double, Boolean or other value, and evaluate(Node,
 * XPathCallback) builds on it to route the value to the matching callback method. Node results are
 * copied into a list-backed NodeList; an XPathNICallback receives them instead through a
 * ListIterator over that list.
 */
package wt.util.xml.xpath;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathEvaluationResult;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathNodes;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

import wt.util.WTException;

/**
 * A compiled XPath expression. Evaluated on a context node, it gives a node list, a string, a
 * number or a boolean.
 */
public class XPath {

    private final String expression;
    private final XPathExpression compiled;

    XPath(String expression, XPathExpression compiled) {
        this.expression = expression;
        this.compiled = compiled;
    }

    public String getExpression() {
        return expression;
    }

    /** The result: a NodeList, String, Double or Boolean. */
    public Object evaluate(Node context) throws WTException {
        XPathEvaluationResult<?> result = evaluateAny(context);
        // A single NODE result is wrapped like a node set, so callers see a NodeList for every
        // node result.
        switch (result.type()) {
            case NODESET:
            case NODE:
                return toList(result.value());
            case NUMBER:
                // The JDK returns numbers as Number; converting to Double here lets the callback
                // dispatch test only for Double.
                return Double.valueOf(((Number) result.value()).doubleValue());
            default:
                return result.value();
        }
    }

    /** Hands the result to the callback by its type. */
    public void evaluate(Node context, XPathCallback callback) throws WTException {
        Object result = evaluate(context);
        if (result instanceof NodeList) {
            NodeList nodes = (NodeList) result;
            // An empty node set goes to processNotFound instead of process(NodeList), so callbacks
            // never receive an empty list.
            if (nodes.getLength() == 0) {
                callback.processNotFound();
            } else if (callback instanceof XPathNICallback) {
                ((XPathNICallback) callback).process(new ListIterator(context, nodes));
            } else {
                callback.process(nodes);
            }
        } else if (result instanceof Boolean) {
            callback.process(((Boolean) result).booleanValue());
        } else if (result instanceof Double) {
            callback.process(((Double) result).doubleValue());
        } else {
            // Any value that is not a list, Boolean or Double is handed over as text through
            // String.valueOf, so a null value arrives as "null".
            callback.process(String.valueOf(result));
        }
    }

    private XPathEvaluationResult<?> evaluateAny(Node context) throws WTException {
        try {
            // Asking for XPathEvaluationResult lets the JDK choose the result type instead of the
            // caller naming one.
            return compiled.evaluateExpression(context, XPathEvaluationResult.class);
        } catch (XPathExpressionException e) {
            // The expression text goes into the message, so a failure can be traced to its query.
            throw new WTException(e, "XPath expression \"" + expression + "\" cannot be evaluated");
        }
    }

    private static NodeList toList(Object value) {
        final List<Node> list = new ArrayList<Node>();
        // The nodes are copied once into the list, so later changes to the JDK result do not
        // affect the returned NodeList.
        if (value instanceof XPathNodes) {
            for (Node node : (XPathNodes) value) {
                list.add(node);
            }
        } else if (value instanceof Node) {
            // A lone Node becomes a one-item list; any other value yields an empty list.
            list.add((Node) value);
        }
        return new NodeList() {
            public Node item(int index) {
                // An out-of-range index returns null, as the DOM NodeList contract expects,
                // instead of throwing.
                return (index >= 0 && index < list.size()) ? list.get(index) : null;
            }

            public int getLength() {
                return list.size();
            }
        };
    }

    /** A node iterator over a selected node list, in document order. */
    private static class ListIterator implements NodeIterator {

        private final Node root;
        private final NodeList nodes;
        /**
         * Index of the node that nextNode returns next; it starts at 0.
         */
        private int next;

        ListIterator(Node root, NodeList nodes) {
            this.root = root;
            this.nodes = nodes;
        }

        public Node getRoot() {
            return root;
        }

        public int getWhatToShow() {
            return NodeFilter.SHOW_ALL;
        }

        public NodeFilter getFilter() {
            return null;
        }

        public boolean getExpandEntityReferences() {
            return false;
        }

        public Node nextNode() {
            return next < nodes.getLength() ? nodes.item(next++) : null;
        }

        public Node previousNode() {
            // previousNode steps back before reading, so right after nextNode returned item k,
            // previousNode returns item k again.
            return next > 0 ? nodes.item(--next) : null;
        }

        public void detach() {
            // Moves the cursor past the end, so later nextNode calls return null while
            // previousNode can still walk back.
            next = nodes.getLength();
        }
    }
}
