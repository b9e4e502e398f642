package wt.org.ixb.handlers.forattributes;

import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;

/**
 * Maps a principal reference conflict to the type under which it is recorded. The conflict types
 * are fixed; the overridden resolutions travel beside the conflict (see
 * ExpImpForWTPrincipalReferenceAttr.getOverriddenResolutions), so the type stays the same.
 */
public class ConflictResolutionsHelper {

    public static IXBConflictType convertConflictType(IXBConflictType type, ConflictResolutions overridden) {
        // The type is returned as given, whatever overridden holds, null included.
        return type;
    }
}
