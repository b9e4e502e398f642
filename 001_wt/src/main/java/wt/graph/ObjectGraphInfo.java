package wt.graph;

import java.io.Serializable;

/**
 * What a node or edge of an object graph stands for: its image is the name of the class (for an
 * edge, the link or reference class).
 */
public class ObjectGraphInfo implements Serializable {
    static final long serialVersionUID = 1;

    private final String image;

    public ObjectGraphInfo(String image) {
        this.image = image;
    }

    public String getImage() {
        return image;
    }

    /**
     * Returns the image itself, so a null image gives null.
     */
    public String toString() {
        return image;
    }
}
