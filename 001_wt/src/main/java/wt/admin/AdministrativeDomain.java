package wt.admin;

import wt.inf.container.WTContained;

/**
 * An administrative domain: a node of the domain hierarchy that holds access, notification and
 * indexing policies, within a container.
 */
public abstract class AdministrativeDomain extends wt.fc.WTObject implements WTContained {

    /** The name of the domain, unique among the domains of its parent. */
    public abstract String getName();
}
