package wt.replication.unit;

/**
 * The foreign key link between a unit and its part config spec.
 */
public class UnitWTPartCSLink extends _UnitWTPartCSLink {
    /**
     * Serialized form version; keep it unless the link's fields change.
     */
    static final long serialVersionUID = 1;
}
