package wt.fc.collections;

import wt.util.WTException;

/**
 * An operation on a collection met an object that has been deleted meanwhile.
 */
public class CollectionContainsDeletedException extends WTException {

    /**
     * Unchanged while the class stays serialization-compatible.
     */
    static final long serialVersionUID = 1;

    public CollectionContainsDeletedException(String message) {
        super(message);
    }

    /**
     * Wraps the failure through which the deleted object was found.
     */
    public CollectionContainsDeletedException(Throwable cause) {
        super(cause);
    }
}
