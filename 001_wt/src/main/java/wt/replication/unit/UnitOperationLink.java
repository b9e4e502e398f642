package wt.replication.unit;

/**
 * The foreign key link between a unit and one of its operation records.
 */
public class UnitOperationLink extends _UnitOperationLink {
    /**
     * Serialized form version; keep it unless the link's fields change.
     */
    static final long serialVersionUID = 1;
}
