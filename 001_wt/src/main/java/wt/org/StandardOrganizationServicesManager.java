/*
 * Serves principals (users, groups, organizations) from the database through a few shared helpers.
 * query builds a QuerySpec on a principal class with an optional attribute condition, where '*' or
 * '%' turns an exact match into LIKE, and an optional disabled flag; byName and single narrow it
 * to the name, and nearly every lookup by name, pattern, e-mail or DN goes through them.
 * Membership is held in link objects: addMember, removeMember and isMember go through links, while
 * members and parentGroups walk the links recursively and use a seen set or a contains check so
 * that cycles end. DNs are built by getDnForName and parsed by getPrincipalByDN with the same
 * per-class naming attribute from uidAttribute. Disabling runs through setDisabled between
 * vetoable PRE_DISABLE and POST_DISABLE events, and directory-only operations throw.
 */
package wt.org;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.content.ApplicationData;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.federation.FederationUtilities;
import wt.federation.PrincipalManager.DirContext;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.project.Role;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * The organization service. Principals (users, groups, organizations) are persistable objects
 * kept in the database and found by name; a user's membership in a group is a GroupUserLink, a
 * group's membership in another group a MembershipLink.
 * A principal's distinguished name is not stored: it is derived from its name and the settings of
 * its directory adapter (wt.federation.PrincipalManager.DirContext), "uid=name,searchBase" for a
 * user. Operations that only a directory server could answer (directory nodes and subtrees, unique
 * federation ids, synchronization) throw a WTException saying so.
 */
public class StandardOrganizationServicesManager extends StandardManager implements OrganizationServicesManager, Serializable {

    /**
     * Resource bundle used with orgResource keys for the WTException and
     * AmbiguousPrincipalException messages raised here.
     */
    private static final String RESOURCE = "wt.org.orgResource";
    private static final String CLASSNAME = StandardOrganizationServicesManager.class.getName();
    private static final Logger logger = LogR.getLogger(CLASSNAME);

    /** wt.properties setting read by isOrganizationDisplayEnabled, default false. */
    public static final String ORGANIZATION_DISPLAY_ENABLED = "wt.org.organizationDisplayEnabled";
    /** wt.properties setting: the languages users may choose, a comma separated list of codes. */
    public static final String USER_LANGUAGES = "wt.org.userLanguages";

    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * The instance is returned only after initialize() has run on it.
     */
    public static StandardOrganizationServicesManager newStandardOrganizationServicesManager() throws WTException {
        StandardOrganizationServicesManager instance = new StandardOrganizationServicesManager();
        instance.initialize();
        return instance;
    }

    @Override
    protected synchronized void performStartupProcess() throws wt.services.ManagerException {
        // The standard manager startup runs first; this class only adds a debug line.
        super.performStartupProcess();
        logger.debug("organization service started");
    }

    // ------------------------------------------------------------------ shared queries

    /** Principals of the class whose attribute compares to the value; no condition if the value is null. */
    private static Vector query(Class theClass, String attribute, String value, Boolean disabled) throws WTException {
        // The spec selects only the given class, and each condition below is aimed at it through
        // the index array { 0 }.
        QuerySpec qs = new QuerySpec(theClass);
        boolean where = false;
        if (value != null) {
            // Either wildcard selects LIKE, and '*' is rewritten to '%': "jo*" and "jo%" both
            // become the pattern "jo%", while "jo" is an EQUAL match. A null value adds no
            // condition, so with disabled also null every principal of the class is returned.
            String op = value.indexOf('*') >= 0 || value.indexOf('%') >= 0 ? SearchCondition.LIKE : SearchCondition.EQUAL;
            qs.appendWhere(new SearchCondition(theClass, attribute, op, value.replace('*', '%')), new int[] { 0 });
            where = true;
        }
        // A null disabled adds no flag condition, so enabled and disabled principals both match;
        // TRUE or FALSE limits the result to one kind.
        if (disabled != null) {
            // AND is only needed when a value condition was already appended; with a null value
            // the flag condition is the whole where clause.
            if (where)
                qs.appendAnd();
            qs.appendWhere(new SearchCondition(theClass, WTPrincipal.DISABLED, disabled.booleanValue() ? SearchCondition.IS_TRUE
                    : SearchCondition.IS_FALSE), new int[] { 0 });
        }
        // The whole result is copied into a Vector in query order; callers count, filter or
        // enumerate it.
        Vector result = new Vector();
        QueryResult qr = PersistenceHelper.manager.find(qs);
        while (qr.hasMoreElements())
            result.add(qr.nextElement());
        return result;
    }

    private static Vector byName(Class theClass, String name, Boolean disabled) throws WTException {
        // A null class means WTPrincipal.
        return query(theClass == null ? WTPrincipal.class : theClass, WTPrincipal.NAME, name, disabled);
    }

    /** The one principal of that name, null if there is none. */
    private static WTPrincipal single(Class theClass, String name, Boolean disabled) throws WTException {
        // A null name returns null here instead of running byName without a condition, which would
        // read every principal.
        if (name == null)
            return null;
        Vector found = byName(theClass, name, disabled);
        // The name may be a pattern, so "a*" matching both "ann" and "abe" throws
        // AmbiguousPrincipalException instead of picking one; no match returns null.
        if (found.size() > 1)
            throw new AmbiguousPrincipalException(RESOURCE, orgResource.AMBIGUOUS_PRINCIPAL, new Object[] { name });
        return found.isEmpty() ? null : (WTPrincipal) found.get(0);
    }

    /** The default directory adapter, null if none is configured. */
    private static String defaultService() throws WTException {
        // An IOException from reading the adapter configuration is wrapped in a WTException.
        try {
            return DirContext.getDefaultJNDIAdapter();
        } catch (IOException e) {
            throw new WTException(e);
        }
    }

    /**
     * Returns the exception without throwing it; callers write "throw directoryOnly(...)", so the
     * method visibly ends there.
     */
    private static WTException directoryOnly(String operation) {
        return new WTException(RESOURCE, orgResource.DIRECTORY_ONLY, new Object[] { operation });
    }

    private static WTException notSupported(String operation) {
        return new WTException(RESOURCE, orgResource.ORG_OPERATION_NOT_SUPPORTED, new Object[] { operation });
    }

    /**
     * Builds references in the same order; an element that is not a WTPrincipal fails the cast
     * with ClassCastException.
     */
    private static Enumeration references(Enumeration principals) throws WTException {
        Vector refs = new Vector();
        while (principals.hasMoreElements())
            refs.add(WTPrincipalReference.newWTPrincipalReference((WTPrincipal) principals.nextElement()));
        return refs.elements();
    }

    private static List<String> propertyList(String key, String defaultValue) throws WTException {
        try {
            List<String> values = new ArrayList<String>();
            // Splits the setting on commas and trims each entry: "en, de ,fr" gives [en, de, fr].
            // StringTokenizer skips empty tokens, so "en,,fr" gives [en, fr].
            StringTokenizer st = new StringTokenizer(WTProperties.getLocalProperties().getProperty(key, defaultValue), ",");
            while (st.hasMoreTokens())
                values.add(st.nextToken().trim());
            return values;
        } catch (IOException e) {
            throw new WTException(e);
        }
    }

