/*
 * Collects preference objects tied to a set of named preference categories for the BAC framework.
 * getPrimaryObjects runs one join query from category names through category-definition links. It
 * returns definition identifiers as seeds, plus instance identifiers when the spec names
 * containers or users. getPrimaryRelatedObjects turns definition seeds into instances, but only
 * when those seeds hold no instances yet. getSecondaryRelatedObjects adds clients, categories,
 * their parents and multi-valued instances, and collectDeletedRelatedObjects gathers the matching
 * delete records by name.
 */
package wt.preference.bac;

import com.ptc.windchill.bac.BACCollectionSpec;
import com.ptc.windchill.bac.BACRawCollectionSpec;
import com.ptc.windchill.bac.delegates.DefaultBACRelatedObjectCollector;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.log4j.LogR;
import wt.preference.PreferenceCategory;
import wt.preference.PreferenceCategoryDefinition;
import wt.preference.PreferenceClient;
import wt.preference.PreferenceClientDefinition;
import wt.preference.PreferenceDefinition;
import wt.preference.PreferenceInstance;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

public class PreferenceCategoryRelatedObjectCollector extends DefaultBACRelatedObjectCollector {

    /**
     * Used only for debug, trace, warn and error output, mostly to print the built queries and
     * result collections.
     */
    private static Logger logger = LogR.getLogger(PreferenceCategoryRelatedObjectCollector.class.getName());

    /**
     * Builds a single query whose where clause and select list depend on the spec, and maps each
     * result row to identifiers. A spec without categories yields an empty set.
     */
    @Override
    public WTCollection getPrimaryObjects(BACCollectionSpec bacCollectionSpec) throws WTException
    {
        PreferenceCollectionSpec ccs = new PreferenceCollectionSpec(bacCollectionSpec);
        if (ccs.isCategorySpec())
        {
            List<String> names = ccs.getCategoryNames();
            QuerySpec qs = new QuerySpec();
            // The category-definition link is the first class; roleA of this link is read as a
            // definition id at 94, and roleB is matched to the category id at 79.
            int defIndex = qs.addClassList(PreferenceCategoryDefinition.class, false);
            int catIndex = qs.appendClassList(PreferenceCategory.class, false);
            // Column 0 of every row is the definition id, whichever optional blocks below are
            // added.
            qs.appendSelectAttribute("roleAObjectRef.key.id", defIndex, false); //definition id.
            // The Boolean constant is unboxed; the flag later tells the row loop whether column 1
            // exists.
            boolean collectInstance = Boolean.FALSE;
            WTHashSet containers = null, users = null;
                // Instances are joined only when the spec does not exclude them and names
                // containers or users; this adds the instance id as column 1.
                if (!ccs.isExcludeInstance() && (ccs. isContainerSpec() || ccs.isUserSpec()))
                {
                    collectInstance = Boolean.TRUE;
                    containers = ccs.getContainers();
                    users = ccs.getUsers();
                    int instanceIndex = qs.appendClassList(PreferenceInstance.class, false);
                    qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", instanceIndex, false); //instance id
                    qs.appendWhere( new SearchCondition( PreferenceInstance.class, "thePreferenceDefinitionReference.key.id"
                            , PreferenceCategoryDefinition.class, "roleAObjectRef.key.id") , new int[]{instanceIndex, defIndex});
                    // Each optional block ends with a trailing AND, because the category-name
                    // condition at 83 always closes the where clause.
                    qs.appendAnd();
                    PreferenceCollectionHelper.appendInstanceTypeFilter( containers, users, qs, instanceIndex);
                    qs.appendAnd();
                }
                // The client filter joins clients to the same definition through the
                // client-definition link, with the client as roleA and the definition as roleB. It
                // adds no select column, so the row layout stays unchanged.
                if (ccs.isClientSpec()){
                    List<String> clientNames = ccs.getClientNames();
                    int defIndex2 = qs.appendClassList(PreferenceClientDefinition.class, false);
                    int clientIndex =   qs.appendClassList(PreferenceClient.class, false);
                    qs.appendWhere(new SearchCondition( PreferenceClient.class, "thePersistInfo.theObjectIdentifier.id"
                        , PreferenceClientDefinition.class,     "roleAObjectRef.key.id"),new int[] { clientIndex, defIndex2 });
                    qs.appendAnd();

                    qs.appendWhere( new SearchCondition(PreferenceCategoryDefinition.class, "roleAObjectRef.key.id",
                            PreferenceClientDefinition.class, "roleBObjectRef.key.id"),
                            new int[] { defIndex, defIndex2 });
                    qs.appendAnd();

                    qs.appendWhere(new SearchCondition( PreferenceClient.class, "name", clientNames.toArray(new String[0]), false, false), new int[] { clientIndex });
                    qs.appendAnd();
            }

            qs.appendWhere(new SearchCondition( PreferenceCategory.class, "thePersistInfo.theObjectIdentifier.id"
                    , PreferenceCategoryDefinition.class, "roleBObjectRef.key.id") , new int[]{catIndex, defIndex});
            qs.appendAnd();

            qs.appendWhere(new SearchCondition( PreferenceCategory.class, "name", names.toArray(new String[0]), false, false),
                   new int[]{catIndex} );

            if (logger.isDebugEnabled())
                logger.debug("Preference client seed objects query "+qs);

            // A definition can come back once per matching instance. For a definition with three
            // instances, three rows give one definition and three instance identifiers, because
            // the hash set drops the repeated definition.
            QueryResult qr = PersistenceServerHelper.manager.query(qs);
            WTCollection collection = new WTHashSet(qr.size());
            while (qr.hasMoreElements()){
                Object[] obj = (Object[]) qr.nextElement();
                // Id columns arrive as BigDecimal and are narrowed to long before building
                // identifiers.
                long defId = ((BigDecimal) obj[0]).longValue();
                collection.add( ObjectIdentifier.newObjectIdentifier(PreferenceDefinition.class, defId ));
                if (collectInstance) {
                    long instanceId = ((BigDecimal) obj[1]).longValue();
                    collection.add( ObjectIdentifier.newObjectIdentifier(PreferenceInstance.class, instanceId ));
                }
            }
            if (logger.isDebugEnabled())
                logger.debug("Seed collection "+collection);
            return collection;

        }
        // Empty result for specs that carry no category names.
        return  new WTHashSet(1);
    }

