/*
 * Wraps one shared WTPrincipalCache that is created in the static initializer. That initializer
 * also reads two switches from local properties into the static flags CACHE_PRINCIPALS and
 * CACHE_INTERNAL_GROUPS. The cache, replace and get methods check those flags before touching the
 * cache, and each get method returns null when caching is off. Methods taking an Object key pass
 * it, by its runtime type, to the matching typed overload on the cache. The reset and remove
 * methods act whatever the flags say.
 */
package wt.org;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.log4j.LogR;
import wt.util.WTException;
import wt.util.WTProperties;

public class PrincipalCacheUtil {

    protected static final String CLASSNAME = PrincipalCacheUtil.class.getName();
    /**
     * Used only to name cacheLogger with a ".cache" suffix, so the reset and remove debug traces
     * can be enabled apart from the class logger.
     */
    protected static final String CACHE_CLASSNAME = WTPrincipalCache.class.getName();
    
    private final static org.apache.log4j.Logger logger = LogR.getLogger(CLASSNAME);
    private final static org.apache.log4j.Logger cacheLogger = 
						LogR.getLogger(CACHE_CLASSNAME + ".cache");
	
    /**
     * Assigned once in the static block and returned as-is by getPrincipalCache; every other
     * method dereferences it without a null check, relying on the initializer having succeeded.
     */
    private static WTPrincipalCache principalCache = null;

    static {
        try {
            principalCache = new WTPrincipalCache();
  
			WTProperties properties = WTProperties.getLocalProperties();

            // Both properties default to true when absent from the local properties.
            WTPrincipalCache.CACHE_INTERNAL_GROUPS = 
							properties.getProperty("wt.org.cache.WTPrincipalCache.cacheInternalGroups", true);

            WTPrincipalCache.CACHE_PRINCIPALS = 
							properties.getProperty("wt.org.cache.WTPrincipalCache.cachePrincipals", true);
	
			// Turning principal caching off also forces internal-group caching off. For example,
			// cachePrincipals=false with cacheInternalGroups=true leaves both flags false, so
			// every flag-guarded put and get is skipped.
			if (!WTPrincipalCache.CACHE_PRINCIPALS) {
				WTPrincipalCache.CACHE_INTERNAL_GROUPS = false;
			}
        } catch (Throwable e) {
            logger.error("", e);
            throw new ExceptionInInitializerError(e);
        }
    }
	
	public static WTPrincipalCache getPrincipalCache() {
		return principalCache;
	}
	
	protected static void reset() throws RemoteException {
		// The synthetic Exception is passed only so the debug record carries the caller's stack
		// trace, showing who triggered a full reset.
		if (cacheLogger.isDebugEnabled())
			cacheLogger.debug("PrincipalCacheUtil.reset(): Resetting Principal Cache",
							  new Exception("Stack Trace"));
 		
        principalCache.reset();
	}

    /**
     * The (Map) null casts select the Map-taking overloads of putGroupMembers and
     * putImmediateGroupMembers. resetGroupMembership passes (Set) null to the Set-taking overloads
     * instead.
     */
    protected static void resetGroupAndImmediateGroupMembership(ObjectIdentifier oid) {
        principalCache.putGroupMembers(oid, (Map) null);
        principalCache.putImmediateGroupMembers(oid, (Map) null);
    }


 	protected static void resetGroupAndImmediateGroupMembership(WTGroup group) {
        principalCache.putGroupMembers(group, (Map) null);
        principalCache.putImmediateGroupMembers(group, (Map) null);
    }

    /**
     * Unlike the WTPrincipal overload below, the ObjectIdentifier form of
     * putParentsAndImmediateParentGroups takes an extra leading argument, passed here as null.
     */
    protected static void resetParentAndImmediateParentGroupMap(ObjectIdentifier oid) {
        principalCache.putParentsAndImmediateParentGroups(oid, null, (Map) null, (Map) null);
    }

 	protected static void resetParentAndImmediateParentGroupMap(WTPrincipal principal) {
        principalCache.putParentsAndImmediateParentGroups(principal, (Map) null, (Map) null);
    }

	/**
	 * A null key is logged as a full cache reset when debugging is on; the key, null or not, is
	 * always passed to remove.
	 */
	public static void removePrincipal(Object key) {
		if (key == null && cacheLogger.isDebugEnabled())
			cacheLogger.debug("PrincipalCacheUtil.removePrincipal(key): Resetting Principal Cache",
							  new Exception("Stack Trace"));
 		
		principalCache.remove(key);
	}
		
	/**
	 * A null principal takes the same remove(null) path as removePrincipal(Object) with a null
	 * key. Any other principal goes to the cache's principal-specific removal.
	 */
	protected static void removePrincipal(WTPrincipal principal)
							throws WTException {
		if (principal == null) {
			if (cacheLogger.isDebugEnabled())
				cacheLogger.debug("PrincipalCacheUtil.removePrincipal(principal): Resetting Principal Cache",
								  new Exception("Stack Trace"));
	 		
			principalCache.remove(null);
		} else {
			principalCache.removePrincipal(principal);			
		}
	}
		
