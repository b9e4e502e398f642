/*
 * Declares a service contract for directory principals: looking up, creating, enabling, disabling,
 * renaming, moving and deleting users, groups and organizations, managing group membership,
 * resolving directory service names, and handling directory nodes, subtrees, role principals,
 * electronic identification and user photos. Most lookups and searches take a
 * DirectoryContextProvider to scope where they look, and the newDirectoryContextProvider overloads
 * build one from a node, a subtree, a parent provider plus names, or container and name arrays.
 * The overloads that name a directory service by a bare string for principals, references, users
 * or groups are deprecated, and each has a provider-based counterpart that is not. Every method
 * except removeNodeFromCache and isOrganizationDisplayEnabled declares WTException.
 */
package wt.org;

import java.beans.PropertyVetoException;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import wt.access.AccessPermission;
import wt.content.ApplicationData;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.inf.container.WTContainerRef;
import wt.method.RemoteInterface;
import wt.project.Role;
import wt.query.QueryException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Carries the platform's RemoteInterface annotation from wt.method, so any change to a signature
 * here affects every implementer and caller of this contract.
 */
@RemoteInterface
public interface OrganizationServicesManager {

  /**
   * Deprecated name-only lookup; the undeprecated forms identify a principal by ObjectIdentifier,
   * by distinguished name, or by name together with a DirectoryContextProvider.
   */
  @Deprecated
  WTPrincipal getPrincipal(String principalName) throws WTException;

  WTPrincipal getPrincipal(ObjectIdentifier id) throws WTException;

  /**
   * Bulk form of the identifier lookup; the returned List is raw, so callers must cast its
   * elements to use them as principals.
   */
  List getPrincipals(List<ObjectIdentifier> ids) throws WTException;

  @Deprecated
  WTPrincipal getPrincipal(String principalName, String directoryServiceName) throws WTException;

  /**
   * Returns an Enumeration for a name and provider, while the overload that also takes a Class
   * returns a single WTPrincipal.
   */
  Enumeration getPrincipal(String principalName, DirectoryContextProvider provider) throws WTException;

  WTPrincipal getPrincipal(String principalName, Class theClass, DirectoryContextProvider provider) throws WTException;

  /**
   * Distinguished-name lookup; later overloads add a directory service name, and then a refresh
   * flag.
   */
  WTPrincipal getPrincipalByDN(String name) throws WTException;

  @Deprecated
  WTPrincipalReference getPrincipalReference(String name) throws WTException;

  @Deprecated
  WTPrincipalReference getPrincipalReference(String name, String dirServName) throws WTException;

  /**
   * Reference counterparts of the provider-based getPrincipal pair: the name-and-provider form
   * yields an Enumeration, and the class-qualified form yields one WTPrincipalReference.
   */
  Enumeration getPrincipalReference(String name, DirectoryContextProvider provider) throws WTException;

  WTPrincipalReference getPrincipalReference(String name, Class theClass, DirectoryContextProvider provider) throws WTException;

  /**
   * inflate is overloaded on WTPrincipal and WTPrincipalReference; inflateList takes a typed List
   * of principals but returns a raw List.
   */
  WTPrincipal inflate(WTPrincipal wtPrincipal) throws WTException;

  List inflateList(List<WTPrincipal> wtPrincipaLList) throws WTException;

  WTPrincipal inflate(WTPrincipalReference wtPrincipalReference) throws WTException;

  /**
   * Takes an untyped WTCollection and returns a HashSet, so the result cannot hold two principals
   * that are equal by equals.
   */
  HashSet<WTPrincipal> inflatedMembers(WTCollection members) throws WTException;

  Enumeration queryPrincipals(Class theClass, String qstring, DirectoryContextProvider provider) throws WTException;

  /**
   * Takes an array of providers where the overload above takes one; both return an untyped
   * Enumeration.
   */
  Enumeration queryPrincipals(Class theClass, String qstring, DirectoryContextProvider providerArr[]) throws WTException;

  long getRegisteredUserCount() throws WTException;

  WTPrincipal createPrincipal(WTPrincipal principal) throws WTException;

  /**
   * Disabling and enabling each come in two forms: one takes and returns a single WTPrincipal, the
   * other takes and returns a WTCollection.
   */
  WTCollection disablePrincipals(WTCollection wtprincipals) throws WTException;

