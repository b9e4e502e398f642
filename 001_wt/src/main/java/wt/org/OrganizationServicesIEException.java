/*
 * Wraps an IEException as an organization services exception, keeping only its localized message
 * and printing its stack trace when constructed.
 */
package wt.org;

import com.infoengine.util.IEException;

/**
 * Exception thrown when an Info*Engine operation fails.
 */
public class OrganizationServicesIEException extends OrganizationServicesException {
    private static final long serialVersionUID = 1L;

    public OrganizationServicesIEException(IEException ex) {
        super(ex.getLocalizedMessage());
        ex.printStackTrace();
    }
}
