package wt.access;

import java.util.Arrays;
import java.util.HashSet;

/**
 * A set of access permissions.
 */
public class AccessPermissionSet extends HashSet<AccessPermission> {

    static final long serialVersionUID = 1L;

    /** Every permission other than READ. */
    public static final AccessPermissionSet NON_VIEW_PERMISSIONS = new AccessPermissionSet(
            AccessPermission.MODIFY, AccessPermission.CREATE, AccessPermission.DELETE, AccessPermission.ADMINISTRATIVE);

    /** The permissions a read-only share keeps. */
    public static final AccessPermissionSet READ_ONLY_SHARE_PERMISSIONS = new AccessPermissionSet(AccessPermission.READ);

    public AccessPermissionSet(AccessPermission... permissions) {
        // With no arguments the set starts empty.
        super(Arrays.asList(permissions));
    }

    /** The permissions, by name, as "[READ, MODIFY]". */
    public String getDisplay() {
        // Sorted so the text does not depend on hash order: {MODIFY, READ} shows as "[MODIFY,
        // READ]".
        java.util.List<String> names = new java.util.ArrayList<String>();
        for (AccessPermission p : this) {
            names.add(p.toString());
        }
        java.util.Collections.sort(names);
        return names.toString();
    }

    /** @return true if the set holds the permission, or ALL */
    public boolean includes(AccessPermission permission) {
        // ALL stands for every permission, so a set of just {ALL} includes READ.
        return contains(permission) || contains(AccessPermission.ALL);
    }

    /** @return true if the set holds every permission of the other set, or ALL */
    public boolean includesAll(AccessPermissionSet other) {
        // An empty other set is always included.
        return contains(AccessPermission.ALL) || containsAll(other);
    }

    /** The permissions in both sets (ALL in one set stands for every permission of the other). */
    public AccessPermissionSet getIntersection(AccessPermissionSet other) {
        // {ALL} with {READ} gives {READ}, and {READ, MODIFY} with {MODIFY, DELETE} gives {MODIFY}.
        // If both hold ALL, the result is a copy of the other set and so holds ALL.
        AccessPermissionSet result = new AccessPermissionSet();
        if (contains(AccessPermission.ALL)) {
            result.addAll(other);
        }
        else if (other.contains(AccessPermission.ALL)) {
            result.addAll(this);
        }
        else {
            result.addAll(this);
            result.retainAll(other);
        }
        return result;
    }

    /** The permissions, by name, separated by commas ("READ,MODIFY"). */
    public String toString() {
        // The order follows hash iteration and is not sorted. parse accepts the names in any
        // order.
        StringBuilder sb = new StringBuilder();
        for (AccessPermission p : this) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(p.toString());
        }
        return sb.toString();
    }

    /** The set written by toString; null for null. */
    public static AccessPermissionSet parse(String text) {
        if (text == null) {
            return null;
        }
        AccessPermissionSet set = new AccessPermissionSet();
        // Blank or unknown names are dropped: " READ , X" gives {READ}, and "" gives an empty set.
        String[] names = text.split(",");
        for (int i = 0; i < names.length; i++) {
            AccessPermission p = AccessPermission.toAccessPermission(names[i].trim());
            if (p != null) {
                set.add(p);
            }
        }
        return set;
    }
}
