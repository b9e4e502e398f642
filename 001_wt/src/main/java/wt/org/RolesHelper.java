package wt.org;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainHelper;
import wt.admin.DomainAdministeredHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.dynamicenum.DynamicEnumerationHelper;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.team.ContainerTeam;
import wt.inf.team.ContainerTeamHelper;
import wt.inf.team.ContainerTeamManaged;
import wt.log4j.LogR;
import wt.method.MethodServerException;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.pom.TransactionListener;
import wt.preference.PreferenceHelper;
import wt.project.Role;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Role specific convenience methods.
 */
public class RolesHelper {
	
    private static final String CLASSNAME = RolesHelper.class.getName();
    private static final String RESOURCE = "wt.org.orgResource";
    /**
     * Marks a role named after an organization, written as "<organization id>_ORG", e.g.
     * "12345_ORG"; getRoleForName, resolveRolePrincipal and stripPrefixOffRoleName all key on this
     * suffix.
     */
    private static final String ORG_GROUP_SUFFIX = "_ORG";
    private static final String ROLE_CLASSNAME = Role.class.getName();
    
    //---------------
    // fields
    //---------------

    // Simple sync object used to synchronize creating role principals
    private static RolesHelper syncRoot = new RolesHelper();
    
    //---------------
    // Cache
    //---------------
    private static WTRolePrincipalCache rolePrincipalCache = null;
    
    /**
     * key for the preference
     */
    static final String PREF_KEY =  "/ProjectLink";
    /**
     * Read as the preference "/ProjectLink/hideGuestsGroup"; when true, GUEST is left out of role
     * lists.
     */
    static final String GUEST_PREF_KEY = "hideGuestsGroup";

    private static final Logger logger = LogR.getLogger(CLASSNAME);
    
    //---------------
    // protected methods
    //---------------

