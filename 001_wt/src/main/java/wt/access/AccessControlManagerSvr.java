package wt.access;

import wt.fc.ResultProcessor;
import wt.fc.collections.WTSet;
import wt.org.WTPrincipalReference;
import wt.util.WTException;

/**
 * The server-side access control service: ad hoc entries without the checks made for clients.
 */
public interface AccessControlManagerSvr {

    /** Copies the ad hoc entries of one object to another and returns the target. */
    AdHocControlled copyPermissions(AdHocControlled from, AdHocControlled to) throws WTException;

    /** Copies the ad hoc entries of each key object of the map to its value object. */
    void copyPermissions(wt.fc.collections.WTValuedMap fromToMap) throws WTException;

    /**
     * Hands the ad hoc entries of the objects made by the key's owner (in the container, when one
     * is given) to the processor, one map entry (object reference to list of WTAclEntry) per object.
     */
    void getAclEntries(WTSet objects, AdHocAccessKey key, long containerId, boolean includeAll, ResultProcessor processor)
            throws WTException;

    void getAclEntries(WTSet objects, AdHocAccessKey key, boolean includeAll, ResultProcessor processor) throws WTException;

    AdHocControlled addPermissions(AdHocControlled object, WTPrincipalReference principal, AccessPermissionSet permissions,
            AdHocAccessKey key, long ownerId) throws WTException;

    AdHocControlled addPermissions(AdHocControlled object, WTPrincipalReference principal, AccessPermissionSet permissions,
            AdHocAccessKey key) throws WTException;

    AdHocControlled removePermissions(AdHocControlled object, WTPrincipalReference principal, AccessPermissionSet permissions,
            AdHocAccessKey key, long ownerId) throws WTException;

    AdHocControlled removePermissions(AdHocControlled object, WTPrincipalReference principal, AccessPermissionSet permissions,
            AdHocAccessKey key) throws WTException;

    /** Sets the principal's ad hoc entry of the key on the object to exactly the permissions. */
    AdHocControlled setPermissions(AdHocControlled object, WTPrincipalReference principal, AccessPermissionSet permissions,
            AdHocAccessKey key) throws WTException;

    /** Replaces the given permissions of the principal by the new ones. */
    AdHocControlled changePermissions(AdHocControlled object, WTPrincipalReference principal, AccessPermissionSet oldPermissions,
            AccessPermissionSet newPermissions, AdHocAccessKey key, long ownerId) throws WTException;

    AdHocControlled changePermissions(AdHocControlled object, WTPrincipalReference principal, AccessPermissionSet oldPermissions,
            AccessPermissionSet newPermissions, AdHocAccessKey key) throws WTException;

    /** Records in the access log that the principal was refused the permission on the object. */
    /** Sets the security labels (label name to value) on the object; with persist, saves it. */
    default void setSecurityLabels(SecurityLabeled object, java.util.Map labels, boolean persist) throws WTException {
        // The object is relabeled in memory in every case, even when persist is false or the
        // object was never stored.
        object.setSecurityLabels(SecurityLabels.newSecurityLabels(labels));
        // Only an object that is already persistent is updated. An unsaved object keeps the new
        // labels in memory only, and nothing is written for it here.
        if (persist && wt.fc.PersistenceHelper.isPersistent(object)) {
            wt.fc.PersistenceServerHelper.manager.update(object);
        }
    }

    default void setSecurityLabels(wt.fc.collections.WTCollection objects, java.util.Map labels, boolean persist) throws WTException {
        // Only the SecurityLabeled members are visited; the others are left as they are. Each
        // visited member gets its own update call.
        for (java.util.Iterator i = objects.persistableIterator(SecurityLabeled.class, true); i.hasNext();) {
            setSecurityLabels((SecurityLabeled) i.next(), labels, persist);
        }
    }

    /**
     * Gives the objects of each value (a collection, or one object) of the map the security labels
     * of its key, and saves them.
     */
    default void syncSecurityLabels(wt.fc.collections.WTKeyedMap sourceToTargets) throws WTException {
        for (java.util.Iterator i = sourceToTargets.wtKeySet().persistableIterator(); i.hasNext();) {
            Object source = i.next();
            // A source that carries no labels is skipped, and its targets keep their current
            // labels.
            if (!(source instanceof SecurityLabeled)) {
                continue;
            }
            // Labels are read once per source and then applied to every one of its targets.
            java.util.Map labels = AccessControlHelper.manager.getSecurityLabels((SecurityLabeled) source);
            Object targets = sourceToTargets.get(source);
            // A value may be a collection, a reference or a single labeled object. Any other value
            // is ignored.
            if (targets instanceof wt.fc.collections.WTCollection) {
                setSecurityLabels((wt.fc.collections.WTCollection) targets, labels, true);
            } else if (targets instanceof wt.fc.ObjectReference) {
                // The reference is resolved first, and a resolved object that is not
                // SecurityLabeled is skipped.
                Object target = ((wt.fc.ObjectReference) targets).getObject();
                if (target instanceof SecurityLabeled) {
                    setSecurityLabels((SecurityLabeled) target, labels, true);
                }
            } else if (targets instanceof SecurityLabeled) {
                setSecurityLabels((SecurityLabeled) targets, labels, true);
            }
        }
    }

    /** Lines that tell the principal's permissions on the object, for a diagnostic log. */
    default java.util.ArrayList logAccessDetails(wt.org.WTPrincipal principal, AccessControlled object) throws WTException {
        java.util.ArrayList lines = new java.util.ArrayList();
        // This default gives a single line, the principal's ACL permissions on the object.
        lines.add("ACL Permissions : " + AccessControlHelper.manager.getPermissions(principal, object));
        return lines;
    }

    default void logNotAuthorized(Object object, wt.org.WTPrincipal principal, AccessPermission permission) throws WTException {
        // String concatenation prints a null principal, permission or object as "null", so logging
        // never fails on them.
        wt.log4j.LogR.getLogger("wt.access").warn("Not authorized: " + (principal == null ? null : principal.getName()) + " was refused "
                + permission + " on " + object);
    }
}
