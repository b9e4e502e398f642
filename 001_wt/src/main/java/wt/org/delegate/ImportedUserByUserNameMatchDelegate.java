package wt.org.delegate;

import wt.org.OrganizationServicesHelper;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.util.WTException;

/**
 * Matches an incoming user to the persisted user of the same name; anything else, or a user
 * without a name, matches nothing.
 */
public class ImportedUserByUserNameMatchDelegate implements PrincipalMatchDelegate {

    @Override
    public WTPrincipal match(WTPrincipal target) throws WTException {
        // Groups and other non-user principals never match.
        if (!(target instanceof WTUser))
            return null;
        String name = target.getName();
        // A blank name is treated like no name, so no lookup is made.
        if (name == null || name.trim().isEmpty())
            return null;
        return OrganizationServicesHelper.manager.getUser(name);
    }
}
