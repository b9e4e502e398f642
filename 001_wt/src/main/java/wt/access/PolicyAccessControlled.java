package wt.access;

/**
 * An access-controlled object whose access is given by the policies of its domain, so it belongs
 * to a domain.
 */
public interface PolicyAccessControlled extends AccessControlled, wt.admin.DomainAdministered {
}
