package wt.inf.container;

import wt.fc.ObjectReference;
import wt.util.WTException;

/**
 * A reference to a container.
 */
public class WTContainerRef extends ObjectReference {

    static final long serialVersionUID = 1L;

    public WTContainerRef() {
    }

    /** A copy of another container reference. */
    public static WTContainerRef newWTContainerRef(WTContainerRef other) throws WTException {
        WTContainerRef ref = new WTContainerRef();
        // Initialized from the other reference, giving a separate reference object to the same
        // container.
        ref.initialize(other);
        return ref;
    }

    public static WTContainerRef newWTContainerRef(wt.fc.ObjectIdentifier oid) throws WTException {
        WTContainerRef ref = new WTContainerRef();
        ref.initialize(oid);
        return ref;
    }

    public static WTContainerRef newWTContainerRef(WTContainer container) throws WTException {
        WTContainerRef ref = new WTContainerRef();
        ref.initialize(container);
        return ref;
    }

    /** The referenced container. */
    public WTContainer getContainer() {
        // Resolves the reference. The cast fails when it points at something other than a
        // container.
        return (WTContainer) getObject();
    }

    /** The referenced container. */
    public WTContainer getReferencedContainer() {
        return getContainer();
    }

    /** The name of the referenced container, or null when there is none. */
    public String getName() {
        WTContainer container = getContainer();
        return (container == null) ? null : container.getName();
    }

    /** The referenced container, as held or fetched; it is not copied. */
    public WTContainer getReferencedContainerReadOnly() {
        return getContainer();
    }

    /** The reference to the container's parent container; null for the site. */
    public WTContainerRef getParentRef() {
        WTContainer container = getContainer();
        // Null when the container cannot be resolved. Otherwise it is the container's own
        // reference, which WTContainerHelper.getPath allows to be the site itself.
        return (container == null) ? null : container.getContainerReference();
    }
}
