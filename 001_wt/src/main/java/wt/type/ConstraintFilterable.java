package wt.type;

/**
 * An object whose types can be filtered by type constraints.
 */
public interface ConstraintFilterable {
}
