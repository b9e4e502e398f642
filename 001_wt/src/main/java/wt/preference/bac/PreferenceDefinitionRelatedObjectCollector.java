/*
 * Collects preference definitions, and optionally their instances, for a BAC collection.
 * Definitions are chosen by name and narrowed by the category, client, container, user, instance
 * type or visibility settings of the collection spec. getPrimaryObjects works in two steps: a
 * definition query yields definition ids, and those ids feed an instance query whose rows add both
 * instance and definition identifiers. getPrimaryRelatedObjects adds instances for the seeded
 * definitions only when the seed holds none, while getSecondaryRelatedObjects hands the seed to a
 * shared helper. collectDeletedRelatedObjects gathers delete records by definition name and may
 * trim those names to the ones found in instance delete records.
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
import wt.fc.PersistenceHelper;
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

public class PreferenceDefinitionRelatedObjectCollector extends DefaultBACRelatedObjectCollector {

	private static Logger logger = LogR.getLogger(PreferenceDefinitionRelatedObjectCollector.class.getName());

	/**
	 * Get the persistable objects which have to be collected directly as a result of
	 * the definition of a specific collection, the seed collection.
	 * 
	 * @param pCollectionSpec the definition of the BAC collection as given by the
	 *                        user (e.g. contextual information, user settings)
	 * @return list of persistables which have to be collected
	 * @throws WTException
	 */
	@Override
	public WTCollection getPrimaryObjects(BACCollectionSpec pCollectionSpec) throws WTException {
		logger.debug("getSeedObjects starts");
		PreferenceCollectionSpec collectionSpec = new PreferenceCollectionSpec(pCollectionSpec);
		WTCollection result = new WTHashSet();
		QuerySpec querySpec = new QuerySpec();
		// The definition class is added without being selected as a whole object, so only the id
		// chosen below comes back; every later condition on PreferenceDefinition in this query
		// must name definitionIndex.
		int definitionIndex = querySpec.addClassList(PreferenceDefinition.class, false);

		querySpec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", definitionIndex, false);
		List<String> names = collectionSpec.getNames();

		if (logger.isDebugEnabled()) {
			logger.debug("Definition names from Spec " + names);
		}

		// A null or empty name list is rejected at once. The name filter is the mandatory base of
		// the query, and the category and client filters below can only narrow it further.
		if (names == null || names.isEmpty()) {
			throw new IllegalArgumentException("Preference definition collection without names is invalid." + names);
		} else {
			// Matches every definition whose name equals any entry of the list.
			SearchCondition sc = new SearchCondition(PreferenceDefinition.class, "name",
					names.toArray(new String[names.size()]), false, false);
			querySpec.appendWhere(sc, new int[] { definitionIndex });

			if (collectionSpec.isCategorySpec()) {
				List<String> categories = collectionSpec.getCategoryNames();
				logger.debug("Applying Category name based spec " + categories);
				int defToCatIndex = querySpec.appendClassList(PreferenceCategoryDefinition.class, false);
				int catIndex = querySpec.appendClassList(PreferenceCategory.class, false);
				// The query already holds the name condition, so appendAnd must come before each
				// further where clause. The helper is given the definition, link and category
				// indices to join, and the category name filter is then applied on the category
				// index.
				querySpec.appendAnd();
				PreferenceCollectionHelper.applyJoinCategoryDefinition(querySpec, definitionIndex, defToCatIndex,
						catIndex);
				SearchCondition catCondition = new SearchCondition(PreferenceCategory.class, "name",
						categories.toArray(new String[categories.size()]), false, false);
				querySpec.appendWhere(catCondition, new int[] { catIndex });
			}

			if (collectionSpec.isClientSpec()) {
				List<String> clients = collectionSpec.getClientNames();
				logger.debug("Applying Client name based spec " + clients);
				int defToCliIndex = querySpec.appendClassList(PreferenceClientDefinition.class, false);
				int clientIndex = querySpec.appendClassList(PreferenceClient.class, false);
				querySpec.appendAnd();
				// Two join conditions chain the definition to the client: the definition id must
				// equal the link's role B id, and the client id must equal the link's role A id.
				// The client name filter that follows keeps only definitions linked to a listed
				// client.
				SearchCondition defToCliCondition = new SearchCondition(PreferenceDefinition.class,
						"thePersistInfo.theObjectIdentifier.id", PreferenceClientDefinition.class,
						"roleBObjectRef.key.id");
				querySpec.appendWhere(defToCliCondition, new int[] { definitionIndex, defToCliIndex });
				querySpec.appendAnd();
				SearchCondition cliToLinkCondition = new SearchCondition(PreferenceClient.class,
						"thePersistInfo.theObjectIdentifier.id", PreferenceClientDefinition.class,
						"roleAObjectRef.key.id");
				querySpec.appendWhere(cliToLinkCondition, new int[] { clientIndex, defToCliIndex });
				querySpec.appendAnd();
				SearchCondition cliCondition = new SearchCondition(PreferenceClient.class, "name",
						clients.toArray(new String[clients.size()]), false, false);
				querySpec.appendWhere(cliCondition, new int[] { clientIndex });
			}
			if (logger.isDebugEnabled()) {
				logger.debug("getPrimaryObjects Query " + querySpec);
			}

			// Gathers the definition identifiers found by the query into a set; these ids drive
			// the instance query below.
			WTCollection definitionCollection = new WTHashSet();
			definitionCollection
					.addAll(PreferenceCollectionHelper.getOidCollectionFromQuery(querySpec, PreferenceDefinition.class));

			// When no definition matches, the empty set is returned immediately and no instance
			// query is built, so the seed is empty.
			if (definitionCollection.isEmpty()) {
				logger.error("Search spec doesnot result in any preference definitions ");
				return definitionCollection;
			}
			// preference definition oids passed on to instance hierarchy query
			QuerySpec instanceQuery = new QuerySpec();
			// addDefinitionIds decides whether all matched definition ids join the result at the
			// end, and runQuery decides whether the instance query runs at all. If neither branch
			// below sets runQuery, only the matched definitions are returned.
			boolean addDefinitionIds = true;
			int instanceIndex = instanceQuery.appendClassList(PreferenceInstance.class, false);
			boolean runQuery = false;
			// When instances are included and a container or user spec is given, instances are
			// filtered by the helper's type filter. The definition ids are then not added as a
			// whole: only definitions referenced by some matching instance arrive, because each
			// row adds both ids. Without such a spec, no instance query runs and all matched
			// definitions are returned.
			if (!collectionSpec.isExcludeInstance()) {
				if (collectionSpec.isContainerSpec() || collectionSpec.isUserSpec()) {
					WTHashSet containers = collectionSpec.getContainers();
					WTHashSet users = collectionSpec.getUsers();
					instanceQuery.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", instanceIndex, false);
					instanceQuery.appendSelectAttribute("thePreferenceDefinitionReference.key.id", instanceIndex,
							false);
					SearchCondition scOid = new SearchCondition(PreferenceInstance.class,
							"thePreferenceDefinitionReference.key.id", definitionCollection.toIdArray(), false);
					instanceQuery.appendWhere(scOid, new int[] { instanceIndex });
					instanceQuery.appendAnd();
					PreferenceCollectionHelper.appendInstanceTypeFilter(containers, users, instanceQuery,
							instanceIndex);
					runQuery = true;
					addDefinitionIds = false;
					if (logger.isDebugEnabled()) {
						logger.debug(" instance based query with given definition oids " + instanceQuery);
					}
				}
			} else {
				// When instances are excluded, an instance query still runs if an instance type or
				// visibility filter is requested. Unlike the included case, all matched
				// definitions are also added to the result.
				if (collectionSpec.isFilteronInstanceType() || collectionSpec.isFilterOnVisibility()) {
					instanceQuery.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", instanceIndex, false);
					instanceQuery.appendSelectAttribute("thePreferenceDefinitionReference.key.id", instanceIndex,
							false);
					SearchCondition scOid = new SearchCondition(PreferenceInstance.class,
							"thePreferenceDefinitionReference.key.id", definitionCollection.toIdArray(), false);
					instanceQuery.appendWhere(scOid, new int[] { instanceIndex });
					if (collectionSpec.isFilteronInstanceType()) {
						PreferenceCollectionHelper.appendInstanceTypeFilterCondition(instanceQuery, instanceIndex,
								collectionSpec);
						runQuery = true;
						addDefinitionIds = true;
					}

					if (collectionSpec.isFilterOnVisibility()) {
						// Visibility is filtered on the definition, so a second definition entry
						// is joined to the instance through its definition reference, and the
						// visibility condition is applied on that new index.
						int definitionIndex2 = instanceQuery.addClassList(PreferenceDefinition.class, false);
						instanceQuery.appendAnd();
						SearchCondition scOid2 = new SearchCondition(PreferenceDefinition.class,
								"thePersistInfo.theObjectIdentifier.id", PreferenceInstance.class,
								"thePreferenceDefinitionReference.key.id");
						instanceQuery.appendWhere(scOid2, new int[] { definitionIndex2, instanceIndex });
						PreferenceCollectionHelper.appendvisibilityFilterCondition(instanceQuery, definitionIndex2,
								collectionSpec);
						runQuery = true;
						addDefinitionIds = true;
					}
				}
			}

			// Each row holds the two selected ids, instance id first and definition id second,
			// both as BigDecimal. Both become identifiers in the result set, so a definition
			// referenced by several instances is stored only once.
			if (runQuery) {
				QueryResult result2 = PersistenceHelper.manager.find(instanceQuery);
				while (result2.hasMoreElements()) {
					Object[] obj = (Object[]) result2.nextElement();
					long instanceId = ((BigDecimal) obj[0]).longValue();
					ObjectIdentifier oid = ObjectIdentifier.newObjectIdentifier(PreferenceInstance.class, instanceId);
					result.add(oid);
					long definitionId = ((BigDecimal) obj[1]).longValue();
					oid = ObjectIdentifier.newObjectIdentifier(PreferenceDefinition.class, definitionId);
					result.add(oid);
				}
			}
			// Merging into a set means definitions already added from instance rows are not
			// duplicated.
			if (addDefinitionIds) {
				result.addAll(definitionCollection);
			}
		}
		if (logger.isTraceEnabled()) {
			logger.trace("seed objects " + result);
		}
		logger.debug("getSeedObjects Ends");
		return result;
	}

	/**
	 * Returns objects which are not local to seedCollection.
	 * 
	 * @param pSeedCollection
	 *            the seed collection (collected through get Seed Objects method)
	 * @return Collection of secondary related preferences
	 * @throws WTException
	 */
	@Override
	public WTCollection getSecondaryRelatedObjects(WTCollection pSeedCollection) throws WTException {
		// The secondary objects come entirely from the shared helper, which receives the seed
		// unchanged.
		return PreferenceCollectionHelper.getSecondaryRelatedObjectsForDefintionInstance(pSeedCollection);
	}

	/**
	 * Collect objects which are locally related to seedCollection, i.e. the
	 * preference instances related to the collected definitions.
	 * 
	 * @param pSeedCollection the seed collection (collected through get Seed
	 *                        Objects method)
	 * @param pCollectionSpec the definition of the BAC collection as given by the
	 *                        user (e.g. contextual information, user settings)
	 * @return Collection of primary related preference
	 * @throws WTException
	 */
	@Override
	public WTCollection getPrimaryRelatedObjects(WTCollection pSeedCollection, BACCollectionSpec pCollectionSpec)
			throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("getPrimaryRelatedObjects starts " + pSeedCollection);
		}

		PreferenceCollectionSpec collectionSpec = new PreferenceCollectionSpec(pCollectionSpec);

		// When instances are excluded, an empty result is returned before the seed is examined.
		if (collectionSpec.isExcludeInstance()) {
			logger.info("Preference instances are excluded");
			WTCollection collection = new WTHashSet(1);
			return collection;
		}

		if (pSeedCollection == null || pSeedCollection.isEmpty()) {
			logger.error("no seedCollection for primary related objects");
			return new WTHashSet();
		}

		// A seed that already contains instances gets an empty result here, rather than adding
		// every instance of the seeded definitions on top of the filtered ones.
		if (pSeedCollection.subCollection(PreferenceInstance.class).size() > 0) {
			logger.warn("Preference instances are already collected through seed objects.");
			WTCollection collection = new WTHashSet(1);
			return collection;
		}

		WTCollection resultCollection = new WTHashSet(pSeedCollection.size());
		// The helper receives the whole seed and returns the instances related to its definitions.
		resultCollection.addAll(PreferenceCollectionHelper.getPreferenceInstanceByDefinitions(pSeedCollection));
		
		return resultCollection;
	}

	@Override
	public WTCollection collectDeletedRelatedObjects(BACRawCollectionSpec collectionSpec) throws WTException {
		PreferenceCollectionSpec myCollectionSpec = new PreferenceCollectionSpec(collectionSpec);
		Set<String> searchNames = new HashSet<String>(myCollectionSpec.getNames());
		if (searchNames == null || searchNames.isEmpty()) {
			throw new IllegalArgumentException("Preference definition collection without names is invalid." + searchNames);
		} else {
			WTCollection resultCollection = new WTHashSet();
			logger.debug("search for deleted definitions"); 
			// Delete records of definitions matching the search names, keyed by definition name.
			// Their key set is merged with the names from getDefinitions, so the later steps
			// search by both.
			Map<String, ObjectIdentifier> definitionRecordMap = PreferenceCollectionHelper.collectDeletedDefinitions(searchNames);
			Set<String> deletedDefinitionNames = PreferenceCollectionHelper.getDefinitions(searchNames);
			deletedDefinitionNames.addAll(definitionRecordMap.keySet());
			if (logger.isDebugEnabled()) {
				logger.debug(" collectDeletedRelatedObjects names " + deletedDefinitionNames);
			}
			
			logger.debug("Collect instances based on search");
			Set<String> instanceRecords = new HashSet<String>();
			boolean addInstanceRecords = false;
			// Instance delete records are searched when instances are included, or when they are
			// excluded but a type or visibility filter is set. The boolean returned by the helper
			// decides whether the names it gathers trim the definition set below.
			if(myCollectionSpec.isExcludeInstance()) {
				if(myCollectionSpec.isFilteronInstanceType() || myCollectionSpec.isFilterOnVisibility()) {
					addInstanceRecords = PreferenceCollectionHelper.collectDeletedInstances(deletedDefinitionNames, resultCollection, myCollectionSpec, instanceRecords);
				}
			} else {
				 addInstanceRecords = PreferenceCollectionHelper.collectDeletedInstances(deletedDefinitionNames, resultCollection, myCollectionSpec, instanceRecords);
			}
			
			Set<String> multiValuedInstanceRecords = new HashSet<>();
			// Multi-valued instance delete records are collected in every case, whatever the
			// exclude flag says.
			PreferenceCollectionHelper.collectDeletedMultiValuedInstances(deletedDefinitionNames, resultCollection, myCollectionSpec, multiValuedInstanceRecords);
			
			// When instance records drive the result and no names were gathered, every definition
			// record and name is cleared, so no category, client or definition records follow.
			// Otherwise both are cut down to the gathered names. Example: names {a, b} with
			// instance records only for b leave {b}.
			if (addInstanceRecords ) {				
				instanceRecords.addAll(multiValuedInstanceRecords);
				
				if(instanceRecords.isEmpty()) {
					definitionRecordMap.clear();
					deletedDefinitionNames.clear();
				}  else {
					// keep only the definition names that some deleted instance record names
					definitionRecordMap.keySet().retainAll(instanceRecords);
					deletedDefinitionNames.retainAll(instanceRecords);
				}
			}
			
			logger.debug("Search for category and links with definition names");
			// Category and client records are looked up with the possibly trimmed names, so any
			// name dropped above contributes no links.
			PreferenceCollectionHelper.collectDeletedCategoryAndLinks(deletedDefinitionNames, resultCollection, myCollectionSpec);
			
			logger.debug("Search for clients and links with  definition names");
			PreferenceCollectionHelper.collectDeletedClientAndLinks(deletedDefinitionNames, resultCollection, myCollectionSpec);
			
			// Definition delete records are added last, after the trimming has been applied to the
			// map.
			resultCollection.addAll(definitionRecordMap.values());
			if (logger.isTraceEnabled()) {
				logger.trace(" collectDeletedRelatedObjects result " + resultCollection);
			}
			return resultCollection;
		}
	}
}
