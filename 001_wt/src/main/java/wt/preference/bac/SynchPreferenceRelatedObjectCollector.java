/*
 * Gathers every preference object for a synchronization collection, ignoring both the collection
 * spec and the seed. Definitions and instances form the primary objects; categories, clients,
 * their definition links and multi-valued instances form the secondary objects; and delete records
 * of each preference kind form the deleted objects. Each method merges the helper's unfiltered
 * result for each class into a fresh hash set, one call per class.
 */
package wt.preference.bac;

import com.ptc.windchill.bac.BACCollectionSpec;
import com.ptc.windchill.bac.BACRawCollectionSpec;
import com.ptc.windchill.bac.delegates.DefaultBACRelatedObjectCollector;

import org.apache.log4j.Logger;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.log4j.LogR;
import wt.preference.MultiValuedPreferenceInstance;
import wt.preference.PreferenceCategory;
import wt.preference.PreferenceCategoryDefinition;
import wt.preference.PreferenceClient;
import wt.preference.PreferenceClientDefinition;
import wt.preference.PreferenceDefinition;
import wt.preference.PreferenceInstance;
import wt.util.WTException;

/**
 * collects preference objects without any filter.
 */
public class SynchPreferenceRelatedObjectCollector extends DefaultBACRelatedObjectCollector {
	private static Logger logger = LogR.getLogger(SynchPreferenceRelatedObjectCollector.class.getName());

	/**
	 * collect preference definitions and instances.
	 */
	@Override
	public WTCollection getPrimaryObjects(BACCollectionSpec collectionSpec) throws WTException {

		WTCollection primaryObjects = new WTHashSet();
		// Both classes go into one set, so the result mixes definition and instance identifiers.
		// The spec argument is never read.
		primaryObjects.addAll(PreferenceCollectionHelper.collectWithoutFilter(PreferenceDefinition.class));
		primaryObjects.addAll(PreferenceCollectionHelper.collectWithoutFilter(PreferenceInstance.class));
		return primaryObjects;
	}

	/**
	 * collect other object besides definitions and instances which are related to
	 * it.
	 */
	@Override
	public WTCollection getSecondaryRelatedObjects(WTCollection cln) throws WTException {
		// The seed argument cln is not read, so the same objects come back whatever was seeded.
		WTCollection secondaryObjects = new WTHashSet();
		secondaryObjects.addAll(PreferenceCollectionHelper.collectWithoutFilter(PreferenceCategory.class));
		secondaryObjects.addAll(PreferenceCollectionHelper.collectWithoutFilter(PreferenceCategoryDefinition.class));
		secondaryObjects.addAll(PreferenceCollectionHelper.collectWithoutFilter(PreferenceClient.class));
		secondaryObjects.addAll(PreferenceCollectionHelper.collectWithoutFilter(PreferenceClientDefinition.class));
		secondaryObjects.addAll(PreferenceCollectionHelper.collectWithoutFilter(MultiValuedPreferenceInstance.class));
		return secondaryObjects;
	}

	/**
	 * collect delete records related objects for sync 
	 */
	@Override
	public WTCollection collectDeletedRelatedObjects(BACRawCollectionSpec specCollection) throws WTException {
		WTCollection deletedObjects = new WTHashSet();
		logger.debug(" collectDeletedRelatedObjects starts");
		// Seven delete record classes are merged here. The spec argument is not read, so nothing
		// in this method narrows the records returned.
		deletedObjects.addAll(PreferenceCollectionHelper.collectWithoutFilter(PInstanceDeleteRecord.class));
		deletedObjects.addAll(PreferenceCollectionHelper.collectWithoutFilter(PDefinitionDeleteRecord.class));
		deletedObjects.addAll(PreferenceCollectionHelper.collectWithoutFilter(PCategoryDeleteRecord.class));
		deletedObjects.addAll(PreferenceCollectionHelper.collectWithoutFilter(PClientLinkDeleteRecord.class));
		deletedObjects.addAll(PreferenceCollectionHelper.collectWithoutFilter(PClientDeleteRecord.class));
		deletedObjects.addAll(PreferenceCollectionHelper.collectWithoutFilter(PCategoryLinkDeleteRecord.class));
		deletedObjects.addAll(PreferenceCollectionHelper.collectWithoutFilter(MVPInstanceDeleteRecord.class));
		if(logger.isTraceEnabled()) {
			logger.trace("All delete records "  + deletedObjects);
		}
		return deletedObjects;
	}
	
}
