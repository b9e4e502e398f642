/*
 * Gathers object ids for a BAC related-object collector scoped to named preference clients.
 * getPrimaryObjects builds the seed set from the client-to-definition link table, optionally
 * adding preference instances. getSecondaryRelatedObjects and getPrimaryRelatedObjects then expand
 * an already collected set of children. collectDeletedRelatedObjects assembles delete-record ids
 * for the same clients. getPrimaryObjects, getPrimaryRelatedObjects and
 * collectDeletedRelatedObjects read their options through a PreferenceCollectionSpec built from
 * the incoming spec. The queries written here select raw id columns and wrap them as
 * ObjectIdentifier keys, so they add references without loading the persistables.
 */
package wt.preference.bac;

import com.ptc.windchill.bac.BACCollectionSpec;
import com.ptc.windchill.bac.BACRawCollectionSpec;
import com.ptc.windchill.bac.delegates.DefaultBACRelatedObjectCollector;
import com.ptc.windchill.bac.specfile.jaxb.WTUser;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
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

/**
 * Only client specs produce seed objects. Without client names, getPrimaryObjects returns an empty
 * set and collectDeletedRelatedObjects hands off to the superclass.
 */
public class PreferenceClientRelatedObjectCollector extends DefaultBACRelatedObjectCollector {
    private static Logger logger = LogR.getLogger(PreferenceClientRelatedObjectCollector.class.getName());

    /**
     * Joins PreferenceClient to PreferenceClientDefinition, matching the client id against roleA,
     * and filters by client name; each link's roleB id is taken as a definition id. When instances
     * are wanted, PreferenceInstance rows whose definition reference equals that roleB id are
     * joined in. Returns an empty WTHashSet when the spec names no clients.
     */
    public WTCollection getPrimaryObjects(BACCollectionSpec bacSpec) throws WTException {
        PreferenceCollectionSpec spec = new PreferenceCollectionSpec(bacSpec);
        if (spec.isClientSpec()) {
            List<String> clients = spec.getClientNames();
            QuerySpec query = new QuerySpec();
            int prefDefIdx = query.addClassList(PreferenceClientDefinition.class, false);
            int clientIdx = query.appendClassList(PreferenceClient.class, false);

            // The definition id is selected first, so column 0 of every row is a
            // PreferenceDefinition id.
            query.appendSelectAttribute("roleBObjectRef.key.id", prefDefIdx, false);

            // When contexts or users are given, instance ids are selected as a second column
            boolean collectInstance = false;
            // The join is added only when instances are not excluded. The trailing appendAnd
            // leaves the WHERE clause open for the client join that follows unconditionally.
            if (!spec.isExcludeInstance() && (spec.isContainerSpec() || spec.isUserSpec())) {
                WTHashSet contexts = spec.getContainers();
                WTHashSet users = spec.getUsers();
                collectInstance = true;
                int instIdx = query.appendClassList(PreferenceInstance.class, false);
                query.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", instIdx, false);
                SearchCondition instanceDef = new SearchCondition(PreferenceInstance.class,
                        "thePreferenceDefinitionReference.key.id",
                        PreferenceClientDefinition.class, "roleBObjectRef.key.id");
                query.appendWhere(instanceDef, new int[] { instIdx, prefDefIdx });
                query.appendAnd();
                // Either set may be null or empty here, because only one of the container or user
                // spec has to be present to reach this branch.
                PreferenceCollectionHelper.appendInstanceTypeFilter(contexts, users, query, instIdx);
                query.appendAnd();
            }

            SearchCondition clientCond = new SearchCondition(PreferenceClient.class,
                    "thePersistInfo.theObjectIdentifier.id",
                    PreferenceClientDefinition.class, "roleAObjectRef.key.id");
            query.appendWhere(clientCond, new int[] { clientIdx, prefDefIdx });
            query.appendAnd();
            // Keeps only clients whose name is among the requested client names; the two false
            // flags are passed through as given.
            query.appendWhere(new SearchCondition(PreferenceClient.class, "name", clients.toArray(new String[clients.size()]), false, false),
                    new int[] { clientIdx });

            if (logger.isDebugEnabled()) {
                logger.debug("Preference client seed objects query " + query);
            }
            QueryResult qr = PersistenceServerHelper.manager.query(query);
            // Sized from the row count. Repeated definition ids collapse in the set, for example
            // when a definition is linked to two requested clients or joined with several
            // instances.
            WTCollection seedCollection = new WTHashSet(qr.size());

            while (qr.hasMoreElements()) {
                Object[] oids = (Object[]) qr.nextElement();
                // Ids arrive as BigDecimal column values and are narrowed to long, which builds
                // the key without loading the definition.
                BigDecimal id = (BigDecimal) oids[0];
                long idLong = id.longValue();
                ObjectIdentifier key = ObjectIdentifier.newObjectIdentifier(PreferenceDefinition.class, idLong);
                seedCollection.add(key);

                // Column 1 exists only when the instance join was added above, so it is read under
                // the same flag.
                if (collectInstance) {
                    id = (BigDecimal) oids[1];
                    idLong = id.longValue();
                    key = ObjectIdentifier.newObjectIdentifier(PreferenceInstance.class, idLong);
                    seedCollection.add(key);
                }
            }
            if (spec.isExcludeInstance() && spec.isFilterOnVisibility()) {
                List<Integer> visibility = spec.getVisibility();
                Iterator itr = seedCollection.subCollection(PreferenceInstance.class).persistableIterator();
                while (itr.hasNext()) {
                    PreferenceInstance instance = (PreferenceInstance) itr.next();
                    if (visibility.contains(instance.getPreferenceDefinition().getVisibility())) {
                        seedCollection.remove(instance);
                    }

                }
            }
            if (logger.isTraceEnabled()) {
                logger.trace("Seed collection " + seedCollection);
            }
            return seedCollection;
        }
        return new WTHashSet(1);
    }

