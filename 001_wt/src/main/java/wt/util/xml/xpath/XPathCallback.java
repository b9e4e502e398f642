package wt.util.xml.xpath;

import org.w3c.dom.NodeList;

/**
 * Receives the result of an XPath evaluation, by its type.
 */
public interface XPathCallback {

    /**
     * One overload per result type of the evaluation: node set, string, number or boolean.
     */
    void process(NodeList nodes);

    void process(String value);

    void process(double value);

    void process(boolean value);

    /** The expression selected no node. */
    void processNotFound();
}