  WTPrincipal disablePrincipal(WTPrincipal wtprincipal) throws WTException;

  WTPrincipal enablePrincipal(WTPrincipal wtprincipal) throws WTException;

  WTCollection enablePrincipals(WTCollection wtprincipals) throws WTException;

  /**
   * Has the same parameter and return types as the deprecated savePrincipal below.
   */
  WTPrincipal updatePrincipal(WTPrincipal wtprincipal) throws WTException;

  @Deprecated
  WTPrincipal savePrincipal(WTPrincipal wtprincipal) throws WTException;

  Enumeration filterPrincipals(Enumeration principals, AccessPermission accessPermission) throws WTException;

  /**
   * These rename and move take a WTPrincipal; the same-named overloads in the node section take a
   * DirectoryInfrastructureNode instead.
   */
  WTPrincipal rename(WTPrincipal principalInfoIn, String newName) throws WTException;

  WTPrincipal move(WTPrincipal pi, DirectoryContextProvider dcp) throws WTException;

  WTUser getAuthenticatedUser(String name) throws WTException;

  @Deprecated
  WTUser getUser(String name) throws WTException;

  @Deprecated
  WTUser getUser(String name, String dirServName) throws WTException;

  WTUser getUser(String name, DirectoryContextProvider provider) throws WTException;

  /**
   * Same arguments as getUser with a provider, but returns an Enumeration instead of one WTUser.
   */
  Enumeration getUsers(String userName, DirectoryContextProvider provider) throws WTException;

  @Deprecated
  Enumeration findUser(String name, String dirServName) throws WTException;

  @Deprecated
  Enumeration findLikeUser(String namePattern, String dirServName) throws WTException;

  /** The enabled users whose attribute (such as "name" or "fullName") matches the pattern. */
  Enumeration findLikeUsers(String attribute, String pattern, DirectoryContextProvider provider)
      throws WTException;

  /**
   * Takes only a pattern with no provider and returns a single WTUser, unlike the find methods
   * that return an Enumeration.
   */
  WTUser findUserAnyState(String pattern) throws WTException;

  @Deprecated
  Enumeration allUsers() throws WTException;

  /**
   * deleteUsers and deleteGroups take and return a WTCollection; delete is overloaded for a single
   * WTUser and a single WTGroup.
   */
  WTCollection deleteUsers(WTCollection wtnames) throws WTException;

  WTUser delete(WTUser user) throws WTException;

  @Deprecated
  WTGroup getGroup(String name) throws WTException;

  @Deprecated
  WTGroup getGroup(String name, String dirServName) throws WTException;

  WTGroup getGroup(String groupName, DirectoryContextProvider provider) throws WTException;

  /**
   * Same parameters and return type as the provider-based getGroup just above; at the signature
   * level the two differ only in name.
   */
  WTGroup getGroupStrict(String groupName, DirectoryContextProvider provider) throws WTException;

  /**
   * Deprecated form that takes raw search bases as a String array instead of a provider.
   */
  @Deprecated
  Enumeration getGroups(String groupName, String[] searchBases) throws WTException;

  Enumeration getGroups(String groupName, DirectoryContextProvider provider) throws WTException;

  Enumeration findLikeGroups(String namePattern, DirectoryContextProvider provider) throws WTException;

  @Deprecated
  Enumeration allGroups() throws WTException;

  WTCollection deleteGroups(WTCollection groups) throws WTException;

  WTGroup delete(WTGroup groupName) throws WTException;

  /**
   * addMember and removeMember return a boolean and also declare UserNotFoundException; addMembers
   * returns a WTPrincipal array rather than a flag.
   */
  boolean addMember(WTGroup theGroup, WTPrincipal wnp) throws WTException,
      UserNotFoundException;

  WTPrincipal[] addMembers(WTGroup theGroup, WTPrincipal[] wtps) throws WTException;

  boolean removeMember(WTGroup theGroup, WTPrincipal wnp) throws WTException,
      UserNotFoundException;

  /**
   * isMember accepts the group as LicenseGroups, WTGroup, WTPrincipalReference or
   * ObjectIdentifier, and checks each form against a single WTPrincipal.
   */
  boolean isMember(LicenseGroups grp, WTPrincipal wnp) throws WTException;