    /**
     * Expands the definitions among children in four steps: first their categories, then the
     * parents of those categories, then their clients, then the clients' parents. Finally, results
     * and the children's instances are handed to the multi-value instance helper. The link helpers
     * write into results, so each later subCollection call sees what the earlier steps added.
     */
    public WTCollection getSecondaryRelatedObjects(WTCollection children) throws WTException {
        WTCollection prefDefs = children.subCollection(PreferenceDefinition.class);
        WTCollection results = new WTHashSet(prefDefs.size());
        PreferenceCollectionHelper.collectLinkAndRoleB(prefDefs.toIdArray(), results, PreferenceCategoryDefinition.class,
                PreferenceCategory.class);
        // At this point only categories reached by the link step are in results, so the parent
        // lookup covers just those.
        WTCollection categories = results.subCollection(PreferenceCategory.class);
        if (logger.isTraceEnabled()) {
            logger.trace("Fetch parent categories for " + categories);
        }
        // Skips the parent query when no definition has a category.
        if (categories != null && !categories.isEmpty()) {
            results.addAll(PreferenceCollectionHelper.collectParentCategories(categories));
        }
        // Reuses the same definition ids as the category step, so clients are found independently
        // of the category results.
        PreferenceCollectionHelper.collectLinkAndRoleA(prefDefs.toIdArray(), results, PreferenceClientDefinition.class,
                PreferenceClient.class);
        WTCollection allClients = results.subCollection(PreferenceClient.class);
        if (logger.isTraceEnabled()) {
            logger.trace("Fetch parent clients for " + allClients);
        }
        if (allClients != null && !allClients.isEmpty()) {
            results.addAll(PreferenceCollectionHelper.collectParentClients(allClients));
        }
        PreferenceCollectionHelper.collectMultiValuePreferenceInstances(results, children.subCollection(PreferenceInstance.class));
        return results;
    }

