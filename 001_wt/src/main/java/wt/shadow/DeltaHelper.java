/*
 * Compares live objects with stored ShadowBaseline rows and writes new rows. computeShadowDiff
 * groups the input references by class and asks a per-class ShadowDelegate for current
 * ShadowObjects in batches. It then loads baselines for a list of shadow contexts, keeping for
 * each object the row from the earliest listed context. computeDeltaForInMemorySets splits the two
 * sets into NEW, ABSENT, CHANGED and UNCHANGED reference sets. createShadowBaseline inserts rows,
 * and the secondary-object methods follow ShadowLink rows from primary baselines to linked
 * baselines. Several methods share two lazily loaded static maps between ShadowClass ids and
 * names, which updateShadowClassAndIdMaps keeps current.
 */
package wt.shadow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

import wt.delta.DeltaType;
import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.pds.StatementSpec;
import wt.query.ClassAttribute;
import wt.query.ColumnExpression;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ac.DefaultServices;
import wt.shadow.delegates.DefaultShadowDelegate;
import wt.shadow.delegates.ShadowDelegate;
import wt.shadowLink.ShadowLink;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Holds only static methods and static caches, and the private constructor blocks instances, so
 * every caller in the JVM shares the same ShadowClass maps.
 */
public final class DeltaHelper {
  private static final Logger LOGGER = LogR.getLogger(DeltaHelper.class.getName());

  /**
   * Prefix for the ProfilePoint action names built in each profiled method, for example
   * ProfAction_Shadow_DeltaHelper_computeShadowDiff_2.
   */
  private static final String PP_CLASSNAME = "Shadow_"
      + DeltaHelper.class.getSimpleName();
  /**
   * Cache from ShadowClass persistence id to class name. It stays null until the first
   * getShadowClassIdToNameMap call loads it, and updateShadowClassAndIdMaps extends it afterwards.
   */
  private static Map<Long, String> shadowClassIdToNameMap = null;
  /**
   * Reverse of the id-to-name cache, built by inverting it on first use.
   * updateShadowClassAndIdMaps only adds to whichever of the two maps is already loaded.
   */
  private static Map<String, Long> shadowClassNameToIdMap = null;
  /**
   * Batch size for the id lists and reference sets sent to delegates and for the key arrays sent
   * to the ShadowLink query. It is also the initial capacity of the batching list and map in
   * getSecondaryShadowObjectSetForChangedPlusUnChangedAlternate.
   */
  private static final int queryLimit = 10000;

  private DeltaHelper() {

  }

  /**
   * Returns the cached id-to-name map, loading it on the first call from every ShadowClass row
   * with one unrestricted query. Later calls return the same map instance, so entries added
   * through updateShadowClassAndIdMaps are visible here. Rows created any other way appear only
   * after that method is called for them.
   */
  public static Map<Long, String> getShadowClassIdToNameMap() throws WTException
  {
    ProfilePoint pp = null;
    try
    {
      pp = ProfilePoint.profileAction("ProfAction_"+PP_CLASSNAME+"_getShadowClassIdToNameMap");
      Map<Long, String> shadowClassMap;
      long startTime = System.currentTimeMillis();
      if ( LOGGER.isDebugEnabled() ) {
       LOGGER.debug("[DeltaHelper.getShadowClassIdToNameMap]");
      }
      // The map is filled in a local variable and published only after the loop, so a failing
      // query leaves the cache null and the next call tries again.
      if (shadowClassIdToNameMap == null) {
        QuerySpec query;
        query = new QuerySpec(ShadowClass.class);
        Object object = PersistenceHelper.manager.find((StatementSpec) query);
        QueryResult queryResult = (QueryResult) object;
        shadowClassMap = new HashMap<Long, String>();
        if (queryResult != null) {
          while (queryResult.hasMoreElements()) {
            ShadowClass shadowclass = (ShadowClass) queryResult.nextElement();
            shadowClassMap.put(shadowclass.getPersistInfo()
                .getObjectIdentifier().getId(),
                shadowclass.getShadowClassName());
          }
        }
        long time = System.currentTimeMillis();
        if ( LOGGER.isDebugEnabled() ) {
          LOGGER.debug("[DeltaHelper.getShadowClassIdToNameMap]" + " shadowClassMap::"
              + shadowClassMap + "size of ShadowClassMap: " + shadowClassMap.size() + " , Time spent = " + (time - startTime));
        }
        shadowClassIdToNameMap = shadowClassMap;
      }
      return shadowClassIdToNameMap;
    }
    finally
    {
      if (pp != null) {
        pp.close();
        pp=null;
      }
    }
  }

  /**
   * Builds the name-to-id map once by inverting the id-to-name map, which loads that map first if
   * needed. If two ShadowClass rows share a name, whichever entry the HashMap iterates last wins.
   */
  public static Map<String, Long> getShadowClassNameToIdMap() throws WTException
  {
    ProfilePoint pp = null;
    try
    {
      pp = ProfilePoint.profileAction("ProfAction_"+PP_CLASSNAME+"_getShadowClassNameToIdMap");
      long startTime = System.currentTimeMillis();
      if ( LOGGER.isDebugEnabled() ) {
       LOGGER.debug("[DeltaHelper.getShadowClassNameToIdMap]");
      }
      if (shadowClassNameToIdMap == null) {
        shadowClassNameToIdMap = invert(getShadowClassIdToNameMap());
      }
      long time = System.currentTimeMillis();
      if ( LOGGER.isDebugEnabled() ) {
        LOGGER.debug("[DeltaHelper.getShadowClassNameToIdMap]" + " ShadowClassNameToIdMap::"
            + shadowClassNameToIdMap + "size of ShadowClassMap: " + shadowClassNameToIdMap.size() + " , Time spent = " + (time - startTime));
      }

      return shadowClassNameToIdMap;
    }
    finally
    {
      if (pp != null)
      {
        pp.close();
        pp = null;
      }
    }
  }


  /**
   * Convenience entry point that checks its two required inputs and delegates with no context
   * list, class filter, role or output maps. Only shadowContext's own baselines are read, and the
   * query builder limits roles to ObjectRole 1 or 3.
   */
  public static HashMap<DeltaType, WTCollection> computeShadowDiff(ShadowContext shadowContext,
      ShadowTarget shadowTarget, WTHashSet objectsCollection)
      throws WTException {
    ProfilePoint pp = null;
    try
    {
      pp = ProfilePoint.profileAction("ProfAction_"+PP_CLASSNAME+"_computeShadowDiff_1");
      // A null objectsCollection would fail when it is iterated, and a null shadowContext would
      // fail when its id is read for the default context list, so both are rejected up front with
      // a WTException.
      if (shadowContext == null || objectsCollection == null) {
        throw new WTException("Either shadowContext or passed objectsCollection is null.");
      }
      return computeShadowDiff(shadowContext, shadowTarget, objectsCollection, null, null, null, null);
    }
    finally
    {
      if (pp != null) {
        pp.close();
        pp=null;
      }
    }
  }

  /**
   * Same as the full overload but without a changedList, so no history of winning contexts is
   * recorded.
   */
  public static HashMap<DeltaType, WTCollection> computeShadowDiff(ShadowContext shadowContext,
      ShadowTarget shadowTarget, WTHashSet objectsCollection, ArrayList<Long> shadowContextIdList, Set<String> shadowClassNames, ShadowObjectRole role, Map<ObjectReference, ShadowObject> changedSet)
      throws WTException  {
      return computeShadowDiff(shadowContext, shadowTarget, objectsCollection, shadowContextIdList, shadowClassNames, role, changedSet, null);
  }
  /*
   * Computes the delta between the given objects and the baselines saved for the given contexts.
   * Without a context id list, only the given shadow context is used.
   */
  public static HashMap<DeltaType, WTCollection> computeShadowDiff(ShadowContext shadowContext,
      ShadowTarget shadowTarget, WTHashSet objectsCollection, ArrayList<Long> shadowContextIdList, Set<String> shadowClassNames, ShadowObjectRole role, Map<ObjectReference, ShadowObject> changedSet, HashMap<ShadowObject, ArrayList<Long>> changedList)
      throws WTException {

    ProfilePoint pp = null;
    try
    {
      pp = ProfilePoint.profileAction("ProfAction_"+PP_CLASSNAME+"_computeShadowDiff_2");
      long startTime = System.currentTimeMillis();
      if ( LOGGER.isDebugEnabled() ) {
        LOGGER.debug("[DeltaHelper.computeShadowDiff]");
      }
      // Current state: the references are grouped by class name, and each class's ids are sent in
      // chunks to that class's ShadowDelegate, which supplies the ShadowObjects carrying current
      // freshness values.
      Set<ShadowObject> currentset = convertToShadowObjectSetForIDs(convertToClassNameToIdListMap(objectsCollection));
      // With no list given, the list holds only the context's own id, for example [42]. A supplied
      // list is used as given, and its order sets baseline priority, with the first entry winning.
      if (shadowContextIdList == null) {
        shadowContextIdList = new ArrayList<Long>();
        shadowContextIdList.add(shadowContext.getPersistInfo()
            .getObjectIdentifier().getId());
      }
      // shadowClassNames narrows baselines to those ShadowClass names, and role narrows them to
      // that role's value or 3. When changedList is given, it receives the context ids that each
      // object's winning baseline came from.
      Set<ShadowObject> savedset = getShadowBaselinesPickingLatestFromRelatedParentContexts(shadowTarget,
          shadowContextIdList, shadowClassNames, role, changedList);
      // The skip flag is false on this path, so the per-object checksum switching and the filling
      // of changedSet in the delta step always run here.
      HashMap<DeltaType, WTCollection> delta = computeDeltaForInMemorySets(currentset,savedset,shadowContextIdList,shadowTarget,changedSet,false);
      long time = System.currentTimeMillis();
      if ( LOGGER.isDebugEnabled() ) {
        LOGGER.debug("[DeltaHelper.computeShadowDiff]"
            + " , Time spent = " + (time - startTime));
      }
      return delta;
    }
    finally
    {
      if (pp != null) {
        pp.close();
        pp=null;
      }
    }
   }

