package wt.shadowLink;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.batch.DeleteBatchSpec;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.log4j.LogR;
import wt.method.RemoteAccess;
import wt.pds.PartialResultException;
import wt.pds.StatementSpec;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.CompositeWhereExpression;
import wt.query.LogicalOperator;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.shadow.ShadowBaseline;
import wt.shadow.ShadowContext;
import wt.shadow.ShadowHelper;
import wt.shadow.ShadowObjectRole;
import wt.shadow.ShadowTarget;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * ShadowLink rows join a primary shadow baseline (role A) to a secondary shadow baseline (role B);
 * these static methods create, look up and delete those rows.
 */
public class ShadowLinkHelper implements RemoteAccess
{

  private static final String CLASSNAME = ShadowLinkHelper.class.getName();
  private static final Logger logger = LogR.getLogger(CLASSNAME);

  
  /**
   * Maximum number of recs for ShadowLink table to delete in batch at once
   */
  private static final int DELETE_SECONDRY_CHUNK_SIZE ;
  
  /**
   * The chunk size is read once when the class loads, with a default of 1000 when the property is
   * not set. A failure to read it stops the class from loading, so no method here can run.
   */
  static
  {
      try
      {
          DELETE_SECONDRY_CHUNK_SIZE = WTProperties.getLocalProperties().getProperty(
                  "wt.shadow.DeleteSecondaryChunkSize", 1000);
      }
      catch (Throwable t)
      {
          logger.error("ShadowLinkHelper: error reading wt.shadow.DeleteSecondaryChunkSize", t);
          throw new ExceptionInInitializerError(t);
      }
  }
  

  public static boolean registerObjects(WTKeyedMap primaryEmbeddedMap, ShadowContext context,
    ShadowTarget target) throws WTException, WTPropertyVetoException
  {
	try(ProfilePoint ppRegisterObjects = ProfilePoint.profileAction("ProfAction_ShadowLink_registerObjects"))
	{
      // A null or empty map counts as success and touches nothing.
      if (primaryEmbeddedMap == null || primaryEmbeddedMap.size() == 0)
        return true;
      
      WTHashSet allObjectsSet = new WTHashSet();
      allObjectsSet.addAll(primaryEmbeddedMap.keySet());
      HashMap<ObjectReference, ShadowBaseline> existingPrimaries;

      try (ProfilePoint ppGetShadowbseline = ProfilePoint.profileAction("ProfAction_ShadowLink_registerObjects_getShadowbseline"))
      {
        existingPrimaries = getShadowbseline(primaryEmbeddedMap, context, target);
      }

      // The set first takes the keys and then drops them again, so the primaries are not left in
      // it; after the loop below it holds only secondaries, including any secondary that is also a
      // key.
      allObjectsSet.removeAll(primaryEmbeddedMap.keySet());

      for (Map.Entry mapEntry : (Set<Map.Entry>) (Set) primaryEmbeddedMap.entrySet())
        // traverse each collection and put its contents into above set so that it will contain only and only
        // all Secondaries
        if (mapEntry.getValue() != null)
        {
          allObjectsSet.addAll((Collection) mapEntry.getValue());
        }
      // If every value is null or empty, there is nothing to link, and no secondary baseline is
      // created.
      if (allObjectsSet.size() == 0)
        return true;

      // Secondary baselines must exist before they are read back, because the lookup on the next
      // lines only finds persisted baselines.
      ShadowHelper.createShadowBaseLine(context, target, allObjectsSet, ShadowObjectRole.SECONDARY);
      HashMap<ObjectReference, ShadowBaseline> allBaselines;
      try(ProfilePoint ppCreateShadowBaseLine = ProfilePoint.profileAction("ProfAction_ShadowLink_registerObjects_createShadowBaseLine"))
      {
        allBaselines = ShadowHelper.getShadowBaseLine(context, target, allObjectsSet, true);
      }

      HashMap<ShadowBaseline, HashSet<ShadowBaseline>> secondaryPrimaryBaselineMap = new HashMap<>();
      // populate map which contains object references of a Primary shadow and its related Secondaries's shadows.
      try(ProfilePoint ppForLoop = ProfilePoint.profileAction("ProfAction_ShadowLink_registerObjects_forLoop"))
      {
          for (Map.Entry entry : (Set<Map.Entry>) (Set) primaryEmbeddedMap.entrySet())
          {
            // Every primary must already have a shadow baseline; one missing primary fails the
            // whole call before any link is stored.
            if (existingPrimaries.get(entry.getKey()) == null)
            {
              throw new WTException("Primary shadow not found for:" + entry.getKey());
            }
            if (entry.getValue() != null)
            {
              WTSet secondaries = new WTHashSet((Collection) entry.getValue());
              HashSet<ShadowBaseline> secondaryShadows = new HashSet<>();
              for (Iterator iterator = secondaries.iterator(); iterator.hasNext();)
              {
                ObjectReference secondary = (ObjectReference) iterator.next();
                ShadowBaseline secondaryShadow = allBaselines.get(secondary);
                // A secondary with no baseline is skipped rather than failing the call, so its
                // primary may end up with fewer links, or with an empty set.
                if (secondaryShadow == null)
                  continue;
                secondaryShadows.add(allBaselines.get(secondary));
              }
              // A primary whose value is null gets no entry here, so no links are created for it.
              secondaryPrimaryBaselineMap.put(existingPrimaries.get(entry.getKey()), secondaryShadows);
            }
          }
      }
      // now populate records in ShadowLink table for these Primary and Secondary shadow baseline objects.
      createPrimarySecondaryLink(secondaryPrimaryBaselineMap);
	}
    return true;
  }

