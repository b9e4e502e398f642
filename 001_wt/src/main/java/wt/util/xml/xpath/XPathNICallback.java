package wt.util.xml.xpath;

import org.w3c.dom.traversal.NodeIterator;

/**
 * A callback that takes selected nodes as an iterator instead of a list.
 */
public interface XPathNICallback extends XPathCallback {

    /**
     * Receives the selected nodes as an iterator, in place of process(NodeList).
     */
    void process(NodeIterator nodes);
}
