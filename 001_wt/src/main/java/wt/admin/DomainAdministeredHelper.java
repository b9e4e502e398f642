package wt.admin;

/**
 * Helpers for objects that belong to an administrative domain.
 */
public class DomainAdministeredHelper {

    /** The domain of the object. */
    public static AdminDomainRef getAdminDomainRef(DomainAdministered object) {
        return object.getDomainRef();
    }

    /** The domain of the object (as getAdminDomainRef). */
    public static AdminDomainRef getAdminDomain(DomainAdministered object) {
        return object.getDomainRef();
    }

    /** A condition on the first class of a query: its objects are in the domain. */
    public static wt.query.SearchCondition getSearchCondition(AdministrativeDomain domain) throws wt.util.WTException {
        // Matches objects whose domainRef.key equals the domain's object identifier.
        return new wt.query.SearchCondition(DomainAdministered.class, "domainRef.key", wt.query.SearchCondition.EQUAL,
                wt.fc.PersistenceHelper.getObjectIdentifier(domain));
    }

    /** Tells whether two objects belong to the same domain (both to none counts as the same). */
    public static boolean sameAdministrativeDomain(DomainAdministered a, DomainAdministered b) {
        AdminDomainRef ra = (a == null) ? null : a.getDomainRef();
        AdminDomainRef rb = (b == null) ? null : b.getDomainRef();
        // A null object counts as having no domain. Two non-null references are compared with
        // equals.
        return (ra == null) ? rb == null : ra.equals(rb);
    }

    /** Puts the object in the domain; it no longer inherits its domain. */
    public static void setAdminDomain(DomainAdministered object, AdministrativeDomain domain) throws wt.util.WTException {
        setAdminDomain(object, AdminDomainRef.newAdminDomainRef(domain));
    }

    /** Puts the object in the domain; it no longer inherits its domain. */
    public static void setAdminDomain(DomainAdministered object, AdminDomainRef domain) throws wt.util.WTException {
        try {
            // The domain is set before the flag. If the flag change is vetoed, the domain has
            // already changed when the WTException is thrown.
            object.setDomainRef(domain);
            object.setInheritedDomain(false);
        }
        catch (wt.util.WTPropertyVetoException e) {
            throw new wt.util.WTException(e);
        }
    }
}