    /**
     * Expands definition seeds into links and related objects. The parent-client lookup reads the
     * clients found at 112, and the parent-category lookup reads the categories found at 121. Each
     * lookup therefore has to stay after the link collection it depends on.
     */
    @Override
    public WTCollection getSecondaryRelatedObjects(WTCollection secondarySeedCollection) throws WTException {
        // Only definition seeds drive the link lookups; instance seeds are used only for the
        // multi-valued step at 132.
        WTCollection definitionCollection = secondarySeedCollection.subCollection(PreferenceDefinition.class);
        WTCollection collection = new WTHashSet(definitionCollection.size());
        PreferenceCollectionHelper.collectLinkAndRoleA(definitionCollection.toIdArray(),
                collection, PreferenceClientDefinition.class, PreferenceClient.class);
        WTCollection clientCollection = collection.subCollection(PreferenceClient.class);
        if (logger.isTraceEnabled())
            logger.trace("Fetch parent clients for "+clientCollection);

        // The parent lookup is skipped when no client was linked to any seed definition.
        if (clientCollection != null && !clientCollection.isEmpty())
            collection.addAll( PreferenceCollectionHelper.collectParentClients(clientCollection) );

        PreferenceCollectionHelper.collectLinkAndRoleB(definitionCollection.toIdArray(),
                collection, PreferenceCategoryDefinition.class, PreferenceCategory.class);

        WTCollection categoryCollection = collection.subCollection(PreferenceCategory.class);
        if (logger.isTraceEnabled())
            logger.trace("Fetch parent categories for "+categoryCollection);

        // Same guard for categories: parents are fetched only when at least one category was
        // found.
        if (categoryCollection != null && !categoryCollection.isEmpty())
            collection.addAll( PreferenceCollectionHelper.collectParentCategories(categoryCollection) );
        //Adds multivalued preferenceinstances based upon the seed collection passed as
        //argument
        PreferenceCollectionHelper.collectMultiValuePreferenceInstances(collection,
                secondarySeedCollection.subCollection(PreferenceInstance.class));
        return collection;
    }

