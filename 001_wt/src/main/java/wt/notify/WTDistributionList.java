package wt.notify;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.util.WTException;

/**
 * The principals an email notification is sent to, and addresses outside the system. Groups are
 * resolved to their users when the notification is sent.
 */
public class WTDistributionList implements DistributionList, java.io.Serializable {

    static final long serialVersionUID = 1L;

    /** The principals and principal references added, in order. */
    private final List<Object> principals = new ArrayList<Object>();

    /** The email addresses of recipients outside the system. */
    private final List<String> emailAddresses = new ArrayList<String>();

    public WTDistributionList() {
    }

    /**
     * Addresses are stored trimmed. A null or blank address is ignored, and so is one already
     * present after trimming, so " x " and "x" count once.
     */
    public void addEmailAddress(String address) {
        if (address != null && address.trim().length() > 0 && !emailAddresses.contains(address.trim())) {
            emailAddresses.add(address.trim());
        }
    }

    /**
     * This is the live list, so changes made through it change the recipients.
     */
    public List<String> getEmailAddresses() {
        return emailAddresses;
    }

    public void addPrincipal(WTPrincipal principal) {
        // Duplicates are found with equals. A user who is also reached through a group is still
        // listed once by getResolvedUsers.
        if (principal != null && !principals.contains(principal)) {
            principals.add(principal);
        }
    }

    public void addPrincipal(WTPrincipalReference principal) {
        if (principal != null && !principals.contains(principal)) {
            principals.add(principal);
        }
    }

    /** The users of the list: its users, and the members of its groups at any depth. */
    public Enumeration getResolvedUsers() throws WTException {
        // LinkedHashSet drops users met more than once, directly or through groups, and keeps the
        // order in which the principals were added.
        Set<WTUser> users = new LinkedHashSet<WTUser>();
        for (Object o : principals) {
            // References are resolved here, when the notification is sent. A null principal fails
            // both instanceof tests and is skipped.
            WTPrincipal p = (o instanceof WTPrincipalReference) ? ((WTPrincipalReference) o).getPrincipal() : (WTPrincipal) o;
            if (p instanceof WTUser) {
                users.add((WTUser) p);
            }
            else if (p instanceof WTGroup) {
                for (Enumeration e = OrganizationServicesHelper.manager.members((WTGroup) p, true); e.hasMoreElements();) {
                    Object m = e.nextElement();
                    // Members that are not users are skipped.
                    if (m instanceof WTUser) {
                        users.add((WTUser) m);
                    }
                }
            }
        }
        // The users are copied into a Vector only to return them as an Enumeration.
        return new Vector<WTUser>(users).elements();
    }
}
