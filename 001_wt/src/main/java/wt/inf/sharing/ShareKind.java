package wt.inf.sharing;

/**
 * How an object is shared to another container: the whole version, or only a view.
 */
public final class ShareKind implements java.io.Serializable {

    static final long serialVersionUID = 1L;

    /**
     * Equality goes by key, so a deserialized copy still equals VERSION; compare with equals, not
     * ==.
     */
    public static final ShareKind VERSION = new ShareKind("VERSION");

    private final String key;

    private ShareKind(String key) {
        this.key = key;
    }

    public String toString() {
        return key;
    }

    public boolean equals(Object obj) {
        return (obj instanceof ShareKind) && ((ShareKind) obj).key.equals(key);
    }

    public int hashCode() {
        return key.hashCode();
    }
}