  /**
   * The baselines are looked up for every key of the map, and the result is keyed by reference so
   * that later lookups can use the map's keys directly.
   */
  private static HashMap<ObjectReference, ShadowBaseline> getShadowbseline(WTKeyedMap primaryEmbeddedMap,
    ShadowContext context, ShadowTarget target) throws WTException
  {
    WTHashSet primarySet=new WTHashSet();
    primarySet.addAll(primaryEmbeddedMap.keySet());
    HashMap existingPrimaries = ShadowHelper.getShadowBaseLine(context, target, primarySet, true);
    
    return existingPrimaries;
  }
  
  /**
   * This method fetches all the embedded Secondary shadows for a Primary shadows
   * Method parameter expects a set of Primary shadows as an input
   * 
   * @param set Set containing Primary shadows objects.
   * @return
   * @throws WTException
   */
  public static WTHashSet getSecondaryShadowbaselinesForPrimary(WTHashSet set) throws WTException
  {
    WTHashSet allSecondariesSet = new WTHashSet();
    logger.debug("[ShadowLinkHelper.getSecondaryShadowbaselinesForPrimary]");
    QuerySpec qs = new QuerySpec(ShadowLink.class);
    // The given set is matched against the primary (role A) side of each link; each matching link
    // adds its secondary to the result.
    SearchCondition sc = new SearchCondition(ShadowLink.class, "roleAObjectRef.key.id", set.toIdArray());
    qs.appendWhere(sc);
    QueryResult qr = null;
    try
    {
      qr = PersistenceHelper.manager.find((StatementSpec) qs);
    }
    catch (PartialResultException e)
    {
      throw new WTException(e);
    }
    while (qr.hasMoreElements())
      allSecondariesSet.add(((ShadowLink) qr.nextElement()).getSecondaryShadow());
    logger.debug("[ShadowLinkHelper.getSecondaryShadowbaselinesForPrimary] :" + qs.toString());
    return allSecondariesSet;
  }
  /**
   * This method queries RoleAObjectReferences and RoleBObjectReferences from ShadowLink table for a set of RoleA objects.
   * @param roleAShadowBaselines
   * @return
   * @throws WTException
   */
  private static QueryResult getRoleBShadowBAselineFromShadowLink(WTHashSet roleAShadowBaselines) throws WTException
  { 
	try(ProfilePoint ppGetRoleBShadowBAselineFromShadowLink = ProfilePoint.profileAction("ProfAction_ShadowLink_getRoleBShadowBAselineFromShadowLink"))
	{
	  QuerySpec qs = new QuerySpec();
	  QueryResult qr = null;
      try
      {
        int shadowLinkClassIndex = qs.appendClassList(ShadowLink.class, false);
        ClassAttribute roleAObjectIdAttribute = new ClassAttribute(ShadowLink.class, "roleAObjectRef.key.id");
        ClassAttribute roleBObjectIdAttribute = new ClassAttribute(ShadowLink.class, "roleBObjectRef.key.id");
        qs.appendSelect(roleAObjectIdAttribute, new int[] { shadowLinkClassIndex }, false);
        qs.appendSelect(roleBObjectIdAttribute, new int[] { shadowLinkClassIndex }, false);
        SearchCondition queryCondition = new SearchCondition(ShadowLink.class, "roleAObjectRef.key.id",
          roleAShadowBaselines.toIdArray());
        // The condition is bound to both class positions of the query.
        qs.appendWhere(queryCondition, new int[] {
          0, 1 });
        qr = PersistenceHelper.manager.find((StatementSpec) qs);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        throw new WTException(e);
      }
      return qr;
	}
  }
  /**
   * This method fetches distinct RoleBObjectReferences from ShadowLink table for a set of RoleA objects. 
   * 
   * @param roleAShadowBaselines
   * @return
   * @throws WTException
   */
  private static QueryResult getDistinctRoleBShadowBAselineFromShadowLink(WTHashSet roleAShadowBaselines)
    throws WTException
  { 
	try(ProfilePoint ppGetDistinctRoleBShadowBAselineFromShadowLink = ProfilePoint.profileAction("ProfAction_ShadowLink_getDistinctRoleBShadowBAselineFromShadowLink"))
	{
	  QuerySpec qs = new QuerySpec();
	  QueryResult qr = null;
      try
      {
        // Distinct selection makes the database return each secondary id once, even when several
        // primaries link to it.
        qs.setDistinct(true);
        int shadowLinkClassIndex = qs.appendClassList(ShadowLink.class, false);
        ClassAttribute roleBObjectIdAttribute = new ClassAttribute(ShadowLink.class, "roleBObjectRef.key.id");
        qs.appendSelect(roleBObjectIdAttribute, new int[] { shadowLinkClassIndex }, false);
        SearchCondition queryCondition = new SearchCondition(ShadowLink.class, "roleAObjectRef.key.id",
          roleAShadowBaselines.toIdArray());
        qs.appendWhere(queryCondition, new int[] {
          0, 1 });
        qr = PersistenceHelper.manager.find((StatementSpec) qs);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        throw new WTException(e);
      }
      return qr;
	}
  }