    /**
     * Finds the instances belonging to the collected definitions. When instances are excluded, the
     * query is narrowed by the type and/or visibility filter conditions, and an empty set is
     * returned when neither filter is set. Otherwise all instances of the definitions are
     * returned. Empty children give an empty set.
     */
    public WTCollection getPrimaryRelatedObjects(WTCollection children, BACCollectionSpec bacSpec) throws WTException {
        if (!children.isEmpty()) {
            PreferenceCollectionSpec spec = new PreferenceCollectionSpec(bacSpec);
            if(spec.isExcludeInstance()) {
                if(spec.isFilteronInstanceType() || spec.isFilterOnVisibility() ) {

                    QuerySpec qspec = new QuerySpec();
                    int instClass = qspec.appendClassList(PreferenceInstance.class, false);
                    int prefDefClass = qspec.appendClassList(PreferenceDefinition.class, false);
                    qspec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", instClass, false);
                    SearchCondition instDefSearch = new SearchCondition(PreferenceDefinition.class,
                            "thePersistInfo.theObjectIdentifier.id", PreferenceInstance.class, "thePreferenceDefinitionReference.key.id");
                    qspec.appendWhere(instDefSearch, new int[]{prefDefClass,instClass});
                    qspec.appendAnd();

                    // Only the PreferenceDefinition ids among children constrain the query; other
                    // child types are ignored.
                    long defs[] = children.subCollection(PreferenceDefinition.class).toIdArray();

                    SearchCondition defIdsSearch = new SearchCondition(PreferenceDefinition.class,
                            "thePersistInfo.theObjectIdentifier.id", defs, false);
                    qspec.appendWhere(defIdsSearch, new int[]{prefDefClass});

                    // The type filter applies to the instance table and the visibility filter to
                    // the definition table; each helper gets the spec to read its values.
                    if(spec.isFilteronInstanceType()) {
                        PreferenceCollectionHelper.appendInstanceTypeFilterCondition(qspec,instClass,spec);
                    }

                    if(spec.isFilterOnVisibility() ) {
                        PreferenceCollectionHelper.appendvisibilityFilterCondition(qspec,prefDefClass,spec);
                    }

                    if (logger.isDebugEnabled()) {
                        logger.debug("Instance collection query for exclude instances in categoryrelatedobjectcollector : " + qspec);
                    }
                    QueryResult qr = PersistenceServerHelper.manager.query(qspec);
                    WTCollection result = new WTHashSet(qr.size());

                    // Column 0 holds the instance id, the only selected column.
                    while (qr.hasMoreElements()) {
                        Object[] oids = (Object[]) qr.nextElement();
                        BigDecimal id = (BigDecimal) oids[0];
                        long idLong = id.longValue();
                        ObjectIdentifier key = ObjectIdentifier.newObjectIdentifier(PreferenceInstance.class, idLong);
                        result.add(key);
                    }
                    if (logger.isDebugEnabled()) {
                        logger.debug("Seed collection " + result);
                    }

                    return result;
                }
                else {
                    return new WTHashSet(1);
                }
            }
            // Instances already among children mean they were collected with the seed, as
            // getPrimaryObjects does when contexts or users are given, so the lookup by definition
            // is skipped.
            if(children.subCollection(PreferenceInstance.class).size() > 0) {
                logger.warn("Instances may already collected during seed objects");
                return new WTHashSet(1);
            }
            WTCollection defs = children.subCollection(PreferenceDefinition.class);
            if (logger.isTraceEnabled()) {
                logger.trace("Collecting related objects for definitions " + defs);
            }
            if (defs != null && !defs.isEmpty()) {
                return PreferenceCollectionHelper.getPreferenceInstanceByDefinitions(defs);
            }
            logger.warn("No seed collection found");
        }
        return new WTHashSet(1);
    }

