/*
 * Defines the exception for a name or identifier that matches more than one principal. It has one
 * constructor for each form of OrganizationServicesException: none, message, cause, resource key
 * with inserts, or cause with resource key.
 */
package wt.org;

/**
 * Thrown when a name or identifier matches more than one principal.
 */
public class AmbiguousPrincipalException extends OrganizationServicesException {

    static final long serialVersionUID = 1L;

    public AmbiguousPrincipalException() {
        super();
    }

    public AmbiguousPrincipalException(String message) {
        super(message);
    }

    public AmbiguousPrincipalException(Throwable t) {
        super(t);
    }

    public AmbiguousPrincipalException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }

    public AmbiguousPrincipalException(Throwable t, String resource, String key, Object[] inserts) {
        super(t, resource, key, inserts);
    }
}
