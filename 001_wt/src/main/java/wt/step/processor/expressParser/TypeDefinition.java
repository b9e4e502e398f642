package wt.step.processor.expressParser;

/**
 * A type of an EXPRESS schema: a named TYPE declaration, or an aggregate written in place
 * ("LIST OF x"). An aggregate (LIST, SET, BAG, ARRAY) has the type of its elements.
 */
public class TypeDefinition {
    private final String name;
    private final String underlyingType;
    /**
     * Null for anything but an aggregate. isListType depends only on this.
     */
    private final String contentTypeName;

    TypeDefinition(String name, String underlyingType, String contentTypeName) {
        this.name = name;
        // For an aggregate written in place, this is the same normalized text as the name.
        this.underlyingType = underlyingType;
        this.contentTypeName = contentTypeName;
    }

    public String getName() {
        return name;
    }

    /** The declared type, e.g. "STRING" or "LIST OF document_version". */
    public String getUnderlyingType() {
        return underlyingType;
    }

    public boolean isListType() {
        return contentTypeName != null;
    }

    /** The type of the elements of an aggregate, null for other types. */
    public String getListContentTypeName() {
        return contentTypeName;
    }

    public String toString() {
        return name + " = " + underlyingType;
    }
}