    /**
     * Returns a <code>WTRolePrincipal</code> instance for the specified
     * <code>rolename</code>. If one does not already exist, create it.
     * 
     * @param roleName -
     *            the rolename
     * @param ref - 
     * 			  the container reference to which the role principal is associated
     * @param create -
     *            indicates that the found instance of WTRolePrincipal should
     *            be created if it doesn't already exist.
     * @param locale -
     *            the <code>Locale</code> used to strip the label prefix off the rolename.
     * @return a <code>WTRolePrincipal</code> instance for the specified
     *         rolename, created if necessary and <code>create</code> is
     *         <code>true</code>. Else, if <code>create</code> is false
     *         and a WTRolePrincipal was not found, <code>null</code> is
     *         returned.
     * @throws WTException
     */
    protected static WTRolePrincipal getRolePrincipal(String roleName, WTContainerRef ref, boolean create, Locale locale) throws WTException {
        // A null locale falls back to the context locale, which decides how label prefixes are
        // recognised and stripped.
        if (locale ==null) {
        	locale = WTContext.getContext().getLocale();
        }
        String strippedRoleName = stripPrefixOffRoleName(roleName,locale);
        // Taken from the stripped name, so both the key "teamMembers" and its default-locale
        // display name count.
        boolean isTeamMembers = isTeamMembersRole(strippedRoleName);
        WTRolePrincipal ret = null;
        // find the role principal by roleName and context
        WTContainerRef validRef = findValidContextForRolePrincipal(ref);
        // The key uses the stripped name and the adjusted context, so a labelled and an unlabelled
        // form of one role in one context share an entry.
        WTRolePrincipalCache rpCache = getRolePrincipalCache(); 
        final WTRolePrincipalCache.WTRolePrincipalNameKey key = new WTRolePrincipalCache.WTRolePrincipalNameKey(strippedRoleName, validRef);
    	ret = (WTRolePrincipal) rpCache.get(key);
        
        // A hit returns before access enforcement is touched. Null results are never cached, so a
        // lookup that found nothing does not block a later call with create=true.
        if (ret != null) {
        	//cache hit
        	return ret;
        }
        //cache miss
    	boolean oldEnforced = SessionServerHelper.manager.setAccessEnforced(false);
    	// Access enforcement stays off through the role lookup, role creation and principal query.
    	// The finally block restores the previous value, even on the early null return or an
    	// exception.
    	try {
            // first, let's find the Role for the specified roleName .
            Role role = getRoleForName(strippedRoleName, validRef);
            // if no Role and no 'create' request, return null
            if (role == null && !create)
                return null;
            // if not found and create requested so create it.

            if (role == null)
                role = createRoleForName(validRef, strippedRoleName, isTeamMembers);

            
            // Search for the WTRolePrincipal based on the role and
            // context ref
            AdminDomainRef domainRef = getDomainForContextRoleGroup(validRef);
            // Principals are matched on role plus domain id, so one is expected per role per
            // domain; if several exist, the first row wins.
            QuerySpec spec = findQuerySpecForRolePrincipal(role, domainRef);

			Transaction tx = new Transaction();
			// One lock across find-then-create stops two threads in this server from both missing
			// and both saving a principal for the same role and domain. It does not reach other
			// server processes.
			synchronized( syncRoot ) {
                boolean pass = false;
                try {
                    tx.start();

                    QueryResult qr = PersistenceHelper.manager.find(spec);
                    if (qr.hasMoreElements()) {
                        // found the role principal return it
                        ret = (WTRolePrincipal) qr.nextElement();
                    }
                    else if (create) {
                        //  Not found -- create the principal

                        // Set name of role principal based on roleName-- preserves
                        // legacy behavior
                        String name = isTeamMembers? getTeamMembersName() : role.getDisplay();  // just make the name the user locale name.
                        ret = createRolePrincipal(name, role, domainRef);
                    }
                    final WTRolePrincipal principalForListener = ret;
                    // The cache is filled only on commit, so a rolled-back creation never leaves
                    // an unsaved principal in the cache; rollback adds nothing.
                    Transaction.addTransactionListener(new TransactionListener() {

						@Override
						public void notifyCommit() {
							// only called in case of successful commit
							if (principalForListener !=null) {
								rpCache.put(key, principalForListener);
							}

						}
						@Override
						public void notifyRollback() {
					}
                    });
                    
                    // Cache the newly found or created role principal.
                    tx.commit();
                    pass = true;
                }
                finally {
                    // pass is set only after commit, so any exception before that point rolls the
                    // transaction back here.
                    if (!pass && tx != null)
                        tx.rollback();
                    tx = null;
                }
            }
        }
        finally {
        	// Reset the access enforced flag.
        	SessionServerHelper.manager.setAccessEnforced(oldEnforced);
        }
        // Null when create is false and no principal exists.
        return ret;
    }


    /**
     * Returns a <code>Role</code> instance for the specified
     * <code>rolename</code>.  Determines whether the Role is part of the
     * Windchill type or the user-defined dynamic enum web of types.
     * 
     * @param roleName
     * @param ref - 
     *            the container reference to which the role enumeration is associated
     * @return the role, or <code>null</code> if a user-defined role was not found
     * @throws WTException
     */
    protected static Role getRoleForName(String roleName, 
    						             WTContainerRef ref) throws WTException {
    	Role role = null;
        
    	// Both the default-locale display name and the key map to the fixed "teamMembers" role,
    	// never to a dynamic enumeration entry.
    	if(getTeamMembersName().equals(roleName)  || roleName.equals("teamMembers") ) {
            role = Role.toRole("teamMembers");
        }
        else if (roleName.endsWith(ORG_GROUP_SUFFIX)) {
            // Organization group roles are built straight from the name, e.g. "12345_ORG", with no
            // container lookup.
            role = Role.toRole(roleName);
        }
        else {
            // Assume ROLE if it must be a user-defined role
        	WTContainer oc = ref.getReferencedContainer();
            // Custom roles come from the container's dynamic enumeration; null when the name is
            // not defined there.
            role = (Role) DynamicEnumerationHelper.getEnumeratedType(oc,
                                                                     ROLE_CLASSNAME,
                                                                     roleName);
        }
        return role;
    }

