package wt.util.xml.xslt;

import org.w3c.dom.Node;

/**
 * An XML source held as a DOM node (a document or an element).
 */
public class DOMXMLSource implements Stylesheet {

    private final Node node;
    private final String baseURI;

    public DOMXMLSource(Node node) {
        // With no base URI, relative references in the node cannot be resolved.
        this(node, null);
    }

    public DOMXMLSource(Node node, String baseURI) {
        this.node = node;
        // May be null; it is passed to DOMSource as the system id.
        this.baseURI = baseURI;
    }

    /** The node; its readers declare SAXException, as a DOM source may be built as it is read. */
    public Node getNode() throws org.xml.sax.SAXException {
        return node;
    }

    public String getBaseURI() {
        return baseURI;
    }
}