  /**
   * This method fetches all the embedded Secondary shadows for a Primary shadows
   * Method parameter expects a set of Primary shadows as an input
   * 
   * @param primaryShadowbaselines set of Primary shadows
   * @return
   * @throws WTException
   */
  public static HashMap<ObjectReference, HashSet<ObjectReference>> getEmbeddedShadowBaselines_ForPrimary(
    WTHashSet primaryShadowbaselines) throws WTException
  { 
	try(ProfilePoint ppGetEmbeddedShadowBaselines_ForPrimary = ProfilePoint.profileAction("ProfAction_ShadowLink_getEmbeddedShadowBaselines_ForPrimary"))
	{
	  HashMap<ObjectReference, HashSet<ObjectReference>> primarySecondaryMap = new HashMap<ObjectReference, HashSet<ObjectReference>>();

      HashMap<ObjectReference, HashSet<ObjectReference>> temp = null;

      Iterator<Persistable> it = primaryShadowbaselines.iterator();
      while (it.hasNext())
      {
        WTHashSet setChunk = new WTHashSet();
        // Primaries are queried in chunks of at most ShadowHelper.DEFAULT_QUERY_LIMIT ids, so one
        // IN list never grows past that limit; for example, 2500 primaries with a limit of 1000
        // give three queries of 1000, 1000 and 500.
        while (it.hasNext() && setChunk.size() < ShadowHelper.DEFAULT_QUERY_LIMIT)
          setChunk.add(it.next());

        temp = getShadowLink(setChunk);

        // Each chunk holds different primaries, so putAll only adds new keys and never replaces
        // the secondaries of an earlier chunk.
        if (temp != null && !temp.isEmpty())
          primarySecondaryMap.putAll(temp);
      }
      return primarySecondaryMap;
	}
  }

  /**
   * This method fetches set of distinct Secondary shadows from ShadowLink for a Primary shadows(multi object)
   * Method parameter expects a set of Primary shadows as an input.
   * 
   * @param primaryShadowbaselines set of Primary shadows
   * @return
   * @throws WTException
   */
  public static HashSet<ObjectReference> getDistinctSetOfRelatedSecondaryShadowBaselines(WTHashSet primaryShadowbaselines)
    throws WTException
  {
	try(ProfilePoint ppGetDistinctSetOfRelatedSecondaryShadowBaselines = ProfilePoint.profileAction("ProfAction_ShadowLink_getDistinctSetOfRelatedSecondaryShadowBaselines"))
	{
      return getDistinctShadowLink(primaryShadowbaselines);	
	}
  }

