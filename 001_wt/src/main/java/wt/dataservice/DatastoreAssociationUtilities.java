package wt.dataservice;

import java.beans.PropertyDescriptor;

/**
 * Helpers on the references that store associations.
 */
public final class DatastoreAssociationUtilities {

    /**
     * Only a holder of static helpers; never instantiated.
     */
    private DatastoreAssociationUtilities() {
    }

    /** @return the reference class that a reference property holds (e.g. wt.fc.ObjectReference) */
    public static Class getReferenceType(PropertyDescriptor pd) {
        return pd.getPropertyType();
    }
}
