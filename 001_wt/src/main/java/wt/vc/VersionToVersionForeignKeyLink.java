package wt.vc;

/**
 * A foreign-key link between two versions: both roles are held by branch id.
 */
public abstract class VersionToVersionForeignKeyLink extends VersionForeignKeyLink {
    /**
     * Fixed at 1. Changing it stops serialized instances written under it from being read.
     */
    static final long serialVersionUID = 1;
}