    /**
     * Resolves the specified roleprincipal <code>WTGroup</code>
     * 
     * @param principalref
     * @throws WTException
     */
    protected static WTPrincipalReference resolveRolePrincipal(WTPrincipalReference principalref,
                                              WTContainerRef ref) throws WTException {

        WTPrincipalReference pref = null;
        WTGroup group = null;
        
        // Only team-managed containers have groups to resolve to; any other container yields null.
        WTContainer oc = ref.getContainer();
        if (oc instanceof ContainerTeamManaged) {

            // principalref must refer to a WTRolePrincipal; any other principal fails the cast.
            WTRolePrincipal rPrin = (WTRolePrincipal) principalref.getPrincipal();
            String roleStr = rPrin.getRole().toString();
            if( logger.isDebugEnabled() ) {
            	logger.debug("Resolving roleprincipal: " + roleStr);
            }
            String relation =  "roleGroups";
            
            // relation picks the group set searched. teamMembers is matched without case and its
            // name normalised; GUEST keeps the name as stored.
            if(rPrin.getRole().toString().equalsIgnoreCase("teamMembers")) {
                relation = "teamMembers";
                roleStr = "teamMembers";
            }
            else if(rPrin.getRole().toString().equalsIgnoreCase("GUEST")) {
                relation = "GUEST";
            }
            else if (ContainerTeamHelper.useOrgGroups()) {
            	   // Needs "_ORG" after the first character, as in "12345_ORG". It is checked only
            	   // when organization groups are enabled; otherwise such names search roleGroups.
            	   if(rPrin.getRole().toString().indexOf(ORG_GROUP_SUFFIX) > 0) {
            		   relation = "orgs";
            	   }
            }
            
            if( logger.isDebugEnabled() ) {
            	logger.debug("find container team group with the name " + roleStr + " in the search base " + relation);
            } 
            group = ContainerTeamHelper.service.findContainerTeamGroup((ContainerTeamManaged) oc, relation, roleStr);
            
        }

        if (group != null) {
            pref = WTPrincipalReference.newWTPrincipalReference(group);
        }

        return pref;
    }

    /**
     * Obtains all of the '[role] : correspondingRolePrincipal' key-value pairs 
     * for a given <code>ContainerTeamManaged</code>.
     * <p>
     * Note that <code>Organizable</code> containers have a separate notion
     * of standard and custom roles -- Standard roles are defined in the 
     * Windchill type hierarchy, while custom roles are tracked through the
     * dynamic enumeration infrastructure.
     * 
     * @param ref	the container reference
     * @param locale	the locale to use when creating UI-friendly display names for role principals
     * @param includeLabels	Indicates that the labels for the role type should be included (e.g., "Organization:")
     * @return HashMap 
     * @throws WTException 
     */
    protected static HashMap getRolePrincipalsForContext(WTContainerRef ref, Locale locale, boolean includeLabels) throws WTException {
        // Keys are display names, optionally prefixed with a localised label; values are role keys
        // or "<id>_ORG" names, e.g. "Organization: Employee" -> "12345_ORG".
        HashMap rpMap = new HashMap();
        ResourceBundle rb = ResourceBundle.getBundle(RESOURCE, locale);

        String organizationRole = "";
        String containerTeamRole = "";
        if(includeLabels) {
            organizationRole = rb.getString("ORGANIZATION_ROLE") + rb.getString("LABEL_SEPARATOR") + " ";
            containerTeamRole = rb.getString("CONTEXT_TEAM_ROLE") + rb.getString("LABEL_SEPARATOR") + " ";
        }

        WTContainer oc = ref.getContainer();
        // Context team roles go in before organization roles, and each add skips a key already
        // present, so a context role keeps a display name it shares with an organization.
        addContextTeamRoles(oc, rpMap, containerTeamRole, locale);
        addOrganizationRoles(oc, rpMap, organizationRole, locale);

        return rpMap;
    }
    
