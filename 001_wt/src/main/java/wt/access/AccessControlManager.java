package wt.access;

import java.util.Hashtable;
import java.util.Vector;

import wt.fc.QueryResult;
import wt.org.WTPrincipalReference;
import wt.util.EnumeratorVector;

import wt.util.WTException;
import wt.util.WTMessage;

/**
 * The access control service: decides whether the session principal holds a permission on an
 * object, and reports access events.
 */
public interface AccessControlManager {

    /** Tells whether the session principal holds the permission on the object. */
    boolean hasAccess(Object object, AccessPermission permission) throws WTException;

    /** Tells whether the principal holds the permission on the object. */
    boolean hasAccess(wt.org.WTPrincipal principal, Object object, AccessPermission permission) throws WTException;

    /**
     * Tells whether the principal holds the permission on objects of the type, in the domain and
     * the life cycle state (any state when null).
     */
    boolean hasAccess(wt.org.WTPrincipal principal, String typeName, wt.admin.AdminDomainRef domain,
            wt.lifecycle.State state, AccessPermission permission) throws WTException;

    /** Throws NotAuthorizedException unless the session principal holds the permission. */
    /** Maps each object of the collection to whether the current principal has the permission on it (a Boolean). */
    wt.fc.collections.WTKeyedHashMap getAccess(wt.fc.collections.WTCollection objects, AccessPermission permission) throws WTException;

    /**
     * Returns nothing, so a refusal can only be reported by a thrown WTException. A caller that
     * wants a yes/no answer without catching should use hasAccess.
     */
    void checkAccess(Object object, AccessPermission permission) throws WTException;

    /** The security labels set on the object, as a map of label name to value (empty when none). */
    java.util.Map getSecurityLabels(SecurityLabeled object) throws WTException;

    /** Reports an access event (for example "NOT_AUTHORIZED") on an object for auditing. */
    void emitAccessEvent(String eventType, Object object, AccessPermission permission, WTMessage message) throws WTException;

    /**
     * Returns, for a class, the attributes its access control surrogate reads: surrogate attribute
     * name to the class's own attribute name.
     */
    Hashtable getSurrogateAttributes(Class targetClass) throws WTException;

    /** Keeps only the objects of the result on which the session principal holds the permission. */
    QueryResult filterObjects(QueryResult result, AccessPermission permission) throws WTException;

    /** The objects of the vector that the session user has the permission on. */
    wt.fc.ObjectVectorIfc filterObjects(wt.fc.ObjectVectorIfc objects, AccessPermission permission) throws WTException;

    /** Grants the principal the permissions on the object, as ad hoc entries of the key's owner. */
    AdHocControlled addPermissions(AdHocControlled object, WTPrincipalReference principal, Vector permissions,
            AdHocAccessKey key, long ownerId) throws WTException;

    /** Removes the permissions of the principal that the key's owner granted on the object. */
    AdHocControlled removePermissions(AdHocControlled object, WTPrincipalReference principal, Vector permissions,
            AdHocAccessKey key, long ownerId) throws WTException;

    /** Removes every ad hoc entry the key's owner made on the object. */
    AdHocControlled removePermissions(AdHocControlled object, AdHocAccessKey key, long ownerId) throws WTException;

    /** A readable listing of the object's ad hoc access control entries. */
    String showPermissions(AdHocControlled object) throws WTException;

    /** The permissions the key's owners granted the principal on the object. */
    EnumeratorVector getPermissions(AdHocControlled object, WTPrincipalReference principal, AdHocAccessKey key) throws WTException;

    /** The permissions the key's owner granted the principal on the object. */
    EnumeratorVector getPermissions(AdHocControlled object, WTPrincipalReference principal, AdHocAccessKey key, long ownerId)
            throws WTException;

    /** The permissions the principal holds on the object. */
    AccessPermissionSet getPermissions(wt.org.WTPrincipal principal, AccessControlled object) throws WTException;

    /** The permissions (AccessPermissionSet) the principal holds on each object of the collection. */
    wt.fc.collections.WTKeyedHashMap getPermissions(wt.org.WTPrincipal principal, wt.fc.collections.WTCollection objects) throws WTException;

    /** Whether (Boolean) the principal holds the permission on each object of the collection. */
    wt.fc.collections.WTKeyedMap getAccess(wt.org.WTPrincipal principal, wt.fc.collections.WTCollection objects, AccessPermission permission)
            throws WTException;

    /** The objects of the set on which the principal holds all the permissions. */
    wt.fc.collections.WTSet filterObjects(wt.org.WTPrincipal principal, wt.fc.collections.WTSet objects, AccessPermissionSet permissions)
            throws WTException;

    /**
     * The stored policy rule of the domain, type (class name), life cycle state (null: every
     * state) and principal, for the principal or (allExceptPrincipal) for everyone but it; null
     * when there is none.
     */
    AccessControlRule getAccessControlRule(wt.admin.AdminDomainRef domain, String typeId, wt.lifecycle.State state,
            WTPrincipalReference principal, boolean allExceptPrincipal) throws WTException;

    /** Stores a new policy rule with the permissions it grants, denies and absolutely denies. */
    AccessControlRule createAccessControlRule(wt.admin.AdminDomainRef domain, String typeId, wt.lifecycle.State state,
            WTPrincipalReference principal, boolean allExceptPrincipal, AccessPermissionSet grantPermissions,
            AccessPermissionSet denyPermissions, AccessPermissionSet absoluteDenyPermissions) throws WTException;

    /** Sets the permissions of the stored policy rule; a WTException when there is no such rule. */
    AccessControlRule updateAccessControlRule(wt.admin.AdminDomainRef domain, String typeId, wt.lifecycle.State state,
            WTPrincipalReference principal, boolean allExceptPrincipal, AccessPermissionSet grantPermissions,
            AccessPermissionSet denyPermissions, AccessPermissionSet absoluteDenyPermissions) throws WTException;
}
