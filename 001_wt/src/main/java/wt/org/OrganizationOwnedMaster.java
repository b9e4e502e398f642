package wt.org;

/**
 * A master owned by an organization; its iterations share the master's organization.
 */
public interface OrganizationOwnedMaster extends OrganizationOwned, wt.vc.Mastered {
}
