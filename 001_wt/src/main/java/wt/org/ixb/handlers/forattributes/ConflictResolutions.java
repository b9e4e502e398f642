package wt.org.ixb.handlers.forattributes;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import wt.ixb.conflictFramework.conflictResolution.IXBConflictResolution;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;

/**
 * The resolutions that a caller allows, by conflict type, for the principal reference conflicts
 * of its objects, with the one taken by default.
 */
public class ConflictResolutions {

    private final Map<IXBConflictType, Set<IXBConflictResolution>> resolutions = new HashMap<IXBConflictType, Set<IXBConflictResolution>>();
    private final Map<IXBConflictType, IXBConflictResolution> defaults = new HashMap<IXBConflictType, IXBConflictResolution>();

    public void setResolutions(IXBConflictType type, Set<IXBConflictResolution> allowed, IXBConflictResolution defaultResolution) {
        // Both maps are set together, so a type has a default exactly when it has allowed
        // resolutions. The default is not checked against the allowed set, and a second call for
        // the same type replaces both.
        resolutions.put(type, allowed);
        defaults.put(type, defaultResolution);
    }

    /** The resolutions allowed for the type, or null when the caller overrides none for it. */
    public Set<IXBConflictResolution> getResolutions(IXBConflictType type) {
        // This is also null when null was passed as allowed; use hasResolutions to tell the two
        // cases apart.
        return resolutions.get(type);
    }

    public IXBConflictResolution getDefaultResolution(IXBConflictType type) {
        return defaults.get(type);
    }

    public boolean hasResolutions(IXBConflictType type) {
        return resolutions.containsKey(type);
    }
}
