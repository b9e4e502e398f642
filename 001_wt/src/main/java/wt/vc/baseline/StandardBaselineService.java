package wt.vc.baseline;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.conflict.ConflictElement;
import wt.conflict.ConflictException;
import wt.conflict.ConflictServerHelper;
import wt.conflict.ResolutionType;
import wt.dataservice.DataServiceFactory;
import wt.dataservice.Datastore;
import wt.epm.EPMDocument;
import wt.facade.mpmlink.MPMLinkFacade;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.adminlock.AdministrativeLockHelper;
import wt.fc.adminlock.AdministrativeLockType;
import wt.fc.adminlock.AdministrativelyLockable;
import wt.fc.collections.AbstractWTCollection;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.feedback.StatusFeedback;
import wt.folder.CabinetBased;
import wt.folder.FolderHelper;
import wt.folder.Foldered;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContained;
import wt.introspection.ClassInfo;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.part.WTPart;
import wt.part.WTProductConfiguration;
import wt.pds.DatabaseInfoUtilities;
import wt.pds.StatementParameterFactory;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.pom.TransactionCommitListener;
import wt.projmgmt.admin.Project2;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.CompoundQuerySpec;
import wt.query.ConstantExpression;
import wt.query.NavigateSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.query.WhereExpression;
import wt.services.ManagerException;
import wt.services.ManagerService;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.services.ac.DefaultServices;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.VersionControlServiceEvent;
import wt.vc.config.ConfigSpec;
import wt.visitor.Navigator;
import wt.visitor.ProductStructureNavigatorFactory;

/**
 * Server-side baseline service. It keeps baseline membership in step with persistence and
 * version-control events, and it vetoes changes that would break strict or admin-locked baselines.
 */
public class StandardBaselineService extends StandardManager implements BaselineService, BaselineSvrService, Serializable {

  private static final String RESOURCE = "wt.vc.baseline.baselineResource";
  private static final String CLASSNAME = StandardBaselineService.class.getName();
  private static final Logger logger;
  private static final int ADD = 1;
  private static final int REMOVE = 2;
  private static final Object POST_DELETE_LISTENER_KEY = new Object();

