package wt.workflow.forum;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.fc.WTObject;
import wt.org.WTPrincipalReference;
import wt.util.WTException;

/**
 * The answers used when no supplier collaboration add-on is installed: there are no external
 * users and no associated objects, and visibility is the read access of the session user.
 */
class DefaultFlexPlaceHolder implements FlexProxyIntf {

    /** The criteria entry holding a name to match. */
    static final String NAME_CRITERION = "name";

    public Vector filterObjectsWithViewPermission(Vector objects) throws WTException {
        // A null list gives an empty vector, never null.
        Vector visible = new Vector();
        if (objects != null) {
            for (Iterator i = objects.iterator(); i.hasNext();) {
                Object object = i.next();
                // Access is checked for the session user, one object at a time.
                if (AccessControlHelper.manager.hasAccess(object, AccessPermission.READ)) {
                    visible.add(object);
                }
            }
        }
        return visible;
    }

    public Vector filterObjectsWithViewPermission(Vector objects, WTPrincipalReference principal) throws WTException {
        Vector visible = new Vector();
        if (objects != null) {
            for (Iterator i = objects.iterator(); i.hasNext();) {
                Object object = i.next();
                // Here the principal is read for each object, so a null principal fails only when
                // the list has objects.
                if (AccessControlHelper.manager.hasAccess(principal.getPrincipal(), object, AccessPermission.READ)) {
                    visible.add(object);
                }
            }
        }
        return visible;
    }

    public boolean hasViewAccess(WTObject object) throws WTException {
        return AccessControlHelper.manager.hasAccess(object, AccessPermission.READ);
    }

    /**
     * Only the "name" entries of the criteria are understood here: an object matches when each
     * of them occurs, ignoring case, in the name the object's getName method gives (or its string
     * form when it has none). Without name entries every visible object matches.
     */
    public Collection filterObjectsByNameAndAccessPermisison(Vector objects, ArrayList criteria) throws WTException {
        Vector visible = filterObjectsWithViewPermission(objects);
        Vector names = new Vector();
        if (criteria != null) {
            for (Iterator i = criteria.iterator(); i.hasNext();) {
                Object criterion = i.next();
                if (criterion instanceof Map) {
                    Object name = ((Map) criterion).get(NAME_CRITERION);
                    // Blank names are skipped. Names are trimmed and lowercased once here, so each
                    // object needs only its own name lowercased.
                    if (name != null && name.toString().trim().length() > 0) {
                        names.add(name.toString().trim().toLowerCase());
                    }
                }
            }
        }
        // If there are no usable name criteria, the result is filtered by access alone.
        if (names.isEmpty()) {
            return visible;
        }
        Vector matching = new Vector();
        for (Iterator i = visible.iterator(); i.hasNext();) {
            Object object = i.next();
            String name = nameOf(object);
            // An object whose name is null never matches once names are given.
            boolean matches = name != null;
            // Every name must occur. The loop stops at the first one that is absent. For example,
            // "gear" and "box" match "GearBox-12" but not "Gear-12".
            for (Iterator n = names.iterator(); matches && n.hasNext();) {
                matches = name.toLowerCase().contains((String) n.next());
            }
            if (matches) {
                matching.add(object);
            }
        }
        return matching;
    }

    /**
     * Without an add-on there are no external users and no associated objects, so these methods
     * return empty results.
     */
    public boolean isUserExternal() throws WTException {
        return false;
    }

    public Vector getExternalUsersFromList(Vector principalReferences) throws WTException {
        return new Vector();
    }

    public Vector listAssociatedObjects(WTObject subject) throws WTException {
        return new Vector();
    }

    private static String nameOf(Object object) {
        try {
            // getMethod finds public methods only, so a non-public getName falls back to toString.
            Method getName = object.getClass().getMethod("getName");
            Object name = getName.invoke(object);
            return (name == null) ? null : name.toString();
        } catch (ReflectiveOperationException e) {
            return object.toString();
        }
    }
}