    // ------------------------------------------------------------------ principals

    @Deprecated
    public WTPrincipal getPrincipal(String principalName) throws WTException {
        // The name may be a pattern; more than one match throws, none gives null.
        return single(WTPrincipal.class, principalName, null);
    }

    public WTPrincipal getPrincipal(ObjectIdentifier id) throws WTException {
        // Reads the principal of that identifier from the database.
        return (WTPrincipal) PersistenceHelper.manager.refresh(id);
    }

    public List getPrincipals(List<ObjectIdentifier> ids) throws WTException {
        // One result per identifier, in the order of the list.
        List principals = new ArrayList(ids.size());
        for (ObjectIdentifier id : ids)
            principals.add(getPrincipal(id));
        return principals;
    }

    @Deprecated
    public WTPrincipal getPrincipal(String principalName, String directoryServiceName) throws WTException {
        // The directory service name is ignored.
        return getPrincipal(principalName);
    }

    public Enumeration getPrincipal(String principalName, DirectoryContextProvider provider) throws WTException {
        // Unlike the single-result forms, every match is returned with no ambiguity check; the
        // provider is ignored.
        return byName(WTPrincipal.class, principalName, null).elements();
    }

    public WTPrincipal getPrincipal(String principalName, Class theClass, DirectoryContextProvider provider) throws WTException {
        // A null class searches WTPrincipal.
        return single(theClass, principalName, null);
    }

    public WTPrincipal getPrincipalByDN(String name) throws WTException {
        // The adapter is chosen from the DN itself.
        return getPrincipalByDN(name, DirContext.getJNDIAdapterForDN(name));
    }

    /** The principal named by the first part of the DN, of the class whose naming attribute that part uses. */
    public WTPrincipal getPrincipalByDN(String dn, String dirSvcName) throws WTException {
        // Only the first RDN is used. For "cn=admins,ou=groups", attribute "cn" and value "admins"
        // are found, and with the default mappings "cn" is the group attribute, so the group
        // "admins" is looked up.
        int eq = dn.indexOf('=');
        int comma = dn.indexOf(',');
        // An escaped comma ("\,") belongs to the value, so the search moves on: in "uid=a\,b,ou=x"
        // the first RDN ends just before ",ou".
        while (comma > 0 && dn.charAt(comma - 1) == '\\')
            comma = dn.indexOf(',', comma + 1);
        // A DN with no '=' or with a comma before its first '=' has no attribute=value first part,
        // so the result is null and nothing is thrown.
        if (eq < 0 || (comma >= 0 && comma < eq))
            return null;
        String attribute = dn.substring(0, eq).trim();
        // The value is trimmed and passed through FederationUtilities.unescapeDn before it is
        // matched against stored names.
        String name = FederationUtilities.unescapeDn(dn.substring(eq + 1, comma < 0 ? dn.length() : comma).trim());
        // Classes are tried in the order user, group, organization. If two of them use the same
        // naming attribute, the first that has a stored principal of that name wins; an attribute
        // that matches none gives null.
        for (Class theClass : new Class[] { WTUser.class, WTGroup.class, WTOrganization.class })
            if (attribute.equalsIgnoreCase(uidAttribute(theClass, dirSvcName))) {
                WTPrincipal principal = single(theClass, name, null);
                if (principal != null)
                    return principal;
            }
        return null;
    }

    public WTPrincipal getPrincipalByDN(String dn, String dirSvcName, boolean refresh) throws WTException {
        WTPrincipal principal = getPrincipalByDN(dn, dirSvcName);
        // With refresh set, the result also goes through inflate, which fills in the repository
        // and DN when they are missing.
        return refresh ? inflate(principal) : principal;
    }

    /** The adapter's naming attribute of the class: "uid" for users, "cn" for groups, "o" for organizations by default. */
    private static String uidAttribute(Class theClass, String service) {
        if (WTUser.class.isAssignableFrom(theClass))
            return DirContext.getMapping(service, "user.uniqueIdAttribute", "uid");
        if (WTOrganization.class.isAssignableFrom(theClass))
            return DirContext.getMapping(service, "org.uniqueIdAttribute", "o");
        // Every class that is neither a user nor an organization, WTPrincipal itself included,
        // gets the group mapping.
        return DirContext.getMapping(service, "group.uniqueIdAttribute", "cn");
    }

    @Deprecated
    public WTPrincipalReference getPrincipalReference(String name) throws WTException {
        WTPrincipal principal = getPrincipal(name);
        // A name with no principal gives a null reference rather than an exception.
        return principal == null ? null : WTPrincipalReference.newWTPrincipalReference(principal);
    }

    @Deprecated
    public WTPrincipalReference getPrincipalReference(String name, String dirServName) throws WTException {
        return getPrincipalReference(name);
    }

    public Enumeration getPrincipalReference(String name, DirectoryContextProvider provider) throws WTException {
        // One reference for each principal matching the name or pattern.
        return references(getPrincipal(name, provider));
    }

    public WTPrincipalReference getPrincipalReference(String name, Class theClass, DirectoryContextProvider provider) throws WTException {
        WTPrincipal principal = getPrincipal(name, theClass, provider);
        return principal == null ? null : WTPrincipalReference.newWTPrincipalReference(principal);
    }

    /** A stored principal is refreshed; one that is not stored is looked up by class and name. */
    public WTPrincipal inflate(WTPrincipal wtPrincipal) throws WTException {
        if (wtPrincipal == null)
            return null;
        // A stored principal is read again; a transient one is looked up by its runtime class and
        // name, so a transient principal whose name has no stored match inflates to null, and more
        // than one match throws.
        WTPrincipal principal = PersistenceHelper.isPersistent(wtPrincipal)
                ? (WTPrincipal) PersistenceHelper.manager.refresh(wtPrincipal)
                : single(wtPrincipal.getClass(), wtPrincipal.getName(), null);
        // Only a principal with no DN is filled in. The repository it already has, or else the
        // default adapter, is recorded, and getDnForName builds the DN, for example
        // "uid=jdoe,<search base>" for a user.
        if (principal != null && principal.getDn(false) == null) {
            String service = principal.getRepository(false) != null ? principal.getRepository(false) : defaultService();
            principal.setRepository(service, false);
            principal.setDn(getDnForName(principal.getName(), principal.getClass(), service), false);
        }
        return principal;
    }

    public List inflateList(List<WTPrincipal> wtPrincipaLList) throws WTException {
        // Same size and order as the input; a null element stays null because inflate returns null
        // for null.
        List inflated = new ArrayList(wtPrincipaLList.size());
        for (WTPrincipal principal : wtPrincipaLList)
            inflated.add(inflate(principal));
        return inflated;
    }

    public WTPrincipal inflate(WTPrincipalReference wtPrincipalReference) throws WTException {
        // The reference resolves its own principal; no lookup by name is made.
        return wtPrincipalReference.getPrincipal();
    }

