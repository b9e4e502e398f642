/*
 * Decides access and keeps the stored ad hoc entries (WTAclEntry) and policy rules
 * (AccessControlRule). Every single-object decision ends in hasAccess(principal, object,
 * permission); hasAccess(object, permission) only resolves the principal first, and checkAccess
 * logs and throws on a refusal. The map, filter and permission-set methods loop over their objects
 * calling the single-object forms. The ad hoc methods taking a Vector first require ADMINISTRATIVE
 * through checkAccess, while the AccessControlManagerSvr forms skip that check; both reach the
 * private add and remove, which find an entry through entry and entries. Rules are created, found
 * and updated by their five identifying fields, but no decision here reads them.
 */
package wt.access;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainHelper;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.ObjectVectorIfc;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.State;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.util.EnumeratorVector;
import wt.util.WTException;
import wt.util.WTMessage;

/**
 * The access control service, in its plain form: while access is enforced, the site
 * administrators (the user Administrator and the members of the site container's administrators
 * group) hold every permission, and any other principal holds the permissions that the stored ad
 * hoc entries (WTAclEntry) of the object grant it or a group it belongs to. There are no access
 * policies (rules by type, domain and state): a permission they would grant is not held.
 */
public class StandardAccessControlManager extends StandardManager implements AccessControlManager, AccessControlManagerSvr, Serializable {

    static final long serialVersionUID = 1L;

    /**
     * Resource bundle name, passed with the accessResource key when a refusal is logged and
     * thrown.
     */
    private static final String RESOURCE = "wt.access.accessResource";
    private static final String CLASSNAME = StandardAccessControlManager.class.getName();
    private static final Logger logger = LogR.getLogger(CLASSNAME);

    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static StandardAccessControlManager newStandardAccessControlManager() throws WTException {
        StandardAccessControlManager instance = new StandardAccessControlManager();
        instance.initialize();
        return instance;
    }

    // ------------------------------------------------------------------ decisions

    public boolean hasAccess(Object object, AccessPermission permission) throws WTException {
        // With enforcement off the answer is true at once, without looking up any principal.
        if (!MethodContext.getContext().isAccessEnforced())
            return true;
        // The effective principal, where the server acts for another (as the administrator), else the session's.
        WTPrincipal principal = SessionContext.getEffectivePrincipal();
        if (principal == null) {
            // The session principal is read under a bypass, so the lookup itself is not access
            // checked.
            try (MethodContext.AccessControlByPass bypass = new MethodContext.AccessControlByPass()) {
                principal = SessionHelper.manager.getPrincipal();
            }
        }
        return hasAccess(principal, object, permission);
    }

    public wt.fc.collections.WTKeyedHashMap getAccess(wt.fc.collections.WTCollection objects, AccessPermission permission) throws WTException {
        // Each object gets a Boolean from the session form of hasAccess, so the principal is
        // resolved again for every object.
        wt.fc.collections.WTKeyedHashMap access = new wt.fc.collections.WTKeyedHashMap(objects.size());
        for (java.util.Iterator i = objects.persistableIterator(); i.hasNext();) {
            Object object = i.next();
            access.put(object, Boolean.valueOf(hasAccess(object, permission)));
        }
        return access;
    }

    public boolean hasAccess(WTPrincipal principal, Object object, AccessPermission permission) throws WTException {
        // Enforcement being off, or an administrator principal, wins before any other test. So an
        // administrator holds every permission even on objects with no entries or not yet saved.
        if (!MethodContext.getContext().isAccessEnforced() || isAdministrator(principal))
            return true;
        // Every user of the installation reads the principals (name, full name, address).
        if (principal != null && object instanceof WTPrincipal && AccessPermission.READ.equals(permission))
            return true;
        // A null principal, an object that cannot carry ad hoc entries, or one not yet persisted
        // is refused. Only the stored entries of a saved object can grant anything past this
        // point.
        if (principal == null || !(object instanceof AdHocControlled) || !PersistenceHelper.isPersistent(object))
            return false;
        // Reading entries, principals and group membership runs under a bypass, so these reads are
        // not themselves access checked.
        try (MethodContext.AccessControlByPass bypass = new MethodContext.AccessControlByPass()) {
            for (WTAclEntry entry : entries(object)) {
                WTPrincipal holder = entry.getPrincipalReference().getPrincipal();
                AccessPermissionSet granted = entry.getPermissionSet();
                // An entry grants when its set holds the permission or ALL, and its principal is
                // either the one asked about or a group that has it as a member. Example: an entry
                // gives group G {READ}; for member U with no other entry, READ returns true and
                // MODIFY false.
                if (granted != null && (granted.contains(permission) || granted.contains(AccessPermission.ALL))
                        && (holder.equals(principal) || (holder instanceof WTGroup && ((WTGroup) holder).isMember(principal))))
                    return true;
            }
        }
        return false;
    }

