package wt.part;

/**
 * A link between a part and a document (describe or reference link).
 */
public interface WTPartDocumentLink extends _WTPartDocumentLink {
}
