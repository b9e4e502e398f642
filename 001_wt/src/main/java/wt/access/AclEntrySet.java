package wt.access;

/**
 * The set of access control entries an object carries, stored in line (as a blob) with it.
 */
public class AclEntrySet implements java.io.Serializable {

    /**
     * Changing this makes blobs already stored with this class unreadable.
     */
    static final long serialVersionUID = 1L;
}
