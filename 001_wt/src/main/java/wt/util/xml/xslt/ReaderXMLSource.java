/*
 * Holds a character reader and the base URI that relative references resolve against; XSLTransform
 * turns it into a StreamSource with that URI as its system id.
 */
package wt.util.xml.xslt;

import java.io.Reader;

/**
 * An XML source read from characters.
 */
public class ReaderXMLSource implements Stylesheet {

    private final Reader reader;
    private final String baseURI;

    public ReaderXMLSource(Reader reader, String baseURI) {
        this.reader = reader;
        this.baseURI = baseURI;
    }

    public Reader getReader() {
        return reader;
    }

    public String getBaseURI() {
        return baseURI;
    }
}
