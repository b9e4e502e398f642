package wt.lifecycle;

import wt.org.WTUser;
import wt.util.WTException;

/**
 * The server-side life cycle service.
 */
public interface LifeCycleServiceSvr {

    /**
     * Points the life cycle history entries of the user replaced by another (a user repaired or
     * re-imported from the directory) at the user that replaces it.
     */
    void updateHistory(WTUser replacedUser, WTUser user) throws WTException;
}
