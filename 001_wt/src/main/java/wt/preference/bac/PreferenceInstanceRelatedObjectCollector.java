package wt.preference.bac;

import com.ptc.windchill.bac.BACCollectionSpec;
import com.ptc.windchill.bac.BACRawCollectionSpec;
import com.ptc.windchill.bac.delegates.DefaultBACRelatedObjectCollector;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.log4j.LogR;
import wt.preference.PreferenceDefinition;
import wt.preference.PreferenceInstance;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

/**
 * Collects preference instances scoped to a container or user, plus the definitions they
 * reference.
 */
public class PreferenceInstanceRelatedObjectCollector extends DefaultBACRelatedObjectCollector {

	private static Logger logger = LogR.getLogger(PreferenceInstanceRelatedObjectCollector.class.getName());

	/**
	 * Get the persistables which are specifically associated to a user or container
	 * (project or product)
	 * 
	 * @param pCollectionSpec
	 * @return Preference Instance collection valid for given container or user.
	 * @throws WTException
	 */
	@Override
	public WTCollection getPrimaryObjects(BACCollectionSpec pCollectionSpec) throws WTException {
		PreferenceCollectionSpec collectionSpec = new PreferenceCollectionSpec(pCollectionSpec);
		if (collectionSpec.isContainerSpec() || collectionSpec.isUserSpec()) {
			WTHashSet containers = collectionSpec.getContainers();
			WTCollection user = collectionSpec.getUsers();
			WTCollection resultCollection = new WTHashSet();
			QuerySpec querySpec = getSeedObjectQuerySpec(containers, user);
			resultCollection.addAll(PreferenceCollectionHelper.getOidCollectionFromQuery(querySpec, PreferenceInstance.class));
			if (logger.isTraceEnabled()) {
				logger.trace("Result seed instances " + resultCollection);
			}
			return resultCollection;
		}
		
		// a container or user spec is required for collecting preference instances
		WTCollection resultCollection = new WTHashSet(1);
		return resultCollection;

	}

	/**
	 * Create a query for Preference instances based on either container or user
	 * specification.
	 * 
	 * @param containers
	 * @param user
	 * @return
	 * @throws QueryException
	 * @throws WTException
	 */
	private QuerySpec getSeedObjectQuerySpec(WTHashSet containers, WTCollection user)
			throws QueryException, WTException {
		QuerySpec querySpec = new QuerySpec();
		// Only the instance id is selected; the class for the resulting oids is supplied by
		// getOidCollectionFromQuery.
		int instanceIndex = querySpec.addClassList(PreferenceInstance.class, false);
		querySpec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", instanceIndex, false);
		PreferenceCollectionHelper.appendInstanceTypeFilter(containers, user, querySpec, instanceIndex);
		return querySpec;
	}

	/**
	 * Collect preference definition related to a given preference instance.
	 * 
	 * @param pSeedCollection collection of preference instances
	 * @see wt.preference.bac.PreferenceDefinitionRelatedObjectCollector
	 */
	@Override
	public WTCollection getSecondaryRelatedObjects(WTCollection pSeedCollection) throws WTException {
		return PreferenceCollectionHelper.getSecondaryRelatedObjectsForDefintionInstance(pSeedCollection);
	}

	/**
	 * When preference instances are already collected,it is enough to collect
	 * preference definitions related to these instances.
	 * 
	 * @param pSeedCollection the seed collection (collected through get Seed
	 *                        Objects method)
	 * @param pCollectionSpec the definition of the BAC collection as given by the
	 *                        user (e.g. contextual information, user settings)
	 * @throws WTException
	 */
	@Override
	public WTCollection getPrimaryRelatedObjects(WTCollection pSeedCollection, BACCollectionSpec pCollectionSpec)
			throws WTException {
		if (logger.isTraceEnabled()) {
			logger.trace("getPrimaryRelatedObjects " + pSeedCollection);
		}
		if (pSeedCollection == null || pSeedCollection.isEmpty()) {
			return new WTHashSet();
		}
		// Every seed id is matched as an instance id, so seeds of other classes contribute only if
		// an instance has the same id.
		long oids[] = pSeedCollection.toIdArray();
		QuerySpec query = new QuerySpec();
		int instanceIndex = query.addClassList(PreferenceInstance.class, false);
		// Selecting the definition reference turns each matched instance into its definition oid;
		// instances sharing a definition collapse in the resulting collection.
		query.appendSelectAttribute("thePreferenceDefinitionReference.key.id", instanceIndex, false);
		SearchCondition condition = new SearchCondition(PreferenceInstance.class,
				"thePersistInfo.theObjectIdentifier.id", oids, false);
		query.appendWhere(condition, new int[] { instanceIndex });
		WTCollection resultCollection = PreferenceCollectionHelper.getOidCollectionFromQuery(query,
				PreferenceDefinition.class);
		if (logger.isTraceEnabled()) {
			logger.trace("getPrimaryRelatedObjects Result seed instances " + resultCollection);
		}
		return resultCollection;
	}