  boolean isMember(WTGroup theGroup, WTPrincipal wnp) throws WTException;

  boolean isMember(WTPrincipalReference theGroup, WTPrincipal wnp)
      throws WTException;

  boolean isMember(ObjectIdentifier id, WTPrincipal wnp) throws WTException;

  /**
   * members has three overloads: no flags, a deep flag, and, further down, deep plus
   * includeDisabledUsers.
   */
  Enumeration members(WTGroup group) throws WTException;

  Enumeration members(WTGroup group, boolean deep) throws WTException;

  /**
   * Deprecated single-argument form. The overload with a deep flag appears further down, and
   * parentGroupMap beside it returns a raw Map.
   */
  @Deprecated
  Enumeration parentGroups(WTPrincipal principalName) throws WTException;

  Map parentGroupMap(WTPrincipal principalRefer)
      throws WTException;

  WTOrganization getOrganization(WTPrincipal principal) throws WTException;

  WTOrganization getOrganization(String dn, DirectoryContextProvider provider) throws WTException;

  /**
   * The findLikeOrganizations overloads below all take a pattern, a service name and a provider,
   * and add an optional deep flag and an optional includeDisabled flag.
   */
  Enumeration getOrganizations(String dirServName, DirectoryContextProvider provider) throws WTException;

  Enumeration findLikeOrganizations(String namePattern, String dirServName, DirectoryContextProvider provider)
      throws WTException;

  Enumeration findLikeOrganizations(String namePattern, String dirServName, DirectoryContextProvider provider, boolean deep)
      throws WTException;

  Enumeration findLikeOrganizations(String namePattern, String dirServName, DirectoryContextProvider provider, boolean deep, boolean includeDisabled)
      throws WTException;

  /**
   * getSuperior returns one WTOrganization, while getSubordinates returns an Enumeration.
   */
  WTOrganization getSuperior(WTOrganization org) throws WTException;

  Enumeration getSubordinates(WTOrganization org) throws WTException;

  /**
   * These methods translate between service names, distinguished names and DirectoryService
   * objects; getDirectoryServiceNames returns its names as a String array.
   */
  DirectoryService getDirectoryService(String name) throws WTException;

  String[] getDirectoryServiceNames() throws WTException;

  String getDirectoryServiceName(String name) throws WTException;

  String getDirectoryServiceNameByDn(String name) throws WTException;

  String getDirectoryServiceDn(String dirServName) throws WTException;

  String getDirectoryServiceOfDn(String dn) throws WTException;

  String getDefaultDirectoryService() throws WTException;

  String getDnForName(String name, Class theClass, String dirServName) throws WTException;

  AttributeHolder createAttributeHolder() throws WTException;

  Enumeration getUserLanguages() throws WTException;

  ObjectReference setUserElectronicIdentificationEnabled(ObjectReference ref, boolean enableDigSign)
      throws WTPropertyVetoException, WTException;

  /**
   * Both electronic identification getters take the same flag and user and return a raw Hashtable;
   * only this Info variant also declares PropertyVetoException.
   */
  Hashtable getUserElectronicIdentificationInfo(boolean showPrivateKeyAlias, WTUser fL)
      throws PropertyVetoException, QueryException, WTException;

  Hashtable getUserElectronicIdentification(boolean showPrivateKeyAlias, WTUser fl)
      throws QueryException, WTException;

  //This method is called to set the repairNeeded flg on WTPrincipal
  WTPrincipal setRepairNeededToTrue(WTPrincipal wtPrincipal) throws WTException;

  //method to add pending users
  ArrayList createPendingUser(String sellist) throws WTException;

  /**
   * Looks up one user by e-mail address. Note that createReplicatedUser and
   * createDisabledReplicatedUser below take their name and e-mail arguments in different orders.
   */
  WTUser resolveUserByEmail(String emailAddress) throws WTException;

  WTUser createReplicatedUser(String fName, String lName, String email, String ldapID)
      throws WTException;

  WTUser createDisabledReplicatedUser(String fullName, String email, String firstName, String lastName)
      throws WTException;

