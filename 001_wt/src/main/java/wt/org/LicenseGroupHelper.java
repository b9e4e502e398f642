package wt.org;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessControlRule;
import wt.access.AccessPermissionSet;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.ResultProcessor;
import wt.fc.WTObject;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.federation.FederationUtilities;
import wt.federation.PrincipalManager.DirContext;
import wt.inf.container.DirectoryHelperSvr;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.PrincipalSpec;
import wt.inf.container.WTContainerHelper;
import wt.lifecycle.State;
import wt.log4j.LogR;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionServerHelper;
import wt.util.WTAppServerPropertyHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * Static helper methods to create and validate license groups, set the
 * access permissions of license groups, and determine membership in them.
 */
public class LicenseGroupHelper {

    private static final String RESOURCE = "wt.org.licenseGroupResource";

    private static final Logger logger = LogR.getLogger(LicenseGroupHelper.class.getName());;
    private static final ExchangeContainer exchangeContainer;
    private static final String defaultAdapterBaseDn ;
    private static final String defaultAdapter ;
    private static final String groupIdAttr;
    private static WTGroup ROOT_GROUP ;
    private static StringBuilder LOG;

    protected static HashMap<String,ObjectIdentifier> LICENSE_GROUP_OIDS;

    static {
        try {
            exchangeContainer = WTContainerHelper.service.getExchangeContainer();
            defaultAdapter = DirContext.getDefaultJNDIAdapter();
            defaultAdapterBaseDn = DirContext.getJNDIAdapterSearchBase(defaultAdapter);
            groupIdAttr = DirContext.getMapping(
                defaultAdapter,
                "group.uniqueIdAttribute",
                DirContext.getMapping(defaultAdapter, "group.cn")
            );
            setupLicenseGroupCache();
        }
        catch (Throwable t) { throw new ExceptionInInitializerError(t); }
    }

    /**
     * Populates the LICENSE_GROUP_OIDS map with all required license groups
     *
     * If any required license group cannot be found, it will be created
     */
    protected static void setupLicenseGroupCache() throws WTException {

        if(!isLicenseGroupEnabled()){
            return;
        }

        // The cache is cleared first so that callers see null while it is rebuilt, and it stays
        // null if no group is found (see the size check below).
        LICENSE_GROUP_OIDS = null;
        HashMap<String,ObjectIdentifier> oids = new HashMap<String,ObjectIdentifier>();
        for(LicenseGroups grp : LicenseGroups.values()){
            WTGroup group = findGroup(grp, true);
            if (group == null) {
                // Access enforcement is switched off only while the missing group is created, and
                // the earlier setting is put back in finally even if creation fails.
                boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
                try {
                    if(logger.isDebugEnabled()) {
                        logger.debug("The license group <" + grp.intName + "> was not found.  Creating it on-the-fly.");
                    }
                    group = installLicenseGroup(grp);
                } finally {
                    SessionServerHelper.manager.setAccessEnforced(enforce);
                }

            }
            if (group != null) {
                oids.put(getLicenseGroupCacheKey(group), group.getPersistInfo().getObjectIdentifier());
                // The external group is looked up with testExternalOnly set, so a disabled or
                // disconnected external group is still cached and only logged as an error instead
                // of throwing.
                if(grp.createExternal) {
                    WTGroup exGroup = findGroup(grp, false, true);
                    if(exGroup != null) {
                        oids.put(getLicenseGroupCacheKey(exGroup), exGroup.getPersistInfo().getObjectIdentifier());
                    }
                }
            }
        }
        // An empty result leaves LICENSE_GROUP_OIDS null rather than an empty map, so
        // isLicenseGroup and isMember must cope with a null cache.
        if(oids != null && oids.size() > 0) {
            LICENSE_GROUP_OIDS = oids;
        }
    }

    /**
     * Install the default license groups.
     */
    public static void installDefaultLicenseGroups() throws WTException {

        if(!isLicenseGroupEnabled()){
            return;
        }

        // The cache is dropped before installing because installLicenseGroup can delete and
        // recreate external groups, which would leave old identifiers in the map.
        LICENSE_GROUP_OIDS = null;

        LicenseGroups[] licenseGrps = LicenseGroups.values();
        for(LicenseGroups licenseGrp : licenseGrps)
        {
            installLicenseGroup(licenseGrp);
        }

        setupLicenseGroupCache();
    }

