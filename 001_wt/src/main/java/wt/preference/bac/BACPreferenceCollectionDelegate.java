/*
 * Gathers preference-related objects for export. It picks one related-object collector from the
 * service provider, based on flags in the wrapped spec, then merges that collector's primary
 * objects and their primary related objects into one hash set. The chosen collector is stored in
 * the shared export context. collectDeleted and getDependents read it back from there, so they
 * only find a collector after collect has taken a branch that stores one. A null spec makes
 * collect and collectDeleted log an error and return null.
 */
package wt.preference.bac;

import com.ptc.windchill.bac.BACCollectionSpec;
import com.ptc.windchill.bac.BACExportContext;
import com.ptc.windchill.bac.BACRawCollectionSpec;
import com.ptc.windchill.bac.delegates.BACCollectionDelegate;
import com.ptc.windchill.bac.delegates.BACRelatedObjectCollector;

import org.apache.log4j.Logger;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.log4j.LogR;
import wt.preference.PreferenceCategory;
import wt.preference.PreferenceClient;
import wt.preference.PreferenceDefinition;
import wt.preference.PreferenceInstance;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.util.WTException;

public class BACPreferenceCollectionDelegate implements BACCollectionDelegate {

	/**
	 * Service key for the Synch collector, which is chosen whenever the spec's synch flag is set.
	 */
	private static final String COLLECTOR_SYNCH = "Synch";
	private static Logger logger = LogR.getLogger(BACPreferenceCollectionDelegate.class.getName());
	
	/**
	 * Collects the objects matching the given spec.
	 */
	public WTCollection collect(BACCollectionSpec collectionSpec) throws WTException
	{
		// collection were objects are added for processing
		WTCollection columnBasedSpecObjectCollection;

		// Check for null input
        if ( collectionSpec == null) {
            logger.error("Collect invoked without Spec object");
            return null;
        }
        if (logger.isDebugEnabled()){
            logger.debug("collect " + collectionSpec.getAttributes());
        }

		// initialize the collection
        columnBasedSpecObjectCollection = new WTHashSet();
        
		// Wrap the spec to query its preference specific flags
		PreferenceCollectionSpec refDocSpec = new PreferenceCollectionSpec(collectionSpec);

		BACRelatedObjectCollector collector = null;
        
		// The flags are tested in a fixed order, and only the first true one picks a collector.
		// For example, a spec that is both synch and name-based uses the Synch collector. If no
		// flag holds, no collector runs, the context is left as it was, and an empty set is
		// returned.
		if (refDocSpec.isSynch()) {
			logger.debug("Invoking Synch collector");
			collector = (BACRelatedObjectCollector) DefaultServiceProvider.getService(BACRelatedObjectCollector.class, COLLECTOR_SYNCH);
			collect(collectionSpec, columnBasedSpecObjectCollection, collector);
		} else if (refDocSpec.isNameSpec()) {
			logger.debug("Invoking Definition collector");
			// The other lookups use the simple class name of the preference type as the service
			// key, for example "PreferenceDefinition".
			collector = (BACRelatedObjectCollector) DefaultServiceProvider.getService(BACRelatedObjectCollector.class, PreferenceDefinition.class.getSimpleName());
			collect(collectionSpec, columnBasedSpecObjectCollection, collector);
		}else if (refDocSpec.isCategorySpec()) {
			logger.debug("Invoking Category collector");
			collector = (BACRelatedObjectCollector) DefaultServiceProvider.getService(BACRelatedObjectCollector.class, PreferenceCategory.class.getSimpleName());
			collect(collectionSpec, columnBasedSpecObjectCollection, collector);
		} else if (refDocSpec.isClientSpec()) {
			logger.debug("Invoking Client collector");
			collector = (BACRelatedObjectCollector) DefaultServiceProvider.getService(BACRelatedObjectCollector.class, PreferenceClient.class.getSimpleName());
			collect(collectionSpec, columnBasedSpecObjectCollection, collector);
		}else if (refDocSpec.isContainerSpec() || refDocSpec.isUserSpec()) {
			logger.debug("Invoking Instance collector");
			collector = (BACRelatedObjectCollector) DefaultServiceProvider.getService(BACRelatedObjectCollector.class, PreferenceInstance.class.getSimpleName());
			collect(collectionSpec, columnBasedSpecObjectCollection, collector);		
		}else if(refDocSpec.isExcludeInstance()) {
			logger.debug("Invoking Exclude Instance collector");
			collector = (BACRelatedObjectCollector) DefaultServiceProvider.getService(BACRelatedObjectCollector.class, "ExcludeInstances");
			collect(collectionSpec, columnBasedSpecObjectCollection, collector);
		}		

		return columnBasedSpecObjectCollection;
	}
	
	/**
	 * Related objects are derived from the primary objects gathered just before, so
	 * getPrimaryObjects must run first. The hash set drops any object returned by both calls. The
	 * collector is stored in the context only after both calls succeed, so if either one throws,
	 * the context keeps its previous collector.
	 */
	private void collect(BACCollectionSpec collectionSpec, WTCollection columnBasedSpecObjectCollection, BACRelatedObjectCollector collector) throws WTException  {
		// fill the column based spec object collection
		WTCollection primaryObjectCollection = collector.getPrimaryObjects(collectionSpec); 
		columnBasedSpecObjectCollection.addAll(primaryObjectCollection);
		columnBasedSpecObjectCollection.addAll(collector.getPrimaryRelatedObjects(primaryObjectCollection, collectionSpec));
			
		//Setting the instance in the BAC Export context.
		BACExportContext.instance().setRelatedObjectCollector(collector);
	}

	@Override
	public WTCollection collectDeleted(BACRawCollectionSpec collectionSpec) throws WTException {
		// Check for null input
        if ( collectionSpec == null) {
            logger.error("collectDeleted invoked without Spec object");
            return null;
        }
        if (logger.isDebugEnabled()){
            logger.debug("collect deleted " + collectionSpec.getAttributes());
        }
        
        WTCollection deletedDependentObjectCollection;
        // initialize the deleted dependent object collection
        deletedDependentObjectCollection = new WTHashSet();
        
        //Get the collector in context
        BACRelatedObjectCollector collector = BACExportContext.instance().getRelatedObjectCollector();
        // With no collector in context, nothing is gathered and an empty set is returned rather
        // than null.
        if(collector != null) {
        	deletedDependentObjectCollection.addAll(collector.collectDeletedRelatedObjects(collectionSpec));
        }
        return deletedDependentObjectCollection;
	}

	/**
	 * Returns the secondary related objects of the given collection, using the collector in context.
	 */
	public WTCollection getDependents(WTCollection collection) throws WTException {
		// For null or empty input, an empty set is returned without looking up the context.
		if (collection != null && !collection.isEmpty()) {
			BACRelatedObjectCollector collector = BACExportContext.instance().getRelatedObjectCollector();
			if(logger.isDebugEnabled()) {
				logger.debug("Collector in context " + collector);
			}
			// If no collector has been stored in context, the result is an empty set instead of
			// secondary objects.
			if(collector == null) {
				return new WTHashSet(1);
			} else {
				return collector.getSecondaryRelatedObjects(collection);
			}
		} else {
			return new WTHashSet();
		}
	}
}