    protected static Set<WTRolePrincipal> findRolePrincipalsRepresentingGroupInContext(WTContainerRef ref, WTGroup group) throws WTException{
    	Set<WTRolePrincipal> rolePrincipals = new HashSet<WTRolePrincipal>();
    	WTContainerRef orgref = WTContainerHelper.getExchangeRef();
    	// Both lookups pass create=false, so nothing is created. The result holds zero, one or two
    	// principals, from the exchange and from the given context.
    	WTRolePrincipal rolePrincipal =  RolesHelper.getRolePrincipal( group.getName(), orgref, false, null );
    	if (rolePrincipal!=null) {
    		rolePrincipals.add(rolePrincipal);
    	}
    	rolePrincipal = RolesHelper.getRolePrincipal( group.getName(), ref, false, null);
    	if (rolePrincipal!=null) {
    		rolePrincipals.add(rolePrincipal);
    	}
    	return rolePrincipals;
    }

    //---------------
    // private methods
    //---------------
    
    /**
     * Strips any Locale-specific prefix off the role principal name, including
     * the label separator; e.g., "Organization: Employee" becomes "Employee".
     * 
     * @param roleName
     * @param locale
     * @return
     * @throws WTException 
     */
    private static String stripPrefixOffRoleName(String roleName, Locale locale) throws WTException {
    	    ResourceBundle rb = ResourceBundle.getBundle(RESOURCE, locale);
    	    // Each prefix is "<label><separator> " with the trailing space, the same form
    	    // getRolePrincipalsForContext builds.
    	    String organizationRole = rb.getString("ORGANIZATION_ROLE") + rb.getString("LABEL_SEPARATOR") + " ";
    	    String containerTeamRole = rb.getString("CONTEXT_TEAM_ROLE") + rb.getString("LABEL_SEPARATOR") + " ";
    	    // an organization role is mapped to "<organization id>_ORG"
    	    if (ContainerTeamHelper.useOrgGroups() && (roleName.indexOf(organizationRole) >= 0)) { 
    	    	// With organization groups on, "Organization: Employee" becomes the id of the
    	    	// organization named "Employee" in the exchange's context provider, e.g.
    	    	// "12345_ORG". With them off, the organization label stays in the name.
    	    	String tempRoleName = roleName.replaceAll(organizationRole, "");
    	    	WTOrganization org = OrganizationServicesHelper.manager.getOrganization(tempRoleName.trim(), WTContainerHelper.getExchangeRef().getContainer().getContextProvider());
    	    	ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(org);
    	    	roleName =  String.valueOf(oid.getId()) + ORG_GROUP_SUFFIX;
    	    } else if(roleName.indexOf(containerTeamRole) >= 0){
    	    	// Only the context team label is removed; the rest is used as the role name
    	    	// unchanged.
    	    	roleName = roleName.replaceAll(containerTeamRole, "");
    	    } 
    	
    	return roleName;    	
    }
    
    /**
     * Returns true if the specified roleName represents "Team Members" and 
     * false otherwise.
     * 
     * @param roleName
     * @return
     * @throws WTException 
     */
    protected static boolean isTeamMembersRole(String roleName) throws WTException {
    	// Matches the key, or the display name in the default locale only; the display name in any
    	// other locale does not match.
    	return (getTeamMembersName().equals(roleName) || roleName.equals("teamMembers") );
    }
    
    /**
     * Not every container is eligible to be associated with a RolePrincipal.
     * Contexts other than the exchange or an organization container are
     * replaced by their parent.
     * 
     * @param ref
     * @return
     */
    private static WTContainerRef findValidContextForRolePrincipal(WTContainerRef ref) {
    	WTContainerRef result = ref;
    	// Exchange and org-container refs are kept. Any other context is replaced by its parent,
    	// one level only, and the parent is not checked again.
    	if (!WTContainerHelper.isExchangeRef(ref) && !ref.getReferencedClass().isAssignableFrom(OrgContainer.class)) {
    		result = ref.getParentRef();
    	}
    	return result;
    }
    
    /**
     * Returns the display name for the special role "teamMembers," which is not
     * an automatic member of the UserRole enumerated type. 
     * 
     * @return
     */
    private static String getTeamMembersName() {
        // getBundle without a locale uses the JVM default locale, not the session locale.
        ResourceBundle rb = ResourceBundle.getBundle(wt.inf.team.teamResource.class.getName());
    	return rb.getString("teamMembers");
    }
    
