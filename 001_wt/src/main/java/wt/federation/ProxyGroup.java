package wt.federation;

import wt.org.WTGroup;

/**
 * A group that stands in for a group kept in a remote repository.
 */
public class ProxyGroup extends WTGroup {

    static final long serialVersionUID = 1L;

    /**
     * Adds no fields; all state comes from WTGroup.
     */
    public ProxyGroup() {
    }
}
