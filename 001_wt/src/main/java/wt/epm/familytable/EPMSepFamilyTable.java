package wt.epm.familytable;

import wt.enterprise.RevisionControlled;

/**
 * A family table kept apart from the CAD documents that are its instances, versioned on its own.
 */
public abstract class EPMSepFamilyTable extends RevisionControlled {
    /**
     * Abstract, so only subclasses are instantiated.
     */
    static final long serialVersionUID = 1;
}
