package wt.part;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import wt.build.BuildHistory;
import wt.configuration.ConfigurationHelper;
import wt.doc.WTDocument;
import wt.effectivity.EffectivityHelper;
import wt.effectivity.WTProductInstance;
import wt.epm.build.EPMBuildRule;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectVector;
import wt.fc.ObjectVectorIfc;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.lifecycle.State;
import wt.occurrence.OccurrenceHelper;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.ownership.OwnershipHelper;
import wt.pom.Transaction;
import wt.query.ClassAttribute;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.services.applicationcontext.ApplicationContextChild;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlHelper;
import wt.vc.config.ConfigHelper;
import wt.vc.config.LatestConfigSpec;
import wt.vc.config.OwnershipIndependentLatestConfigSpec;
import wt.vc.struct.StructHelper;

public class StandardWTPartService extends StandardManager implements WTPartService, ApplicationContextChild, Serializable {

  /* This service retrieves part substitutes in a particular part usage
  context. The component is the collection of WTPartUsageLinks which determines
  what part substitutes are to be filtered.  The result is the collection of
  WTPartSubstituteLinks which are linked to that component. */
  public WTSet filterPartUsageLinksWithSubstitutes(WTCollection collection) throws WTException {
    if (collection == null) {
      throw new NullPointerException();
    }
    // An empty input returns the shared empty set without running a query.
    if (collection.size() == 0) {
      return CollectionsHelper.EMPTY_SET;
    }
    long ids[] = new long[collection.size()];
    Map map = new HashMap();
    int n = 0;
    Iterator iterator = collection.queryKeyIterator();
    while (iterator.hasNext()) {
      ObjectIdentifier objectIdentifier = (ObjectIdentifier)iterator.next();
      ids[n] = objectIdentifier.getId();
      map.put(Long.valueOf(ids[n]), objectIdentifier);
      ++n;
    }
    QuerySpec querySpec = new QuerySpec();
    int classPosition = querySpec.appendClassList(WTPartSubstituteLink.class, false);
    ClassAttribute classAttribute = new ClassAttribute(WTPartSubstituteLink.class, "roleAObjectRef.key.id");
    querySpec.appendSelect(classAttribute, new int[]{classPosition}, false);
    // One condition matches roleA against every id of the input at once, so the whole collection
    // costs a single query.
    SearchCondition searchCondition = new SearchCondition(WTPartSubstituteLink.class, "roleAObjectRef.key.id", ids);
    querySpec.appendWhere(searchCondition, new int[]{classPosition});
    QueryResult queryResult = PersistenceHelper.manager.find(querySpec);
    WTSet returnedSet = new WTHashSet(queryResult.size());
    while (queryResult.hasMoreElements()) {
      Object result[] = (Object[])queryResult.nextElement();
      // Only roleA ids are selected, so each row is a one-element array holding a Number. The map
      // turns it back into the caller's identifier, so the result is always a subset of the input.
      ObjectIdentifier object = (ObjectIdentifier)map.get(Long.valueOf(((Number)result[0]).longValue()));
      // A usage link with several substitute links comes back once per link; only one entry is
      // kept.
      if (!returnedSet.contains(object)) {
        returnedSet.add(object);
      }
    }
    return returnedSet;
  }

