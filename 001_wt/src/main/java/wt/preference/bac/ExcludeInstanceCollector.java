/*
 * Collects preference objects for a BAC collection: every preference definition as primary,
 * secondary objects derived from those definitions, deleted definitions with deleted category and
 * client links, and preference instances only when visibility or instance-type filters are
 * requested. PreferenceCollectionHelper runs the queries; this class decides which of its calls
 * run from flags on a PreferenceCollectionSpec built from the incoming spec. Primary instances are
 * added to the caller's collection as ObjectIdentifiers found by a query whose conditions follow
 * the same flags.
 */
package wt.preference.bac;

import com.ptc.windchill.bac.BACCollectionSpec;
import com.ptc.windchill.bac.BACRawCollectionSpec;
import com.ptc.windchill.bac.delegates.DefaultBACRelatedObjectCollector;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.log4j.LogR;
import wt.preference.PreferenceDefinition;
import wt.preference.PreferenceInstance;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

/**
 * Related object collector for preference definitions; preference instances are
 * only collected when visibility or instance type filters apply.
 **/
public class ExcludeInstanceCollector extends DefaultBACRelatedObjectCollector {
	
	private static Logger logger = LogR.getLogger(ExcludeInstanceCollector.class.getName());
	
	/**
	 * Returns all preference definitions as the primary objects.
	 *
	 * @param collectionSpec
	 *            the collection spec
	 * @return primary objects
	 * @throws wt.util.WTException
	 *             the wT exception
	 */
	public WTCollection getPrimaryObjects(BACCollectionSpec collectionSpec) throws WTException {
	  // The collection spec is not consulted here; all definitions are collected regardless of
	  // filters.
	  WTCollection objects = PreferenceCollectionHelper.collectWithoutFilter(PreferenceDefinition.class);
	  if(logger.isTraceEnabled())
		  logger.trace("getPrimaryObjects " +objects);
	  return objects;
	}
  
  public WTCollection getSecondaryRelatedObjects(WTCollection primaryCollection) throws WTException{
	  // A null or empty primary collection returns a new empty set rather than null, so callers
	  // can still iterate the result.
	  if(primaryCollection == null || primaryCollection.isEmpty()){
		  logger.error(" secondary related objects called without primary collection");
		  return new WTHashSet(1);
	  }
	  return PreferenceCollectionHelper.getSecondaryRelatedObjectsForDefinition(primaryCollection);
  }
  
  @Override
  public WTCollection collectDeletedRelatedObjects(BACRawCollectionSpec collectionSpec) throws WTException {
	  WTCollection deletedObjects = new WTHashSet();
	  // The map's values go into the result, and its keys form the deleted-definition set used for
	  // the link and instance searches below.
	  Map deletedDefinitionListMap = PreferenceCollectionHelper.collectDeletedDefinitions(new HashSet(),true);
	  deletedObjects.addAll(deletedDefinitionListMap.values());
	  
	  
	  Set deletedDefinitionList = deletedDefinitionListMap.keySet();
	  if(logger.isDebugEnabled())
	    logger.debug(" deleted definitions " + deletedDefinitionList);
	  
	  Set liveDefinitionList = PreferenceCollectionHelper.getDefinitions(new HashSet(),true);
	  if(logger.isDebugEnabled())
	    logger.debug(" Live definitions " + liveDefinitionList);
	  
	  // Merging deleted into live definitions lets the category and client link searches cover
	  // links of both; this adds to the set returned by getDefinitions.
	  liveDefinitionList.addAll(deletedDefinitionList);
	  
	  PreferenceCollectionSpec spec = new PreferenceCollectionSpec(collectionSpec);
	  //For category
	  PreferenceCollectionHelper.collectDeletedCategoryAndLinks(liveDefinitionList, deletedObjects, spec);
	  //For client
	  PreferenceCollectionHelper.collectDeletedClientAndLinks(liveDefinitionList, deletedObjects, spec);

  	  Set deletedInstancesInScope = new HashSet();
	  // Deleted instances are searched only under deleted definitions, and only when an
	  // instance-type or visibility filter is on.
	  if(spec.isFilteronInstanceType()||spec.isFilterOnVisibility()) {
		  PreferenceCollectionHelper.collectDeletedInstances(deletedDefinitionList,deletedObjects,spec,deletedInstancesInScope);
	  }
	  if(logger.isTraceEnabled())
		  logger.trace(" collectDeletedRelatedObjects " +deletedObjects);
	  return deletedObjects;
  }

  public WTCollection getPrimaryRelatedObjects(WTCollection primaryCollection, BACCollectionSpec collectionSpec) throws WTException {
	  PreferenceCollectionSpec spec = new PreferenceCollectionSpec(collectionSpec);
	  QuerySpec qs = new QuerySpec();
	  int instanceClassI = qs.appendClassList(PreferenceInstance.class,false);
	  // The instance query runs when an instance-type filter is set, or when instances are
	  // excluded and a visibility filter is set; otherwise the primary collection is returned
	  // unchanged. Example: exclude set with no visibility or type filter adds nothing.
	  if((spec.isExcludeInstance()&&spec.isFilterOnVisibility())||spec.isFilteronInstanceType()) {
		  qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id",instanceClassI,false);
		  qs.appendWhere(new SearchCondition(PreferenceInstance.class,"thePersistInfo.theObjectIdentifier.id",false), new int [] {instanceClassI});
		  
		  if(spec.isFilterOnVisibility()) {
			  // The definition join is added only for visibility filtering, since the visibility
			  // condition is applied to the definition class index.
			  int definitionClassI = qs.addClassList(PreferenceDefinition.class,false);
			  qs.appendAnd();
			  qs.appendWhere(new SearchCondition(PreferenceDefinition.class,"thePersistInfo.theObjectIdentifier.id",PreferenceInstance.class,"thePreferenceDefinitionReference.key.id"), new int [] {definitionClassI,instanceClassI});
			  //filter on visibility
			  PreferenceCollectionHelper.appendvisibilityFilterCondition(qs,definitionClassI,spec);
		  } 
		  if(spec.isFilteronInstanceType()) {
			  //filter on instance type
			  PreferenceCollectionHelper.appendInstanceTypeFilterCondition(qs,instanceClassI, spec);
		  }
		  
		  
		  if (logger.isDebugEnabled())
		    logger.debug("Query for the instance collection in ExcludeInstanceCollector: "+qs);
		  
		  
		  QueryResult qr = PersistenceHelper.manager.find(qs);
		  while( qr.hasMoreElements() ) {
			  Object [] results = (Object[]) qr.nextElement();
			  // Only the id column is selected, so each row is an array whose first element is the
			  // id returned as a BigDecimal.
			  long id = ((BigDecimal)results[0]).longValue();
			  // Instances are added as ObjectIdentifiers, not loaded objects, into the caller's
			  // own collection, which is then returned.
			  primaryCollection.add(ObjectIdentifier.newObjectIdentifier(PreferenceInstance.class,id));
		  } 
	  }
	  return primaryCollection;
  }
}
