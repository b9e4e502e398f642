package wt.util.xml.xpath;

import org.w3c.dom.NodeList;

/**
 * A callback that ignores each kind of result; subclasses take the kinds they expect.
 */
public abstract class AbstractXPathCallback implements XPathCallback {

    public void process(NodeList nodes) {
    }

    public void process(String value) {
    }

    public void process(double value) {
    }

    public void process(boolean value) {
    }

    /**
     * Called instead of process(NodeList) when the selected node list is empty.
     */
    public void processNotFound() {
    }
}
