/*
 * An immutable pair of a conflict type and the resolution the caller chose for it;
 * ConflictServerHelper.getResolution returns the resolution of the first pair whose conflict type
 * equals the one asked.
 */
package wt.conflict;

import java.io.Serializable;

/**
 * How the caller wants conflicts of a type resolved when an operation is repeated.
 */
public class ConflictResolution implements Serializable {

    static final long serialVersionUID = 1;

    private final ConflictType conflictType;
    private final ResolutionType resolutionType;

    /**
     * Neither argument is checked; a pair with a null conflict type never matches.
     */
    public ConflictResolution(ConflictType conflictType, ResolutionType resolutionType) {
        this.conflictType = conflictType;
        this.resolutionType = resolutionType;
    }

    public ConflictType getConflictType() {
        return conflictType;
    }

    public ResolutionType getResolutionType() {
        return resolutionType;
    }

    @Override
    public String toString() {
        return conflictType + " -> " + resolutionType;
    }
}
