package wt.graph;

import java.io.Serializable;

/**
 * A node of an object graph: a class whose objects the graph reaches.
 */
public class ObjectGraphNode implements Serializable {
    static final long serialVersionUID = 1;

    private final ObjectGraphInfo info;

    public ObjectGraphNode(ObjectGraphInfo info) {
        this.info = info;
    }

    public ObjectGraphInfo getInfo() {
        return info;
    }

    public String toString() {
        // String.valueOf prints "null" when the node has no info.
        return String.valueOf(info);
    }
}
