package wt.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The parts of a DOM tree of an object: its document and its root element.
 */
public class DOMComponents {

    private Document document;
    private Element root;

    /**
     * Holds both references as given; neither is checked or copied.
     */
    public DOMComponents(Document document, Element root) {
        this.document = document;
        this.root = root;
    }

    public Document getDocument() {
        return document;
    }

    public Element getRoot() {
        return root;
    }
}