    public HashSet<WTPrincipal> inflatedMembers(WTCollection members) throws WTException {
        // The HashSet drops order and collapses principals that are equal.
        HashSet<WTPrincipal> inflated = new HashSet<WTPrincipal>();
        for (Iterator it = members.persistableIterator(); it.hasNext();)
            inflated.add((WTPrincipal) it.next());
        return inflated;
    }

    /**
     * The query string is one condition "attribute=value", possibly in parentheses as a directory
     * filter writes it ("(name='x')"); the value may be quoted, with a backslash before a quote or
     * backslash in it ("'O\'Neil'"), and hold '*'. Without '=' it is a name. Returns the attribute
     * and the value.
     */
    private static String[] condition(String qstring) {
        // Examples: "(name='O\'Neil')" loses its parentheses, splits at the first '=' into "name"
        // and "'O\'Neil'", and unquoting gives "O'Neil". "jo*" has no '=' and becomes (name,
        // "jo*"). "a=b=c" splits into "a" and "b=c".
        qstring = qstring.trim();
        // The length test keeps a lone "(" from being treated as a wrapped condition, and only one
        // pair of parentheses is removed.
        if (qstring.length() > 1 && qstring.startsWith("(") && qstring.endsWith(")"))
            qstring = qstring.substring(1, qstring.length() - 1);
        int eq = qstring.indexOf('=');
        String attribute = eq < 0 ? WTPrincipal.NAME : qstring.substring(0, eq).trim();
        String value = (eq < 0 ? qstring : qstring.substring(eq + 1)).trim();
        if (value.length() > 1 && value.startsWith("'") && value.endsWith("'"))
            value = value.substring(1, value.length() - 1).replaceAll("\\\\(.)", "$1");
        return new String[] { attribute, value };
    }

    public Enumeration queryPrincipals(Class theClass, String qstring, DirectoryContextProvider provider) throws WTException {
        String[] condition = condition(qstring);
        // The attribute from the string becomes the query attribute, and a '*' in the value
        // selects LIKE as in query; enabled and disabled principals both match.
        return query(theClass == null ? WTPrincipal.class : theClass, condition[0], condition[1], null).elements();
    }

    public Enumeration queryPrincipals(Class theClass, String qstring, DirectoryContextProvider providerArr[]) throws WTException {
        // The providers are ignored; the call goes to the single-provider form with null.
        return queryPrincipals(theClass, qstring, (DirectoryContextProvider) null);
    }

    public long getRegisteredUserCount() throws WTException {
        // Counts enabled users only, with no name condition; the whole result is read to count it.
        return query(WTUser.class, WTPrincipal.NAME, null, Boolean.FALSE).size();
    }

    public WTPrincipal createPrincipal(WTPrincipal principal) throws WTException {
        return (WTPrincipal) PersistenceHelper.manager.store(principal);
    }

    public WTCollection disablePrincipals(WTCollection wtprincipals) throws WTException {
        // Each principal goes through disablePrincipal, so each gets its own pair of events; an
        // exception leaves the loop and the rest are not processed.
        WTCollection result = new WTArrayList(wtprincipals.size());
        for (Iterator it = wtprincipals.persistableIterator(); it.hasNext();)
            result.add(disablePrincipal((WTPrincipal) it.next()));
        return result;
    }

    public WTPrincipal disablePrincipal(WTPrincipal wtprincipal) throws WTException {
        // If the PRE_DISABLE dispatch throws, setDisabled never runs. POST_DISABLE carries the
        // principal as read back, not the argument.
        dispatch(OrganizationServicesEvent.PRE_DISABLE, wtprincipal);
        WTPrincipal disabled = setDisabled(wtprincipal, true);
        dispatch(OrganizationServicesEvent.POST_DISABLE, disabled);
        return disabled;
    }

    private void dispatch(String eventType, WTPrincipal principal) throws WTException {
        OrganizationServicesEvent event = new OrganizationServicesEvent(eventType, principal);
        getManagerService().dispatchVetoableEvent(event, event.getEventKey());
    }

    public WTPrincipal enablePrincipal(WTPrincipal wtprincipal) throws WTException {
        // Enabling sends no events, unlike disabling.
        return setDisabled(wtprincipal, false);
    }

