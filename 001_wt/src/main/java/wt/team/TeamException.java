/*
 * Signals team-service failures as a WTException; each constructor passes its arguments straight
 * to the matching superclass constructor, so a message can be literal text, a cause, or a resource
 * key with inserts.
 */
package wt.team;

import wt.util.WTException;

/**
 * Thrown by the team service.
 */
public class TeamException extends WTException {

    static final long serialVersionUID = 1L;

    public TeamException(String message) {
        super(message);
    }

    public TeamException(Throwable t) {
        super(t);
    }

    public TeamException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }

    public TeamException(Throwable t, String resource, String key, Object[] inserts) {
        super(t, resource, key, inserts);
    }
}