    /**
     * Assembles delete-record ids for the requested clients in this order: client-definition link
     * records (while gathering their definition names), deleted definition records for those
     * names, deleted instances, MVP instance records, deleted categories and links, and finally
     * deleted client records. Everything goes into one WTHashSet.
     */
    @Override
    public WTCollection collectDeletedRelatedObjects(BACRawCollectionSpec bacRawSpec) throws WTException {
        PreferenceCollectionSpec spec = new PreferenceCollectionSpec(bacRawSpec);
        WTCollection results = new WTHashSet();
        // Holds the distinct definition names taken from the link records; it drives the
        // definition and category lookups below.
        Set<String> definitions = new HashSet<>();
        if (spec.isClientSpec()) {
            QuerySpec query = new QuerySpec();
            int idx = query.addClassList(PClientLinkDeleteRecord.class, false);
            query.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", idx, false);
            query.appendSelectAttribute("definitionName", idx, false);
            List<String> clients = spec.getClientNames();
            query.appendWhere(new SearchCondition(PClientLinkDeleteRecord.class, "clientName", clients.toArray(new String[clients.size()]), false, false),
                    new int[] { idx });
            if (logger.isDebugEnabled()) {
                logger.debug("Query for collecting deleted records " + query);
            }
            QueryResult qr = PersistenceServerHelper.manager.query(query);
            while (qr.hasMoreElements()) {
                Object[] oids = (Object[]) qr.nextElement();
                BigDecimal id = (BigDecimal) oids[0];
                long idLong = id.longValue();
                ObjectIdentifier key = ObjectIdentifier.newObjectIdentifier(PClientLinkDeleteRecord.class, idLong);
                results.add(key);
                // Column 1 is definitionName, and it must be non-null here since toString is
                // called on it.
                definitions.add(oids[1].toString());
            }
            Map<String, ObjectIdentifier> defRecords = PreferenceCollectionHelper.collectDeletedDefinitions(definitions);
            if (!defRecords.isEmpty()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Deleted Definition records " + defRecords.keySet());
                }
                results.addAll(defRecords.values());
            }
            // Deleted instances are skipped only when instances are excluded and no type or
            // visibility filter is set. When a filter is set, the records are gathered under that
            // filter.
            if (spec.isExcludeInstance()) {
                if (spec.isFilteronInstanceType() || spec.isFilterOnVisibility()) {
                    collectDeletedInstancesByClient(clients, results, spec);
                }
            } else {
                collectDeletedInstancesByClient(clients, results, spec);
            }
            // Runs regardless of the exclude setting.
            collectDeletedMVPInstancesByClient(clients, results, spec);
            // The category lookup runs only when the link records supplied at least one definition
            // name.
            if(!definitions.isEmpty()) {        
                PreferenceCollectionHelper.collectDeletedCategoryAndLinks(definitions, results, spec);
            }
            results.addAll(collectDeletedClients(clients));
            return results;
        }
        // Reached when the spec names no client; the error is logged and the superclass decides
        // the result.
        logger.error("Internal error : Client collection delegate called without client names");
        return super.collectDeletedRelatedObjects(bacRawSpec);
    }

    /**
     * Returns ids of PClientDeleteRecord rows whose clientName is among the requested clients; the
     * helper builds them from the single selected id column.
     */
    private WTCollection collectDeletedClients(List<String> clients) throws WTException {
        QuerySpec qspec = new QuerySpec();
        int idx = qspec.addClassList(PClientDeleteRecord.class, false);
        qspec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", idx, false);
        qspec.appendWhere(
                new SearchCondition(PClientDeleteRecord.class, "clientName", clients.toArray(new String[clients.size()]),
                        false, false),
                new int[] { idx });
        if (logger.isDebugEnabled()) {
            logger.debug(" collectDeletedCategories query " + qspec);
        }
        WTCollection result = PreferenceCollectionHelper.getOidCollectionFromQuery(qspec, PClientDeleteRecord.class);
        return result;
    }

    /**
     * Adds PInstanceDeleteRecord ids for the clients to results. Extra ANDed conditions narrow
     * them by raw users and by containers, and, when instances are excluded, by instance type and
     * visibility.
     */
    private void collectDeletedInstancesByClient(List<String> clients, WTCollection results, PreferenceCollectionSpec spec)
            throws WTException {
        QuerySpec qspec = new QuerySpec();
        int idx = qspec.addClassList(PInstanceDeleteRecord.class, false);
        qspec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", idx, false);
        qspec.appendWhere(
                new SearchCondition(PInstanceDeleteRecord.class, "clientName", clients.toArray(new String[clients.size()]),
                        false, false),
                new int[] { idx });

        // Each narrowing is appended only for a non-empty set and is preceded by appendAnd,
        // because the client condition is already in place. getRawUsers returns an empty list
        // rather than null.
        if (spec.isRawUserSpec() || spec.isContainerSpec()) {
            List<WTUser> contextspecs = spec.getRawUsers();
            WTHashSet contextSpecs = spec.getContainers();
            if (!contextspecs.isEmpty()) {
                qspec.appendAnd();
                PreferenceCollectionHelper.addUserConditionToDeleteInstance(qspec, idx, contextspecs);
            }
            if (!contextSpecs.isEmpty()) {
                qspec.appendAnd();
                PreferenceCollectionHelper.addContainersToDeleteInstance(qspec, idx, contextSpecs);
            }
        }
        if (spec.isExcludeInstance()) {
            if (spec.isFilteronInstanceType()) {
                // The condition takes strings, so each integer code is converted; for example [16,
                // 8] becomes {"16", "8"}. The final true flag is passed through as given.
                String instTypes[] = new String[spec.getInstanceType().size()];
                int i = 0;
                for (int instType : spec.getInstanceType()) {
                    instTypes[i++] = String.valueOf(instType);
                }
                qspec.appendAnd();
                qspec.appendWhere(
                        new SearchCondition(PInstanceDeleteRecord.class, "instanceType", instTypes,
                                true),
                        new int[] { idx });

            }
            // Converted the same way as the type codes, for example [192] becomes {"192"}.
            if (spec.isFilterOnVisibility()) {
                String visibilities[] = new String[spec.getVisibility().size()];
                int i = 0;
                for (int visibility : spec.getVisibility()) {
                    visibilities[i++] = String.valueOf(visibility);
                }
                qspec.appendAnd();
                qspec.appendWhere(
                        new SearchCondition(PInstanceDeleteRecord.class, "visibility", visibilities,
                                true),
                        new int[] { idx });

            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug(" collectDeletedInstancesByClient " + qspec);
        }
        results.addAll(PreferenceCollectionHelper.getOidCollectionFromQuery(qspec, PInstanceDeleteRecord.class));
    }

    /**
     * Follows the same pattern as collectDeletedInstancesByClient, but for
     * MVPInstanceDeleteRecord: it applies the client, user and container conditions and no type or
     * visibility filter.
     */
    private void collectDeletedMVPInstancesByClient(List<String> clients, WTCollection results, PreferenceCollectionSpec spec)
            throws WTException {
        QuerySpec qspec = new QuerySpec();
        int idx = qspec.addClassList(MVPInstanceDeleteRecord.class, false);
        qspec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", idx, false);
        qspec.appendWhere(
                new SearchCondition(MVPInstanceDeleteRecord.class, "clientName", clients.toArray(new String[clients.size()]),
                        false, false),
                new int[] { idx });

        if (spec.isRawUserSpec() || spec.isContainerSpec()) {
            List<WTUser> contextspecs = spec.getRawUsers();
            WTHashSet contextSpecs = spec.getContainers();
            if (!contextspecs.isEmpty()) {
                qspec.appendAnd();
                PreferenceCollectionHelper.addUserConditionToDeleteMVPInstance(qspec, idx, contextspecs);
            }
            if (!contextSpecs.isEmpty()) {
                qspec.appendAnd();
                PreferenceCollectionHelper.addContainersToDeleteMVPInstance(qspec, idx, contextSpecs);
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug(" collectDeletedInstancesByClient " + qspec);
        }
        results.addAll(PreferenceCollectionHelper.getOidCollectionFromQuery(qspec, MVPInstanceDeleteRecord.class));
    }
}
