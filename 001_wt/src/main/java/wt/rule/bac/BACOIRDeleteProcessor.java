/*
 * Finds the rules (TypeBasedRule) named by identity maps during BAC delete processing, deletes
 * them, and records each result in BACIXBHelper's delete cache. findByIdentityParams turns each
 * map of name, containerPath, typeId and isEnabled into a parenthesised AND group. It joins the
 * groups with OR into one query, runs it with access enforcement switched off, and returns
 * references keyed by object identifier string. delete gets its map through the inherited
 * findObjects, marks each found rule in the delete cache, then deletes them all in one call.
 * getObjType and getObjSelector supply the type label and identity selector used with the cache.
 */
package wt.rule.bac;

import com.ptc.core.lwc.ixb.handlers.forattributes.ExpImpForPersistedTypeAttr;
import com.ptc.windchill.bac.delegate.BACDeleteProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.clients.ixb.ixbResource;
import wt.conflict.ConflictElement;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.fedInfra.FederationActionRequest;
import wt.inf.container.ContainerPathException;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.bac.BACIXBHelper;
import wt.log4j.LogR;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.rule.TypeBasedRule;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;

public class BACOIRDeleteProcessor extends BACDeleteProcessor {
  private static final String CLASSNAME = BACOIRDeleteProcessor.class.getName();
  private static final Logger LOGGER = LogR.getLogger(CLASSNAME);

  public List<ConflictElement> getConflictElements(FederationActionRequest far, List<Map<String, String>> identityParamsCollection) throws WTException {
    // This always returns null, so this processor produces no conflict elements.
    return null;
  }
  