  /* This method navigates through the usage structure to recreate
  the usage structure path. It is known at this point that the child
  of the uses occurrence has a substitute part and that this
  substitute part is indirectly specified by a configured effectivity
  */
  public PartUsesOccurrence getPartUsesOccurrence(
    PartPathOccurrence parentParentOccurrence,
    WTProductConfiguration wtProductConfig) throws WTException {
    // get the BOM of the specified parent occurrence
    QueryResult usesOccurrences =
      OccurrenceHelper.service.getUsesOccurrences(parentParentOccurrence);
    // A null result is an error here, while a context with no matching occurrence gives null at
    // the end.
    if (usesOccurrences == null) throw new WTException("getPartUsesOccurrence has no result");
    PartPathOccurrence parentOccurrence =
      (PartPathOccurrence) parentParentOccurrence.getSubPath();
    WTPart context = null;
    // Without a sub path there is no occurrence above to carry a context, so the normal version of
    // the configured part is used.
    if (parentOccurrence == null) {
      // we need to get the context from the configuration
      // since we do not have any part path occurrences specifying it
      WTPartMaster parentMaster = (WTPartMaster) (
                                    (WTProductConfigurationMaster)
                                    wtProductConfig.getMaster()).getConfigurationFor();
      context = (WTPart)ConfigurationHelper.service.
                  getNormalVersion(wtProductConfig, parentMaster);
    } else { // parentOccurrence != null
      // now that we know parentOccurrence.context
      // for every parent in the BOM path of the uses occurrence
      // check overrides
      ObjectVectorIfc objVect = new ObjectVector();
      objVect.addElement(parentOccurrence);
      QueryResult qr2 =
        ConfigurationHelper.service.getOverrides(wtProductConfig, new QueryResult(objVect), true);
      // An override is used only when exactly one comes back; zero or several leave the context to
      // be computed from the occurrences below.
      if (qr2 != null && qr2.size() == 1) {
        context = (WTPart)qr2.nextElement();
      }
      if (context == null) {
        // get one transient path occurrence to compute the context off
        PartUsesOccurrence tempUsesOcc = null;
        // The context comes from the first occurrence's parent master and is reused for the rest.
        // The first occurrence whose own context is equivalent is returned, tied to
        // parentOccurrence.
        while (usesOccurrences.hasMoreElements()) {
          tempUsesOcc = (PartUsesOccurrence)usesOccurrences.nextElement();
          WTPartUsageLink tempPartUsageLink = (WTPartUsageLink)tempUsesOcc.getLink();
          WTPartMaster parentMaster = (WTPartMaster)tempPartUsageLink.getUsedBy().getMaster();
          if (context == null) {
            context =
              (WTPart)ConfigurationHelper.service.getNormalVersion(wtProductConfig, parentMaster);
          }
          // if we found one, all the occurrences found right now will have the SAME context
          if (PersistenceHelper.isEquivalent(context, tempUsesOcc.getContext())) {
            Vector usesOccurrenceVector = new Vector();
            usesOccurrenceVector.add(tempUsesOcc);
            tempUsesOcc.setPathOccurrence(parentOccurrence);
            tempPartUsageLink.setUsesOccurrenceVector(usesOccurrenceVector);
            return tempUsesOcc;
          }
        }
      }
    }
    // we found a context
    // now we need to loop through the rest of the structured enumeration
    // and return a path occurrence with the same context
    PartUsesOccurrence usesOccurrence = null;
    // This loop continues the same enumeration as the loop above, so it sees only the occurrences
    // that loop did not consume, and null is returned when none of them share the context.
    while (usesOccurrences.hasMoreElements()) {
      usesOccurrence = (PartUsesOccurrence)usesOccurrences.nextElement();
      if (PersistenceHelper.isEquivalent(context, usesOccurrence.getContext())) {
        WTPartUsageLink usageLink = (WTPartUsageLink)usesOccurrence.getLink();
        Vector usesOccurrenceVector = new Vector();
        usesOccurrenceVector.add(usesOccurrence);
        usesOccurrence.setPathOccurrence(parentParentOccurrence);
        usageLink.setUsesOccurrenceVector(usesOccurrenceVector);
        return usesOccurrence;
      }
    }
    return null;
  }

  public QueryResult getUsedByWTParts(WTPartMaster partMaster) throws WTException {
    return getUsedByWTParts(partMaster, false);
  }

  public QueryResult getUsedByWTParts(WTPartMaster partMaster, boolean recursive) throws WTException {
    return StructHelper.service.navigateUsedBy(partMaster, WTPartUsageLink.class, true, recursive);
  }