    /**
     *  Validates the license groups and their permissions and returns the log of the problems found.
     */
    public static String validateLicenseGroups() throws WTException {

        if(!isLicenseGroupEnabled()){
            return "";
        }

        // LOG is a shared static buffer that is reset on each call, so concurrent validations
        // would mix their messages.
        LOG = new StringBuilder();
        WTGroup topGroup = null;
        WTGroup subGroup = null;
        WTGroup intKey = null;
        String objectType = WTObject.class.getName();
        AdminDomainRef domainRef = AdministrativeDomainHelper.getRootDomainReference();
        State state = null;
        boolean allExceptPrincipal = false;

        LicenseGroups[] licenseGrps = LicenseGroups.values();
        for(LicenseGroups licenseGrp : licenseGrps)
        {
            intKey = findGroup(licenseGrp, true);
            if(intKey == null)
            {
                validationLog("ERROR: The license group "+licenseGrp.intName+" could not be found.");
            }

            // The loop relies on ROOT being the first LicenseGroups value, because every later
            // group is checked against topGroup. If ROOT is not first, topGroup is null here. If a
            // group is not found, intKey is null and the membership checks below receive null.
            if(licenseGrp.intName.equals(LicenseGroups.ROOT.intName))
            {
                topGroup = intKey;
            }

            else
            {
                if(!topGroup.isMember(intKey))
                {
                    validationLog("ERROR: The license group "+intKey.getName()+" ("+intKey.getPersistInfo().getObjectIdentifier()+") was not a member of the " +
                            "ROOT license group.");
                }

                if(licenseGrp.createExternal)
                {
                    // testExternalOnly is false here, so a disabled or disconnected external group
                    // makes findGroup throw instead of returning it, and the disabled and repair
                    // checks below cannot be reached for such a group.
                    subGroup = findGroup(licenseGrp, false);
                    if(subGroup ==null)
                    {
                        validationLog("ERROR: The external license group "+licenseGrp.name+" could not be found.");
                    }

                    else
                    {
                        if(OrganizationServicesHelper.manager.listofInvalidPrincipals(WTGroup.class, subGroup.getName()).size() > 0){
                            validationLog("ERROR: The external license group "+subGroup.getName()+" ("+subGroup.getPersistInfo().getObjectIdentifier()+") is disconnected.");
                        }
                        if(subGroup.isDisabled())
                        {
                            validationLog("ERROR: The external license group "+subGroup.getName()+" ("+subGroup.getPersistInfo().getObjectIdentifier()+") is disabled.");
                        }
                        if(subGroup.isRepairNeeded())
                        {
                            validationLog("ERROR: The external license group "+subGroup.getName()+" ("+subGroup.getPersistInfo().getObjectIdentifier()+") needs to be repaired.");
                        }
                        if(!intKey.isMember(subGroup))
                        {
                            validationLog("ERROR: The external license group "+subGroup.getName()+" ("+subGroup.getPersistInfo().getObjectIdentifier()+") was not " +
                                    "a member of the associated internal license group "+intKey.getName()+" ("+intKey.getPersistInfo().getObjectIdentifier()+") could not be " +
                                    "found.");
                        }
                    }
                }

                // subGroup is not reset on each pass, so a group without an external group is
                // checked against the previous group's external group.
                if(subGroup != null)
                {
                    validateLicenseGroupsPermission(licenseGrp, subGroup, domainRef, objectType, state, allExceptPrincipal);
                }
            }
        }

        System.out.println(LOG.toString());
        return LOG.toString();
    }

    /**
     *  Validate Permission for a license groups.
     */
    private static void validateLicenseGroupsPermission(LicenseGroups licenseGrp, WTGroup externalGrp, AdminDomainRef domainRef,
                                                        String objectType, State state, boolean allExceptPrincipal) throws WTException
    {
        WTPrincipalReference ref = WTPrincipalReference.newWTPrincipalReference((WTPrincipal)externalGrp);
        AccessPermissionSet grantPermission =null;
        AccessPermissionSet denyPermission = null;
        AccessPermissionSet absDenyPermission =null;
        AccessControlRule accessControlRule = AccessControlHelper.manager.getAccessControlRule(domainRef, objectType, state, ref, allExceptPrincipal);


        if(accessControlRule!=null)
        {
            grantPermission = accessControlRule.getGrantPermissions();
            denyPermission = accessControlRule.getDenyPermissions();
            absDenyPermission = accessControlRule.getAbsoluteDenyPermissions();
        }

        //grant permissions validation
        validatePermission(licenseGrp.getGrantPermissions(), grantPermission,
                "ERROR: For the object type " + objectType + " and state " + state + " in the domain " + domainRef.getName() +
                " the license group " + externalGrp.getName() + " (" + externalGrp.getPersistInfo().getObjectIdentifier() +
                ") expected grant permissions: %1s do not match actual grant permissions: %2s.");

        //deny permissions validation
        validatePermission(licenseGrp.getDenyPermissions(), denyPermission,
                "ERROR: For the object type " + objectType + " and state " + state + " in the domain " + domainRef.getName() +
                " the license group " + externalGrp.getName() + " (" + externalGrp.getPersistInfo().getObjectIdentifier() +
                ") expected deny permissions: %1s do not match actual deny permissions: %2s.");

        //Absolute Deny permissions validation
        validatePermission(licenseGrp.getAbsDenyPermissions(), absDenyPermission,
                "ERROR: For the object type " + objectType + " and state " + state + " in the domain " + domainRef.getName() +
                " the license group " + externalGrp.getName() + " (" + externalGrp.getPersistInfo().getObjectIdentifier() +
                ") expected absolute deny permissions: %1s do not match actual absolute deny permissions: %2s.");
    }

    /**
     * Validate permissions for a license group.
     */
    private static void validatePermission(AccessPermissionSet expectedPermissions, AccessPermissionSet actualPermissions, String displayString)
    {
        // Two null sets match. A null expected set against a non-null actual set, or any unequal
        // sets, fall through and log a mismatch.
        if(expectedPermissions == null)
        {
            //got nothing
            if(actualPermissions == null)
            {
                return;
            }
        }

        //got something - may still be different
        else if(expectedPermissions.equals(actualPermissions))
        {
            return;
        }
        StringBuilder buf = new StringBuilder();
        Formatter fmt = new Formatter();
        // The "%1s" and "%2s" in displayString are format specifiers with width 1, so each is
        // filled with the whole display string of one set.
        buf.append(fmt.format(displayString,
                (expectedPermissions == null)? "null": expectedPermissions.getDisplay(), (actualPermissions == null)? "null": actualPermissions.getDisplay()));
        fmt.close();
        validationLog(buf.toString());
        return;
    }

    /**
     * Append message into log.
     */
    private static void validationLog(String msg)
    {
        LOG.append(msg+"\r\n");
    }

