package wt.configurablelink;

import java.util.Map;

import wt.pom.Transaction;
import wt.util.WTException;

/**
 * Server-side helpers of the configurable links.
 */
public class ConfigurableLinkServerHelper {

    /** The key, in the current transaction's global map, of the flag that allows inserting configurable links. */
    public static final String ALLOW_INSERT_KEY = ConfigurableLinkServerHelper.class.getName() + ".allowInsert";

    /** Allows the configurable links to be inserted in the current transaction (outside one, nothing is kept). */
    public static void putInTxMapAllowInsert() throws WTException {
        Map map = Transaction.getGlobalMap();
        // There is no global map outside a transaction. The flag is then dropped silently, and
        // isInsertAllowed reports false.
        if (map != null) {
            map.put(ALLOW_INSERT_KEY, Boolean.TRUE);
        }
    }

    /** @return true if the current transaction allows inserting configurable links */
    public static boolean isInsertAllowed() throws WTException {
        Map map = Transaction.getGlobalMap();
        // Only Boolean.TRUE under the key counts. A missing entry or any other value means not
        // allowed.
        return map != null && Boolean.TRUE.equals(map.get(ALLOW_INSERT_KEY));
    }
}