    /**
     * Returns the display name for the special role "teamMembers," which is not
     * an automatic member of the UserRole enumerated type. 
     * 
     * @return	the display name for the "teamMembers" role principal
     */
    protected static String getTeamMembersName(Locale locale) {
        ResourceBundle rb = ResourceBundle.getBundle(wt.inf.team.teamResource.class.getName(),locale);
    	return rb.getString("teamMembers");
    }

    /**
     * Creates a role for the <code>roleName</code> provided.
     * 
     * @param ref
     * @param roleName
     * @param isTeamMembers
     * @return
     * @throws WTException
     */
    private static Role createRoleForName(WTContainerRef ref, String roleName, boolean isTeamMembers) throws WTException {
    		String roleNameForCreate = roleName;
    		if(isTeamMembers){
    			// teamMembers is stored under its key, not its localised display name, so
    			// getRoleForName finds it by either name.
    			roleNameForCreate = "teamMembers";
    		}
            // Add the role...
    		WTContainer oc = ref.getReferencedContainer();
            DynamicEnumerationHelper.add(oc, ROLE_CLASSNAME, roleNameForCreate);
    	
    	// Retrieve it and return
    	return getRoleForName(roleNameForCreate, ref);
    }
    
    private static AdminDomainRef getDomainForContextRoleGroup(WTContainerRef ref) throws WTException {
    	
    	AdminDomainRef domainRef = null;
    	
    	// The exchange uses the unaffiliated domain. Any other ref must point to an OrgContainer,
    	// whose organization's domain is used; otherwise the cast fails.
    	if (WTContainerHelper.isExchangeRef(ref)) {
            domainRef = AdminDomainRef.newAdminDomainRef(AdministrativeDomainHelper.manager.getDomain(AdministrativeDomainHelper.UNAFFILIATED_DOMAIN, ref));
    	}
    	else {
    		OrgContainer oc = (OrgContainer) ref.getContainer();
            domainRef = DomainAdministeredHelper.getAdminDomainRef(oc.getOrganization());
    	}
    	
    	return domainRef;
    }
    