    /** Without access policies, only the site administrators hold a permission on a type. */
    public boolean hasAccess(WTPrincipal principal, String typeName, AdminDomainRef domain, State state, AccessPermission permission)
            throws WTException {
        return !MethodContext.getContext().isAccessEnforced() || isAdministrator(principal);
    }

    public void checkAccess(Object object, AccessPermission permission) throws WTException {
        // The refusal is logged through emitAccessEvent before the exception is thrown, so it is
        // recorded even when the caller catches the exception.
        if (!hasAccess(object, permission)) {
            emitAccessEvent("NOT_AUTHORIZED", object, permission, new WTMessage(RESOURCE, accessResource.NOT_AUTHORIZED, null));
            throw new NotAuthorizedException(RESOURCE, accessResource.NOT_AUTHORIZED, null);
        }
    }

    public java.util.Map getSecurityLabels(SecurityLabeled object) throws WTException {
        SecurityLabels labels = object.getSecurityLabels();
        // Never null: an object with no labels gives an empty, modifiable map.
        return labels == null ? new java.util.HashMap() : labels.toMap();
    }

    public void emitAccessEvent(String eventType, Object object, AccessPermission permission, WTMessage message) throws WTException {
        // Logged at info level; a null message leaves only the event type, permission and object.
        logger.info(eventType + " " + permission + " on " + object + ((message == null) ? "" : ": " + message.getLocalizedMessage()));
    }

    /** No access policy reads attributes of a class through a surrogate: the table is empty. */
    public Hashtable getSurrogateAttributes(Class targetClass) throws WTException {
        return new Hashtable();
    }

    public QueryResult filterObjects(QueryResult result, AccessPermission permission) throws WTException {
        // Rows keep their order, and the result holds only the rows that passed.
        return new QueryResult(filterObjects(result.getObjectVectorIfc(), permission));
    }

    public ObjectVectorIfc filterObjects(ObjectVectorIfc objects, AccessPermission permission) throws WTException {
        Vector kept = new Vector();
        for (Enumeration e = objects.elements(); e.hasMoreElements();) {
            Object row = e.nextElement();
            // Each row is checked for the session principal. A row that is not a saved
            // AdHocControlled object passes only where access is not enforced, for an
            // administrator, or when it is a principal and the permission is READ.
            if (hasAccess(row, permission))
                kept.add(row);
        }
        return new ObjectVector(kept);
    }

    /** ALL for an administrator or where access is not enforced, else the union of the principal's entries. */
    public AccessPermissionSet getPermissions(WTPrincipal principal, AccessControlled object) throws WTException {
        AccessPermissionSet held = new AccessPermissionSet();
        // An administrator, or any caller while access is not enforced, gets the one-element set
        // {ALL} rather than a list of permissions. includes and includesAll treat that set as
        // every permission.
        if (!MethodContext.getContext().isAccessEnforced() || isAdministrator(principal)) {
            held.add(AccessPermission.ALL);
            return held;
        }
        // A null principal, or an object without stored entries, gets the empty set.
        if (principal == null || !(object instanceof AdHocControlled) || !PersistenceHelper.isPersistent(object))
            return held;
        try (MethodContext.AccessControlByPass bypass = new MethodContext.AccessControlByPass()) {
            for (WTAclEntry entry : entries(object)) {
                WTPrincipal holder = entry.getPrincipalReference().getPrincipal();
                // The result is the union over the matching entries: an entry of the user giving
                // {READ} and one of its group giving {MODIFY} yield {READ, MODIFY}.
                if (entry.getPermissionSet() != null
                        && (holder.equals(principal) || (holder instanceof WTGroup && ((WTGroup) holder).isMember(principal))))
                    held.addAll(entry.getPermissionSet());
            }
        }
        return held;
    }

