package wt.ownership;

import wt.fc.collections.WTCollection;
import wt.org.WTPrincipal;
import wt.util.WTException;

/**
 * The server-side ownership service: changes owners without the checks made for clients.
 */
public interface OwnershipServiceSvr {

    /** Gives the object the ownership of another. */
    void replaceOwnership(Ownable ownable, Ownable objectToOwn, boolean useTransactionValue) throws WTException, OwnershipException;

    /** Makes the principal the owner of the object. */
    void changeOwner(Ownable ownable, WTPrincipal principal, boolean inTransaction) throws WTException, OwnershipException;

    /** Makes the principal the owner of the objects. */
    void changeOwnership(WTCollection objectsToOwn, WTPrincipal principal, boolean inTransaction) throws WTException, OwnershipException;
}
