package wt.federation;

/**
 * An object that can be exchanged with other repositories.
 */
public interface RepositoryInteroperable {
}