    /**
     * Installs a single license group, creating it if it does not exist.
     *
     * Groups other than the root license group are added as members of the root license group.
     */
    protected static WTGroup installLicenseGroup(LicenseGroups grp)  throws WTException {

        if(!isLicenseGroupEnabled()){
            throw new WTException("This operation is not supported in the current Windchill mode.");
        }

        if(logger.isDebugEnabled()){
            logger.debug ("Installing license group <"+grp.intName+"> external: "+grp.createExternal);
        }

        WTGroup intGroup = findGroup(grp, true);

        // Special case for the old View and Print group, which is renamed if present.
        if(intGroup==null && grp.intName.equals(LicenseGroups.SEARCH_VIEW_PRINT.intName)){
            intGroup = findAndUpdateOldVPGroup(grp);
        }

        if(intGroup == null){
            intGroup = createInternalGroup(grp.intName,grp.desc);
        }

        if(grp.intName.equals(LicenseGroups.ROOT.intName)){
            ROOT_GROUP = intGroup;
        }
        else
        {
            // ROOT_GROUP is filled lazily. If the root group has not been installed yet, findGroup
            // returns null and addMember throws a NullPointerException, so ROOT must be installed
            // before the other groups.
            if(ROOT_GROUP == null){
                ROOT_GROUP = findGroup(LicenseGroups.ROOT,true);
            }
            ROOT_GROUP.addMember(intGroup);
        }

        if(grp.createExternal){

            WTGroup extGroup = findGroup(grp, false, true);

            Enumeration<?> membersFromMembershipLink = null;
            // An external group that needs repair or is disabled cannot be reused. Its members are
            // read before it is deleted so they can be moved to the new group.
            if(extGroup != null && (extGroup.isRepairNeeded() || extGroup.isDisabled())) {
                membersFromMembershipLink = MembershipLinkServerHelper.getMembersFromMembershipLink(extGroup);
                deleteLicenseGroup(extGroup);
                extGroup=null;
            }

            // Before creating the group, any leftover directory node with the same name is removed
            // so that createGroup does not clash with an existing entry.
            if(extGroup == null) {
                tryToRemoveLdapNode(grp.name);
            }

            if(extGroup == null) {

                extGroup = createGroup(grp.name, grp.desc);
                // add members which were ldap group members
                if (membersFromMembershipLink != null) {
                    while (membersFromMembershipLink.hasMoreElements()) {
                        extGroup.addMember((WTPrincipal) membersFromMembershipLink.nextElement());
                    }
                }
                intGroup.addMember(extGroup);

            }

            // The external group must end up with the root group as an ancestor through the
            // internal group, otherwise validateGroup throws.
            validateGroup(extGroup);

            createPolicyRulesForLicenseGroups(grp, extGroup);

        }

        validateGroup(intGroup);

        return intGroup;
    }

    private static WTGroup findAndUpdateOldVPGroup(LicenseGroups grp) throws WTException {

        // This renames the old internal group first. The old external group is then found through
        // that group's single member.
        WTGroup intGroup = updateInternalVPGroup(grp);

        if (intGroup==null) {
            return null;
        }

        Enumeration<?> membersFromMembershipLink = null;
        WTGroup extGroup = null;
        WTGroup newextGroup = null;
        WTGroup intGroupFromParent = findCorrespondingExternalGroup(intGroup);

        if (intGroupFromParent==null) {
            logger.warn ("Old view Print External license group not found ");
        } else {

            // quickly remove EG so we do not get a hit from the cache
            PrincipalCacheUtil.getPrincipalCache().removePrincipal(intGroupFromParent);

            // inflate a fresh copy of the external group
            extGroup = (WTGroup)OrganizationServicesHelper.manager.inflate(WTPrincipalReference.newWTPrincipalReference(intGroupFromParent));
            if(logger.isDebugEnabled()){
                logger.debug("Found external license group named <" + extGroup.getName() + "> with <Repair-Needed=" + extGroup.isRepairNeeded() + "> and <Disabled=" + extGroup.isDisabled() + ">");
            }
            //  Where we can't repair, need to delete
            WTGroup groupToRename = null;
            // A broken old external group is replaced rather than renamed. The new group gets the
            // old members and is added under the internal group.
            if(extGroup != null && (extGroup.isRepairNeeded() || extGroup.isDisabled())) {
                membersFromMembershipLink = MembershipLinkServerHelper.getMembersFromMembershipLink(extGroup);
                newextGroup = createGroup(grp.name, grp.desc);
                // add members which were ldap group members
                if (membersFromMembershipLink != null) {
                    while (membersFromMembershipLink.hasMoreElements()) {
                        newextGroup.addMember((WTPrincipal) membersFromMembershipLink.nextElement());
                    }
                }
                deleteLicenseGroup(extGroup);

                String oldClonedName = WTMessage.getLocalizedMessage(
                        RESOURCE, "ViewandPrintOnly", null,
                        getInstallLocale()
                );

                tryToRemoveLdapNode(oldClonedName);
                extGroup = null;

                intGroup.addMember(newextGroup);
            }

            // Only a healthy old external group reaches this point, and it is renamed in place.
            // extGroup cannot be null here because the inflate above has already been
            // dereferenced.
            if (newextGroup == null){
                try {
                    // Rename the group to the new name
                    groupToRename = (WTGroup) OrganizationServicesHelper.manager.rename(extGroup, grp.name);
                    groupToRename.setDescription(grp.desc);
                    newextGroup =(WTGroup) OrganizationServicesHelper.manager.updatePrincipal(groupToRename);
                } catch(WTPropertyVetoException wte) {
                    throw new WTException(wte);
                }
            }

            if(newextGroup!=null){
                PrincipalCacheUtil.getPrincipalCache().putPrincipal(newextGroup);
            }

        }

        if(intGroup!=null){
            // place the group in the cache so that we don't lose the internal group.
            PrincipalCacheUtil.getPrincipalCache().putPrincipal(intGroup);
        }

        return intGroup;

    }

