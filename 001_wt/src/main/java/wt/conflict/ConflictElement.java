package wt.conflict;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import wt.util.LocalizableMessage;

/**
 * One conflict met by an operation: its type, the objects in conflict, a message, the ways it may
 * be resolved and the default one.
 */
public class ConflictElement implements Serializable {

    static final long serialVersionUID = 1;

    private final ConflictType conflictType;
    private final ResolutionType[] resolutions;
    private final ResolutionType defaultResolution;
    private final Collection objectCollection;
    private final LocalizableMessage message;

    /**
     * @param conflictType type of the conflict
     * @param resolutions the ways the conflict may be resolved
     * @param defaultResolution the resolution proposed by default
     * @param objects the objects in conflict
     * @param message message telling of the conflict
     */
    public ConflictElement(ConflictType conflictType, ResolutionType[] resolutions, ResolutionType defaultResolution,
            Collection objects, LocalizableMessage message) {
        this.conflictType = conflictType;
        // The array is copied here and again in getResolutions, so no caller can change the stored
        // one. A null array becomes an empty one.
        this.resolutions = (resolutions == null) ? new ResolutionType[0] : resolutions.clone();
        this.defaultResolution = defaultResolution;
        // The collection is kept as given, not copied, so later changes by the caller show here. A
        // null collection becomes an empty list.
        this.objectCollection = (objects == null) ? new ArrayList() : objects;
        this.message = message;
    }

    /**
     * A conflict on one object (a null object gives an empty object collection).
     */
    public ConflictElement(ConflictType conflictType, ResolutionType[] resolutions, ResolutionType defaultResolution,
            LocalizableMessage message, Object object) {
        // Wrapped in an ArrayList so the collection supports add and remove, which the fixed-size
        // Arrays.asList view does not.
        this(conflictType, resolutions, defaultResolution,
                object == null ? new ArrayList() : new ArrayList(Arrays.asList(object)), message);
    }

    public ConflictType getConflictType() {
        return conflictType;
    }

    public ResolutionType[] getResolutions() {
        return resolutions.clone();
    }

    public ResolutionType getDefaultResolution() {
        return defaultResolution;
    }

    /** @return the objects in conflict */
    public Collection getObjectCollection() {
        // The stored collection itself; changes made through it change this element.
        return objectCollection;
    }

    public LocalizableMessage getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "ConflictElement[" + conflictType + ", resolutions=" + Arrays.toString(resolutions) + ", default="
                + defaultResolution + ", objects=" + objectCollection + "]";
    }
}
