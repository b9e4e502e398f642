package wt.change2;

import wt.vc.Versioned;

/**
 * A change object under revision control; it is known by the name held on its master.
 */
public interface VersionableChangeItem extends ChangeItemIfc, Versioned {

    /**
     * In the classes shown, null while the object has no master.
     */
    public String getName();

    public String getNumber();
}