  @Override
	protected Map<Object, WTReference> findByIdentityParams( List <Map <String, String>> identityParamMapList) throws WTException 
	{
		 Map<Object, WTReference> dataObjectsResult = new HashMap<Object, WTReference>();
	     // The bucket count is taken before the null check, and the early return just below covers
	     // both null and empty lists.
	     int paramBucketCount = identityParamMapList == null ? 0 : identityParamMapList.size();
	     Set<Map <String, String>> paramBucketSet = new HashSet <Map <String, String>> ();
	     List<Set<Map<String, String>>> identityMapListOfSet = new ArrayList<>();
	     if (identityParamMapList == null || identityParamMapList.isEmpty()) return dataObjectsResult;     
	     Map <String, String> identityParams = identityParamMapList.iterator().next();	
	     // Whichever branch runs, every identity map in the list is put into a single bucket.
	     if (paramBucketCount % 100 != 0) 
	     {
	    	 paramBucketSet.addAll(identityParamMapList);
	         identityMapListOfSet.add(paramBucketSet);
	     } 
	     else 
	     {
	    	 Set<Map <String, String>> paramset = new HashSet <Map <String, String>> ();
	    	 identityMapListOfSet.add(paramset);
	         paramset.addAll(identityParamMapList);
	     }
	     
	     // A single query covers every identity map, so a rule matching any one group is found.
	     QuerySpec qs = new QuerySpec(TypeBasedRule.class);
	     for(int bucket=0; bucket< identityMapListOfSet.size();bucket++)
	      { 
	        for (Iterator iter1 = ((HashSet )identityMapListOfSet.get(bucket)).iterator(); iter1.hasNext(); ) 
	          	{
	            // appendOr is added only once a condition exists, so the first group opens the
	            // where clause.
	            if(qs.getConditionCount() != 0) {
					   qs.appendOr();
					}

			  Map <String, String> identityParamSet = (Map <String, String> )iter1.next();
	          String name = (String)identityParamSet.get("name");
	          String containerPath = (String)identityParamSet.get("containerPath");
	          WTContainerRef containerRef = null;
			try {
				// If a container path cannot be resolved, an error is logged and the rest of that
				// map's handling is skipped, so no group is built for it.
				containerRef = WTContainerHelper.service.getByPath(containerPath);
			} catch (ContainerPathException e) {
				LOGGER.error("Container for the given path is not found: " +containerPath);
				e.printStackTrace();
				continue;
			}
	          String objType = (String)identityParamSet.get("typeId");
	          String isEnabled = (String)identityParamSet.get("isEnabled");
		      String persistableObjectType = null;
	          try 
	          {
	        	    // The typeId is resolved to a persisted type id within the resolved container.
	        	    // A failure here skips the map in the same way.
	        	    persistableObjectType = ExpImpForPersistedTypeAttr.getPersistedTypeId(objType,containerRef);
				} 
	          catch (WTException e)
	            {
				  LOGGER.error( " Invalid persisted type id found. "+e.getMessage());
				  e.printStackTrace();
				  continue;
				}
            
	          // Each group is name equal AND in the container AND objType equal AND an enabledFlag
	          // test. The parentheses keep the ORs between groups from mixing with these ANDs.
	          qs.appendOpenParen();
	          qs.appendWhere(new SearchCondition(TypeBasedRule.class,"name","=",name), new int[] { 0 });
	          qs.appendAnd();
	          qs.appendWhere(WTContainerHelper.getWhereContainerIs(containerRef.getReferencedContainer()), new int[] { 0 });
	          qs.appendAnd();
	          qs.appendWhere(new SearchCondition(TypeBasedRule.class,"objType","=",persistableObjectType), new int[] { 0 });
	          qs.appendAnd();
	          SearchCondition searchcond = null;
	          // Boolean.valueOf is true only for the text true in any case, and null or other text
	          // counts as false. Thus "TRUE" selects enabledFlag = 0, while "yes" or null selects
	          // enabledFlag <> 0.
	          if(Boolean.valueOf(isEnabled) )
	            {
	              searchcond = new SearchCondition(TypeBasedRule.class,"enabledFlag","=",0L);
	            }
	          else 
	            {
	              searchcond = new SearchCondition(TypeBasedRule.class,"enabledFlag","<>",0L);
	            }
	          qs.appendWhere(searchcond, new int[] { 0 });
	          qs.appendCloseParen();
              
	          if (LOGGER.isDebugEnabled()) 
	          {
	        	  LOGGER.debug("Deleting the OIR with identity Name: "  + name + " container: " + containerPath +  " typeID: " + objType + " isEnbled flag"+ isEnabled );
	          }
	         
	     }
	      // Zero bind parameters means no group's values made it into the query, so an empty map
	      // is returned and the query is not run.
	      if (qs.getBindParameterCount() ==0 ) {
	    	  LOGGER.info(" findIdentityParam query has no valid idenitity filters applied. Returning empty collection");
	    	  return dataObjectsResult;
	      }
	      QueryResult results = null;
	      // Access enforcement is switched off only around find. The finally block restores the
	      // previous setting even if the query throws.
	      boolean wasAccessEnforced =  SessionServerHelper.manager.setAccessEnforced(false);
	      try {
	    	  results = PersistenceHelper.manager.find(qs);
	    	  }
	      finally {
	    	 SessionServerHelper.manager.setAccessEnforced(wasAccessEnforced);
	    	}
	      while (results.hasMoreElements()) {
	    	  Object element = results.nextElement();
	        Persistable pers = (Persistable)element;
	        // The key is the object identifier string, and the value is a new ObjectReference to
	        // the found rule.
	        dataObjectsResult.put(pers.getPersistInfo().getObjectIdentifier().toString(), ObjectReference.newObjectReference(pers));
	        // Each found rule's identity is recorded in the delete cache with a localized
	        // search-mechanism message and with the type label from getObjType.
	        String key = BACIXBHelper.getIdentityFromObject(pers, getObjSelector());
	        String filter = getObjType();
	        BACIXBHelper.setsearchMechanismInDeleteCache(key, new WTMessage(ixbResource.class.getName(), "330", null).getLocalizedMessage());
	        BACIXBHelper.setObjectTypeInDeleteCache(key, filter);
	        }
	     }
	      return dataObjectsResult;
	  }
	
	
	@Override
  public void delete(FederationActionRequest far, List<Map<String, String>> identityParamsCollection) throws WTException {
    // If findObjects yields null or an empty map, the method only logs a message.
    Map<Object, WTReference> deletedRules = findObjects(far, identityParamsCollection);

    if (deletedRules != null && !deletedRules.isEmpty()) {
        LOGGER.info( "The following objects are found for deletion" + deletedRules.keySet());
        WTSet deletedRulesSet = new WTHashSet(deletedRules.values());

        // Status and import summary are written to the cache for every rule before the delete
        // call, so they are already set if that call then throws.
        for (Iterator it = deletedRulesSet.iterator(); it.hasNext(); ) {
            WTReference wtref = (WTReference)it.next();
            String identityStr = BACIXBHelper.getIdentityFromObject(wtref.getObject(), getObjSelector());
            BACIXBHelper.setStatusInDeleteCache(identityStr, new WTMessage(ixbResource.class.getName(), "327", null).getLocalizedMessage());
            BACIXBHelper.setImportSummaryInDeleteCache(identityStr, "DELETE_SUCCESSFUL");
        }

        LOGGER.info("The  objects deleted successfuly.");
        // All found rules are deleted together in one PersistenceHelper call on the set.
        PersistenceHelper.manager.delete(deletedRulesSet);
    } else {
        LOGGER.info("No objects located found to delete");
    }

  }



  public String getObjType() {
    // This label is stored as the object type in the delete cache.
    return "OIR";
  }


  public String getObjSelector() {
    // This selector is passed to BACIXBHelper.getIdentityFromObject when identity keys are built.
    return "TypeBasedRule";
  }


}
