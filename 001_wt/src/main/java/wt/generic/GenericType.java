package wt.generic;

import wt.util.WTInvalidParameterException;

/**
 * Whether a part is standard or generic, and how a generic part's structure is resolved. The
 * values are defined in GenericTypeRB.
 */
public class GenericType extends _GenericType {

    static final long serialVersionUID = 1;

    /** An ordinary part. */
    public static final GenericType STANDARD;

    static {
        // A failure stops the class from loading, because the final STANDARD must be assigned.
        // "standard" must therefore stay a value in GenericTypeRB.
        try {
            STANDARD = toGenericType("standard");
        } catch (WTInvalidParameterException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Instances come only from the value set built from GenericTypeRB.
     */
    protected GenericType() {
    }
}
