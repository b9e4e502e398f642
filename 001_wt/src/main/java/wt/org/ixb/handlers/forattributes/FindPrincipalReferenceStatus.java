package wt.org.ixb.handlers.forattributes;

/**
 * Why a principal reference read from an imported element has the value it has.
 */
public enum FindPrincipalReferenceStatus {
    /** The principal was found and may be read. */
    PRINCIPAL_FOUND,
    /** No principal of the element's name exists here. */
    PRINCIPAL_NOT_FOUND,
    /** The element names no principal. */
    PRINCIPAL_NOT_SPECIFIED,
    /** The exported file held the principal as secured information. */
    SECURED_INFO_IN_XML,
    /** The principal exists but the importing user may not read it. */
    SECURED_INFO_ON_IMPORT
}
