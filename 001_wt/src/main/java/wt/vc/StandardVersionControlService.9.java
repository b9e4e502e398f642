package wt.vc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import wt.access.AccessControlServerHelper;
import wt.access.AdHocControlled;
import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.fc.IteratedObjectVector;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTValuedMap;
import wt.folder.Folder;
import wt.folder.FolderEntry;
import wt.folder.FolderHelper;
import wt.folder.Foldered;
import wt.folder.FolderingInfo;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.introspection.WTIntrospector;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.LifeCycleTemplateReference;
import wt.pds.StatementSpec;
import wt.pom.PersistenceException;
import wt.query.ExistsExpression;
import wt.query.KeywordExpression;
import wt.query.LogicalOperator;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.TableExpression;
import wt.sandbox.Interoperable;
import wt.sandbox.SandboxHelper;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.team.TeamManaged;
import wt.team.TeamReference;
import wt.team.TeamTemplateReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.config.AdHocStringVersionedOrderByPrimitive;
import wt.vc.config.IteratedOrderByPrimitive;
import wt.vc.config.OneOffVersionedOrderByPrimitive;
import wt.vc.config.SessionEditedIterationOrderByPrimitive;
import wt.vc.config.VersionedOrderByPrimitive;
import wt.vc.config.ViewManageableOrderByPrimitive;
import wt.vc.config.ViewManageableOrderByVariation1Primitive;
import wt.vc.config.ViewManageableOrderByVariation2Primitive;
import wt.vc.config.WorkableOrderByPrimitive;
import wt.vc.sessioniteration.SessionEditedIteration;
import wt.vc.views.ViewManageable;
import wt.vc.views.ViewReference;
import wt.vc.wip.Workable;

/**
 * Contains Version Control Service specific methods implemented by a Windchill Server
 * @see VersionControlService
 **/
