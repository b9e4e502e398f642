package wt.org;

/**
 * A version owned by an organization: all versions of a master share the master's organization.
 */
public interface OrganizationOwnedVersion extends OrganizationOwned, wt.vc.Iterated {
}
