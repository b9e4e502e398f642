package wt.federation;

/**
 * An object that stands in for an object kept in a remote repository (a proxy).
 */
public interface Federated extends wt.fc.Persistable {

    /** The identifier of the object in the remote repository it stands for. */
    String getSourceObjectId();
}