  static {
    try {
      logger = LogR.getLogger(CLASSNAME);
    } catch (Exception e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  // This listener is used to patch
  // up the baselines that may now be incomplete due to persistable objects getting
  // deleted that were members of those same baselines.

  private class PostDeleteListener implements TransactionCommitListener {

    // NOTE: Two collections are kept.  One holds all deleted Baselineables, the other
    // holds only the ones in personal cabinets, whose baseline members are queried
    // separately.

    private WTCollection baselineables = null;
    private WTCollection personalBaselineables = null;

    /**
     * Collects the deleted baselineables into the running set. Personal-cabinet objects are also
     * kept in a second set. Access enforcement is turned off only for the cabinet lookup, so that
     * objects the session user cannot read are still classified. The previous enforcement state is
     * restored in the finally block even if the lookup throws.
     */
    private void addBaselineables(WTCollection baselineables) throws WTException {
      if (this.baselineables == null) {
        this.baselineables = new WTHashSet(WTHashSet.getInitialCapacity(baselineables.size()));
      }
      this.baselineables.addAll(baselineables);
      boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
      try {
        baselineables = FolderHelper.getObjsInPersonalCabinets(baselineables.subCollection(CabinetBased.class));
      } finally {
        SessionServerHelper.manager.setAccessEnforced(enforced);
      }
      // at this point, baselineables contains any ones that are in personal cabinets
      if (this.personalBaselineables == null) {
        this.personalBaselineables = baselineables;
      } else {
        // Later deletes in the same transaction are added into the first personal collection
        // rather than replacing it.
        this.personalBaselineables.addAll(baselineables);
      }
    }

    /**
     * Both collections are cleared after commit or rollback, so a listener reused by another
     * transaction does not carry stale objects.
     */
    public void notifyCommit() {
      baselineables = null;
      personalBaselineables = null;
    }

    public void notifyRollback() {
      baselineables = null;
      personalBaselineables = null;
    }

    public void beforeCompletion() throws WTException {}

    /**
     * This runs once before the transaction completes. Member links to deleted objects in personal
     * cabinets are removed from any baseline. For non-strict baselines, the links are removed and
     * each baseline is marked dirty once. Strict baselines are skipped and keep their links. This
     * assumes addBaselineables has already run, because personalBaselineables is dereferenced
     * without a null check.
     */
    public void finishTransaction() throws WTException {
      Object obj = null;
      WTHashSet candidates = new WTHashSet();
      if (personalBaselineables.size() > 0) {
        // members of any baseline that point to objects in personal cabinets
        obj = new QuerySpec(Baseline.class, BaselineMember.class);
        try {
          NavigateSpec spec = new NavigateSpec((QuerySpec) obj, "theBaseline", personalBaselineables);
          // only the member links are selected
          spec.setSelect(0, false);
          obj = spec;
        } catch (WTPropertyVetoException wtpve) {
          throw new WTException(wtpve);
        }
        PersistenceServerHelper.manager.query((QuerySpec) obj, candidates);
      }

      try {
        obj = new QuerySpec(NonStrictBaseline.class, BaselineMember.class);
        NavigateSpec spec = new NavigateSpec((QuerySpec) obj, "theBaseline", baselineables);
        obj = spec;
      } catch (WTPropertyVetoException wtpve) {
        throw new WTException(wtpve);
      }
      QueryResult qr = PersistenceServerHelper.manager.query((QuerySpec) obj);
      WTSet baselinesToUpdate = new WTHashSet(WTHashSet.getInitialCapacity(qr.size()));
      while (qr.hasMoreElements()) {
        Object[] retval = (Object[]) qr.nextElement();
        NonStrictBaseline baseline = (NonStrictBaseline) retval[0];
        // baselines flagged as strict are left untouched
        if (baseline instanceof StrictNonStrictBaseline && ((StrictNonStrictBaseline) baseline).isStrict()) {
          continue;
        }
        // The dirty flag is set only once per baseline. Baselines that are already dirty are not
        // updated again, but their member links are still removed.
        if (!baseline.isDirty()) {
          try {
            baseline.setDirty(true);
          } catch (WTPropertyVetoException e) {
            throw new WTException(e);
          }
          baselinesToUpdate.add(baseline);
        }
        candidates.add((BaselineMember) retval[1]);
      }
      // I don't care about update veto events.
      PersistenceServerHelper.manager.update(baselinesToUpdate);
      // And I don't care about delete veto events.
      PersistenceServerHelper.manager.remove(candidates);

    }

  }

  /**
   * NON_STRICT_CLASSES lists every concrete NonStrictBaseline subclass.
   * validateModifyBaselineables uses it to exclude those tables, so only strict baselines block
   * modification of their members.
   */
  protected final static Datastore DATASTORE;
  protected final static StatementParameterFactory statementFactory;
  protected final static List NON_STRICT_CLASSES;

  static {
    DATASTORE = DataServiceFactory.getDefault().getDatastore();
    statementFactory = StatementParameterFactory.getInstance();
    try {
      List nonStrictSubclassInfos = DatabaseInfoUtilities.getValidSubClassInfos(NonStrictBaseline.class);
      NON_STRICT_CLASSES = new ArrayList(nonStrictSubclassInfos.size());
      for (Iterator infos = nonStrictSubclassInfos.iterator(); infos.hasNext();) {
        ClassInfo ci = (ClassInfo) infos.next();
        NON_STRICT_CLASSES.add(ci.getBusinessClass());
      }
    } catch (WTException wte) {
      throw new ExceptionInInitializerError(wte);
    }
  }

  @Override
  public String getConceptualClassname() {
    return CLASSNAME;
  }

  @Override
  public void registerEvents(ManagerService manager) {
    String subject = BaselineServiceEvent.class.getName();
    String[] messages = {
        "PRE_ADD_BASELINE",
        "POST_ADD_BASELINE",
        "PRE_REPLACE_BASELINE",
        "POST_REPLACE_BASELINE",
        "PRE_REMOVE_BASELINE",
        "POST_REMOVE_BASELINE"
    };
    for (int i = 0; i < messages.length; i++) {
      String key = BaselineServiceEvent.generateEventKey(messages[i]);
      manager.addEventBranch(key, subject, messages[i]);
    }
  }

  protected void dispatchVetoableEvent(String message, Baselineable baselineable, Baseline baseline) throws WTException {
    BaselineServiceEvent event = new BaselineServiceEvent(message, baselineable, baseline);
    getManagerService().dispatchVetoableEvent(event, event.getEventKey());
  }

  protected void dispatchVetoableEvent(String message, Baselineable baselineable, Baseline baseline, Baselineable replaced) throws WTException {
    BaselineServiceEvent event = new BaselineServiceEvent(message, baselineable, baseline, replaced);
    getManagerService().dispatchVetoableEvent(event, event.getEventKey());
  }

  /**
   * Registers the listeners that tie this service into persistence and version control. Modify and
   * prepare-for-modification are checked against strict baselines. Deletes trigger member cleanup
   * and a conflict check. A new iteration of an IteratedPartialBaseline copies its members
   * forward. Every add, replace and remove is vetoed while the baseline is admin-locked.
   */
  protected void performStartupProcess() throws ManagerException {
    this.getManagerService().addEventListener(
        new ServiceEventListenerAdapter(getConceptualClassname()) {
          @Override
          public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
            WTCollection baselineables = (WTCollection) ((PersistenceManagerEvent) event).getEventTarget();
            if (baselineables.containsInstance(Baselineable.class)) {
              validateModifyBaselineables(baselineables.subCollection(Baselineable.class));
            }
          }
        },
        PersistenceManagerEvent.generateEventKey("PRE_MODIFY"));
    this.getManagerService().addEventListener(
        new ServiceEventListenerAdapter(getConceptualClassname()) {
          @Override
          public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
            WTCollection baselineables = (WTCollection) ((PersistenceManagerEvent) event).getEventTarget();
            if (baselineables.containsInstance(Baselineable.class)) {
              validateModifyBaselineables(baselineables.subCollection(Baselineable.class));
            }
          }
        },
        PersistenceManagerEvent.generateEventKey("PREPARE_FOR_MODIFICATION"));
    this.getManagerService().addEventListener(
        new ServiceEventListenerAdapter(getConceptualClassname()) {
          @Override
          public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
            WTCollection baselineables = (WTCollection) ((PersistenceManagerEvent) event).getEventTarget();
            if (baselineables.containsInstance(Baselineable.class)) {
              postDeleteBaselineMembers(baselineables.subCollection(Baselineable.class));
              // Cleanup is queued before the conflict check, so cleanup is already registered for
              // the transaction when a ConflictException is thrown.
              checkForOverridableConflicts(baselineables.subCollection(Baselineable.class));
            }
          }
        },
        PersistenceManagerEvent.generateEventKey("POST_DELETE"));
    this.getManagerService().addEventListener(
        new ServiceEventListenerAdapter(getConceptualClassname()) {
          @Override
          public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
            WTCollection iterations = (WTCollection) ((VersionControlServiceEvent) event).getEventTarget();
            if (iterations.containsInstance(IteratedPartialBaseline.class)) {
              copyMembers(iterations.subCollection(IteratedPartialBaseline.class));
            }
          }
        },
        VersionControlServiceEvent.generateEventKey("NEW_ITERATION"));
    this.getManagerService().addEventListener(
        new ServiceEventListenerAdapter(getConceptualClassname()) {
          @Override
          public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
            BaselineServiceEvent bse = (BaselineServiceEvent) event;
            vetoForAdminLockedManagedBaselines(bse);
          }
        },
        BaselineServiceEvent.generateEventKey("PRE_ADD_BASELINE"));
    this.getManagerService().addEventListener(
        new ServiceEventListenerAdapter(getConceptualClassname()) {
          @Override
          public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
            BaselineServiceEvent bse = (BaselineServiceEvent) event;
            vetoForAdminLockedManagedBaselines(bse);
          }
        },
        BaselineServiceEvent.generateEventKey("PRE_REPLACE_BASELINE"));
    this.getManagerService().addEventListener(
        new ServiceEventListenerAdapter(getConceptualClassname()) {
          @Override
          public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
            BaselineServiceEvent bse = (BaselineServiceEvent) event;
            vetoForAdminLockedManagedBaselines(bse);
          }
        },
        BaselineServiceEvent.generateEventKey("PRE_REMOVE_BASELINE"));
  }

  public static StandardBaselineService newStandardBaselineService() throws WTException {
    StandardBaselineService instance = new StandardBaselineService();
    instance.initialize();
    return instance;
  }

  public QueryResult getBaselines(Baselineable baselineable) throws WTException {
    return getBaselines(baselineable, Baseline.class);
  }

  public WTKeyedMap getBaselinesForMaster(Baselineable baselineable) throws WTException {
    return getBaselinesForMaster(baselineable, Baseline.class);
  }

  public WTKeyedMap getBaselinesForBranch(Baselineable baselineable) throws WTException {
    return getBaselinesForBranch(baselineable, Baseline.class);
  }

  public WTKeyedMap getBaselines(WTCollection baselineables) throws WTException {
    return getBaselines(baselineables, Baseline.class);
  }

  /**
   * Thin wrapper over the collection form. When the baselineable belongs to no baseline, it
   * returns an empty QueryResult rather than null.
   */
  public QueryResult getBaselines(Baselineable baselineable, Class qualifyingClass) throws WTException {
    ObjectVector objectVector = new ObjectVector();
    WTArrayList baselineables = new WTArrayList(Arrays.asList(new Baselineable[] {baselineable}));
    WTKeyedMap map = getBaselines(baselineables, qualifyingClass);
    WTCollection baselines = (WTCollection) map.get(baselineable);
    if (baselines != null) {
      for (Iterator objs = baselines.persistableCollection().iterator(); objs.hasNext();) {
        objectVector.addElement(objs.next());
      }
    }
    return new QueryResult(objectVector);
  }

  public WTKeyedMap getBaselinesForMaster(Baselineable baselineable, Class qualifyingClass) throws WTException {
    return getBaselinesForMaster(baselineable, qualifyingClass, null);
  }

  public WTKeyedMap getBaselinesForBranch(Baselineable baselineable, Class qualifyingClass) throws WTException {
    return getBaselinesForBranch(baselineable, qualifyingClass, null);
  }

  /**
   * The master-id condition is added to the caller's expressions. getBaselinesFor picks each
   * expression's table from the class of its first attribute, so caller conditions must refer to
   * either the baselineable class or the baseline class.
   */
  public WTKeyedMap getBaselinesForMaster(Baselineable baselineable, Class qualifyingClass, WhereExpression[] expressions) throws WTException {
    SearchCondition condition = new SearchCondition(baselineable.getClass(), "masterReference.key.id", "=", PersistenceHelper.getObjectIdentifier(baselineable.getMaster()).getId());
    if (expressions != null) {
      List list = new ArrayList(Arrays.asList(expressions));
      list.add(condition);
      expressions = (WhereExpression[]) list.toArray(new WhereExpression[expressions.length + 1]);
      return getBaselinesFor(baselineable.getClass(), qualifyingClass, expressions);
    } else {
      return getBaselinesFor(baselineable.getClass(), qualifyingClass, condition);
    }
  }

  public WTKeyedMap getBaselinesForBranch(Baselineable baselineable, Class qualifyingClass, WhereExpression[] expressions) throws WTException {
    SearchCondition condition = new SearchCondition(baselineable.getClass(), "iterationInfo.branchId", "=", baselineable.getBranchIdentifier());
    if (expressions != null) {
      List list = new ArrayList(Arrays.asList(expressions));
      list.add(condition);
      expressions = (WhereExpression[]) list.toArray(new WhereExpression[expressions.length + 1]);
      return getBaselinesFor(baselineable.getClass(), qualifyingClass, expressions);
    } else {
      return getBaselinesFor(baselineable.getClass(), qualifyingClass, condition);
    }
  }

  /**
   * Builds one UNION ALL query per concrete subclass of qualifyingClass. Each query is bound to
   * that subclass's own member link table, and descendants are excluded so that no row is counted
   * twice. Iterated baselines are limited by the latest-iteration condition. Only the four
   * reference columns are read, so no whole objects are loaded. The result maps each baselineable
   * identifier to the baseline identifiers that hold it. A baselineable that is in no baseline has
   * no key in the map.
   */
  public WTKeyedMap getBaselines(WTCollection baselineables, Class qualifyingClass) throws WTException {
    WTKeyedMap retval = new WTKeyedHashMap();
    CompoundQuerySpec queries = new CompoundQuerySpec();
    try {
      queries.setSetOperator(SetOperator.UNION_ALL);
    } catch (WTPropertyVetoException wtpve) {
      throw new WTException(wtpve);
    }
    for (Iterator infos = DatabaseInfoUtilities.getValidSubClassInfos(qualifyingClass).iterator(); infos.hasNext();) {
      ClassInfo ci = (ClassInfo) infos.next();
      Class businessClass = ci.getBusinessClass();
      Class baselineMemberClass = NativeSQLSupport.getBaselineMemberClassInfo(ci).getBusinessClass();
      QuerySpec query = new QuerySpec();
      int memberPosition = query.appendClassList(baselineMemberClass, false);
      int baselinePosition = query.appendClassList(businessClass, false);
      query.getFromClause().getTableExpressionAt(memberPosition).setDescendantsIncluded(false);
      query.getFromClause().getTableExpressionAt(baselinePosition).setDescendantsIncluded(false);
      query.appendSelectAttribute("roleAObjectRef.key.classname", memberPosition, false);
      query.appendSelectAttribute("roleAObjectRef.key.id", memberPosition, false);
      query.appendSelectAttribute("roleBObjectRef.key.classname", memberPosition, false);
      query.appendSelectAttribute("roleBObjectRef.key.id", memberPosition, false);
      query.appendWhere(new SearchCondition(BaselineMember.class, "roleAObjectRef.key.id", Baseline.class, "thePersistInfo.theObjectIdentifier.id"), memberPosition, baselinePosition);
      query.appendAnd();
      query.appendWhere(new SearchCondition(BaselineMember.class, "roleBObjectRef.key.id", baselineables.toIdArray()), memberPosition);
      if (IteratedPartialBaseline.class.isAssignableFrom(businessClass)) {
        query.appendAnd();
        query.appendWhere(VersionControlHelper.getSearchCondition(businessClass, true), baselinePosition);
      }
      queries.addComponent(query);
    }
    WTCollection baselines = new WTHashSet();
    QueryResult queryResults = PersistenceServerHelper.manager.query(queries);
    while (queryResults.hasMoreElements()) {
      Object[] results = (Object[]) queryResults.nextElement();
      ObjectIdentifier baselineId = null;
      ObjectIdentifier baselineableId = null;
      try {
        baselineId = ObjectIdentifier.newObjectIdentifier(Class.forName((String) results[0]), ((Number) results[1]).longValue());
        baselineableId = ObjectIdentifier.newObjectIdentifier(Class.forName((String) results[2]), ((Number) results[3]).longValue());
      } catch (ClassNotFoundException cnfe) {
        throw new WTException(cnfe);
      }
      baselines.add(baselineId);
      if (!retval.containsKey(baselineableId)) {
        retval.put(baselineableId, new WTArrayList());
      }
      ((WTCollection) retval.get(baselineableId)).add(baselineId);
    }
    // connect the identifiers in the map to the passed-in baselineables
    // and to the collected baselines
    retval.wtKeySet().connectAll(baselineables, false);
    for (Iterator col = retval.values().iterator(); col.hasNext();) {
      WTCollection col1 = (WTCollection) col.next();
      col1.connectAll(baselines, false);
    }
    // Under access control, the refresh with delete action 1 drops baselines the user cannot see.
    // The difference between the full set and the refreshed set is then removed from every value
    // list. An entry can end up with an empty list but is not removed.
    if (SessionServerHelper.manager.isAccessEnforced()) {
      // if we have an accessor, we must rely on CollectionsHelper
      // to filter out objects that aren't visible
      WTCollection xpendCurr = new WTHashSet(baselines);
      RefreshSpec rSpec = new RefreshSpec();
      try {
        rSpec.setDeleteAction(1);
      } catch (WTPropertyVetoException wtpve) {
        throw new WTException(wtpve);
      }
      xpendCurr.removeAll(CollectionsHelper.manager.refresh(baselines, rSpec));
      for (Iterator wtcols = retval.values().iterator(); wtcols.hasNext();) {
        WTCollection col = (WTCollection) wtcols.next();
        col.removeAll(xpendCurr);
      }
    }
    return retval;
  }

  /**
   * Provides a QueryResult of ManagedBaseline objects which contain the supplied Baselineable item.
   *
   * @param baselineable the item whose containment status is to be checked.
   * @return Manaeged Baselines for the Baselineable item
   * @see wt.vc.baseline.Baseline
   * @see wt.vc.baseline.BaselineService
   * @see wt.vc.baseline.BaselineSvr
   * @see wt.vc.baseline.BaselineService#addToBaseline(wt.fc.collections.WTCollection,wt.vc.baseline.Baseline)
   * @see wt.vc.baseline.BaselineService#addToBaseline(wt.vc.baseline.Baselineable,wt.vc.baseline.Baseline)
   */
  public QueryResult getManagedBaselines(Baselineable baselineable) throws WTException {
    QuerySpec spec = new QuerySpec();
    // Only the baseline column is selected; the member link serves only for the join.
    int b = spec.appendClassList(ManagedBaseline.class, true);
    int bm = spec.addClassList(BaselineMember.class, false);
    spec.appendJoin(bm, "theBaselineable", baselineable);
    spec.appendJoin(bm, "theBaseline", b);
    QueryResult qr = PersistenceHelper.manager.find(spec);
    ObjectVector vec = new ObjectVector();
    while (qr.hasMoreElements()) {
      ManagedBaseline mb = (ManagedBaseline) ((Object[]) qr.nextElement())[0];
      vec.addElement(mb);
    }
    return new QueryResult(vec);
  }

  /**
   * Provides a QueryResult of BaselineMember objects which are contained by the Baseline.
   *
   * @param baseline the baseline whose members are to be listed.
   * @return BaselineMember objects contained by the baseline
   * @see wt.vc.baseline.Baseline
   * @see wt.vc.baseline.BaselineService
   * @see wt.vc.baseline.BaselineSvr
   * @see wt.vc.baseline.BaselineService#addToBaseline(wt.fc.collections.WTCollection,wt.vc.baseline.Baseline)
   * @see wt.vc.baseline.BaselineService#addToBaseline(wt.vc.baseline.Baselineable,wt.vc.baseline.Baseline)
   */
  public QueryResult getBaselineItems(Baseline baseline) throws WTException {
    return PersistenceHelper.manager.navigate(baseline, "theBaselineable", BaselineMember.class, true);
  }

  /**
   * Provides a boolean indicating whether or not the Baselineable item is a Baseline member.
   *
   * @param baselineable the item whose containment status is to be checked.
   * @param baseline     the Baseline whose membership is to be checked.
   * @return a boolean indication of whether the item is a baseline member.
   * @see wt.vc.baseline.Baseline
   * @see wt.vc.baseline.BaselineService
   * @see wt.vc.baseline.BaselineSvr
   * @see wt.vc.baseline.BaselineService#addToBaseline(wt.fc.collections.WTCollection,wt.vc.baseline.Baseline)
   * @see wt.vc.baseline.BaselineService#addToBaseline(wt.vc.baseline.Baselineable,wt.vc.baseline.Baseline)
   */
  public boolean isInBaseline(Baselineable baselineable, Baseline baseline) throws WTException {
    return find(baselineable, baseline) != null;
  }

  /**
   * Provides a boolean indicating whether or not an Iteration of the Baselineable item is a Baseline member.
   *
   * @param baselineable the item whose containment status is to be checked.
   * @param baseline     the Baseline whose membership is to be checked.
   * @return a boolean indication of whether an Iteration of the item is a baseline member.
   * @see wt.vc.baseline.Baseline
   * @see wt.vc.baseline.BaselineService
   * @see wt.vc.baseline.BaselineSvr
   * @see wt.vc.baseline.BaselineService#addToBaseline(wt.fc.collections.WTCollection,wt.vc.baseline.Baseline)
   * @see wt.vc.baseline.BaselineService#addToBaseline(wt.vc.baseline.Baselineable,wt.vc.baseline.Baseline)
   */
  public boolean isAnyIterationInBaseline(Baselineable baselineable, Baseline baseline) throws WTException {
    return findAnyIteration(baselineable, baseline) != null;
  }

  /**
   * Adds a <code>Baselineable</code> object to a baseline by creating a
   * corresponding <code>BaselineMember</code> object; if the
   * <code>Baselineable</code> object is already a member of the baseline, this
   * method completes gracefully.  If, however, another version of the
   * <code>Baselineable</code> object is a member of the baseline, this method
   * <em>replaces</em> the old version of the <code>Baselineable</code> object with
   * the new version.
   *
   * @param baselineable the item added to the baseline.
   * @param baseline     the Baseline to which the item is added.
   * @return a Baseline iteration
   * @see wt.vc.baseline.Baseline
   * @see wt.vc.baseline.BaselineService
   * @see wt.vc.baseline.BaselineSvr
   * @see wt.vc.baseline.BaselineService#getManagedBaselines(wt.vc.baseline.Baselineable)
   * @see wt.vc.baseline.BaselineService#addToBaseline(wt.fc.collections.WTCollection,wt.vc.baseline.Baseline)
   */
  public Baseline addToBaseline(Baselineable baselineable, Baseline baseline) throws WTException {
    // Runs inside a locking transaction. The baseline's modification stamp changes only if
    // membership actually changed.
    return new BaselineableOperation(baselineable, baseline, ADD).executeLockingTransaction();
  }

  /**
   * Adds Baselineable objects from a Vector object to a baseline by creating
   * corresponding BaselineMember objects; if one is already a member of the
   * baseline, the method ignores that Baselineable object, but tries to add the
   * next Baselineable in the Vector object.
   *
   * @param baselineables the items added to the baseline.
   * @param baseline      the Baseline to which they're added.
   * @return a Baseline iteration
   */
  public Baseline addToBaseline(Vector baselineables, Baseline baseline) throws WTException {
    // An empty Vector returns the baseline unchanged, without a transaction or a stamp update.
    if (baselineables.size() > 0) {
      WTHashSet baselineableSet = new WTHashSet(WTHashSet.getInitialCapacity(baselineables.size()));
      baselineableSet.addAll(baselineables);
      return addToBaseline(baselineableSet, baseline);
    } else {
      return baseline;
    }
  }

  /**
   * Adds objects in a <code>WTCollection</code> to a baseline by creating
   * corresponding <code>BaselineMember</code> objects and passing them to
   * <code>addMembers</code>.  Collections keyed by object are refreshed first.
   *
   * @param baselineables a WTCollection of items added to the baseline.
   * @param baseline      the Baseline to which the items are added.
   * @return a Baseline iteration
   * @see wt.vc.baseline.Baseline
   * @see wt.vc.baseline.BaselineService
   * @see wt.vc.baseline.BaselineSvr
   * @see wt.vc.baseline.BaselineService#getManagedBaselines(wt.vc.baseline.Baselineable)
   * @see wt.vc.baseline.BaselineService#addMembers(wt.fc.collections.WTCollection)
   */
  public Baseline addToBaseline(WTCollection baselineables, Baseline baseline) throws WTException {
    // Key mask bit 2 is tested here; in that case the collection is refreshed first so that
    // persistableIterator returns full objects.
    if ((baselineables.getKeyMask() & 2) > 0) {
      baselineables = new WTArrayList(CollectionsHelper.manager.refresh(baselineables));
    }
    WTArrayList baselineMembers = new WTArrayList(baselineables.size());
    for (Iterator baselineableIt = baselineables.persistableIterator(); baselineableIt.hasNext();) {
      Baselineable baselineable = (Baselineable) baselineableIt.next();
      BaselineMember member = BaselineMember.newBaselineMember(baseline, baselineable);
      baselineMembers.addElement(member);
    }
    // This passes through addMembers, so the same rules apply: one baseline per call and no
    // duplicate masters.
    return addMembers(baselineMembers);
  }

  /**
   * Removes a <code>Baselineable</code> object to a baseline by deleting a
   * corresponding <code>BaselineMember</code> object; if the
   * <code>Baselineable</code> object is not a member of the baseline, this
   * method completes gracefully.
   *
   * @param baselineable the item removed from the baseline.
   * @param baseline     the Baseline from which the item is removed.
   * @return a Baseline iteration
   * @see wt.vc.baseline.Baseline
   * @see wt.vc.baseline.BaselineService
   * @see wt.vc.baseline.BaselineSvr
   * @see wt.vc.baseline.BaselineService#addToBaseline(wt.vc.baseline.Baselineable,wt.vc.baseline.Baseline)
   */
  public Baseline removeFromBaseline(Baselineable baselineable, Baseline baseline) throws WTException {
    return new BaselineableOperation(baselineable, baseline, REMOVE).executeLockingTransaction();
  }

  /**
   * Removes <code>Baselineable</code> objects from a baseline by deleting their
   * corresponding <code>BaselineMember</code> objects; if something is not a
   * member of the baseline, this method attempts to removes the next
   * <code>Baselineable</code> object.
   *
   * @param baselineables a collection of items removed from the baseline.
   * @param baseline      the Baseline from which the items are removed.
   * @return a Baseline iteration
   * @see wt.vc.baseline.Baseline
   * @see wt.vc.baseline.BaselineService
   * @see wt.vc.baseline.BaselineSvr
   */
  public Baseline removeFromBaseline(Vector baselineables, Baseline baseline) throws WTException {
    if (baselineables.size() > 0) {
      WTHashSet baselineableSet = new WTHashSet(WTHashSet.getInitialCapacity(baselineables.size()));
      baselineableSet.addAll(baselineables);
      return removeFromBaseline(baselineableSet, baseline);
    } else {
      return baseline;
    }
  }

  /**
   * Adds to the baseline all objects encountered while the navigator traverses the object passed to the method.
   *
   * @param root     the object at the root of the traversal.
   * @param baseline the baseline being populated.
   * @param navigator the navigator used to populate the baseline.
   * @return a Baseline iteration
   */
  public Baseline populateBaseline(Persistable root, Baseline baseline, Navigator navigator) throws WTException {
    return new PopulateOperation(root, baseline, navigator).executeLockingTransaction();
  }

  /**
   * Adds to the baseline all objects encountered during traversal of the object passed to the method, using the <code>config spec</code> to determine which
   * version of an object is referenced (where the rules for determining this are defined by the implementor of the <code>config spec</code>.
   *
   * @param root     the object at the root of the traversal.
   * @param baseline the baseline being populated.
   * @param spec     the config spec used to populate the baseline.
   * @return a Baseline iteration
   * @see wt.vc.config.ConfigSpec
   * @see wt.vc.baseline.Baseline
   * @see wt.epm.EPMDocument
   */
  public Baseline populateBaseline(Persistable root, Baseline baseline, ConfigSpec spec) throws WTException {
    try {
      if (root instanceof EPMDocument) {
        // The navigator is chosen by root type. Anything that is not an EPM document or an MPMLink
        // instance uses the part navigator. The second argument, 1, is passed the same way to
        // every factory.
        return populateBaseline(root, baseline, ProductStructureNavigatorFactory.newEPMDocNavigator(spec, 1));
      } else if (root instanceof WTPart) {
        return populateBaseline(root, baseline, ProductStructureNavigatorFactory.newPartNavigator(spec, 1));
      } else if (MPMLinkFacade.isMPMLinkInstance(root)) {
        return populateBaseline(root, baseline, ProductStructureNavigatorFactory.newNavigator(spec, 1));
      } else {
        return populateBaseline(root, baseline, ProductStructureNavigatorFactory.newPartNavigator(spec, 1));
      }
    } catch (WTPropertyVetoException wtpve) {
      throw new WTException(wtpve);
    }
  }

  /**
   * Adds to the baseline all objects encountered during traversal of the object passed to the method, using a list of <code>config specs</code> to
   * determine which version of an object is referenced (where the rules for determining this are defined by the implementor of the
   * <code>config spec</code>.
   *
   * @param root     the object at the root of the traversal.
   * @param baseline the baseline being populated.
   * @param specs    the config specs used to populate the baseline.
   * @return a Baseline iteration
   * @see wt.vc.config.ConfigSpec
   * @see wt.vc.baseline.Baseline
   * @see wt.epm.EPMDocument
   */
  public Baseline populateBaseline(Persistable root, Baseline baseline, List<ConfigSpec> specs) throws WTException {
    try {
      return populateBaseline(root, baseline, ProductStructureNavigatorFactory.newNavigator(specs, 1));
    } catch (WTPropertyVetoException wtpve) {
      throw new WTException(wtpve);
    }
  }

  /**
   * Removes a <code>Baselineable</code> objects from a baseline by deleting their corresponding <code>BaselineMember</code> objects; any members of the
   * <code>WTCollection</code> collection which are not already in the baseline are ignored.
   *
   * @param baselineables a collection of items removed from the baseline.
   * @param baseline      the Baseline from which the items are removed.
   * @return a Baseline iteration
   * @see wt.vc.baseline.Baseline
   * @see wt.vc.baseline.BaselineService
   * @see wt.vc.baseline.BaselineSvr
   */
  public Baseline removeFromBaseline(WTCollection baselineables, Baseline baseline) throws WTException {
    return new WTCollectionOperation(baselineables, baseline, REMOVE).executeLockingTransaction();
  }

  /**
   * Removes the given <code>BaselineMember</code> objects from a baseline.
   *
   * @param baseline  the Baseline from which the items are removed.
   * @param baseMember a collection of objects removed from the baseline.
   * @return a Baseline iteration
   */
  public Baseline removeFromBaseline(Baseline baseline, WTCollection baseMember) throws WTException {
    return new WTCollectionOperation(baseline, baseMember, REMOVE).executeLockingTransaction();
  }

  /**
   * provides a QueryResult of the Managed baselines whose top object is the supplied Baselineable.
   *
   * @param baselineable the item whose topline status is to be checked.
   * @return the Baselines that the Baselineable is the top object of.
   * @see wt.vc.baseline.Baseline
   * @see wt.vc.baseline.ManagedBaseline
   * @see wt.vc.baseline.BaselineService
   * @see wt.vc.baseline.BaselineSvr
   * @see wt.vc.baseline.BaselineService#getBaselinesTop(wt.fc.collections.WTCollection)
   */
  public QueryResult getBaselinesTop(Baselineable baselineable) throws WTException {
    ObjectVector objectVector = new ObjectVector();
    WTArrayList baselineables = new WTArrayList(Arrays.asList(new Baselineable[] {baselineable}));
    WTKeyedMap map = getBaselinesTop(baselineables);
    WTCollection baselines = (WTCollection) map.get(baselineable);
    if (baselines != null) {
      for (Iterator objs = baselines.persistableCollection().iterator(); objs.hasNext();) {
        objectVector.addElement(objs.next());
      }
    }
    return new QueryResult(objectVector);
  }

  /**
   * Provides a WTKeyedMap object which contains keys corresponding to Baselineable objects which are topline elements for the supplied Managed baselines.
   *
   * @param baselineables the items whose topline status is to be checked.
   * @return a map of the top object references to their Managed Baselines.
   * @see wt.vc.baseline.Baseline
   * @see wt.vc.baseline.ManagedBaseline
   * @see wt.vc.baseline.BaselineService
   * @see wt.vc.baseline.BaselineSvr
   * @see wt.vc.baseline.BaselineService#getBaselinesTop(wt.vc.baseline.Baselineable)
   */
  public WTKeyedMap getBaselinesTop(WTCollection baselineables) throws WTException {
    WTKeyedMap retval = new WTKeyedHashMap();
    QuerySpec spec = new QuerySpec(ManagedBaseline.class);
    // The top-object references are matched by id only. Each result is then re-pointed at the
    // caller's own reference object, so the map keys are the instances the caller passed in.
    spec.appendWhere(new SearchCondition(ManagedBaseline.class, "topObjectReference.key.id", baselineables.toArray(new long[baselineables.size()])));
    QueryResult qr = PersistenceHelper.manager.find((StatementSpec) spec);
    while (qr.hasMoreElements()) {
      ManagedBaseline managedBaseline = (ManagedBaseline) qr.nextElement();
      ObjectReference topledRef = (ObjectReference) ((AbstractWTCollection) baselineables).getReference(managedBaseline.getTopObjectReference());
      try {
        managedBaseline.setTopObjectReference(topledRef);
      } catch (WTPropertyVetoException wtpve) {
        throw new WTException(wtpve);
      }
      if (!retval.containsKey(topledRef)) {
        retval.put(topledRef, new WTArrayList());
      }
      ((WTList) retval.get(topledRef)).add(managedBaseline);
    }
    return retval;
  }

  /**
   * Provides a WTKeyedMap populated with Managed Baselines keyed by the Baselineable.
   *
   * @param baselineable the item whose topline status is to be checked.
   * @return the Managed Baselines for the topline to master mapping.
   * @see wt.vc.baseline.Baseline
   * @see wt.vc.baseline.ManagedBaseline
   * @see wt.vc.baseline.BaselineService
   * @see wt.vc.baseline.BaselineService#getBaselinesForBranchTop(wt.vc.baseline.Baselineable, wt.query.WhereExpression[])
   */
  public WTKeyedMap getBaselinesForBranchTop(Baselineable baselineable) throws WTException {
    return getBaselinesForBranchTop(baselineable, null);
  }

  /**
   * Provides a WTKeyedMap populated with Managed Baselines keyed by the Baselineable. Only those Managed Baselines whose attributes match those <code>where
   * expressions</code>> will match the conditions.
   *
   * @param baselineable the item whose topline status is to be checked.
   * @param searchConditions the Where expressions to use in qualifying the search.
   * @return the Managed Baselines for the topline to master mapping.
   * @see wt.vc.baseline.Baseline
   * @see wt.vc.baseline.ManagedBaseline
   * @see wt.vc.baseline.BaselineService
   * @see wt.vc.baseline.BaselineService#getBaselinesForBranchTop(wt.vc.baseline.Baselineable)
   */
  public WTKeyedMap getBaselinesForBranchTop(Baselineable baselineable, WhereExpression[] searchConditions) throws WTException {
    SearchCondition condition = new SearchCondition(baselineable.getClass(), "iterationInfo.branchId", "=", baselineable.getBranchIdentifier());
    if (searchConditions != null) {
      List list = new ArrayList(Arrays.asList(searchConditions));
      list.add(condition);
      searchConditions = (WhereExpression[]) list.toArray(new WhereExpression[searchConditions.length + 1]);
      return getBaselinesForTop(baselineable.getClass(), searchConditions);
    } else {
      return getBaselinesForTop(baselineable.getClass(), condition);
    }
  }

  /**
   * Provides a WTKeyedMap populated with Managed Baselines keyed by the Baselineable.
   *
   * @param baselineable the item whose topline status is to be checked.
   * @return the Managed Baselines for the topline to master mapping.
   * @see wt.vc.baseline.Baseline
   * @see wt.vc.baseline.ManagedBaseline
   * @see wt.vc.baseline.BaselineService
   * @see wt.vc.baseline.BaselineService#getBaselinesForMasterTop(wt.vc.baseline.Baselineable, wt.query.WhereExpression[])
   */
  public WTKeyedMap getBaselinesForMasterTop(Baselineable baselineable) throws WTException {
    return getBaselinesForMasterTop(baselineable, null);
  }

  /**
   * Provides a WTKeyedMap populated with Managed Baselines keyed by the Baselineable. Only those Managed Baselines whose attributes match those <code>where
   * expressions</code>>> will match the conditions.
   *
   * @param baselineable the item whose topline status is to be checked.
   * @param searchConditions the Where expressions to use in qualifying the search.
   * @return the Managed Baselines for the topline to master mapping.
   * @see wt.vc.baseline.Baseline
   * @see wt.vc.baseline.ManagedBaseline
   * @see wt.vc.baseline.BaselineService
   * @see wt.vc.baseline.BaselineService#getBaselinesForMasterTop(wt.vc.baseline.Baselineable)
   */
  public WTKeyedMap getBaselinesForMasterTop(Baselineable baselineable, WhereExpression[] searchConditions) throws WTException {
    SearchCondition condition = new SearchCondition(baselineable.getClass(), "masterReference.key.id", "=", PersistenceHelper.getObjectIdentifier(baselineable.getMaster()).getId());
    if (searchConditions != null) {
      List list = new ArrayList(Arrays.asList(searchConditions));
      list.add(condition);
      searchConditions = (WhereExpression[]) list.toArray(new WhereExpression[searchConditions.length + 1]);
      return getBaselinesForTop(baselineable.getClass(), searchConditions);
    } else {
      return getBaselinesForTop(baselineable.getClass(), condition);
    }
  }

  /**
   * Adds one or more <code>BaselineMember</code> objects to a baseline by storing the objects in the database; if the <code>BaselineMember</code> object is
   * already a member of the baseline, this method completes gracefully.
   *
   * @param baselineMembers a collection of objects added to a baseline.
   * @return a Baseline iteration to which said <code>BaselineMember</code> objects were added.
   * @see wt.vc.baseline.Baseline
   * @see wt.vc.baseline.BaselineService
   * @see wt.vc.baseline.BaselineSvr
   * @see wt.vc.baseline.BaselineService#getBaselines(wt.vc.baseline.Baselineable)
   * @see wt.vc.baseline.BaselineService#addToBaseline(wt.vc.baseline.Baselineable,wt.vc.baseline.Baseline)
   * @see wt.vc.baseline.BaselineService#addToBaseline(wt.fc.collections.WTCollection,wt.vc.baseline.Baseline)
   * @see wt.vc.baseline.BaselineService#removeFromBaseline(wt.fc.collections.WTCollection,wt.vc.baseline.Baseline)
   */
  public Baseline addMembers(WTCollection baselineMembers) throws WTException {
    // The baseline is taken from the first member. An empty collection makes next() throw
    // NoSuchElementException. add() rejects members that point at any other baseline.
    return new WTCollectionOperation(
        baselineMembers,
        ((BaselineMember) baselineMembers.persistableIterator().next()).getBaseline(),
        ADD).executeLockingTransaction();
  }

  // NOTE: The add and remove methods don't update the modification timestamp;
  // the calling operations do that.
  protected boolean add(Baselineable baselineable, Baseline baseline) throws WTException {
    // Single-object path. No member for the master means an add. A member holding another
    // iteration means a replace. A member already holding this iteration changes nothing, fires no
    // events and returns false.
    boolean addFlag = false;
    boolean replaceFlag = false;
    Baselineable replacedBaselineable = null;
    BaselineMember baselineMember = findAnyIteration(baselineable, baseline);
    if (baselineMember == null) {
      addFlag = true;
    } else {
      replacedBaselineable = baselineMember.getBaselineable();
      if (!PersistenceHelper.isEquivalent(replacedBaselineable, baselineable)) {
        replaceFlag = true;
      }
    }
    if (addFlag || replaceFlag) {
      if (addFlag) {
        dispatchVetoableEvent("PRE_ADD_BASELINE", baselineable, baseline);
      } else {
        dispatchVetoableEvent("PRE_REPLACE_BASELINE", baselineable, baseline, replacedBaselineable);
      }
      // The interrupt check happens after the PRE event and before any write. A cancelled request
      // therefore stops with nothing stored, and Thread.interrupted() clears the interrupt flag.
      if (Thread.interrupted()) {
        throw new WTException(new InterruptedException());
      }
      // Feedback parameters hold display identity and iteration. For an add, the new object takes
      // slots 0 and 1. For a replace, the old object takes slots 0 and 1 and the new one takes
      // slots 2 and 3.
      Object[] parameters = new Object[addFlag ? 2 : 4];
      fillIdentityParms(baselineable, parameters, addFlag ? 0 : 2);
      if (replaceFlag) {
        fillIdentityParms(replacedBaselineable, parameters, 0);
      }
      MethodContext.getContext().sendFeedback(new StatusFeedback(RESOURCE, addFlag ? "4" : "5", parameters));
      if (addFlag) {
        PersistenceHelper.manager.store(BaselineMember.newBaselineMember(baseline, baselineable));
      } else {
        try {
          baselineMember.setBaselineable(baselineable);
          PersistenceHelper.manager.modify(baselineMember);
        } catch (WTPropertyVetoException wtpve) {
          throw new WTException(wtpve);
        }
      }
      if (addFlag) {
        dispatchVetoableEvent("POST_ADD_BASELINE", baselineable, baseline);
      } else {
        dispatchVetoableEvent("POST_REPLACE_BASELINE", baselineable, baseline, replacedBaselineable);
      }
    }
    return (addFlag) || (replaceFlag);
  }

  /**
   * Bulk add of BaselineMember objects. All members must share this baseline, and each role-B
   * object and each master may appear only once; otherwise a WTException is thrown before anything
   * is written. The members are then split three ways. Real additions are masters with no current
   * member. Real replacements are members whose current iteration differs. Refresh-only members
   * already hold the same object and are neither written nor reported in events. The return value
   * is true only if something was added or replaced.
   */
  protected boolean add(WTCollection baselineables, Baseline baseline) throws WTException {
    BaselineDelegate delegate = getBaselineDelegate(baseline);
    final int COLLECTION_SIZE = baselineables.size();
    // roleBRefs will help us ensure we're not getting duplicates
    WTValuedHashMap roleBKeyedByObjectReference = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(COLLECTION_SIZE));
    WTHashSet roleBRefs = new WTHashSet(WTHashSet.getInitialCapacity(COLLECTION_SIZE));
    Iterator baselineMembers = baselineables.persistableIterator();
    while (baselineMembers.hasNext()) {
      BaselineMember member = (BaselineMember) baselineMembers.next();
      ObjectReference roleBRef = (ObjectReference) member.getRoleBObjectRef();
      if (!PersistenceHelper.isEquivalent(baseline, member.getBaseline())) {
        throw new WTException("I don't support calling addMembers with multiple baselines.  Change your code.");
      }
      if (!roleBRefs.add(roleBRef)) {
        throw new WTException("Dude, you got obvious duplicates in your set!");
      }
      roleBKeyedByObjectReference.put(roleBRef, member);
    }
    // roleA maps each master to the Baselineable being added for it;
    // a master may only appear once.  The delegate then maps the existing
    // baseline members for those masters to the Baselineables replacing them.
    WTValuedHashMap roleA = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(COLLECTION_SIZE));
    Iterator baselineables1 = roleBRefs.persistableIterator();
    while (baselineables1.hasNext()) {
      Baselineable baselineable = (Baselineable) baselineables1.next();
      ObjectReference master = baselineable.getMasterReference();
      if (roleA.containsKey(master)) {
        throw new WTException("Master exists more than once: " + IdentityFactory.getDisplayIdentifier(master.getObject()));
      }
      roleA.put(master, baselineable);
    }
    // The delegate's keys are the existing members and its values are the references being added.
    // An entry exists only where the master is already in the baseline.
    WTValuedMap replacements = delegate.getBaselineMembersToReplacingBaselineablesMap(roleA, baseline);
    RefreshSpec spec = new RefreshSpec();
    try {
      spec.setDisableAccess(true);
      // Access checks are off for this refresh. Link action 512 is passed through as the
      // delegate's refresh expects.
      spec.setLinkAction(512);
    } catch (WTPropertyVetoException wtpve) {
      throw new WTException(wtpve);
    }
    // refresh because we must know the list of keys in the key map
    CollectionsHelper.manager.refresh(replacements.wtKeySet(), spec);
    // Now, we need to partition up the replacements map into two parts:
    // A part with "real replacements" (i.e., where the referenced role B
    // object for the given key will actually change), and
    // a part with refresh-only (i.e., where the key's referenced
    // role B is already going to be the same).
    WTValuedMap realReplacements = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(replacements.size()));
    WTArrayList refreshOnly = new WTArrayList(replacements.size());
    for (Iterator entries = replacements.entrySet().iterator(); entries.hasNext();) {
      WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) entries.next();
      BaselineMember key = (BaselineMember) entry.getKeyAsPersistable();
      ObjectReference value = (ObjectReference) entry.getValueAsReference();
      ObjectReference baselineable = (ObjectReference) roleBKeyedByObjectReference.get(value);
      // Equal role-B references mean the member already holds the same object, so there is nothing
      // to write.
      if (key.getRoleBObjectRef().equals(value)) {
        refreshOnly.add(baselineable);
      } else {
        realReplacements.put(baselineable, key);
      }
    }
    // Whatever is left after removing both replacement groups is a master that is new to the
    // baseline.
    WTHashSet realAdditions = new WTHashSet(baselineables);
    realAdditions.removeAll(realReplacements.wtKeySet());
    realAdditions.removeAll(refreshOnly);
    if (realAdditions.size() > 0) {
      WTCollection roleBReferences = new WTArrayList(realAdditions.size());
      for (Iterator additions = realAdditions.persistableIterator(); additions.hasNext();) {
        roleBReferences.add(((BaselineMember) additions.next()).getRoleBObjectRef());
      }
      WTCollection unmodifiableRoleBReferences = CollectionsHelper.unmodifiableWTCollection(roleBReferences);
      dispatchVetoableMultiObjectEvent(new BaselineServiceEvent("PRE_ADD_BASELINE", unmodifiableRoleBReferences, baseline));
      delegate.add(realAdditions, baseline);
      dispatchVetoableMultiObjectEvent(new BaselineServiceEvent("POST_ADD_BASELINE", unmodifiableRoleBReferences, baseline));
    }
    if (realReplacements.size() > 0) {
      WTValuedMap roleBReferences = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(realReplacements.size()));
      for (Iterator replacements1 = realReplacements.entrySet().iterator(); replacements1.hasNext();) {
        WTValuedMap.WTValuedEntry replacement = (WTValuedMap.WTValuedEntry) replacements1.next();
        // The event map goes from the new object's reference to the reference it replaces, so
        // listeners see both sides of each swap.
        roleBReferences.put(
            ((BaselineMember) replacement.getKeyAsPersistable()).getRoleBObjectRef(),
            ((BaselineMember) replacement.getValueAsPersistable()).getRoleBObjectRef());
      }
      WTValuedMap unmodifiableRoleBReferences = CollectionsHelper.unmodifiableWTValuedMap(roleBReferences);
      dispatchVetoableMultiObjectEvent(new BaselineServiceEvent("PRE_REPLACE_BASELINE", unmodifiableRoleBReferences, baseline));
      delegate.replace(realReplacements, baseline);
      dispatchVetoableMultiObjectEvent(new BaselineServiceEvent("POST_REPLACE_BASELINE", unmodifiableRoleBReferences, baseline));
    }
    return (realAdditions.size() > 0) || (realReplacements.size() > 0);
  }

  /**
   * Removes only an exact-iteration match. If the baseline holds a different iteration of the same
   * master, nothing is removed and false is returned.
   */
  protected boolean remove(Baselineable baselineable, Baseline baseline) throws WTException {
    BaselineMember baselineMember = find(baselineable, baseline);
    boolean retval = baselineMember != null;
    if (retval) {
      dispatchVetoableEvent("PRE_REMOVE_BASELINE", baselineable, baseline);
      if (Thread.interrupted()) {
        throw new WTException(new InterruptedException());
      }
      Object[] parameters = new Object[2];
      fillIdentityParms(baselineable, parameters, 0);
      MethodContext.getContext().sendFeedback(new StatusFeedback(RESOURCE, "6", parameters));
      PersistenceHelper.manager.delete(baselineMember);
      dispatchVetoableEvent("POST_REMOVE_BASELINE", baselineable, baseline);
    }
    return retval;
  }

  protected boolean remove(WTCollection baselineables, Baseline baseline) throws WTException {
    BaselineDelegate delegate = getBaselineDelegate(baseline);
    // The input collection is reused when it is already a set. Connecting each event reference to
    // it lets listeners see the caller's own instances.
    WTSet roleBObjectReferences = (baselineables instanceof WTSet) ? (WTSet) baselineables : new WTHashSet(baselineables);
    WTCollection roleBBaselineables = delegate.getBaselineMembers(baselineables, baseline);
    if (roleBBaselineables.size() > 0) {
      WTCollection roleBRefs = new WTArrayList(roleBBaselineables.size());
      for (Iterator members = roleBBaselineables.persistableIterator(); members.hasNext();) {
        BaselineMember baselineMember = (BaselineMember) members.next();
        roleBRefs.connect(baselineMember.getRoleBObjectRef(), roleBObjectReferences);
      }
      WTCollection unmodifiableRoleBRefs = CollectionsHelper.unmodifiableWTCollection(roleBRefs);
      dispatchVetoableMultiObjectEvent(new BaselineServiceEvent("PRE_REMOVE_BASELINE", unmodifiableRoleBRefs, baseline));
      delegate.remove(roleBBaselineables, baseline);
      dispatchVetoableMultiObjectEvent(new BaselineServiceEvent("POST_REMOVE_BASELINE", unmodifiableRoleBRefs, baseline));
    }
    return roleBBaselineables.size() > 0;
  }

  protected boolean remove(Baseline baseline, WTCollection baselineMembers) throws WTException {
    BaselineDelegate delegate = getBaselineDelegate(baseline);
    if (baselineMembers.size() > 0) {
      WTCollection roleBRefs = new WTArrayList(baselineMembers.size());
      for (Iterator members = baselineMembers.persistableIterator(); members.hasNext();) {
        BaselineMember baselineMember = (BaselineMember) members.next();
        roleBRefs.add(baselineMember.getRoleBObjectRef());
      }
      WTCollection unmodifiableRoleBRefs = CollectionsHelper.unmodifiableWTCollection(roleBRefs);
      dispatchVetoableMultiObjectEvent(new BaselineServiceEvent("PRE_REMOVE_BASELINE", unmodifiableRoleBRefs, baseline));
      delegate.remove(baselineMembers, baseline);
      dispatchVetoableMultiObjectEvent(new BaselineServiceEvent("POST_REMOVE_BASELINE", unmodifiableRoleBRefs, baseline));
    }
    return baselineMembers.size() > 0;
  }

  /**
   * Locates any iteration of the baseline item within the supplied baseline, and returns the corresponding BaselineMember object for it.
   *
   * @param baselineable the item whose iterations are looked for
   * @param baseline     the Baseline from which the items are found
   * @return the BaselineMember holding an iteration of the baseline item, or null if none is found.
   */
  public BaselineMember findAnyIteration(Baselineable baselineable, Baseline baseline) throws WTException {
    // Keyed by master, so any iteration stored in the baseline matches. If the delegate returns
    // several members, the first is taken arbitrarily.
    WTValuedHashMap map = new WTValuedHashMap();
    map.put(baselineable.getMaster(), baselineable);
    WTValuedMap baselineMembersToBaselineables = getBaselineDelegate(baseline).getBaselineMembersToReplacingBaselineablesMap(map, baseline);
    return baselineMembersToBaselineables.isEmpty() ? null : (BaselineMember) baselineMembersToBaselineables.wtKeySet().persistableIterator().next();
  }

  /**
   * Maps the baseline members holding an iteration of each given Baselineable to that Baselineable.
   *
   * @param baselineables Baselineables to look for
   * @param baseline      the Baseline from which the items are found
   * @return the WTValuedMap of BaselineMembers to the Baselineable found to be an iteration of the argument within the baseline.
   */
  public WTValuedMap findAnyIterationMap(List<Baselineable> baselineables, Baseline baseline) throws WTException {
    WTValuedHashMap map = new WTValuedHashMap();
    for (Iterator baselineables1 = baselineables.iterator(); baselineables1.hasNext();) {
      Baselineable baselineable = (Baselineable) baselineables1.next();
      map.put(baselineable.getMaster(), baselineable);
    }
    return getBaselineDelegate(baseline).getBaselineMembersToReplacingBaselineablesMap(map, baseline);
  }

  /*
   * Class work methods
   */

  private BaselineMember find(Baselineable baselineable, Baseline baseline) throws WTException {
    QueryResult qr = PersistenceServerHelper.manager.query(BaselineMember.class, baselineable, "theBaselineable", baseline);
    return qr.hasMoreElements() ? (BaselineMember) qr.nextElement() : null;
  }

  // This version populates the passed in ArrayLists with
  // baseline member data (i.e., BaselineMemberInfo objects)
  private void findReplacements(Vector baselineables, Baseline baseline, ArrayList membersToAdd, ArrayList membersToReplace) throws WTException {
    // Iterated partial baselines are queried one object at a time through findAnyIteration. Other
    // baselines are grouped by class and then by master id, so each class needs one query. Later
    // entries with the same master in the same class replace earlier ones.
    if (baseline instanceof IteratedPartialBaseline) {
      Enumeration baseableEnumeration = baselineables.elements();
      while (baseableEnumeration.hasMoreElements()) {
        BaselineMemberInfo baselineMemberInfo = (BaselineMemberInfo) baseableEnumeration.nextElement();
        Baselineable baselineable = baselineMemberInfo.getBaselineable();
        BaselineMember bMember = findAnyIteration(baselineable, baseline);
        if (bMember == null) {
          membersToAdd.add(baselineMemberInfo);
        } else {
          Baselineable found = bMember.getBaselineable();
          if (!PersistenceHelper.isEquivalent(found, baselineable)) {
            Object[] retval = {baselineMemberInfo, found, bMember};
            membersToReplace.add(retval);
          }
        }
      }
    } else {
      HashMap masters = new HashMap();
      Enumeration baseableEnumeration = baselineables.elements();
      while (baseableEnumeration.hasMoreElements()) {
        BaselineMemberInfo baselineMemberInfo = (BaselineMemberInfo) baseableEnumeration.nextElement();
        Baselineable baselineable = baselineMemberInfo.getBaselineable();
        Class baseableClass = baselineable.getClass();
        HashMap baseablesInClass = (HashMap) masters.get(baseableClass);
        if (baseablesInClass == null) {
          baseablesInClass = new HashMap();
          masters.put(baseableClass, baseablesInClass);
        }
        baseablesInClass.put(baselineable.getMasterReference().getKey(), baselineMemberInfo);
      }
      // This loop iterates across classes
      for (Iterator classes = masters.keySet().iterator(); classes.hasNext();) {
        Class baseableClass = (Class) classes.next();
        HashMap baseablesInClass = (HashMap) masters.get(baseableClass);
        long[] ids = new long[baseablesInClass.size()];
        int j = 0;
        for (Iterator keys = baseablesInClass.keySet().iterator(); keys.hasNext();) {
          ids[j++] = ((ObjectIdentifier) keys.next()).getId();
        }
        QueryResult qr = findBaselineMembers(baseableClass, ids, baseline);
        while (qr.hasMoreElements()) {
          BaselineMember member = (BaselineMember) ((Persistable[]) qr.nextElement())[0];
          Baselineable baseMemb = member.getBaselineable();
          // From above, we know it's there...
          BaselineMemberInfo bMemberInfo = (BaselineMemberInfo) baseablesInClass.remove((ObjectIdentifier) baseMemb.getMasterReference().getKey());
          if (!PersistenceHelper.isEquivalent(baseMemb, bMemberInfo.getBaselineable())) {
            Object[] replacement = {bMemberInfo, baseMemb, member};
            membersToReplace.add(replacement);
          }
        }
        membersToAdd.addAll(baseablesInClass.values());
      }
    }
  }

  // Not supported for IteratedPartialBaseline objects.
  private QueryResult findBaselineMembers(Class baseableClass, long[] ids, Baseline baseline) throws WTException {
    // This query joins role B directly to the class table. IteratedPartialBaseline members are
    // stored elsewhere (see getBaselineMembers), so they are rejected here.
    if (baseline instanceof IteratedPartialBaseline) {
      throw new WTException("Internal Error: findBaselineMembers does not work with IteratedPartialBaseline.");
    }
    QuerySpec spec = new QuerySpec();
    int memberPos = spec.addClassList(BaselineMember.class, true);
    int baseablePos = spec.addClassList(baseableClass, false);
    ClassAttribute masterRef = new ClassAttribute(baseableClass, "masterReference.key.id");
    // A single id uses equality instead of an IN list. With an empty id array, ids[0] would throw,
    // but callers never pass an empty group.
    if (ids.length > 1) {
      spec.appendWhere(new SearchCondition(masterRef, "IN", new ArrayExpression(ids)), baseablePos);
    } else {
      spec.appendWhere(new SearchCondition(masterRef, "=", new ConstantExpression(new Long(ids[0]))), baseablePos);
    }
    spec.appendAnd();
    spec.appendWhere(new SearchCondition(BaselineMember.class, "roleBObjectRef.key.id", baseableClass, "thePersistInfo.theObjectIdentifier.id"), memberPos, baseablePos);
    spec.appendAnd();
    spec.appendWhere(new SearchCondition(BaselineMember.class, "roleAObjectRef.key.id", "=", baseline.getPersistInfo().getObjectIdentifier().getId()), memberPos);
    return PersistenceServerHelper.manager.query(spec);
  }

  private Baseline updateModificationTimestamp(Baseline baseline) throws WTException {
    return (Baseline) PersistenceHelper.manager.modify(baseline);
  }

  /**
   * Objects that are members of a strict baseline may not be modified; objects in personal
   * cabinets are exempt. The transaction-map flag named "SkipModifyBaselineablesValidation" turns
   * the check off when it holds Boolean.TRUE. A WTProductConfiguration baseline produces its own
   * message. A single object is reported with its identity, and several objects are reported as a
   * list.
   */
  private void validateModifyBaselineables(WTCollection baselineables) throws WTException {
	if(skipModifyBaselineablesValidation()){
		return;
	}
    WTArrayList members = new WTArrayList(baselineables.size(), baselineables.getKeyMask());
    for (Iterator asboutables = baselineables.persistableIterator(); asboutables.hasNext();) {
      Baselineable baselineable = (Baselineable) asboutables.next();
      if (baselineable instanceof Foldered && FolderHelper.inPersonalCabinet((Foldered) baselineable)) {
        // skip
      } else {
        members.connect(baselineable, baselineables);
      }
    }
    if (members.size() > 0) {
      QuerySpec baselineMemberQuery = new QuerySpec();
      int bPos = baselineMemberQuery.appendClassList(Baseline.class, false);
      int mPos = baselineMemberQuery.appendClassList(BaselineMember.class, false);
      try {
        ClassTableExpression ctx = (ClassTableExpression) baselineMemberQuery.getFromClause().getTableExpressionAt(bPos);
        // Non-strict baselines are excluded, so any row found here belongs to a strict baseline.
        ctx.setExcludedDescendants(NON_STRICT_CLASSES);
      } catch (WTPropertyVetoException wtpve) {
        throw new WTException(wtpve);
      }
      baselineMemberQuery.appendSelectAttribute("thePersistInfo.theObjectIdentifier.classname", bPos, false);
      baselineMemberQuery.appendSelectAttribute("roleBObjectRef.key.classname", mPos, false);
      baselineMemberQuery.appendSelectAttribute("roleBObjectRef.key.id", mPos, false);
      baselineMemberQuery.appendWhere(new SearchCondition(BaselineMember.class, "roleAObjectRef.key.id", Baseline.class, "thePersistInfo.theObjectIdentifier.id"), mPos, bPos);
      baselineMemberQuery.appendAnd();
      baselineMemberQuery.appendWhere(new SearchCondition(BaselineMember.class, "roleBObjectRef.key.id", members.toIdArray()), mPos);
      QueryResult qr = PersistenceServerHelper.manager.query(baselineMemberQuery);
      Set classNames = new HashSet(5);
      WTList strictMembers = new WTArrayList(qr.size());
      while (qr.hasMoreElements()) {
        Object[] results = (Object[]) qr.nextElement();
        classNames.add(results[0]);
        try {
          strictMembers.connect(ObjectIdentifier.newObjectIdentifier(Class.forName((String) results[1]), ((Number) results[2]).longValue()), baselineables);
        } catch (ClassNotFoundException cnfe) {
          throw new WTException(cnfe);
        }
      }
      if (classNames.size() > 0) {
        if (classNames.contains(WTProductConfiguration.class.getName())) {
          if (baselineables.size() == 1) {
            Baselineable baselineable = (Baselineable) baselineables.persistableIterator().next();
            Object[] parms = new Object[2];
            fillIdentityParms(baselineable, parms, 0);
            throw new WTException(RESOURCE, "8", parms);
          } else {
            throw new WTException(RESOURCE, "14", null, getIterationIdentityMessages(strictMembers));
          }
        } else {
          if (baselineables.size() == 1) {
            Baselineable baselineable = (Baselineable) baselineables.persistableIterator().next();
            Object[] parms = new Object[2];
            fillIdentityParms(baselineable, parms, 0);
            throw new WTException(RESOURCE, "3", parms);
          } else {
            throw new WTException(RESOURCE, "12", null, getIterationIdentityMessages(strictMembers));
          }
        }
      }
    }
  }

  private void postDeleteBaselineMembers(WTCollection baselineables) throws WTException {
    // Only one PostDeleteListener is registered per transaction; it is stored under
    // POST_DELETE_LISTENER_KEY in the global map. Later POST_DELETE events in the same transaction
    // feed their deleted baselineables into that same listener, so the cleanup queries run once at
    // the end of the transaction instead of once per delete.
    if (!Transaction.containsKeyInContext(POST_DELETE_LISTENER_KEY, true, false)) {
      PostDeleteListener listener = new PostDeleteListener();
      Transaction.addTransactionListener(listener);
      Transaction.getGlobalMap().put(POST_DELETE_LISTENER_KEY, listener);
    }
    ((PostDeleteListener) Transaction.getInContext(POST_DELETE_LISTENER_KEY, true, false)).addBaselineables(baselineables);
  }

  class BaselineableOperation extends BaselineOperation {
    private Baselineable baselineable;
    private int mode;

    BaselineableOperation(Baselineable baselineable, Baseline baseline, int mode) {
      super(baseline);
      this.baselineable = baselineable;
      this.mode = mode;
    }

    @Override
    public Baseline execute() throws WTException {
      boolean stamp = false;
      // ADD means add; every other mode value means remove.
      stamp = (mode == StandardBaselineService.ADD) ? add(baselineable, baseline) : remove(baselineable, baseline);
      if (stamp) {
        baseline = updateModificationTimestamp(baseline);
      }
      return baseline;
    }
  }

  class WTCollectionOperation extends BaselineOperation {

    private WTCollection baselineables;
    private WTCollection baselineMembers;
    private int mode;

    WTCollectionOperation(WTCollection baselineables, Baseline baseline, int mode) throws WTException {
      super(baseline);
      this.baselineables = baselineables;
      this.mode = mode;
    }

    WTCollectionOperation(Baseline baseline, WTCollection baselineMembers, int mode) throws WTException {
      super(baseline);
      this.baselineMembers = baselineMembers;
      this.mode = mode;
    }

    @Override
    public Baseline execute() throws WTException {
      boolean stamp = false;
      // prepareForModification runs before the membership changes, so the baseline's
      // PREPARE_FOR_MODIFICATION listeners see it first.
      baseline = (Baseline) PersistenceHelper.manager.prepareForModification(baseline);
      if (mode == StandardBaselineService.ADD) {
        if (baselineables != null) {
          stamp |= add(baselineables, baseline);
        }
      } else {
        // Only one remove form runs, because each constructor sets only one of the two
        // collections.
        stamp |=
          (baselineMembers != null && remove(baseline, baselineMembers))
          || (baselineables != null && remove(baselineables, baseline));
      }
      // The modification timestamp is kept when the baseline is listed
      // in the transaction's "preserveBaselineModifyStamp" set

      Set set = (Set) Transaction.getInContext("preserveBaselineModifyStamp", false, false);
      boolean preserveLastModifiedStamp = set != null && set.contains(baseline);
      if (stamp && !preserveLastModifiedStamp) {
        baseline = updateModificationTimestamp(baseline);
      }
      return baseline;
    }
  }

  private void dispatchVetoableMultiObjectEvent(BaselineServiceEvent bse) throws WTException {
    getManagerService().dispatchVetoableMultiObjectEvent(bse, bse.getEventKey());
  }

  class PopulateOperation extends BaselineOperation {

    private Persistable root;
    private Navigator navigator;

    PopulateOperation(Persistable root, Baseline baseline, Navigator navigator) {
      super(baseline);
      this.root = root;
      this.navigator = navigator;
    }

    @Override
    public Baseline execute() throws WTException {
      try {
        baseline = (Baseline) PersistenceHelper.manager.prepareForModification(baseline);
        BaselineVisitor visitor = new BaselineVisitor(baseline, StandardBaselineService.this);
        navigator.setVisitor(visitor);
        navigator.traverse(root);
        // The top object is set only when the baseline has none yet, so populating it again never
        // moves an existing top.
        if (root instanceof Baselineable && baseline instanceof ManagedBaseline && ((((ManagedBaseline) baseline).getTopObjectReference() == null) || (((ManagedBaseline) baseline).getTopObjectReference().getKey() == null))) {
          ((ManagedBaseline) baseline).setTopObject((Baselineable) root);
        }
        baseline = StandardBaselineService.this.updateModificationTimestamp(baseline);
      } catch (WTPropertyVetoException wtpve) {
        throw new WTException(wtpve);
      }
      return baseline;
    }

  }

  private BaselineDelegate getBaselineDelegate(Baseline baseline) {
    return (BaselineDelegate) DefaultServices.getService(baseline, BaselineDelegate.class, null);
  }

  /**
   * Finds the latest baselines of the given class that contain objects of the given class matching the expressions.
   */
  WTKeyedMap getBaselinesFor(Class baseableClass, Class baselineClass, WhereExpression... whereExpressions) throws WTException {
    WTKeyedMap baselinesForBaseable = new WTKeyedHashMap();
    QuerySpec spec = new QuerySpec();
    int baselinePosition = spec.appendClassList(baselineClass, true);
    int baseablePosition = spec.appendClassList(baseableClass, true);
    int memberPosition = spec.appendClassList(BaselineMember.class, false);
    for (int i = 0; i < whereExpressions.length; i++) {
      // Each expression is placed on the baseline table unless its first attribute's class is
      // exactly baseableClass. An AND is appended after every expression, which is why the join
      // conditions must follow.
      spec.appendWhere(whereExpressions[i], ((ClassAttribute) whereExpressions[i].getClassAttributes().get(0)).getTargetClass().equals(baseableClass) ? baseablePosition : baselinePosition);
      spec.appendAnd();
    }
    spec.appendWhere(new SearchCondition(baselineClass, "thePersistInfo.theObjectIdentifier.id", BaselineMember.class, "roleAObjectRef.key.id"), baselinePosition, memberPosition);
    spec.appendAnd();
    spec.appendWhere(new SearchCondition(BaselineMember.class, "roleBObjectRef.key.id", baseableClass, "thePersistInfo.theObjectIdentifier.id"), memberPosition, baseablePosition);
    if (Iterated.class.isAssignableFrom(baselineClass)) {
      spec.appendAnd();
      spec.appendWhere(VersionControlHelper.getSearchCondition(baselineClass, true), new int[] {baselinePosition});
    }
    QueryResult qr = PersistenceHelper.manager.find(spec);
    while (qr.hasMoreElements()) {
      Object[] result = (Object[]) qr.nextElement();
      Baseline baseline = (Baseline) result[0];
      // Rows for iterated baselines that are not the latest iteration are skipped. The query
      // already filters on latest iteration, so this is a second check on the loaded object.
      if (baseline instanceof Iterated && !VersionControlHelper.isLatestIteration((Iterated) baseline)) {
        continue;
      }
      Baselineable baseable = (Baselineable) result[1];
      if (!baselinesForBaseable.containsKey(baseable)) {
        baselinesForBaseable.put(baseable, new WTArrayList());
      }
      ((WTList) baselinesForBaseable.get(baseable)).add(baseline);
    }
    return baselinesForBaseable;
  }

  WTKeyedMap getBaselinesForTop(Class baseableClass, WhereExpression... whereExpressions) throws WTException {
    WTKeyedMap baselinesForBaseable = new WTKeyedHashMap();
    QuerySpec spec = new QuerySpec();
    int baselinePosition = spec.appendClassList(ManagedBaseline.class, true);
    int baseablePosition = spec.appendClassList(baseableClass, true);
    for (int i = 0; i < whereExpressions.length; i++) {
      spec.appendWhere(whereExpressions[i], ((ClassAttribute) whereExpressions[i].getClassAttributes().get(0)).getTargetClass().equals(baseableClass) ? baseablePosition : baselinePosition);
      spec.appendAnd();
    }
    spec.appendWhere(new SearchCondition(ManagedBaseline.class, "topObjectReference.key.id", baseableClass, "thePersistInfo.theObjectIdentifier.id"), baselinePosition, baseablePosition);
    QueryResult qr = PersistenceHelper.manager.find((StatementSpec) spec);
    while (qr.hasMoreElements()) {
      Object[] result = (Object[]) qr.nextElement();
      ManagedBaseline baseline = (ManagedBaseline) result[0];
      Baselineable baseable = (Baselineable) result[1];
      try {
        // Setting the top object from the joined row saves a second fetch when the caller reads
        // it.
        baseline.setTopObject(baseable);
      } catch (WTPropertyVetoException wtpve) {
        throw new WTException(wtpve);
      }
      if (!baselinesForBaseable.containsKey(baseable)) {
        baselinesForBaseable.put(baseable, new WTArrayList());
      }
      ((WTList) baselinesForBaseable.get(baseable)).add(baseline);
    }
    return baselinesForBaseable;
  }

  WTCollection getBaselineMembers(IteratedPartialBaseline baseline) throws WTException {
    WTArrayList baselineableIds = new WTArrayList();
    ClassInfo ci = baseline.getClassInfo();
    ClassInfo bmci = NativeSQLSupport.getBaselineMemberClassInfo(ci);
    Class businessClass = bmci.getBusinessClass();
    ResultSet rs = null;
    try {
      // Native SQL returns the member ids. They are wrapped as identifiers of the member class's
      // business class and are not loaded. The statement is closed on both the success path and
      // the failure path.
      rs = ((NativeSQLSupport) DataServiceFactory.getDefault().get(NativeSQLSupport.class)).getBaselineMembers(baseline);
      while (rs.next()) {
        baselineableIds.add(ObjectIdentifier.newObjectIdentifier(businessClass, rs.getLong(1)));
      }
      rs.getStatement().close();
      rs = null;
    } catch (RuntimeException rte) {
      throw rte;
    } catch (Exception e) {
      throw new WTException(e);
    } finally {
      // close the statement if it wasn't closed above
      if (rs != null) {
        try {
          rs.getStatement().close();
        } catch (RuntimeException re) {
          throw re;
        } catch (Exception e) {
          throw new WTException(e);
        }
      }
    }
    return baselineableIds;
  }

  // Copies the members of each predecessor iteration to the new baseline iterations.
  void copyMembers(WTCollection baselines) throws WTException {
    WTValuedHashMap retval = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(baselines.size()));
    for (Iterator baselineIt = baselines.persistableIterator(); baselineIt.hasNext();) {
      IteratedPartialBaseline baseline = (IteratedPartialBaseline) baselineIt.next();
      ObjectReference predecessor = baseline.getIterationInfo().getPredecessor();
      if (predecessor != null && predecessor.getKey() != null) {
        retval.put(predecessor, baseline);
      }
    }
    if (retval.isEmpty()) {
      return;
    }
    WTArrayList baselineableIds = new WTArrayList();
    QuerySpec qSpec = new QuerySpec(BaselineMember.class);
    qSpec.appendWhere(new SearchCondition(BaselineMember.class, "roleAObjectRef.key.id", retval.wtKeySet().toIdArray()));
    PersistenceServerHelper.manager.query(qSpec, baselineableIds);
    WTCollection copies = new WTArrayList(baselineableIds.size());
    for (Iterator members = baselineableIds.persistableIterator(); members.hasNext();) {
      BaselineMember member = (BaselineMember) members.next();
      // clear the persist info so the member is inserted as a new copy
      member.setPersistInfo(null);
      member.setRoleAObjectRef(retval.getReference(member.getRoleAObjectRef()));
      copies.add(member);
    }
    PersistenceServerHelper.manager.insert(copies);
  }

  private void vetoForAdminLockedManagedBaselines(BaselineServiceEvent event) throws WTException {
    // Check if we are enforcing the admin lock
    if (SessionServerHelper.manager.isAdministrativeLockEnforced(AdministrativeLockType.PRODUCT_DESIGN_PACKAGE)) {
      Baseline baseline = event.getBaseline();
      if (baseline instanceof ManagedBaseline) {
        ManagedBaseline mb = (ManagedBaseline) baseline;
        if (mb instanceof AdministrativelyLockable && AdministrativeLockType.PRODUCT_DESIGN_PACKAGE.equals(AdministrativeLockHelper.getAdministrativeLock((AdministrativelyLockable) mb))) {
          throw new WTException(RESOURCE, "21", null);
        }
      }
    }
  }

  /**
   * When objects that belong to non-strict managed baselines are deleted, a conflict is raised for
   * each one. The conflict lists the affected baselines and offers DELETE_MEMBER, which is the
   * default, or SKIP. Objects already resolved with DELETE_MEMBER are skipped. Strict baselines
   * are not checked here.
   */
  private void checkForOverridableConflicts(WTCollection deletedObjs) throws WTException {
    Map invalidBaselines = new HashMap(deletedObjs.size());
    Map deletedBaselineables = new HashMap(deletedObjs.size());
    // index the deleted baselineables by object identifier
    for (Iterator iter = deletedObjs.persistableIterator(); iter.hasNext();) {
      Baselineable b = (Baselineable) iter.next();
      deletedBaselineables.put(b.getPersistInfo().getObjectIdentifier(), b);
    }
    NavigateSpec spec;
    try {
      spec = new NavigateSpec(new QuerySpec(ManagedBaseline.class, BaselineMember.class), "theBaseline", deletedObjs);
    } catch (WTPropertyVetoException e) {
      throw new WTException(e);
    }
    QueryResult results = PersistenceServerHelper.manager.query(spec);
    while (results.hasMoreElements()) {
      Object obj[] = (Object[]) results.nextElement();
      ManagedBaseline baseline = (ManagedBaseline) obj[0];
      if (baseline.isStrict()) {
        continue;
      }
      BaselineMember member = (BaselineMember) obj[1];
      Baselineable baselineable = (Baselineable) deletedBaselineables.get(member.getRoleBObjectId());
      BaselineResolutionType resolved = (BaselineResolutionType) ConflictServerHelper.getResolution(baselineable, BaselineConflictType.MEMBER_OF_UNPROTECTED_BASELINES);
      if (resolved != null && resolved.equals(BaselineResolutionType.DELETE_MEMBER)) {
        // autoresolved, skip
        continue;
      }
      if (!invalidBaselines.containsKey(baselineable)) {
        invalidBaselines.put(baselineable, new HashSet());
      }
      ((Set) invalidBaselines.get(baselineable)).add(baseline);
    }
    Set conflicts = new HashSet(invalidBaselines.keySet().size());
    for (Iterator baselineables = invalidBaselines.keySet().iterator(); baselineables.hasNext();) {
      Baselineable baselineable = (Baselineable) baselineables.next();
      Set invalidBaselinesForBaselineable = (Set) invalidBaselines.get(baselineable);
      StringBuffer baselines = new StringBuffer();
      for (Iterator baselineIt = invalidBaselinesForBaselineable.iterator(); baselineIt.hasNext();) {
        baselines.append(IdentityFactory.getDisplayIdentifier(baselineIt.next()));
        if (baselineIt.hasNext()) {
          baselines.append(", ");
        }
      }
      WTSet members = new WTHashSet(1);
      members.add(baselineable);
      ResolutionType[] resolutions = {
          BaselineResolutionType.DELETE_MEMBER,
          BaselineResolutionType.SKIP
      };
      Object[] args = {IdentityFactory.getDisplayIdentifier(baselineable), baselines.toString()};
      conflicts.add(new ConflictElement(BaselineConflictType.MEMBER_OF_UNPROTECTED_BASELINES, resolutions, BaselineResolutionType.DELETE_MEMBER, members, new WTMessage(RESOURCE, "18", args)));
    }
    if (!conflicts.isEmpty()) {
      throw new ConflictException((ConflictElement[]) conflicts.toArray(new ConflictElement[conflicts.size()]));
    }

  }

  void validateMembersNotInProjects(WTCollection baselineables) throws WTException {
    WTCollection projectedBaselineables = new WTArrayList();
    for (Iterator baseIt = baselineables.persistableIterator(); baseIt.hasNext();) {
      WTContained wtContainedMemb = (WTContained) baseIt.next();
      // This tests whether the container's referenced class is assignable from Project2, that is,
      // whether it is Project2 or a supertype of it.
      if (wtContainedMemb.getContainerReference().getReferencedClass().isAssignableFrom(Project2.class)) {
        projectedBaselineables.add(wtContainedMemb);
      }
    }
    if (projectedBaselineables.size() > 0) {
      throw new WTException(RESOURCE, "19", null, getIterationIdentityMessages(projectedBaselineables));
    }
  }

  private Object[] getIterationIdentityMessages(WTCollection baselineables) throws WTException {
    int i = 0;
    Object[] identities = new Object[baselineables.size()];
    // The loop is bounded by the array length, which is fixed at the collection's size.
    for (Iterator baselineableIt = baselineables.persistableIterator(); i < identities.length; i++) {
      Baselineable baselineable = (Baselineable) baselineableIt.next();
      Object[] parameters = new Object[2];
      fillIdentityParms(baselineable, parameters, 0);
      identities[i] = new WTMessage(RESOURCE, "15", parameters);
    }
    return identities;
  }

  /**
   * Writes the display identity and the iteration identifier into two adjacent slots starting at
   * startingPosition. The array must have room for both.
   */
  private void fillIdentityParms(Baselineable baselineable, Object[] parameters, int startingPosition) {
    parameters[startingPosition] = IdentityFactory.getDisplayIdentifier(baselineable);
    parameters[startingPosition + 1] = baselineable.getIterationIdentifier().getValue();
  }

  /**
   * Returning true means the validation is skipped. Anything but
   * Boolean.TRUE under the key keeps the validation on.
   */
  private boolean skipModifyBaselineablesValidation() throws WTException {

        if (logger.isTraceEnabled()) {
            logger.trace("======> needToValidateModifyBaselineables IN :---> ");
        }
        boolean skipValidation = false;
        Map currentTransactionMap;
        currentTransactionMap = getTransactionMap();
        if ((currentTransactionMap != null) && (currentTransactionMap.containsKey("SkipModifyBaselineablesValidation"))) {
            Object obj = currentTransactionMap.get("SkipModifyBaselineablesValidation");
            if (obj instanceof Boolean) {
                skipValidation = ((Boolean) obj).booleanValue();
            }
        }
        if (logger.isTraceEnabled()) {
            logger.trace("======> needToValidateModifyBaselineables OUT  :---> " + skipValidation);
        }
        return skipValidation;
    }

    private Map getTransactionMap() throws WTException {
        if (Transaction.getCurrentTransaction() != null) {
            // In a shared transaction the shared map is used, so the flag is read from the same
            // map in which it was set.
            return (Transaction.getCurrentTransaction().isShared() ? Transaction.getSharedMap() : Transaction.getGlobalMap());
        } else {
            return Collections.EMPTY_MAP;
        }
    }

}