  /**
   * This is a private method
   * This method fetches Secondary shadows(objectReferences) from ShadowLink for a Primary shadows(objectReferences)
   * 
   * @param primaryShadowbaselines
   * @return map which contains Key:: RoleA refernce and its corresponding roleB objectReferences stored in HashSet objects
   * @throws WTException
   */
  private static HashMap<ObjectReference, HashSet<ObjectReference>> getShadowLink(WTHashSet primaryShadowbaselines)
    throws WTException
  {
	try(ProfilePoint ppGetShadowLink = ProfilePoint.profileAction("ProfAction_ShadowLink_getShadowLink"))
	{
	  HashMap<ObjectReference, HashSet<ObjectReference>> primarySecondaryMap = new HashMap<ObjectReference, HashSet<ObjectReference>>();
      HashMap<Long, ObjectReference> roleAIdToRefMap = getObjectIdToRefMap(primaryShadowbaselines);

      QueryResult qr = getRoleBShadowBAselineFromShadowLink(primaryShadowbaselines);
      try
      {
        while (qr.hasMoreElements())
        {
          Object[] objArr = (Object[]) qr.nextElement();
          // The query returns raw ids, so each primary id is mapped back to the caller's own
          // reference; a row whose id is not in the input set would go under a null key.
          ObjectReference primaryShadowRef = roleAIdToRefMap.get(((Number) objArr[0]).longValue());
          // Secondaries are rebuilt as new ShadowBaseline references from the raw id, so they are
          // not the same instances the caller holds.
          ObjectReference secondaryShadowRef = ObjectReference.newObjectReference(new ObjectIdentifier(
            ShadowBaseline.class, ((Number) objArr[1]).longValue()));
          // Rows are grouped per primary; a HashSet drops repeated secondary ids for the same
          // primary.
          HashSet<ObjectReference> set = primarySecondaryMap.get(primaryShadowRef);
          if (set == null)
          {
            set = new HashSet<ObjectReference>();
            set.add(secondaryShadowRef);
            primarySecondaryMap.put(primaryShadowRef, set);
          }
          else
          {
            set.add(secondaryShadowRef);
            primarySecondaryMap.put(primaryShadowRef, set);
          }
        }
      }
      catch (WTException e)
      {
        e.printStackTrace();
        throw new WTException(e);
      }
      return primarySecondaryMap;
	}
  }

  /**
   * This is a private method to fetch set of distinct Secondary shadows(objectReferences) from ShadowLink for a Primary shadows(objectReferences)
   * from ShadowLink
   * 
   * @param primaryShadowbaselines
   * @return set of distnict Secondaries
   * @throws WTException
   */
  private static HashSet<ObjectReference> getDistinctShadowLink(WTHashSet primaryShadowbaselines)
    throws WTException
  {
	try(ProfilePoint ppGetDistinctShadowLink = ProfilePoint.profileAction("ProfAction_ShadowLink_getDistinctShadowLink"))
	{
      HashSet<ObjectReference> secondaryShadowsSet = new HashSet<ObjectReference>();

      QueryResult qr = getDistinctRoleBShadowBAselineFromShadowLink(primaryShadowbaselines);
      try
      {
        while (qr.hasMoreElements())
        {
          // With distinct selection each row holds a single column, the secondary id at index 0.
          Object[] objArr = (Object[]) qr.nextElement();
          ObjectReference secondaryShadowRef = ObjectReference.newObjectReference(new ObjectIdentifier(
            ShadowBaseline.class, ((Number) objArr[0]).longValue()));
          secondaryShadowsSet.add(secondaryShadowRef);
        }
      }
      catch (WTException e)
      {
        e.printStackTrace();
        throw new WTException(e);
      }
      if (logger.isDebugEnabled())
        logger.debug("OUT getDistinctShadowLink. set containing secondaryShadows has size::" + secondaryShadowsSet.size());
      return secondaryShadowsSet;
	}
  }