    /**
     * Reads the base data locale from the local properties, falling back to the default locale.
     */
    private static Locale getInstallLocale() {

        String defaultLocale;

        Locale installLocale ;

        try{
            defaultLocale = WTProperties.getLocalProperties().getProperty("wt.locale.baseData");
        } catch (IOException e) {
            defaultLocale = null;
        }

        if(defaultLocale !=null && ! defaultLocale.isEmpty()){
            // A tag such as "de" becomes a language-only Locale. A value with a region, such as
            // "en_US", is treated as a language string as it stands and is not split.
            installLocale = new Locale(defaultLocale);
        } else {
            installLocale = Locale.getDefault();
        }

        return installLocale;
    }

    /**
     * Finds the old View and Print internal group and renames it to the current license group name.
     */
    private static WTGroup updateInternalVPGroup(LicenseGroups grp) throws WTException {

        WTGroup group = null;
        QuerySpec qs = new QuerySpec();
        int index = qs.appendClassList(WTGroup.class, true);
        qs.appendWhere(new SearchCondition(WTGroup.class, "name", "=", "ViewandPrintOnly"), new int[]{index});
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(WTGroup.class, "disabled", "FALSE"), new int[]{index});
        qs.appendAnd();
        // The index 0 only matches the class list entry added above because that entry is the
        // first one.
        qs.appendWhere(new SearchCondition(WTGroup.class, "internal", "TRUE"), new int[]{0});
        if(logger.isDebugEnabled()){
            logger.debug("QuerySpec for group <ViewandPrintOnly> is <" + qs.toString() + ">");
        }

        WTCollection results = new WTHashSet();
        PersistenceHelper.manager.find(qs, (ResultProcessor) results);

        if(logger.isDebugEnabled()){
            logger.debug("Number of results found matching group name <ViewandPrintOnly> is <" + (results!=null?results.size():0) + ">");
        }

        if(results != null && results.size() > 0){

            // More than one enabled internal group with the old name is ambiguous, so the method
            // throws instead of renaming an arbitrary one.
            if(results.size() > 1){
                throw new WTException(null, RESOURCE, "MULTIPLE_GROUPS_WITH_NAME_EXCEPTION", new String[] { grp.intName});
            }

            group = (WTGroup) results.persistableCollection().iterator().next();
            if(logger.isDebugEnabled()){
                logger.debug("Found old View Print internal license group named <" + (group!=null?group.getName():"null") + ">");
            }
        }

        if(group == null){
            // no old VP Group found
            if(logger.isDebugEnabled()){
                logger.debug("Old View Print License group is not present in the System.");
            }
            return null;
        } else {
            try {
                group.setName(grp.intName);
                group.setDescription(grp.desc);
                group = (WTGroup) OrganizationServicesHelper.manager.updatePrincipal(group);
            } catch(WTPropertyVetoException wte) {
                throw new WTException(wte);
            }
        }

