package wt.replication.unit;

/**
 * The foreign key link between a unit and its document config spec.
 */
public class UnitWTDocCSLink extends _UnitWTDocCSLink {
    /**
     * Serialized form version; keep it unless the link's fields change.
     */
    static final long serialVersionUID = 1;
}
