package wt.pds;

import wt.introspection.ClassInfo;
import wt.util.WTPropertyVetoException;

/**
 * A statement parameter whose value is of a datastore type (a structure or an array defined in the
 * datastore).
 */
public interface DatastoreTypeStatementParameter extends StatementParameter {

    /** @return the class of the datastore type */
    ClassInfo getDatastoreType();

    /**
     * Throws the veto exception when the new type is refused.
     */
    void setDatastoreType(ClassInfo datastoreType) throws WTPropertyVetoException;
}
