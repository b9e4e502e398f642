package wt.vc.wip;

import java.util.Map;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.pom.Transaction;
import wt.util.WTException;

/**
 * Server side helpers of the work in progress service, kept for the current transaction.
 */
public class WorkInProgressServerHelper {

    /** Key of the set, in the transaction's global map, of the objects that may be modified while checked in. */
    private static final Object VALIDATE_MODIFIABLE_KEY = new Object();

    /**
     * Registers the objects (getting a new version in this transaction) as modifiable while they
     * are checked in.
     */
    public static void putInTxMapForValidateModifiable(WTCollection workables) throws WTException {
        Map globalMap = Transaction.getGlobalMap();
        // The key is a private Object instance, so only this class can reach the set.
        WTSet registered = (WTSet) globalMap.get(VALIDATE_MODIFIABLE_KEY);
        // The set is created on first use, and later calls in the same transaction add to it.
        if (registered == null) {
            registered = new WTHashSet();
            globalMap.put(VALIDATE_MODIFIABLE_KEY, registered);
        }
        registered.addAll(workables);
    }

    /**
     * Returns whether the object was registered as modifiable in this transaction.
     */
    public static boolean existsInTxMapForValidateModifiable(Workable workable) throws WTException {
        WTSet registered = (WTSet) Transaction.getGlobalMap().get(VALIDATE_MODIFIABLE_KEY);
        // Gives false when nothing was registered in this transaction.
        return registered != null && registered.contains(workable);
    }

    /**
     * Returns the checked in copies whose iteration modifier is set to the principal checking
     * them in: all of them.
     */
    public static WTCollection getObjectsForOverwriteOfIterationModifier(WTCollection checkedInCopies) {
        // The argument itself is returned, not a copy, so changes to the result reach the caller's
        // collection.
        return checkedInCopies;
    }
}
