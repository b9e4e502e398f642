/*
 * Gathers rule (TypeBasedRule) identifiers and their delete records for a BAC collection, filtered
 * by the names, type ids and containers carried in the spec. The collect method builds one query
 * that selects only rule ids, restricted to the INIT, COPY and TYPE rule types, and returns
 * ObjectIdentifiers built from those ids. The collectDeleted method queries BACOIRDeleteRecord
 * with the same kinds of filters and returns the records themselves. Both methods turn requested
 * type ids into persisted types with TypedUtility before querying. getDependents adds nothing
 * further.
 */
package wt.rule.bac;

import com.ptc.windchill.bac.BACCollectionSpec;
import com.ptc.windchill.bac.BACRawCollectionSpec;
import com.ptc.windchill.bac.delegates.BACCollectionDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.log4j.LogR;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.rule.RuleType;
import wt.rule.TypeBasedRule;
import wt.type.TypedUtility;
import wt.util.WTException;

public class BACOIRCollectionDelegate implements BACCollectionDelegate {

    private static final String CLASSNAME = BACOIRCollectionDelegate.class.getName();

    private static final Logger log = LogR.getLogger(CLASSNAME);
    /**
     * These are the rule type names as strings, used as the values of the ruleType IN filter
     * below.
     */
    private static final String INIT = RuleType.INIT.toString();
    private static final String COPY = RuleType.COPY.toString();
    private static final String TYPE = RuleType.TYPE.toString();

    public WTCollection collect(BACCollectionSpec collectionSpec) throws WTException {

        WTHashSet collectedRuleOIRs = new WTHashSet();
        WTHashSet collectionSpecContainers = collectionSpec.getContainers();
        // The attribute map is read for lists under the keys name and typeId. A missing or empty
        // list leaves that filter off.
        List<String> oirNames = (List<String>) collectionSpec.getAttributes().get("name");
        List<String> ruleObjTypes = (List<String>) collectionSpec.getAttributes().get("typeId");

        QuerySpec querySpec = new QuerySpec(TypeBasedRule.class);
        querySpec.setQueryLimit(-1);
        SearchCondition searchCondition1 =null;
        // Only the rule's id column is selected, so each result row comes back as an Object array
        // and not as a rule object.
        querySpec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id",0,false);
        String[] searchableRuleItem = { INIT, COPY, TYPE };
        // The ruleType filter is always the first condition. Every later filter can therefore be
        // joined with appendAnd without tracking whether a condition already exists.
        searchCondition1 = new SearchCondition(TypeBasedRule.class, "ruleType", searchableRuleItem,false,false);
        querySpec.appendWhere(searchCondition1, new int[] {0});


        if (oirNames != null && !oirNames.isEmpty()) {
            searchCondition1 = new SearchCondition(TypeBasedRule.class, "name", oirNames.toArray(new String[oirNames.size()]),false,false);
            querySpec.appendAnd();
            querySpec.appendWhere(searchCondition1, new int[] {0});
        }

        if (ruleObjTypes != null && !ruleObjTypes.isEmpty()) {
          List <String> persistableObjectTypes = new ArrayList <String> ();

          for (String objectType : ruleObjTypes) {
            // Each requested type id is converted with TypedUtility.getPersistedType before it is
            // used in the objType IN filter.
            persistableObjectTypes.add(TypedUtility.getPersistedType(objectType));
          }
            searchCondition1 = new SearchCondition(TypeBasedRule.class, "objType",
                persistableObjectTypes.toArray(new String[persistableObjectTypes.size()]), false, false);
            querySpec.appendAnd();
            querySpec.appendWhere(searchCondition1, new int[] {0});
        }

        if (collectionSpecContainers != null && !collectionSpecContainers.isEmpty()) {
            // Containers are matched by the id part of each rule's containerReference, using the
            // ids of the spec's containers.
            long[] contexIdArray = collectionSpecContainers.toIdArray();
            searchCondition1 = new SearchCondition(TypeBasedRule.class,"containerReference.key.id" ,contexIdArray);
            querySpec.appendAnd();
            querySpec.appendWhere(searchCondition1, new int[] {0});
        }
        QueryResult ruleCollected = PersistenceHelper.manager.find((StatementSpec) querySpec);

        while (ruleCollected.hasMoreElements()) {
            Object[] oir = (Object[]) ruleCollected.nextElement();
            // The id read from the row is joined to the wt.rule.TypeBasedRule class name in a
            // class:id identifier string. Because the result is a set, an id that appears twice is
            // kept once.
            collectedRuleOIRs.add(new ObjectIdentifier("wt.rule.TypeBasedRule:" + oir[1]));
        }
        log.debug("Collected OIRs : " + collectedRuleOIRs.toString());
        return collectedRuleOIRs;
    }

