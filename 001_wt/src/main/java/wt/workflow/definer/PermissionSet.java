package wt.workflow.definer;

import java.io.Serializable;

import wt.access.AccessPermission;

/**
 * A set of access permissions (as given to participants on a workflow variable), kept as bits of
 * one long, the form it is stored in: one bit per access permission.
 */
public class PermissionSet implements Serializable {
    /**
     * Kept at 1 so that serialized sets still read back.
     */
    static final long serialVersionUID = 1;

    /** The permissions in bit order. */
    private static final AccessPermission[] PERMISSIONS = {
        AccessPermission.READ, AccessPermission.MODIFY, AccessPermission.CREATE, AccessPermission.DELETE,
        AccessPermission.ADMINISTRATIVE, AccessPermission.REVISE, AccessPermission.MODIFY_IDENTITY, AccessPermission.ALL };

    private long bits;

    public PermissionSet() {
    }

    public PermissionSet(long bits) {
        this.bits = bits;
    }

    public long longValue() {
        return bits;
    }

    /**
     * Adds the permission, given by its name (as AccessPermission.toString gives it).
     */
    public void addPermission(String permission) {
        // An unknown name maps to bit 0, so adding or removing it leaves the set unchanged.
        bits |= bitOf(permission);
    }

    public void removePermission(String permission) {
        bits &= ~bitOf(permission);
    }

    public boolean hasPermission(String permission) {
        long bit = bitOf(permission);
        // The bit != 0 test makes an unknown name answer false rather than true. Example: READ is
        // bit 0 (value 1), MODIFY is bit 1 (value 2), so bits 3 hold both.
        return bit != 0 && (bits & bit) == bit;
    }

    /**
     * Returns the AccessPermission objects in the set, in bit order.
     */
    public java.util.Enumeration getPermissions() {
        java.util.Vector permissions = new java.util.Vector();
        for (int i = 0; i < PERMISSIONS.length; i++) {
            // Only the first eight bits are read. Higher bits set through the long constructor are
            // kept but never listed.
            if ((bits & (1L << i)) != 0) {
                permissions.addElement(PERMISSIONS[i]);
            }
        }
        return permissions.elements();
    }

    public boolean equals(Object other) {
        return (other instanceof PermissionSet) && ((PermissionSet) other).bits == bits;
    }

    public int hashCode() {
        return (int) (bits ^ (bits >>> 32));
    }

    public String toString() {
        return String.valueOf(bits);
    }

    private static long bitOf(String permission) {
        for (int i = 0; i < PERMISSIONS.length; i++) {
            if (PERMISSIONS[i].toString().equals(permission)) {
                return 1L << i;
            }
        }
        return 0L;
    }
}
