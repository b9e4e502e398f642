package wt.doc;

/**
 * A version of a document: a document (WTDocument) or a CAD document (EPMDocument) version.
 */
public interface DocumentVersion {
}
