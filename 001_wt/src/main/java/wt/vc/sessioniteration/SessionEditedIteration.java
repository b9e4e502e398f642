package wt.vc.sessioniteration;

import wt.org.WTPrincipalReference;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;

/**
 * An Iterated object that can be edited in a session iteration: a private iteration owned by one
 * user, committed as a regular iteration or deleted. A session iteration has a session owner.
 */
public interface SessionEditedIteration extends Iterated {

    public WTPrincipalReference getSessionOwner();

    public void setSessionOwner(WTPrincipalReference sessionOwner) throws WTPropertyVetoException;
}
