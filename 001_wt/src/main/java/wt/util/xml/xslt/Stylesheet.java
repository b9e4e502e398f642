package wt.util.xml.xslt;

/**
 * An XSL stylesheet: an XML source that a transform applies.
 */
public interface Stylesheet extends XMLSource {
}
