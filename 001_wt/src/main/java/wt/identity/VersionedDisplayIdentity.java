package wt.identity;

/**
 * The display identity of a versioned object.
 */
public interface VersionedDisplayIdentity extends IteratedDisplayIdentity {
}
