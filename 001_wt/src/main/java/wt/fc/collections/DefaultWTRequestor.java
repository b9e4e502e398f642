package wt.fc.collections;

import wt.services.ac.ACRequestor;

/**
 * Asks the application context services for the service of each object of a collection, by the
 * object's class.
 */
public class DefaultWTRequestor implements ACRequestor {

    /**
     * Held as given, not copied: later changes to the collection show through getCollection.
     */
    private final WTCollection collection;

    public DefaultWTRequestor(WTCollection collection) {
        this.collection = collection;
    }

    /** The objects that the services are asked for. */
    public WTCollection getCollection() {
        return collection;
    }
}
