/*
 * Defines a closed set of named permissions as shared constants, each carrying only its upper-case
 * name. toAccessPermission maps a name back to its constant, and readResolve uses it so that
 * deserialized copies become the shared constants. equals and hashCode compare by name, so a
 * permission matches its constant either way.
 */
package wt.access;

/**
 * A permission that the access control service grants or denies.
 */
public final class AccessPermission implements java.io.Serializable {

    static final long serialVersionUID = 1L;

    public static final AccessPermission READ = new AccessPermission("READ");
    public static final AccessPermission MODIFY = new AccessPermission("MODIFY");
    public static final AccessPermission CREATE = new AccessPermission("CREATE");
    public static final AccessPermission DELETE = new AccessPermission("DELETE");
    public static final AccessPermission ADMINISTRATIVE = new AccessPermission("ADMINISTRATIVE");
    public static final AccessPermission REVISE = new AccessPermission("REVISE");
    public static final AccessPermission MODIFY_IDENTITY = new AccessPermission("MODIFY_IDENTITY");
    public static final AccessPermission DOWNLOAD = new AccessPermission("DOWNLOAD");
    public static final AccessPermission MODIFY_CONTENT = new AccessPermission("MODIFY_CONTENT");
    public static final AccessPermission CHANGE_DOMAIN = new AccessPermission("CHANGE_DOMAIN");
    public static final AccessPermission CREATE_BY_MOVE = new AccessPermission("CREATE_BY_MOVE");
    public static final AccessPermission CHANGE_CONTEXT = new AccessPermission("CHANGE_CONTEXT");
    public static final AccessPermission NEW_VIEW_VERSION = new AccessPermission("NEW_VIEW_VERSION");
    public static final AccessPermission CHANGE_PERMISSIONS = new AccessPermission("CHANGE_PERMISSIONS");
    /** Stands for every permission. */
    public static final AccessPermission ALL = new AccessPermission("ALL");

    private final String key;

    private AccessPermission(String key) {
        this.key = key;
    }

    /** The permission's name as shown to users. */
    public String getDisplay() {
        // The first letter is kept, the rest is lowered, and underscores become spaces:
        // MODIFY_IDENTITY gives "Modify identity" and READ gives "Read".
        return key.charAt(0) + key.substring(1).toLowerCase().replace('_', ' ');
    }

    /** The permission of the given name, or null. */
    public static AccessPermission toAccessPermission(String key) {
        // The match is exact and case-sensitive, so "read" or a null name returns null. The array
        // must list every constant, ALL included, for both lookup and readResolve to find it.
        AccessPermission[] all = { READ, MODIFY, CREATE, DELETE, ADMINISTRATIVE, REVISE, MODIFY_IDENTITY, DOWNLOAD, MODIFY_CONTENT, CHANGE_DOMAIN, CREATE_BY_MOVE, CHANGE_CONTEXT, NEW_VIEW_VERSION, CHANGE_PERMISSIONS, ALL };
        for (int i = 0; i < all.length; i++) {
            if (all[i].key.equals(key)) {
                return all[i];
            }
        }
        return null;
    }

    private Object readResolve() {
        // A name with no constant keeps the deserialized instance instead of failing; that
        // instance then equals no constant.
        AccessPermission p = toAccessPermission(key);
        return (p == null) ? this : p;
    }

    public String toString() {
        return key;
    }

    public boolean equals(Object obj) {
        return (obj instanceof AccessPermission) && ((AccessPermission) obj).key.equals(key);
    }

    public int hashCode() {
        return key.hashCode();
    }
}
