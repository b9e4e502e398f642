package wt.org;

/**
 * Thrown when a principal name holds characters that are not allowed in it.
 */
public class PrincipalNameException extends OrganizationServicesException {

    /**
     * It extends OrganizationServicesException, so handlers of that exception also catch this one.
     */
    static final long serialVersionUID = 1L;

    public PrincipalNameException() {
        super();
    }

    public PrincipalNameException(String message) {
        super(message);
    }

    public PrincipalNameException(Throwable t) {
        super(t);
    }

    public PrincipalNameException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }

    public PrincipalNameException(Throwable t, String resource, String key, Object[] inserts) {
        super(t, resource, key, inserts);
    }
}