  /**
   * This method populate Map that contains objectId::roleAObjectReference entry.
   * 
   * @param keySet
   * @return HashMap
   */
  private static HashMap getObjectIdToRefMap(WTHashSet keySet)
  {
    HashMap<Long, ObjectReference> roleAIdToRefMap = new HashMap<Long, ObjectReference>();
    Iterator<ObjectReference> iter = keySet.iterator();
    while (iter.hasNext())
    {
      ObjectReference roleAObjectRef = iter.next();
      // The map key is the numeric object id, the same form the queries return, so query rows can
      // be matched back to the references passed in.
      roleAIdToRefMap.put(((ObjectIdentifier) roleAObjectRef.getKey()).getId(), roleAObjectRef);
    }
    return roleAIdToRefMap;
  }
  /**
   * This method fetches all the embedded Secondary shadows for a Primary shadows
   * Method parameter expects a HashSet object of Primary as an input
   * 
   * @param secondary set which represents set of Primary shadows
   * @return
   * @throws WTException
   */
  public static HashMap<ShadowBaseline, HashSet<ShadowBaseline>> getSecondaryPrimaryMapping_ForPrimaryShadowbaselines(
    WTHashSet secondary) throws WTException
  {
    logger.debug("[ShadowLinkHelper.getSecondaryShadowbaselinesForPrimary]");
    QuerySpec qs = new QuerySpec(ShadowLink.class);
    SearchCondition sc = new SearchCondition(ShadowLink.class, "roleAObjectRef.key.id", secondary.toIdArray());
    qs.appendWhere(sc);
    // A limit of -1 is passed so the whole result set is read rather than a limited number of
    // rows.
    qs.setQueryLimit(-1);
    QueryResult qr = null;
    try
    {
      qr = PersistenceHelper.manager.find((StatementSpec) qs);
    }
    catch (PartialResultException e)
    {
      throw new WTException(e);
    }
    ShadowLink shadowLnk;
    ShadowBaseline primary;
    ShadowBaseline secOfPrimary;
    HashSet<ShadowBaseline> secondariesSet;
    HashMap<ShadowBaseline, HashSet<ShadowBaseline>> map = new HashMap<ShadowBaseline, HashSet<ShadowBaseline>>();
    if (qr != null)
      while (qr.hasMoreElements())
      {
        shadowLnk = ((ShadowLink) qr.nextElement());
        primary = shadowLnk.getPrimaryShadow();
        secOfPrimary = shadowLnk.getSecondaryShadow();
        // Links are grouped by primary baseline; each link adds its secondary to that primary's
        // set.
        if (map.containsKey(primary))
        {
          secondariesSet = (HashSet<ShadowBaseline>) map.get(primary);
        }
        else
          secondariesSet = new HashSet<>();
        secondariesSet.add(secOfPrimary);
        map.put(primary, secondariesSet);
      }
    return map;
  }

  /**
   * This method fetches Primary shadow baseline ref for a Secondary
   * Method parameter expects a set object representing Secondary shadows
   * 
   * @param keySet
   * @return
   * @throws WTException
   */
  public static HashMap<ObjectReference, HashSet<ObjectReference>> getPrimaryShadowbaselineForSecondary(
    WTHashSet keySet) throws WTException
  {
    logger.debug("[ShadowLinkHelper.getPrimaryShadowbaselineForSecondary]");
	try(ProfilePoint ppGetPrimaryShadowbaselineForSecondary = ProfilePoint.profileAction("ProfAction_ShadowLink_getPrimaryShadowbaselineForSecondary"))
	{
      // the profiling scope ends before the query runs
	}
    QueryResult qr = null;
    QuerySpec qs = new QuerySpec();
    HashMap<ObjectReference, HashSet<ObjectReference>> map = new HashMap<ObjectReference, HashSet<ObjectReference>>();
    HashMap<Long, ObjectReference> secondaryShadowsMap = getObjectIdToRefMap(keySet);
    try
    {
      int shadowLinkClassIndex = qs.appendClassList(ShadowLink.class, false);
      ClassAttribute roleAObjectIdAttribute = new ClassAttribute(ShadowLink.class, "roleAObjectRef.key.id");
      ClassAttribute roleBObjectIdAttribute = new ClassAttribute(ShadowLink.class, "roleBObjectRef.key.id");
      qs.appendSelect(roleAObjectIdAttribute, new int[] { shadowLinkClassIndex }, false);
      qs.appendSelect(roleBObjectIdAttribute, new int[] { shadowLinkClassIndex }, false);
      // This lookup runs in the opposite direction: the filter is on the secondary (role B) side,
      // and the result maps each secondary to all the primaries that contain it.
      SearchCondition queryCondition = new SearchCondition(ShadowLink.class, "roleBObjectRef.key.id",
        keySet.toIdArray());
      qs.appendWhere(queryCondition, new int[] { shadowLinkClassIndex });
      qr = PersistenceHelper.manager.find((StatementSpec) qs);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new WTException(e);
    }
    if (qr != null)
      while (qr.hasMoreElements())
      {
        Object[] objArr = (Object[]) qr.nextElement();
        ObjectReference primaryShadowRef = ObjectReference.newObjectReference(new ObjectIdentifier(
          ShadowBaseline.class, ((Number) objArr[0]).longValue()));
        // The secondary id is mapped back to the caller's reference, while the primary is rebuilt
        // from its raw id.
        ObjectReference secondaryShadowRef = secondaryShadowsMap.get(((Number) objArr[1]).longValue());
        HashSet<ObjectReference> primariesSet = map.get(secondaryShadowRef);
        if (primariesSet == null)
        {
          primariesSet = new HashSet<ObjectReference>();
          primariesSet.add(primaryShadowRef);
          map.put(secondaryShadowRef, primariesSet);
        }
        else
        {
          primariesSet.add(primaryShadowRef);
          map.put(secondaryShadowRef, primariesSet);
        }
      }
    return map;
  }

