package wt.enterprise;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

/**
 * The base of business objects that reside in a folder without being versioned: a simple,
 * foldered and domain administered object (its state is that of {@link Simple}).
 */
@GenAsPersistable
public abstract class FolderResident extends Simple {
    static final long serialVersionUID = 1;

    /** The name of the principal who created the object; null when no creator is recorded. */
    public String getCreatorName() {
        // An object with no recorded creator gives null instead of failing on the missing
        // reference.
        return (getCreator() == null) ? null : getCreator().getName();
    }
}
