package wt.access;

import wt.fc.Persistable;

/**
 * An object that carries security labels, which further restrict access to it.
 */
public interface SecurityLabeled extends Persistable {

    /**
     * May be null; the access manager then reports no labels.
     */
    public SecurityLabels getSecurityLabels();

    public void setSecurityLabels(SecurityLabels securityLabels);
}