  /**
   * Puts the MethodContext flag back the way computeDeltaForInMemorySets found it. The key is
   * removed if it was absent, otherwise the old value is restored, so later code on the same
   * method context sees no change.
   */
  private static void cleanupMethodContext(Boolean originalFlag) {
    if (originalFlag == null) {
      MethodContext.getContext().remove("INCLUDECHECKSUMINEQUALS");
    } else {
      MethodContext.getContext().put("INCLUDECHECKSUMINEQUALS", originalFlag);
    }
  }
  /**
   * Splits the sets into DeltaType buckets of ObjectReferences. Example: saved {A,B,C} and current
   * {B',C',D}, where B' matches B but carries a new checksum, give ABSENT {A}, NEW {D}, CHANGED
   * {B} and UNCHANGED {C}. CHANGED and UNCHANGED are built from the saved objects, while ABSENT
   * references ShadowBaseline rows. savedset is modified in place, losing its absent and changed
   * objects. When the skip flag is true, the per-object checksum switching and the filling of
   * changedSet are both skipped.
   */
  public static HashMap<DeltaType, WTCollection> computeDeltaForInMemorySets(Set<ShadowObject> currentset, Set<ShadowObject> savedset, ArrayList<Long> shadowContextIdList, ShadowTarget shadowTarget, Map<ObjectReference, ShadowObject> changedSet, boolean skipBaselineModeNumberMutationAndTransientAccumulation) throws WTException {
    ProfilePoint pp = null;
    try
    {
      pp = ProfilePoint.profileAction("ProfAction_"+PP_CLASSNAME+"_computeDeltaForInMemorySets");
      HashMap<DeltaType, WTCollection> delta = new HashMap<DeltaType, WTCollection>();
      if (savedset != null && !savedset.isEmpty()) {
        // SavedSet is not Null or Empty
        if (currentset != null && !currentset.isEmpty()) {
          // Current set is also not null or empty
          Boolean originalFlag = (Boolean) MethodContext.getContext().get("INCLUDECHECKSUMINEQUALS");

          try {
            // The absent and new splits run with the flag set to FALSE and the checksum split
            // below runs with it set to true. The value found on entry is restored in the finally
            // block.
            MethodContext.getContext().put("INCLUDECHECKSUMINEQUALS", Boolean.FALSE);

            // A copy is used here so that this difference leaves savedset untouched until the
            // explicit removals further down.
            Set<ShadowObject> absentSet = new HashSet<ShadowObject>(savedset);
            absentSet.removeAll(currentset);
          
            // In this branch ABSENT is put only when both a target and a context list are given.
            // Otherwise the map has no ABSENT key even if baselines vanished, unlike the
            // empty-current branch, which converts without this check.
            if (shadowTarget != null && shadowContextIdList != null) {
              WTHashSet absentWTHashSet = convertToAbsentWTHashSet(absentSet,shadowTarget,shadowContextIdList);
              delta.put(DeltaType.ABSENT, absentWTHashSet);
            } // Absent Set created

            Set<ShadowObject> newSet = new HashSet<ShadowObject>(currentset);
            newSet.removeAll(savedset);
            delta.put(DeltaType.NEW, convertToWTHashSet(newSet));

            // The remaining saved objects are either changed or unchanged
            savedset.removeAll(absentSet);
            // Starts as every saved object that is still present, changed or not. The
            // checksum-inclusive removeAll below strips out the unchanged ones.
            Set<ShadowObject> changedShadowObjectSet = new HashSet<ShadowObject>(savedset);
            // Compare including the checksum to split changed from unchanged objects
            if (!skipBaselineModeNumberMutationAndTransientAccumulation) {
              // Current objects are switched as well, because HashSet.removeAll calls equals on
              // elements of whichever set it iterates, and that is the smaller one. Both sides
              // therefore need the same setting.
              for (ShadowObject shadowObject: currentset) {
                ((StandardShadowObject)shadowObject).setIncludeChecksumInEquals(true);
              }
            }
            if (!skipBaselineModeNumberMutationAndTransientAccumulation) {
              for (ShadowObject shadowObject: changedShadowObjectSet) {
                ((StandardShadowObject)shadowObject).setIncludeChecksumInEquals(true);
                // changedSet receives every saved object that is still present, keyed by a
                // reference to the live object. This happens before the checksum split, so it
                // holds changed and unchanged objects alike.
                if (changedSet != null) {
                  ObjectReference objRef = buildObjectReference(shadowObject.getClassType(), shadowObject.getID());
                  changedSet.put(objRef,shadowObject);
                }
              }
            }

            // The method-context flag is also turned on for the checksum split. When the skip flag
            // is true, this is the only switch made, because the per-object flags are left as they
            // were.
            MethodContext.getContext().put("INCLUDECHECKSUMINEQUALS", true);
            // What remains after removing current objects that are equal including the checksum
            // are the saved objects whose checksum differs, which form the CHANGED set.
            changedShadowObjectSet.removeAll(currentset);

            delta.put(DeltaType.CHANGED, convertToWTHashSet(changedShadowObjectSet));

            // Both sets are switched back so that later hashing and set operations by callers
            // again compare without the checksum.
            if (!skipBaselineModeNumberMutationAndTransientAccumulation) {
  			  for (ShadowObject shadowObject : changedShadowObjectSet) {
  			     ((StandardShadowObject)shadowObject).setIncludeChecksumInEquals(false);
  			  }
              // Restore comparison without the checksum
              for (ShadowObject shadowObject : currentset) {
                ((StandardShadowObject)shadowObject).setIncludeChecksumInEquals(false);
              }
            }
            // savedset now holds only objects whose class, id and checksum all matched a current
            // object.
            savedset.removeAll(changedShadowObjectSet);
            delta.put(DeltaType.UNCHANGED, convertToWTHashSet(savedset));
          } finally {
            cleanupMethodContext(originalFlag);
          }
        } else {
          // With no current objects, every saved baseline is ABSENT, and NEW, CHANGED and
          // UNCHANGED are never put, so callers must treat a missing key as empty.
          WTHashSet absentWTHashSet = convertToAbsentWTHashSet(savedset,shadowTarget, shadowContextIdList);
          delta.put(DeltaType.ABSENT,absentWTHashSet);
        }//current set is empty
      } else {
        //savedset is null or empty
        if (currentset != null) {
          // Without baselines every current object is NEW. With a null currentset the returned map
          // has no keys at all.
          delta.put(DeltaType.NEW, convertToWTHashSet(currentset));
        }//current set is not null
      }
      return delta;
    }
    finally
    {
      if (pp != null) {
        pp.close();
        pp=null;
      }
    }
  }

