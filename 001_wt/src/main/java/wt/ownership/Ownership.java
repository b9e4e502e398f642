package wt.ownership;

import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.util.WTException;

/**
 * Identifies the principal (user or group) that owns an Ownable object.
 */
public class Ownership extends _Ownership {

    static final long serialVersionUID = 1L;

    public Ownership() {
    }

    /** An ownership with no owner yet. */
    public static Ownership newOwnership() {
        return new Ownership();
    }

    /** An ownership by the given principal. */
    public static Ownership newOwnership(WTPrincipal principal) throws WTException {
        return newOwnership(WTPrincipalReference.newWTPrincipalReference(principal));
    }

    /** An ownership by the referenced principal. */
    public static Ownership newOwnership(WTPrincipalReference principalRef) throws WTException {
        Ownership ownership = new Ownership();
        ownership.owner = principalRef;
        return ownership;
    }

    /** A copy of another ownership. */
    public static Ownership newOwnership(Ownership other) throws WTException {
        Ownership ownership = new Ownership();
        // Assigns the same reference object as other holds, so both ownerships share one
        // WTPrincipalReference.
        ownership.owner = other.owner;
        return ownership;
    }

    /** Tells whether an owner is set. */
    public boolean owned() {
        // A null owner or a reference whose key is null both count as unowned.
        return owner != null && owner.getKey() != null;
    }

    /** Tells whether the principal is the owner. */
    public boolean owned(WTPrincipal principal) {
        // A null principal or no owner gives false rather than an exception.
        return owner != null && principal != null && owner.references(principal);
    }

    /** Makes the principal the owner. */
    public void assign(WTPrincipal principal) throws WTException {
        owner = WTPrincipalReference.newWTPrincipalReference(principal);
    }

    /** Removes the owner. */
    public void release() {
        // Leaves owner null, so owned() answers false afterwards.
        owner = null;
    }
}