    /**
     * Stores the principal with the flag set and returns it as read back. The flag is set on the
     * field, not through setDisabled, and the given object keeps its old flag: a stored principal's
     * setDisabled calls disablePrincipal/enablePrincipal, then setName with the returned name
     * (which must still see the old state) and then sets the flag itself.
     */
    private static WTPrincipal setDisabled(WTPrincipal wtprincipal, boolean disabled) throws WTException {
        // A transient principal only has its field set and is returned; nothing is written.
        if (!PersistenceHelper.isPersistent(wtprincipal)) {
            wtprincipal.disabled = disabled;
            return wtprincipal;
        }
        // The new flag is set only for the modify call and restored in finally, so the caller's
        // object keeps its old flag whether modify succeeds or throws.
        boolean old = wtprincipal.disabled;
        wtprincipal.disabled = disabled;
        try {
            PersistenceHelper.manager.modify(wtprincipal);
        } finally {
            wtprincipal.disabled = old;
        }
        // The result is read again by object identifier, so it carries the new flag while the
        // argument still has the old one.
        return (WTPrincipal) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(wtprincipal));
    }

    public WTCollection enablePrincipals(WTCollection wtprincipals) throws WTException {
        WTCollection result = new WTArrayList(wtprincipals.size());
        for (Iterator it = wtprincipals.persistableIterator(); it.hasNext();)
            result.add(enablePrincipal((WTPrincipal) it.next()));
        return result;
    }

    public WTPrincipal updatePrincipal(WTPrincipal wtprincipal) throws WTException {
        return (WTPrincipal) PersistenceHelper.manager.modify(wtprincipal);
    }

    @Deprecated
    public WTPrincipal savePrincipal(WTPrincipal wtprincipal) throws WTException {
        return (WTPrincipal) PersistenceHelper.manager.save(wtprincipal);
    }

    /** The principals for which the session user has the permission. */
    public Enumeration filterPrincipals(Enumeration principals, AccessPermission accessPermission) throws WTException {
        // Each element is checked with AccessControlHelper.manager.hasAccess, and the order of
        // those allowed is kept.
        Vector allowed = new Vector();
        while (principals.hasMoreElements()) {
            Object principal = principals.nextElement();
            if (AccessControlHelper.manager.hasAccess(principal, accessPermission))
                allowed.add(principal);
        }
        return allowed.elements();
    }

    public WTPrincipal rename(WTPrincipal principalInfoIn, String newName) throws WTException {
        try {
            // A setter veto is wrapped in WTException. The name is set on the given object before
            // modify, so it keeps the new name even if modify then fails.
            principalInfoIn.setName(newName);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return (WTPrincipal) PersistenceHelper.manager.modify(principalInfoIn);
    }

    public WTPrincipal move(WTPrincipal pi, DirectoryContextProvider dcp) throws WTException {
        throw directoryOnly("move");
    }

    /** The reference itself: every principal may be seen; the caller reads its principal. */
    public WTPrincipalReference isReferenceAccessible(WTPrincipalReference wtpr) throws WTException {
        // Returns the argument unchanged; no lookup or check is made.
        return wtpr;
    }

    public WTPrincipal setRepairNeededToTrue(WTPrincipal wtPrincipal) throws WTException {
        // The flag is set on the given object, which is then written and returned as modified.
        wtPrincipal.setRepairNeeded(true);
        return (WTPrincipal) PersistenceHelper.manager.modify(wtPrincipal);
    }

    public Vector listOfInvalidPrincipals() throws WTException {
        return repairNeeded(WTPrincipal.class, null);
    }

    public Vector listofInvalidPrincipals(Class theClass, String searchstring) throws WTException {
        return repairNeeded(theClass == null ? WTPrincipal.class : theClass, searchstring);
    }

    private static Vector repairNeeded(Class theClass, String name) throws WTException {
        Vector invalid = new Vector();
        // Reads every principal matching the name (all of the class when the name is null) and
        // keeps those flagged in memory.
        for (Object principal : byName(theClass, name, null))
            if (((WTPrincipal) principal).isRepairNeeded())
                invalid.add(principal);
        return invalid;
    }

    /** A principal is a valid entry while it is stored in the database. */
    public boolean validDirectoryEntry(WTPrincipal principal) throws WTException {
        ObjectIdentifier id = PersistenceHelper.getObjectIdentifier(principal);
        // A principal that was never stored fails the identifier test without a query; otherwise
        // it must still match a stored principal of the same runtime class and name, and a '*' in
        // the name is matched as a pattern.
        return id != null && !query(principal.getClass(), WTPrincipal.NAME, principal.getName(), null).isEmpty();
    }

    public WTCollection validDirectoryEntries(WTCollection directoryContentsObject) throws WTException {
        WTCollection valid = new WTArrayList();
        for (Iterator it = directoryContentsObject.persistableIterator(); it.hasNext();) {
            WTPrincipal principal = (WTPrincipal) it.next();
            if (validDirectoryEntry(principal))
                valid.add(principal);
        }
        return valid;
    }

    public WTPrincipal validateForRepairNeeded(WTPrincipalReference ref) throws WTException {
        WTPrincipal principal = ref.getPrincipal();
        // Only a principal not already flagged is checked, so flagged ones cost no query; one that
        // fails the check is flagged and written.
        if (principal != null && !principal.isRepairNeeded() && !validDirectoryEntry(principal))
            principal = setRepairNeededToTrue(principal);
        return principal;
    }

    public boolean isUserNameAvailable(String name) throws WTException {
        // True only when no principal of any class has the name; a pattern name is unavailable as
        // soon as anything matches it.
        return byName(WTPrincipal.class, name, null).isEmpty();
    }

    public void dispatchPasswordChangeEvent(WTPrincipal principal) throws WTException, WTPropertyVetoException {
        throw notSupported("dispatchPasswordChangeEvent");
    }

    // ------------------------------------------------------------------ users

    public WTUser getAuthenticatedUser(String name) throws WTException {
        // Only an enabled user qualifies; a disabled user's name gives null.
        return (WTUser) single(WTUser.class, name, Boolean.FALSE);
    }

    @Deprecated
    public WTUser getUser(String name) throws WTException {
        // Disabled users are included.
        return (WTUser) single(WTUser.class, name, null);
    }

    @Deprecated
    public WTUser getUser(String name, String dirServName) throws WTException {
        return getUser(name);
    }

    public WTUser getUser(String name, DirectoryContextProvider provider) throws WTException {
        return getUser(name);
    }

    public Enumeration getUsers(String userName, DirectoryContextProvider provider) throws WTException {
        return byName(WTUser.class, userName, null).elements();
    }

    @Deprecated
    public Enumeration findUser(String name, String dirServName) throws WTException {
        return byName(WTUser.class, name, null).elements();
    }

    @Deprecated
    public Enumeration findLikeUser(String namePattern, String dirServName) throws WTException {
        // Only enabled users match.
        return byName(WTUser.class, namePattern, Boolean.FALSE).elements();
    }

    /** The enabled users whose attribute (such as "name" or "fullName") matches the pattern. */
    public Enumeration findLikeUsers(String attribute, String pattern, DirectoryContextProvider provider) throws WTException {
        // The attribute is used as the query attribute, and '*' or '%' in the pattern makes it a
        // LIKE match.
        return query(WTUser.class, attribute, pattern, Boolean.FALSE).elements();
    }

    public WTUser findUserAnyState(String pattern) throws WTException {
        // The pattern goes through single, so a pattern matching two users throws rather than
        // returning one.
        return (WTUser) single(WTUser.class, pattern, null);
    }

    @Deprecated
    public Enumeration allUsers() throws WTException {
        return byName(WTUser.class, null, null).elements();
    }

    public Enumeration findLikeActiveAndDisabledUsers(Class principalClass, String name, DirectoryContextProvider[] provider)
            throws WTException {
        // The class defaults to WTUser, and disabled users are included; the providers are
        // ignored.
        return byName(principalClass == null ? WTUser.class : principalClass, name, null).elements();
    }

    public Enumeration findActiveAndDisabledUsersByName(Class<?> theClass, String namePattern, DirectoryContextProvider[] provider)
            throws WTException {
        return byName(theClass == null ? WTUser.class : theClass, namePattern, null).elements();
    }

    /** The pattern is a name or a query string "attribute=value" (see queryPrincipals). */
    public Enumeration findLikeDisabledUsers(String namePattern) throws WTException {
        String[] condition = condition(namePattern);
        // Only disabled users (flag TRUE) match.
        return query(WTUser.class, condition[0], condition[1], Boolean.TRUE).elements();
    }

    public WTUser findDisabledUser(long userId) throws WTException {
        // The identifier is built for WTUser; an enabled user gives null.
        WTUser user = (WTUser) getPrincipal(ObjectIdentifier.newObjectIdentifier(WTUser.class, userId));
        return user != null && user.isDisabled() ? user : null;
    }

    public WTCollection deleteUsers(WTCollection wtnames) throws WTException {
        WTCollection deleted = new WTArrayList(wtnames.size());
        for (Iterator it = wtnames.persistableIterator(); it.hasNext();)
            deleted.add(delete((WTUser) it.next()));
        return deleted;
    }

    public WTUser delete(WTUser user) throws WTException {
        // The GroupUserLinks navigated from the user are deleted before the user itself.
        removeLinks(PersistenceHelper.manager.navigate(user, GroupUserLink.GROUP_ROLE, GroupUserLink.class, false));
        return (WTUser) PersistenceHelper.manager.delete(user);
    }

    public WTUser resolveUserByEmail(String emailAddress) throws WTException {
        // The address is a query value, so '*' or '%' in it makes a pattern; two users with the
        // address throw, none gives null.
        Vector users = query(WTUser.class, WTUser.E_MAIL, emailAddress, null);
        if (users.size() > 1)
            throw new AmbiguousPrincipalException(RESOURCE, orgResource.AMBIGUOUS_PRINCIPAL, new Object[] { emailAddress });
        return users.isEmpty() ? null : (WTUser) users.get(0);
    }

    /** A user known under the id of another system, named by that id. */
    public WTUser createReplicatedUser(String fName, String lName, String email, String ldapID) throws WTException {
        // The user is named by ldapID. The full name is "fName lName", or lName alone when fName
        // is null: ("Ann", "Lee") gives "Ann Lee".
        WTUser user = WTUser.newWTUser(ldapID);
        try {
            user.setFullName((fName == null ? "" : fName + " ") + lName);
            user.setLast(lName);
            user.setEMail(email);
            user.setStatus(PrincipalStatus.REPLICATED);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return (WTUser) PersistenceHelper.manager.store(user);
    }

    /** A disabled replicated user, named by the e-mail address. */
    public WTUser createDisabledReplicatedUser(String fullName, String email, String firstName, String lastName) throws WTException {
        // The user is named by the e-mail address and is stored already disabled and REPLICATED.
        WTUser user = WTUser.newWTUser(email);
        try {
            user.setFullName(fullName);
            user.setLast(lastName);
            user.setEMail(email);
            user.setStatus(PrincipalStatus.REPLICATED);
            user.setDisabled(true);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return (WTUser) PersistenceHelper.manager.store(user);
    }

    /** The user named by one of the ids, else the user of the e-mail address. */
    public WTUser findReplicatedUser(String[] ids, String email) throws WTException {
        // The ids are tried in order and the first existing user wins; a null id is skipped
        // because single returns null for it.
        if (ids != null)
            for (String id : ids) {
                WTUser user = (WTUser) single(WTUser.class, id, null);
                if (user != null)
                    return user;
            }
        // Falls back to the e-mail address only when no id matched; an address shared by two users
        // throws.
        return email == null ? null : resolveUserByEmail(email);
    }

    public WTUser findPendingUser(String ufid) throws WTException {
        throw directoryOnly("findPendingUser");
    }

    public ArrayList createPendingUser(String sellist) throws WTException {
        throw directoryOnly("createPendingUser");
    }

    /**
     * Users matching all given criteria: searchPattern on the attribute searchKey (the name if
     * null), the e-mail address, the status, and disabled ones only if onlyDisabled.
     */
    public Enumeration findPersistedUsers(String[] userUrls, String searchPattern, String searchKey, String searchEmail,
            PrincipalStatus principalStatus, Boolean onlyDisabled, Boolean checkUfid) throws WTException {
        // A TRUE onlyDisabled limits the query to disabled users; FALSE or null apply no flag
        // condition, so both kinds are returned.
        Vector users = query(WTUser.class, searchKey == null ? WTPrincipal.NAME : searchKey, searchPattern,
                Boolean.TRUE.equals(onlyDisabled) ? Boolean.TRUE : null);
        for (Iterator it = users.iterator(); it.hasNext();) {
            WTUser user = (WTUser) it.next();
            // The e-mail address is compared ignoring case, and the status with equals, in memory
            // after the query; a null criterion filters nothing.
            if ((searchEmail != null && !searchEmail.equalsIgnoreCase(user.getEMail()))
                    || (principalStatus != null && !principalStatus.equals(user.getStatus())))
                it.remove();
        }
        return users.elements();
    }

    public WTUser findPersistedUser(String[] userUrls, String searchPattern, String searchKey, String searchEmail,
            PrincipalStatus principalStatus, Boolean onlyDisabled, Boolean checkUfid) throws WTException {
        Enumeration users = findPersistedUsers(userUrls, searchPattern, searchKey, searchEmail, principalStatus, onlyDisabled, checkUfid);
        // The first user in query order, null if none.
        return users.hasMoreElements() ? (WTUser) users.nextElement() : null;
    }

    public Enumeration getUserLanguages() throws WTException {
        // When the setting is absent, the only language is the JVM default locale's, e.g. "en".
        return Collections.enumeration(propertyList(USER_LANGUAGES, Locale.getDefault().getLanguage()));
    }

    public ObjectReference setUserElectronicIdentificationEnabled(ObjectReference ref, boolean enableDigSign)
            throws WTPropertyVetoException, WTException {
        throw notSupported("setUserElectronicIdentificationEnabled");
    }

    public Hashtable getUserElectronicIdentificationInfo(boolean showPrivateKeyAlias, WTUser fL)
            throws PropertyVetoException, QueryException, WTException {
        throw notSupported("getUserElectronicIdentificationInfo");
    }

    public Hashtable getUserElectronicIdentification(boolean showPrivateKeyAlias, WTUser fl) throws QueryException, WTException {
        throw notSupported("getUserElectronicIdentification");
    }

    public void updateUserPhoto(WTUser wtuser, String folderName, File userFile) throws WTException {
        throw notSupported("updateUserPhoto");
    }

    public void updateUserPhoto(String userName, String folderName, File userFile) throws WTException {
        throw notSupported("updateUserPhoto");
    }

    public ApplicationData getUserPhoto(WTUser wtuser) throws WTException {
        throw notSupported("getUserPhoto");
    }

    public void deleteUserPhoto(WTUser wtuser) throws WTException {
        throw notSupported("deleteUserPhoto");
    }

    public WTArrayList performUserSynchronizationFromLdapToDatabase(WTArrayList attributes) throws WTException {
        throw directoryOnly("performUserSynchronizationFromLdapToDatabase");
    }

    // ------------------------------------------------------------------ groups and membership

    @Deprecated
    public WTGroup getGroup(String name) throws WTException {
        // The name may be a pattern; more than one match throws.
        return (WTGroup) single(WTGroup.class, name, null);
    }

    @Deprecated
    public WTGroup getGroup(String name, String dirServName) throws WTException {
        return getGroup(name);
    }

    public WTGroup getGroup(String groupName, DirectoryContextProvider provider) throws WTException {
        return getGroup(groupName);
    }

    /** As getGroup, but only a group whose name is exactly the one given. */
    public WTGroup getGroupStrict(String groupName, DirectoryContextProvider provider) throws WTException {
        WTGroup group = getGroup(groupName);
        // getGroup may match a pattern ("adm*" finds "admins"), so the result is kept only when
        // its name equals the argument exactly, case included.
        return group != null && group.getName().equals(groupName) ? group : null;
    }

    @Deprecated
    public Enumeration getGroups(String groupName, String[] searchBases) throws WTException {
        return byName(WTGroup.class, groupName, null).elements();
    }

    public Enumeration getGroups(String groupName, DirectoryContextProvider provider) throws WTException {
        return byName(WTGroup.class, groupName, null).elements();
    }

    public Enumeration findLikeGroups(String namePattern, DirectoryContextProvider provider) throws WTException {
        // Only enabled groups match.
        return byName(WTGroup.class, namePattern, Boolean.FALSE).elements();
    }

    @Deprecated
    public Enumeration allGroups() throws WTException {
        return byName(WTGroup.class, null, null).elements();
    }

    public WTCollection deleteGroups(WTCollection groups) throws WTException {
        WTCollection deleted = new WTArrayList(groups.size());
        for (Iterator it = groups.persistableIterator(); it.hasNext();)
            deleted.add(delete((WTGroup) it.next()));
        return deleted;
    }

    public WTGroup delete(WTGroup groupName) throws WTException {
        // Every link that touches the group is deleted before the group itself: its user members,
        // its member groups, and the groups it is a member of.
        removeLinks(PersistenceHelper.manager.navigate(groupName, GroupUserLink.MEMBER_ROLE, GroupUserLink.class, false));
        removeLinks(PersistenceHelper.manager.navigate(groupName, MembershipLink.MEMBER_ROLE, MembershipLink.class, false));
        removeLinks(PersistenceHelper.manager.navigate(groupName, MembershipLink.GROUP_ROLE, MembershipLink.class, false));
        return (WTGroup) PersistenceHelper.manager.delete(groupName);
    }

    private static void removeLinks(QueryResult links) throws WTException {
        // Each element the navigation returns is deleted one by one.
        while (links.hasMoreElements())
            PersistenceHelper.manager.delete((Persistable) links.nextElement());
    }

    /** The membership links of the member in the group: GroupUserLinks for a user, MembershipLinks for a group. */
    private static QueryResult links(WTGroup group, WTPrincipal member) throws WTException {
        // The link class follows the member's type; the find matches the group's identifier on the
        // group role and the member's identifier.
        Class linkClass = (member instanceof WTGroup) ? MembershipLink.class : GroupUserLink.class;
        return PersistenceHelper.manager.find(linkClass, PersistenceHelper.getObjectIdentifier(group),
                GroupUserLink.GROUP_ROLE, PersistenceHelper.getObjectIdentifier(member));
    }

    /** Users and groups can be members: a GroupUserLink joins a group and a user, a MembershipLink two groups. */
    public boolean addMember(WTGroup theGroup, WTPrincipal wnp) throws WTException, UserNotFoundException {
        // Only users and groups are accepted; an organization, for example, throws.
        if (!(wnp instanceof WTUser) && !(wnp instanceof WTGroup))
            throw notSupported("addMember " + wnp);
        // A principal that is already a member returns false, and no second link is stored.
        if (isMember(theGroup, wnp))
            return false;
        if (wnp instanceof WTGroup)
            PersistenceHelper.manager.store(MembershipLink.newMembershipLink(theGroup, wnp));
        else
            PersistenceHelper.manager.store(GroupUserLink.newGroupUserLink(theGroup, (WTUser) wnp));
        return true;
    }

    /** Returns the principals that were added (those not yet members). */
    public WTPrincipal[] addMembers(WTGroup theGroup, WTPrincipal[] wtps) throws WTException {
        List<WTPrincipal> added = new ArrayList<WTPrincipal>();
        for (WTPrincipal principal : wtps)
            if (addMember(theGroup, principal))
                added.add(principal);
        return added.toArray(new WTPrincipal[added.size()]);
    }

    public boolean removeMember(WTGroup theGroup, WTPrincipal wnp) throws WTException, UserNotFoundException {
        QueryResult links = links(theGroup, wnp);
        // The size is read before the links are deleted; every matching link is removed, and true
        // means at least one existed.
        boolean found = links.size() > 0;
        removeLinks(links);
        return found;
    }

    public boolean removeMember(WTGroup theGroup, WTPrincipal wnp, boolean removeFromDirectory) throws WTException, UserNotFoundException {
        // removeFromDirectory is ignored.
        return removeMember(theGroup, wnp);
    }

    public boolean removeMembers(WTGroup group, WTPrincipal[] principals) throws WTException, UserNotFoundException {
        boolean removed = false;
        // |= does not short-circuit, so every principal is processed even after one removal
        // succeeded.
        for (WTPrincipal principal : principals)
            removed |= removeMember(group, principal);
        return removed;
    }

    public boolean removeMembers(WTGroup theGroup, WTPrincipal[] wtps, boolean removeFromDirectory) throws WTException, UserNotFoundException {
        return removeMembers(theGroup, wtps);
    }

    public boolean isMember(LicenseGroups grp, WTPrincipal wnp) throws WTException {
        // The group is found by the constant's name field; when no group has that name the answer
        // is false.
        WTGroup group = getGroup(grp.name);
        return group != null && isMember(group, wnp);
    }

    public boolean isMember(WTGroup theGroup, WTPrincipal wnp) throws WTException {
        // An unstored group or member can have no links, so false is returned without a query.
        // Only direct membership counts; nested groups are not searched.
        if (PersistenceHelper.getObjectIdentifier(theGroup) == null || PersistenceHelper.getObjectIdentifier(wnp) == null)
            return false;
        return links(theGroup, wnp).size() > 0;
    }

    public boolean isMember(WTPrincipalReference theGroup, WTPrincipal wnp) throws WTException {
        // A reference to a principal that is not a group fails the cast.
        return isMember((WTGroup) theGroup.getPrincipal(), wnp);
    }

    public boolean isMember(ObjectIdentifier id, WTPrincipal wnp) throws WTException {
        return isMember((WTGroup) getPrincipal(id), wnp);
    }

    public Enumeration members(WTGroup group) throws WTException {
        return members(group, false, true);
    }

    /** A deep enumeration gives, in place of each member group, the members of that group, down to the users. */
    public Enumeration members(WTGroup group, boolean deep) throws WTException {
        return members(group, deep, true);
    }

    public Enumeration members(WTGroup group, boolean deep, boolean includeDisabledUsers) throws WTException {
        Vector members = new Vector();
        // Each call starts a new seen set, so nothing is remembered between calls.
        addMembers(group, deep, includeDisabledUsers, members, new HashSet<WTGroup>());
        return members.elements();
    }

    private static void addMembers(WTGroup group, boolean deep, boolean includeDisabledUsers, Vector members, Set<WTGroup> seen)
            throws WTException {
        // A group already visited is skipped, so a cycle G to H to G ends, and a group reachable
        // twice is expanded once.
        if (!seen.add(group))
            return;
        // User members and group members are combined into one result.
        QueryResult qr = PersistenceHelper.manager.navigate(group, GroupUserLink.MEMBER_ROLE, GroupUserLink.class);
        qr.append(PersistenceHelper.manager.navigate(group, MembershipLink.MEMBER_ROLE, MembershipLink.class));
        while (qr.hasMoreElements()) {
            WTPrincipal member = (WTPrincipal) qr.nextElement();
            // With deep set, a member group is expanded and never listed itself. Example: G holds
            // u1, u2 and group H, and H holds u2, u3; deep gives u1, u2, u3, shallow gives u1, u2,
            // H. The disabled filter applies to every listed member, and contains keeps each one
            // once.
            if (deep && member instanceof WTGroup)
                addMembers((WTGroup) member, true, includeDisabledUsers, members, seen);
            else if ((includeDisabledUsers || !member.isDisabled()) && !members.contains(member))
                members.add(member);
        }
    }

    public Map<WTGroup, Set<WTPrincipalReference>> membersOfInternalGroups(Set<WTGroup> internalGroupsSet) throws WTException {
        Map<WTGroup, Set<WTPrincipalReference>> map = new HashMap<WTGroup, Set<WTPrincipalReference>>();
        for (WTGroup group : internalGroupsSet) {
            // Direct members only, disabled ones included, kept in enumeration order.
            Set<WTPrincipalReference> refs = new LinkedHashSet<WTPrincipalReference>();
            for (Enumeration e = members(group); e.hasMoreElements();)
                refs.add(WTPrincipalReference.newWTPrincipalReference((WTPrincipal) e.nextElement()));
            map.put(group, refs);
        }
        return map;
    }

    /** References to the groups the principal is a member of. */
    @Deprecated
    public Enumeration parentGroups(WTPrincipal principalName) throws WTException {
        return parentGroups(principalName, false);
    }

    public Enumeration parentGroups(WTPrincipal principal, boolean deep) throws WTException {
        // An unstored principal has no links, so the result is empty without a query.
        if (PersistenceHelper.getObjectIdentifier(principal) == null)
            return new Vector().elements();
        Vector parents = new Vector();
        addParents(principal, deep, parents);
        return references(parents.elements());
    }

    /** The groups the principal is a member of (and, deep, the groups those are members of). */
    private static void addParents(WTPrincipal principal, boolean deep, Vector parents) throws WTException {
        // The link class follows the principal's type; navigating on the group role yields the
        // groups it belongs to.
        Class linkClass = (principal instanceof WTGroup) ? MembershipLink.class : GroupUserLink.class;
        QueryResult qr = PersistenceHelper.manager.navigate(principal, GroupUserLink.GROUP_ROLE, linkClass);
        while (qr.hasMoreElements()) {
            WTGroup parent = (WTGroup) qr.nextElement();
            // The contains check stops duplicates and cycles, and only newly found parents are
            // followed. Example: u is in G1 and G2, and G1 is in G2; deep gives G1, then G2 once.
            if (!parents.contains(parent)) {
                parents.add(parent);
                if (deep)
                    addParents(parent, true, parents);
            }
        }
    }

    /** The parent groups by reference. */
    public Map parentGroupMap(WTPrincipal principalRefer) throws WTException {
        Map map = new HashMap();
        for (Enumeration e = parentGroups(principalRefer, false); e.hasMoreElements();) {
            WTPrincipalReference ref = (WTPrincipalReference) e.nextElement();
            // Direct parents only, each reference mapped to its principal.
            map.put(ref, ref.getPrincipal());
        }
        return map;
    }

    /** Nothing is cached: the group and the nested groups are read again from the database. */
    public void refreshCacheForUpdatedGroupMembership(WTGroup group, WTCollection nestedGroups) throws WTException {
        // Every object is read again from the database; a null nestedGroups refreshes the group
        // only.
        PersistenceHelper.manager.refresh(group);
        if (nestedGroups != null)
            for (Iterator it = nestedGroups.persistableIterator(); it.hasNext();)
                PersistenceHelper.manager.refresh((Persistable) it.next());
    }

    // ------------------------------------------------------------------ organizations

    /** An organization is its own; a user's is the one named by the user's organization name. */
    public WTOrganization getOrganization(WTPrincipal principal) throws WTException {
        if (principal instanceof WTOrganization)
            return (WTOrganization) principal;
        if (principal instanceof WTUser)
            return (WTOrganization) single(WTOrganization.class, ((WTUser) principal).getOrganizationName(), null);
        return null;
    }

    public WTOrganization getOrganization(String dn, DirectoryContextProvider provider) throws WTException {
        WTPrincipal principal = getPrincipalByDN(dn);
        // A DN that names a user or group gives null.
        return principal instanceof WTOrganization ? (WTOrganization) principal : null;
    }

    public Enumeration getOrganizations(String dirServName, DirectoryContextProvider provider) throws WTException {
        // Both arguments are ignored; every organization is returned, disabled ones included.
        return byName(WTOrganization.class, null, null).elements();
    }

    public Enumeration findLikeOrganizations(String namePattern, String dirServName, DirectoryContextProvider provider) throws WTException {
        return findLikeOrganizations(namePattern, dirServName, provider, false, false);
    }

    public Enumeration findLikeOrganizations(String namePattern, String dirServName, DirectoryContextProvider provider, boolean deep)
            throws WTException {
        return findLikeOrganizations(namePattern, dirServName, provider, deep, false);
    }

    public Enumeration findLikeOrganizations(String namePattern, String dirServName, DirectoryContextProvider provider, boolean deep,
            boolean includeDisabled) throws WTException {
        // deep is ignored; unless includeDisabled is set, only enabled organizations match.
        return byName(WTOrganization.class, namePattern, includeDisabled ? null : Boolean.FALSE).elements();
    }

    public WTOrganization getSuperior(WTOrganization org) throws WTException {
        throw directoryOnly("getSuperior");
    }

    public Enumeration getSubordinates(WTOrganization org) throws WTException {
        throw directoryOnly("getSubordinates");
    }

    public String getOrganizationUniqueIdentifier(OrganizationOwned oo) throws WTException {
        WTOrganization org = oo.getOrganization();
        // Null when the owner has no organization.
        return org == null ? null : org.getUniqueIdentifier();
    }

    public boolean isOrganizationDisplayEnabled() {
        try {
            // The setting is read on every call; a failure to read it is logged and treated as
            // false.
            return WTProperties.getLocalProperties().getProperty(ORGANIZATION_DISPLAY_ENABLED, false);
        } catch (IOException e) {
            logger.error("cannot read " + ORGANIZATION_DISPLAY_ENABLED, e);
            return false;
        }
    }

    // ------------------------------------------------------------------ roles

    public WTRolePrincipal getRolePrincipal(String roleName, WTContainerRef container, boolean roleAssignable, Locale locale)
            throws WTException {
        throw notSupported("getRolePrincipal");
    }

    public Role getRoleForName(String roleName, WTContainerRef container) throws WTException {
        // The container is ignored; the role comes from its name alone.
        return Role.toRole(roleName);
    }

    /** A reference to a role principal is resolved in a context team, which is not supported; others stay as they are. */
    public WTPrincipalReference resolveRolePrincipal(WTPrincipalReference reference, WTContainerRef container) throws WTException {
        // Reading the principal tells a role principal from others; every other reference is
        // returned as it is.
        if (reference.getPrincipal() instanceof WTRolePrincipal)
            throw notSupported("resolveRolePrincipal");
        return reference;
    }

    public HashMap getRolePrincipalsForContext(WTContainerRef container, Locale locale, boolean excludeAssignedToGroups)
            throws WTException {
        throw notSupported("getRolePrincipalsForContext");
    }

    public Set<WTRolePrincipal> findRolePrincipalsRepresentingGroupInContext(WTContainerRef container, WTGroup group)
            throws WTException {
        throw notSupported("findRolePrincipalsRepresentingGroupInContext");
    }

    // ------------------------------------------------------------------ directory services

    public DirectoryService getDirectoryService(String name) throws WTException {
        // The existence check ignores case, but the DirectoryService is built with the name as
        // given, not the configured spelling.
        return getDirectoryServiceName(name) == null ? null : new DirectoryService(name);
    }

    /** The configured directory adapters (see wt.federation.PrincipalManager.DirContext). */
    public String[] getDirectoryServiceNames() throws WTException {
        // Names in the order DirContext enumerates them.
        List<String> names = Collections.list(DirContext.getJNDIAdapterNames());
        return names.toArray(new String[names.size()]);
    }

    /** The configured service of that name (ignoring case), null if none is. */
    public String getDirectoryServiceName(String name) throws WTException {
        // The first configured name equal ignoring case; a null name never matches.
        for (String service : getDirectoryServiceNames())
            if (service.equalsIgnoreCase(name))
                return service;
        return null;
    }

    public String getDefaultDirectoryService() throws WTException {
        String name = defaultService();
        // Unlike defaultService, a missing default is an error here.
        if (name == null)
            throw directoryOnly("getDefaultDirectoryService");
        return name;
    }

    public String getDirectoryServiceNameByDn(String name) throws WTException {
        // Same lookup as getDirectoryServiceOfDn.
        return DirContext.getJNDIAdapterForDN(name);
    }

    public String getDirectoryServiceDn(String dirServName) throws WTException {
        return DirContext.getDn(dirServName);
    }

    public String getDirectoryServiceOfDn(String dn) throws WTException {
        return DirContext.getJNDIAdapterForDN(dn);
    }

    /** "uid=name,searchBase" for a user of the adapter (the naming attribute as in uidAttribute). */
    public String getDnForName(String name, Class theClass, String dirServName) throws WTException {
        // A null adapter means the default adapter. Example: "jdoe", WTUser and search base
        // "ou=people,dc=example" give "uid=jdoe,ou=people,dc=example"; a null or empty base gives
        // "uid=jdoe".
        String service = dirServName == null ? defaultService() : dirServName;
        String base = DirContext.getJNDIAdapterSearchBase(service);
        // The name is escaped, so a comma in it becomes "\,", which getPrincipalByDN skips when it
        // finds the end of the first RDN.
        String rdn = uidAttribute(theClass, service) + '=' + FederationUtilities.escapeDn(name);
        return base == null || base.length() == 0 ? rdn : rdn + ',' + base;
    }

    public AttributeHolder createAttributeHolder() throws WTException {
        // A new holder on every call.
        return new DefaultAttributeHolder();
    }

    public WTPrincipal repairPrincipal(String name, String ufid, String dn) throws WTException {
        throw directoryOnly("repairPrincipal");
    }

    /** True if the DN names a stored principal and, if dirsvc is given, belongs to that adapter. */
    public boolean validateDn(String dn, String dirsvc) throws WTException {
        // The adapter check runs first and ignores case; only then is the principal looked up.
        if (dirsvc != null && !dirsvc.equalsIgnoreCase(DirContext.getJNDIAdapterForDN(dn)))
            return false;
        return getPrincipalByDN(dn, dirsvc) != null;
    }

    public WTPrincipal fixUfid(String ufid, WTPrincipal user, String dn) throws WTException {
        throw directoryOnly("fixUfid");
    }

    public WTPrincipal fixUfid(String ufid, WTPrincipal user, String dn, String dirsvc) throws WTException {
        throw directoryOnly("fixUfid");
    }

    public String getUfid(WTPrincipal principal) throws WTException {
        throw directoryOnly("getUfid");
    }

    /** The adapter's attribute name for each key (e.g. "user.uniqueIdAttribute"), else the choice given for it. */
    public String[] translateAttributeNames(String displayNameConfigSpec, String[] attributesToParse, String[] attChoices)
            throws WTException {
        // One result per key, in the same order; a missing choice (attChoices null or shorter)
        // passes null as that key's default.
        String[] names = new String[attributesToParse.length];
        for (int i = 0; i < names.length; i++)
            names[i] = DirContext.getMapping(displayNameConfigSpec, attributesToParse[i],
                    attChoices == null || i >= attChoices.length ? null : attChoices[i]);
        return names;
    }

    public void createNode(DirectoryInfrastructureNode directoryinfrastructurenode) throws WTException {
        throw directoryOnly("createNode");
    }

    public void deleteNode(DirectoryInfrastructureNode directoryinfrastructurenode) throws WTException {
        throw directoryOnly("deleteNode");
    }

    public DirectoryInfrastructureNode getNode(String name, DirectoryContextProvider provider) throws WTException {
        throw directoryOnly("getNode");
    }

    /** No node is ever cached (nodes live in a directory only), so there is nothing to remove. */
    public void removeNodeFromCache(DirectoryInfrastructureNode directoryinfrastructurenode) {
        // Only logs.
        logger.debug("no node cache: " + directoryinfrastructurenode);
    }

    public Enumeration findLikeNodes(String pattern, DirectoryContextProvider provider) throws WTException {
        throw directoryOnly("findLikeNodes");
    }

    public DirectoryInfrastructureNode rename(DirectoryInfrastructureNode node, String newName) throws WTException {
        throw directoryOnly("rename");
    }

    public DirectoryInfrastructureNode move(DirectoryInfrastructureNode source, DirectoryContextProvider destination) throws WTException {
        throw directoryOnly("move");
    }

    public void createSubtree(DirectorySubtree directorysubtree) throws WTException {
        throw directoryOnly("createSubtree");
    }

    public void deleteSubtree(DirectorySubtree directorysubtree) throws WTException {
        throw directoryOnly("deleteSubtree");
    }

    /** The services of dcp; the names of subnodes select nothing in the database, which has no nodes. */
    public DirectoryContextProvider newDirectoryContextProvider(DirectoryContextProvider dcp, String[] names) throws WTException {
        // The names are ignored; only dcp's services are carried over.
        return new GenericDirectoryContextProvider(dcp.getSupportingServices());
    }

    /** A provider of the given services (all configured ones if null); names as above. */
    public DirectoryContextProvider newDirectoryContextProvider(String containers[], String names[]) throws WTException {
        // Null containers means every configured adapter; the names are ignored.
        return new GenericDirectoryContextProvider(containers == null ? getDirectoryServiceNames() : containers);
    }

    public DirectoryContextProvider newDirectoryContextProvider(DirectoryInfrastructureNode directoryinfrastructurenode)
            throws WTException {
        throw directoryOnly("newDirectoryContextProvider");
    }

    public DirectoryContextProvider newDirectoryContextProvider(DirectorySubtree directorysubtree) throws WTException {
        throw directoryOnly("newDirectoryContextProvider");
    }
}
