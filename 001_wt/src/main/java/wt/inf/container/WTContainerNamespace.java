package wt.inf.container;

/**
 * An identification namespace bounded by a container: identities are unique within it.
 */
public interface WTContainerNamespace {

    /**
     * The container that holds the namespace. It may differ from the object's own container below.
     */
    WTContainerRef getNamespaceReference();

    WTContainerRef getContainerReference();
}
