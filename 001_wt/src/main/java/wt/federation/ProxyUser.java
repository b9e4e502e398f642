package wt.federation;

import wt.org.WTUser;

/**
 * A user that stands in for a user kept in a remote repository.
 */
public class ProxyUser extends WTUser {

    static final long serialVersionUID = 1L;

    /**
     * Adds no fields; all state comes from WTUser.
     */
    public ProxyUser() {
    }
}
