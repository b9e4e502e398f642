package wt.org;

import wt.util.WTException;

/**
 * Thrown by the organization services: a principal cannot be made, found or changed as asked.
 */
public class OrganizationServicesException extends WTException {

    static final long serialVersionUID = 1L;

    public OrganizationServicesException() {
        super();
    }

    public OrganizationServicesException(String message) {
        super(message);
    }

    public OrganizationServicesException(Throwable t) {
        super(t);
    }

    /**
     * resource names a resource bundle class and key an entry in it; the inserts fill the entry's
     * placeholders.
     */
    public OrganizationServicesException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }

    public OrganizationServicesException(Throwable t, String resource, String key, Object[] inserts) {
        super(t, resource, key, inserts);
    }
}
