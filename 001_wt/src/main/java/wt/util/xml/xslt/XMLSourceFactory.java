package wt.util.xml.xslt;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Properties;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Makes XML sources and the XSL transforms between them.
 */
public class XMLSourceFactory {

    /**
     * One shared instance; the factory holds no state.
     */
    private static final XMLSourceFactory FACTORY = new XMLSourceFactory();

    protected XMLSourceFactory() {
    }

    public static XMLSourceFactory getFactory() {
        return FACTORY;
    }

    public DOMXMLSource newDOMSource(Node node) {
        return new DOMXMLSource(node);
    }

    public ReaderXMLSource newReaderSource(Reader reader) {
        // Reader and stream sources made without a system id have no base URI, so relative
        // references cannot resolve.
        return new ReaderXMLSource(reader, null);
    }

    public StreamXMLSource newStreamSource(InputStream inputStream) {
        return new StreamXMLSource(inputStream, null);
    }

    public StreamXMLSource newStreamSource(InputStream inputStream, String systemId) {
        return new StreamXMLSource(inputStream, systemId);
    }

    /**
     * A transform of the source by the stylesheet (none: the source unchanged), with the
     * properties as the stylesheet's parameters.
     */
    public XSLTransform newXSLTransform(XMLSource source, Stylesheet stylesheet, Properties properties)
            throws IOException, SAXException {
        // Nothing is read or transformed here; that happens when the transform's output or event
        // methods are called.
        return new XSLTransform(source, stylesheet, properties);
    }
}
