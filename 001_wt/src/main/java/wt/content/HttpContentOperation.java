package wt.content;

/**
 * The state of an HTTP upload or download of content for a content holder.
 */
public class HttpContentOperation implements java.io.Serializable {

    /**
     * The fixed serialVersionUID keeps serialized instances readable after compatible changes to
     * the class.
     */
    static final long serialVersionUID = 1L;
}
