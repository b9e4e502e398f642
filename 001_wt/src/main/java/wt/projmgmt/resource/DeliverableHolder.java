package wt.projmgmt.resource;

/**
 * An object that has deliverables.
 */
public interface DeliverableHolder extends wt.fc.Persistable {
}
