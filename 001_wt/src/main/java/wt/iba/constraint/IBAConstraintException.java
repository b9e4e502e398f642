package wt.iba.constraint;

import wt.util.WTException;

/**
 * Raised when an attribute value breaks a constraint of its attribute definition.
 */
public class IBAConstraintException extends WTException {
    private static final long serialVersionUID = 1;

    public IBAConstraintException(String message) {
        super(message);
    }

    /**
     * Hands the resource, key and arguments to WTException unchanged.
     */
    public IBAConstraintException(String resource, String key, Object[] args) {
        super(resource, key, args);
    }
}
