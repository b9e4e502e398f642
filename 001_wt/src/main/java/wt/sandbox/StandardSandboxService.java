/*
 * Implements the sandbox service, which tracks objects checked out from a container into sandbox
 * containers. It keeps checkout links, which tie an original iteration's id to a working copy's
 * branch id, and checkin links, which tie a sandbox copy to its checked-in copy, plus one sandbox
 * baseline per sandbox container. Query methods build QuerySpecs over these links and the
 * Interoperable view, while checkout, undo-checkout, checkin and removal delegate to helper
 * classes and receive the manager service so they can dispatch events. Startup registers listeners
 * that veto or clean up sandbox state around deletes, share removal, checkout and new versions.
 * State shared across calls lives in the method context (a container-to-baseline cache) and the
 * transaction global map (sets of iterations being deleted, plus handler flags), and transaction
 * listeners act on it at commit or rollback.
 */
package wt.sandbox;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.conflict.ConflictElement;
import wt.conflict.ConflictException;
import wt.conflict.ConflictServerHelper;
import wt.conflict.ResolutionType;
import wt.epm.EPMDocConfigSpec;
import wt.epm.EPMDocument;
import wt.facade.rema.RemaFacade;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.fc.delete.DeleteManagerEvent;
import wt.folder.Folder;
import wt.folder.FolderedNotVisible;
import wt.folder.StandardFolderService;
import wt.identity.DisplayIdentity;
import wt.identity.IdentityFactory;
import wt.identity.VersionedDisplayIdentity;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.sharing.DataSharingServiceEvent;
import wt.inf.sharing.SharedContainerMap;
import wt.inf.sharing.SharingConflictType;
import wt.locks.LockHelper;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.part.WTPart;
import wt.part.WTPartConfigSpec;
import wt.pds.StatementSpec;
import wt.pom.PersistentObjectManager;
import wt.pom.Transaction;
import wt.pom.TransactionCommitListener;
import wt.pom.TransactionListener;
import wt.projmgmt.admin.Project2;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ClassViewExpression;
import wt.query.CompositeWhereExpression;
import wt.query.CompoundQuerySpec;
import wt.query.ConstantExpression;
import wt.query.LogicalOperator;
import wt.query.NegatedExpression;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.services.ManagerException;
import wt.services.ManagerService;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.IterationState;
import wt.vc.OneOffVersionIdentifier;
import wt.vc.StandardVersionControlService;
import wt.vc.VersionControlServerHelper;
import wt.vc.VersionControlServiceEvent;
import wt.vc.VersionReference;
import wt.vc.Versioned;
import wt.vc.baseline.BaselineHelper;
import wt.vc.baseline.BaselineMember;
import wt.vc.baseline.Baselineable;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressState;
import wt.vc.wip.Workable;

/**
 * Serializable manager whose only instance field is the transient undo-checkin listener. All other
 * shared state is reached through the static identity keys below, placed in the method context or
 * the transaction global map, so two service instances in one transaction see the same entries.
 */
public class StandardSandboxService extends StandardManager implements SandboxService, Serializable
{
    private static final String RESOURCE = "wt.sandbox.sandboxResource";
    private static final String CLASSNAME = StandardSandboxService.class.getName();
    private static final long serialVersionUID = 0x2aL;
    /**
     * Value of an initial one-off version; couldBeSandboxWorkingCopy rejects a one-off value equal
     * to it, so an object whose one-off label is 0 is never treated as a working copy.
     */
    private static final String INITIAL_SANDBOX_WORKING_COPY_ONE_OFF_VER_LABEL = "0";
    /**
     * Identity key under which the method context holds a Map from container reference to sandbox
     * baseline reference. Because it is a private new Object(), no other code can read or
     * overwrite the entry by accident.
     */
    private static final Object METHOD_CONTEXT_CONT_REF_TO_SB_BASELINE_MAP_KEY = new Object();
    /**
     * Marker stored inside the cache map itself, not in the context, to record that the cleaner
     * listener has already been added. When the cleaner drops the whole map, the marker goes with
     * it, so the next transaction adds the listener again.
     */
    private static final Object METHOD_CONTEXT_CR_TO_SB_BL_CLEANER_INSTALLED_KEY = new Object();
    /**
     * Transaction-map key for the set of non-latest hidden descendant iterations that
     * processPreDeletionOfObjectsWithTerminalDescendents has already scheduled for deletion.
     * Pre-delete events raised by those deletes leave these iterations out instead of processing
     * them a second time.
     */
    private static final Object METHOD_CONTEXT_KNOWN_TERMINAL_ITERATIONS_TO_DELETE = new Object();
    /**
     * Transaction-map key for the set of every hidden descendant deleted in that cascade.
     * processPreDeletionOfTerminalObjectsWithSuccessors removes these from its work, so the
     * cascade is not also unlinked from predecessors.
     */
    private static final Object TRANSACTION_TERMINAL_ITERATIONS_TO_DELETE_DUETO_PDMDELETE = new Object();
    /**
     * One shared listener for every transaction. On commit or rollback it removes the
     * container-to-baseline cache, so baseline lookups cached inside a transaction never outlive
     * it.
     */
    private static final MethodContextCleaner METHOD_CONTEXT_CONT_REF_TO_SB_BASELINE_MAP_CLEANER;
    /**
     * Transaction-map key for the set of sandbox copies whose checked-in copies are being deleted.
     * It is filled by processPreDeletionOfCheckedInCopies and handed to UndoCheckinHandler at
     * construction.
     */
    private static final Object SANDBOX_COPIES_WITH_CHECKIN_COPIES_BEING_DELETED_KEY;
    /**
     * Transaction-map flag that keeps UndoCheckinHandler from being added more than once per
     * transaction.
     */
    private static final Object UNDO_CHECKIN_HANDLER_INSTALLED_KEY;
    public static final Object SANDBOX_REMOVE_OBJECTS_KEY;
    /**
     * Listener added to the transaction when checked-in copies are deleted. It is transient, so it
     * is not part of the serialized form; the constructor builds it with the shared key so it
     * reads the same global-map set that processPreDeletionOfCheckedInCopies writes.
     */
    private final transient TransactionCommitListener UNDO_CHECKIN_HANDLER;
    /**
     * Set in the static initializer when either of two container properties is true. While it is
     * false, both validateInSameOrg overloads and the pre-checkout listener return without
     * checking anything.
     */
    private static boolean ON_DEMAND;
    private static final Logger logger;

    public StandardSandboxService()
    {
        UNDO_CHECKIN_HANDLER = new UndoCheckinHandler(SANDBOX_COPIES_WITH_CHECKIN_COPIES_BEING_DELETED_KEY);
    }

    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    /**
     * Registers the service's event listeners after the base startup. Each listener uses the
     * vetoable multi-object callback, so an exception thrown here aborts the operation that raised
     * the event. Registration happens in a synchronized startup, once per service instance.
     */
    protected synchronized void performStartupProcess()
        throws ManagerException
    {
        super.performStartupProcess();
        // Pre-delete: routes every batch of objects about to be deleted through
        // processMultiPreDeletionEvent, which vetoes deletes of active working copies and
        // unresolved baseline members and cascades cleanup to hidden sandbox copies.
        getManagerService().addEventListener(new ServiceEventListenerAdapter(CLASSNAME) {

            public void notifyVetoableMultiObjectEvent(Object eventAndTarget)
                throws WTException
            {
                processMultiPreDeletionEvent((PersistenceManagerEvent)eventAndTarget);
            }

        }, PersistenceManagerEvent.generateEventKey("PRE_DELETE"));
        // Share removal: once shares are removed, drops the shared iterations from the target
        // containers' sandbox baselines so the baselines stop listing objects the sandbox can no
        // longer see.
        getManagerService().addEventListener(new ServiceEventListenerAdapter(CLASSNAME) {

            public void notifyVetoableMultiObjectEvent(Object eventAndTarget)
                throws WTException
            {
                WTCollection targets = (WTCollection)((DataSharingServiceEvent)eventAndTarget).getEventTarget();
                removeObsoleteSharesFromSandboxBaselines(targets);
            }

        }, DataSharingServiceEvent.generateEventKey("REMOVE_SHARE"));
        // Pre-mark-for-delete: refuses to mark a project container for deletion while it still
        // holds working copies in the active interop state, reporting the offending containers in
        // the exception.
        getManagerService().addEventListener(new ServiceEventListenerAdapter(CLASSNAME) {

            public void notifyVetoableMultiObjectEvent(Object eventAndTarget)
                throws WTException
            {
                WTCollection targets = ((DeleteManagerEvent)eventAndTarget).getTargets();
                WTSet containersWithActiveWorkingCopies = getContainersWithActiveWorkingCopies(targets);
                if(!containersWithActiveWorkingCopies.isEmpty())
                    throw SandboxValidationException.newSandboxValidationException("18", containersWithActiveWorkingCopies);
                else
                    return;
            }

        }, DeleteManagerEvent.generateEventKey("PRE_MARK_FOR_DELETE"));
        // Pre-checkout: when ON_DEMAND is on, requires each original and its working copy to
        // belong to the same organization container; the check is skipped entirely otherwise.
        getManagerService().addEventListener(new ServiceEventListenerAdapter(CLASSNAME) {

            public void notifyVetoableMultiObjectEvent(Object eventAndTarget)
                throws WTException
            {
                if(!ON_DEMAND)
                    return;
                SandboxServiceCheckoutEvent multiEvent = (SandboxServiceCheckoutEvent)eventAndTarget;
                validateInSameOrg(multiEvent.getOriginalToWorkingCopyMap());
            }

        }, SandboxServiceCheckoutEvent.generateEventKey("PRE_SB_CHECKOUT_EVENT"));
        // Pre-new-version: resets the interop state of Interoperable targets and releases their
        // locks before a new version is made.
        getManagerService().addEventListener(new ServiceEventListenerAdapter(CLASSNAME) {

            public void notifyVetoableMultiObjectEvent(Object eventAndTarget)
                throws WTException
            {
                Object eventTarget = ((VersionControlServiceEvent)eventAndTarget).getEventTarget();
                // The event target may be a single object instead of a collection; only collection
                // targets are handled, so a single-object new-version event passes through
                // untouched.
                if(!(eventTarget instanceof WTCollection))
                {
                    return;
                } else
                {
                    WTCollection targets = ((WTCollection)eventTarget).subCollection(wt.sandbox.Interoperable.class, true);
                    resetInteropState(targets);
                    return;
                }
            }

        }, VersionControlServiceEvent.generateEventKey("PRE_NEW_VERSION"));
    }

    /**
     * Declares the nine sandbox event branches this service can emit through
     * emitSandboxMultiEvent. The abandoned events reuse SandboxServiceCheckinEvent as their event
     * class, so listeners tell them apart only by event key.
     */
    public void registerEvents(ManagerService managerService)
    {
        managerService.addEventBranch(SandboxServiceCheckoutEvent.generateEventKey("PRE_SB_CHECKOUT_EVENT"), SandboxServiceCheckoutEvent.class.getName(), "PRE_SB_CHECKOUT_EVENT");
        managerService.addEventBranch(SandboxServiceCheckoutEvent.generateEventKey("POST_SB_CHECKOUT_EVENT"), SandboxServiceCheckoutEvent.class.getName(), "POST_SB_CHECKOUT_EVENT");
        managerService.addEventBranch(SandboxServiceUndoCheckoutEvent.generateEventKey("PRE_SB_UNDO_CHECKOUT_EVENT"), SandboxServiceUndoCheckoutEvent.class.getName(), "PRE_SB_UNDO_CHECKOUT_EVENT");
        managerService.addEventBranch(SandboxServiceUndoCheckoutEvent.generateEventKey("POST_SB_UNDO_CHECKOUT_EVENT"), SandboxServiceUndoCheckoutEvent.class.getName(), "POST_SB_UNDO_CHECKOUT_EVENT");
        managerService.addEventBranch(SandboxServiceCheckinEvent.generateEventKey("PRE_SB_CHECKIN_EVENT"), SandboxServiceCheckinEvent.class.getName(), "PRE_SB_CHECKIN_EVENT");
        managerService.addEventBranch(SandboxServiceCheckinEvent.generateEventKey("POST_SB_CHECKIN_EVENT"), SandboxServiceCheckinEvent.class.getName(), "POST_SB_CHECKIN_EVENT");
        managerService.addEventBranch(SandboxServiceInitialCheckinEvent.generateEventKey("SB_INITIAL_CHECKIN_EVENT"), SandboxServiceInitialCheckinEvent.class.getName(), "SB_INITIAL_CHECKIN_EVENT");
        managerService.addEventBranch(SandboxServiceCheckinEvent.generateEventKey("PRE_SB_ABANDONED_EVENT"), SandboxServiceCheckinEvent.class.getName(), "PRE_SB_ABANDONED_EVENT");
        managerService.addEventBranch(SandboxServiceCheckinEvent.generateEventKey("POST_SB_ABANDONED_EVENT"), SandboxServiceCheckinEvent.class.getName(), "POST_SB_ABANDONED_EVENT");
    }

