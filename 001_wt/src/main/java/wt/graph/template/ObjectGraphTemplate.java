package wt.graph.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import wt.graph.ObjectGraphEdge;

/**
 * The shape of an object graph: the edges (links and references, with their roles) to follow
 * from each class.
 */
public class ObjectGraphTemplate implements Serializable {
    static final long serialVersionUID = 1;

    private final List<ObjectGraphEdge> edges = new ArrayList<ObjectGraphEdge>();

    public void addEdge(ObjectGraphEdge edge) {
        edges.add(edge);
    }

    /**
     * A new array in the order the edges were added, with duplicates kept; changing it leaves the
     * template as it is.
     */
    public ObjectGraphEdge[] getEdgeList() {
        return edges.toArray(new ObjectGraphEdge[edges.size()]);
    }
}
