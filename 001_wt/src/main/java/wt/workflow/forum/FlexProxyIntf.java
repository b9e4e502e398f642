package wt.workflow.forum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

import wt.fc.WTObject;
import wt.org.WTPrincipalReference;
import wt.util.WTException;

/**
 * What the discussion code asks of an installed supplier collaboration add-on: which users are
 * external (suppliers), which objects are associated with a subject, and which objects the
 * session user may see. When no add-on is installed, DefaultFlexPlaceHolder answers.
 */
public interface FlexProxyIntf {

    /**
     * Returns the objects of the list the session user may view.
     */
    public Vector filterObjectsWithViewPermission(Vector objects) throws WTException;

    /**
     * Returns the objects of the list the given principal may view.
     */
    public Vector filterObjectsWithViewPermission(Vector objects, WTPrincipalReference principal) throws WTException;

    /**
     * This reports whether the session user may view the object. The default answer is the user's
     * read access.
     */
    public boolean hasViewAccess(WTObject object) throws WTException;

    /**
     * Returns the objects of the list that match the filter criteria of a discussion search and
     * that the session user may view. Each criterion is a map of search field to value.
     */
    public Collection filterObjectsByNameAndAccessPermisison(Vector objects, ArrayList criteria) throws WTException;

    /**
     * Returns whether the session user is an external user.
     */
    public boolean isUserExternal() throws WTException;

    /**
     * Returns the principal references of the list that are external users.
     */
    public Vector getExternalUsersFromList(Vector principalReferences) throws WTException;

    /**
     * Returns the objects associated with the subject whose discussions are shown with its own.
     */
    public Vector listAssociatedObjects(WTObject subject) throws WTException;
}
