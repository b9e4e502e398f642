/*
 * Declares the contract for directory (LDAP) operations on principals: lookups by service,
 * distinguished name or filter, counting and paged queries, creating, deleting, updating and
 * renaming entries, group membership edits, and two notification hooks. Most operations take a
 * service name as their first argument, and nearly all declare WTException for failures. Only
 * signatures are given here, so callers depend on whichever implementation is supplied.
 */
package wt.org;

import java.util.HashSet;
import java.util.Iterator;

import wt.fc.collections.WTHashSet;
import wt.util.WTException;

public interface LdapServicesManager {

    public boolean isStoredInLDAP(WTPrincipal principal);

    public String getLdapObjectClass(String service, Class classToCheck) throws WTException;

    public String[] getAllServices() throws WTException;

    /**
     * The credential and adapter details are passed as one String array, so the meaning of each
     * position is set by the implementation.
     */
    public DirectoryContextProvider
    getDirectoryContextProvider(String[] adapterAndCredInfo) throws WTException;
    
    public String getServiceForDn(String distinguished_name) throws WTException ;

    public String[] queryParentsFromLdap(String service, String organizationalNameToSearchFor) throws WTException;

    public HashSet queryGroupMembersFromLDAP(WTGroup groupToSearchFor) throws WTException;

    /**
     * Returns a two-dimensional String array, so each subordinate found can carry more than one
     * value.
     */
    public String[][] 
    queryOrganizationSubordinatesFromLdap(String service, String organizationalNameToSearchFor,
                                          String objectClass, String objectType) throws WTException;
    
    public String[] queryNodesFromLdap(String orgDnForSearch,  DirectoryContextProvider contextProvider)    throws WTException;

    public String queryUserByRdnAndCheckIfUserNamesMatch(String service, String rdnToSearchFor, WTUser userNameToSearchFor) throws WTException;
    
    public String[] queryPrincipalsFromLdap(String service, String filter, String targetClass) throws WTException;
        
    public String[] queryPrincipalsFromLdap(String service, String baseDN, String targetClass, String objectType) throws WTException;
        
    /**
     * Unlike the two overloads above, this one takes the attribute names to fetch and a page size,
     * and hands back an Iterator that yields arrays of principals.
     */
    public Iterator<WTPrincipal[]> queryPrincipalsFromLdap(String service, String baseDN, String targetClass, String objectType, String[] attrsToFetch, int pageSize)  throws WTException;
    
    public long getPrincipalCount(String serviceName, String baseDN,  String targetClass, String objectType) throws WTException;

    public WTPrincipal queryPrincipalFromLdap(String service, String displayName, String[] args) throws WTException;
        
    public WTPrincipal 
    createPrincipalInLdap(DirectoryInfrastructureNode node,
                                 WTPrincipal wtp) throws WTException;

    public void deletePrincipalFromLdap(String service, String targetClass) throws WTException;

    public void deletePrincipalFromLdap(String service, String baseDN, WTPrincipal wtp) throws WTException;

    public void updatePrincipalFromLdap(String service,  String key, String value,
                                        String[] mappedNames) throws WTException;

    public void addMembersToLdap(String service, String dn,WTGroup groupToUpdate,
                                 final WTHashSet membersToIncludeInGroup)        throws WTException ;

    public void removeMembersFromLdap(String service, String dn, WTGroup groupToUpdate,
                                      WTHashSet membersToRemoveFromGroup)             throws WTException ;

    public void renamePrincipalFromLdap(String service, final String targetClass,
                                        final String newDisplayName) throws WTException;

    /**
     * Neither notification hook declares WTException, so an implementation cannot report a checked
     * failure back to the caller.
     */
    void notifyPrincipalDisabledTask(WTPrincipal principal);

    void notifyPrincipalRepairTask(final WTPrincipal newPrincipal,
                                          final String distinguished_name);
}
