package wt.pom;

import java.rmi.RemoteException;

/**
 * Empty table manager that keeps no list of empty tables: every table counts as possibly holding
 * rows, so no query is left out. Used when the empty table cache is disabled.
 */
class NoOpEmptyTableManager extends EmptyTableManager {

    NoOpEmptyTableManager() throws RemoteException {
        super();
    }

    @Override
    public boolean isTableEmpty(Object classname) {
        return false;
    }

    /** There is no list to take the class out of. */
    @Override
    public void removeClassName(Object classname) {
    }

    /** There is no list to rebuild. */
    @Override
    public void reset() throws RemoteException {
    }
}
