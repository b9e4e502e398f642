package wt.pds;

import wt.pom.PersistenceException;

/**
 * Thrown when a statement that uses advanced query features is run without them being enabled
 * for it.
 */
public class AdvancedQueryAccessException extends PersistenceException {

    private static final long serialVersionUID = 1L;

    public AdvancedQueryAccessException() {
        // The message comes from the resource key alone; it has no inserts, hence null.
        super(pdsResource.class.getName(), pdsResource.ADVANCED_QUERY_NOT_ENABLED, null);
    }
}
