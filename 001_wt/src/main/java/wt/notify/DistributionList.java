package wt.notify;

import java.util.Enumeration;

import wt.util.WTException;

/**
 * A list of the principals a notification goes to.
 */
public interface DistributionList {

    /** The users of the list, groups being resolved to their users. */
    Enumeration getResolvedUsers() throws WTException;

    /** Adds the referenced principal to the list. */
    void addPrincipal(wt.org.WTPrincipalReference principal);
}
