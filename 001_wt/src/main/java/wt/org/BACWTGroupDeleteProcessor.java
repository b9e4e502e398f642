/*
 * Deletes profile groups named by identity maps that each carry a group name and a container path.
 * findByIdentityParams builds one WTGroup query that ORs a name-and-container pair per map,
 * resolving each path to a container first. It then ANDs in a sub-select over MembershipLink rows
 * whose roleA group's name is tested against the two profile-category names, and records search
 * mechanism and object type in the BACIXBHelper delete cache. filterCollectedObjects drops
 * disabled groups. delete writes status and summary entries into the same cache, keyed by the same
 * identity string, then has the profile facade delete the groups and reset its role access cache.
 */
package wt.org;

import com.ptc.windchill.bac.BACCollectionSvrHelper;
import com.ptc.windchill.bac.BACServerHelper;
import com.ptc.windchill.bac.delegate.BACDeleteProcessor;
import com.ptc.windchill.bac.specfile.jaxb.ContainerType;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.clients.ixb.ixbResource;
import wt.conflict.ConflictElement;
import wt.facade.netmarkets.ProfileHelper;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.WTHashSet;
import wt.fedInfra.FederationActionRequest;
import wt.fedInfra.LogHelper;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.ixb.bac.BACIXBHelper;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SubSelectExpression;
import wt.util.WTException;
import wt.util.WTMessage;

/**
 * BACWTGroupDeleteProcessor handles delete request on profile objects 
 *
 */
@SuppressWarnings({ "nls" })
public class BACWTGroupDeleteProcessor extends BACDeleteProcessor {
    // Used only to trace the disabled groups that filterCollectedObjects removes.
    private static final Logger logger = LogHelper.getLogger();

    /* 
     *  Delete profiles using cache.
     *  Fetch set of WTGroup objects (Profiles) that needs to be deleted,
     *  add the objectid into deleteCache and mark status details for the exportSummary.
     *  Call ProfileFacade to delete profiles from server. 
     **/
    @Override
    public void delete(FederationActionRequest far, List<Map<String, String>> toDeleteIdentity) throws WTException {

        // The map values are copied into a WTHashSet, so a group reference reached under two keys
        // is deleted and reported once.
        Map<Object, WTReference> toDeleteMap = findObjects(far, toDeleteIdentity); //returns setof WTGroup objects from WTGroup.identity equivalent
        WTHashSet profileRefSet = new WTHashSet(toDeleteMap.values()); //refs of WTGroup objects 

        // With nothing found, no cache entries are written and the facade is never called.
        if (!profileRefSet.isEmpty()) {
            // add toDeleteObjectId to a deleteCache for the exportSummary
            for (Iterator<WTReference> iterator = profileRefSet.iterator(); iterator.hasNext();) {
                WTReference ref = iterator.next();
                // The identity string uses the "ExportedProfileInfo" selector, the same key
                // findByIdentityParams used, so status lands on the entry that already holds
                // search mechanism and type.
                String objectId = BACIXBHelper.getIdentityFromObject(ref.getObject(), getObjSelector());
                // mark objects that have been deleted successfully.
                BACIXBHelper.setStatusInDeleteCache(objectId, new WTMessage(ixbResource.class.getName(), "327", null).getLocalizedMessage());
                // These success marks are written for the whole set before deleteProfiles runs.
                BACIXBHelper.setImportSummaryInDeleteCache(objectId, "DELETE_SUCCESSFUL");
            }

            // Call the profileFacade with the toDelete list of objects
            ProfileHelper.getFacade().deleteProfiles(profileRefSet);
            // Runs after the deletion so the role access cache is rebuilt without the removed
            // profiles.
            ProfileHelper.getFacade().resetRoleAccessCache();
        }

    }

    @Override
    protected Map<Object, WTReference> findByIdentityParams(List<Map<String, String>> wtGroupIdentityParams) throws WTException {
        // Every match gets its delete-cache entry here, before filterCollectedObjects has removed
        // any disabled group.
        Map<Object, WTReference> wtGroups = findWTGroupByParams(wtGroupIdentityParams);

        for (WTReference ref : wtGroups.values()) {
            String objectId = BACIXBHelper.getIdentityFromObject(ref.getObject(), getObjSelector());
            String objectType = getObjType();
            // marking the objects in deleteCache for the exportSummary
            BACIXBHelper.setsearchMechanismInDeleteCache(objectId, new WTMessage(ixbResource.class.getName(), "330", null).getLocalizedMessage());
            BACIXBHelper.setObjectTypeInDeleteCache(objectId, objectType);
        }
        return wtGroups;
    }