    /**
     * Adds preference instances for the seed definitions. An empty seed collection, or a case with
     * nothing to collect, yields an empty set.
     */
    @Override
    public WTCollection getPrimaryRelatedObjects(WTCollection primarySeedCollection,
            BACCollectionSpec bacCollectionSpec) throws WTException {
        if (!primarySeedCollection.isEmpty())
        {
            PreferenceCollectionSpec cps = new PreferenceCollectionSpec(bacCollectionSpec);
            // With instances excluded, instances are still gathered when a type or visibility
            // filter is set. Without either filter, nothing is returned.
            if (cps.isExcludeInstance())
            {
                if (!cps.isFilteronInstanceType() && !cps.isFilterOnVisibility())
                    return new WTHashSet(1);

                QuerySpec qs = new QuerySpec();
                int instanceIndex = qs.appendClassList( PreferenceInstance.class, false);
                int definitionIndex = qs.appendClassList( PreferenceDefinition.class, false);
                qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id",instanceIndex, false); //instance id
                qs.appendWhere(new SearchCondition( PreferenceDefinition.class, "thePersistInfo.theObjectIdentifier.id"
                        , PreferenceInstance.class, "thePreferenceDefinitionReference.key.id"),
                         new int[]{definitionIndex, instanceIndex});
                qs.appendAnd();
                // Restricts the query to the ids of the definition seeds; other seed types are
                // ignored.
                long[] oidArray = primarySeedCollection.subCollection(PreferenceDefinition.class).toIdArray();
                qs.appendWhere(new SearchCondition(PreferenceDefinition.class , "thePersistInfo.theObjectIdentifier.id", oidArray, false) ,new int[] { definitionIndex });
                // The filter conditions are added by the helper, which takes the whole spec to
                // decide their values.
                if (cps.isFilteronInstanceType())
                {
                    PreferenceCollectionHelper.appendInstanceTypeFilterCondition(qs, instanceIndex, cps);
                }
                if(cps.isFilterOnVisibility())
                {
                    PreferenceCollectionHelper.appendvisibilityFilterCondition(qs, definitionIndex, cps);
                }

                if (logger.isDebugEnabled())
                    logger.debug("Instance collection query for exclude instances in categoryrelatedobjectcollector : "+qs);

                QueryResult qr = PersistenceServerHelper.manager.query(qs);
                WTCollection collection = new WTHashSet(qr.size());
                while (qr.hasMoreElements()){
                    Object[] obj = (Object[]) qr.nextElement();
                    long instanceId = ((BigDecimal) obj[0]).longValue();
                    collection.add( ObjectIdentifier.newObjectIdentifier(PreferenceInstance.class, instanceId ));
                }
                if (logger.isDebugEnabled())
                    logger.debug("Seed collection "+collection);
                return collection;
            }
            else
            {
                // Seeds that already hold instances came from the container or user branch of
                // getPrimaryObjects, so an empty set is returned instead of collecting them twice.
                if (primarySeedCollection.subCollection(PreferenceInstance.class).size() > 0)
                {
                    logger.warn("Instances are already collected during seed objects");
                    return new WTHashSet(1);
                }
                WTCollection definitionCollection = primarySeedCollection.subCollection(PreferenceDefinition.class);
                if (logger.isDebugEnabled())
                    logger.debug("Collecting related objects for definitions "+definitionCollection);

                // Otherwise every instance of the seed definitions is fetched through the helper.
                if (definitionCollection != null && !definitionCollection.isEmpty())
                    return PreferenceCollectionHelper.getPreferenceInstanceByDefinitions(definitionCollection);

                // Reached when the seeds contain neither instances nor definitions.
                logger.warn("No seed collection found");
            }
        }
        return new WTHashSet(1);
    }