  public QueryResult getReferencesWTDocumentMasters(WTPart wtpart) throws WTException {
    QueryResult qr = StructHelper.service.navigateReferences(wtpart, WTPartReferenceLink.class, true);
    QueryResult qr1;
    WTPrincipal wtprincipal = SessionHelper.manager.getPrincipal();
    WTContainer wtcontainer = WTContainerHelper.getContainer(wtpart);
    WTGroup wtgroup = null;
    if (wtcontainer != null) {
      wtgroup = wtcontainer.getAdministrators();
    }
    // Members of the container's administrators group get the ownership-independent latest spec,
    // and everyone else gets LatestConfigSpec. Without a container, the LatestConfigSpec is always
    // used.
    if (wtgroup != null && OrganizationServicesHelper.manager.isMember(wtgroup, wtprincipal)) {
      qr1 = ConfigHelper.service.filteredIterationsOf(qr, new OwnershipIndependentLatestConfigSpec());
    } else {
      qr1 = ConfigHelper.service.filteredIterationsOf(qr, new LatestConfigSpec());
    }
    ObjectVectorIfc objectvectorifc = new ObjectVector();
    while (qr1.hasMoreElements()) {
      // Each document iteration is reduced to its master, and no duplicates are removed.
      objectvectorifc.addElement(((WTDocument)qr1.nextElement()).getMaster());
    }
    return new QueryResult(objectvectorifc);
  }

  public QueryResult getDescribedByDocuments(WTPart part) throws WTException {
    return getDescribedByDocuments(part, true);
  }

  public QueryResult getDescribedByDocuments(WTPart part, boolean recursive) throws WTException {
    QueryResult qr;
    // The latest iteration is resolved through build rules, with original copies filtered out.
    // Older iterations use the recorded build history instead.
    if (VersionControlHelper.isLatestIteration(part)) {
      qr = PersistenceHelper.manager.navigate(part, "buildSource", EPMBuildRule.class, recursive);
      qr = filterOriginalCopiesInBuildRules(part, qr);
    } else {
      qr = PersistenceHelper.manager.navigate(part, "builtBy", BuildHistory.class, recursive);
    }
    QueryResult qrEPM = StructHelper.service.navigateDescribedBy(part, recursive);
    ObjectVectorIfc objectvectorifc = qrEPM.getObjectVectorIfc();
    // Describe-link results are appended after the build results in the same QueryResult.
    qr.append(objectvectorifc);
    return qr;
  }

  public QueryResult getDescribedByWTDocuments(WTPart wtpart) throws WTException {
    return StructHelper.service.navigateDescribedBy(wtpart, WTPartDescribeLink.class, true);
  }

  public QueryResult getDescribedByWTDocuments(WTPart wtpart, boolean flag) throws WTException {
    return StructHelper.service.navigateDescribedBy(wtpart, WTPartDescribeLink.class, flag);
  }

  public QueryResult getDescribesWTParts(WTDocument wtdocument) throws WTException {
    return StructHelper.service.navigateDescribes(wtdocument, WTPartDescribeLink.class, true);
  }

  public QueryResult getDescribesWTParts(WTDocument wtdocument, boolean flag) throws WTException {
    return StructHelper.service.navigateDescribes(wtdocument, WTPartDescribeLink.class, flag);
  }

  /* alternates */
  public QueryResult getAlternatesWTPartMasters(WTPartMaster partMaster) throws WTException {
    if (partMaster == null) {
      Object args[] = {"StandardWTPartService.getAlternatesWTPartMasters", "partMaster"};
      throw new WTException("wt.part.partResource", "32", args);
    }
    return PersistenceHelper.manager.navigate(partMaster, "alternates", WTPartAlternateLink.class);
  }

  public QueryResult getAlternateForWTPartMasters(WTPartMaster partMaster) throws WTException {
    if (partMaster == null) {
      Object args[] = {"StandardWTPartService.getAlternateForWTPartMasters", "partMaster"};
      throw new WTException("wt.part.partResource", "32", args);
    }
    return PersistenceHelper.manager.navigate(partMaster, "alternateFor", WTPartAlternateLink.class);
  }

