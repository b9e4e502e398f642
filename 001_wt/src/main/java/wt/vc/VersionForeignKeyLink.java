package wt.vc;

import wt.fc.ForeignKeyLink;

/**
 * A foreign-key link whose role B is a version, held by branch id through a VersionReference
 * instead of a single object.
 */
public abstract class VersionForeignKeyLink extends ForeignKeyLink {
    /**
     * Fixed at 1. Changing it stops serialized instances written under it from being read.
     */
    static final long serialVersionUID = 1;
}
