package wt.pds;

import java.util.List;
import java.util.Vector;

import wt.pom.PersistenceException;

/**
 * Builds the items of one result row and checks them with its access controller.
 */
public interface AccessControllerProcessor {

    /**
     * Builds the items of the builders into the passed array.
     *
     * @return the array, or null if access to the row is denied
     */
    Object[] processResults(Object[] results, Vector builders, Vector postBuilders) throws PersistenceException;

    /**
     * List form of processResults. The items are written into built, which is returned unless
     * access is denied.
     */
    Object[] processResults(Object[] results, List<ItemBuilder> builders, List<ItemBuilder> postBuilders, Object[] built)
            throws PersistenceException;

    AccessController getAccessController();

    void setAccessController(AccessController accessController);
}
