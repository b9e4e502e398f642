package wt.util.xml.xslt;

import org.xml.sax.DocumentHandler;
import org.xml.sax.SAXException;

/**
 * An XML source that produces its content as SAX events.
 */
public interface SAXXMLSource extends XMLSource {

    /**
     * Sends the whole content to the handler as SAX 1 events.
     */
    void produceEvents(DocumentHandler documentHandler) throws SAXException;
}
