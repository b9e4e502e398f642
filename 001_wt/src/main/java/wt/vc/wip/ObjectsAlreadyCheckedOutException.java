package wt.vc.wip;

import wt.fc.collections.WTValuedMap;
import wt.util.WTMessage;

/**
 * Raised when objects to be checked out are already checked out; it carries, for each, who holds it.
 */
public class ObjectsAlreadyCheckedOutException extends WorkInProgressException {
    static final long serialVersionUID = 1;

    /**
     * The caller's map is kept as given, not copied, so later changes to it show through
     * getLockers.
     */
    private final WTValuedMap lockers;

    public ObjectsAlreadyCheckedOutException(WTMessage message, WTValuedMap lockers) {
        super(message);
        this.lockers = lockers;
    }

    public ObjectsAlreadyCheckedOutException(String resource, String key, Object[] inserts, Object[] messages, WTValuedMap lockers) {
        super(resource, key, inserts, messages);
        this.lockers = lockers;
    }

    /**
     * Returns the map from each object already checked out to the principal holding it.
     */
    public WTValuedMap getLockers() {
        return lockers;
    }
}
