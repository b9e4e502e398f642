package wt.util.xml.xslt;

/**
 * A source of XML: a DOM node, a character or byte stream, or a producer of SAX events.
 */
public interface XMLSource {

    /** The URI that relative references in the XML resolve against, or null. */
    String getBaseURI();
}