    /** 
     * Take the queries the identity value and return set of objects matching those values 
     */
    private Map<Object, WTReference> findWTGroupByParams(Collection<Map<String, String>> identityParams) throws WTException {

        Map<Object, WTReference> result = new HashMap<Object, WTReference>();
        // A null or empty list returns an empty map without building a query.
        if (identityParams == null || identityParams.isEmpty()) {
            return result;
        }
        Iterator<Map<String, String>> iterator = identityParams.iterator();

        // The query takes the shape (( name=A AND container=X ) OR ( name=B AND container=Y )) AND
        // id IN (sub-select), one inner group per map whose container resolves.
        QuerySpec querySpec = new QuerySpec(WTGroup.class);

        if (iterator.hasNext()) {
            querySpec.appendOpenParen();
        }
        boolean isAnyConditionAdded = false;
        while (iterator.hasNext()) {
            Map<String, String> identityStringMap = iterator.next();
            // Providers group name
            String wtGroupName = identityStringMap.get("name");

            // find the container first
            WTContainer container = getContainerFromParamMap(identityStringMap);
            // An unresolved container adds nothing and no OR, so a map with an unknown path is
            // silently left out of the search.
            if (container == null) {
                continue;
            }

            // OR goes only between groups, so the first added group never gets a leading OR.
            if (isAnyConditionAdded) {
                querySpec.appendOr();
            }
            querySpec.appendOpenParen();
            querySpec.appendWhere(new SearchCondition(WTGroup.class, WTGroup.NAME, SearchCondition.EQUAL, wtGroupName), new int[] {});
            querySpec.appendAnd();
            // Matches on the container's numeric id, so the same group name in another context is
            // not picked up.
            querySpec.appendWhere(
                    new SearchCondition(WTGroup.class, "containerReference.key.id", SearchCondition.EQUAL,
                            container.getPersistInfo().getObjectIdentifier().getId()),
                    new int[] { 0 });
            querySpec.appendCloseParen();

            isAnyConditionAdded = true;
        }

        if (isAnyConditionAdded) {
            querySpec.appendCloseParen();
        }

        // return if no condition was provided to filter for.
        if (querySpec.getBindParameterCount() == 0) {
            return result;
        }

        // Create the sub query to filter out profile groups
        QuerySpec subQuerySpec = getSubQueryForProfile();

        // Add this subquery to the current query.
        SearchCondition profileSearchCondition = new SearchCondition(new ClassAttribute(WTGroup.class, "thePersistInfo.theObjectIdentifier.id"), "IN",
                new SubSelectExpression(subQuerySpec));
        // AND binds the whole OR group to the profile filter, so a name-and-container match that
        // fails the sub-select is excluded.
        querySpec.appendAnd();
        querySpec.appendWhere(profileSearchCondition, new int[] { 0 });

        // populate result that contains the filtered list.
        querySpec.setAdvancedQueryEnabled(true);

        QueryResult queryResult = PersistenceHelper.manager.find(querySpec);

        while (queryResult.hasMoreElements()) {
            Persistable persistable = (Persistable) queryResult.nextElement();
            // Results are keyed by the object identifier string, so one group matched by two
            // identity maps appears once.
            result.put(persistable.getPersistInfo().getObjectIdentifier().toString(), ObjectReference.newObjectReference(persistable));
        }
        return result;
    }

    // Selects roleB ids from MembershipLink rows joined to the WTGroup on roleA, with that group's
    // name tested against the PROFILE_GROUPS and DISABLED_PROFILE_GROUPS names; the outer query
    // keeps only groups whose id is among them.
    private QuerySpec getSubQueryForProfile() throws WTException {
        Set<String> groupCategories = new HashSet<String>();
        groupCategories.add(WTContainerHelper.PROFILE_GROUPS.toString());
        groupCategories.add(WTContainerHelper.DISABLED_PROFILE_GROUPS.toString());
        QuerySpec subQuerySpec = new QuerySpec();

        int index0 = subQuerySpec.addClassList(MembershipLink.class, false);
        int index1 = subQuerySpec.addClassList(WTGroup.class, false);

        subQuerySpec.appendSelect(new ClassAttribute(MembershipLink.class, "roleBObjectRef.key.id"), new int[] { index0 }, false);

        subQuerySpec.appendWhere(new SearchCondition(new ClassAttribute(MembershipLink.class, "roleAObjectRef.key.id"), SearchCondition.EQUAL,
                new ClassAttribute(WTGroup.class, "thePersistInfo.theObjectIdentifier.id")), new int[] { index0, index1 });
        subQuerySpec.appendAnd();

        subQuerySpec.appendWhere(new SearchCondition(WTGroup.class, WTGroup.NAME, groupCategories.toArray(new String[groupCategories.size()]), false),
                new int[] { index1 });

        return subQuerySpec;
    }