    public wt.fc.collections.WTKeyedHashMap getPermissions(WTPrincipal principal, wt.fc.collections.WTCollection objects) throws WTException {
        wt.fc.collections.WTKeyedHashMap result = new wt.fc.collections.WTKeyedHashMap(objects.size());
        for (java.util.Iterator i = objects.persistableIterator(); i.hasNext();) {
            Object object = i.next();
            // Each object must be AccessControlled, or the cast throws ClassCastException.
            result.put(object, getPermissions(principal, (AccessControlled) object));
        }
        return result;
    }

    public wt.fc.collections.WTKeyedMap getAccess(WTPrincipal principal, wt.fc.collections.WTCollection objects, AccessPermission permission)
            throws WTException {
        wt.fc.collections.WTKeyedHashMap result = new wt.fc.collections.WTKeyedHashMap(objects.size());
        for (java.util.Iterator i = objects.persistableIterator(); i.hasNext();) {
            Object object = i.next();
            result.put(object, Boolean.valueOf(hasAccess(principal, object, permission)));
        }
        return result;
    }

    public wt.fc.collections.WTSet filterObjects(WTPrincipal principal, wt.fc.collections.WTSet objects, AccessPermissionSet permissions)
            throws WTException {
        wt.fc.collections.WTSet kept = new wt.fc.collections.WTHashSet();
        for (java.util.Iterator i = objects.persistableIterator(); i.hasNext();) {
            Object object = i.next();
            // all starts true, so an empty permission set keeps every object. &= does not stop
            // early, so each permission is checked even after a refusal. Example: for {READ,
            // MODIFY}, an object where the principal holds only READ is dropped.
            boolean all = true;
            for (AccessPermission permission : permissions)
                all &= hasAccess(principal, object, permission);
            if (all)
                kept.add(object);
        }
        return kept;
    }

    /** The user Administrator and the members of the site's administrators group. */
    private static boolean isAdministrator(WTPrincipal principal) throws WTException {
        if (principal == null)
            return false;
        // The user name is compared ignoring case; a group with that name does not count.
        if (principal instanceof WTUser && AdministrativeDomainHelper.ADMINISTRATOR_NAME.equalsIgnoreCase(principal.getName()))
            return true;
        // The site container is looked up under a bypass, so the administrator check is not itself
        // access checked. With no site container, no one passes this test.
        try (MethodContext.AccessControlByPass bypass = new MethodContext.AccessControlByPass()) {
            WTContainerRef site = WTContainerHelper.service.getExchangeRef();
            return site != null && WTContainerHelper.service.isAdministrator(site, principal, false);
        }
    }

    // ------------------------------------------------------------------ ad hoc entries (one per object and principal)

    public AdHocControlled addPermissions(AdHocControlled object, WTPrincipalReference principal, Vector permissions,
            AdHocAccessKey key, long ownerId) throws WTException {
        // The session principal needs ADMINISTRATIVE on the object; otherwise
        // NotAuthorizedException is thrown and nothing is stored.
        checkAccess(object, AccessPermission.ADMINISTRATIVE);
        return add(object, principal, permissions);
    }