	/**
	 * If any preference instances are deleted, related records are verified  
	 * whether there is any record added for collecting instance.
	 */
	@Override
	public WTCollection collectDeletedRelatedObjects(BACRawCollectionSpec collectionSpec) throws WTException {
		WTCollection resultCollection = new WTHashSet();
		PreferenceCollectionSpec myCollectionSpec = new PreferenceCollectionSpec(collectionSpec);
		QuerySpec querySpec = new QuerySpec();
		int instanceIndex = querySpec.addClassList(PInstanceDeleteRecord.class, false);
		querySpec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", instanceIndex, false);
		querySpec.appendSelectAttribute("definitionName", instanceIndex, false);
		// Shared by both query runs, so names found through users are carried into the container
		// run as well.
		Set<String> definitionNames = new HashSet<String>();
		if (myCollectionSpec.isRawUserSpec()) {
			PreferenceCollectionHelper.addUserConditionToDeleteInstance(querySpec, instanceIndex, myCollectionSpec.getRawUsers());
			executeQueryCollectRelatedObjects(resultCollection, querySpec, definitionNames, myCollectionSpec);
		}
		// The container run uses its own query, so only the container condition applies to it.
		if (myCollectionSpec.isContainerSpec()) {
			querySpec = new QuerySpec();
			instanceIndex = querySpec.addClassList(PInstanceDeleteRecord.class, false);
			querySpec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", instanceIndex, false);
			querySpec.appendSelectAttribute("definitionName", instanceIndex, false);
			PreferenceCollectionHelper.addContainersToDeleteInstance(querySpec, instanceIndex, myCollectionSpec.getContainers());
			executeQueryCollectRelatedObjects(resultCollection, querySpec, definitionNames, myCollectionSpec);
		}
		return resultCollection;

	}
	
	/**
	 * execute query for searching delete records and add related definitions in the
	 * result collection.
	 * @param resultCollection 
	 * @param querySpec
	 * @param definitionNames
	 * @param myCollectionSpec
	 * @throws WTException
	 * @throws QueryException
	 */
	private void executeQueryCollectRelatedObjects(WTCollection resultCollection, QuerySpec querySpec,
			Set<String> definitionNames, PreferenceCollectionSpec myCollectionSpec) throws WTException, QueryException {
		if (logger.isDebugEnabled()) {
			logger.debug("Collect related deleted records query " + querySpec);
		}
		QueryResult queryResult = PersistenceServerHelper.manager.query(querySpec);
		while (queryResult.hasMoreElements()) {
			Object obj[] = (Object[]) queryResult.nextElement();
			long oidId = ((BigDecimal) obj[0]).longValue();
			ObjectIdentifier oid = ObjectIdentifier.newObjectIdentifier(PInstanceDeleteRecord.class, oidId);
			resultCollection.add(oid);
			// Column 1 is the definition name recorded on the deleted instance; it is used to find
			// the definition delete records.
			definitionNames.add(obj[1].toString());
		}
		if (definitionNames.size() > 0) {
			WTCollection definitionDeleteRecords = new WTHashSet(definitionNames.size());
			// Categories and clients are collected only when at least one of those definitions was
			// itself deleted; deleted instances of live definitions bring in no definition-side
			// records.
			PreferenceCollectionHelper.collectDeletedDefinitions(definitionNames, definitionDeleteRecords, null);
			if (definitionDeleteRecords.size() > 0) {
				if (logger.isDebugEnabled()) {
					logger.debug("Associted definitions are deleted so collect related Categories and Clients " + definitionNames);
				}
				resultCollection.addAll(definitionDeleteRecords);
				PreferenceCollectionHelper.collectDeletedCategoryAndLinks(definitionNames, resultCollection, myCollectionSpec);
				PreferenceCollectionHelper.collectDeletedClientAndLinks(definitionNames, resultCollection, myCollectionSpec);
			}
		}
	}

}
