package com.ptc.windchill.bac.delete.conflict;

import com.ptc.windchill.bac.BACResource;
import com.ptc.windchill.bac.delete.conflict.resolution.DeleteResolution;

import wt.conflict.ConflictType;
import wt.conflict.ResolutionType;
import wt.util.WTException;

/**
 * Resolves a delete conflict of one type on an object: the object to delete (FORCE), none (SKIP),
 * or a failure so that the delivery is retried later (RETRY).
 */
public class DeleteConflictResolver {

    private final ConflictType conflictType;
    private final ResolutionType[] resolutions;
    private final ResolutionType defaultResolution;

    public DeleteConflictResolver(ConflictType conflictType, ResolutionType[] resolutions, ResolutionType defaultResolution) {
        this.conflictType = conflictType;
        this.resolutions = resolutions;
        this.defaultResolution = defaultResolution;
    }

    public ConflictType getConflictType() {
        return conflictType;
    }

    public ResolutionType[] getAllResolutions() {
        // Returns a copy, so callers cannot change the resolver's choices.
        return resolutions.clone();
    }

    public ResolutionType getDefaultResolution() {
        return defaultResolution;
    }

    /** The object to delete under the resolution (the default one if none is given), or null to keep it. */
    public Object resolve(ResolutionType resolution, Object obj) throws WTException {
        // A null resolution means the caller chose none, and the default applies.
        ResolutionType r = resolution == null ? defaultResolution : resolution;
        if (DeleteResolution.FORCE.equals(r))
            return obj;
        if (DeleteResolution.SKIP.equals(r))
            return null;
        // RETRY, and any other resolution type, ends here. The exception is what makes the
        // delivery be tried again later.
        throw new WTException(BACResource.class.getName(), BACResource.DELETE_CONFLICT_UNRESOLVED, new Object[] { conflictType.getDisplay(), obj });
    }
}