    private static QuerySpec findQuerySpecForRolePrincipal(Role role, AdminDomainRef domainRef) throws WTException {
    	
		// Get the OID of the domain ref
		ObjectIdentifier odid = (ObjectIdentifier) domainRef.getKey();
		long oid = odid.getId();
		
    	QuerySpec qs = new QuerySpec(WTRolePrincipal.class);
    	qs.appendWhere(new SearchCondition(WTRolePrincipal.class, "role",
                "=", role));    
        // Secondly, query for the same domain object as the container.
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(WTRolePrincipal.class,
                "domainRef.key.id",
                "=", oid));
    	return qs;
    }
    
    private static WTRolePrincipal createRolePrincipal(String name, Role role, AdminDomainRef domainRef) throws WTException {
    	
        // A setter veto is rethrown as WTException. The saved instance that is returned is the one
        // callers must use.
        WTRolePrincipal principal = WTRolePrincipal.newWTRolePrincipal();
        try {
        	principal.setName(name);
            principal.setRole(role);
            DomainAdministeredHelper.setAdminDomain(principal,domainRef); 
            
            
        }
        catch (WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
        }
        return (WTRolePrincipal) PersistenceHelper.manager.save(principal);
    	
    }
    
    
    /**
     * Adds Context Team roles to the HashMap
     * <p>
     * Note that <code>Organizable</code> containers have a separate notion
     * of standard and custom roles -- Standard roles are defined in the 
     * Windchill type hierarchy, while custom roles are tracked through the
     * dynamic enumeration infrastructure.
     * 
     * @param oc
     * @param hashMap
     * @param labelPrefix
	 * @param rendLocale	the locale to render the role principals (to build up UI-friendly display names)
     * @throws WTException
     */
    private static void addContextTeamRoles(WTContainer oc, HashMap hashMap, String labelPrefix, Locale rendLocale) throws WTException {

    	if (oc instanceof OrgContainer) {
    		addOrgContainerRoles(oc, hashMap, labelPrefix, rendLocale);
    	}
    	else if (oc instanceof ContainerTeamManaged) {
    		addContainerTeamRoles(oc, hashMap, labelPrefix, rendLocale);
    	}

    	// Falls back to every role in Role.getRoleSet only when the container contributed none;
    	// the map is empty on entry from getRolePrincipalsForContext.
    	if(hashMap.isEmpty()) {
    		addAllRolesFromRB(hashMap, labelPrefix, rendLocale);
    	}
    	
    	// Add GUEST unless the hide guests preference is set
    	if(!hideGuestGroup(WTContainerRef.newWTContainerRef(oc))) {
    		// GUEST is added only if its display name is not already a key.
    		Role role = Role.toRole("GUEST");
    		String key = labelPrefix + role.getDisplay(rendLocale);
    		if (!hashMap.containsKey(key)) {
    			hashMap.put(key, "GUEST");
    		}
    	}
    	// teamMembers is always put, replacing any role already stored under that display name.
    	hashMap.put(labelPrefix + getTeamMembersName(rendLocale), "teamMembers");
    }
    
    /**
     * Indicates whether the GUEST role should be hidden from the UI.
     * <p>
     * It is hidden if the preference value for this container and preference key is true.
     * 
     * @param ref
     * @return
     * @throws WTException
     */
    private static boolean hideGuestGroup(WTContainerRef ref) throws WTException {
        // The session principal must be a WTUser and the preference value a Boolean, or the casts
        // fail.
        return ((Boolean) PreferenceHelper.service.getValue(ref, PREF_KEY + "/" + GUEST_PREF_KEY, "WINDCHILL", (WTUser) SessionHelper.getPrincipal())).booleanValue();        
    }
    
    private static void addAllRolesFromRB(HashMap hashMap, String labelPrefix,Locale locale) {
    	Role[] roles = Role.getRoleSet();
    	for (int i=0; i < roles.length; i++) {
    		Role role = roles[i];
    		
    		String key1 = labelPrefix +role.getDisplay(locale);
    		String key2 = role.toString();
    		if (!hashMap.containsKey(key1)) {
    			//add unless this display name exists already
    			//two different roles symbolizing the same display name will be ignored
    			hashMap.put(key1, key2);
    		}
    		
    	}
    	
    }
    
    private static void addContainerTeamRoles(WTContainer oc, HashMap hashMap, String labelPrefix, Locale locale) throws WTException {
        // Each role group's name is its role key; names missing from the dynamic enumeration still
        // yield a Role through toRole.
        Enumeration results = ContainerTeamHelper.service.findContainerTeamGroups((ContainerTeamManaged)oc, "roleGroups");
        while (results.hasMoreElements()) {
            WTGroup group = (WTGroup) results.nextElement();
            String name = group.getName();
            // The group name is the role principal
            
            // Add the role to the hashtable.
            Role role = (Role) DynamicEnumerationHelper.getEnumeratedType(oc,
                                                                    ROLE_CLASSNAME,
                                                                    name);
            
            if(role == null) {
            	// if role is null then create the Role from the roleName
            	role = Role.toRole(name);
            }
            String key1 = labelPrefix +role.getDisplay(locale);
            String key2 = role.toString();
            if (!hashMap.containsKey(key1)) {
            	//add unless this display name exists already
            	//two different roles symbolizing the same display name will be ignored
            	hashMap.put(key1, key2);
            }
        }
    }
    
    private static void addOrgContainerRoles(WTContainer oc, HashMap hashMap, String labelPrefix, Locale locale) throws WTException {
    	// First, get the list of custom role enumerations, if any
    	Enumeration e = DynamicEnumerationHelper.getDynamicValueSet(oc, ROLE_CLASSNAME,true);
    	// Custom roles go in first, then shared team roles, so a custom role keeps a display name
    	// the shared teams also use.
    	while (e.hasMoreElements()) {
    		String name = (String) e.nextElement();
    		Role role = (Role) DynamicEnumerationHelper.getEnumeratedType(oc,
					ROLE_CLASSNAME,
					name);
		    	if(role == null) {
		    		// if role is null then create the Role from the roleName
		    		role = Role.toRole(name);
		    	}
			 String key1 = labelPrefix +role.getDisplay(locale);
		     String key2 = role.toString();
			 if(!hashMap.containsKey(key1)) {
            	//add unless this display name exists already
            	//two different roles symbolizing the same display name will be ignored
				 hashMap.put(key1,key2);
			 }
    	}
    	
    	// Next, add the roles of the shared teams
        Enumeration stores = ContainerTeamHelper.service.findSharedTeams((OrgContainer)oc,false,null);
        while(stores.hasMoreElements()){
            // The first entry of each array is the shared team; other entries are not read.
            Object[] storePair = (Object[])stores.nextElement();
            ContainerTeam store = (ContainerTeam)storePair[0];
            Vector roles = store.getRoles();
            for(int i = 0; i < roles.size(); i++){
            	Role role = (Role)roles.get(i);
            	String key1 = labelPrefix +role.getDisplay(locale);
            	String key2 = role.toString();
            	if(!hashMap.containsKey(key1)){
                	//add unless this display name exists already
                	//two different roles symbolizing the same display name will be ignored
            		
                	hashMap.put(key1,key2);
            	}
            }
        }
    }
    
    private static void addOrganizationRoles(WTContainer oc, HashMap hashMap, String labelPrefix, Locale locale) throws WTException {
    	  // Lastly, add the organization and its divisions and departments,
		  // which can be granted roles
		  if(ContainerTeamHelper.useOrgGroups()) {
			  // Team-managed containers list their own organization groups, keyed by group display
			  // name; other containers list every enabled organization.
			  if(oc instanceof ContainerTeamManaged) {
				  Enumeration results = ContainerTeamHelper.service.findContainerTeamGroups((ContainerTeamManaged)oc,"orgs");
				  while (results.hasMoreElements()) {
					  WTGroup group = (WTGroup) results.nextElement();
					  String key1 = labelPrefix +ContainerTeamHelper.getDisplayName(group, locale);
					  String key2 = group.getName();
					  if(!hashMap.containsKey(key1)) {
			        	//add unless this display name exists already
			        	//two different roles symbolizing the same display name will be ignored
						  hashMap.put(key1, key2);
					  } 
				  }
			  } 
			  else {
		    		// Now add the enabled organizations that can be granted roles
		    		QuerySpec qs = new QuerySpec();
		    		// Selects only name and id, not whole objects; each row is an Object[] in
		    		// select order, with the id returned as BigDecimal.
		    		int opos = qs.appendClassList(WTOrganization.class, false);
		    		qs.appendSelectAttribute("name", opos, false);
		    		qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", opos, false);
		    		qs.appendWhere(new SearchCondition(WTOrganization.class, "disabled","FALSE"), new int[] {opos});
		    		QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
		    			while (qr.hasMoreElements()) {
		    				Object[] elements = (Object[])qr.nextElement();
		    				String name = (String) elements[0];
		    				long orgId = ((BigDecimal) elements[1]).longValue();
		    				String key1 = labelPrefix +name;
		    				// Same "<id>_ORG" form that stripPrefixOffRoleName produces, so a
		    				// chosen label maps back to this role.
		    				String key2 = orgId + ORG_GROUP_SUFFIX;

		    					  if(!hashMap.containsKey(key1)) {
		    			        		//add unless this display name exists already
		    			        	    //two different roles symbolizing the same display name will be ignored
		    							  hashMap.put(key1,key2);
		    						  } 
		    				}
			  }
		  }
    }

	
	/**
	 * @return container team role principal access cache
	 */
	private static WTRolePrincipalCache getRolePrincipalCache() {
		// Built lazily on first use.
		if (rolePrincipalCache==null) {
			createRolePrincipalCache();
		}
		
		return rolePrincipalCache;
	}
	

	/**
	 * Creates cache
	 */
	private static synchronized void createRolePrincipalCache() {
		// Rechecked under the class lock so that concurrent first calls build only one cache. A
		// RemoteException becomes an unchecked MethodServerException.
		if (rolePrincipalCache==null) {
			try {
				rolePrincipalCache = new WTRolePrincipalCache();
			} catch (RemoteException e) {
				throw new MethodServerException ("Unable to create WTRolePrincpalCache", e);
			}
		}
	}

}
