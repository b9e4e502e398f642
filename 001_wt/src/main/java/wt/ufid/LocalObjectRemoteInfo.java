package wt.ufid;

/**
 * The link between a local Federatable object (role A) and the RemoteObjectInfo that records its
 * remote identity; all of its state is that of the foreign key link.
 */
@SuppressWarnings("serial")
public class LocalObjectRemoteInfo extends _LocalObjectRemoteInfo {
}
