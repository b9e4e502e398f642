package wt.org.ixb.handlers.forattributes;

/**
 * What the import of a principal reference attribute asks of the object's handler instead of a
 * reference: to clear the attribute, or to leave it as it is.
 */
public enum WTPrincipalReferenceAction {
    /**
     * Neither constant carries a principal; the handler acts on the attribute alone.
     */
    CLEAR_ATTRIBUTE, SKIP_ATTRIBUTE_IMPORT
}