        return group;
    }

    private static void deleteLicenseGroup(WTGroup grp) throws WTException {

        // The deleted group's key is removed first, and then the whole cache is rebuilt, so later
        // lookups do not return the deleted identifier.
        if(LICENSE_GROUP_OIDS == null)
        {
            LICENSE_GROUP_OIDS = new HashMap<String, ObjectIdentifier>();
        } else {
            LICENSE_GROUP_OIDS.remove(getLicenseGroupCacheKey(grp));
        }
        OrganizationServicesHelper.manager.delete(grp);
        setupLicenseGroupCache();
    }

    private static void tryToRemoveLdapNode(String grpName) throws WTException {

        DirectoryContextProvider directoryContextProviders[] ;
        PrincipalSpec prinSpec = new PrincipalSpec();
        try{
            prinSpec.setContainerReference(WTContainerHelper.getExchangeRef());
            prinSpec.setIncludeOrganizations(false);
            prinSpec.setRestrictedDirectorySearchScope(false);
        }
        catch(WTPropertyVetoException wtp){
            // A veto on the search spec is only printed. The search then runs with whatever
            // settings were applied.
            wtp.printStackTrace();
        }

        directoryContextProviders = WTContainerHelper.service.getPublicContextProviders(prinSpec);

        for (DirectoryContextProvider prov : directoryContextProviders) {
            prov.setInternalGroupsSearchCriteria(prinSpec);
        }

        // The name is inserted into the filter unescaped, so a group name containing a quote
        // changes the criteria.
        String criteria = "("
                + "name"
                + "='"
                + grpName
                + "')";
        if(logger.isDebugEnabled()){
            logger.debug("Searching for group with criteria: "+criteria);
        }

        Enumeration<?> results = OrganizationServicesHelper.manager.queryPrincipals(
                WTGroup.class, criteria, directoryContextProviders);

        WTCollection resultsCollection = new WTHashSet();
        while (results.hasMoreElements()) {
            resultsCollection.add(results.nextElement());
        }

        WTGroup group = null;
        if(resultsCollection != null && resultsCollection.size() > 0) {
            // Deleting is only done when exactly one group matches. Several matches throw, so the
            // wrong node is never removed.
            if(resultsCollection.size() > 1){
                throw new WTException(null, RESOURCE, "MULTIPLE_GROUPS_WITH_NAME_EXCEPTION", new String[] { grpName});
            }

            group = (WTGroup) resultsCollection.persistableCollection().iterator().next();
        }

        if(logger.isDebugEnabled())
        {
            logger.debug("Number of results found matching group name from principal spec <" + grpName + "> is <" + (resultsCollection!=null?resultsCollection.size():0) + ">");
        }
        if(group != null) {
            deleteLicenseGroup(group);

            if(logger.isDebugEnabled())
            {
                logger.debug("Deleting ldap node");
            }
        }
    }

    /**
     * Returns the number of users who are a member of the license group.
     *
     * @throws WTException if an error occurs while finding the license group or its members
     */
    public static int getLicenseGroupMembersCount(LicenseGroups grp) throws WTException {
        if(!isLicenseGroupEnabled()){
            return 0;
        }

        return getGroupUserMembershipCount(getLicenseGroupMembers(grp));
    }


    /**
     * Returns the number of users who are a member of the license group along with the License Group to number of users who are a member mapping
     *
     * @throws WTException if an error occurs while counting members
     */
    public static Map<LicenseGroups,Integer> getAllLicenseGroupMemberCounts() throws WTException {

        if(!isLicenseGroupEnabled()){
            return java.util.Collections.emptyMap();
        }

        LicenseGroups [] licenseGrps   = LicenseGroups.values();
        Map<LicenseGroups,Integer> map = new HashMap<LicenseGroups, Integer>(licenseGrps.length);

        for(LicenseGroups licenseGrp : licenseGrps)
        {
            // only license groups with an external group are counted
            if(licenseGrp.createExternal)
            {
                map.put(licenseGrp, getLicenseGroupMembersCount(licenseGrp));
            }
        }
        return map;
    }

    /**
     * Returns an enumeration of the members of a license group.
     *
     * @throws WTException if an error occurs while finding the license group or its members
     */
    public static Enumeration<?> getLicenseGroupMembers(LicenseGroups grp) throws WTException {

        if(!isLicenseGroupEnabled()){
            return Collections.emptyEnumeration();
        }

        WTGroup group = findGroup(grp, false);
        Enumeration<?> membersFromMembershipLink = null;

        if(group != null) {
            membersFromMembershipLink = MembershipLinkServerHelper.getMembersFromMembershipLink(group);
        }

        // Null is returned when the external group is absent. getGroupUserMembershipCount turns
        // that into zero.
        return membersFromMembershipLink;
    }

    /**
     * Returns the number of elements of a member enumeration.
     */
    private static int getGroupUserMembershipCount(Enumeration<?> members) throws WTException {
        // A null enumeration counts as zero. Otherwise the enumeration is used up, so it cannot be
        // read again.
        if (members == null){
            return 0;
        }

        int cnt = 0;
        while (members.hasMoreElements()) {
            cnt++;
            members.nextElement();
        }
        return cnt;
    }

    /**
     * Adds the policy rule for the license group in the root domain if necessary.
     *
     * @throws WTException if some error occurs while creating or updating the rule
     */
    private static void createPolicyRulesForLicenseGroups(LicenseGroups grp, WTGroup group) throws WTException {

        String objectType = WTObject.class.getName();
        AdminDomainRef domainRef = AdministrativeDomainHelper.getRootDomainReference();
        State state = null;
        boolean allExceptPrincipal = false;

        createPolicyRules(grp.getGrantPermissions(), grp.getDenyPermissions(), grp.getAbsDenyPermissions(), group, objectType,
                domainRef, state, allExceptPrincipal);
    }

    /**
     * Creates or updates the policy rule of the principal so that it carries the given permissions.
     *
     * @param grantPermissions a set of grant permissions
     * @param denyPermissions a set of deny permissions
     * @param absDenyPermissions a set of absolute deny permissions
     * @param principal group for which permission is to be granted or denied
     * @param objectType a classname
     * @param domain the domain to create the policy in
     * @param state life cycle state for the policy
     * @param allExceptPrincipal if true, the permissions will be applied to all principals except the principal specified
     */
    private static void createPolicyRules(AccessPermissionSet grantPermissions, AccessPermissionSet denyPermissions,
                                          AccessPermissionSet absDenyPermissions, WTGroup principal, String objectType, AdminDomainRef domain,
                                          State state, boolean allExceptPrincipal) throws WTException {

        // When all three permission sets are null or empty, no rule is created or updated.
        if((grantPermissions == null || grantPermissions.isEmpty()) &&
                (denyPermissions == null || denyPermissions.isEmpty()) &&
                (absDenyPermissions == null || absDenyPermissions.isEmpty()) ) {
            return;
        }

        AccessControlRule acr;
        WTPrincipalReference ppRef = WTPrincipalReference.newWTPrincipalReference((WTPrincipal)principal);
        // The lookup always uses false for allExceptPrincipal, while create and update pass the
        // argument. Callers in this class always pass false.
        acr = AccessControlHelper.manager.getAccessControlRule(domain, objectType, state,
                ppRef, false);

        if(logger.isDebugEnabled())
        {
            // Any null permission set makes toString throw here, so this debug line only runs
            // safely when all three sets are non-null.
            logger.debug("Policy Rule Required = DomainRef <" + domain.toString() + ">, ObjectType <" + objectType +
                    ">, LC State <" + state + ">, Principal <" + principal + ">, All-Except-Principal Flag <" +
                    allExceptPrincipal + ">, GrantPermissions <" + grantPermissions.toString() + ">, DenyPermissions <"+
                    denyPermissions.toString() + ">, AbsDenyPermissions <"+ absDenyPermissions.toString());
        }



        //if not there, create grant and deny permissions for the state
        if (acr == null)
        {
            AccessControlHelper.manager.createAccessControlRule(domain, objectType, state,
                    ppRef, allExceptPrincipal, grantPermissions, denyPermissions, absDenyPermissions);

            if(logger.isDebugEnabled())
            {
                logger.debug("A Policy Rule of this form does not exist. A new one has been created.");
            }
        }
        //else update permissions for the state if required
        else {

            AccessPermissionSet existingGrantPermissions, existingDenyPermissions, existingAbsoluteDenyPermissions;

            existingGrantPermissions = acr.getGrantPermissions();
            existingDenyPermissions = acr.getDenyPermissions();
            existingAbsoluteDenyPermissions = acr.getAbsoluteDenyPermissions();

            // A null set matches only a missing existing set, and a non-null set must be equal to
            // the existing one. The rule is rewritten only when some set differs.
            if( (grantPermissions == null && existingGrantPermissions == null ||
                    grantPermissions != null && grantPermissions.equals(existingGrantPermissions) )
                    &&
                    (denyPermissions == null && existingDenyPermissions == null ||
                            denyPermissions!= null && denyPermissions.equals(existingDenyPermissions) )
                    &&
                    (absDenyPermissions == null && existingAbsoluteDenyPermissions == null ||
                            (absDenyPermissions!= null && absDenyPermissions.equals(existingAbsoluteDenyPermissions) ) ))
            {
                if(logger.isDebugEnabled()){
                    logger.debug("A Policy Rule of this form exists and includes all necessary permissions. Nothing to update.");
                }
            }
            else
            {
                //update to grant permissions
                AccessControlHelper.manager.updateAccessControlRule(domain, objectType, state,
                        ppRef, allExceptPrincipal, grantPermissions, denyPermissions, absDenyPermissions);
                if(logger.isDebugEnabled()){
                    logger.debug("A Policy Rule of this form exists. The existing one has been updated.");
                }
            }
        }
    }

    /**
     * Creates an internal group in the exchange container.
     */
    protected static WTGroup createInternalGroup(String grpName, String grpDesc) throws WTException {
        // create internal group
        WTGroup group = WTGroup.newWTGroup(grpName);
        try {
            group.setDescription(grpDesc);
        } catch(WTPropertyVetoException e){
            throw new WTException(e);
        }
        DirectoryHelperSvr.createInternalGroup(group, exchangeContainer);
        if(logger.isDebugEnabled()){
            logger.debug("Successfully created internal group <" + grpName + ">");
        }

        return group;
    }

    /**
     * Creates an external group in the default directory adapter.
     */
    protected static WTGroup createGroup(String grpName, String grpDesc) throws WTException {
        // create an external group
        String ldapId = groupIdAttr+'='+ FederationUtilities.escapeDn(grpName) + ',' + defaultAdapterBaseDn;
        WTGroup group = WTGroup.newWTGroup(grpName, ldapId, defaultAdapter );
        try {
            group.setDescription(grpDesc);
        } catch(WTPropertyVetoException e){
            throw new WTException(e);
        }
        group = (WTGroup)OrganizationServicesHelper.manager.createPrincipal(group);
        if(logger.isDebugEnabled()){
            logger.debug ("Successfully created group <" + grpName + "> with dn <" + ldapId + "> in adapter <" + defaultAdapter + ">");
        }

        return group;
    }

    /**
     * Determines if the given license group exists or not.
     *
     * @param grp the license group to find
     * @param internalOnly true if the internal group is all that's required,
     *      false if external facade group is also required
     *
     * @return the requested group if found
     *
     * @throws WTException if an error occurs while trying to find or inflate the group
     *            or if multiple license groups are found.
     */
    protected static WTGroup findGroup(LicenseGroups grp, boolean internalOnly) throws WTException {
        return findGroup(grp, internalOnly, false);
    }

    /**
     * Determines if the given license group exists or not.
     *
     * @param grp the license group to find
     * @param internalOnly true if the internal group is all that's required,
     *      false if external facade group is also required
     * @param testExternalOnly true if external facade group's disconnected / disabled status should be ignored
     *      false if disconnected / disabled external facade group is not acceptable result
     *
     * @return the requested group if found
     *
     * @throws WTException if an error occurs while trying to find or inflate the group
     *            or if multiple license groups are found.
     */
    protected static WTGroup findGroup(LicenseGroups grp, boolean internalOnly, boolean testExternalOnly) throws WTException {
        return findGroup(grp, internalOnly, testExternalOnly, true);
    }

    /**
     * Determines if the given license group exists or not.
     *
     * @param warn true to log a warning and return null when a group is missing,
     *      false to throw an exception instead
     */
    protected static WTGroup findGroup(LicenseGroups grp, boolean internalOnly, boolean testExternalOnly, boolean warn) throws WTException {

        WTGroup group = null;
        WTGroup extGroup = null;
        QuerySpec qs = new QuerySpec();
        int index = qs.appendClassList(WTGroup.class, true);
        qs.appendWhere(new SearchCondition(WTGroup.class, "name", "=", grp.intName), new int[]{index});
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(WTGroup.class, "disabled", "FALSE"), new int[]{index});
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(WTGroup.class, "internal", "TRUE"), new int[]{0});
        if(logger.isDebugEnabled()){
            logger.debug("QuerySpec for group <" + grp.intName + "> is <" + qs.toString() + ">");
        }

        WTCollection results = new WTHashSet();
        PersistenceHelper.manager.find(qs, (ResultProcessor) results);

        if(logger.isDebugEnabled()){
            logger.debug("Number of results found matching group name <" + grp.intName + "> is <" + (results!=null?results.size():0) + ">");
        }

        if(results != null && results.size() > 0){

            // The root group may have duplicates and then the first match is used. Any other group
            // with duplicates throws.
            if(results.size() > 1 && !LicenseGroups.ROOT.equals(grp)){
                throw new WTException(null, RESOURCE, "MULTIPLE_GROUPS_WITH_NAME_EXCEPTION", new String[] { grp.intName});
            }

            group = (WTGroup) results.persistableCollection().iterator().next();
            if(logger.isDebugEnabled()){
                logger.debug("Found internal license group named <" + (group!=null?group.getName():"null") + ">");
            }
        }

        if(group == null){
            if (!warn) {
                WTMessage[] wte = WTMessage.getMessages(
                        RESOURCE, "MISSING_INT_LICENSE_GROUP",
                        new String[]{grp.intName}
                );
                throw new WTException(wte);
            } else {
                logger.warn("Internal license group <" + grp.intName + "> not found (ok if group is being initialized first time)", newStackTraceException());
                return null;
            }
        }

        WTGroup retval = group;

        // The root group has no external group, so for ROOT the internal group is always returned.
        if(!internalOnly && group != null && !LicenseGroups.ROOT.equals(grp)){

            WTGroup extFromMembers = findCorrespondingExternalGroup(group);
            if(extFromMembers == null) {
                if (!warn) {
                    WTMessage[] wte = WTMessage.getMessages(
                            RESOURCE, "MISSING_EXT_LICENSE_GROUP",
                            new String[]{grp.intName}
                    );
                    throw new WTException(wte);
                } else {
                    logger.warn("External license group for internal license group <" + grp.intName + "> not found (ok if group is being initialized first time)", newStackTraceException());
                    return null;
                }
            }
            // quickly remove EG so we do not get a hit from the cache
            PrincipalCacheUtil.getPrincipalCache().removePrincipal(extFromMembers);
            // inflate a fresh copy of the external group
            extGroup = (WTGroup)OrganizationServicesHelper.manager.inflate(WTPrincipalReference.newWTPrincipalReference(extFromMembers));
            if(logger.isDebugEnabled()){
                logger.debug("Found external license group named <" + extGroup.getName() + "> with <Repair-Needed=" + extGroup.isRepairNeeded() + "> and <Disabled=" + extGroup.isDisabled() + ">");
            }
            // Without testExternalOnly, a broken external group is an error. With it, the group is
            // still returned after logging.
            if(extGroup.isDisabled() || extGroup.isRepairNeeded()){
                if (!testExternalOnly) {
                    WTMessage[] wte = WTMessage.getMessages(
                            RESOURCE, "EXTERNAL_LICENSE_GROUP_DISABLED_OR_DISCONNECTED",
                            new String[]{grp.name}
                    );
                    throw new WTException(wte);
                } else {
                    logger.error("Disconnected or disabled license group <" + grp.name + ">", newStackTraceException());
                }
            }
            retval = extGroup;
        }

        // place the group in the cache so that we don't lose the internal group.
        PrincipalCacheUtil.getPrincipalCache().putPrincipal(retval);

        return retval;
    }

    /**
     * Checks that a license group has the root license group as a parent,
     * and that the root license group has no parent.
     *
     * @param group the group to validate
     *
     * @throws WTException if the expected parent group is not found or the root group has a parent
     */
    protected static boolean validateGroup(WTGroup group) throws WTException {

        String grpName = group.getName();
        Enumeration<?> parents = group.parentGroups(true);
        // Non-root groups need the root group among all their ancestors, because parentGroups is
        // called with true. The root group itself must have no parent.
        if(!grpName.equals(LicenseGroups.ROOT.intName)){
            boolean foundRoot = false;
            while(parents.hasMoreElements()){
                String parentName = ((WTGroup)((WTPrincipalReference)parents.nextElement()).getPrincipal()).getName();
                if(logger.isDebugEnabled()){
                    logger.debug ("Group <"+grpName+"> has a parent group <"+parentName+">");
                }

                if(parentName.equals(LicenseGroups.ROOT.intName)){
                    foundRoot = true;
                    if(logger.isDebugEnabled()){
                        logger.debug ("Found required parent group <"+LicenseGroups.ROOT.intName+"> for group <"+grpName+"> and so this must be a valid license group");
                    }
                    break;
                }
            }

            if(!foundRoot){
                throw new WTException(null, RESOURCE, "NO_ROOT_GROUP_AS_PARENT_EXCEPTION", new String[] { grpName, group.getPersistInfo().getObjectIdentifier().toString(), LicenseGroups.ROOT.intName});
            }

        }
        else {
            if(parents.hasMoreElements()){
                throw new WTException(null, RESOURCE, "ROOT_GROUP_CANNOT_HAVE_PARENT_EXCEPTION", new String[] { grpName, group.getPersistInfo().getObjectIdentifier().toString()});
            } //else the root group is a root group as it should be
        }

        return true;
    }


    /**
     * Detects if the principal is a member of the given license group, or one of its subgroups.
     */
    public static boolean isMember(LicenseGroups licenseGroup, WTPrincipal principal) throws WTException {
        boolean retVal=false;

        if(logger.isDebugEnabled()) {
            logger.debug(" In isMember with licenseGroup = <" +  licenseGroup + ">, principal = <" + principal + ">");
        }
        if (licenseGroup == null || principal == null) return retVal;

        // The cache is keyed by group name for internal groups and by object identifier string for
        // external groups, so this lookup by intName only finds internal license groups.
        // LICENSE_GROUP_OIDS is null when license groups are disabled or none were found, and this
        // line then throws a NullPointerException, because isMember does not check
        // isLicenseGroupEnabled.
        ObjectIdentifier groupOid = LICENSE_GROUP_OIDS.get(licenseGroup.intName);
        if(logger.isDebugEnabled()) {
            logger.debug(" isMember found groupOid in cache <" + groupOid + ">");
        }
        WTGroup group=null;
        if (groupOid != null) {
            group = (WTGroup) OrganizationServicesHelper.manager.getPrincipal(groupOid);
        }
        if (group != null) {
            if (logger.isDebugEnabled()) {
                logger.debug(" isMember found group <" + group + ">");
            }
            retVal = OrganizationServicesHelper.manager.isMember(group, principal);
        }
        if (logger.isDebugEnabled()) {
            logger.debug(" isMember returning result <" + retVal + ">");
        }
        return retVal;
    }

    /**
     * Returns all license groups, except the root license group, where the user is a member.
     */
    public static Set<LicenseGroups> getLicenseGroupsForUser(WTUser user) throws WTException {
        if(logger.isDebugEnabled()) {
            logger.debug("Enter > getLicenseGroupsForUser");
        }
        Set<LicenseGroups> retVal = new HashSet<LicenseGroups>();
        LicenseGroups[] licenseGroups = LicenseGroups.values();
        if(logger.isDebugEnabled()) {
            logger.debug("  " + licenseGroups.length + " LicenseGroups found");
        }
        for (LicenseGroups licenseGroup : licenseGroups) {
            // The root license group only holds the other groups, so it is never reported as a
            // user's license.
            if (LicenseGroups.ROOT.equals(licenseGroup)) continue;
            if(logger.isDebugEnabled()) {
                logger.debug("  license group " + licenseGroup.name + " found");
            }
            if (isMember(licenseGroup, user)) {
                if(logger.isDebugEnabled()) {
                    logger.debug("    user is a member");
                }
                retVal.add(licenseGroup);
            } else {
                if(logger.isDebugEnabled()) {
                    logger.debug("   user is not a member");
                }
            }
        }
        if(logger.isDebugEnabled()) {
            logger.debug(" returning result <" + retVal + ">");
            logger.debug("Exit < getLicenseGroupsForUser");
        }
        return retVal;
    }

    /**
     * Detects if the given group is one of the license groups
     */
    public static boolean isLicenseGroup(WTGroup group) throws WTException {

        if(!isLicenseGroupEnabled()){
            return false;
        }

        boolean retVal=false;

        if (group !=null){
            // LICENSE_GROUP_OIDS is null when no license groups were found, and this line then
            // throws a NullPointerException.
            if(LICENSE_GROUP_OIDS.values().contains(group.getPersistInfo().getObjectIdentifier())){
                retVal = true;
            }
        }
        return retVal;
    }

    /**
     * Determines the externally-facing group who is a member of the given internal license group.
     *
     * If an unexpected member or more than one member is found, then a WTException is thrown.
     */
    private static WTGroup findCorrespondingExternalGroup(WTGroup intGroupFromParent) throws WTException {

        Enumeration<?> groupCandidates;
        Object candidate;
        WTGroup extGroup=null;

        if(logger.isDebugEnabled()){
            logger.debug("Locating immediate members of <" + (intGroupFromParent!=null?intGroupFromParent.getName():"null") + ">");
        }

        groupCandidates = MembershipLinkServerHelper.getMembersFromMembershipLink(intGroupFromParent);

        // The internal group must contain at most one member, and that member must be a group. No
        // members gives null.
        if(groupCandidates.hasMoreElements()){
            candidate = groupCandidates.nextElement();
            if(logger.isDebugEnabled()){
                logger.debug("Processing a member of <" + (intGroupFromParent!=null?intGroupFromParent.getName():"null") + ">");
            }

            if(candidate instanceof WTGroup) {
                extGroup = (WTGroup)candidate;
            }
            else {
                throw new WTException(null, RESOURCE, "GROUP_HAS_UNEXPECTED_MEMBER_EXCEPTION", new String[] { intGroupFromParent.getName(), intGroupFromParent.getPersistInfo().getObjectIdentifier().toString()});
            }

            if(groupCandidates.hasMoreElements()){
                throw new WTException(null, RESOURCE, "GROUP_HAS_MORE_THAN_ONE_MEMBER_EXCEPTION", new String[] { intGroupFromParent.getName(), intGroupFromParent.getPersistInfo().getObjectIdentifier().toString()});
            }
        }

        if(logger.isDebugEnabled()){
            logger.debug("External license group name is <" + (extGroup!=null?extGroup.getName():"null") + ">");
        }

        return extGroup;
    }

    /**
     * Helper method to return new stack trace exception for logging purposes.
     */
    private static Throwable newStackTraceException() {
        return new Exception("Stack trace");
    }

    /*
     * Returns true if license groups related methods should be executed
     */
    private static boolean isLicenseGroupEnabled() {
        // License group operations run only outside an app-server deployment. In an app-server
        // deployment the public methods return empty results, and installLicenseGroup throws.
        return !WTAppServerPropertyHelper.isAppServerDeployment();
    }


    /*
     * Return UID of external group or internal group name
     */
    private static String getLicenseGroupCacheKey(WTGroup group) {

        // An empty key is returned for null or non-persistent groups. Keys for internal groups are
        // names and keys for external groups are object identifiers, so both kinds can share one
        // map without clashing as long as no internal group name looks like an identifier string.
        String id = "";
        if(group != null && PersistenceHelper.isPersistent(group))
        {
            if(group.isInternal()){
                id = group.getName();
            }
            else id = group.getPersistInfo().getObjectIdentifier().toString();
        }
        return id;
    }

}