    /**
     * Keys other than DirectoryKey or ObjectIdentifier, null included, are ignored without error.
     */
    protected static void resetGroupMembership(Object principal) {
		if (principal instanceof DirectoryKey)
        	principalCache.putGroupMembers((DirectoryKey) principal, (Set)null);
		else if (principal instanceof ObjectIdentifier)
        	principalCache.putGroupMembers((ObjectIdentifier) principal, (Set)null);
	}

    protected static void resetImmediateGroupMembership(Object principal) {
		if (principal instanceof DirectoryKey)
    		principalCache.putImmediateGroupMembers((DirectoryKey) principal, (Set)null);
		else if (principal instanceof ObjectIdentifier)
    		principalCache.putImmediateGroupMembers((ObjectIdentifier) principal, (Set)null);
    }

    /**
     * No caching flag is checked here, so members are stored even when both flags are false; the
     * get methods will still return null in that case.
     */
    protected static void cacheGroupMembers(Object principal, Set groupMembers) {
		if (principal instanceof DirectoryKey)
	       	principalCache.putGroupMembers((DirectoryKey) principal, groupMembers);
		else if (principal instanceof ObjectIdentifier)
	       	principalCache.putGroupMembers((ObjectIdentifier) principal, groupMembers);
	}

    protected static void cacheImmediateGroupMembers(Object principal, Set groupMembers) {
		if (principal instanceof DirectoryKey)
        	principalCache.putImmediateGroupMembers((DirectoryKey) principal, groupMembers);
		else if (principal instanceof ObjectIdentifier)
        	principalCache.putImmediateGroupMembers((ObjectIdentifier) principal, groupMembers);
	}
    
	/**
	 * Stores when the principal is LDAP-stored and principal caching is on, or whenever
	 * internal-group caching is on. With flags true/true every principal is stored; with
	 * true/false only LDAP-stored ones are. The static block rules out false/true.
	 */
	protected static void cachePrincipalAndAllParentGroups(WTPrincipal principal, 
														   Map parentGroups, 
														   Map immediateParentGroups)
							throws WTException {

		if ((OrganizationServicesHelper.ldapManager.isStoredInLDAP(principal) && 
				 WTPrincipalCache.CACHE_PRINCIPALS) || WTPrincipalCache.CACHE_INTERNAL_GROUPS)
       		principalCache.putPrincipalAndAllParentGroups(principal, parentGroups,
														  immediateParentGroups);
	}

    /**
     * Uses the same store condition as cachePrincipalAndAllParentGroups, but does not declare
     * WTException.
     */
    protected static void cacheParentAndImmediateParentGroupMap(WTPrincipal principal, 
																Map parentGroups, 
																Map immediateParentGroups) {
		if ((OrganizationServicesHelper.ldapManager.isStoredInLDAP(principal) && 
				 WTPrincipalCache.CACHE_PRINCIPALS) || WTPrincipalCache.CACHE_INTERNAL_GROUPS)
	    	principalCache.putParentsAndImmediateParentGroups(principal,
															  parentGroups, immediateParentGroups);
	}

    protected static void cachePrincipal(ObjectIdentifier oid, WTPrincipal principal)
							throws WTException {
    	 
		if ((OrganizationServicesHelper.ldapManager.isStoredInLDAP(principal) && 
				 WTPrincipalCache.CACHE_PRINCIPALS) || WTPrincipalCache.CACHE_INTERNAL_GROUPS)
        	principalCache.putPrincipal(oid, principal);
	}

    /**
     * The key-mapping puts (directory key, auth name key, alias, organization) depend only on
     * CACHE_PRINCIPALS, with no LDAP check.
     */
    protected static void cacheDirectoryKey(DirectoryKey oid, ObjectIdentifier pid)
							throws WTException {
    	 
		if (WTPrincipalCache.CACHE_PRINCIPALS)
        	principalCache.putDirectoryKey(oid, pid);
	}

    protected static void cacheAuthNameKey(AuthNameKey oid, ObjectIdentifier pid)
						    throws WTException {
    	 
		if (WTPrincipalCache.CACHE_PRINCIPALS)
        	principalCache.putAuthNameKey(oid, pid);
	}

    protected static void cacheAuthNameAliases(String authName, String userId)
						    throws WTException {
    	 
		if (WTPrincipalCache.CACHE_PRINCIPALS)
        	principalCache.putAuthNameAlias(authName, userId);
	}
    
	protected static void cacheUsersOrganization(WTPrincipal user, WTOrganization org) {
	    	 
		if (WTPrincipalCache.CACHE_PRINCIPALS)
        	principalCache.putOrganization(user, org);
	}
    
	/**
	 * Uses the same LDAP-or-internal-groups condition as the cache methods, so a principal that
	 * would not have been stored is not replaced either.
	 */
	protected static void replacePrincipal(WTPrincipal principal) {
		if ((OrganizationServicesHelper.ldapManager.isStoredInLDAP(principal) && 
				 WTPrincipalCache.CACHE_PRINCIPALS) || WTPrincipalCache.CACHE_INTERNAL_GROUPS)
       		principalCache.replacePrincipal(principal);
	}
    