    private WTContainer getContainerFromParamMap(Map<String, String> identityStringMap) throws WTException {
        WTContainer container = null;
        String containerPath = identityStringMap.get("containerPath");
        // The path "/" stands for the exchange container; any other path is split into
        // organization and application parts.
        if (containerPath.equals("/")) {
            container = WTContainerHelper.service.getExchangeContainer();
        } else {
            Map<String, String> containerNameMap = BACServerHelper.getContainerNameMapFromContainerPath(containerPath);
            String appContainerName = containerNameMap.get(BACServerHelper.APP_CONTAINER);
            String appContainerType = containerNameMap.get(BACServerHelper.APP_CONTAINER_TYPE);
            String orgContainerName = containerNameMap.get(BACServerHelper.ORG_CONTAINER);
            String containerTypeString = null;

            if (appContainerName != null) {
                // Maps the application container class to a ContainerType, e.g.
                // "wt.inf.library.WTLibrary" gives LIBRARY and getAppContainer is asked for that
                // library in the named organization; "java.lang.Object" gives PROGRAM.
                switch (appContainerType) {
                case "wt.pdmlink.PDMLinkProduct":
                    containerTypeString = ContainerType.PRODUCT.toString();
                    break;
                case "wt.projmgmt.admin.Project2":
                    containerTypeString = ContainerType.PROJECT.toString();
                    break;
                case "java.lang.Object":
                    containerTypeString = ContainerType.PROGRAM.toString();
                    break;
                case "wt.inf.library.WTLibrary":
                    containerTypeString = ContainerType.LIBRARY.toString();
                }
            }

            // Falls back to the organization container when the path has no application part or
            // its type matched no case.
            if (containerTypeString == null) {
                container = BACCollectionSvrHelper.getOrgContainer(orgContainerName);
            } else {
                // fetch the container
                container = BACCollectionSvrHelper.getAppContainer(orgContainerName, appContainerName, containerTypeString);
            }
        }
        return container;
    }

    /* filter out the disabled groups from the result */
    @Override
    protected Map<Object, WTReference> filterCollectedObjects(Map<Object, WTReference> collectedObjects) throws WTException {

        // Builds a new map and leaves the input map unchanged.
        Map<Object, WTReference> result = new HashMap<Object, WTReference>();
        Iterator<Map.Entry<Object, WTReference>> iterator = collectedObjects.entrySet().iterator();
        Set<WTGroup> disabledGroups = new HashSet<WTGroup>();
        
        while (iterator.hasNext()) {
            Map.Entry<Object, WTReference> entry = iterator.next();
            WTReference ref = entry.getValue();
            Persistable persistable = ref.getObject();
            // Entries that are not WTGroup objects pass through untouched; only disabled WTGroups
            // are dropped.
            if (persistable instanceof WTGroup) {
                WTGroup wtgroup = (WTGroup) persistable;
                if (wtgroup.isDisabled()) {
                    disabledGroups.add(wtgroup);
                    continue;
                }
            }
            result.put(entry.getKey(), ref);

        }
        // Logged at trace level only, so removed groups leave no record at default logging.
        logger.trace("removed the following disabled groups from collection : " + disabledGroups);
        return result;
    }

    @Override
    public List<ConflictElement> getConflictElements(FederationActionRequest far, List<Map<String, String>> identityParams) throws WTException {

        // Returns null rather than a list; this processor reports no conflict elements.
        return null;
    }

    @Override
    public String getObjType() {
        // This value is written as the object type into each delete-cache entry.
        return "Profile";
    }

    @Override
    public String getObjSelector() {
        // Passed to BACIXBHelper.getIdentityFromObject to build the identity string that keys the
        // delete cache.
        return "ExportedProfileInfo";
    }
}