  /**
   * Takes an array of ids plus an e-mail address and returns a single WTUser.
   */
  WTUser findReplicatedUser(String[] ids, String email)
      throws WTException;

  WTUser findPendingUser(String ufid)
      throws WTException;

  //This method is called to update the ufid and dn of a given principal.
  public WTPrincipal repairPrincipal(String name, String ufid, String dn) throws WTException;

  public boolean validateDn(String dn, String dirsvc) throws WTException;

  /**
   * fixUfid has a second overload that appends a directory service name.
   */
  public WTPrincipal fixUfid(String ufid, WTPrincipal user, String dn) throws WTException;

  public WTPrincipal fixUfid(String ufid, WTPrincipal user, String dn, String dirsvc) throws WTException;

  /**
   * This listOfInvalidPrincipals takes no arguments, while listofInvalidPrincipals near the end,
   * spelled with a lower-case o, takes a class and a search string; both return a raw Vector.
   */
  public Vector listOfInvalidPrincipals() throws WTException;

  /**
   * Checks one principal; validDirectoryEntries near the end takes and returns a WTCollection.
   */
  public boolean validDirectoryEntry(WTPrincipal principal) throws WTException;

  public String getUfid(WTPrincipal principal) throws WTException;

  public String[] translateAttributeNames(String displayNameConfigSpec, String[] attributesToParse,
      String[] attChoices) throws WTException;

  //for node
  void createNode(DirectoryInfrastructureNode directoryinfrastructurenode) throws WTException;

  /**
   * Nodes get create, delete, lookup, pattern search, rename and move. removeNodeFromCache is one
   * of only two methods here that declare no checked exception.
   */
  void deleteNode(DirectoryInfrastructureNode directoryinfrastructurenode) throws WTException;

  DirectoryInfrastructureNode getNode(String name, DirectoryContextProvider provider) throws WTException;

  void removeNodeFromCache(DirectoryInfrastructureNode directoryinfrastructurenode);

  Enumeration findLikeNodes(String pattern, DirectoryContextProvider provider) throws WTException;

  DirectoryInfrastructureNode rename(DirectoryInfrastructureNode node, String newName)
      throws WTException;

  DirectoryInfrastructureNode move(DirectoryInfrastructureNode source, DirectoryContextProvider destination) throws WTException;

  //for subtree
  void createSubtree(DirectorySubtree directorysubtree) throws WTException;

  /**
   * Subtrees have only create and delete here; they are used for scoping through the
   * newDirectoryContextProvider overload that takes a DirectorySubtree.
   */
  void deleteSubtree(DirectorySubtree directorysubtree) throws WTException;

  //to return the DirectoryContextProvider corresponding to a subnode of a node or a subtree/subnode of a subtree
  DirectoryContextProvider newDirectoryContextProvider(DirectoryContextProvider dcp, String[] names)
      throws WTException;

  /**
   * Builds a provider from a containers array and a names array rather than from an existing
   * provider.
   */
  DirectoryContextProvider newDirectoryContextProvider(String containers[], String names[])
      throws WTException;

  DirectoryContextProvider newDirectoryContextProvider(DirectoryInfrastructureNode directoryinfrastructurenode)
      throws WTException;

  DirectoryContextProvider newDirectoryContextProvider(DirectorySubtree directorysubtree)
      throws WTException;

  public String getOrganizationUniqueIdentifier(OrganizationOwned oo) throws WTException;

  /**
   * Undeprecated parentGroups; the deep flag is the only difference from the deprecated
   * one-argument form.
   */
  Enumeration parentGroups(WTPrincipal principal, boolean deep) throws WTException;

  WTPrincipalReference isReferenceAccessible(WTPrincipalReference wtpr) throws WTException;


  /**
   * removeMember and removeMembers each have another overload below that adds a
   * removeFromDirectory flag.
   */
  public boolean removeMembers(WTGroup group, WTPrincipal[] principals) throws WTException, UserNotFoundException;

  void dispatchPasswordChangeEvent(WTPrincipal principal) throws WTException, WTPropertyVetoException;

  /**
   * These searches take an array of providers, while findLikeDisabledUsers below takes only a
   * pattern.
   */
  public Enumeration findLikeActiveAndDisabledUsers(Class principalClass, String name, DirectoryContextProvider[] provider)
      throws WTException;

