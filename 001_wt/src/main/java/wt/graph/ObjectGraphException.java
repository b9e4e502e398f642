package wt.graph;

import wt.util.WTException;

/**
 * Thrown when an object graph or its template cannot be built or read.
 */
public class ObjectGraphException extends WTException {
    static final long serialVersionUID = 1;

    /**
     * Carries a message only; callers put the cause's text into it.
     */
    public ObjectGraphException(String message) {
        super(message);
    }
}