    @Override
    public WTCollection collectDeleted(BACRawCollectionSpec rawCollectionSpec) throws WTException {
    	 WTCollection collectedDeleteRecords = new WTHashSet();
         boolean conditionAdded = false;
    	 WTHashSet collectionSpecContainers;
		 // A null raw spec is treated as having no containers and no attributes. In that case no
		 // where condition is added and the query covers every BACOIRDeleteRecord.
		 if (rawCollectionSpec != null) { 
			 collectionSpecContainers = rawCollectionSpec.getContainers(); 
			 } else { 
				 collectionSpecContainers = new WTHashSet();  }
         QuerySpec query = new QuerySpec(BACOIRDeleteRecord.class);
         
          if (collectionSpecContainers != null &&  !collectionSpecContainers.isEmpty()) {
             long[] contexIdArray = collectionSpecContainers.toIdArray();
             log.info("Containers appended to the query while BACOIRDeleteRecord collection are:" + collectionSpecContainers.toString());
             // This filters on the container stored in each record's bacDeleteInfo, by id.
             query.appendWhere(new SearchCondition(BACOIRDeleteRecord.class, "bacDeleteInfo.containerRef.key.id", contexIdArray), new int[]{0});
             // conditionAdded records that a condition is already in place, so appendAnd is only called
             // between conditions and never before the first one.
             conditionAdded = true;
          }
          
          
		  HashMap<String, List<String>> attrList = rawCollectionSpec != null ? rawCollectionSpec.getAttributes() : new HashMap<String, List<String>>();
		  if(!attrList.isEmpty()) {
			 // The name filter is an IN list over the record's name attribute. It is joined with
			 // AND only if the container filter was added first.
			 List<String> oirNameList = attrList.get("name");
			  if (oirNameList != null && !oirNameList.isEmpty()) {
				  if (conditionAdded) {
					   query.appendAnd();
					} 
				  log.info("OIR Names appended to the query while BACOIRDeleteRecord collection are:" + oirNameList.toString());
				  query.appendWhere(new SearchCondition(BACOIRDeleteRecord.class , "name" , oirNameList.toArray(new String[oirNameList.size()]), false ,false), new int[]{0});
				  conditionAdded= true;
			  }
		     
		     List<String> oirObjectTypeList = attrList.get("typeId");
		     
				  // The typeId filter is the last one added, so conditionAdded is not updated
				  // after it.
				  if (oirObjectTypeList != null && !oirObjectTypeList.isEmpty()) {
					  if (conditionAdded) {
						   query.appendAnd();
						  }
					  log.info("OIR Object types appended to the query while BACOIRDeleteRecord collection are:" + oirObjectTypeList.toString());
					// Substitute internal name instead of display name
					  List<String> persistableObjectTypeList = new ArrayList<>();
					  for (String displayName : oirObjectTypeList) {
					    persistableObjectTypeList.add(TypedUtility.getPersistedType(displayName));
					  }
					    query.appendWhere(new SearchCondition(BACOIRDeleteRecord.class, "typeId",
					    		persistableObjectTypeList.toArray(new String[persistableObjectTypeList.size()]), false, false),
						           new int[]{0});
				  }
		     
		  }
         // The query goes through PersistenceServerHelper, and the loop below keeps whole delete
         // records and not identifiers.
         QueryResult oirDeleteRecordss  = PersistenceServerHelper.manager.query((StatementSpec) query);

         while (oirDeleteRecordss.hasMoreElements()) {
             BACOIRDeleteRecord aBACOIRDeleteRecord = (BACOIRDeleteRecord) oirDeleteRecordss.nextElement();
             collectedDeleteRecords.add(aBACOIRDeleteRecord);
         }
         
         if (log.isDebugEnabled()) {
        	 log.debug("DeleteRecords collected by the BACOIRCollectionDelegate are: " + collectedDeleteRecords.toString()); 
        	 }
		return collectedDeleteRecords;
	}

    public WTCollection getDependents(WTCollection collectedDataObjects) throws WTException {
        // This always returns a new empty set, so no dependent objects are added to the
        // collection.
        return new WTHashSet();
    }

}
