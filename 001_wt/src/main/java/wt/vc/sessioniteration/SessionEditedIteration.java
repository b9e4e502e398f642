package wt.vc.sessioniteration;

import wt.access.AdHocControlled;
import wt.admin.DomainAdministered;
import wt.org.WTPrincipalReference;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;

/**
 * An Iterated object that can be edited in a session iteration: a private iteration owned by one
 * user, committed as a regular iteration or deleted. A session iteration has a session owner, and
 * is administered by a domain and carries the owner's ad hoc access entries.
 */
public interface SessionEditedIteration extends Iterated, DomainAdministered, AdHocControlled {

    /**
     * Non-null only for a session iteration; SessionIterationHelper.isSessionIteration tests
     * exactly this.
     */
    public WTPrincipalReference getSessionOwner();

    /**
     * Setting null makes isSessionIteration return false for the object.
     */
    public void setSessionOwner(WTPrincipalReference sessionOwner) throws WTPropertyVetoException;
}
