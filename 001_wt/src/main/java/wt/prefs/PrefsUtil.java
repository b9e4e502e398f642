package wt.prefs;

/**
 * Splits preference node paths: "/a/b/c" has the parent "/a/b" and the node "c".
 */
public final class PrefsUtil {

    private PrefsUtil() {
    }

    /**
     * The path of the parent of the node ("" for a node at the root).
     */
    public static String parent(String path) {
        String p = normalize(path);
        int slash = p.lastIndexOf('/');
        // A slash at index 0 means the node sits directly under the root. For example, "/a" has
        // the parent "", not "/".
        return (slash <= 0) ? "" : p.substring(0, slash);
    }

    /**
     * The last name of the node's path.
     */
    public static String node(String path) {
        String p = normalize(path);
        // For the root "/" this gives "".
        return p.substring(p.lastIndexOf('/') + 1);
    }

    /**
     * The path with a leading and no trailing '/'.
     */
    public static String normalize(String path) {
        // Null becomes the root.
        String p = (path == null) ? "/" : path.trim();
        if (!p.startsWith("/"))
            p = "/" + p;
        // The length check keeps the root "/" itself. For example, "a/b/" becomes "/a/b".
        while (p.length() > 1 && p.endsWith("/"))
            p = p.substring(0, p.length() - 1);
        return p;
    }
}