  public WTKeyedMap getAlternateLinks(WTCollection partMasters) throws WTException {
    if (partMasters == null) {
      throw new NullPointerException();
    }
    if (partMasters.size() == 0) {
      return CollectionsHelper.EMPTY_KEYED_MAP;
    }
    // Only the first element is checked. A collection of parts is converted to masters as a whole,
    // so mixed collections are not handled element by element, and the keys of the map are
    // masters.
    if (partMasters.persistableIterator().next() instanceof WTPart) {
      partMasters = transferPartListToPartMasterList(partMasters);
    }
    return (WTKeyedMap)navigateLinks(partMasters, "alternates", WTPartAlternateLink.class);
  }

  public WTCollection getAlternateLinks(WTPartMaster partMaster) throws WTException {
    // A master with no alternate links has no entry in the map, so an empty list is returned
    // instead of null.
    WTCollection itemList = (WTCollection)getAlternateLinks(CollectionsHelper.singletonWTList(partMaster)).get(partMaster);
    if (itemList == null) {
      itemList = CollectionsHelper.EMPTY_LIST;
    }
    return itemList;
  }

  public WTKeyedMap getAlternateForLinks(WTCollection collection) throws WTException {
    if (collection == null) {
      throw new NullPointerException();
    }
    if (collection.size() == 0) {
      return CollectionsHelper.EMPTY_KEYED_MAP;
    }
    // As in getAlternateLinks, only the first element decides whether the whole collection is
    // converted from parts to masters.
    if (collection.persistableIterator().next() instanceof WTPart) {
      collection = transferPartListToPartMasterList(collection);
    }
    return (WTKeyedMap)navigateLinks(collection, "alternateFor", WTPartAlternateLink.class);
  }

  public WTCollection getAlternateForLinks(WTPartMaster partMaster) throws WTException {
    // No fallback to an empty list here: a master with no alternate-for links gives null.
    return (WTCollection)getAlternateForLinks(CollectionsHelper.singletonWTList(partMaster)).get(partMaster);
  }

  /**
   * method isAnAlternateOf checks whether the given config items are
   * alternates of each other
   */
  public boolean isAnAlternateOf(WTPartMaster partMaster1, WTPartMaster partMaster2) throws WTException {
    if (partMaster1 == null || partMaster2 == null) {
      Object args[] = {"wt.part.StandardPartService.isAnAlternateOf", "partMaster"};
      throw new WTException("wt.part.partResource", "32", args);
    }
    QueryResult qr = PersistenceHelper.manager.find(WTPartAlternateLink.class, partMaster1, "alternates", partMaster2);
    // Any matching link counts; their number is not checked.
    if (qr.size() > 0) {
      return true;
    }
    return false;
  }

  /* substitutes/substituteFor */
  public QueryResult getSubstitutesWTPartMasters(WTPartUsageLink wtpartusagelink) throws WTException {
    if (wtpartusagelink == null) {
      Object args[] = {"StandardWTPartService.getSubstitutesWTPartMasters", "usageLink"};
      throw new WTException("wt.part.partResource", "32", args);
    }
    return PersistenceHelper.manager.navigate(wtpartusagelink, "substitutes", WTPartSubstituteLink.class);
  }

  public QueryResult getSubstituteForWTPartUsageLinks(WTPartMaster partMaster) throws WTException {
    if (partMaster == null) {
      Object args[] = {"StandardWTPartService.getSubstituteForWTPartMasters", "partMaster"};
      throw new WTException("wt.part.partResource", "32", args);
    }
    // One entry per substitute link, so a usage link is repeated when it has several substitute
    // links to this master.
    WTCollection substituteLinks = getSubstituteForLinks(partMaster);
    ObjectVector substitutedForLinks = new ObjectVector();
    Iterator iterator = substituteLinks.persistableIterator();
    while (iterator.hasNext()) {
      substitutedForLinks.addElement(((WTPartSubstituteLink)iterator.next()).getSubstituteFor());
    }
    return new QueryResult(substitutedForLinks);
  }

