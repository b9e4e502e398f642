/*
 * Describes a payload stored as a database large object, and opens it through the persistent
 * object manager when its stream is asked for.
 */
package wt.wrmf.delivery;

import java.io.InputStream;

import wt.fc.LobLocator;
import wt.pom.PersistenceException;
import wt.pom.PersistentObjectManager;

/**
 * A payload read from a large object of the database.
 */
public class BLOB_IS extends PayloadInputStreamDesc {
    static final long serialVersionUID = 1;

    private LobLocator locator;

    public BLOB_IS() {
    }

    public BLOB_IS(LobLocator locator) {
        this.locator = locator;
    }

    public InputStream getStream() throws WTDeliveryException {
        try {
            // A persistence failure is rewrapped as WTDeliveryException, the type that every
            // payload source in this package throws.
            return PersistentObjectManager.getPom().getLob(locator);
        }
        catch (PersistenceException e) {
            throw new WTDeliveryException(e);
        }
    }

    public long getSize() {
        // Returns -1 instead of a length, so callers get no size for this payload.
        return -1L;
    }
}