	/**
	 * Returns null when both flags are off, when the key is null, or when the key is not one of
	 * the four handled types.
	 */
	protected static WTPrincipal getPrincipal(Object key) {

		WTPrincipal principal = null;

		if (WTPrincipalCache.CACHE_PRINCIPALS || WTPrincipalCache.CACHE_INTERNAL_GROUPS) {
        	if (key instanceof AuthNameKey)
            	principal = (WTPrincipal) principalCache.getPrincipal((AuthNameKey) key);
         	else if (key instanceof DirectoryKey)
            	principal = (WTPrincipal) principalCache.getPrincipal((DirectoryKey) key);
         	else if (key instanceof ObjectIdentifier)
            	principal = (WTPrincipal) principalCache.getPrincipal((ObjectIdentifier) key);
         	else if (key instanceof WTPrincipal)
            	principal = (WTPrincipal) principalCache.getPrincipal((WTPrincipal) key);
		}

		return principal;
	}

	/**
	 * Checks only CACHE_PRINCIPALS, since auth-name lookups map names to users rather than groups.
	 */
	protected static WTUser getAuthUser(String authName) {
		 if (WTPrincipalCache.CACHE_PRINCIPALS)
	         return (WTUser) principalCache.getAuthUser(authName);
		 else
			 return null;
	}

	protected static WTOrganization getOrganization(WTPrincipal principal)
								throws WTException {
		 if (WTPrincipalCache.CACHE_PRINCIPALS)
	         return principalCache.getOrganization(principal);
		 else
			 return null;
	}

    /**
     * Accepts a DirectoryKey, ObjectIdentifier or WTPrincipal key; any other key, or disabled
     * caching, yields null.
     */
    protected static Map getParentGroups(Object key) throws WTException {

		Map parentGroups = null;

		if (WTPrincipalCache.CACHE_PRINCIPALS || WTPrincipalCache.CACHE_INTERNAL_GROUPS) {
	         if (key instanceof DirectoryKey) {
	            parentGroups = (Map) principalCache.getParentGroups((DirectoryKey) key);
	         }
	         else if (key instanceof ObjectIdentifier) {
	            parentGroups = (Map) principalCache.getParentGroups((ObjectIdentifier) key);
	         }
	         else if (key instanceof WTPrincipal) {
	            parentGroups = (Map) principalCache.getParentGroups((WTPrincipal) key);
	         }
		}

		return parentGroups;
	}
	
    /**
     * Takes the same key types and flag check as getParentGroups, but reads the immediate-parent
     * entries.
     */
    protected static Map getImmediateParentGroups(Object key) throws WTException {

		Map parentGroups = null;

		if (WTPrincipalCache.CACHE_PRINCIPALS || WTPrincipalCache.CACHE_INTERNAL_GROUPS) {
	         if (key instanceof DirectoryKey) {
	            parentGroups = (Map) principalCache.getImmediateParentGroups((DirectoryKey) key);
	         }
	         else if (key instanceof ObjectIdentifier) {
	            parentGroups = (Map) principalCache.getImmediateParentGroups((ObjectIdentifier) key);
	         }
	         else if (key instanceof WTPrincipal) {
	            parentGroups = (Map) principalCache.getImmediateParentGroups((WTPrincipal) key);
	         }
		}

		return parentGroups;
	}
	
    /**
     * A WTGroup key is accepted here, which getImmediateGroupMembers does not support.
     */
    protected static Map getGroupMembers(Object key) throws WTException {

		Map members = null;

		if (WTPrincipalCache.CACHE_PRINCIPALS || WTPrincipalCache.CACHE_INTERNAL_GROUPS) {
	         if (key instanceof DirectoryKey) {
	            members = (Map) principalCache.getGroupMembers((DirectoryKey) key);
	         }
	         else if (key instanceof ObjectIdentifier) {
	            members = (Map) principalCache.getGroupMembers((ObjectIdentifier) key);
	         }
	         else if (key instanceof WTGroup) {
	            members = (Map) principalCache.getGroupMembers((WTGroup) key);
	         }
		}

		return members;
	}

	/**
	 * Only DirectoryKey and ObjectIdentifier keys are handled, so a WTGroup key returns null here
	 * even if its members are cached.
	 */
	protected static Map getImmediateGroupMembers(Object key) throws WTException {

		Map members = null;

		if (WTPrincipalCache.CACHE_PRINCIPALS || WTPrincipalCache.CACHE_INTERNAL_GROUPS) {
	         if (key instanceof DirectoryKey) {
	            members = (Map) principalCache.getImmediateGroupMembers((DirectoryKey) key);
	         }
	         else if (key instanceof ObjectIdentifier) {
	            members = (Map) principalCache.getImmediateGroupMembers((ObjectIdentifier) key);
	         }
		}

		return members;
	}
}