  public WTCollection getSubstituteLinks(WTPartUsageLink link) throws WTException {
    if (link == null) {
      throw new NullPointerException();
    }
    // A link without substitutes has no map entry; an empty list is returned in that case.
    WTCollection itemList = (WTCollection)getSubstituteLinks(CollectionsHelper.singletonWTList(link)).get(link);
    if (itemList == null) {
      itemList = CollectionsHelper.EMPTY_LIST;
    }
    return itemList;
  }

  public WTKeyedMap getSubstituteLinks(WTCollection collection) throws WTException {
    if (collection == null) {
      throw new NullPointerException();
    }
    // Empty input returns the shared empty map without a query.
    if (collection.size() == 0) {
      return CollectionsHelper.EMPTY_KEYED_MAP;
    }
    return (WTKeyedMap)navigateLinks(collection, "substitutes", WTPartSubstituteLink.class);
  }

  public WTCollection getSubstituteForLinks(WTPartMaster partMaster) throws WTException {
    if (partMaster == null) {
      throw new NullPointerException();
    }
    long theMasterId = ((ObjectIdentifier)PersistenceHelper.getObjectIdentifier(partMaster)).getId();
    QuerySpec querySpec = new QuerySpec();
    querySpec.addClassList(WTPart.class,true);
    querySpec.appendClassList(WTPartMaster.class,true);
    querySpec.appendClassList(WTPartUsageLink.class,true);
    querySpec.appendClassList(WTPartSubstituteLink.class,true);

    // Class positions in the int arrays follow the class list order: 0 part, 1 part master, 2
    // usage link, 3 substitute link.
    querySpec.appendWhere(new SearchCondition(
                            WTPartSubstituteLink.class, "roleBObjectRef.key.id",
                            "=",
                            theMasterId),
                          new int [] {3});
    querySpec.appendAnd();
    querySpec.appendWhere(new SearchCondition(
                            WTPartSubstituteLink.class, "roleAObjectRef.key.id",
                            WTPartUsageLink.class, "thePersistInfo.theObjectIdentifier.id"),
                          new int [] {3,2});
    querySpec.appendAnd();
    querySpec.appendWhere(new SearchCondition(
                            WTPart.class, "thePersistInfo.theObjectIdentifier.id",
                            WTPartUsageLink.class, "roleAObjectRef.key.id"),
                          new int [] {0,2});
    querySpec.appendAnd();
    querySpec.appendWhere(new SearchCondition(
                            WTPartMaster.class, "thePersistInfo.theObjectIdentifier.id",
                            WTPartUsageLink.class, "roleBObjectRef.key.id"),
                          new int [] {1,2});

    querySpec.appendAnd();
    // Only the latest iteration of each parent part is joined. A parent with several versions can
    // still yield one row per latest version.
    querySpec.appendWhere(VersionControlHelper.getSearchCondition(querySpec.getClassAt(0),true));

    QueryResult qr = PersistenceHelper.manager.find(querySpec);
    WTCollection returnSet = new WTArrayList(qr.size());
    while (qr.hasMoreElements()) {
      Object result[] = (Object[]) qr.nextElement();
      WTPart part = (WTPart) result[0];
      WTPartMaster master = (WTPartMaster) result[1];
      WTPartUsageLink usageLink = (WTPartUsageLink) result[2];
      WTPartSubstituteLink subLink = (WTPartSubstituteLink) result[3];

      // The role objects from the same row are set on the links, so callers can read both ends
      // without fetching them again. A veto is rethrown as WTException.
      try {
        subLink.setSubstitutes(partMaster);
        subLink.setSubstituteFor(usageLink);
        usageLink.setUsedBy(part);
        usageLink.setUses((WTPartMaster) master);
      } catch (WTPropertyVetoException vetoException) {
        throw new WTException(vetoException);
      }

      returnSet.add(subLink);
    }
    return returnSet;
  }

