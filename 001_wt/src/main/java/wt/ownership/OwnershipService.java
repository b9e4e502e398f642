/*
 * Declares the client-facing ownership operations: assign to a given principal or principal
 * reference, take, and release. Each operation has a form for a single Ownable and a form for a
 * collection.
 */
package wt.ownership;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTSet;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.util.WTException;

/**
 * The ownership service: assigns, takes and releases the ownership of objects.
 */
public interface OwnershipService {

    Ownable assignOwnership(Ownable objectToOwn, WTPrincipal principal) throws WTException;

    Ownable assignOwnership(Ownable objectToOwn, WTPrincipalReference principalRef, boolean refresh) throws WTException;

    WTCollection assignOwnership(WTCollection objectsToOwn, WTPrincipal principal) throws WTException;

    /**
     * The set forms that take a refresh flag return a WTSet, while the plain collection forms
     * return a WTCollection.
     */
    WTSet assignOwnership(WTSet objectsToOwn, WTPrincipalReference principalRef, boolean refresh) throws WTException;

    Ownable takeOwnership(Ownable objectToOwn) throws WTException;

    WTCollection takeOwnership(WTCollection objectsToOwn) throws WTException;

    Ownable releaseOwnership(Ownable objectToRelease) throws WTException;

    Ownable releaseOwnership(Ownable objectToRelease, boolean refresh) throws WTException;

    WTCollection releaseOwnership(WTCollection objectsToRelease) throws WTException;

    /**
     * Takes a WTSet but declares a WTCollection result, unlike the matching assign form.
     */
    WTCollection releaseOwnership(WTSet objectsToRelease, boolean refresh) throws WTException;
}