    private static AdHocControlled add(AdHocControlled object, WTPrincipalReference principal, java.util.Collection permissions)
            throws WTException {
        // At most one entry per object and principal is kept: an existing entry is extended rather
        // than a second one created.
        WTAclEntry entry = entry(object, principal);
        if (entry == null) {
            entry = new WTAclEntry();
            entry.setAclReference(ObjectReference.newObjectReference((Persistable) object));
            entry.setPrincipalReference(principal);
            // A new entry starts with an empty set so the addAll below has a set to fill. The
            // object is cast to Persistable to be referenced.
            entry.setPermissionSet(new AccessPermissionSet());
        }
        entry.getPermissionSet().addAll(permissions);
        // The entry is saved on every call, new or changed; adding permissions already held saves
        // it unchanged.
        PersistenceHelper.manager.save(entry);
        return object;
    }

    public AdHocControlled removePermissions(AdHocControlled object, WTPrincipalReference principal, Vector permissions,
            AdHocAccessKey key, long ownerId) throws WTException {
        checkAccess(object, AccessPermission.ADMINISTRATIVE);
        return remove(object, principal, permissions);
    }

    /** Removes the permissions from the principal's entry (all of them for ALL); an entry left empty is deleted. */
    private static AdHocControlled remove(AdHocControlled object, WTPrincipalReference principal, java.util.Collection permissions)
            throws WTException {
        WTAclEntry entry = entry(object, principal);
        if (entry != null) {
            // removeAll of a set holding ALL would take out only the ALL element itself, so ALL
            // first clears every permission.
            if (permissions.contains(AccessPermission.ALL))
                entry.getPermissionSet().clear();
            entry.getPermissionSet().removeAll(permissions);
            // An entry left with no permissions is deleted rather than kept empty. Example: {READ,
            // MODIFY} minus {MODIFY} is saved as {READ}; then minus {READ}, the entry is deleted.
            // With no entry, nothing happens.
            if (entry.getPermissionSet().isEmpty())
                PersistenceHelper.manager.delete(entry);
            else
                PersistenceHelper.manager.save(entry);
        }
        return object;
    }

    public AdHocControlled removePermissions(AdHocControlled object, AdHocAccessKey key, long ownerId) throws WTException {
        checkAccess(object, AccessPermission.ADMINISTRATIVE);
        // Deletes the entries of every principal on the object.
        for (WTAclEntry entry : entries(object))
            PersistenceHelper.manager.delete(entry);
        return object;
    }

    public String showPermissions(AdHocControlled object) throws WTException {
        StringBuilder text = new StringBuilder();
        // One line per entry, shown in the session locale; an object without entries gives the
        // empty string.
        for (WTAclEntry entry : entries(object))
            text.append(entry.getDisplay(SessionHelper.getLocale())).append('\n');
        return text.toString();
    }

    public EnumeratorVector getPermissions(AdHocControlled object, WTPrincipalReference principal, AdHocAccessKey key) throws WTException {
        EnumeratorVector result = new EnumeratorVector();
        WTAclEntry entry = entry(object, principal);
        // No entry, or one without a set, gives an empty vector.
        if (entry != null && entry.getPermissionSet() != null)
            result.addAll(entry.getPermissionSet());
        return result;
    }

    public EnumeratorVector getPermissions(AdHocControlled object, WTPrincipalReference principal, AdHocAccessKey key, long ownerId)
            throws WTException {
        return getPermissions(object, principal, key);
    }

    // ------------------------------------------------------------------ server side (AccessControlManagerSvr): the same entries, unchecked

    public AdHocControlled copyPermissions(AdHocControlled from, AdHocControlled to) throws WTException {
        // Each source entry is merged into the target's entry for the same principal through add.
        // Permissions the target already holds stay, and the source is not changed.
        for (WTAclEntry entry : entries(from))
            add(to, entry.getPrincipalReference(), entry.getPermissionSet());
        return to;
    }

    public void copyPermissions(wt.fc.collections.WTValuedMap fromToMap) throws WTException {
        for (Object each : fromToMap.entrySet()) {
            wt.fc.collections.WTValuedMap.WTValuedEntry entry = (wt.fc.collections.WTValuedMap.WTValuedEntry) each;
            // Keys and values must both be AdHocControlled persistables.
            copyPermissions((AdHocControlled) entry.getKeyAsPersistable(), (AdHocControlled) entry.getValueAsPersistable());
        }
    }