  public WTKeyedMap getSubstituteForLinks(WTCollection collection) throws WTException {
    if (collection == null) {
      throw new NullPointerException();
    }
    // Empty input returns the shared empty map without a query.
    if (collection.size() == 0) {
      return CollectionsHelper.EMPTY_KEYED_MAP;
    }
    return (WTKeyedMap)navigateLinks(collection, "substituteFor", WTPartSubstituteLink.class);
  }

  public WTCollection getSubstituteLinksAnyAssembly(WTPartMaster partMaster) throws WTException {
    if (partMaster == null) {
      throw new NullPointerException();
    }

    long theMasterId = ((ObjectIdentifier)PersistenceHelper.getObjectIdentifier(partMaster)).getId();
    QuerySpec querySpec = new QuerySpec();
    querySpec.addClassList(WTPart.class,true);
    querySpec.appendClassList(WTPartMaster.class,true);
    querySpec.appendClassList(WTPartUsageLink.class,true);
    querySpec.appendClassList(WTPartSubstituteLink.class,true);

    // Unlike getSubstituteForLinks, the given master is the used component here, and position 1 is
    // the substitute master reached through the substitute link's roleB.
    querySpec.appendWhere(new SearchCondition(
                            WTPartUsageLink.class, "roleBObjectRef.key.id",
                            "=", theMasterId),
                          new int [] {2});
    querySpec.appendAnd();
    querySpec.appendWhere(new SearchCondition(
                            WTPart.class, "thePersistInfo.theObjectIdentifier.id",
                            WTPartUsageLink.class, "roleAObjectRef.key.id"),
                          new int [] {0,2});
    querySpec.appendAnd();
    querySpec.appendWhere(new SearchCondition(
                            WTPartSubstituteLink.class, "roleAObjectRef.key.id",
                            WTPartUsageLink.class, "thePersistInfo.theObjectIdentifier.id"),
                          new int [] {3,2});
    querySpec.appendAnd();
    querySpec.appendWhere(new SearchCondition(
                            WTPartMaster.class, "thePersistInfo.theObjectIdentifier.id",
                            WTPartSubstituteLink.class, "roleBObjectRef.key.id"),
                          new int [] {1,3});

    querySpec.appendAnd();
    querySpec.appendWhere(VersionControlHelper.getSearchCondition(querySpec.getClassAt(0),true));

    // ordered by creation time of the substitute link
    querySpec.appendOrderBy(new OrderBy(new ClassAttribute(WTPartSubstituteLink.class, "thePersistInfo.createStamp"),true),
                            new int [] {3});

    QueryResult qr = PersistenceHelper.manager.find(querySpec);
    WTCollection returnSet = new WTArrayList(qr.size());
    while (qr.hasMoreElements()) {
      Object result[] = (Object[]) qr.nextElement();
      WTPart part = (WTPart) result[0];
      WTPartMaster master = (WTPartMaster) result[1];
      WTPartUsageLink usageLink = (WTPartUsageLink) result[2];
      WTPartSubstituteLink subLink = (WTPartSubstituteLink) result[3];

      try {
        // The roles are the reverse of getSubstituteForLinks: the fetched master is the substitute
        // and partMaster is the used component.
        subLink.setSubstitutes(master);
        subLink.setSubstituteFor(usageLink);
        usageLink.setUsedBy(part);
        usageLink.setUses(partMaster);
      } catch (WTPropertyVetoException vetoException) {
        throw new WTException(vetoException);
      }

      returnSet.add(subLink);
    }
    return returnSet;
  }

  /* if the part config spec is already in the database return that, otherwise save and return the default part config spec
	 */
  public WTPartConfigSpec findWTPartConfigSpec() throws WTException {
    WTPartConfigSpec ps = intFindWTPartConfigSpec();
    if (ps != null) {
      return ps;
    } else {
      try {
        return saveWTPartConfigSpec((WTPartConfigSpec)ConfigHelper.service.getDefaultConfigSpecFor(WTPart.class));
      } catch (ClassCastException cce) {
        return saveWTPartConfigSpec(WTPartConfigSpec.newWTPartConfigSpec(WTPartStandardConfigSpec.newWTPartStandardConfigSpec(
                                      WTPartHelper.service.getDefaultConfigSpecViewPref(),
                                      (State)null)));
      }
    }
  }

