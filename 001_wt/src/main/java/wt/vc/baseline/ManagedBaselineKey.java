package wt.vc.baseline;

/**
 * The key of a managed baseline's number within its container namespace: the datastore holds each
 * number once per namespace.
 */
public class ManagedBaselineKey extends _ManagedBaselineKey {

    /**
     * Keep this at 1; changing it makes keys serialized under the old value unreadable.
     */
    static final long serialVersionUID = 1;
}