    /**
     * Gathers delete records reachable from the named categories: link records, definition
     * records, instance records, multi-valued instance records, client records and category
     * records. definitionNames collects names from link records and from current category
     * definitions. It may then be narrowed before the client and definition records are added.
     */
    @Override
    public WTCollection collectDeletedRelatedObjects(BACRawCollectionSpec bacRawCollectionSpec)
            throws WTException {
        PreferenceCollectionSpec ccs = new PreferenceCollectionSpec(bacRawCollectionSpec);
        WTCollection collection = new WTHashSet();
        // A set, so a definition named by several link records or categories is processed once.
        Set<String> definitionNames = new HashSet<>();
        if (ccs.isCategorySpec())
        {
            QuerySpec qs = new QuerySpec();
            int catIndex = qs.addClassList(PCategoryLinkDeleteRecord.class, false);
            qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id",catIndex, false);
            qs.appendSelectAttribute("definitionName",catIndex, false);
            List<String> names = ccs.getCategoryNames();
            qs.appendWhere(new SearchCondition( PCategoryLinkDeleteRecord.class, "categoryName", names.toArray(new String[0]), false, false), new int[]{ catIndex});
            if (logger.isDebugEnabled())
                logger.debug("Query for collecting deleted category definition link records "+qs);
            QueryResult qr = PersistenceServerHelper.manager.query(qs);
            while (qr.hasMoreElements())
            {
                Object[] obj = (Object[]) qr.nextElement();
                long recordId = ((BigDecimal) obj[0]).longValue();
                collection.add(ObjectIdentifier.newObjectIdentifier(PCategoryLinkDeleteRecord.class, recordId ));
                // Column 1 holds the definition name stored in each link delete record; it feeds
                // the name-based lookups below.
                definitionNames.add(obj[1].toString());
            }
            // The keys of this map are compared with definition names at 261, so each entry stands
            // for one deleted definition by name.
            Map<String, ?> preferenceDefinitionDeleteRecords = PreferenceCollectionHelper.collectDeletedDefinitions( definitionNames);
            if (!preferenceDefinitionDeleteRecords.isEmpty() && logger.isDebugEnabled())
            {
                logger.debug("Deleted Definition records "+preferenceDefinitionDeleteRecords.keySet());
            }
            //get all the related definitions, as link records may not be available
            definitionNames.addAll(PreferenceCollectionHelper.getDefinitionsForCategories(names));
            Set<String> retainedDefinitions = new HashSet<>();
            // Only the non-excluded branch can set this; when instances are excluded, names and
            // definition records are never narrowed.
            boolean isFiltered = false;
            if(ccs.isExcludeInstance())
            {
                if(ccs.isFilteronInstanceType() || ccs.isFilterOnVisibility())
                {
                    //collect all deleted preferenceinstances if spec is excluded with instances
                    PreferenceCollectionHelper.collectDeletedInstances(definitionNames,collection,ccs,retainedDefinitions);
                }

            }
            else
            {
                //collect all deleted preferenceinstances
                isFiltered = PreferenceCollectionHelper.collectDeletedInstances( definitionNames , collection, ccs, retainedDefinitions);
            }
            // Filled by the helper with the names of definitions that have multi-valued instance
            // records.
            Set<String> multiValuedDefinitions = new HashSet();
            PreferenceCollectionHelper.collectDeletedMultiValuedInstances(definitionNames,collection,ccs,multiValuedDefinitions);
            // Under filtering, only definitions with retained or multi-valued instances keep their
            // records. For example, names {A,B,C} with retained {A} and multi-valued {C} narrow
            // both the map and the names to {A,C}.
            if(isFiltered)
            {
                retainedDefinitions.addAll(multiValuedDefinitions);
                if (retainedDefinitions.isEmpty())// if no instances are required, add no definition records
                {
                    // Clearing the names also means no client records are collected at 266.
                    preferenceDefinitionDeleteRecords.clear();
                    definitionNames.clear();
                }
                else
                {
                    // Retaining on the key set removes the matching map entries, so their values
                    // are not added at 267.
                    preferenceDefinitionDeleteRecords.keySet().retainAll(retainedDefinitions);
                    definitionNames.retainAll(retainedDefinitions);//if filter is on instance retain the definitions that are required
                }
            }            
            //collect all deleted client records
            PreferenceCollectionHelper.collectDeletedClientAndLinks(definitionNames, collection, ccs);
            collection.addAll(preferenceDefinitionDeleteRecords.values());
            collection.addAll(collectDeletedCategories(names));
            return collection;
        }
        // Without category names the delegate cannot select anything, so the superclass handles
        // the spec.
        logger.error("Internal error : Category collection delegate called without category names");
        return super.collectDeletedRelatedObjects(bacRawCollectionSpec);
    }

    /**
     * Looks up category delete records by category name, and the helper turns the query result
     * into a collection of identifiers.
     */
    private WTCollection collectDeletedCategories(List<String> categoryList) throws WTException{
        QuerySpec qs = new QuerySpec();
        int index = qs.addClassList(PCategoryDeleteRecord.class, false);
        qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id",index, false);
        // The name list is passed as an array for the IN-style name condition, the same way as the
        // category-name conditions elsewhere in this class.
        qs.appendWhere(new SearchCondition( PCategoryDeleteRecord.class, "categoryName", categoryList.toArray(new String[categoryList.size()]), false, false), new int[]{ index});
        if (logger.isDebugEnabled())
            logger.debug(" collectDeletedCategories query "+qs);
        return PreferenceCollectionHelper.getOidCollectionFromQuery(qs, PCategoryDeleteRecord.class);
    }
}
