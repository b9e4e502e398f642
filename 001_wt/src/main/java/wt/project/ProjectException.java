/*
 * Project service failure, built either from a resource bundle key with inserts or by wrapping a
 * cause.
 */
package wt.project;

import wt.util.WTException;

/**
 * A failure of the project service.
 */
public class ProjectException extends WTException {

    static final long serialVersionUID = 1L;

    public ProjectException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }

    public ProjectException(Throwable cause) {
        super(cause);
    }
}
