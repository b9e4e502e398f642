package wt.shadow;

import wt.util.WTException;

/**
 * A node of the tree of shadow contexts, which can be deleted when nothing depends on it.
 */
public interface SCNode {

    /**
     * Whether nothing depends on the node any more, so that it may be deleted.
     */
    public boolean isDeletable() throws WTException;

    public boolean isMarkedForDelete();

    public void markForDelete() throws WTException;

    /** The node of the parent context, or null at the root. */
    public SCNode getParentNode() throws WTException;
}
