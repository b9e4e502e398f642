package wt.admin;

import wt.util.WTPropertyVetoException;

/**
 * An object that belongs to an administrative domain, whose policies apply to it.
 */
public interface DomainAdministered {

    AdminDomainRef getDomainRef();

    /**
     * DomainAdministeredHelper.setAdminDomain calls this and also sets the inherited flag to
     * false.
     */
    void setDomainRef(AdminDomainRef domainRef);

    /** Whether the domain is inherited from the object's folder rather than set on the object. */
    boolean isInheritedDomain();

    void setInheritedDomain(boolean inheritedDomain) throws WTPropertyVetoException;
}
