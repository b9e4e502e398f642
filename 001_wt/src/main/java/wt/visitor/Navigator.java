package wt.visitor;

import wt.fc.Persistable;
import wt.util.WTException;

/**
 * Walks a structure from a root, expanding each node with its node expander and showing each
 * node and level to its visitor.
 */
public abstract class Navigator {

    private Visitor visitor;
    private NodeExpander nodeExpander;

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

    public abstract void traverse(Persistable root) throws WTException;
}
