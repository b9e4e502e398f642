package wt.ownership;

import wt.util.WTException;

/**
 * Thrown when an ownership operation is not allowed (for example on an object already stored).
 */
public class OwnershipException extends WTException {

    static final long serialVersionUID = 1L;

    public OwnershipException(String message) {
        super(message);
    }

    /**
     * resource names the bundle, key the entry in it, and inserts fill its {0}, {1} placeholders.
     */
    public OwnershipException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }

    public OwnershipException(Throwable t, String resource, String key, Object[] inserts) {
        super(t, resource, key, inserts);
    }
}