  public Enumeration findActiveAndDisabledUsersByName(Class<?> theClass, String namePattern, DirectoryContextProvider[] provider)
      throws WTException;

  public Enumeration findLikeDisabledUsers(String namePattern) throws WTException;

  boolean removeMember(WTGroup theGroup, WTPrincipal wnp, boolean removeFromDirectory)
      throws WTException, UserNotFoundException;

  boolean removeMembers(WTGroup theGroup, WTPrincipal[] wtps, boolean removeFromDirectory)
      throws WTException, UserNotFoundException;

  Enumeration members(WTGroup group, boolean deep, boolean includeDisabledUsers)
      throws WTException;

  /**
   * Returns a map keyed by WTGroup, with each value a set of member references rather than
   * inflated principals.
   */
  public Map<WTGroup, Set<WTPrincipalReference>> membersOfInternalGroups(Set<WTGroup> internalGroupsSet)
      throws WTException;

  /**
   * All role principal methods take a WTContainerRef; getRolePrincipal and
   * getRolePrincipalsForContext also take a Locale.
   */
  public WTRolePrincipal getRolePrincipal(String roleName, WTContainerRef container, boolean roleAssignable, Locale locale)
      throws WTException;

  public Role getRoleForName(String roleName, WTContainerRef container) throws WTException;

  public WTPrincipalReference resolveRolePrincipal(WTPrincipalReference reference, WTContainerRef container)
      throws WTException;

  public HashMap getRolePrincipalsForContext(WTContainerRef container, Locale locale, boolean excludeAssignedToGroups)
      throws WTException;
    
    /**
     * Looks up by a numeric long id rather than by name or ObjectIdentifier.
     */
    public WTUser findDisabledUser(long userId) throws WTException;

  WTPrincipal getPrincipalByDN(String dn, String dirSvcName) throws WTException;

  /**
   * Returns a Set of WTRolePrincipal for one group within one container.
   */
  public Set<WTRolePrincipal> findRolePrincipalsRepresentingGroupInContext(WTContainerRef container,
      WTGroup group) throws WTException;

  // method for LDAP user synchronization
  public WTArrayList performUserSynchronizationFromLdapToDatabase(WTArrayList attributes)
      throws WTException;

  /**
   * updateUserPhoto accepts the user either as a WTUser or as a user name, plus a folder name and
   * a File; getUserPhoto returns the content as ApplicationData.
   */
  public void updateUserPhoto(WTUser wtuser, String folderName, File userFile)
      throws WTException;

  public void updateUserPhoto(String userName, String folderName, File userFile)
      throws WTException;

  public ApplicationData getUserPhoto(WTUser wtuser) throws WTException;

  public void deleteUserPhoto(WTUser wtuser) throws WTException;

  WTPrincipal getPrincipalByDN(String dn, String dirSvcName, boolean refresh)
      throws WTException;

  Vector listofInvalidPrincipals(Class theClass, String searchstring) throws WTException;

  /**
   * One of only two methods here with no declared checked exception.
   */
  public boolean isOrganizationDisplayEnabled();

  public WTCollection validDirectoryEntries(WTCollection directoryContentsObject) throws WTException;

  public boolean isUserNameAvailable(String name) throws WTException;

  /**
   * findPersistedUsers and findPersistedUser share the same seven parameters; onlyDisabled and
   * checkUfid are boxed Booleans, so the signatures accept null for them.
   */
  public Enumeration findPersistedUsers(String[] userUrls, String searchPattern, String searchKey,
      String searchEmail, PrincipalStatus principalStatus, Boolean onlyDisabled,
      Boolean checkUfid) throws WTException;

  public WTUser findPersistedUser(String[] userUrls, String searchPattern,
      String searchKey, String searchEmail, PrincipalStatus principalStatus,
      Boolean onlyDisabled, Boolean checkUfid) throws WTException;

  public WTPrincipal validateForRepairNeeded(WTPrincipalReference ref) throws WTException;

  /**
   * Takes the group and a WTCollection of nested groups together and returns nothing.
   */
  public void refreshCacheForUpdatedGroupMembership (WTGroup group,WTCollection nestedGroups ) throws WTException;
}