    /** The entries are not kept by owner or container: those of each object. */
    public void getAclEntries(wt.fc.collections.WTSet objects, AdHocAccessKey key, long containerId, boolean includeAll,
            wt.fc.ResultProcessor processor) throws WTException {
        getAclEntries(objects, key, includeAll, processor);
    }

    public void getAclEntries(wt.fc.collections.WTSet objects, AdHocAccessKey key, boolean includeAll, wt.fc.ResultProcessor processor)
            throws WTException {
        for (java.util.Iterator i = objects.referenceIterator(); i.hasNext();) {
            wt.fc.WTReference ref = (wt.fc.WTReference) i.next();
            // Every reference yields one map entry, with an empty list for an object without
            // entries. The list is a fresh copy of what entries found.
            processor.addElement(new java.util.AbstractMap.SimpleEntry(ref, new java.util.ArrayList<WTAclEntry>(entries(ref.getObject()))));
        }
    }

    public AdHocControlled addPermissions(AdHocControlled object, WTPrincipalReference principal, AccessPermissionSet permissions,
            AdHocAccessKey key, long ownerId) throws WTException {
        // Unlike the Vector form, no ADMINISTRATIVE check is made before the entry is changed.
        return add(object, principal, permissions);
    }

    public AdHocControlled addPermissions(AdHocControlled object, WTPrincipalReference principal, AccessPermissionSet permissions,
            AdHocAccessKey key) throws WTException {
        return add(object, principal, permissions);
    }

    public AdHocControlled removePermissions(AdHocControlled object, WTPrincipalReference principal, AccessPermissionSet permissions,
            AdHocAccessKey key, long ownerId) throws WTException {
        return remove(object, principal, permissions);
    }

    public AdHocControlled removePermissions(AdHocControlled object, WTPrincipalReference principal, AccessPermissionSet permissions,
            AdHocAccessKey key) throws WTException {
        return remove(object, principal, permissions);
    }

    public AdHocControlled setPermissions(AdHocControlled object, WTPrincipalReference principal, AccessPermissionSet permissions,
            AdHocAccessKey key) throws WTException {
        // Clearing with ALL first makes the result exactly the given permissions. With an empty
        // set, the old entry is deleted and a new entry holding no permissions is saved.
        remove(object, principal, new AccessPermissionSet(AccessPermission.ALL));
        return add(object, principal, permissions);
    }

    public AdHocControlled changePermissions(AdHocControlled object, WTPrincipalReference principal, AccessPermissionSet oldPermissions,
            AccessPermissionSet newPermissions, AdHocAccessKey key, long ownerId) throws WTException {
        return changePermissions(object, principal, oldPermissions, newPermissions, key);
    }

    public AdHocControlled changePermissions(AdHocControlled object, WTPrincipalReference principal, AccessPermissionSet oldPermissions,
            AccessPermissionSet newPermissions, AdHocAccessKey key) throws WTException {
        // The old permissions go before the new ones are added, so a permission in both sets ends
        // up held. Example: {READ, MODIFY} with old {MODIFY} and new {DELETE} becomes {READ,
        // DELETE}. If the removal empties the entry, add saves a new one.
        remove(object, principal, oldPermissions);
        return add(object, principal, newPermissions);
    }

    private static Vector<WTAclEntry> entries(Object object) throws WTException {
        QuerySpec spec = new QuerySpec(WTAclEntry.class);
        // The query matches only the id of the referenced object; the class check below narrows
        // the rows to the object's own class.
        spec.appendWhere(new SearchCondition(WTAclEntry.class, "aclReference.key.id", SearchCondition.EQUAL,
                PersistenceHelper.getObjectIdentifier((Persistable) object).getId()), new int[] { 0 });
        Vector<WTAclEntry> entries = new Vector<WTAclEntry>();
        QueryResult result = PersistenceHelper.manager.find(spec);
        while (result.hasMoreElements()) {
            WTAclEntry entry = (WTAclEntry) result.nextElement();
            // The class name in the reference key must equal the object's runtime class name, so
            // an entry of another class's object with the same id is not taken.
            if (entry.getAclReference().getKey().getClassname().equals(object.getClass().getName()))
                entries.add(entry);
        }
        return entries;
    }