  /**
   *	Store the saved part effectivity configspec in persistent store
   **/
  public WTPartConfigSpec saveWTPartConfigSpec(WTPartConfigSpec ps) throws WTException {
    WTPartConfigSpec returninig = null;
    Transaction trx = new Transaction();
    try {
      trx.start();
      WTPrincipal admin = SessionHelper.manager.getPrincipal();
      // The current principal is locked inside the transaction before the lookup below, so two
      // concurrent saves by the same principal cannot both store a new spec.
      PersistenceServerHelper.manager.lock(admin, true);
      // Owner and product instance are set only on a spec that is not yet persistent; a persistent
      // one is passed through as it is.
      if (ps != null && !PersistenceHelper.isPersistent(ps)) {
        OwnershipHelper.setOwner(ps, admin);
        if (ps.getEffectivity() != null && ps.getEffectivity().getEffectiveUnit() != null && ps.getEffectivity().getEffectiveConfigItem() != null) {
          WTProductInstance pi = EffectivityHelper.service.getWTProductInstance(
                                   ps.getEffectivity().getEffectiveConfigItem().getName(),
                                   ps.getEffectivity().getEffectiveUnit());
          // When no product instance matches the config item name and unit, the effectivity is
          // saved without one.
          if (pi != null) {
            try {
              ps.getEffectivity().setEffectiveProductInstance(pi);
            } catch (WTPropertyVetoException wtpve) {
              throw new WTException(wtpve);
            }
          }
        }
      }

      // When a spec already exists, its fields are copied from ps and the existing object is
      // modified, so ps itself is never stored in that case.
      WTPartConfigSpec ps2 = intFindWTPartConfigSpec();
      if (ps2 != null) {
        // Passing null removes the stored spec, and null is returned.
        if (ps == null) { //delete it
          PersistenceHelper.manager.delete(ps2);
        } else {
          ps2.setStandard(ps.getStandard());
          ps2.setBaseline(ps.getBaseline());
          ps2.setEffectivity(ps.getEffectivity());
          ps2.setBaselineActive(ps.isBaselineActive());
          ps2.setStandardActive(ps.isStandardActive());
          ps2.setEffectivityActive(ps.isEffectivityActive());
          returninig = (WTPartConfigSpec)PersistenceHelper.manager.modify(ps2);
        }
      } else if (ps != null) { //store it
        returninig = (WTPartConfigSpec)PersistenceHelper.manager.store(ps);
      }
      trx.commit();
      // Clearing trx marks the commit as done, so the finally block rolls back only when an
      // exception left the transaction open.
      trx = null;
    } finally {
      if (trx != null) {
        trx.rollback();
      }
    }
    return returninig;
  }

  /**
   *	Get the consolidated BOM of a part
   **/
  public QueryResult getConsolidatedBOM(WTPart part) throws WTException {
    if (part == null) {
      Object args[] = {"part"};
      throw new WTException("wt.part.partResource", "0", args);
    }
    QueryResult returnQResult = PersistenceServerHelper.manager.expand(part, "uses",
                                                                       WTPartUsageLink.class,
                                                                       false);
    // Hashtable enumeration order is unspecified, so the order of the consolidated lines is not
    // stable between calls.
    Hashtable consolidated = consolidateUsageLinks(returnQResult);
    Enumeration enumer = consolidated.elements();
    ObjectVectorIfc destinationvector = new ObjectVector();
    while (enumer.hasMoreElements()) {
      destinationvector.addElement(enumer.nextElement());
    }
    return new QueryResult(destinationvector);
  } // getConsolidatedBOM()
}