  /**
   * This method fetches set of distinct Primary baselines for a set of Secondary shadow baselines(multiple objects)
   * 
   * @param secondaryShadowBaseLines Set object representing Secondaries
   * @return set of distinct Primary shadow objectReferences
   * @throws WTException
   */
  public static HashSet<ObjectReference> getDistinctSetOfRelatedPrimaryShadowbaselines(WTHashSet secondaryShadowBaseLines)
    throws WTException
  {
    logger.debug("[ShadowLinkHelper.getDistinctSetOfRelatedPrimaryShadowbaselines]");
	try(ProfilePoint ppGetDistinctSetOfRelatedPrimaryShadowbaselines = ProfilePoint.profileAction("ProfAction_ShadowLink_getDistinctSetOfRelatedPrimaryShadowbaselines"))
	{
      // the profiling scope ends before the query runs
	}
    QueryResult qr = null;
    QuerySpec qs = null;
    HashSet<ObjectReference> distinctPrimaries = new HashSet<ObjectReference>();
    try
    {
      qs = new QuerySpec();
      qs.setDistinct(true);
      int shadowLinkClassIndex = qs.appendClassList(ShadowLink.class, false);
      ClassAttribute primaryShadowIdAttribute = new ClassAttribute(ShadowLink.class, "roleAObjectRef.key.id");
      qs.appendSelect(primaryShadowIdAttribute, new int[] { shadowLinkClassIndex }, false);
      SearchCondition queryCondition = new SearchCondition(ShadowLink.class, "roleBObjectRef.key.id",
        secondaryShadowBaseLines.toIdArray());
      qs.appendWhere(queryCondition, new int[] { shadowLinkClassIndex });
      logger.debug("ShadowLinkHelper.getDistinctSetOfRelatedPrimaryShadowbaselines: qs -  " + qs.toString());
      qr = PersistenceHelper.manager.find((StatementSpec) qs);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new WTException(e);
    }
    if (qr != null)
    {
      while (qr.hasMoreElements())
      {
        Object[] objArr = (Object[]) qr.nextElement();
        // A row with a null primary id is logged and skipped instead of failing the call.
        if (objArr[0] != null)
        {
          ObjectReference primaryShadowRef = ObjectReference.newObjectReference(new ObjectIdentifier(ShadowBaseline.class,
            (((Number) objArr[0]).longValue())));
          distinctPrimaries.add(primaryShadowRef);
        }
        else
        {
          logger.debug("OUT getDistinctSetOfRelatedPrimaryShadowbaselines:: WTAttributeNameIfc.ROLEA_OBJECT_ID of fetched ShadowLink is found null. ");
          
        }
      }
      if (logger.isDebugEnabled())
      {
        logger.debug("OUT getDistinctSetOfRelatedPrimaryShadowbaselines. returned set size: " + distinctPrimaries.size());
      }
    }
    return distinctPrimaries;
  }