    /**
     * Factory that runs the manager's initialize step after construction; an instance made with
     * the bare constructor has not been initialized.
     */
    public static StandardSandboxService newStandardSandboxService()
        throws WTException
    {
        StandardSandboxService service = new StandardSandboxService();
        service.initialize();
        return service;
    }

    /**
     * Two stages: an in-memory check of type, latest flag and one-off version, then a database
     * query. Only when the first passes does it query for any checkout link whose working-copy
     * reference equals this object's branch id, which keeps non-candidates from costing a query.
     */
    public boolean isWorkingCopy(Versioned versioned)
        throws WTException
    {
        if(!couldBeSandboxWorkingCopy(versioned, true, false))
            return false;
        else
            return isWorkingCopyBranchId(versioned.getBranchIdentifier());
    }

    /**
     * For null or empty input it returns an empty set of a type matched to the input instead of
     * querying; otherwise the collection is converted and the whole subset lookup is delegated.
     */
    public Set getSandboxWorkingCopySubset(Collection versioneds, boolean isFullSubsetNeeded)
        throws WTException
    {
        if(versioneds == null || versioneds.isEmpty())
            return Utilities.createAppropriateSet(versioneds, 0);
        else
            return GetSandboxWorkingCopySubset.get(SandboxUtilities.convertToWTCollection(versioneds), isFullSubsetNeeded);
    }

    /**
     * Joins checkout links to a view of Interoperable rows restricted to the sandbox container.
     * The join requires the link's original id to equal the given object's id and the link's
     * working-copy reference to equal the branch id of an Interoperable in that container, so a
     * checkout into a different sandbox does not count. The sandbox reference's key must be an
     * ObjectIdentifier or the cast fails.
     */
    public boolean isCheckedOutToSandbox(Versioned original, WTContainerRef sandboxRef)
        throws WTException
    {
        QueryResult result = null;
        try
        {
            ClassViewExpression cntrQuery = new ClassViewExpression(wt.sandbox.Interoperable.class);
            try
            {
                ConstantExpression contValue = new ConstantExpression(new Long(((ObjectIdentifier)sandboxRef.getKey()).getId()));
                cntrQuery.setWhere(new SearchCondition(QueryUtil.getCntrAttr(), "=", contValue));
            }
            catch(WTPropertyVetoException e)
            {
                // A veto from setWhere becomes a QueryException, which the outer catch wraps again
                // as WTException, so callers only see WTException.
                throw new QueryException(e);
            }
            QuerySpec querySpec = new QuerySpec();
            int intoCheckoutLinkPosition = querySpec.appendClassList(wt.sandbox.SandboxCheckoutLink.class, true);
            int intoCntrQueryPosition = querySpec.appendFrom(cntrQuery);
            ConstantExpression idVal = new ConstantExpression(new Long(original.getPersistInfo().getObjectIdentifier().getId()));
            querySpec.appendWhere(new SearchCondition(idVal, "=", QueryUtil.getSclOrigCopyRefAttr()), new int[] {
                intoCheckoutLinkPosition
            });
            querySpec.appendAnd();
            querySpec.appendWhere(new SearchCondition(QueryUtil.getBranchIdAttr(), "=", QueryUtil.getSclWrkgCopyRefAttr()), new int[] {
                intoCntrQueryPosition, intoCheckoutLinkPosition
            });
            result = PersistenceServerHelper.manager.query(querySpec);
        }
        catch(QueryException e)
        {
            throw new WTException(e);
        }
        // Any returned row means a matching checkout exists; a null result is treated the same as
        // no rows.
        if(result == null || result.size() == 0)
            return false;
        else
            return true;
    }

    /**
     * Empty or null input short-circuits to an empty keyed map; otherwise the optional originating
     * containers are passed through to restrict the lookup.
     */
    public WTKeyedMap getSandboxToCheckedOutMap(Collection sandboxCopies, WTContainerRef... originatingContainer)
        throws WTException
    {
        if(sandboxCopies == null || sandboxCopies.isEmpty())
            return new WTKeyedHashMap();
        else
            return GetSandboxToCheckedOutMap.get(SandboxUtilities.convertToWTCollection(sandboxCopies), originatingContainer);
    }

    public Set getSubsetCheckedOutToSandbox(Collection original, WTContainerRef sandboxRef)
        throws WTException
    {
        if(original == null || original.isEmpty())
            return Utilities.createAppropriateSet(original, 0);
        else
            return GetCheckedOutSubset.get(SandboxUtilities.convertToWTCollection(original), sandboxRef);
    }

    public Set getSubsetSupersededInSandbox(Collection checkedinVersioneds, WTContainerRef... contRefs)
        throws WTException
    {
        if(checkedinVersioneds == null || checkedinVersioneds.isEmpty())
            return Utilities.createAppropriateSet(checkedinVersioneds, 0);
        else
            return GetSupersededSubset.get(SandboxUtilities.convertToWTCollection(checkedinVersioneds), contRefs);
    }

    /**
     * Builds the original-to-working-copies index once and returns every working copy per original
     * reference, so an original checked out to several sandboxes maps to a set with several
     * members.
     */
    public Map<WTReference, Set<Interoperable>> getWorkingCopiesFor(WTCollection originalVersioneds)
        throws WTException
    {
        GetOrigToWrkgSet getOrigToWrkgSet = new GetOrigToWrkgSet(originalVersioneds, true);
        return getOrigToWrkgSet.getOrigToAllWrks();
    }

    /**
     * No empty-input shortcut: the collection is converted and handed straight to the lookup.
     */
    public Map getCheckinsToSandboxesMap(Collection checkedInItems)
        throws WTException
    {
        return GetCheckinsToSandboxesMap.get(SandboxUtilities.convertToWTCollection(checkedInItems));
    }

    /**
     * Finds the original from which a working copy was checked out. The checkout link stores the
     * working copy's branch id and the original's object id, so the query filters links by branch
     * id and then matches objects of the working copy's own class by id. The original must
     * therefore be of the same class as the working copy; when several rows match, only the first
     * is returned.
     */
    public Versioned getOriginalCopyOf(Versioned workingCopy)
        throws WTException
    {
        if(workingCopy == null)
            return null;
        long workingCopyBranchId = workingCopy.getBranchIdentifier();
        QuerySpec querySpec = new QuerySpec();
        int intoVersionedPosition = querySpec.appendClassList(workingCopy.getClass(), true);
        int intoCheckoutLinkPosition = querySpec.appendClassList(wt.sandbox.SandboxCheckoutLink.class, false);
        querySpec.appendWhere(new SearchCondition(QueryUtil.getSclWrkgCopyRefAttr(), "=", new ConstantExpression(new Long(workingCopyBranchId))), new int[] {
            intoCheckoutLinkPosition
        });
        querySpec.appendAnd();
        querySpec.appendWhere(new SearchCondition(new ClassAttribute(workingCopy.getClass(), "thePersistInfo.theObjectIdentifier.id"), "=", QueryUtil.getSclOrigCopyRefAttr()), new int[] {
            intoVersionedPosition, intoCheckoutLinkPosition
        });
        // Uses the query helper that does not exclude objects marked for delete, so an original
        // that is pending deletion is still found.
        QueryResult result = Utilities.queryNoExcludeMarkedForDelete(querySpec);
        return (Versioned)getSinglePersistableFromQueryResult(result);
    }

    /**
     * Builds a map from each working copy to a reference to its original through the shared
     * generator, which getCheckedInCopyOfNonSentToPDM also uses.
     */
    public Map getWorkingCopyToOriginalCopyRefMap(Collection workingCopies)
        throws WTException
    {
        WTCollection workingCopiesCol = SandboxUtilities.convertToWTCollection(workingCopies);
        return new WorkingCopyToOriginalCopyMapGenerator().generate(workingCopiesCol);
    }

    /**
     * @deprecated Method getWorkingCopyOf is deprecated
     */

    public Versioned getWorkingCopyOf(Versioned original)
        throws WTException
    {
        if(original == null)
            return null;
        // Looks up by the original's object id across all containers. It joins the link's
        // working-copy branch id to Interoperable rows and keeps only the latest iteration, so
        // when the original is checked out to more than one sandbox, whichever row comes first
        // wins.
        long originalId = original.getPersistInfo().getObjectIdentifier().getId();
        QuerySpec querySpec = new QuerySpec();
        int intoInteropPosition = querySpec.appendClassList(wt.sandbox.Interoperable.class, true);
        int intoCheckoutLinkPosition = querySpec.appendClassList(wt.sandbox.SandboxCheckoutLink.class, false);
        ConstantExpression originalIdVal = new ConstantExpression(new Long(originalId));
        querySpec.appendWhere(new SearchCondition(QueryUtil.getSclOrigCopyRefAttr(), "=", originalIdVal), new int[] {
            intoCheckoutLinkPosition
        });
        querySpec.appendAnd();
        querySpec.appendWhere(new SearchCondition(QueryUtil.getSclWrkgCopyRefAttr(), "=", QueryUtil.getBranchIdAttr()), new int[] {
            intoCheckoutLinkPosition, intoInteropPosition
        });
        querySpec.appendAnd();
        querySpec.appendWhere(new SearchCondition(QueryUtil.getLatestIterAttr(), "TRUE"), new int[] {
            intoInteropPosition
        });
        if(logger.isDebugEnabled())
            logger.debug("getWorkingCopyOf:  qs = " + querySpec.toString());
        QueryResult result = Utilities.queryNoExcludeMarkedForDelete(querySpec);
        Versioned workingCopy = (Versioned)getSinglePersistableFromQueryResult(result);
        if(logger.isDebugEnabled())
            logger.debug("getWorkingCopyOf:  found result = " + workingCopy);
        return workingCopy;
    }

