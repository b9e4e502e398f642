package wt.inf.container;

import wt.org.WTGroup;
import wt.session.SessionServerHelper;
import wt.util.WTException;

/**
 * Server-side container helpers.
 */
public class WTContainerServerHelper {

    /** The administrators group of the container, read with access control off. */
    public static WTGroup getAdministratorsReadOnly(WTContainer container) throws WTException {
        // Keeps the previous setting so that the finally block restores it, even when the read
        // throws or access was already off.
        boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            return container.getAdministrators();
        }
        finally {
            SessionServerHelper.manager.setAccessEnforced(enforced);
        }
    }
}
