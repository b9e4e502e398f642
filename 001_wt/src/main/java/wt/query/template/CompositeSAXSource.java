/*
 * Merges several SAX sources into one document. produceEvents opens the document and a root
 * element, then lets each component produce its events through Inner. Inner drops each component's
 * document start, document end and locator, but forwards elements, text, whitespace and processing
 * instructions. Finally the root and the document are closed. Components write in the order they
 * were added, and the result is well formed only if each one emits balanced elements.
 */
package wt.query.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributeListImpl;

import wt.util.xml.xslt.SAXXMLSource;

/**
 * One XML document made of the events of several SAX sources, in the order they were added,
 * under a root element of the given name.
 */
public class CompositeSAXSource implements SAXXMLSource, Serializable {

    static final long serialVersionUID = 1L;

    private final String rootElement;
    private final List<SAXXMLSource> components = new ArrayList<SAXXMLSource>();

    public CompositeSAXSource(String rootElement) {
        this.rootElement = rootElement;
    }

    /**
     * A null component is ignored here, so produceEvents never meets a null entry.
     */
    public void addComponent(SAXXMLSource component) {
        if (component != null) {
            components.add(component);
        }
    }

    public String getBaseURI() {
        return null;
    }

    public void produceEvents(DocumentHandler handler) throws SAXException {
        handler.startDocument();
        handler.startElement(rootElement, new AttributeListImpl());
        // One Inner wraps the handler for all components; without it, each component's
        // startDocument would reach the handler again and start a second document inside the root.
        DocumentHandler inner = new Inner(handler);
        for (SAXXMLSource component : components) {
            component.produceEvents(inner);
        }
        handler.endElement(rootElement);
        handler.endDocument();
    }

    /** Passes a component's events on, except the start and end of its own document. */
    private static class Inner implements DocumentHandler {
        private final DocumentHandler handler;

        Inner(DocumentHandler handler) {
            this.handler = handler;
        }

        /**
         * A component's locator is discarded, so the handler keeps only whatever locator it had
         * before.
         */
        public void setDocumentLocator(Locator locator) {
        }

        public void startDocument() {
        }

        public void endDocument() {
        }

        public void startElement(String name, AttributeList atts) throws SAXException {
            handler.startElement(name, atts);
        }

        public void endElement(String name) throws SAXException {
            handler.endElement(name);
        }

        public void characters(char[] ch, int start, int length) throws SAXException {
            handler.characters(ch, start, length);
        }

        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
            handler.ignorableWhitespace(ch, start, length);
        }

        public void processingInstruction(String target, String data) throws SAXException {
            handler.processingInstruction(target, data);
        }
    }
}
