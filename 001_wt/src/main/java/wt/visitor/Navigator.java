package wt.visitor;

import java.util.HashSet;
import java.util.Set;

import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.util.WTException;

/**
 * Walks a structure from a root, expanding each node with its node expander and showing each
 * node and level to its visitor.
 */
public abstract class Navigator {

    private Visitor visitor;
    private NodeExpander nodeExpander;
    /**
     * Keyed by ObjectIdentifier, so two in-memory copies of the same stored object count as one
     * visited node.
     */
    private final Set<ObjectIdentifier> visitedNodes = new HashSet<ObjectIdentifier>();
    /**
     * False until set, so by default a recursive structure is not reported as an error.
     */
    private boolean recursionDetectionEnabled;

    public Visitor getVisitor() {
        return visitor;
    }

    public void setVisitor(Visitor visitor) {
        this.visitor = visitor;
    }

    public NodeExpander getNodeExpander() {
        return nodeExpander;
    }

    public void setNodeExpander(NodeExpander nodeExpander) {
        this.nodeExpander = nodeExpander;
    }

    /**
     * Walks from the root using the node expander and the visitor, which must both be set first.
     */
    public abstract void traverse(Persistable root) throws WTException;

    /** Whether a walk fails when a node is reached again below itself (see PathNode). */
    public boolean isRecursionDetectionEnabled() {
        return recursionDetectionEnabled;
    }

    public void setRecursionDetectionEnabled(boolean recursionDetectionEnabled) {
        this.recursionDetectionEnabled = recursionDetectionEnabled;
    }

    /** Forgets the nodes visited by an earlier walk. */
    protected void clearVisitedNodes() {
        // A navigator reused for a second walk must call this first, or nodes from the earlier
        // walk are reported as previously visited.
        visitedNodes.clear();
    }

    /** Records the node as visited; @return true if it had been visited before in this walk */
    protected boolean registerVisitedNode(ObjectIdentifier node) {
        // Set.add returns false when the node is already present, hence the negation: the first
        // call for a node gives false, the second gives true.
        return !visitedNodes.add(node);
    }
}