  /*
   * Method to convert the input Set into a map of ClassName to HashSet of ObjectIds
   */
  public static HashMap<String, HashSet<Long>> convertToClassNameToIdListMap( WTHashSet objectCollection )
  {
    ProfilePoint pp = null;
    try
    {
      pp = ProfilePoint.profileAction("ProfAction_"+PP_CLASSNAME+"_convertToClassNameToIdListMap");
      if ( LOGGER.isDebugEnabled() ) {
        LOGGER.debug("IN [DeltaHelper.convertToClassNameToIdListMap]");
       }

      // Keys are the fully qualified names of the referenced classes. For example, two references
      // to one class with ids 101 and 102 yield one key mapped to {101, 102}.
      HashMap<String, HashSet<Long>> classNameToIdListMap = new HashMap<>();
      Iterator<ObjectReference> iterator = objectCollection.iterator();
      while (iterator.hasNext()) {
        ObjectReference objReference = iterator.next();
        Class referencedClass = objReference.getReferencedClass();
        String className = referencedClass.getName();
        HashSet<Long> keyValues = classNameToIdListMap.get(className);
        if (keyValues == null) {
          keyValues =  new HashSet<Long>();
          classNameToIdListMap.put(className, keyValues);
        }
        // Only the numeric id is kept per class, so repeated references to one object collapse in
        // the HashSet.
        Long id = objReference.getObjectId().getId();
        keyValues.add(id);
      }
      if ( LOGGER.isDebugEnabled() ) {
        LOGGER.debug("OUT [DeltaHelper.convertToClassNameToIdListMap]");
       }

      return classNameToIdListMap;
    }
    finally
    {
      if (pp != null) {
        pp.close();
        pp=null;
      }
    }

  }

