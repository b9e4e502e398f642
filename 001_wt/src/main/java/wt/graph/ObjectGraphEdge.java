package wt.graph;

/**
 * An edge of an object graph: a link or reference class that leads from its origin node to a
 * neighbor. An excluded edge is kept in the graph but is not to be followed.
 */
public class ObjectGraphEdge extends ObjectGraphNode {
    static final long serialVersionUID = 1;

    private final ObjectGraphNode origin;
    /**
     * Defaults to false, so an edge is followed unless it is marked.
     */
    private boolean excluded;

    public ObjectGraphEdge(ObjectGraphInfo info, ObjectGraphNode origin) {
        super(info);
        this.origin = origin;
    }

    public ObjectGraphNode getOrigin() {
        return origin;
    }

    public boolean isExcluded() {
        return excluded;
    }

    public void setExcluded(boolean excluded) {
        this.excluded = excluded;
    }

    /**
     * For example, origin "A" and info "L" give "A -> L".
     */
    public String toString() {
        return origin + " -> " + getInfo();
    }
}
