/*
 * Client entry point that forwards every call unchanged to one ShadowCacheService, looked up from
 * ServiceFactory when the class is initialised. Results and WTExceptions come straight back from
 * the service. updateShadowBaselineTable, waitForSync and add are static. The other methods are
 * instance methods, so callers must create a helper object even though it holds no state of its
 * own.
 */
package wt.shadow;

import java.util.HashMap;
import java.util.HashSet;

import wt.delta.DeltaType;
import wt.services.ServiceFactory;
import wt.util.WTException;

public class ShadowCacheManagerHelper {
	
	/**
	 * Shared by all callers and public, so code may also call the service directly.
	 */
	public static final ShadowCacheService service = ServiceFactory.getService(ShadowCacheService.class);

    public static void updateShadowBaselineTable() throws WTException {
        service.updateShadowBaselineTable();
    }
    
    /**
     * The boxed wait time is passed on as given, null included.
     */
    public static void waitForSync(Long pWaitTime) {
        service.waitForSync(pWaitTime);
    }
    

	public static void add(HashSet<ShadowObject> obj, ShadowContext context)
			throws WTException {
		service.add(obj, context);

	}

	public void register(HashSet<ShadowObject> newShadowObjectSet,
			ShadowContext payload, ShadowObject shadowObjectFromQualifier) throws WTException {
		service.register(newShadowObjectSet, payload,shadowObjectFromQualifier);
	}
	
	public HashMap<ShadowObject,HashSet<ShadowObject>> getRelatedObjects(HashSet<ShadowObject> shadowObjectSet,
			ShadowContext payload,ShadowObjectRole role) throws WTException {
		return service.getRelatedObjects(shadowObjectSet, payload,role);
	}
	
	
	
	 public HashSet<ShadowObject> getDistinctRelatedObjects(HashSet<ShadowObject> targetObjectSet, ShadowContext shadowContext,ShadowObjectRole objectRole) throws WTException{
		 return service.getDistinctRelatedObjects(targetObjectSet, shadowContext,objectRole);

	 }
	
	/**
	 * This overload also passes a qualifier object; the next one passes only the set and the
	 * context.
	 */
	public void deleteSecondary(HashSet<ShadowObject> shadowObjectSet,
			ShadowObject shadowObjectFromQualifier,ShadowContext payload) throws WTException {
		service.deleteSecondary(shadowObjectSet, shadowObjectFromQualifier, payload);
	}
	
	public void deleteSecondary(HashSet<ShadowObject> shadowObjectSet,
			ShadowContext payload) throws WTException {
		service.deleteSecondary(shadowObjectSet, payload);
	}
   public HashMap<DeltaType, HashSet<ShadowObject>> checkObjectFreshness(
			HashSet<ShadowObject> nodeSet, ShadowContext payload) throws WTException {
		return service.checkObjectFreshness(nodeSet,payload);
	}
   public HashSet<ShadowObject> getUpdateCount(ShadowContext payload,HashSet<ShadowObject> persistedShadowObjects) throws WTException {
           return service.getUpdateCount(payload,persistedShadowObjects);
   }  
      
   /**
    * Takes a map from each shadow object to a set of shadow objects instead of a flat set.
    */
   public void register(
            HashMap<ShadowObject, HashSet<ShadowObject>> shadowObjectSetwithSelectedDescendantRelations,
            ShadowContext payload) throws WTException {
        service.register(shadowObjectSetwithSelectedDescendantRelations, payload);
        
    }
    
   /**
    * This third deleteSecondary overload takes the same kind of map, named parent to children.
    */
   public void deleteSecondary(HashMap<ShadowObject, HashSet<ShadowObject>> parentChildhm,ShadowContext payload) throws WTException{
         service.deleteSecondary(parentChildhm, payload);
   }

   public void deleteBaselines(HashSet<ShadowObject> shadowObjectSet,ShadowContext payload) throws WTException{
        service.deleteBaselines(shadowObjectSet,payload);
   }
   
   /**
    * Returns whatever long the service reports.
    */
   public long fetchAndDeleteOrphanShadowCache(HashMap<Long,Long> currentContextCLInfoMap,HashSet<String> colorShadeSet, boolean cleanupShadowCachesOfDeletedUnits) throws WTException{
	   return service.fetchAndDeleteOrphanShadowCache(currentContextCLInfoMap, colorShadeSet, cleanupShadowCachesOfDeletedUnits);
   }
}
