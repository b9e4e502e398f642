package wt.ixb.publicforhandlers;

/**
 * An attribute handler that checks the conflicts of its attribute for a batch of objects.
 */
public interface CommonAttributeConflictChecker {
}
