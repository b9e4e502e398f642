/*
 * Defines the checked exception of the project management services, a WTException subclass with no
 * state of its own; each constructor passes its arguments unchanged to the matching WTException
 * constructor.
 */
package wt.projmgmt.util;

import wt.util.WTException;

/**
 * Thrown by the project management services.
 */
public class ProjectManagementException extends WTException {

    static final long serialVersionUID = 1L;

    public ProjectManagementException() {
        super();
    }

    public ProjectManagementException(String message) {
        super(message);
    }

    public ProjectManagementException(Throwable t) {
        super(t);
    }

    public ProjectManagementException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }

    public ProjectManagementException(Throwable t, String resource, String key, Object[] inserts) {
        super(t, resource, key, inserts);
    }
}
