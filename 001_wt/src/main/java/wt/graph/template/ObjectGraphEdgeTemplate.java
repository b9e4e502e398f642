package wt.graph.template;

import wt.graph.ObjectGraphEdge;
import wt.graph.ObjectGraphInfo;
import wt.graph.ObjectGraphNode;

/**
 * An edge of an object graph template: besides the link or reference class, it names the role by
 * which the neighbor is reached from the origin.
 */
public class ObjectGraphEdgeTemplate extends ObjectGraphEdge {
    static final long serialVersionUID = 1;

    private final String neighborRolename;

    /**
     * neighborRolename is the introspected name of the role by which the neighbor is reached.
     */
    public ObjectGraphEdgeTemplate(ObjectGraphInfo info, ObjectGraphNode origin, String neighborRolename) {
        super(info, origin);
        this.neighborRolename = neighborRolename;
    }

    public String getNeighborRolename() {
        return neighborRolename;
    }
}