  /**
   * This method deletes records from ShadowLink for a Primary baseline with Secondaries baseline Object.
   * 
   * @param secondaries representing Secondaries which are to be deleted
   * @param primaryBaseline Primary shadow
   * @throws WTException
   */
  public static void deleteSecondary(WTHashSet secondaries, ShadowBaseline primaryBaseline) throws WTException
  {
    logger.debug("[ShadowLinkHelper.deleteSecondary]");
    ShadowLink shadowLink;
    WTSet shadowLinkSet = new WTHashSet();
    try
    {
      QuerySpec qs = new QuerySpec(ShadowLink.class);
      // Only links that both point to one of the given secondaries and belong to this one primary
      // are removed; links from other primaries to the same secondaries stay.
      SearchCondition sc = new SearchCondition(ShadowLink.class, "roleBObjectRef.key.id", secondaries.toIdArray());
      qs.appendWhere(sc);
      qs.appendAnd();
      sc = new SearchCondition(ShadowLink.class, "roleAObjectRef.key.id", "=", primaryBaseline.getPersistInfo()
        .getObjectIdentifier().getId());
      qs.appendWhere(sc);
      QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
      while (qr.hasMoreElements())
      {
        shadowLink = (ShadowLink) qr.nextElement();
        shadowLinkSet.add(shadowLink);
      }
      // The matching links are loaded first and then deleted together in one call.
      PersistenceHelper.manager.delete(shadowLinkSet);
    }
    catch (Exception e)
    {
      throw new WTException(e);
    }
  }

  /**
   * This method deletes one or more records from ShadowLink table for Secondaries from multiple primaries.
   * 
   * @param secondaries representing Secondary baselines which are to be deleted
   * @throws WTException
   */
  public static void deleteSecondary(WTHashSet secondaries) throws WTException
  {
    logger.debug("[ShadowLinkHelper.deleteSecondary]");
    ShadowLink shadowLink;
    WTSet shadowLinkSet = new WTHashSet();
    try
    {
      QuerySpec qs = new QuerySpec(ShadowLink.class);
      // With no primary given, every link to these secondaries is removed, whatever primary it
      // belongs to.
      SearchCondition sc = new SearchCondition(ShadowLink.class, "roleBObjectRef.key.id", secondaries.toIdArray());
      qs.appendWhere(sc);
      QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
      while (qr.hasMoreElements())
      {
        shadowLink = (ShadowLink) qr.nextElement();
        shadowLinkSet.add(shadowLink);
      }
      PersistenceHelper.manager.delete(shadowLinkSet);
    }
    catch (Exception e)
    {
      throw new WTException(e);
    }
  }

  /**
   * This method deletes records from ShadowLink for Primary Baselines with Secondaries baseline Objects.
   * 
   * @param objectsContainmentMap containing relation between Secondary and Primary objects.
   * @throws WTException
   */
  public static void deleteSecondary(HashMap<ShadowBaseline, HashSet<ShadowBaseline>> objectsContainmentMap)
    throws WTException
  {
    logger.debug("[IN ShadowLinkHelper.deleteSecondary for multi object]");
    try
    {
      logger.debug("[IN ShadowLinkHelper.deleteSecondary for multi object]DELETE_SECONDRY_CHUNK_SIZE::"+DELETE_SECONDRY_CHUNK_SIZE);
      Iterator<Map.Entry<ShadowBaseline, HashSet<ShadowBaseline>>> iterator=objectsContainmentMap.entrySet().iterator();
      
      while(iterator.hasNext())
      {
        HashMap<ShadowBaseline, HashSet<ShadowBaseline>> subMap =new HashMap<ShadowBaseline, HashSet<ShadowBaseline>>();
        
        // The map is split into sub-maps of at most DELETE_SECONDRY_CHUNK_SIZE primaries, each
        // removed by its own batch delete, so one statement carries a bounded number of OR terms;
        // for example, 2500 primaries with a size of 1000 give deletes of 1000, 1000 and 500.
        while(iterator.hasNext() && subMap.size()<DELETE_SECONDRY_CHUNK_SIZE)
        {
          Map.Entry<ShadowBaseline, HashSet<ShadowBaseline>> mapEntry=iterator.next();
          
          subMap.put(mapEntry.getKey(), mapEntry.getValue());
        }
        logger.debug("[ShadowLinkHelper.deleteSecondary calling deleteSecondaryChunk] for chunk size::"+subMap.size());
        deleteSecondaryChunk(subMap);
       
      }

    }
    catch (WTException e)
    {
      throw e;
    }

  }
  
