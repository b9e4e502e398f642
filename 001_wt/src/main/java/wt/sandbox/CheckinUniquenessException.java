package wt.sandbox;

import java.util.Map;

/**
 * Raised when objects of a sandbox can not be checked in because their number (or CAD name) is
 * already taken in the target context. It carries, for each object at fault, the objects it
 * conflicts with.
 */
public class CheckinUniquenessException extends SandboxException {
    static final long serialVersionUID = 1;

    private static final String RESOURCE = "wt.sandbox.sandboxResource";

    private final Map conflicts;

    public CheckinUniquenessException(Map conflicts) {
        // The message insert is the number of objects at fault, the map's size. A null map throws
        // NullPointerException here.
        super(null, RESOURCE, "CHECKIN_UNIQUENESS", new Object[] { Integer.valueOf(conflicts.size()) });
        this.conflicts = conflicts;
    }

    /**
     * Returns the map from each object at fault to the objects it conflicts with.
     */
    public Map getConflicts() {
        // Returns the map as given to the constructor, not a copy.
        return conflicts;
    }
}
