package wt.supersede;

import java.util.Map;

import wt.pom.Transaction;
import wt.services.ServiceFactory;
import wt.util.WTException;

/**
 * Entry point to the supersede service.
 */
public class SupersedeHelper
{
    /**
     * Resolved once when the class loads; every caller shares this one service.
     */
    public static final SupersedeService service = ServiceFactory.getService(SupersedeService.class);

    /** Key that, while in the current transaction's map, turns off the supersede link delete listener. */
    public static final String DISABLE_SUPERSEDELINK_DELETE_LISTENER = "DISABLE_SUPERSEDELINK_DELETE_LISTENER";

    /** The map of the current (root) transaction. */
    public static Map getCurrentTransactionMap() throws WTException
    {
        return Transaction.getGlobalMap();
    }
}