  /**
   * This method deletes records from ShadowLink for Primary baselines with Secondaries baseline Objects for a chunk of records which should not exceed DELETE_SECONDRY_CHUNK_SIZE.
   * 
   * @param objectsContainmentMap containing relation between Secondary and Primary objects.
   * @throws WTException
   */
  private static void deleteSecondaryChunk(HashMap<ShadowBaseline, HashSet<ShadowBaseline>> objectsContainmentMap)
    throws WTException
  {
    logger.debug("[IN ShadowLinkHelper.deleteSecondaryChunk for multi object]");
    try
    {
        Iterator<Map.Entry<ShadowBaseline, HashSet<ShadowBaseline>>> iterator=objectsContainmentMap.entrySet().iterator();
        DeleteBatchSpec deleteSpec = new DeleteBatchSpec();
        deleteSpec.setTarget(new ClassTableExpression(ShadowLink.class));
        // Each primary adds one term of the form "roleA = primary AND roleB IN its secondaries",
        // and the terms are joined by OR, so one statement removes exactly the listed pairs.
        CompositeWhereExpression expD = new CompositeWhereExpression(LogicalOperator.OR);
        
        while( iterator.hasNext())
        {
            Map.Entry<ShadowBaseline, HashSet<ShadowBaseline>> mapEntry =  iterator.next();
            ShadowBaseline primaryShadow = mapEntry.getKey();
            WTHashSet secondaryShadowSet = new WTHashSet(mapEntry.getValue());
            // A null primary or an empty secondary set adds no term, so no link of that entry is
            // matched.
            if(primaryShadow!=null && !secondaryShadowSet.isEmpty())
            {
                CompositeWhereExpression expDTemp = new CompositeWhereExpression(LogicalOperator.AND);
                expDTemp.append(new SearchCondition(ShadowLink.class,"roleAObjectRef.key.id","=",
                    primaryShadow.getPersistInfo().getObjectIdentifier().getId()));
                
                expDTemp.append(new SearchCondition(
                    new ClassAttribute(ShadowLink.class, "roleBObjectRef.key.id"), "IN",
                    new ArrayExpression(secondaryShadowSet.toIdArray())),new int[] { 0 });
                expD.append(expDTemp);
                
            }
        }
        deleteSpec.setWhere(expD);
        logger.debug("[ ShadowLinkHelper.deleteSecondaryChunk QuerySpec]"+deleteSpec.toString());
        // The batch delete runs directly on the ShadowLink table without loading the link objects
        // first.
        PersistenceServerHelper.manager.execute(deleteSpec);
        logger.debug("[OUT ShadowLinkHelper.deleteSecondaryChunk for multi object]");
    }
    catch (Exception e)
    {
      throw new WTException(e);
    }

  }
  
  /**
   * This method inserts records in ShadowLink for a set of Primary and Secondary shadows.
   * It handles both single as well as multi object scenarios
   * 
   * @param primarySecondaryMap for each Primary, there would be Secondaries and so this map contains primary baseline as key and set of Secondary baselines as value.
   * @throws WTPropertyVetoException
   * @throws WTException
   */
  public static void createPrimarySecondaryLink(
	HashMap<ShadowBaseline, HashSet<ShadowBaseline>> primarySecondaryMap) throws WTPropertyVetoException,
	  WTException
  {
	try(ProfilePoint ppCreatePrimarySecondaryLink = ProfilePoint.profileAction("ProfAction_ShadowLinkHelper_createPrimarySecondaryLink"))
	{
      // The links that already exist for every primary in the map are read first, so only the
      // missing pairs are inserted.
      HashMap<ObjectReference, HashSet<ObjectReference>> existingShadowLink = getEmbeddedShadowBaselines_ForPrimary(new WTHashSet(
    	primarySecondaryMap.keySet()));
      WTSet records = new WTHashSet();
      HashSet<ObjectReference> existingBaselinesRef;
      for (Map.Entry<ShadowBaseline, HashSet<ShadowBaseline>> mapEntry : primarySecondaryMap.entrySet())
      {
        HashSet<ShadowBaseline> secondaryShadows = mapEntry.getValue();
        // The existing-link map is keyed by ObjectReference, so the primary baseline is wrapped in
        // a new reference before the lookup; looking it up by the baseline object itself would
        // never match.
        existingBaselinesRef = existingShadowLink.get(ObjectReference.newObjectReference(mapEntry.getKey()));
        if (secondaryShadows == null)
          continue;
        for (ShadowBaseline secondary : secondaryShadows)
          if (secondary != null && (existingBaselinesRef == null || !existingBaselinesRef.contains(ObjectReference.newObjectReference(secondary))))
            records.add(ShadowLink.newShadowLink(mapEntry.getKey(), secondary));
      }
      // All new links are stored in one call after the loop; if no link is new, the set stays
      // empty.
      PersistenceServerHelper.store(records, null, null);
	}
  }
}
