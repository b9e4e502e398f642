package wt.projmgmt.resource;

/**
 * An object to which project resources are assigned.
 */
public interface ResourceHolder extends wt.fc.Persistable {
}