  /*
   * Method to convert the input HashMap into the Set of ShadowObjects
   */
  public static Set<ShadowObject> convertToShadowObjectSetForIDs(HashMap<String, HashSet<Long>> classNameToIdListMap) throws WTException {
    ProfilePoint pp = null;
    try
    {
      pp = ProfilePoint.profileAction("ProfAction_"+PP_CLASSNAME+"_convertToShadowObjectSetForIDs");
      if ( LOGGER.isDebugEnabled() ) {
        LOGGER.debug("IN [DeltaHelper.convertToShadowObjectSetForIDs]");
       }

      long startTime = System.currentTimeMillis();
      long timeTaken = 0L;

      Iterator iterator = null;
      Set<ShadowObject> shadowObjects = new HashSet<ShadowObject>();
      // Each class's id set is cut into chunks of at most queryLimit ids, with one delegate call
      // per chunk. For example, 25,000 ids of one class give chunks of 10,000, 10,000 and 5,000.
      // Results from all classes merge into one set, so equal ShadowObjects from different chunks
      // collapse.
      iterator = classNameToIdListMap.entrySet().iterator();

      while (iterator.hasNext()) {
        Map.Entry entry = (Map.Entry) iterator.next();
        Iterator idsInnerIterator = ((HashSet<Long>) entry.getValue()).iterator();
        while ( idsInnerIterator.hasNext() ) {
          HashSet idsSet = new HashSet();
          while ( idsInnerIterator.hasNext() && idsSet.size() < queryLimit ) {
            Long nextObject = (Long) idsInnerIterator.next();
            idsSet.add(nextObject);
          }
          startTime = System.currentTimeMillis();
          // The class name selects the ShadowDelegate, which is why each chunk holds ids of a
          // single class only.
          Set<ShadowObject> shadowObjectSet = queryFeshnessAndBuildShadowObjectSet(idsSet,(String) entry.getKey());

          if (shadowObjectSet != null) {
            shadowObjects.addAll(shadowObjectSet);
          }
          timeTaken = System.currentTimeMillis() - startTime;
          if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug(" convertToShadowObjectSetForIDs"
                + ", timetaken::" + timeTaken);
           }
        }
      }

      if ( LOGGER.isDebugEnabled() ) {
        LOGGER.debug("OUT [DeltaHelper.convertToShadowObjectSetForIDs"
            +" shadowObjects size ::" + shadowObjects.size());
       }

      return shadowObjects;
    }
    finally
    {
      if (pp != null) {
        pp.close();
        pp=null;
      }
    }
  }

  /*
   * Method used by convertToShadowObjectSetForIDs.
   * Accepts a Hash set of Ids and ClassName to query freshness number and returns Set of ShadowObjects
   */
  private static Set<ShadowObject> queryFeshnessAndBuildShadowObjectSet(
      HashSet<Long> ids, String className) throws WTException {
    ProfilePoint pp = null;
    try
    {
      pp = ProfilePoint.profileAction("ProfAction_"+PP_CLASSNAME+"_queryFeshnessAndBuildShadowObjectSet");
      // A null id set yields null, which the caller skips. An empty set still reaches the
      // delegate.
      if (ids == null) {
        return null;
      }

      // Uses the delegate registered for the class name and falls back to DefaultShadowDelegate
      // when none is registered. Only the values of the delegate's id-to-object map are kept.
      ShadowDelegate shadowDelegate = (ShadowDelegate) DefaultServices.getService(null, ShadowDelegate.class, className);
      if (shadowDelegate == null) {
        shadowDelegate = new DefaultShadowDelegate();
      }
      HashMap<Long, ShadowObject> idToShaodwObjectMap = shadowDelegate.computeFreshnessNumber(ids, className);
      Set<ShadowObject> shadowObjectSet = new HashSet<ShadowObject>();
      if (idToShaodwObjectMap != null) {
        shadowObjectSet.addAll(idToShaodwObjectMap.values());
      }
      return shadowObjectSet;
    }
    finally
    {
      if (pp != null) {
        pp.close();
        pp=null;
      }
    }
  }

  /**
   * Walks the parent chain from the context through ShadowContextToContextLink, one query per
   * step, going from role A to role B. It returns ids nearest first and excludes the context
   * itself. Example: links 10→20 and 20→30 give [20, 30] for context 10. Only the first row of
   * each step is followed, so a context with several parent links contributes one of them.
   */
  public static ArrayList<Long> getParentContextsId(ShadowContext context)
      throws WTException {
    ProfilePoint pp = null;
    try
    {
      pp = ProfilePoint.profileAction("ProfAction_"+PP_CLASSNAME+"_getParentContextsId");
      ArrayList contextList = new ArrayList();

      long shadowContextId = context.getPersistInfo()
          .getObjectIdentifier().getId();
      QueryResult shadowContextResult = getRoleBContextIdFrmContextToContextLink(shadowContextId);

      while (shadowContextResult != null
          && shadowContextResult.getEnumeration().hasMoreElements()) {
        // Adding element to the arrayList

        Object[] shResults = (Object[]) shadowContextResult.getEnumeration()
            .nextElement();

        // The single selected column is the role-B id. It is read through Number so that any
        // numeric column type converts to long.
        shadowContextId = ((Number) shResults[0]).longValue();
        contextList.add(shadowContextId);
        // Each step queries with the id just found. The loop ends once a context has no link row
        // with it as role A.
        shadowContextResult = getRoleBContextIdFrmContextToContextLink(shadowContextId);
      }
      return contextList;
    }
    finally
    {
      if (pp != null) {
        pp.close();
        pp=null;
      }
    }
  }

  /**
   * Selects only the role-B ids of links whose role-A id equals the given context id. Callers read
   * column 0 of each Object[] row.
   */
  static QueryResult getRoleBContextIdFrmContextToContextLink(
      long shadowContextId) throws WTException {
    ProfilePoint pp = null;
    try
    {
      pp = ProfilePoint.profileAction("ProfAction_"+PP_CLASSNAME+"_getRoleBContextIdFrmContextToContextLink");
      QueryResult shadowContextResult;
      QuerySpec shadowContextSpec = new QuerySpec();

      int ctxtLink1 = shadowContextSpec.appendClassList(ShadowContextToContextLink.class,
          false);
      shadowContextSpec
      .appendSelect(new ClassAttribute(ShadowContextToContextLink.class,
          "roleBObjectRef.key.id"), ctxtLink1, false);

      shadowContextSpec.appendWhere(new SearchCondition(
          ShadowContextToContextLink.class, "roleAObjectRef.key.id",
          SearchCondition.EQUAL, shadowContextId));

      shadowContextResult = (QueryResult) PersistenceHelper.manager
          .find((StatementSpec) shadowContextSpec);

      return shadowContextResult;
    }
    finally
    {
      if (pp != null) {
        pp.close();
        pp=null;
      }
    }
  }

  /**
   * Loads baselines for the target, contexts, role and classes with one query and keeps one
   * ShadowObject per object: the one whose context appears earliest in shadowContextIdList.
   * Example: with list [10, 20, 30], rows for object X arriving from 30, then 10, then 20 keep the
   * one from 10. The returned set is the key view of an internal HashMap.
   */
  public static Set<ShadowObject> getShadowBaselinesPickingLatestFromRelatedParentContexts(ShadowTarget shadowTarget,
      ArrayList<Long> shadowContextIdList, Set<String> shadowClassNamesSet, ShadowObjectRole role, HashMap<ShadowObject, ArrayList<Long>> changedList) throws WTException{
    ProfilePoint pp = null;
    try
    {
      pp = ProfilePoint.profileAction("ProfAction_"+PP_CLASSNAME+"_getShadowBaselinesPickingLatestFromRelatedParentContexts");
      if ( LOGGER.isDebugEnabled() ) {
        LOGGER.debug("IN [DeltaHelper.getShadowBaselinesPickingLatestFromRelatedParentContexts]"
            + " shadowContext=" + shadowContextIdList.toString() + " shadowTarget=" + shadowTarget);
       }
      // Maps each chosen ShadowObject to the context id it came from, which is needed to compare
      // priorities as later rows arrive.
      HashMap<ShadowObject, Long> objectReferenceList = new HashMap<>();

      QuerySpec shadowBaselineQuery;
      StatementSpec statementSpec;
      Object object;
      QueryResult queryResult;
      try {
        shadowBaselineQuery = createSpecToFetchBaselineFromGivenTargestAndListOfContexts(shadowTarget, shadowContextIdList, shadowClassNamesSet, role);
        statementSpec = (StatementSpec) shadowBaselineQuery;
        object = PersistenceHelper.manager.find(statementSpec);
        queryResult = (QueryResult) object;
        if ( LOGGER.isDebugEnabled() ) {
        LOGGER
            .debug("[DeltaHelper.getShadowBaselinesPickingLatestFromRelatedParentContexts]"
                + " query execution end with result size" + queryResult.size());
        }
        if (queryResult != null && queryResult.size() > 0) {
          while (queryResult.hasMoreElements()) {
            // Columns come in the select order set by the query builder: 0 object id, 1 shadow
            // class id, 2 checksum, 3 context id, 4 baseline primary key.
            Object[] results = (Object[]) queryResult.nextElement();

            long checkSum = Long.parseLong(results[2].toString());
            long updateCount = Long.parseLong(results[2].toString());
            long shadowObjectClass = Long.parseLong(results[1].toString());
            // The class id is resolved through the cached map, so a ShadowClass row added without
            // updating that map yields a null class name here.
            String shadowClassName = getShadowClassIdToNameMap().get(shadowObjectClass);
            long objectRef = Long.parseLong(results[0].toString());
            long contextId = Long.parseLong(results[3].toString());
            long primaryKey = Long.parseLong(results[4].toString());
            ShadowObject shadowObj = new StandardShadowObject(shadowClassName, objectRef, checkSum, updateCount, primaryKey);

            // Whether two rows collide depends on ShadowObject equality. Rows that count as equal
            // are resolved by context priority instead of both being kept.
            if (objectReferenceList.containsKey(shadowObj)) {
              int oldPriorityIdx = shadowContextIdList.indexOf(objectReferenceList.get(shadowObj));
              int newPriorityIdx = shadowContextIdList.indexOf(contextId);

              // A lower index in the list means higher priority. Equal or higher indexes leave the
              // earlier choice in place.
              if (newPriorityIdx < oldPriorityIdx) {
                // The old entry is removed before the put because HashMap.put on an existing key
                // keeps the old key object. Removing first makes the newer row's ShadowObject,
                // with its own checksum and primary key, the key that is returned.
                objectReferenceList.remove(shadowObj);
                objectReferenceList.put(shadowObj,contextId);
                // changedList gains an entry each time an object's winning context is set. For
                // example, an object replaced twice lists three context ids in order of arrival.
                if (changedList != null) {
                  ArrayList<Long> list = changedList.get(shadowObj);
                  if (list == null) {
                    list = new ArrayList<Long>();
                  }
                  list.add(contextId);
                  changedList.put(shadowObj,list);
                }
              }
            }
            else {
              objectReferenceList.put(shadowObj,contextId);
              if (changedList != null) {
                  ArrayList<Long> list = changedList.get(shadowObj);
                  if (list == null) {
                    list = new ArrayList<Long>();
                  }
                  list.add(contextId);
                  changedList.put(shadowObj,list);
                }
            }
          }
        }
      }
      catch (WTException e) {
        if ( LOGGER.isDebugEnabled() ) {
          LOGGER.debug("[DeltaHelper.getShadowBaselinesPickingLatestFromRelatedParentContexts]Exception::" + e);
         }
        throw e;
      }
      if ( LOGGER.isDebugEnabled() ) {
        LOGGER.debug("OUT [DeltaHelper.getShadowBaselinesPickingLatestFromRelatedParentContexts]objectReferenceList size::" + objectReferenceList.size());
       }
      return objectReferenceList.keySet();
    }
    finally
    {

      if (pp != null) {
        pp.close();
        pp=null;
      }
    }
  }

  /**
   * Same lookup without recording the history of winning contexts.
   */
  public static Set<ShadowObject> getShadowBaselinesPickingLatestFromRelatedParentContexts(ShadowTarget shadowTarget,
      ArrayList<Long> shadowContextIdList, Set<String> shadowClassNamesSet, ShadowObjectRole role) throws WTException {
    return getShadowBaselinesPickingLatestFromRelatedParentContexts(shadowTarget, shadowContextIdList, shadowClassNamesSet, role, null);
  }

  /**
   * Builds the baseline query from conditions joined with AND: contexts (equality for one id,
   * array match for several), an optional target, a bracketed role group, and optional class ids.
   * The role group matches the given role's value or 3, or 1 or 3 when role is null.
   */
  private static QuerySpec createSpecToFetchBaselineFromGivenTargestAndListOfContexts(ShadowTarget shadowTarget, ArrayList<Long> shadowContextIdList, Set<String> shadowClassNamesSet,ShadowObjectRole role)
      throws WTException {
    QuerySpec shadowBaselineQuery = new QuerySpec();
    try {
      int baseline = 0;

      shadowBaselineQuery.setAdvancedQueryEnabled(true);
      shadowBaselineQuery.setQueryLimit(-1);
      baseline = shadowBaselineQuery.appendClassList(ShadowBaseline.class,
          false);

      ColumnExpression objColExp = new ClassAttribute(ShadowBaseline.class,"ObjectRef");
      objColExp.setColumnAlias("objectId");

      ColumnExpression shColExp = new ClassAttribute(ShadowBaseline.class,"ShadowClass");
      shColExp.setColumnAlias("shadowclassId");

      ColumnExpression fresColExp = new ClassAttribute(ShadowBaseline.class,"Checksum");
      fresColExp.setColumnAlias("freshness");

      ColumnExpression ctxColExp = new ClassAttribute(ShadowBaseline.class,"ShadowContext");
      ctxColExp.setColumnAlias("contextId");

      ClassAttribute primkeyColExp = new ClassAttribute(ShadowBaseline.class,"thePersistInfo.theObjectIdentifier.id");
      ctxColExp.setColumnAlias("primaryKey");

      // The selection order here fixes the result-array indexes read in
      // getShadowBaselinesPickingLatestFromRelatedParentContexts.
      shadowBaselineQuery.appendSelect(objColExp, new int[] {baseline}, false);
      shadowBaselineQuery.appendSelect(shColExp, new int[] {baseline}, false);
      shadowBaselineQuery.appendSelect(fresColExp, new int[] {baseline}, false);
      shadowBaselineQuery.appendSelect(ctxColExp, new int[] {baseline}, false);
      shadowBaselineQuery.appendSelect(primkeyColExp, new int[] {baseline}, false);

      if ( (shadowContextIdList != null) && (!shadowContextIdList.isEmpty()) ) {
        // Several ids use the array form of SearchCondition. ArrayUtils.toPrimitive turns the Long
        // list into the long[] it takes and throws on a null element.
        if (shadowContextIdList.size()>1) {
          ArrayList<Long> ctxtList = shadowContextIdList;

          Long[] ids = new Long[0];
          SearchCondition whereShadowContext = new SearchCondition(
              ShadowBaseline.class, "ShadowContext", ArrayUtils.toPrimitive(ctxtList
                  .toArray(ids)));
          shadowBaselineQuery.appendWhere(whereShadowContext, new int[] { baseline });
        }
        else {
        SearchCondition whereShadowContext = new SearchCondition(
            ShadowBaseline.class, "ShadowContext", SearchCondition.EQUAL,
            shadowContextIdList.get(0).longValue());
        shadowBaselineQuery.appendWhere(whereShadowContext, new int[] { baseline });
        }
      }

      if (shadowTarget != null) {
        long targetId = shadowTarget.getPersistInfo().getObjectIdentifier()
            .getId();
        shadowBaselineQuery.appendAnd();
        SearchCondition searchShTarget = new SearchCondition(
            ShadowBaseline.class, "ShadowTarget", SearchCondition.EQUAL,
            targetId);
        shadowBaselineQuery.appendWhere(searchShTarget, new int[] { baseline });
      }

      // The role conditions are bracketed so their OR does not bind with the preceding AND
      // conditions.
      shadowBaselineQuery.appendAnd();
      if (role == null) {
        shadowBaselineQuery.appendOpenParen();
        shadowBaselineQuery.appendWhere(new SearchCondition(ShadowBaseline.class, "ObjectRole", SearchCondition.EQUAL, 1), new int[] {baseline} );
        shadowBaselineQuery.appendOr();
        shadowBaselineQuery.appendWhere(new SearchCondition(ShadowBaseline.class, "ObjectRole", SearchCondition.EQUAL, 3), new int[] {baseline} );
        shadowBaselineQuery.appendCloseParen();
      } else {
        shadowBaselineQuery.appendOpenParen();
        shadowBaselineQuery.appendWhere(new SearchCondition(ShadowBaseline.class, "ObjectRole", SearchCondition.EQUAL, role.getVal()), new int[] {baseline} );
        shadowBaselineQuery.appendOr();
        shadowBaselineQuery.appendWhere(new SearchCondition(ShadowBaseline.class, "ObjectRole", SearchCondition.EQUAL, 3), new int[] {baseline} );
        shadowBaselineQuery.appendCloseParen();
      }

      // Class names are mapped to ids through the cached name-to-id map, so every name must
      // already be known there. A missing name unboxes null into the long array and throws.
      if (shadowClassNamesSet != null) {
        shadowBaselineQuery.appendAnd();
        Map<String,Long> classToIdMap = getShadowClassNameToIdMap();

        long[] classIdList = new long[shadowClassNamesSet.size()];
        int i =0;
        Iterator it= shadowClassNamesSet.iterator();
        while (it.hasNext()) {
          String className = (String)it.next();
          classIdList[i++] = classToIdMap.get(className);
        }
        SearchCondition searchShCLass= new SearchCondition(ShadowBaseline.class,"ShadowClass",classIdList);
        shadowBaselineQuery.appendWhere(searchShCLass,new int[] {baseline});
      }
      if ( LOGGER.isDebugEnabled() ) {
        LOGGER.debug("[DeltaHelper.createSpecToFetchBaselineFromGivenTargestAndListOfContexts]"
            + "the generated query is" + shadowBaselineQuery.toString());
       }
    }
    catch (WTPropertyVetoException e) {
      if ( LOGGER.isDebugEnabled() ) {
           LOGGER.debug("[DeltaHelper.createSpecToFetchBaselineFromGivenTargestAndListOfContexts]Exception::" + e);
       }
      throw new WTException(e);
    }
    return shadowBaselineQuery;
  }

  /**
   * These references point at the live objects, built from each ShadowObject's class type and id,
   * unlike the ABSENT set, which references ShadowBaseline rows.
   */
  private static WTHashSet convertToWTHashSet(Set<ShadowObject> shObjectSet) throws WTException {
    WTHashSet deltaSet = new WTHashSet();
    ObjectReference objRef = null;
    Iterator<ShadowObject> it = shObjectSet.iterator();
    while (it.hasNext()) {
      ShadowObject shObjectToPut = it.next();
      objRef = ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(shObjectToPut.getClassType(), shObjectToPut.getID()));
      deltaSet.add(objRef);
    }
    return deltaSet;
  }

  /**
   * Builds ABSENT as references to ShadowBaseline rows and leaves out objects with checksum -1. An
   * object carrying its baseline primary key is referenced directly. An object with primary key 0
   * has its object id collected instead, and those ids are resolved to baseline keys with one
   * extra query.
   */
  private static WTHashSet convertToAbsentWTHashSet(Set<ShadowObject> shObjectSet, ShadowTarget shadowTarget, ArrayList<Long> shadowContextIdList) throws WTException {
    WTHashSet deltaSet = new WTHashSet();
    ArrayList<Long> deletedSet = new ArrayList<Long>();
    Iterator<ShadowObject> it = shObjectSet.iterator();

    String shadowBaselineClassName = ShadowBaseline.class.getName();
    while (it.hasNext()) {
      ShadowObject shObjectToPut = it.next();
      if (shObjectToPut.getCheckSum()!=-1) {
        long primaryKey =  shObjectToPut.getPrimaryKey();
        if (primaryKey ==0L ) {
          deletedSet.add(shObjectToPut.getID());
        } else {
          deltaSet.add(ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(shadowBaselineClassName, primaryKey)));
        }
      }
    }

    // The extra query runs only when needed. It matches every listed context, not just the winning
    // one, so a single object may add several baseline rows.
    if (!deletedSet.isEmpty()) {
      deletedSet = queryDeletedSetFromShadowBaseline(shadowTarget, shadowContextIdList, deletedSet);
    }

    Iterator<Long> deletedSetIterator = deletedSet.iterator();
    while (deletedSetIterator.hasNext()) {
      long objectId = deletedSetIterator.next();
      deltaSet.add(ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(shadowBaselineClassName, objectId)));
    }

    return deltaSet;
  }

  /**
   * Returns the primary keys of ShadowBaseline rows whose object id is in deletedSet, restricted
   * to the contexts and target when given and to ObjectRole 1 or 3. The input list itself is not
   * changed; a new list is returned.
   */
  private static ArrayList<Long> queryDeletedSetFromShadowBaseline(ShadowTarget shadowTarget, ArrayList<Long> shadowContextIdList,ArrayList<Long> deletedSet) throws WTException{
    ProfilePoint pp = null;
    try
    {
      pp = ProfilePoint.profileAction("ProfAction_"+PP_CLASSNAME+"_queryDeletedSetFromShadowBaseline");
      if ( LOGGER.isDebugEnabled() ) {
        LOGGER.debug("IN queryDeletedSetFromShadowBaseline()");
       }
      QueryResult queryResult; StatementSpec statementSpec; QuerySpec shadowBaselineQuery = new QuerySpec();
      try {
        int baseline;
        shadowBaselineQuery.setAdvancedQueryEnabled(true);
        shadowBaselineQuery.setQueryLimit(-1);
        baseline = shadowBaselineQuery.appendClassList(ShadowBaseline.class,
            false);

        ColumnExpression primkeyColExp = new ClassAttribute(ShadowBaseline.class,"thePersistInfo.theObjectIdentifier.id");
        primkeyColExp.setColumnAlias("shadowId");

        shadowBaselineQuery.appendSelect(primkeyColExp, new int[] {baseline}, false);

        Long[] ids = new Long[0];
        if ( (shadowContextIdList != null) && (!shadowContextIdList.isEmpty()) ) {
          SearchCondition whereShadowContext = new SearchCondition(
              ShadowBaseline.class, "ShadowContext", ArrayUtils.toPrimitive(shadowContextIdList
                  .toArray(ids)));
          shadowBaselineQuery.appendWhere(whereShadowContext, new int[] { baseline });
        }

        if (shadowTarget != null) {
          long targetId = shadowTarget.getPersistInfo().getObjectIdentifier()
              .getId();
          shadowBaselineQuery.appendAnd();
          SearchCondition searchShTarget = new SearchCondition(
              ShadowBaseline.class, "ShadowTarget", SearchCondition.EQUAL,
              targetId);
          shadowBaselineQuery.appendWhere(searchShTarget, new int[] { baseline });
        }

        // All ids in deletedSet go into one array condition, with no queryLimit batching.
        SearchCondition objRefCondition = new SearchCondition(ShadowBaseline.class,
            "ObjectRef",ArrayUtils.toPrimitive(deletedSet.toArray(ids)));
        shadowBaselineQuery.appendAnd();
        shadowBaselineQuery.appendWhere(objRefCondition,new int[] {baseline});

        // The role filter is fixed here and ignores any role the delta was computed with.
        shadowBaselineQuery.appendAnd();
        shadowBaselineQuery.appendOpenParen();
        shadowBaselineQuery.appendWhere(new SearchCondition(ShadowBaseline.class, "ObjectRole", SearchCondition.EQUAL, 1), new int[] {baseline} );
        shadowBaselineQuery.appendOr();
        shadowBaselineQuery.appendWhere(new SearchCondition(ShadowBaseline.class, "ObjectRole", SearchCondition.EQUAL, 3), new int[] {baseline} );
        shadowBaselineQuery.appendCloseParen();

        if ( LOGGER.isDebugEnabled() ) {
          LOGGER.debug("[DeltaHelper.queryDeletedSetFromShadowBaseline]"
             + "the generated query is" + shadowBaselineQuery.toString());
         }
      }
      catch (WTPropertyVetoException e) {
        throw new WTException(e);
      }
      if ( LOGGER.isDebugEnabled() ) {
        LOGGER.debug("[DeltaHelper.queryDeletedSetFromShadowBaseline]Query=" + shadowBaselineQuery.toString());
       }
      statementSpec = (StatementSpec) shadowBaselineQuery;
      Object object = PersistenceHelper.manager.find(statementSpec);
      queryResult = (QueryResult) object;
      if ( LOGGER.isDebugEnabled() ) {
        LOGGER
            .debug("[DeltaHelper.queryDeletedSetFromShadowBaseline]"
                + " query execution end with result size" + queryResult.size());
       }
      deletedSet = new ArrayList<Long>();
      if (queryResult != null && queryResult.size() > 0) {
        while (queryResult.hasMoreElements()) {
          Object[] results = (Object[]) queryResult.nextElement();

          long objectId = Long.parseLong(results[0].toString());
          deletedSet.add(objectId);
        }
      }

      if ( LOGGER.isDebugEnabled() ) {
        LOGGER.debug("OUT queryDeletedSetFromShadowBaseline()");
      }
      return deletedSet;
    }
    finally
    {
      if (pp != null) {
        pp.close();
        pp=null;
      }
    }
  }
    /**
     * Swaps keys and values. When two keys share a value, the key iterated last is kept.
     */
    private static <V, K> Map<V, K> invert(Map<K, V> map) {
        Map<V, K> inv = new HashMap<V, K>();

        for (Map.Entry<K, V> entry : map.entrySet())
            inv.put(entry.getValue(), entry.getKey());

        return inv;
    }

    /**
     * Builds a reference from a class name and id without fetching the object. It serves as the
     * key of changedSet and of createShadowBaseline's result.
     */
    public static ObjectReference buildObjectReference(String classname, Long id) throws WTException{
    ObjectIdentifier objIdentifier=ObjectIdentifier.newObjectIdentifier(classname, id);
    return ObjectReference.newObjectReference(objIdentifier);
  }
  /**
   * Creates one ShadowBaseline per non-null ShadowObject for the context and target, creating a
   * missing ShadowClass first, and inserts them in bulk. It then rereads the inserted rows into
   * checksum-comparing ShadowObjects keyed by live-object reference. Returns null when nothing was
   * built, for example when the input is empty or holds only nulls.
   */
  public static Map<ObjectReference, ShadowObject> createShadowBaseline(Set<ShadowObject> shadowObjectSet, ShadowTarget shadowTarget, ShadowContext shadowcontext, ShadowObjectRole role) throws WTException {
    ProfilePoint pp = null;
    try
    {
      pp = ProfilePoint.profileAction("ProfAction_"+PP_CLASSNAME+"_createShadowBaseline");
      if ( LOGGER.isDebugEnabled() ) {
        LOGGER.debug("IN createShadowBaseline() - shadowObjectSet size::" + shadowObjectSet.size());
       }
      Map<ObjectReference, ShadowObject> shadowObjectMap=null;

      ShadowBaseline shadowBaseline = null;
      WTHashSet shadowCollection = new WTHashSet();

      if (shadowObjectSet != null && !shadowObjectSet.isEmpty()) {
        Iterator<ShadowObject> it = shadowObjectSet.iterator();
        // This is the shared cache, read again for each object after a possible createShadowClass
        // call. The new class's id must therefore reach the cache before newShadowBaseline reads
        // it.
        Map<String,Long> shaClassNameToIdMap = getShadowClassNameToIdMap();

        while (it.hasNext()) {
          ShadowObject shObjectToPut = it.next();
          if (shObjectToPut==null) {
            continue;
          }
          long objectId = shObjectToPut.getID();
          long checksum = shObjectToPut.getCheckSum();
          if (shaClassNameToIdMap.get(shObjectToPut.getClassType())==null) {
            ShadowHelper.createShadowClass(shObjectToPut.getClassType());
          }
          // Without a shadow target, the target id is stored as zero
          if (shadowTarget == null) {
            shadowBaseline = ShadowBaseline.newShadowBaseline(shaClassNameToIdMap.get(shObjectToPut.getClassType()), objectId, shObjectToPut.getUpdateCount(),shadowcontext.getPersistInfo().getObjectIdentifier().getId(),0L,role,checksum);
          }
          else {
            shadowBaseline = ShadowBaseline.newShadowBaseline(shaClassNameToIdMap.get(shObjectToPut.getClassType()), objectId, shObjectToPut.getUpdateCount(),shadowcontext.getPersistInfo().getObjectIdentifier().getId(),shadowTarget.getPersistInfo().getObjectIdentifier().getId(),role,checksum);
          }
          // A baseline equal to one already collected is not added and is only logged, so only one
          // row is inserted per group of equal baselines.
          if (!shadowCollection.add(shadowBaseline)) {
            LOGGER.warn( "Duplicate ShadowBaseline created for the ShadowObject. \nShadowObject - " + shObjectToPut + "\nShadowBaseline:" + shadowBaseline);
          }
        }
      }

      if (shadowCollection == null || shadowCollection.isEmpty()) {
        return null;
      }
      // All baselines go in one insert through the server-side manager. inflate then makes the
      // persisted objects available from the collection, so the loop below can read their new ids.
      PersistenceServerHelper.manager.insert(shadowCollection);
      shadowCollection.inflate();
      Map<Long,String> shaIdToNameMap = getShadowClassIdToNameMap();
      shadowObjectMap = new HashMap<ObjectReference, ShadowObject>();
      Iterator<ShadowBaseline> shIterator = ((Collection<ShadowBaseline>) (Collection) shadowCollection.persistableCollection()).iterator();
      ShadowObject shadowObj;
      while (shIterator.hasNext()) {
        ShadowBaseline shadowNew = shIterator.next();
        // Each result carries the new row's primary key, so a later ABSENT computation can
        // reference the row directly without the extra lookup query.
        shadowObj = new StandardShadowObject(shaIdToNameMap.get(shadowNew.getShadowClass()),shadowNew.getObjectRef(),shadowNew.getUpdateCount(),shadowNew.getChecksum(),shadowNew.getPersistInfo().getObjectIdentifier().getId());
        ((StandardShadowObject)(shadowObj)).setIncludeChecksumInEquals(true);
        // The key is built from class name and object id, so objects sharing both overwrite each
        // other in the result map.
        shadowObjectMap.put(buildObjectReference(shadowObj.getClassType(), shadowObj.getID()),shadowObj);
      }

      if ( LOGGER.isDebugEnabled() ) {
        LOGGER.debug("OUT createShadowBaseline() - saved size::" + shadowObjectMap.size());
       }
      return shadowObjectMap;
    }
    finally
    {
      if (pp != null) {
        pp.close();
        pp=null;
      }
    }
  }

  /**
   * Method updates the two ShadowClass identifier maps within this class by associating
   * the class <code>name</code> to class persistance id <code>id</code> and vice versa.
   *
   * @param name - class name to add to map
   * @param id - class id to add to map
   * @throws WTException
   */
  public static void updateShadowClassAndIdMaps(String name, long id) throws WTException {
    if ( LOGGER.isDebugEnabled() ) {
      LOGGER.debug("IN [DeltaHelper.updateShadowClassIdMaps]" + " name::" + name + " id::" + id);
    }

    // Each map is updated only if it is already loaded. A map that is still null picks the entry
    // up from the database when it is first loaded.
    if (shadowClassIdToNameMap != null) {
     shadowClassIdToNameMap.put(id, name);
    }

    if (shadowClassNameToIdMap != null) {
      shadowClassNameToIdMap.put(name, id);
    }

    if ( LOGGER.isDebugEnabled() ) {
      LOGGER.debug("OUT [DeltaHelper.updateShadowClassIdMaps] ");
    }

  }
  /**
   * For each reference in the secondary set, looks up its primary ShadowObject and follows
   * ShadowLink rows from that baseline's primary key to linked ShadowBaseline rows. It returns
   * every linked ShadowObject mapped to itself and fills secondaryShadowObjectMap in place,
   * grouped by primary reference. Work is batched at queryLimit keys per query: 23,000 references
   * give queries of 10,000, 10,000 and 3,000 keys.
   */
  public static Map<ShadowObject, ShadowObject> getSecondaryShadowObjectSetForChangedPlusUnChangedAlternate(WTHashSet secondaryChangedPlusUnChangedSet, Map<ObjectReference, Set<ShadowObject>> secondaryShadowObjectMap, Map<ObjectReference, ShadowObject> primaryChangedPlusUnChangedObjectMap) throws WTException {
    ProfilePoint pp = null;
    try
    {
      pp = ProfilePoint.profileAction("ProfAction_"+PP_CLASSNAME+"_getSecondaryShadowObjectSetForChangedPlusUnChangedAlternate");
      if ( LOGGER.isDebugEnabled() ) {
        LOGGER.debug("IN [DeltaHelper.getSecondaryShadowObjectSetForChangedPlusUnChangedAlternate] ");
      }

      long startTime = System.currentTimeMillis();
      long endTime = System.currentTimeMillis();
      long timeTaken= endTime - startTime;

      int objectCount =0;
      //This list will hold the baseline primary keys of the objects
      ArrayList<Long> objectReferenceList = new ArrayList<Long>(queryLimit);
      //This map will hold the baseline primary keys to object reference
      //which is used for setting the ShadowObjects to embedded items
      Map<Long, ObjectReference> objectReferenceMap = new HashMap<Long, ObjectReference>(queryLimit);
      ShadowObject shadowObject = null;
      ObjectReference objRef;

      try
      {
        Iterator<ObjectReference> iterator = secondaryChangedPlusUnChangedSet.iterator();
        while (iterator.hasNext())
        {
          objRef = iterator.next();
          // Every reference must have an entry in the primary map, because its ShadowObject's
          // primary key is read without a null check.
          shadowObject = primaryChangedPlusUnChangedObjectMap.get(objRef);
          objectReferenceList.add(shadowObject.getPrimaryKey());
          // Maps each baseline key back to its reference so that query rows, which return the
          // link's role-A key, can be grouped under the primary reference. If two references share
          // a primary key, the later one is kept.
          objectReferenceMap.put(shadowObject.getPrimaryKey(),objRef);
          ++objectCount;
          if (objectCount == queryLimit)
          {
            processSecondaryShadowQuery(secondaryShadowObjectMap,objectReferenceMap,objectReferenceList);
            // Both batch collections are cleared after each query, so the map holds only the keys
            // of the batch being processed.
            objectReferenceList.clear();
            objectReferenceMap.clear();
            objectCount = 0;
          }
        }
        //process the remaining set
        if ( !objectReferenceList.isEmpty()) {
          // Handles the final partial batch, for example the last 3,000 of 23,000 references.
          processSecondaryShadowQuery(secondaryShadowObjectMap,objectReferenceMap,objectReferenceList);
        }

      }
      catch (WTException e) {
        if ( LOGGER.isDebugEnabled() ) {
          LOGGER.debug("[DeltaHelper.getSecondaryShadowObjectSetForChangedPlusUnChangedAlternate]Exception::" + e);
        }
        throw e;
      }
      // Flattens all groups, including any the caller's map already held, and equal ShadowObjects
      // collapse to one entry.
      Map<ShadowObject, ShadowObject> finalShadowObjectSecondarySet = new HashMap<ShadowObject, ShadowObject>();
      Iterator<Map.Entry<ObjectReference, Set<ShadowObject>>> iterator = secondaryShadowObjectMap.entrySet().iterator();
      Set<ShadowObject> shadowObjectSet = null;
      Iterator<ShadowObject> shadowObjIterator = null;
      ShadowObject shadObj = null;
      Map.Entry<ObjectReference, Set<ShadowObject>> mapEntry = null;
      while (iterator.hasNext()) {
       mapEntry = iterator.next();
       shadowObjectSet = mapEntry.getValue();
       shadowObjIterator = shadowObjectSet.iterator();
       while (shadowObjIterator.hasNext()) {
         shadObj = shadowObjIterator.next();
         finalShadowObjectSecondarySet.put(shadObj,shadObj);
       }
      }

      if ( LOGGER.isDebugEnabled() ) {
        LOGGER.debug("getSecondaryShadowObjectSetForChangedPlusUnChangedAlternate()"
               + " - objectReferenceList size::" + secondaryShadowObjectMap.size());
        endTime = System.currentTimeMillis();
        timeTaken= endTime - startTime;
        LOGGER.debug("getSecondaryShadowObjectSetForChangedPlusUnChangedAlternate()"
            + " - time taken: " + timeTaken);
      }
      return finalShadowObjectSecondarySet;
    }
    finally
    {
      if (pp != null) {
        pp.close();
        pp=null;
      }
    }
  }




  /**
   * Runs the ShadowLink join for one batch of primary baseline keys. For each linked row it adds a
   * ShadowObject to the set of the matching primary reference, creating that set on first use.
   */
  private static void processSecondaryShadowQuery(Map<ObjectReference, Set<ShadowObject>> secondaryShadowObjectMap, Map<Long, ObjectReference> primaryChangedPlusUnChangedObjectMap,ArrayList<Long> objectReferenceList) throws WTException
  {
    ProfilePoint pp = null;
    try
    {
         pp = ProfilePoint.profileAction("ProfAction_"+PP_CLASSNAME+"_processSecondaryShadowQuery");
         QueryResult queryResult;
         QuerySpec embeddedObjectQuery = getEmbeddedObjectsQuerySpecWithIds(objectReferenceList);
         queryResult = PersistenceHelper.manager.find((StatementSpec)embeddedObjectQuery);
         if ( LOGGER.isDebugEnabled() ) {
           LOGGER.debug("[DeltaHelper.processSecondaryShadowQuery]"
                    + " query execution end with result size" + queryResult.size());
         }
         if (queryResult != null && queryResult.size() > 0) {
            while (queryResult.hasMoreElements()) {
               Object[] results = (Object[]) queryResult.nextElement();
               // Columns arrive in the order appended by getEmbeddedObjectsQuerySpecWithIds: 0
               // link role-A key, 1 object id, 2 shadow class id, 3 checksum, 4 linked baseline
               // primary key.
               Long shaClass = Long.valueOf(results[2].toString());
               Long objectRef = Long.valueOf(results[1].toString());
               Long primaryKey = Long.valueOf(results[4].toString());
               // The role-A key equals a primary baseline key from this batch, so the batch map
               // gives back the primary reference.
               ObjectReference objRef = (ObjectReference)primaryChangedPlusUnChangedObjectMap.get(Long.valueOf(results[0].toString()));
               String shaClassName = getShadowClassIdToNameMap().get(shaClass);
               Long objCheckSum = Long.valueOf(results[3].toString());
               ShadowObject tempShadowObject = new StandardShadowObject(shaClassName,objectRef.longValue(),objCheckSum.longValue(),objCheckSum.longValue(),primaryKey.longValue());
               Set<ShadowObject> tempShadowObjectSet = (Set<ShadowObject>)secondaryShadowObjectMap.get(objRef);
               if (tempShadowObjectSet == null) {
                 tempShadowObjectSet = new HashSet<ShadowObject>();
                 secondaryShadowObjectMap.put(objRef, tempShadowObjectSet);
               }
               tempShadowObjectSet.add(tempShadowObject);

               ((StandardShadowObject)tempShadowObject).setIncludeChecksumInEquals(true);

          } //end of while
        }
    }
    finally
    {
      if (pp != null) {
        pp.close();
        pp = null;
      }
    }
  }

  /**
   * Joins ShadowLink to ShadowBaseline, keeping links whose role-A id is among the given primary
   * keys and whose role-B id equals the baseline's own id. Each resulting row therefore describes
   * one linked baseline.
   */
  private static QuerySpec getEmbeddedObjectsQuerySpecWithIds(ArrayList<Long> objectReferenceList) throws WTException
  {
    Long[] ids = new Long[0];
        QuerySpec spec = null;
        int linkIndex, primaryShadowIndex;
        linkIndex = 0;
        primaryShadowIndex = 0;
        spec = new QuerySpec();
        spec.setAdvancedQueryEnabled(true);
        spec.setQueryLimit(-1);
        linkIndex = spec.appendClassList(ShadowLink.class, false);
        primaryShadowIndex = spec.appendClassList(ShadowBaseline.class, false);
        ClassAttribute primaryShadowObjIdAttribute=new ClassAttribute(ShadowBaseline.class,"thePersistInfo.theObjectIdentifier.id");
        ClassAttribute linkRoleAObjIdAttribute = new ClassAttribute(ShadowLink.class,"roleAObjectRef.key.id");
        ClassAttribute linkRoleBObjIdAttribute = new ClassAttribute(ShadowLink.class,"roleBObjectRef.key.id");
        // All given keys go into one array condition, which is why callers keep batches at
        // queryLimit.
        SearchCondition primaryIds = new SearchCondition(ShadowLink.class,"roleAObjectRef.key.id", ArrayUtils.toPrimitive(objectReferenceList.toArray(ids)));
        spec.appendWhere(primaryIds, new int[] {linkIndex});
        spec.appendAnd();

        SearchCondition joinSearch = new SearchCondition(linkRoleBObjIdAttribute,SearchCondition.EQUAL,primaryShadowObjIdAttribute);

        int[] range={linkIndex,primaryShadowIndex};
        spec.appendWhere(joinSearch, range);

        ColumnExpression roleAExpression = linkRoleAObjIdAttribute;
        ClassAttribute creatorIdColumnExpression2 =new ClassAttribute(ShadowBaseline.class,"ObjectRef");

        ClassAttribute creatorIdColumnExpression3 =new ClassAttribute(ShadowBaseline.class,"ShadowClass");
        ClassAttribute creatorIdColumnExpression4 =new ClassAttribute(ShadowBaseline.class,"Checksum");
        spec.appendSelect(roleAExpression, new int[] {linkIndex}, false);
        spec.appendSelect(creatorIdColumnExpression2, new int[] {primaryShadowIndex}, false);
        spec.appendSelect(creatorIdColumnExpression3, new int[] {primaryShadowIndex}, false);
        spec.appendSelect(creatorIdColumnExpression4, new int[] {primaryShadowIndex}, false);
        spec.appendSelect(primaryShadowObjIdAttribute, new int[] {primaryShadowIndex}, false);
        if ( LOGGER.isDebugEnabled() ) {
          LOGGER.debug("[DeltaHelper.getEmbeddedObjectsQuerySpec]Query=" + spec.toString());
        }
       return spec;
  }

  /**
   * Same as the id overload, but passes the references themselves to the delegate's
   * computeFreshnessNumber. A null collection gives null, and an unregistered class falls back to
   * DefaultShadowDelegate.
   */
  private static Set<ShadowObject> queryFeshnessAndBuildShadowObjectSet(WTCollection oids, String className)
      throws WTException {
    ProfilePoint pp = null;
    try
    {
      pp = ProfilePoint.profileAction("ProfAction_"+PP_CLASSNAME+"_queryFeshnessAndBuildShadowObjectSet");
      Set<ShadowObject> shadowObjectSet;
      HashMap<Long, ShadowObject> idToShaodwObjectMap;

      if (oids == null) {
        return null;
      }
      ShadowDelegate del = (ShadowDelegate)DefaultServices.getService(null, ShadowDelegate.class, className);
      if (del == null) {
       del = new DefaultShadowDelegate();
      }
      shadowObjectSet = new HashSet<ShadowObject>();
      idToShaodwObjectMap = (HashMap<Long, ShadowObject>)del.computeFreshnessNumber(oids, className);
      if (idToShaodwObjectMap != null) {
       shadowObjectSet.addAll(idToShaodwObjectMap.values());
      }
      return shadowObjectSet;
    }
    finally
    {
      if (pp != null) {
        pp.close();
        pp=null;
      }
    }
   }


  /*
   * Method to convert the input Set into a map of ClassName to WTHashSet of object references
   */
  public static HashMap<String, WTHashSet> convertToClassNameToObjectListMap( WTHashSet objectCollection )
    {
      ProfilePoint pp = null;
      try
      {
        pp = ProfilePoint.profileAction("ProfAction_"+PP_CLASSNAME+"_convertToClassNameToObjectListMap");
        if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug("IN [DeltaHelper.convertToClassNameToObjectListMap]");
           }

        // Groups references by the fully qualified name of the referenced class and keeps the
        // references whole, so they can be passed to the reference overload of the delegate call.
        HashMap<String, WTHashSet> classNameTOobjectListMap = new HashMap<>();
        // A null collection gives an empty map rather than an exception.
        if (objectCollection == null) return classNameTOobjectListMap;
        Iterator<ObjectReference> iterator = objectCollection.iterator();
        while (iterator.hasNext()) {
          ObjectReference objReference = iterator.next();
          Class referencedClass = objReference.getReferencedClass();
          String className = referencedClass.getName();
          WTHashSet keyValues = classNameTOobjectListMap.get(className);
          if (keyValues == null) {
            keyValues =  new WTHashSet();
            classNameTOobjectListMap.put(className, keyValues);
          }
          keyValues.add(objReference);
        }
        if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug("OUT [DeltaHelper.convertToClassNameToObjectListMap]");
           }

        return classNameTOobjectListMap;
    }
    finally
    {
      if (pp != null) {
        pp.close();
        pp=null;
      }
    }
  }

  /*
   * Method to convert the input HashMap into the Set of ShadowObjects
   */
  public static Set<ShadowObject> convertToShadowObjectSet(HashMap<String, WTHashSet> classNameToObjectListMap) throws WTException {
    ProfilePoint pp = null;
    try
    {
      pp = ProfilePoint.profileAction("ProfAction_"+PP_CLASSNAME+"_convertToShadowObjectSet");
      if ( LOGGER.isDebugEnabled() ) {
          LOGGER.debug("IN [DeltaHelper.convertToShadowObjectSet]");
         }

      long startTime = System.currentTimeMillis();
      long timeTaken = 0L;

      Iterator iterator = null;
      Set<ShadowObject> shadowObjects = new HashSet<ShadowObject>();
      // Uses the same batching as convertToShadowObjectSetForIDs, but each chunk is a WTHashSet of
      // at most queryLimit references for one class.
      iterator = classNameToObjectListMap.entrySet().iterator();

      while (iterator.hasNext()) {
        Map.Entry entry = (Map.Entry) iterator.next();
        Iterator objectsInnerIterator = ((WTHashSet) entry.getValue()).iterator();
        while ( objectsInnerIterator.hasNext() ) {
          WTHashSet objectSet = new WTHashSet();
          while ( objectsInnerIterator.hasNext() && objectSet.size() < queryLimit ) {
            WTReference nextObjectReference = (WTReference) objectsInnerIterator.next();
            objectSet.add(nextObjectReference);
          }
          startTime = System.currentTimeMillis();
          // The entry key is the class name, which selects the delegate for this chunk.
          Set<ShadowObject> shadowObjectSet = queryFeshnessAndBuildShadowObjectSet(objectSet,(String) entry.getKey());

          if (shadowObjectSet != null) {
            shadowObjects.addAll(shadowObjectSet);
          }
          timeTaken = System.currentTimeMillis() - startTime;
        if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug(" convertToShadowObjectSet"
                       + ", timetaken::" + timeTaken);
           }
        }
      }

      if ( LOGGER.isDebugEnabled() ) {
        LOGGER.debug("OUT [DeltaHelper.convertToShadowObjectSet"
                   +" shadowObjects size ::" + shadowObjects.size());
      }

      return shadowObjects;
    }
    finally
    {
      if (pp != null) {
        pp.close();
        pp=null;
      }
    }
  }

  /**
   * Groups ShadowObjects by class type. Null or empty input gives null, not an empty map, so
   * callers must check for null.
   */
  public static HashMap<String,Set<ShadowObject>> convertToTypeToShadowObjectSetMap(Set<ShadowObject> shadowObjectSet) {
    ProfilePoint pp = null;
    try
    {
      pp = ProfilePoint.profileAction("ProfAction_"+PP_CLASSNAME+"_convertToTypeToShadowObjectSetMap");
      HashMap<String,Set<ShadowObject>> shadowObjectTypeMap = null;
      if (shadowObjectSet != null && !shadowObjectSet.isEmpty()) {
        shadowObjectTypeMap = new HashMap<String,Set<ShadowObject>>();

        for (ShadowObject srcShObject: shadowObjectSet) {
          Set<ShadowObject> shadowClassTypeObjectSet = shadowObjectTypeMap.get(srcShObject.getClassType());
          if (shadowClassTypeObjectSet == null) {
            shadowClassTypeObjectSet = new HashSet<ShadowObject>(1);
            shadowObjectTypeMap.put(srcShObject.getClassType(),shadowClassTypeObjectSet);
          }
          shadowClassTypeObjectSet.add(srcShObject);
        }
      }
      return shadowObjectTypeMap;
    }
    finally
    {
      if (pp != null) {
        pp.close();
        pp=null;
      }
    }
   }

  /**
   * Collects the distinct class types of the objects. Null or empty input gives null rather than
   * an empty set.
   */
  public static Set<String> getClassTypes(Set<ShadowObject> shadowObjectSet) {
    Set<String> classTypes = null;
    if (shadowObjectSet != null && !shadowObjectSet.isEmpty()) {
      classTypes = new HashSet<String>();
      Iterator<ShadowObject> it = shadowObjectSet.iterator();
      ShadowObject next = null;
      while (it.hasNext()) {
        next = it.next();
        classTypes.add(next.getClassType());
      }
    }
    return classTypes;
  }


}