public class StandardVersionControlService extends StandardManager
  implements VersionControlService, Serializable {

  /**
   * This is one shared array used as the select's table index. It must stay unchanged.
   */
  private static final int[] ARRAY_OF_ZERO = {
    0
  };

  /**
   * Fetch the iterations lying between fromIterated and toIterated, in order
   * from fromIterated to toIterated.
   * @param fromIterated starting iteration
   * @param fromOpen boolean flag that determines whether the returned vector includes fromIterated
   * @param toIterated last iteration
   * @param toOpen boolean flag that determines whether the returned vector includes toIterated
   * @return a Vector object containing the returned objects
   * @see #allIterationsFrom
   **/
  protected Vector iterationsBetween(Iterated fromIterated, boolean fromOpen, Iterated toIterated,
                                    boolean toOpen) throws WTException, VersionControlException,
      WTPropertyVetoException {
    // Both ends are required. A null end fails before any query runs.
    if (fromIterated == null || toIterated == null) {
      throw new VersionControlException("wt.vc.vcResource", "0", null);
    }

    Vector iterations = new Vector();

    // When both ends are the same iteration, it is returned at most once. Either open flag
    // includes it, and both flags false give an empty vector.
    if ((PersistenceHelper.isEquivalent(fromIterated, toIterated))) {
      if (fromOpen || toOpen) {
        iterations.addElement(fromIterated);
      }
      return iterations;
    }

    // the starting iteration goes first
    if (fromOpen) {
      iterations.addElement(fromIterated);
    }
    // Results are read in the order allIterationsFrom returns them, starting from toIterated
    // itself. The loop then collects the iterations that lie between the two ends. If fromIterated
    // is never met, every remaining element is collected.
    QueryResult all = allIterationsFrom(toIterated);
    // skip the first element, which is toIterated itself
    Iterated lastThing = (Iterated) all.nextElement();

    // now, create a temp vector to hold the second half
    Vector temp = new Vector();
    Iterated anIterated = null;
    while (all.hasMoreElements()) {
      anIterated = (Iterated) all.nextElement();
      if ((PersistenceHelper.isEquivalent(anIterated, fromIterated))) {
        break;
      }
      temp.addElement(anIterated);
    }

    // add in the middle
    for (int i = temp.size(); i > 0; i--) {
      iterations.addElement(temp.elementAt(i-1));
    }

    // add in the last element
    if (toOpen) {
      iterations.addElement(toIterated);
    }

    return iterations;
  }


  private static class AllElementsQueryHelper {


    // ============================ public =============================
    /**
     * Return a list of all the elements of a master regardless of state or view
     * @return a list (type <CODE>QueryResult</CODE>) of all of the items in the ordered collection identified by the master record
     **/
    public static QueryResult getAllIterationsForMaster(Mastered master,
                                                        boolean filterInvisible,
                                                        boolean excludePrivateWorkingCopies) throws
        WTException {
      QuerySpec qs = initQuerySpec(master);
      Class qtype = qs.getPrimaryClass();
      // Invisible filtering applies only to Interoperable types. For other types the flag is
      // ignored.
      if (filterInvisible && Interoperable.class.isAssignableFrom(qtype)) {
        addTerminalFilteringToQuerySpec(qs, qtype);
      }
      // Private working copies can be excluded only for Workable types.
      if (excludePrivateWorkingCopies &&
          Workable.class.isAssignableFrom(qtype)) {
        qs.setAdvancedQueryEnabled(true);
        qs.appendAnd();
        qs.appendWhere(VersionControlHelper.
                       getPrivateWorkingCopySearchCondition(qtype, false),
                       new int[] {
                       0});
      }
      return find(qs);
    }

    /**
     * Return a list of all the elements of a collection of masters
     * @param collection a collection of the masters to find iterations for
     * @return a list (type <CODE>QueryResult</CODE>) of all of the items in the ordered collection identified by the masters
     */
    public static QueryResult getAllIterationsForMasters(WTCollection
        collection, boolean filterInvisible) throws WTException {
      QueryResult toReturn = new QueryResult();
      // One query runs per class found in the collection. Results are appended class by class, so
      // the ordering holds only within each class. An empty collection gives an empty result.
      for (Iterator i = collection.classIterator(); i.hasNext(); ) {
        Class baseClass = (Class) i.next();
        WTCollection c = collection.subCollection(baseClass);

        // get the class of the iterated from the master
        Class mbase = WTIntrospector.getClassInfo(baseClass).
            getOtherSideRole("iteration").getValidClassInfo().getBusinessClass();
        QuerySpec qs = new QuerySpec(mbase);
        addOrderByClauses(mbase, qs);

        SearchCondition sc = new SearchCondition(mbase,
                                                 "masterReference.key.id",
                                                 c.toIdArray());
        qs.appendWhere(sc, new int[] {
                       0, 1});

        if (filterInvisible && Interoperable.class.isAssignableFrom(mbase)) {
          addTerminalFilteringToQuerySpec(qs, mbase);
        }

        QueryResult q = find(qs);
        // add it to the list
        toReturn.append(q.getObjectVectorIfc());
      }
      return toReturn;
    }

    /**
     * Return a list of all the latest elements of a collection of masters regardless of state or view
     * @param collection a collection of the masters to find iterations for
     * @return a list (type <CODE>QueryResult</CODE>) of the latest iterations of all of the items in the ordered collection identified by the masters in the collection
     **/
    public static QueryResult getAllLatestIterationsForMasters(WTCollection
        collection, boolean filterInvisible) throws WTException {
      QueryResult toReturn = new QueryResult();
      for (Iterator i = collection.classIterator(); i.hasNext(); ) {
        Class baseClass = (Class) i.next();
        WTCollection c = collection.subCollection(baseClass);

        // get the class of the iterated from the master
        Class mbase = WTIntrospector.getClassInfo(baseClass).
            getOtherSideRole("iteration").getValidClassInfo().getBusinessClass();
        QuerySpec qs = new QuerySpec(mbase);
        addOrderByClauses(mbase, qs);

        SearchCondition sc = new SearchCondition(mbase,
                                                 "masterReference.key.id",
                                                 c.toIdArray());
        qs.appendWhere(sc, new int[] {
                       0, 1});
        qs.appendAnd();
        qs.appendWhere(VersionControlHelper.
                       getSearchCondition(qs.getPrimaryClass(), true),
                       new int[] {
                       0});
        // Private working copies are always excluded here for Workable types. The single-master
        // variant below has no such option.
        if (Workable.class.isAssignableFrom(mbase)) {
          qs.appendAnd();
          qs.appendWhere(VersionControlHelper.
                         getPrivateWorkingCopySearchCondition(qs.
              getPrimaryClass(), false), new int[] {
                         0});
        }
        if (filterInvisible && Interoperable.class.isAssignableFrom(mbase)) {
          addTerminalFilteringToQuerySpec(qs, mbase);
        }
        QueryResult q = find(qs);
        // add it to the list
        toReturn.append(q.getObjectVectorIfc());
      }
      return toReturn;
    }

    /**
     * Return a list of all the latest elements of a master regardless of view
     * @return a list (type <CODE>QueryResult</CODE>) of all of the items in the ordered collection identified by the master record
     **/
    public static QueryResult getAllLatestIterationsForMaster(Mastered master) throws
        WTException {
      QuerySpec qs = initQuerySpec(master);
      qs.appendAnd();
      // Only the latest-iteration condition is added. Neither invisible objects nor private
      // working copies are filtered.
      qs.appendWhere(VersionControlHelper.
                     getSearchCondition(qs.getPrimaryClass(), true),
                     new int[] {
                     0});
      return find(qs);
    }

    public static QueryResult getAllIterationsForBranch(Class initialClass, long branchID) throws
        WTException {

      // Subclasses are queried only when the class is exactly Iterated. Any other class matches
      // its own table only.
      QuerySpec qs = initQuerySpec(initialClass, Iterated.class == initialClass);

      SearchCondition branchSC = VersionControlHelper.getSearchCondition(
          initialClass,
          branchID);

      // initQuerySpec(Class, boolean) appends no where clause, so the branch condition is the
      // first one and needs no appendAnd.
      qs.appendWhere(branchSC, new int[] {
                     0});
      return find(qs);
    }

    public static QueryResult getAllIterationsForBranches(Class initialClass,
                                                   long[] branchIDs) throws
        WTException {
      QuerySpec qs = initQuerySpec(initialClass, Iterated.class == initialClass);
      // All branch ids go into one condition, so a single query covers every branch.
      SearchCondition sc = new SearchCondition(initialClass,
                                               "iterationInfo.branchId",
                                               branchIDs, false);
      qs.appendWhere(sc, new int[] {
                     0});
      return find(qs);
    }

    static Class getIteratedClass(Mastered master) throws WTException {
      return master.getClassInfo().getOtherSideRole("iteration").getValidClassInfo().getBusinessClass();
    }

    static QuerySpec initQuerySpec(Class initial,
                                   boolean includeSubclasses) throws
        WTException {
      QuerySpec qs = new QuerySpec(initial);
      if (!includeSubclasses) {
        try {
          qs.setDescendantQuery(false);
        } catch (WTPropertyVetoException wtve) {
          // A veto on the descendant flag is rethrown as a WTException.
          throw new WTException(wtve);
        }
      }
      addOrderByClauses(initial, qs);
      return qs;
    }

    static QuerySpec initQuerySpec(Mastered master) throws WTException {
      Class iteratedType = getIteratedClass(master);
      QuerySpec qs = initQuerySpec(iteratedType, true);
      // This master condition is the first where clause. Callers append their extra conditions
      // after it with appendAnd.
      qs.appendWhere(VersionControlHelper.getSearchCondition(iteratedType,
          master), new int[] {
                     0});
      return qs;
    }

    static void addOrderByClauses(Class iteratedType,
                                  QuerySpec qs) throws WTException {
      // append the ordering for each interface the type implements
      if (ViewManageable.class.isAssignableFrom(iteratedType)) {
        new ViewManageableOrderByPrimitive().appendOrderBy(qs, 0, true);
        new ViewManageableOrderByVariation1Primitive().appendOrderBy(qs, 0,
            true);
        new ViewManageableOrderByVariation2Primitive().appendOrderBy(qs, 0,
            true);
      }
      if (Versioned.class.isAssignableFrom(iteratedType)) {
        new VersionedOrderByPrimitive().appendOrderBy(qs, 0,
            true);
      }
      if (OneOffVersioned.class.isAssignableFrom(iteratedType)) {
        new OneOffVersionedOrderByPrimitive().appendOrderBy(qs, 0,
            true);
      }
      if (AdHocStringVersioned.class.isAssignableFrom(iteratedType)) {
        new AdHocStringVersionedOrderByPrimitive().appendOrderBy(qs, 0,
            true);
      }
      if (Iterated.class.isAssignableFrom(iteratedType)) {
        new IteratedOrderByPrimitive().appendOrderBy(qs, 0,
            true);
      }
      if (Workable.class.isAssignableFrom(iteratedType)) {
        new WorkableOrderByPrimitive().appendOrderBy(qs, 0, true);
      }
      if (SessionEditedIteration.class.isAssignableFrom(iteratedType)) {
        new SessionEditedIterationOrderByPrimitive().appendOrderBy(qs, 0, true);
      }
    }

    static void addTerminalFilteringToQuerySpec(QuerySpec qs,
                                                Class iteratedType) throws
        WTException {
      qs.setAdvancedQueryEnabled(true);
      // qs must already have a where clause; a NOT EXISTS subquery over the
      // same branch is appended to it
      QuerySpec notExistsSpec = new QuerySpec();
      notExistsSpec.appendClassList(iteratedType, false);
      try {
        // The "anti" prefix keeps the subquery's table alias distinct from the outer query's alias
        // for the same class.
        notExistsSpec.getFromClause().setAliasPrefix("anti");
      } catch (WTPropertyVetoException wtve) {
        throw new WTException(wtve);
      }
      // Only existence matters to the NOT EXISTS test, so the subquery selects NULL.
      notExistsSpec.appendSelect(KeywordExpression.NULL, ARRAY_OF_ZERO, true);

      // Index 0 of each FROM clause is joined. The outer query's iterated class must therefore be
      // its first table.
      TableExpression[] tablesToUse = new TableExpression[] {
          notExistsSpec.getFromClause().getTableExpressionAt(0),
          qs.getFromClause().getTableExpressionAt(0)};
      String[] aliasesToUse = new String[] {
          notExistsSpec.getFromClause().getAliasAt(0),
          qs.getFromClause().getAliasAt(0)};
      // join the subquery to the outer query on the branch id
      notExistsSpec.appendWhere(new SearchCondition(iteratedType,
                                                    "iterationInfo.branchId",
                                                    iteratedType,
                                                    "iterationInfo.branchId"),
                                tablesToUse, aliasesToUse);
      // add a condition for hidden objects
      SandboxHelper.addHiddenObjectCriteria(notExistsSpec, iteratedType, 0,
                                            LogicalOperator.AND, true);

      // An outer row is dropped whenever some row on the same branch meets the hidden-object
      // criteria added to the subquery.
      qs.appendAnd();
      qs.appendNot();
      qs.appendWhere(new ExistsExpression(notExistsSpec), new int[] {
                     0});
    }

    static QueryResult find(StatementSpec statement) throws WTException {
      // The whole result is read into memory before it is returned.
      IteratedObjectVector v = new IteratedObjectVector();
      for (QueryResult qresult = PersistenceHelper.manager.find(statement);
           qresult.hasMoreElements(); ) {
        v.addElement(qresult.nextElement());
      }
      return new QueryResult(v);
    }
  }

  // ================ Methods for dispatching WTEvents ====================
  private void dispatchSingleObjectMergeEvent(Versioned versionedOnBaseline,
                                              Versioned theChild,
                                              Versioned theMergedObject,
                                              boolean isPre) throws
      WTException, WTPropertyVetoException {
    // isPre selects PRE_MERGE and otherwise POST_MERGE.
    String theEvent = (isPre ? "PRE_MERGE" : "POST_MERGE");
    VersionControlServiceEvent.fireSingleObjectMergeEvent(getManagerService(),
        theEvent, versionedOnBaseline, theChild, theMergedObject);
  }

  private void dispatchMultiObjectMergeEvent(WTValuedMap mergedObjsToBaseline,
                                             WTValuedMap mergedObjsToChild,
                                             WTValuedMap mergedIterationsToBaseline,
                                             WTValuedMap mergedIterationsToChild,
                                             boolean isPre) throws
      WTException, WTPropertyVetoException {
    // isPre selects PRE_MERGE and otherwise POST_MERGE.
    String theEvent = (isPre ? "PRE_MERGE" : "POST_MERGE");
    VersionControlServiceEvent.fireMultiObjectMergeEvent(getManagerService(),
        theEvent, mergedObjsToBaseline, mergedObjsToChild,
        mergedIterationsToBaseline, mergedIterationsToChild);
  }

  /**
   * Duplicate an object implementing java.io.Serializable
   * @param original the Serializable to duplicate
   * @return the duplicated Serializable
   * @exception WTException thrown if the duplication operation fails
   */
  private static Object duplicate(Serializable original) throws WTException {

    // Null in gives null out.
    if (original == null) {
      return null;
    }

    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      // This deep copy goes through serialization, so the whole reachable graph must be
      // Serializable. The output stream is closed before toByteArray, so all bytes are present
      // when they are read back.
      try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
        // serialize the object
        oos.writeObject(original);
        oos.flush();
      }

      try (ByteArrayInputStream bais = new ByteArrayInputStream(baos.
          toByteArray());
          ObjectInputStream ois = new ObjectInputStream(bais)) {
          Object dupe = ois.readObject();
          // A Persistable copy is made non-persistent so it does not carry the original's
          // persistent identity.
          if (dupe instanceof Persistable) {
              PersistenceHelper.makeNonPersistent((Persistable)dupe);
          }
          return dupe;
      }
    } catch (Exception ex) {
      // Any failure, including a non-serializable member, is reported with the class name of the
      // original.
      Object[] args = new Object[] {
          original.getClass().getName()};
      throw new WTException(ex, "wt.vc.vcResource", "11", args);
    }
  }

  private void copyAdminAttrs(final WTValuedMap from, final WTValuedMap to,
                              final String note) throws WTException, WTPropertyVetoException {

      // The folder lookup runs with access enforcement off. The prior setting is restored in
      // finally even if the lookup throws.
      boolean originalAccessEnforcement = SessionServerHelper.manager.setAccessEnforced(false);
      final WTValuedMap fromU2fMap;
      try {
          fromU2fMap = FolderHelper.service.getFolderedToFolderMap(from.wtValues());
      } finally {
          SessionServerHelper.manager.setAccessEnforced(originalAccessEnforcement);
      }
      // Keys of `to` are the targets and values are their sources. `from` is used only for the
      // folder lookup, so its values should cover every source in `to`.
      Iterator i = to.entrySet().iterator();
      while (i.hasNext()) {
          Map.Entry entry = (Map.Entry) i.next();
          WTReference toU = (WTReference) entry.getKey();
          WTReference fromU = (WTReference) entry.getValue();

          Iterated from2 = (Iterated) fromU.getObject();
          Iterated to2 = (Iterated) toU.getObject();

          // Each target's iteration id is advanced before its note and creator are set.
          VersionControlHelper.incrementIterationId(to2);
          VersionControlHelper.setNote(to2, note);

          VersionControlServerHelper.carryForwardVersionCreator(from2, to2);
          // Only the target's type is checked, so the source must implement the same interfaces or
          // the cast fails.
          if (to2 instanceof AdHocControlled) {
              // copy the permissions of the source over
              AdHocControlled copyTo = (AdHocControlled) to2;
              AdHocControlled copyFrom = (AdHocControlled) from2;
              AccessControlServerHelper.manager.copyPermissions(copyFrom, copyTo);
          }

          // carry over admin domain, etc.
          if (to2 instanceof DomainAdministered) {
              DomainAdministered a2b = (DomainAdministered) to2;
              DomainAdministered b2b = (DomainAdministered) from2;
              a2b.setDomainRef(AdminDomainRef.newAdminDomainRef(b2b.getDomainRef()));
              a2b.setInheritedDomain(b2b.isInheritedDomain());
          }

          if (to2 instanceof Foldered) {
              Foldered a2b = (Foldered) to2;
              // If a source has no folder in the map, the target gets folder info built with a
              // null folder.
              WTReference folderRef = (WTReference)fromU2fMap.get(from2);
              Folder inFolder = folderRef != null ? (Folder)folderRef.getObject() : null;
              a2b.setFolderingInfo(FolderingInfo.newFolderingInfo(inFolder));
          }

          if (to2 instanceof LifeCycleManaged) {
              LifeCycleManaged a2b = (LifeCycleManaged) to2;
              LifeCycleManaged b2b = (LifeCycleManaged) from2;
              LifeCycleHelper.setLifeCycle(a2b,
                      LifeCycleTemplateReference.newLifeCycleTemplateReference(b2b.getLifeCycleTemplate()));
              a2b.setState(b2b.getState());
          }

          if (to2 instanceof TeamManaged) {
              TeamManaged a2b = (TeamManaged) to2;
              TeamManaged b2b = (TeamManaged) from2;
              // Fresh reference objects are built from the source's references rather than sharing
              // them. A null reference stays null.
              TeamTemplateReference ttr = b2b.getTeamTemplateId();
              TeamTemplateReference ttref = null;
              if (ttr != null) {
                  ttref = TeamTemplateReference.newTeamTemplateReference(ttr);
              }
              a2b.setTeamTemplateId(ttref);
              TeamReference tr = b2b.getTeamId();
              TeamReference tref = null;
              if (tr != null) {
                  tref = TeamReference.newTeamReference(tr);
              }
              a2b.setTeamId(tref);
          }

          if (to2 instanceof ViewManageable) {
              ViewManageable a2b = (ViewManageable) to2;
              ViewManageable b2b = (ViewManageable) from2;
              ViewReference vr = b2b.getView();
              ViewReference vref = null;
              if (vr != null) {
                  vref = ViewReference.newViewReference(vr);
              }
              a2b.setView(vref);
          }

          if (to2 instanceof WTContained) {
              WTContained a2b = (WTContained) to2;
              WTContained b2b = (WTContained) from2;
              WTContainerRef wcr = b2b.getContainerReference();
              WTContainerRef wcref = null;
              if (wcr != null) {
                  wcref = WTContainerRef.newWTContainerRef(wcr);
              }
              a2b.setContainerReference(wcref);
          }
      }
  }

  private static Folder getFolder(FolderEntry entry, boolean isAttrsOnly) throws WTException {
    // When isAttrsOnly is set, the folder is read without access checks. The prior setting is
    // restored afterwards.
    if (!isAttrsOnly) {
        return FolderHelper.service.getFolder(entry);
    } else {
        boolean originalAccessEnforcement = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            return FolderHelper.service.getFolder(entry);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(originalAccessEnforcement);
        }
    }
  }

  // Deletes the masters of the given iterations that have no iterations left
  private void processPostMultiDelete(final Object[] args) throws
      VersionControlException {
    // Null or empty arguments do nothing.
    if (args == null || args.length == 0) {
      return;
    }
    // Masters are tracked by reference string, so each master is queried once even when several
    // deleted iterations share it.
    final HashSet checkedMasterReferences = new HashSet(args.length);
    final ReferenceFactory refFactory = new ReferenceFactory();
    try {
      for (int i = 0; i < args.length; ++i) {
        // Every argument must be an Iterated. Anything else fails on the cast.
        final Iterated iter = (Iterated) args[i];
        String mref = refFactory.getReferenceString(iter.getMasterReference());
        if (checkedMasterReferences.contains(mref)) {
            //already processed
            continue;
        }
        final Mastered master = iter.getMaster();
        // the master is deleted once it has no iterations left
        QueryResult result = allIterationsOf(master);
        // A master is removed only when no iterations of it remain.
        if (result.size() == 0) {
          PersistenceHelper.manager.delete(master);
        }
        checkedMasterReferences.add(mref);
      }
    } catch (PersistenceException pex) {
      pex.printStackTrace();
      throw new VersionControlException(pex);
    } catch (WTException ex) {
      ex.printStackTrace();
      throw new VersionControlException(ex);
    }
  }

  // splits the chain wherever a predecessor link is broken and prepares
  // each part for delete
  private void makeChainAndAdjust(WTArrayList chain, WTHashSet checkedKids,
                                  HashMap<Long, Iterated> vPreds, HashMap<Long, Iterated> vKids,
                                  boolean recursive) throws WTException,
      VersionControlException, WTPropertyVetoException {

    // A null or empty chain does nothing.
    if (chain == null || chain.size() < 1) {
      return;
    }

    int size = chain.size();
    int splitPoint = size; //default to the size

    if (chain.size() > 1) {
      int indx = chain.size() - 1;
      Iterated iter = (Iterated) chain.getPersistable(indx);
      ObjectReference predRef = iter.getIterationInfo().getPredecessor();

      // This walks backward from the top of the chain. Each element is expected to be the
      // predecessor of the one above it. For example, with [A, B, C, D] where C's predecessor is
      // not B, [C, D] is prepared first and splitPoint becomes 2. [A, B] is prepared after the
      // loop.
      for (indx = chain.size() - 2; indx >= 0; indx--) {
        iter = (Iterated) chain.getPersistable(indx);

        // a break in the chain: the part above it is prepared on its own
        if (!(ObjectReference.newObjectReference(iter)).equals(predRef)) {
          WTHashSet rets1 = prepareIterationChainForDelete(new WTArrayList(
              chain.subList(indx + 1, splitPoint)), checkedKids, vPreds, vKids,
              recursive);
          // Results are merged into checkedKids before the next part is prepared, so later parts
          // see the kids already handled.
          checkedKids.addAll(rets1);
          splitPoint = indx + 1;
        }
        predRef = iter.getIterationInfo().getPredecessor();
      }
    }
    // An unbroken chain, or one of a single element, is prepared as a whole.
    if (splitPoint == chain.size()) {
      // no break in the chain
      WTHashSet rets2 = prepareIterationChainForDelete(chain, checkedKids,
          vPreds, vKids, recursive);
      checkedKids.addAll(rets2);
    }
    else {
      // the part of the chain below the lowest break
      WTHashSet rets3 = prepareIterationChainForDelete(new WTArrayList(chain.
          subList(0, splitPoint)), checkedKids, vPreds, vKids, recursive);
      checkedKids.addAll(rets3);
    }
    return;
  }

  private WTHashSet prepareIterationChainForDelete(WTArrayList chain,
                                                   WTHashSet checkedKids,
                                                   HashMap<Long, Iterated> vPreds,
                                                   HashMap<Long, Iterated> vKids)
      throws WTException, VersionControlException, WTPropertyVetoException {

    // This overload always prepares recursively.
    return prepareIterationChainForDelete(chain, checkedKids, vPreds, vKids,
                                          true);
  }
}
