package wt.replication.unit;

/**
 * The foreign key link between a unit and its CAD document config spec.
 */
public class UnitEPMDocCSLink extends _UnitEPMDocCSLink {
    /**
     * Serialized form version; keep it unless the link's fields change.
     */
    static final long serialVersionUID = 1;
}
