package wt.visitor;

import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.util.WTException;

/**
 * A node of a walk together with the path that led to it (its parent's path node). Making the path
 * node of an object that is already on the path fails: the structure is recursive.
 */
public class PathNode {

    private final Persistable node;
    private final PathNode parent;

    /**
     * @throws WTException if the node is already on the path of the parent
     */
    public PathNode(Persistable node, PathNode parent) throws WTException {
        // Walks up through every ancestor, so the cost grows with depth; a root has a null parent
        // and is never checked.
        for (PathNode p = parent; p != null; p = p.parent) {
            // Compares persisted identity, so another copy of the same object on the path also
            // counts as recursion.
            if (PersistenceHelper.isEquivalent(p.node, node)) {
                throw new WTException("Recursive structure: " + node + " is reached below itself");
            }
        }
        // Fields are set only after the check, so no PathNode exists for a recursive step.
        this.node = node;
        this.parent = parent;
    }

    public Persistable getNode() {
        return node;
    }

    public PathNode getParent() {
        return parent;
    }
}
