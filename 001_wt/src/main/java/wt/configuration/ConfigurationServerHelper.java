package wt.configuration;

import java.util.Map;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.pom.Transaction;
import wt.util.WTException;

/**
 * Server side helpers of the configuration service.
 */
public class ConfigurationServerHelper {

    /** The key under which the current transaction holds the objects registered below. */
    public static final String VALIDATE_MODIFICATION_OR_DELETION_KEY = ConfigurationServerHelper.class.getName() + ".validateModificationOrDeletion";

    /**
     * Registers the objects in the current transaction's map so that their modification or
     * deletion is validated before the transaction commits.
     */
    public static void putInTxMapForValidateModificationOrDeletion(WTCollection objects) throws WTException {
        // This map belongs to the current transaction, so registrations from many calls in one
        // transaction build up in one set.
        Map map = Transaction.getGlobalMap();
        WTCollection registered = (WTCollection) map.get(VALIDATE_MODIFICATION_OR_DELETION_KEY);
        // The first call in a transaction creates the set. Later calls add to it, and the hash set
        // drops duplicates.
        if (registered == null) {
            registered = new WTHashSet();
            map.put(VALIDATE_MODIFICATION_OR_DELETION_KEY, registered);
        }
        registered.addAll(objects);
    }
}