    /**
     * Container-scoped form: the Interoperable view is first narrowed to latest iterations in that
     * container, then joined to checkout links for the original. Only the oid and class name are
     * selected, and the object is inflated afterwards from a built reference, so a single object
     * fetch follows the query. The container key must be an ObjectIdentifier.
     */
    public Versioned getWorkingCopyOf(Versioned original, WTContainerRef container)
        throws WTException
    {
        if(original == null)
            return null;
        long origId = PersistenceHelper.getObjectIdentifier(original).getId();
        long containerId = ((ObjectIdentifier)container.getKey()).getId();
        ClassViewExpression from = new ClassViewExpression(wt.sandbox.Interoperable.class);
        try
        {
            CompositeWhereExpression where = new CompositeWhereExpression();
            where.append(new SearchCondition(QueryUtil.getLatestIterAttr(), "TRUE"));
            where.setOperator(LogicalOperator.AND);
            where.append(new SearchCondition(QueryUtil.getCntrAttr(), "=", new ConstantExpression(new Long(containerId))));
            from.setWhere(where);
        }
        catch(WTPropertyVetoException e)
        {
            throw new QueryException(e);
        }
        QuerySpec qs = new QuerySpec();
        int fromPos = qs.appendFrom(from);
        int activeCheckoutLinkPos = qs.appendClassList(wt.sandbox.SandboxCheckoutLink.class, false);
        qs.appendSelect(QueryUtil.getOidAttr(), new int[] {
            fromPos
        }, false);
        qs.appendSelect(QueryUtil.getOidClassAttr(), new int[] {
            fromPos
        }, false);
        qs.appendWhere(new SearchCondition(QueryUtil.getSclOrigCopyRefAttr(), "=", new ConstantExpression(new Long(origId))), new int[] {
            activeCheckoutLinkPos
        });
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(QueryUtil.getSclWrkgCopyRefAttr(), "=", QueryUtil.getBranchIdAttr()), new int[] {
            activeCheckoutLinkPos, fromPos
        });
        if(logger.isDebugEnabled())
            logger.debug("getWorkingCopyOf:  qs = " + qs);
        QueryResult qr = Utilities.queryNoExcludeMarkedForDelete(qs);
        Versioned workingCopy = null;
        // Only the first row is used. Column 0 is the id and column 1 the class name, matching the
        // order of the two appendSelect calls above; swapping those calls would break the casts.
        if(qr.size() > 0)
        {
            Object values[] = (Object[])qr.nextElement();
            long id = ((Number)values[0]).longValue();
            WTReference ref = Utilities.createReference((String)values[1], id);
            workingCopy = (Versioned)ref.getObject();
        }
        if(logger.isDebugEnabled())
            logger.debug("getWorkingCopyOf:  found result = " + workingCopy);
        return workingCopy;
    }

    /**
     * Follows the checkin link backwards: role B holds the checked-in copy's id and role A the
     * sandbox copy's id, so the query returns the object of the checked-in item's class whose oid
     * equals role A. The first row wins, and null comes back when there is no link.
     */
    public Versioned getSandboxCopyOf(Versioned checkedinItem)
        throws WTException
    {
        if(checkedinItem == null)
            return null;
        long checkedinId = checkedinItem.getPersistInfo().getObjectIdentifier().getId();
        QuerySpec querySpec = new QuerySpec();
        int intoVersionedPosition = querySpec.appendClassList(checkedinItem.getClass(), true);
        int intoCheckinLinkPosition = querySpec.appendClassList(wt.sandbox.SandboxCheckinLink.class, false);
        ConstantExpression checkedinIdVal = new ConstantExpression(new Long(checkedinId));
        querySpec.appendWhere(new SearchCondition(QueryUtil.getSChkINRoleBAttr(), "=", checkedinIdVal), new int[] {
            intoCheckinLinkPosition
        });
        querySpec.appendAnd();
        querySpec.appendWhere(new SearchCondition(QueryUtil.getSChkINRoleAAttr(), "=", QueryUtil.getOidAttr()), new int[] {
            intoCheckinLinkPosition, intoVersionedPosition
        });
        if(logger.isDebugEnabled())
            logger.debug("getSandboxCopyOf:  qs = " + querySpec.toString());
        QueryResult result = Utilities.queryNoExcludeMarkedForDelete(querySpec);
        Versioned sandboxCopy = (Versioned)getSinglePersistableFromQueryResult(result);
        if(logger.isDebugEnabled())
            logger.debug("getSandboxCopyOf:  query returned object = " + sandboxCopy);
        return sandboxCopy;
    }

    public WTKeyedMap getCheckedInCopyToSandboxCopyRefMap(WTCollection checkedInItemRefs, boolean allIterationsNeeded)
        throws WTException
    {
        logger.trace("entering getCheckedInCopyToSandboxCopyRefMap...");
        return GetSandboxCopyCheckedInCopyPairs.getCheckedInToSandboxCopies(checkedInItemRefs, allIterationsNeeded);
    }

    /**
     * Runs the sandbox-copy lookup with access enforcement off, so copies the caller cannot read
     * are still found during delete processing. setAccessEnforced returns the previous setting,
     * and the finally block puts that value back even if the lookup throws.
     */
    private WTSet getSandboxCopiesNoAcl(WTCollection referencedCheckedInCopies, boolean allIterationsNeeded)
        throws WTException
    {
        logger.trace("entering getSandboxCopiesNoAcl...");
        boolean needToResetAccessEnforcement = SessionServerHelper.manager.setAccessEnforced(false);
        try
        {
            SessionServerHelper.manager.setAccessEnforced(false);
            return GetSandboxCopyCheckedInCopyPairs.getSandboxCopies(referencedCheckedInCopies, allIterationsNeeded);
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(needToResetAccessEnforcement);
        }
    }

    /**
     * Picks the path by state. A terminal sandbox copy was checked in through a checkin link, so
     * that link is followed; any other copy is mapped through its checkout link to the original,
     * and the original's successor iteration is returned.
     */
    public Versioned getCheckedinCopyOf(Versioned sandboxCopy)
        throws WTException
    {
        if(sandboxCopy == null)
            return null;
        if(SandboxHelper.isObjectTerminal(sandboxCopy))
            return getCheckedInCopyOfSentToPDM(sandboxCopy);
        else
            return getCheckedInCopyOfNonSentToPDM(sandboxCopy);
    }

    /**
     * Maps the single sandbox copy to its original through the checkout link, then returns the
     * original's successor iteration on the same branch. For example, if the copy was checked out
     * from A.3 and A.4 has A.3 as predecessor, the result is A.4. With no checkout link, or no
     * successor, it returns null, and getSuccessorIteration throws when it finds two successors.
     */
    protected Versioned getCheckedInCopyOfNonSentToPDM(Versioned sandboxCopy)
        throws WTException
    {
        logger.trace("Entering StandardSandBoxService.getCheckedinCopyOfAbandoned():  ");
        WTArrayList sandboxCopies = new WTArrayList(1);
        sandboxCopies.add(sandboxCopy);
        WTValuedMap workingCopyToCheckedInCopyMap = new WorkingCopyToOriginalCopyMapGenerator().generate(sandboxCopies);
        if(workingCopyToCheckedInCopyMap.size() > 0)
        {
            logger.trace("StandardSandBoxService.getCheckedinCopyOfAbandoned():  found result ");
            Iterator eleItr = SandboxUtilities.getPersistableIterator(workingCopyToCheckedInCopyMap.wtValues());
            Iterated checkedIn = (Iterated)eleItr.next();
            return (Versioned)getSuccessorIteration(checkedIn);
        } else
        {
            return null;
        }
    }

    /**
     * Reverse of getSandboxCopyOf: it selects the Interoperable whose oid equals role B of the
     * checkin link whose role A is this sandbox copy. Marked-for-delete rows are not excluded, and
     * when several rows match, only the first is returned.
     */
    protected Versioned getCheckedInCopyOfSentToPDM(Versioned sandboxCopy)
        throws WTException
    {
        long sandboxCopyId = sandboxCopy.getPersistInfo().getObjectIdentifier().getId();
        QuerySpec querySpec = new QuerySpec();
        int intoCheckinLinkPosition = querySpec.appendClassList(wt.sandbox.SandboxCheckinLink.class, false);
        int intoVersionedPosition = querySpec.appendClassList(wt.sandbox.Interoperable.class, true);
        ConstantExpression sandboxCopyIdVal = new ConstantExpression(new Long(sandboxCopyId));
        querySpec.appendWhere(new SearchCondition(QueryUtil.getSChkINRoleAAttr(), "=", sandboxCopyIdVal), new int[] {
            intoCheckinLinkPosition
        });
        querySpec.appendAnd();
        querySpec.appendWhere(new SearchCondition(QueryUtil.getSChkINRoleBAttr(), "=", QueryUtil.getOidAttr()), new int[] {
            intoCheckinLinkPosition, intoVersionedPosition
        });
        if(logger.isDebugEnabled())
            logger.debug("getCheckedinCopyOf:  qs = " + querySpec.toString());
        QueryResult result = Utilities.queryNoExcludeMarkedForDelete(querySpec);
        Versioned checkedinCopy = (Versioned)getSinglePersistableFromQueryResult(result);
        if(logger.isDebugEnabled())
            logger.debug("getCheckedinCopyOf:  found result = " + checkedinCopy);
        return checkedinCopy;
    }

    public WTValuedMap getSandboxCopyToCheckedInCopyRefMap(WTCollection sandboxCopies)
        throws WTException
    {
        logger.trace("entering getSandboxCopyToCheckedInCopyRefMap...");
        return GetSandboxCopyCheckedInCopyPairs.getSandboxToCheckedInCopies(sandboxCopies);
    }

    /**
     * Wraps the reference with newWTContainerRef so the key has the same form as the ones stored
     * in the cache, asks the cached map lookup with inflation, and returns the first value found.
     * It returns null when the container has no baseline.
     */
    public SandboxBaseline getSandboxBaseline(WTContainerRef containerRef)
        throws WTException
    {
        logger.trace("Entering getSandboxBaseline...");
        long start = System.currentTimeMillis();
        SandboxBaseline ret = null;
        Map cr2sbMap = getSandboxToBaselineRefMap(Collections.singleton(WTContainerRef.newWTContainerRef(containerRef)), true);
        Iterator iter = cr2sbMap.values().iterator();
        if(iter.hasNext())
        {
            WTReference ref = (WTReference)iter.next();
            ret = (SandboxBaseline)ref.getObject();
        }
        if(logger.isTraceEnabled())
        {
            long end = System.currentTimeMillis();
            logger.trace("getSandboxBaseline (from cache): method finished in [" + (end - start) + "] ms.");
        }
        return ret;
    }

    /**
     * Cached lookup from container references to sandbox baseline references. Hits come from the
     * method-context map; misses are queried together, then added both to the cache and to the
     * result. Example: for {C1, C2} with only C1 cached, the result gets C1 from the cache and C2
     * from one query. A container with no baseline is never cached, so every call asks the
     * database for it again.
     */
    public WTValuedMap getSandboxToBaselineRefMap(Collection containerRefs, boolean inflateToGetValues)
        throws WTException
    {
        if(containerRefs == null || containerRefs.isEmpty())
        {
            return new WTValuedHashMap(0);
        } else
        {
            WTValuedMap result = new WTValuedHashMap(containerRefs.size());
            Collection cachedMissingCRCol = new ArrayList(containerRefs.size());
            // container ref to baseline ref lookups are cached in the method context
            MethodContext context = MethodContext.getContext();
            Map cacheMap = (Map)context.get(METHOD_CONTEXT_CONT_REF_TO_SB_BASELINE_MAP_KEY);
            if(cacheMap != null)
            {
                for(Iterator iter = containerRefs.iterator(); iter.hasNext();)
                {
                    WTReference ref = (WTReference)iter.next();
                    WTReference val = (WTReference)cacheMap.get(ref);
                    if(val != null)
                        result.put(ref, val);
                    else
                        cachedMissingCRCol.add(ref);
                }

                // Only cached hits need inflation here; fresh values were already loaded as full
                // objects when inflateToGetValues made the query select whole baselines.
                if(inflateToGetValues && !result.isEmpty())
                    result.wtValues().inflate();
            } else
            {
                cachedMissingCRCol.addAll(containerRefs);
            }
            if(!cachedMissingCRCol.isEmpty())
            {
                Map cacheMapUpdate = getSandboxToBaselineRefMapIgnoreLocalCache(cachedMissingCRCol, inflateToGetValues);
                if(!cacheMapUpdate.isEmpty())
                {
                    if(cacheMap == null)
                    {
                        cacheMap = new HashMap();
                        context.put(METHOD_CONTEXT_CONT_REF_TO_SB_BASELINE_MAP_KEY, cacheMap);
                    }
                    // The cleaner is added only inside an active transaction, so cached entries
                    // are dropped at commit or rollback. Outside a transaction, or if reading the
                    // persistence manager fails, no cleaner is added and the cache lasts as long
                    // as the method context. The marker in the map keeps the listener from being
                    // added twice.
                    boolean addCacheCleaner = false;
                    try
                    {
                        PersistentObjectManager pom = (PersistentObjectManager)context.getPom();
                        addCacheCleaner = pom != null && pom.isTransactionActive();
                    }
                    catch(Exception e1)
                    {
                        addCacheCleaner = false;
                    }
                    if(addCacheCleaner && !cacheMap.containsKey(METHOD_CONTEXT_CR_TO_SB_BL_CLEANER_INSTALLED_KEY))
                    {
                        Transaction.addTransactionListener(METHOD_CONTEXT_CONT_REF_TO_SB_BASELINE_MAP_CLEANER);
                        cacheMap.put(METHOD_CONTEXT_CR_TO_SB_BL_CLEANER_INSTALLED_KEY, Boolean.TRUE);
                    }
                    cacheMap.putAll(cacheMapUpdate);
                    result.putAll(cacheMapUpdate);
                }
            }
            return result;
        }
    }

    /**
     * Wraps the item in an ObjectReference so the returned map can be read back by that same key;
     * it returns null when the item has no entry in the sandbox's baseline or the sandbox has
     * none.
     */
    public Baselineable getSandboxBaselineIteration(Baselineable itemRef, WTContainerRef container)
        throws WTException
    {
        ObjectReference ref = ObjectReference.newObjectReference(itemRef);
        Map map = getMapToSandboxBaselineIterations(Collections.singleton(ref), container, false);
        Baselineable memberNewIteration = null;
        WTReference memberRef = (WTReference)map.get(ref);
        if(memberRef != null)
            memberNewIteration = (Baselineable)memberRef.getObject();
        return memberNewIteration;
    }

    /**
     * Resolves the sandbox's baseline reference without inflating it, then looks up baseline
     * entries for the items by the baseline's id. When the sandbox has no baseline, the result is
     * an empty map and no entry query runs.
     */
    public Map getMapToSandboxBaselineIterations(Collection itemRefs, WTContainerRef sandboxRef, boolean getAll)
        throws WTException
    {
        ObjectReference sbRef = getSandboxBaselineRef(sandboxRef);
        if(sbRef == null)
            return new WTValuedHashMap(0);
        long id = Utilities.getId(sbRef);
        WTCollection itemRefsCol = SandboxUtilities.convertToWTCollection(itemRefs);
        return GetBaselineEntries.get(itemRefsCol, id, getAll, false);
    }

    /**
     * Lists working copies created by a principal, defaulting to the session principal. The id is
     * -1 when neither exists, and that case returns an empty set without querying. Only class name
     * and branch id are selected and turned into version references, and the set is keyed by
     * version, so several rows on one branch collapse into a single member.
     */
    public WTSet getWorkingCopies(WTPrincipalReference principalRef, boolean doAddLocked, boolean doFilterNVIs)
        throws WTException
    {
        long principalId = getPrincipalId(principalRef);
        if(principalId < 0L)
            return new WTHashSet(0, CollectionsHelper.VERSION_FOREIGN_KEY);
        QuerySpec qs = new QuerySpec();
        ClassViewExpression from = new ClassViewExpression(wt.sandbox.Interoperable.class);
        int fromPos = qs.appendFrom(from);
        int fromPoss[] = {
            fromPos
        };
        qs.appendSelect(QueryUtil.getOidClassAttr(), fromPoss, false);
        qs.appendSelect(QueryUtil.getBranchIdAttr(), fromPoss, false);
        // The view is narrowed to latest iterations created by the principal, and also not locked
        // by the principal unless doAddLocked is true; the outer condition then keeps only rows in
        // the IOP_O_O interop state.
        appendIOPCriteria(from, principalId, doAddLocked);
        qs.appendWhere(new SearchCondition(QueryUtil.getIStatetr(), "=", new ConstantExpression(IOPState.IOP_O_O)), new int[] {
            fromPos
        });
        if(logger.isDebugEnabled())
            logger.debug("getWorkingCopies:  query = " + qs.toString());
        QueryResult qr = Utilities.queryNoExcludeMarkedForDelete(qs);
        if(qr == null)
            return new WTHashSet(0, CollectionsHelper.VERSION_FOREIGN_KEY);
        WTSet versions = new WTHashSet(qr.size(), CollectionsHelper.VERSION_FOREIGN_KEY);
        while(qr.hasMoreElements()) 
        {
            Object values[] = (Object[])qr.nextElement();
            String type = (String)values[0];
            long id = ((Number)values[1]).longValue();
            VersionReference ref = SandboxUtilities.createVersionReference(type, id);
            versions.add(ref);
        }
        // With doFilterNVIs, members of FolderedNotVisible type are removed after the query.
        if(doFilterNVIs)
            versions.removeAll(FolderedNotVisible.class, true);
        return versions;
    }

    /**
     * The two config specs are passed in an order set by epmSpecFirst, and the flag itself goes
     * along as the last argument, so the refresh utility knows which spec it received first.
     */
    public Map getRefreshCandidates(WTContainerRef byowner, EPMDocConfigSpec epmdocCs, WTPartConfigSpec partCs, boolean epmSpecFirst)
        throws WTException
    {
        SandboxRefreshUtility refreshUtil = new SandboxRefreshUtility();
        Map result = null;
        if(epmSpecFirst)
            result = refreshUtil.refresh(byowner, epmdocCs, partCs, true);
        else
            result = refreshUtil.refresh(byowner, partCs, epmdocCs, false);
        return result;
    }

    /**
     * Convenience form that uses more than session facts and discards the map the full checkout
     * returns.
     */
    public void checkout(WTCollection referencedReps, WTContainerRef sandboxRef, Folder sandboxFolder, String checkoutNote)
        throws WTException, WTPropertyVetoException, SandboxValidationException
    {
        checkout(referencedReps, sandboxRef, sandboxFolder, checkoutNote, false);
    }

    /**
     * The checkout helper gets the manager service so it can dispatch the sandbox checkout events
     * registered in registerEvents, whose pre-checkout listener may veto.
     */
    public Map checkout(WTCollection referencedReps, WTContainerRef sandboxRef, Folder sandboxFolder, String checkoutNote, boolean useSessionFactsOnly)
        throws WTException, WTPropertyVetoException, SandboxValidationException
    {
        PDMCheckoutUtil pdmCheckoutUtil = new PDMCheckoutUtil(checkoutNote, useSessionFactsOnly, sandboxRef, sandboxFolder, referencedReps);
        pdmCheckoutUtil.setManagerService(getManagerService());
        return pdmCheckoutUtil.checkout();
    }

    public void undoCheckout(WTCollection sandboxCopies)
        throws WTException, WTPropertyVetoException, SandboxValidationException
    {
        undoCheckout(sandboxCopies, false);
    }

    /**
     * Undo-checkout defaults: fixLinks is true and verifyHardLocks false; only the
     * incremental-checkin choice is left to the caller.
     */
    public Set undoCheckout(WTCollection referencedCheckedOutReps, boolean isIncrementalCheckinDesired)
        throws WTException, WTPropertyVetoException, SandboxValidationException
    {
        return undoCheckout(referencedCheckedOutReps, isIncrementalCheckinDesired, true, false);
    }

    public Set undoCheckout(WTCollection referencedCheckedOutReps, boolean isIncrementalCheckinDesired, boolean fixLinks, boolean verifyHardLocks)
        throws WTException, WTPropertyVetoException, SandboxValidationException
    {
        PDMUndoCheckoutUtil pdmUndoCheckoutUtil = new PDMUndoCheckoutUtil(referencedCheckedOutReps);
        return pdmUndoCheckoutUtil.undoCheckout(isIncrementalCheckinDesired, fixLinks, verifyHardLocks, getManagerService());
    }

    public void preCheckinValidate(java.util.Map workingCopyToOtherCacheRepMap)
        throws WTException, CheckinUniquenessException
    {
        preCheckinValidate(workingCopyToOtherCacheRepMap, null);
    }

    /**
     * With no customizer, the default applicator is used. The conflict finder returns null when
     * every working copy can be checked in without an identity clash; any map it returns is
     * carried to the caller inside CheckinUniquenessException.
     */
    public void preCheckinValidate(java.util.Map workingCopyToOtherCacheRepMap, InitialCheckinDataApplicator customizer)
        throws WTException, CheckinUniquenessException
    {
        if(customizer == null)
            customizer = InitialCheckinDataApplicator.getDefaultInstance();
        Map conflict = CheckinConflictFinder.findCheckinIdentityConflicts(workingCopyToOtherCacheRepMap, customizer);
        if(conflict != null)
            throw new CheckinUniquenessException(conflict);
        else
            return;
    }

    /**
     * Simplest checkin: no customizer, not kept checked out, with shares added.
     */
    public void checkin(WTKeyedMap workingCopyToSandboxCopyCheckedInMap, String checkinNote)
        throws WTException, WTPropertyVetoException, SandboxValidationException
    {
        checkin(workingCopyToSandboxCopyCheckedInMap, checkinNote, null, false, true);
    }

    public Map checkin(WTKeyedMap workingCopyToSandboxCopyCheckedInMap, String checkinNote, InitialCheckinDataApplicator customizer, boolean keepCheckedOut)
        throws WTException, WTPropertyVetoException, SandboxValidationException
    {
        return checkin(workingCopyToSandboxCopyCheckedInMap, checkinNote, customizer, keepCheckedOut, true);
    }

    public Map checkin(WTKeyedMap workingCopyToSandboxCopyCheckedInMap, String checkinNote, InitialCheckinDataApplicator customizer, boolean keepCheckedOut, boolean addShare)
        throws WTException, WTPropertyVetoException, SandboxValidationException
    {
        PDMCheckinUtil pdmCheckinUtil = new PDMCheckinUtil(workingCopyToSandboxCopyCheckedInMap);
        return pdmCheckinUtil.checkin(checkinNote, customizer, keepCheckedOut, addShare, getManagerService());
    }

    /**
     * Overload that passes the caller's set through to the checkin helper in place of the addShare
     * flag, so it does not take the add-share default.
     */
    public WTValuedMap checkin(WTKeyedMap workingCopyToSandboxCopyCheckedInMap, String checkinNote, InitialCheckinDataApplicator customizer, boolean keepCheckedOut, WTSet dummySetNotUsed)
        throws WTException, WTPropertyVetoException, SandboxValidationException
    {
        PDMCheckinUtil pdmCheckinUtil = new PDMCheckinUtil(workingCopyToSandboxCopyCheckedInMap);
        return pdmCheckinUtil.checkin(checkinNote, customizer, keepCheckedOut, dummySetNotUsed, getManagerService());
    }

    /**
     * Default form that runs with the baseline check on.
     */
    public SandboxBaseline addToSandboxBaseline(WTCollection references, WTContainerRef sandboxRef)
        throws WTException, SandboxValidationException
    {
        return addToSandboxBaseline(references, sandboxRef, true);
    }

    /**
     * Adds parts, CAD documents and REMA objects to a sandbox baseline. Other types, and
     * references whose class is unknown, are dropped first; if none remain, it returns the
     * existing baseline, which may be null, without opening a transaction. Inside a transaction it
     * gets or creates the baseline, locks it, leaves out objects that have a working copy in the
     * sandbox, adds the rest, and then points the matching shares at their new baseline members.
     */
    public SandboxBaseline addToSandboxBaseline(WTCollection dataRefs, WTContainerRef sandboxRef, boolean performBaselineCheck)
        throws WTException, SandboxValidationException
    {
        logger.trace("addToSandboxBaseline...");
        long start = System.currentTimeMillis();
        WTCollection references = new WTArrayList(dataRefs.size(), dataRefs.getKeyMask());
        for(Iterator iter = dataRefs.iterator(); iter.hasNext();)
        {
            WTReference ref = (WTReference)iter.next();
            Class objClass = ref.getReferencedClass();
            if(objClass != null && (WTPart.class.isAssignableFrom(objClass) || EPMDocument.class.isAssignableFrom(objClass) || RemaFacade.getInstance().isRemaObject(objClass)))
                references.add(ref);
        }

        if(references.isEmpty())
        {
            logger.debug("No object applicable to be added to sandbox baseline.");
            return getSandboxBaseline(sandboxRef);
        }
        Transaction trx = new Transaction();
        SandboxBaseline sandboxBaseline = null;
        try
        {
            trx.start();
            sandboxBaseline = getOrCreateSandboxBaseline(sandboxRef);
            // Locking the baseline row makes concurrent additions to the same sandbox wait for
            // each other, so the membership checks below see a stable baseline.
            PersistenceServerHelper.manager.lock(sandboxBaseline, true);
            long checkPoint1Start = System.currentTimeMillis();
            Set referencedBasedOnWorkingCopies = GetSubsetWithWorkingCopyInSandbox.get(references, sandboxRef, false, true);
            if(logger.isTraceEnabled())
            {
                long checkPoint1End = System.currentTimeMillis();
                logger.trace("addToSandboxBaseline: " + "getSubsetWithWorkingCopyInSandbox" + " finished in [" + (checkPoint1End - checkPoint1Start) + "] ms.");
            }
            WTKeyedMap baselineEntries = null;
            // With the baseline check off, objects that already have an entry in this baseline are
            // looked up here and left out along with the working-copy ones, so they are not added
            // twice.
            if(!performBaselineCheck)
            {
                baselineEntries = GetBaselineEntries.get(references, sandboxBaseline.getPersistInfo().getObjectIdentifier().getId(), false, true);
                referencedBasedOnWorkingCopies.addAll(baselineEntries.wtKeySet());
            }
            references.removeAll(referencedBasedOnWorkingCopies);
            if(!references.isEmpty())
            {
                long checkPoint2Start = System.currentTimeMillis();
                sandboxBaseline = (SandboxBaseline)BaselineHelper.service.addToBaseline(references, sandboxBaseline);
                if(logger.isTraceEnabled())
                {
                    long checkPoint2End = System.currentTimeMillis();
                    logger.trace("addToSandboxBaseline: " + "addToBaseline" + " finished in [" + (checkPoint2End - checkPoint2Start) + "] ms.");
                }
                assignBaselineMemberRefsToShares(references, sandboxBaseline);
            }
            // Setting trx to null after commit tells the finally block not to roll back; any
            // exception before this leaves trx set, and the work is rolled back.
            trx.commit();
            trx = null;
        }
        finally
        {
            if(trx != null)
                trx.rollback();
            if(logger.isTraceEnabled())
            {
                long end = System.currentTimeMillis();
                logger.trace("addToSandboxBaseline: method finished in [" + (end - start) + "] ms.");
            }
        }
        return sandboxBaseline;
    }

    /**
     * Sets each share's baseline-member reference for the given iterations. Per class, it finds
     * triples of share, baseline member and target where the share's versioned branch equals the
     * target's branch, the member links this baseline to the target, and the share is aimed at the
     * baseline's container. It then clears the reference on any other share still pointing at
     * those members and stores every changed share in one update, inside a nested transaction.
     */
    private void assignBaselineMemberRefsToShares(WTCollection referencedIterations, SandboxBaseline sbBaseline)
        throws WTException
    {
        logger.trace("assignBaselineMemberRefsToShares...");
        long start = System.currentTimeMillis();
        long sandboxBaselineId = sbBaseline.getPersistInfo().getObjectIdentifier().getId();
        long contId = ((ObjectIdentifier)sbBaseline.getContainerReference().getKey()).getId();
        Transaction trx = new Transaction();
        try
        {
            trx.start();
            WTCollection shares = new WTHashSet(referencedIterations.size());
            WTCollection baselineMember = new WTHashSet(referencedIterations.size());
            // The copy is keyed by object identifier, so subCollection and toIdArray work from the
            // persisted ids of the given iterations.
            WTCollection iterationObjects = new WTArrayList(referencedIterations, CollectionsHelper.OBJECT_IDENTIFIER);
            long checkPoint1Start = System.currentTimeMillis();
            for(Iterator classesWithPrincipalId = referencedIterations.classIterator(); classesWithPrincipalId.hasNext();)
            {
                Class theClass = (Class)classesWithPrincipalId.next();
                if(logger.isTraceEnabled())
                    logger.trace("assignBaselineMemberRefsToShares table to search " + theClass);
                WTCollection targets = iterationObjects.subCollection(theClass, false);
                QuerySpec qs = new QuerySpec();
                int iCompositeMap = qs.appendClassList(wt.inf.sharing.SharedContainerMap.class, true);
                int iBaselineMember = qs.appendClassList(wt.vc.baseline.BaselineMember.class, true);
                int iTargets = qs.appendClassList(theClass, false);
                qs.appendWhere(new SearchCondition(QueryUtil.getOidAttr(), "IN", new ArrayExpression(targets.toIdArray())), new int[] {
                    iTargets
                });
                qs.appendAnd();
                qs.appendWhere(new SearchCondition(SharedContainerMap.class, "sharedVersionRef.key.branchId", theClass, "iterationInfo.branchId"), new int[] {
                    iCompositeMap, iTargets
                });
                qs.appendAnd();
                qs.appendWhere(new SearchCondition(BaselineMember.class, "roleBObjectRef.key.id", theClass, "thePersistInfo.theObjectIdentifier.id"), new int[] {
                    iBaselineMember, iTargets
                });
                qs.appendAnd();
                qs.appendWhere(new SearchCondition(BaselineMember.class, "roleAObjectRef.key.id", "=", sandboxBaselineId), new int[] {
                    iBaselineMember
                });
                qs.appendAnd();
                qs.appendWhere(new SearchCondition(SharedContainerMap.class, "targetContainerRef.key.id", "=", contId), new int[] {
                    iCompositeMap
                });
                QueryResult qr = PersistenceHelper.manager.find((StatementSpec)qs);
                if(logger.isTraceEnabled())
                {
                    logger.trace("query is " + qs);
                    long checkPoint1End = System.currentTimeMillis();
                    logger.trace("assignBaselineMemberRefsToShares: " + "check point 1" + " finished in [" + (checkPoint1End - checkPoint1Start) + "] ms.");
                }
                if(logger.isTraceEnabled())
                    logger.trace("Found number of objects " + qr.size());
                checkPoint1Start = System.currentTimeMillis();
                while(qr.hasMoreElements())
                {
                    Object cur[] = (Object[])qr.nextElement();
                    SharedContainerMap share = (SharedContainerMap)cur[0];
                    BaselineMember baseline = (BaselineMember)cur[1];
                    share.setBaselineMemberRef(ObjectReference.newObjectReference(baseline));
                    shares.add(share);
                    baselineMember.add(baseline);
                }

                if(logger.isTraceEnabled())
                {
                    long checkPoint1End = System.currentTimeMillis();
                    logger.trace("assignBaselineMemberRefsToShares: " + "processing query result" + " finished in [" + (checkPoint1End - checkPoint1Start) + "] ms.");
                }
            }

            // Other shares that point at the same baseline members but were not matched above get
            // their reference cleared, so after the update each of these members is referenced
            // only by the shares matched for this container. This step runs only when at least one
            // share was matched.
            if(shares.size() > 0)
            {
                long checkPoint2Start = System.currentTimeMillis();
                QuerySpec qs = new QuerySpec();
                qs.appendClassList(SharedContainerMap.class, true);
                qs.appendWhere(new SearchCondition(new ClassAttribute(SharedContainerMap.class, "baselineMemberRef.key.id"), "IN", new ArrayExpression(baselineMember.toIdArray())), new int[] {
                    0
                });
                qs.appendAnd();
                qs.appendWhere(new SearchCondition(new ClassAttribute(SharedContainerMap.class, "thePersistInfo.theObjectIdentifier.id"), "NOT IN", new ArrayExpression(shares.toIdArray())), new int[] {
                    0
                });
                QueryResult qr = PersistenceHelper.manager.find((StatementSpec)qs);
                while(qr.hasMoreElements()) 
                {
                    Object cur[] = (Object[])qr.nextElement();
                    SharedContainerMap share = (SharedContainerMap)cur[0];
                    share.setBaselineMemberRef(null);
                    shares.add(share);
                }
                if(logger.isTraceEnabled())
                {
                    long checkPoint2End = System.currentTimeMillis();
                    logger.trace("assignBaselineMemberRefsToShares: " + "checkpoint 2" + " finished in [" + (checkPoint2End - checkPoint2Start) + "] ms.");
                }
            }
            // The update runs even when no share changed; the set is then empty.
            PersistenceServerHelper.manager.update(shares);
            trx.commit();
            trx = null;
        }
        finally
        {
            if(trx != null)
                trx.rollback();
            if(logger.isTraceEnabled())
            {
                long end = System.currentTimeMillis();
                logger.trace("assignBaselineMemberRefsToShares: method finished in [" + (end - start) + "] ms.");
            }
        }
    }

    public void removeObjects(WTCollection sandboxCopies)
        throws WTException, WTPropertyVetoException
    {
        removeObjects(sandboxCopies, false);
    }

    /**
     * Removal is fully delegated; suppressIterationHistoryNotification is passed through
     * unchanged.
     */
    public void removeObjects(WTCollection sandboxCopies, boolean suppressIterationHistoryNotification)
        throws WTException, WTPropertyVetoException
    {
        logger.trace("StandardSandboxService: removeObjects() STARTED");
        RemoveObjects.execute(sandboxCopies, suppressIterationHistoryNotification);
        logger.trace("StandardSandboxService: removeObjects() FINISHED");
    }

    public WTCollection convertIOPState(WTCollection sandboxCopies, boolean checkinState, Folder precedentRoomFolder)
        throws WTException
    {
        return (new IOPStatusConverter()).execute(sandboxCopies, checkinState, precedentRoomFolder);
    }

    /**
     * Finds the next iteration: a row of exactly the same class (descendant classes excluded)
     * whose predecessor is this item and whose branch id matches. For Workable classes a
     * work-in-progress condition built from three states is added. Zero rows gives null, one gives
     * that row, and two or more throw as ambiguous.
     */
    public Iterated getSuccessorIteration(Iterated checkedInItem)
        throws WTException
    {
        logger.trace("entering getSuccessorIteration...");
        QuerySpec qs = new QuerySpec(checkedInItem.getClass());
        try
        {
            qs.setDescendantQuery(false);
        }
        catch(WTPropertyVetoException e)
        {
            throw new WTException(e);
        }
        qs.appendWhere(new SearchCondition(checkedInItem.getClass(), "iterationInfo.predecessor.key.id", "=", checkedInItem.getPersistInfo().getObjectIdentifier().getId()), new int[] {
            0
        });
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(checkedInItem.getClass(), "iterationInfo.branchId", "=", checkedInItem.getBranchIdentifier()), new int[] {
            0
        });
        if(checkedInItem instanceof Workable)
        {
            SearchCondition wipSC = WorkInProgressHelper.getSearchCondition(checkedInItem.getClass(), false, new WorkInProgressState[] {
                WorkInProgressState.PRIVATE_WORKING, WorkInProgressState.TO_DELETED, WorkInProgressState.PRIVATE_TO_DELETED
            });
            qs.appendAnd();
            qs.appendWhere(wipSC, new int[] {
                0
            });
        }
        QueryResult results = PersistenceHelper.manager.find((StatementSpec)qs);
        if(results.size() > 1)
            throw new WTException("getSuccessorIteration: Ambiguous successor");
        else
            return results.hasMoreElements() ? (Iterated)results.nextElement() : null;
    }

    /**
     * Non-inflating lookup, so only a reference is returned. The map is read with the caller's
     * reference, so a match depends on that reference equalling the key built in the cache or
     * query.
     */
    private ObjectReference getSandboxBaselineRef(WTContainerRef sandboxRef)
        throws WTException
    {
        boolean getAll = false;
        Map map = getSandboxToBaselineRefMap(Collections.singleton(sandboxRef), getAll);
        return (ObjectReference)map.get(sandboxRef);
    }

    /**
     * True when any checkout link carries this branch id as its working-copy reference; only that
     * one column is selected, since the row content is never read.
     */
    private boolean isWorkingCopyBranchId(long branchId)
        throws WTException
    {
        QuerySpec qs = new QuerySpec();
        int linkPos = qs.appendClassList(wt.sandbox.SandboxCheckoutLink.class, false);
        ClassAttribute att = QueryUtil.getSclWrkgCopyRefAttr();
        qs.appendSelect(att, new int[] {
            linkPos
        }, false);
        qs.appendWhere(new SearchCondition(att, "=", new ConstantExpression(new Long(branchId))), new int[] {
            linkPos
        });
        QueryResult qr = PersistenceServerHelper.manager.query(qs);
        return qr != null && qr.hasMoreElements();
    }

    /**
     * Uncached query of sandbox baselines by container id. With getValues it selects whole
     * SandboxBaseline objects; otherwise it selects only container id and baseline id and builds
     * references without loading the baselines. Keys are rebuilt as Project2 references from the
     * container id. References with no ids give an empty id array, which returns an empty map
     * without querying.
     */
    private static Map getSandboxToBaselineRefMapIgnoreLocalCache(Collection containerRefs, boolean getValues)
        throws WTException
    {
        if(containerRefs == null || containerRefs.isEmpty())
            return new HashMap(0);
        long contIds[] = Utilities.getObjectReferenceIds(containerRefs);
        if(contIds.length == 0)
            return new HashMap(0);
        QuerySpec qs = new QuerySpec();
        int sbPos = qs.appendClassList(SandboxBaseline.class, false);
        if(getValues)
        {
            qs.setSelect(sbPos, true);
        } else
        {
            ClassAttribute att = new ClassAttribute(SandboxBaseline.class, "containerReference.key.id");
            qs.appendSelect(att, new int[] {
                sbPos
            }, false);
            qs.appendSelect(new ClassAttribute(SandboxBaseline.class, "thePersistInfo.theObjectIdentifier.id"), new int[] {
                sbPos
            }, false);
        }
        appendContainingContainerIdInCriteria(qs, sbPos, contIds);
        QueryResult qr = PersistenceServerHelper.manager.query(qs);
        if(qr == null)
            return new HashMap(0);
        Map map = new HashMap(qr.size());
        while(qr.hasMoreElements()) 
        {
            Object val = qr.nextElement();
            long contId;
            ObjectReference sandboxBaseLineRef;
            if(getValues)
            {
                // When whole objects are selected, a row may come back wrapped in a one-element
                // array, so it is unwrapped before the cast.
                if(val instanceof Object[])
                    val = ((Object[])val)[0];
                SandboxBaseline sandboxBaseline = (SandboxBaseline)val;
                contId = Utilities.getId(sandboxBaseline.getContainerReference());
                sandboxBaseLineRef = ObjectReference.newObjectReference(sandboxBaseline);
            } else
            {
                Object array[] = (Object[])val;
                contId = ((Number)array[0]).longValue();
                long sandboxBaseLineId = ((Number)array[1]).longValue();
                sandboxBaseLineRef = Utilities.createReference(SandboxBaseline.class, sandboxBaseLineId);
            }
            WTReference contRef = ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(wt.projmgmt.admin.Project2.class, contId));
            map.put(contRef, sandboxBaseLineRef);
        }
        return map;
    }

    /**
     * Get-or-create with a second check. A quick lookup returns an existing baseline; otherwise,
     * inside a transaction, it locks the container, looks again, and stores a new baseline only if
     * still none is found. The lock makes concurrent callers wait for one another, so only one of
     * them creates a baseline for the container. The second lookup reaches the database because
     * misses are never cached.
     */
    private SandboxBaseline getOrCreateSandboxBaseline(WTContainerRef sandboxRef)
        throws WTException
    {
        logger.trace("Entering getOrCreateSandboxBaseline...");
        long start = System.currentTimeMillis();
        SandboxBaseline sandboxBaseline = getSandboxBaseline(sandboxRef);
        if(sandboxBaseline != null)
            return sandboxBaseline;
        Transaction trx = new Transaction();
        try
        {
            trx.start();
            WTContainer container = Utilities.getContainer(sandboxRef, true);
            PersistenceServerHelper.manager.lock(container, true);
            sandboxBaseline = getSandboxBaseline(sandboxRef);
            long checkPoint1Start = System.currentTimeMillis();
            if(sandboxBaseline == null)
            {
                sandboxBaseline = SandboxBaseline.newSandboxBaseline();
                sandboxBaseline.setContainerReference(sandboxRef);
                sandboxBaseline = (SandboxBaseline)PersistenceHelper.manager.store(sandboxBaseline);
            }
            trx.commit();
            if(logger.isTraceEnabled())
            {
                long checkPoint1End = System.currentTimeMillis();
                logger.trace("getOrCreateSandboxBaseline: " + "creating a sandbox baseline" + " finished in [" + (checkPoint1End - checkPoint1Start) + "] ms.");
            }
            trx = null;
        }
        catch(WTPropertyVetoException e)
        {
            throw new WTException(e);
        }
        finally
        {
            if(trx != null)
                trx.rollback();
            if(logger.isTraceEnabled())
            {
                long end = System.currentTimeMillis();
                logger.trace("getOrCreateSandboxBaseline: method finished in [" + (end - start) + "] ms.");
            }
        }
        return sandboxBaseline;
    }

    /**
     * Collects, per target container, the shared version references of parts, CAD documents and
     * REMA objects from the removed shares, then removes all their iterations from that
     * container's sandbox baseline. Containers without a baseline are remembered so each is looked
     * up once; shares with no version or no target container are skipped.
     */
    private void removeObsoleteSharesFromSandboxBaselines(WTCollection shares)
        throws WTException
    {
        Map containerToIterationObjectRefSetMap = new HashMap();
        Map containerToSandboxBaselineMap = new HashMap();
        Set nonExistingSandboxBaselineContainerRefSet = new HashSet();
        for(Iterator shareItr = shares.persistableIterator(); shareItr.hasNext();)
        {
            SharedContainerMap share = (SharedContainerMap)shareItr.next();
            VersionReference iteration = share.getSharedVersionRef();
            if(iteration != null)
            {
                WTContainerRef sharedToContainerRef = share.getTargetContainerRef();
                if(sharedToContainerRef != null && !nonExistingSandboxBaselineContainerRefSet.contains(sharedToContainerRef))
                {
                    Class iteratedClass = iteration.getReferencedClass();
                    if(iteratedClass != null && (WTPart.class.isAssignableFrom(iteratedClass) || EPMDocument.class.isAssignableFrom(iteratedClass) || RemaFacade.getInstance().isRemaObject(iteratedClass)))
                    {
                        SandboxBaseline sandboxBaseline = (SandboxBaseline)containerToSandboxBaselineMap.get(sharedToContainerRef);
                        if(sandboxBaseline == null)
                        {
                            sandboxBaseline = getSandboxBaseline(sharedToContainerRef);
                            if(sandboxBaseline == null)
                            {
                                nonExistingSandboxBaselineContainerRefSet.add(sharedToContainerRef);
                                continue;
                            }
                            containerToSandboxBaselineMap.put(sharedToContainerRef, sandboxBaseline);
                        }
                        WTSet sandboxIterations = (WTSet)containerToIterationObjectRefSetMap.get(sharedToContainerRef);
                        if(sandboxIterations == null)
                        {
                            sandboxIterations = new WTHashSet(16, CollectionsHelper.VERSION_FOREIGN_KEY);
                            containerToIterationObjectRefSetMap.put(sharedToContainerRef, sandboxIterations);
                        }
                        sandboxIterations.add(iteration);
                    }
                }
            }
        }

        for(Iterator containerEntryItr = containerToIterationObjectRefSetMap.entrySet().iterator(); containerEntryItr.hasNext();)
        {
            java.util.Map.Entry containerEntry = (java.util.Map.Entry)containerEntryItr.next();
            WTContainerRef container = (WTContainerRef)containerEntry.getKey();
            SandboxBaseline baseline = (SandboxBaseline)containerToSandboxBaselineMap.get(container);
            WTSet iterationObjectsToVerify = (WTSet)containerToIterationObjectRefSetMap.get(container);
            RemoveAllIterationsFromBaseline.execute(iterationObjectsToVerify, container, true, baseline);
        }

    }

    /**
     * Among the project references only, it finds projects that contain at least one Interoperable
     * in the IOP_O_O interop state. Non-project containers are ignored, and when none are projects
     * it returns an empty set without querying. Results land in a set keyed by object identifier.
     */
    private static WTSet getContainersWithActiveWorkingCopies(WTCollection contRefs)
        throws WTException
    {
        WTCollection projRefs = contRefs.subCollection(wt.projmgmt.admin.Project2.class);
        if(projRefs.isEmpty())
            return new WTHashSet(0);
        QuerySpec qs = new QuerySpec(wt.projmgmt.admin.Project2.class);
        qs.setAdvancedQueryEnabled(true);
        int fromPos = qs.appendClassList(wt.sandbox.Interoperable.class, false);
        ClassAttribute att = new ClassAttribute(wt.inf.container.WTContainer.class, "thePersistInfo.theObjectIdentifier.id");
        qs.appendWhere(new SearchCondition(att, "IN", new ArrayExpression(projRefs.toIdArray())), new int[] {
            0
        });
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(att, "=", QueryUtil.getCntrAttr()), new int[] {
            0, fromPos
        });
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(QueryUtil.getIStatetr(), "=", new ConstantExpression(IOPState.IOP_O_O)), new int[] {
            fromPos
        });
        if(logger.isDebugEnabled())
            logger.debug("getContainersWithActiveWorkingCopies:  query = " + qs.toString());
        WTHashSet ret = new WTHashSet(projRefs.size(), CollectionsHelper.OBJECT_IDENTIFIER);
        PersistenceHelper.manager.find(qs, ret);
        return ret;
    }

    /**
     * Works on a copy of the targets reduced to Interoperable objects. Conflict checks and the two
     * vetoes run before the cleanup steps, so an exception stops the delete before any sandbox
     * copy is touched or any extra delete is issued. The cleanup order matters too: the
     * terminal-descendant cascade fills the transaction sets that the last step reads.
     */
    private void processMultiPreDeletionEvent(PersistenceManagerEvent event)
        throws WTException
    {
        WTCollection targets = new WTArrayList((WTCollection)event.getEventTarget());
        logger.debug("Entering processMultiPreDeletionEvent ...");
        targets.retainAll(wt.sandbox.Interoperable.class, true);
        if(targets.isEmpty())
        {
            return;
        } else
        {
            SandboxHelper.checkDeleteConflicts(targets);
            vetoDeletionOfActiveWorkingCopies(targets);
            vetoDeletionOfUnresolvedSandboxBaselineMembers(targets);
            processPreDeletionOfCheckedInCopies(targets);
            processPreDeletionOfObjectsWithTerminalDescendents(targets);
            processPreDeletionOfTerminalObjectsWithSuccessors(targets);
            logger.debug("Exiting processMultiPreDeletionEvent ...");
            return;
        }
    }

    /**
     * Cascades a delete to hidden copies made from the targets. It first drops targets already
     * deleted by an earlier cascade, targets that are themselves hidden, and targets whose master
     * is in the version-control delete set. Then it queries hidden working copies and hidden
     * sandbox copies tied to the rest, records them in transaction sets, and deletes them with
     * access enforcement off, non-latest iterations first.
     */
    private void processPreDeletionOfObjectsWithTerminalDescendents(WTCollection referencedVersions)
        throws WTException
    {
        logger.debug("Entering processPreDeletionOfObjectsWithTerminalDescendents ...");
        WTSet deletingIterations = (WTSet)Transaction.getInContext(StandardVersionControlService.SVCS_DELETE_KEY, true, false);
        WTSet deletedFromKnownContext = (WTSet)Transaction.getInContext(METHOD_CONTEXT_KNOWN_TERMINAL_ITERATIONS_TO_DELETE, true, false);
        WTCollection targetIterations = new WTHashSet(referencedVersions);
        if(deletedFromKnownContext != null)
            targetIterations.removeAll(deletedFromKnownContext);
        WTCollection hidedObjects = SandboxHelper.getHiddenObjects(targetIterations);
        targetIterations.removeAll(hidedObjects);
        Iterator iter = SandboxUtilities.getPersistableIterator(targetIterations);
        while(iter.hasNext()) 
        {
            Interoperable interop = (Interoperable)iter.next();
            WTReference masterRef = interop.getMasterReference();
            // The version-control delete set is checked for the target's master, so targets whose
            // whole master is being deleted are left to that operation.
            if(deletingIterations != null && deletingIterations.contains(masterRef))
                iter.remove();
        }
        if(targetIterations.isEmpty())
            return;
        // A union of two subqueries per class, added by getQuerySpecForHiddenBranches; all rows
        // land in one set of descendant iterations.
        CompoundQuerySpec qs = new CompoundQuerySpec();
        qs.setAdvancedQueryEnabled(true);
        try
        {
            qs.setSetOperator(SetOperator.UNION);
        }
        catch(WTPropertyVetoException e)
        {
            throw new QueryException(e);
        }
        for(Iterator classItr = targetIterations.classIterator(); classItr.hasNext();)
        {
            Class clsItr = (Class)classItr.next();
            WTCollection currentTargetIterations = targetIterations.subCollection(clsItr, false);
            getQuerySpecForHiddenBranches(clsItr, new ArrayExpression(currentTargetIterations.toIdArray()), qs);
        }

        WTHashSet descendentIterations = new WTHashSet();
        PersistenceServerHelper.manager.query(qs, descendentIterations);
        if(descendentIterations.isEmpty())
            return;
        if(logger.isDebugEnabled())
            logger.debug("processPreDeletionOfObjectsWithTerminalDescendents:  " + descendentIterations);
        WTHashSet lastIterations = new WTHashSet(descendentIterations.size());
        WTHashSet nonLatestIterations = new WTHashSet(descendentIterations.size());
        Interoperable memberVersioned;
        for(iter = SandboxUtilities.getPersistableIterator(descendentIterations); iter.hasNext();)
        {
            memberVersioned = (Interoperable)iter.next();
            // Descendants already in the version-control delete set are not deleted here. Latest
            // iterations are deleted as they are; non-latest ones first get their iteration state
            // set from the string unctrld.
            if(deletingIterations == null || !deletingIterations.contains(memberVersioned))
                if(memberVersioned.isLatestIteration())
                {
                    lastIterations.connect(memberVersioned, descendentIterations);
                } else
                {
                    try
                    {
                        memberVersioned.getIterationInfo().setState(IterationState.toIterationState("unctrld"));
                    }
                    catch(WTPropertyVetoException e)
                    {
                        throw new WTException(e);
                    }
                    nonLatestIterations.connect(memberVersioned, descendentIterations);
                }
        }

        // The descendants are added to the folder service's override set in the transaction map so
        // its link cleanup may act on them; the set is created on first use within the
        // transaction.
        if(!Transaction.containsKeyInContext(StandardFolderService.OVERRIDE_ACCESS_FOR_CLEANUP_LINK, true, false))
            Transaction.getGlobalMap().put(StandardFolderService.OVERRIDE_ACCESS_FOR_CLEANUP_LINK, new WTHashSet(WTHashSet.getInitialCapacity(descendentIterations.size())));
        ((WTSet)Transaction.getInContext(StandardFolderService.OVERRIDE_ACCESS_FOR_CLEANUP_LINK, true, false)).connectAll(descendentIterations);
        boolean setAccessEnforcedFalse = false;
        boolean needToResetAccessEnforcement = SessionServerHelper.manager.setAccessEnforced(setAccessEnforcedFalse);
        try
        {
            WTCollection containerReferenceWTSet = new WTHashSet(descendentIterations.size());
            // Collects container references of every descendant and inflates them in a single call
            // while access enforcement is off.
            for(Iterator refeItr = descendentIterations.persistableIterator(); refeItr.hasNext(); containerReferenceWTSet.add(((WTContained)refeItr.next()).getContainerReference()));
            containerReferenceWTSet.inflate();
            // Records the non-latest iterations as already known, so the pre-delete event raised
            // by the deletes below does not send them back through this method.
            if(!Transaction.containsKeyInContext(METHOD_CONTEXT_KNOWN_TERMINAL_ITERATIONS_TO_DELETE, true, false))
                Transaction.getGlobalMap().put(METHOD_CONTEXT_KNOWN_TERMINAL_ITERATIONS_TO_DELETE, new WTHashSet(WTHashSet.getInitialCapacity(nonLatestIterations.size())));
            ((WTSet)Transaction.getInContext(METHOD_CONTEXT_KNOWN_TERMINAL_ITERATIONS_TO_DELETE, true, false)).connectAll(nonLatestIterations);
            // Records all descendants so processPreDeletionOfTerminalObjectsWithSuccessors skips
            // them when their own pre-delete event arrives.
            if(!Transaction.containsKeyInContext(TRANSACTION_TERMINAL_ITERATIONS_TO_DELETE_DUETO_PDMDELETE, true, false))
                Transaction.getGlobalMap().put(TRANSACTION_TERMINAL_ITERATIONS_TO_DELETE_DUETO_PDMDELETE, new WTHashSet(WTHashSet.getInitialCapacity(descendentIterations.size())));
            ((WTSet)Transaction.getInContext(TRANSACTION_TERMINAL_ITERATIONS_TO_DELETE_DUETO_PDMDELETE, true, false)).connectAll(descendentIterations);
            PersistenceHelper.manager.delete(nonLatestIterations);
            PersistenceHelper.manager.delete(lastIterations);
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(needToResetAccessEnforcement);
            logger.debug("Exiting processPreDeletionOfObjectsWithTerminalDescendents ...");
        }
    }

    private static void appendContainingContainerIdInCriteria(QuerySpec qs, int querClassPos, long contIds[])
        throws WTException
    {
        ClassAttribute att = new ClassAttribute(wt.inf.container.WTContained.class, "containerReference.key.id");
        qs.appendWhere(new SearchCondition(att, "IN", new ArrayExpression(contIds)), new int[] {
            querClassPos
        });
    }

    /**
     * Adds two subqueries for one class, both limited to that exact class and to rows in the
     * terminal, deprecated or abandoned interop state. The first finds working copies whose
     * checkout link names one of the ids as original; the second finds sandbox copies whose
     * checkin link names one of the ids as checked-in copy. Each selects the object identifier as
     * a reference, and the caller combines them by union.
     */
    private void getQuerySpecForHiddenBranches(Class clsRef, ArrayExpression iterIds, CompoundQuerySpec qs)
        throws QueryException
    {
        String iopValues[] = {
            IOPState.IOP_TERMINAL.toString(), IOPState.IOP_DEPRECATED.toString(), IOPState.IOP_ABANDONED.toString()
        };
        SearchCondition anyHiddenIterations = new SearchCondition(QueryUtil.getIStatetr(), "IN", new ArrayExpression(iopValues));
        QuerySpec subQsForCheckins = new QuerySpec();
        subQsForCheckins.setAdvancedQueryEnabled(true);
        int checkedInCopyIndex = subQsForCheckins.appendClassList(clsRef, false);
        int boLinkRef = subQsForCheckins.appendClassList(wt.sandbox.SandboxCheckinLink.class, false);
        try
        {
            subQsForCheckins.setDescendantQuery(false);
        }
        catch(WTPropertyVetoException e)
        {
            throw new QueryException(e);
        }
        subQsForCheckins.appendSelectReference("thePersistInfo.theObjectIdentifier", checkedInCopyIndex, true);
        subQsForCheckins.appendWhere(new SearchCondition(QueryUtil.getSChkINRoleAAttr(), "=", QueryUtil.getOidAttr()), new int[] {
            boLinkRef, checkedInCopyIndex
        });
        subQsForCheckins.appendAnd();
        subQsForCheckins.appendWhere(new SearchCondition(QueryUtil.getSChkINRoleBAttr(), "IN", iterIds), new int[] {
            boLinkRef
        });
        subQsForCheckins.appendAnd();
        subQsForCheckins.appendWhere(anyHiddenIterations, new int[] {
            checkedInCopyIndex
        });
        QuerySpec subQsForCheckouts = new QuerySpec();
        subQsForCheckouts.setAdvancedQueryEnabled(true);
        int workingCopyIndex = subQsForCheckouts.appendClassList(clsRef, false);
        int wrLinkRef = subQsForCheckouts.appendClassList(wt.sandbox.SandboxCheckoutLink.class, false);
        try
        {
            subQsForCheckouts.setDescendantQuery(false);
        }
        catch(WTPropertyVetoException e)
        {
            throw new QueryException(e);
        }
        subQsForCheckouts.appendSelectReference("thePersistInfo.theObjectIdentifier", workingCopyIndex, true);
        subQsForCheckouts.appendWhere(new SearchCondition(QueryUtil.getSclOrigCopyRefAttr(), "IN", iterIds), new int[] {
            wrLinkRef
        });
        subQsForCheckouts.appendAnd();
        subQsForCheckouts.appendWhere(new SearchCondition(QueryUtil.getSclWrkgCopyRefAttr(), "=", QueryUtil.getBranchIdAttr()), new int[] {
            wrLinkRef, workingCopyIndex
        });
        subQsForCheckouts.appendAnd();
        subQsForCheckouts.appendWhere(anyHiddenIterations, new int[] {
            workingCopyIndex
        });
        qs.addComponent(subQsForCheckouts);
        qs.addComponent(subQsForCheckins);
        if(logger.isTraceEnabled())
            logger.trace("StandardSandboxService.getQuerySpecForHiddenBranches() " + qs.toString());
    }

    /**
     * Unlinks hidden targets from their predecessor iterations, except those the
     * terminal-descendant cascade is already deleting. If nothing hidden remains, no unlink call
     * is made.
     */
    private void processPreDeletionOfTerminalObjectsWithSuccessors(WTCollection referencedVersions)
        throws WTException
    {
        logger.debug("Entering processPreDeletionOfTerminalObjectsWithSuccessors ...");
        WTCollection hidedObjects = SandboxHelper.getHiddenObjects(referencedVersions);
        if(hidedObjects.isEmpty())
            return;
        WTSet deletedFromKnownContext = (WTSet)Transaction.getInContext(TRANSACTION_TERMINAL_ITERATIONS_TO_DELETE_DUETO_PDMDELETE, true, false);
        if(deletedFromKnownContext != null)
            hidedObjects.removeAll(deletedFromKnownContext);
        if(hidedObjects.isEmpty())
        {
            return;
        } else
        {
            VersionControlServerHelper.service.unlinkPredecessorIterations(hidedObjects, referencedVersions);
            return;
        }
    }

    private void vetoDeletionOfUnresolvedSandboxBaselineMembers(WTCollection referencedVersions)
        throws WTException
    {
        WTArrayList unfixedSandboxBaselineMembers = new WTArrayList();
        WTArrayList iterationsToAnalyze = new WTArrayList(referencedVersions.size());
        iterationsToAnalyze.connectAll(referencedVersions);
        Iterator iter = SandboxUtilities.getPersistableIterator(iterationsToAnalyze);
        while(iter.hasNext()) 
        {
            Iterated iteration = (Iterated)iter.next();
            if(iteration.isLatestIteration())
                iter.remove();
        }
        // Selects the class name and id of baseline members whose baseline side is a
        // SandboxBaseline and whose member side is one of the targets, loading the matching
        // members into the list.
        QuerySpec qs = new QuerySpec();
        int bfPos = qs.appendClassList(wt.vc.baseline.BaselineMember.class, false);
        int sbPos = qs.appendClassList(wt.sandbox.SandboxBaseline.class, false);
        try
        {
            qs.setDescendantsIncluded(false, bfPos);
        }
        catch(WTPropertyVetoException e)
        {
            throw new WTException(e);
        }
        qs.appendSelectAttribute("roleBObjectRef.key.classname", bfPos, false);
        qs.appendSelectAttribute("roleBObjectRef.key.id", bfPos, false);
        qs.appendWhere(new SearchCondition(wt.vc.baseline.BaselineMember.class, "roleAObjectRef.key.id", wt.sandbox.SandboxBaseline.class, "thePersistInfo.theObjectIdentifier.id"), new int[] {
            bfPos, sbPos
        });
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(wt.vc.baseline.BaselineMember.class, "roleBObjectRef.key.id", referencedVersions.toIdArray()), new int[] {
            bfPos
        });
        PersistenceServerHelper.manager.query(qs, unfixedSandboxBaselineMembers);
        unfixedSandboxBaselineMembers.connectAll(referencedVersions, false);
        // A member passes when it carries a resolution for either the sandbox-baseline-member
        // delete conflict or the project-share delete conflict; only members with neither stay in
        // the list and block the delete.
        for(iter = SandboxUtilities.getPersistableIterator(unfixedSandboxBaselineMembers); iter.hasNext();)
        {
            Iterated iteration = (Iterated)iter.next();
            if(ConflictServerHelper.getResolution(iteration, SandboxConflictType.SANDBOX_BASELINE_MEMBER_DELETE) == null && ConflictServerHelper.getResolution(iteration, SharingConflictType.PROJECT_SHARE_DELETE) == null)
                continue;
            iter.remove();
        }

        if(!unfixedSandboxBaselineMembers.isEmpty())
        {
            // Builds a comma-separated list of display names, using concept plus iteration
            // identifier for versioned objects, for example "P1 A.3, D2 B.1". Capacity is
            // estimated at 50 characters per member.
            StringBuffer messageBuffer = new StringBuffer(unfixedSandboxBaselineMembers.size() * 50);
            for(iter = SandboxUtilities.getPersistableIterator(unfixedSandboxBaselineMembers); iter.hasNext();)
            {
                Persistable eachObject = (Persistable)iter.next();
                DisplayIdentity id = IdentityFactory.getDisplayIdentity(eachObject);
                messageBuffer.append(id instanceof VersionedDisplayIdentity ? ((VersionedDisplayIdentity)id).getConceptDisplayIdentity() + " " + ((VersionedDisplayIdentity)id).getIterationDisplayIdentity().getDisplayIdentifier() : id.toString());
                if(iter.hasNext())
                    messageBuffer.append(", ");
            }

            WTMessage msg = new WTMessage("wt.sandbox.sandboxResource", "36", new Object[] {
                messageBuffer.toString()
            });
            // The conflict offers one resolution type, allowing the sandbox baseline member
            // delete, and names it as the default; a caller that retries with that resolution
            // passes the check above.
            throw new ConflictException(new ConflictElement[] {
                new ConflictElement(SandboxConflictType.SANDBOX_BASELINE_MEMBER_DELETE, new ResolutionType[] {
                    SandboxResolutionType.ALLOW_SANDBOX_BASELINE_MEMBER_DELETE
                }, SandboxResolutionType.ALLOW_SANDBOX_BASELINE_MEMBER_DELETE, unfixedSandboxBaselineMembers, msg)
            });
        }
    }

    /**
     * Cheap in-memory filter first (latest, not checked out, non-initial one-off version), then
     * one subset query over the candidates. If any target is a working copy, the whole delete is
     * vetoed with every such copy listed.
     */
    private void vetoDeletionOfActiveWorkingCopies(WTCollection referencedVersions)
        throws WTException
    {
        WTCollection iterations = new WTArrayList(referencedVersions.size());
        for(Iterator iter = SandboxUtilities.getPersistableIterator(referencedVersions); iter.hasNext();)
        {
            Persistable pst = (Persistable)iter.next();
            if(couldBeSandboxWorkingCopy(pst, false, true))
                iterations.add(pst);
        }

        if(iterations.isEmpty())
            return;
        WTSet workingCopies = (WTSet)getSandboxWorkingCopySubset(iterations, true);
        if(!workingCopies.isEmpty())
            throw SandboxValidationException.newSandboxValidationException("0", workingCopies);
    }

    /**
     * For targets outside project containers, it finds their sandbox copies with access
     * enforcement off and adds them to a transaction-wide set. It registers UndoCheckinHandler
     * once per transaction to deal with those copies at commit. Targets whose container is a
     * project, and an empty result, end the method early.
     */
    private void processPreDeletionOfCheckedInCopies(WTCollection referencedVersions)
        throws WTException
    {
        logger.trace("entering processPreDeletionOfCheckedInCopies...");
        WTCollection iterations = new WTArrayList(referencedVersions.size());
        for(Iterator iter = SandboxUtilities.getPersistableIterator(referencedVersions); iter.hasNext();)
        {
            WTContained nvi = (WTContained)iter.next();
            WTContainerRef cRef = nvi.getContainerReference();
            if(cRef != null)
            {
                Class clazz = cRef.getReferencedClass();
                // objects that live in a project are skipped
                if(clazz != null && Project2.class.isAssignableFrom(clazz))
                    continue;
            }
            iterations.add(nvi);
        }

        if(iterations.isEmpty())
            return;
        WTSet sandboxItems = getSandboxCopiesNoAcl(iterations, false);
        if(sandboxItems.isEmpty())
            return;
        Map tansactionGlobalMap = Transaction.getGlobalMap();
        WTSet symbleSet = (WTSet)tansactionGlobalMap.get(SANDBOX_COPIES_WITH_CHECKIN_COPIES_BEING_DELETED_KEY);
        if(symbleSet == null)
        {
            symbleSet = new WTHashSet(sandboxItems.size());
            tansactionGlobalMap.put(SANDBOX_COPIES_WITH_CHECKIN_COPIES_BEING_DELETED_KEY, symbleSet);
        }
        symbleSet.addAll(sandboxItems);
        if(tansactionGlobalMap.get(UNDO_CHECKIN_HANDLER_INSTALLED_KEY) == null)
        {
            Transaction.addTransactionListener(UNDO_CHECKIN_HANDLER);
            tansactionGlobalMap.put(UNDO_CHECKIN_HANDLER_INSTALLED_KEY, Boolean.TRUE);
        }
    }

    /**
     * In-memory test for a possible working copy. Null or empty one-off values, or the value 0,
     * give false, so labels "", "0" and null fail and "1" passes. With latestCheckedInOnly, the
     * object must also be the latest iteration and not in the CHECKED_OUT interop state.
     */
    private static boolean couldBeSandboxWorkingCopy(Persistable pst, boolean considerLatestOnly, boolean latestCheckedInOnly)
    {
        if(!(pst instanceof Interoperable))
            return false;
        Interoperable iop = (Interoperable)pst;
        if(latestCheckedInOnly)
        {
            if(!iop.getIterationInfo().isLatest())
                return false;
            InteropInfo iopInfo = iop.getInteropInfo();
            if(iopInfo.getState().equals(InteropState.CHECKED_OUT))
                return false;
        }
        // working copies carry a non-initial one-off version
        OneOffVersionIdentifier ooVerId = iop.getOneOffVersionIdentifier();
        if(ooVerId == null)
            return false;
        String ooVerIdStr = ooVerId.getValue();
        if(ooVerIdStr == null)
            return false;
        if(ooVerIdStr.length() == 0)
            return false;
        if("0".equals(ooVerIdStr))
            return false;
        return true;
    }

    private void validateInSameOrg(WTValuedMap checkout2SandboxMap)
        throws WTException
    {
        if(!ON_DEMAND)
            return;
        Set entrySet = checkout2SandboxMap.entrySet();
        WTValuedMap.WTValuedEntry entry;
        // The loop's update clause runs the pairwise check after each entry is read, so every
        // original and working-copy pair is validated in turn, and the first mismatch throws.
        for(Iterator it = entrySet.iterator(); it.hasNext(); validateInSameOrg(entry.getKeyAsPersistable(), entry.getValueAsPersistable()))
            entry = (WTValuedMap.WTValuedEntry)it.next();

    }

    /**
     * Only pairs where both objects are WTContained are compared; their organization containers
     * are compared with equals, and the mismatch message comes from resource key 37. Any other
     * pair passes without a check.
     */
    private void validateInSameOrg(Persistable e1, Persistable e2)
        throws WTException
    {
        if(!ON_DEMAND)
            return;
        boolean isE1Cont = e1 instanceof WTContained;
        boolean isE2Cont = e2 instanceof WTContained;
        boolean sameOrg = false;
        if(isE1Cont && isE2Cont)
        {
            Object o1 = WTContainerHelper.service.getOrgContainer((WTContained)e1);
            Object o2 = WTContainerHelper.service.getOrgContainer((WTContained)e2);
            sameOrg = o1.equals(o2);
            if(!sameOrg)
                throw new WTException("wt.sandbox.sandboxResource", "37", null);
        }
    }

    /**
     * Builds the where clause for the Interoperable view: when addLocked is false, NOT locker
     * equals the creator; then creator equals the id; then latest iteration. Each extra term is
     * joined with AND. With addLocked true, objects the creator has locked are included.
     */
    private static void appendIOPCriteria(ClassViewExpression from, long creatorId, boolean addLocked)
        throws WTException
    {
        ClassAttribute creatorAtt = new ClassAttribute(wt.sandbox.Interoperable.class, "iterationInfo.creator.key.id");
        ConstantExpression creatorVal = new ConstantExpression(new Long(creatorId));
        SearchCondition creatorEqualsSC = new SearchCondition(creatorAtt, "=", creatorVal);
        SearchCondition lastIterSC = new SearchCondition(QueryUtil.getLatestIterAttr(), "TRUE");
        CompositeWhereExpression where = new CompositeWhereExpression();
        try
        {
            if(!addLocked)
            {
                ConstantExpression lockerVal = new ConstantExpression(new Long(creatorId));
                ClassAttribute lockerAtt = new ClassAttribute(wt.sandbox.Interoperable.class, "lock.locker.key.id");
                SearchCondition lockerEqualsSC = new SearchCondition(lockerAtt, "=", lockerVal);
                where.append(new NegatedExpression(lockerEqualsSC));
                where.setOperator(LogicalOperator.AND);
            }
            where.append(creatorEqualsSC);
            where.setOperator(LogicalOperator.AND);
            where.append(lastIterSC);
            from.setWhere(where);
        }
        catch(WTPropertyVetoException e)
        {
            throw new QueryException(e);
        }
        if(logger.isDebugEnabled())
            logger.debug(from.getWhere().toString());
    }

    /**
     * Returns the first row only, unwrapping a row that arrives as an object array, and returns
     * null for a null or empty result.
     */
    private static Persistable getSinglePersistableFromQueryResult(QueryResult rslt)
    {
        if(rslt == null)
            return null;
        if(rslt.hasMoreElements())
        {
            Object obj = rslt.nextElement();
            if(obj instanceof Object[])
                obj = ((Object[])obj)[0];
            return (Persistable)obj;
        } else
        {
            return null;
        }
    }

    /**
     * Returns -1 when no reference is given and there is no session principal; getWorkingCopies
     * reads that value as "return nothing".
     */
    private long getPrincipalId(WTPrincipalReference principalRef)
        throws WTException
    {
        long principalId = -1L;
        if(principalRef != null)
        {
            principalId = Utilities.getId(principalRef);
        } else
        {
            WTPrincipal principal = SessionHelper.getPrincipal();
            if(principal != null)
                principalId = principal.getPersistInfo().getObjectIdentifier().getId();
        }
        return principalId;
    }

    public Collection<Persistable> getInteropObjects(Persistable rootObject)
        throws WTException
    {
        return GetIOPObjects.get(rootObject);
    }

    /**
     * Skips dispatch for a null target or an empty collection target; a target that is not a
     * collection counts as one object and is dispatched. Dispatch is vetoable, so a listener such
     * as the pre-checkout org check can abort the calling operation by throwing.
     */
    public void emitSandboxMultiEvent(SandboxServiceMultiEvent sandBoxEvent)
        throws WTException
    {
        if(logger.isDebugEnabled())
            logger.debug("=> emitSandboxMultiEvent: " + sandBoxEvent.getEventType() + "\n   maps = " + sandBoxEvent.getEventTarget());
        if(sandBoxEvent.getEventTarget() == null)
        {
            if(logger.isDebugEnabled())
                logger.debug("   emitSandboxMultiEvent - OUT: null list");
            return;
        }
        Collection eventTarget = sandBoxEvent.getEventTarget() instanceof Collection ? (Collection)sandBoxEvent.getEventTarget() : null;
        int eventTargetSize = eventTarget != null ? eventTarget.size() : 1;
        if(!(eventTargetSize > 0))
        {
            if(logger.isDebugEnabled())
                logger.debug("   emitSandboxMultiEvent - OUT: empty list");
            return;
        }
        getManagerService().dispatchVetoableMultiObjectEvent(sandBoxEvent, sandBoxEvent.getEventKey());
        if(logger.isDebugEnabled())
            logger.debug("   emitSandboxMultiEvent - OUT");
    }

    public WTValuedMap findCADNameConflictsInProject(WTContainerRef cRef)
        throws WTException
    {
        return (new FindCADNameConflicts()).findInPDM(cRef);
    }

    public WTValuedMap replaceProjectObjsWithPDMObjs(WTValuedMap projMap, Folder checkOutFolderRef)
        throws WTException
    {
        return ReplaceProjectObjectUtility.performReplacement(projMap, checkOutFolderRef);
    }

    public WTValuedMap replaceProjectObjsWithPDMObjs(WTValuedMap projMap)
        throws WTException
    {
        return ReplaceProjectObjectUtility.performReplacement(projMap);
    }

    public void getOriginalCopyShareRefs(WTCollection sandboxCopies, WTCollection SMContainerMaps)
        throws WTException
    {
        GetOriginalCopyShareRefs.get(sandboxCopies, SMContainerMaps);
    }

    /**
     * Before a new version is made, each Interoperable target is set to the CHECKED_IN interop
     * state and its lock is released if it holds one; a veto from the setter is rethrown as
     * WTException.
     */
    private void resetInteropState(WTCollection objectCol)
        throws WTException
    {
        Interoperable obj;
        for(Iterator it = objectCol.persistableIterator(); it.hasNext();)
        {
            obj = (Interoperable)it.next();
            wt.sandbox.InteropInfo iop_info = obj.getInteropInfo();
            try
            {
                iop_info.setState(InteropState.CHECKED_IN);
                doLockCheck(obj);
            }
            catch(WTPropertyVetoException e)
            {
                throw new WTException(e);
            }
        }

    }

    private void doLockCheck(Interoperable toCheckObj)
        throws WTException, WTPropertyVetoException
    {
        if(LockHelper.isLocked(toCheckObj))
            LockHelper.releaseLock(toCheckObj);
    }

    /**
     * Static field initializers run in textual order, so the map key declared above already exists
     * when the cleaner is built here. ON_DEMAND uses a non-short-circuit or, so both properties
     * are read. Any failure is printed and raised as ExceptionInInitializerError, leaving the
     * class unusable.
     */
    static 
    {
        METHOD_CONTEXT_CONT_REF_TO_SB_BASELINE_MAP_CLEANER = new MethodContextCleaner(METHOD_CONTEXT_CONT_REF_TO_SB_BASELINE_MAP_KEY);
        SANDBOX_COPIES_WITH_CHECKIN_COPIES_BEING_DELETED_KEY = new Object();
        UNDO_CHECKIN_HANDLER_INSTALLED_KEY = new Object();
        SANDBOX_REMOVE_OBJECTS_KEY = SandboxConstants.SANDBOX_REMOVE_OBJECTS_KEY;
        try
        {
            logger = LogR.getLogger(wt.sandbox.StandardSandboxService.class.getName());
            WTProperties properties = WTProperties.getLocalProperties();
            ON_DEMAND = properties.getProperty("wt.inf.container.onDemand", false) | properties.getProperty("wt.inf.container.restrictCrossOrgDataUse", false);
        }
        catch(Throwable t)
        {
            System.err.println("Error initializing wt.sandbox.StandardSandboxService");
            t.printStackTrace(System.err);
            throw new ExceptionInInitializerError(t);
        }
    }

    /**
     * Transaction listener that removes one fixed key from the current method context on commit
     * and on rollback alike. A single static instance serves every transaction, and
     * getSandboxToBaselineRefMap guards against adding it twice.
     */
    private static final class MethodContextCleaner
        implements TransactionListener
    {

        public void notifyCommit()
        {
            MethodContext.getContext().remove(methodContextKey);
        }

        public void notifyRollback()
        {
            MethodContext.getContext().remove(methodContextKey);
        }

        private final Object methodContextKey;

        MethodContextCleaner(Object methodContextKey)
        {
            this.methodContextKey = methodContextKey;
        }
    }

}
