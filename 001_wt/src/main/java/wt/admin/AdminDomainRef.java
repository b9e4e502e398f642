package wt.admin;

import wt.fc.ObjectReference;
import wt.util.WTException;

/**
 * A reference to an administrative domain.
 */
public class AdminDomainRef extends ObjectReference {

    static final long serialVersionUID = 1L;

    public AdminDomainRef() {
    }

    /** A copy of another domain reference. */
    public static AdminDomainRef newAdminDomainRef(AdminDomainRef other) throws WTException {
        AdminDomainRef ref = new AdminDomainRef();
        // This is a new reference initialized from the other one, not the same instance.
        ref.initialize(other);
        return ref;
    }

    public static AdminDomainRef newAdminDomainRef(AdministrativeDomain domain) throws WTException {
        AdminDomainRef ref = new AdminDomainRef();
        ref.initialize(domain);
        return ref;
    }

    /** The name of the domain referred to; null when the reference is empty. */
    public String getName() {
        // Null when the reference resolves to nothing. Otherwise the referenced object must be an
        // AdministrativeDomain.
        return (getObject() == null) ? null : ((AdministrativeDomain) getObject()).getName();
    }
}