    private static WTAclEntry entry(Object object, WTPrincipalReference principal) throws WTException {
        // Returns the first entry whose principal has the same object id; add keeps that entry as
        // the only one for the principal.
        for (WTAclEntry entry : entries(object))
            if (entry.getPrincipalReference().getObjectId().equals(principal.getObjectId()))
                return entry;
        return null;
    }

    // ------------------------------------------------------------------ policy rules

    public AccessControlRule getAccessControlRule(AdminDomainRef domain, String typeId, State state,
            WTPrincipalReference principal, boolean allExceptPrincipal) throws WTException {
        QuerySpec spec = new QuerySpec(AccessControlRule.class);
        int[] index = new int[] { 0 };
        // The five conditions are joined with and, so a rule is found only when domain, type,
        // state, principal and allExceptPrincipal all match.
        spec.appendWhere(new SearchCondition(AccessControlRule.class, "domainRef.key.id", SearchCondition.EQUAL,
                domain.getObjectId().getId()), index);
        spec.appendAnd();
        spec.appendWhere(new SearchCondition(AccessControlRule.class, "typeId", SearchCondition.EQUAL, typeId), index);
        spec.appendAnd();
        // A null state uses the null-test form of the condition on stateName, the column
        // newAccessControlRule leaves null for a null state. Otherwise the state's toString value
        // must match.
        spec.appendWhere(state == null ? new SearchCondition(AccessControlRule.class, "stateName", true)
                : new SearchCondition(AccessControlRule.class, "stateName", SearchCondition.EQUAL, state.toString()), index);
        spec.appendAnd();
        spec.appendWhere(new SearchCondition(AccessControlRule.class, "principalReference.key.id", SearchCondition.EQUAL,
                principal.getObjectId().getId()), index);
        spec.appendAnd();
        spec.appendWhere(new SearchCondition(AccessControlRule.class, "allExceptPrincipal",
                allExceptPrincipal ? SearchCondition.IS_TRUE : SearchCondition.IS_FALSE), index);
        QueryResult result = PersistenceHelper.manager.find(spec);
        // If several rules match, only the first row is returned; if none match, null is returned.
        return result.hasMoreElements() ? (AccessControlRule) result.nextElement() : null;
    }

    public AccessControlRule createAccessControlRule(AdminDomainRef domain, String typeId, State state,
            WTPrincipalReference principal, boolean allExceptPrincipal, AccessPermissionSet grantPermissions,
            AccessPermissionSet denyPermissions, AccessPermissionSet absoluteDenyPermissions) throws WTException {
        AccessControlRule rule = AccessControlRule.newAccessControlRule(domain, typeId, state, principal, allExceptPrincipal);
        rule.setGrantPermissions(grantPermissions);
        rule.setDenyPermissions(denyPermissions);
        rule.setAbsoluteDenyPermissions(absoluteDenyPermissions);
        // The stored rule returned by save is handed back in place of the unsaved one.
        return (AccessControlRule) PersistenceHelper.manager.save(rule);
    }

    public AccessControlRule updateAccessControlRule(AdminDomainRef domain, String typeId, State state,
            WTPrincipalReference principal, boolean allExceptPrincipal, AccessPermissionSet grantPermissions,
            AccessPermissionSet denyPermissions, AccessPermissionSet absoluteDenyPermissions) throws WTException {
        AccessControlRule rule = getAccessControlRule(domain, typeId, state, principal, allExceptPrincipal);
        // Only the three permission sets change here. The five identifying fields select the rule,
        // and there must already be one, or a WTException is thrown.
        if (rule == null)
            throw new WTException("No access control rule for " + typeId + " in state " + state + " for " + principal);
        rule.setGrantPermissions(grantPermissions);
        rule.setDenyPermissions(denyPermissions);
        rule.setAbsoluteDenyPermissions(absoluteDenyPermissions);
        return (AccessControlRule) PersistenceHelper.manager.modify(rule);
    }
}
