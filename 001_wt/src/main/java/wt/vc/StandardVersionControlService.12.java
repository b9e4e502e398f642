package wt.vc;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainHelper;
import wt.admin.DomainAdministered;
import wt.admin.DomainAdministeredHelper;
import wt.events.summary.DeleteSummaryEvent;
import wt.events.summary.MoveSummaryEvent;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.fc.manifest.Manifest;
import wt.fc.manifest.ManifestServerHelper;
import wt.folder.CabinetReference;
import wt.folder.Folder;
import wt.folder.FolderEntry;
import wt.folder.FolderHelper;
import wt.identity.IdentityFactory;
import wt.notify.Notifiable;
import wt.org.WTPrincipalReference;
import wt.ownership.Ownable;
import wt.ownership.OwnershipHelper;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.ufid.Federatable;
import wt.ufid.Ufid;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
 * Implements the version control service
 */

@SuppressWarnings("serial")
public class StandardVersionControlService extends StandardManager implements VersionControlService, Serializable
{
    /**
     * Key of the HistoricalIterationsTracker in the transaction's local map.
     */
    private static final Object HISTORICAL_ITERATIONS_KEY = new Object();

    /**
     * Position of the single queried class in the from list, passed to appendWhere.
     */
    private static final int[] ARRAY_OF_ZERO = {0};

    /**
     * Returns the ufids of the iterations linked to the given one by merge
     * info links, or null if there are none.
     */
    private Ufid[] getMergeUfidsOf(Iterated iteration, boolean findSources) throws WTException {
        // Returns null, not an empty array, when there are no links. It also returns null for a
        // null iteration or one that is not both Versioned and Federatable.
        Ufid[] ufids = null;
        if (iteration != null && iteration instanceof Versioned && iteration instanceof Federatable) {
            Class linkClass = MergeInfoLink.class;
            QuerySpec spec = new QuerySpec(linkClass);
            // With findSources the given iteration is matched on role B and the source iterations
            // are returned. Otherwise it is matched on role A and the merged iterations are
            // returned.
            String roleAttr = findSources ? "roleBObjectRef.key.id" : "roleAObjectRef.key.id";
            spec.appendWhere(new SearchCondition(linkClass, roleAttr, "=", PersistenceHelper.getObjectIdentifier(iteration).getId()),
                    ARRAY_OF_ZERO);
            QueryResult result = PersistenceServerHelper.manager.query(spec);
            if (result != null && result.size() > 0) {
                Vector ufidList = new Vector();
                while (result.hasMoreElements()) {
                    MergeInfoLink link = (MergeInfoLink)result.nextElement();
                    ufidList.add(getUfidOf(findSources ? link.getSourceIteration() : link.getMergedIteration()));
                }
                if (ufidList.size() > 0) {
                    ufids = new Ufid[ufidList.size()];
                    ufidList.copyInto(ufids);
                }
            }
        }
        return ufids;
    }

    /**
     * Returns distinct master ids; the HashSet drops duplicates and keeps no order. With
     * fromMastered every element must be Mastered, otherwise Iterated, or the cast fails. Empty
     * input gives an empty array.
     */
    private long[] getMasterIds(WTCollection wtcol, boolean fromMastered) throws WTException {
        Iterator iter = wtcol.persistableIterator();
        HashSet set = new HashSet();
        while (iter.hasNext()) {
            if (fromMastered) {
                set.add(new Long(PersistenceHelper.getObjectIdentifier((Mastered)iter.next()).getId()));
            } else {
                set.add(new Long(PersistenceHelper.getObjectIdentifier(((Iterated)iter.next()).getMaster()).getId()));
            }
        }
        Long[] tmp = (Long[])set.toArray(new Long[set.size()]);
        long[] masterIds = new long[tmp.length];
        for (int i = 0; i < tmp.length; i++) {
            masterIds[i] = tmp[i].longValue();
        }
        return masterIds;
    }

    /**
     * Returns distinct branch ids of Iterated elements, in no particular order.
     */
    private long[] getBranchIds(WTCollection wtcol) throws WTException {
        Iterator iter = wtcol.persistableIterator();
        HashSet set = new HashSet();
        while (iter.hasNext()) {
                set.add(new Long(((Iterated)iter.next()).getBranchIdentifier()));
        }
        Long[] tmp = (Long[])set.toArray(new Long[set.size()]);
        long[] branchIds = new long[tmp.length];
        for (int i = 0; i < tmp.length; i++) {
            branchIds[i] = tmp[i].longValue();
        }
        return branchIds;
    }

    /**
     * Returns one id per element in iterator order. The array is sized from size(), so the
     * iterator must yield exactly that many persistables.
     */
    private long[] getObjectIds(WTCollection wtcol) throws WTException {
        Iterator iter = wtcol.persistableIterator();
        long[] objectIds = new long[wtcol.size()];
        int i = 0;
        while (iter.hasNext()) {
            objectIds[i] = PersistenceHelper.getObjectIdentifier((Persistable)iter.next()).getId();
            i++;
        }
        return objectIds;
    }
    
    protected void addDirective(WTCollection objsToDelete) throws WTException
    {
        // Registers, against the before-completion manifest, one ad hoc foreign key existence
        // directive per class present in objsToDelete. It covers rows of that class whose
        // iterationInfo.predecessor id points at an object in objsToDelete.
        Manifest manifest = PersistenceServerHelper.getGlobalTransactionManifest(Transaction.BEFORE_COMPLETION_MANIFEST_KEY);
        Iterator members = objsToDelete.classIterator();
        while (members.hasNext()) {
            Class currentClass = (Class)members.next();
            ManifestServerHelper.addQueryAdhocForeignKeyExistenceDirective(
                currentClass,
                "iterationInfo.predecessor.key.id",
                currentClass,
                "thePersistInfo.theObjectIdentifier.id",
                objsToDelete,
                manifest,
                "REFERENTIAL_INTEGRITY_DIRECTIVE_KEY"
            );
        }

        // Contribute iterations being deleted to summary event.
        DeleteSummaryEvent.getSummaryEvent().contribute(objsToDelete);
    }
    
    /**
     * The list lives in the transaction's global map, so entries accumulate over every call in the
     * transaction. It is created on first use.
     */
    private void putInTXMapForDelete(WTCollection c) throws WTException
    {
        Map map = Transaction.getGlobalMap();

        /*
         * Add the set of iterations deleted to the map.
         */
        WTArrayList list = (WTArrayList)map.get("VC_ALL_DELETED_ITERATIONS");
        if(list == null) {
            list = new WTArrayList();
            map.put("VC_ALL_DELETED_ITERATIONS", list);
        }
        
        list.addAll(c);
    }

    private boolean existsInTXMapForDelete(ObjectReference ref) throws WTException
    {
        boolean result = false;

        WTArrayList list = (WTArrayList)(Transaction.getGlobalMap().get("VC_ALL_DELETED_ITERATIONS"));
        if (list == null) return result;

        // Matching is by QueryKey, so a different reference object to the same persistent object
        // still counts. Returns false when nothing was recorded in this transaction.
        QueryKey refKey = ref.getKey();
        
        for (Iterator itr = list.referenceIterator(); itr.hasNext();) {
            ObjectReference cur = (ObjectReference)itr.next();
            if (cur != null && cur.getKey().equals(refKey)) {
                result = true;
                break;
            }
        }
            
        return result;
    }



    /**
     * This method checks to make sure that if the iteration being rolled
     * up is the first iteration of a branch and there is more than 1 
     * iteration from branch, all iterations from branch should be rolled up
     * back to the first iteration of branch
     * Similarly, if the iteration being rolled back is the last latest iteration
     * and there is more than one iteration from the branch, then iterations back
     * up to the first iteration of branch, which is to be rolled back.
     * 
     * @param iterations
     * @param rollupMap
     * @param rollbackMap
     */
    private void throwPreRollupRollbackEvents( WTArrayList[][] iterations, HashMap<Long, Vector<Iterated>> rollupMap,
            HashMap<Long, Vector<Iterated>> rollbackMap )
        throws WTException, WTPropertyVetoException
    {                    
        // Maps the predecessor of a branch's last iteration to the iterations that get a
        // PRE_ROLLBACK event. That predecessor is null when the last iteration has none, which a
        // HashMap accepts as a key. rollupMap and rollbackMap are filled for the caller, keyed by
        // branch id, so a later list on the same branch replaces an earlier one.
        HashMap preRollbackMap = new HashMap();
        //For all branches throw pre rollup/rollback event.
        for ( int i = 0; i < iterations.length; i++ )
        {
            for ( int j = 0; j < iterations[i].length; j++ )
            {
                //if last iteration on branch is the latest then we need to throw pre-rollback event.
                {
                    // Each list is one branch: its first element is checked as the branch's first
                    // iteration and its last as the latest. An empty list fails on the lookup at
                    // index -1.
                    WTArrayList iterList = iterations[i][j];
                    Iterated iter = (Iterated)iterList.getPersistable( iterList.size() - 1 );
                    Iterated predeccessor = iter.getIterationInfo().getPredecessor() == null ? null : (Iterated)iter.getIterationInfo().getPredecessor().getObject();
                    Iterated firstIteration = (Iterated)iterList.getPersistable(0);
                    boolean isIterLatest = VersionControlHelper.isLatestIteration(iter);
                    boolean isFirstIteration = isFirstIteration(firstIteration);
                    if ( isIterLatest )
                    {
                        int endOfVector = iterList.size();
                        if ( iterList.size() > 1 )
                        {
                            //stop at the first iteration back from the end that is not the predecessor of the last one.
                            ObjectReference predeccessorRef = iter.getIterationInfo().getPredecessor();
                            // predeccessorRef stays fixed to the last iteration's predecessor and
                            // is not moved back with k. Take [a,b,c] where c's predecessor is b.
                            // At k=1 b matches, and at k=0 a does not, so endOfVector is 0.
                            // rollbackMap then gets all three, but no pre-rollback is recorded.
                            for ( int k = iterList.size() - 2; k >= 0; k-- )
                            {
                                ObjectReference iterRef = ObjectReference.newObjectReference( (Iterated)iterList.getPersistable( k ) );
                                if ( !iterRef.equals( predeccessorRef ) )
                                {
                                    endOfVector = k;
                                    break;
                                }
                            }
                        }
                        // A pre-rollback is recorded only here, and not when the list starts at
                        // the branch's first iteration. endOfVector stays at the list size only
                        // for a single iteration or for a pair whose first element is the last
                        // one's predecessor.
                        if (endOfVector == iterList.size())
                        {
                            //unless the first iteration of the branch is included,
                            //throw pre-rollback for the whole list
                            if( !isFirstIteration )
                            {
                                rollbackMap.put( Long.valueOf( iter.getBranchIdentifier() ), wtArrayListToVector( iterList, 0, iterList.size() ) );
                                preRollbackMap.put( predeccessor, wtArrayListToVector( iterList, 0, iterList.size() ) );
                            }
                        }
                        else                            
                            rollbackMap.put( Long.valueOf( iter.getBranchIdentifier() ), wtArrayListToVector( iterList, endOfVector, iterList.size() ) );
                        
                    }                    
                    //if first iteration on branch is the first iteration of branch adjust vector accordingly.
                    if( isFirstIteration  )
                    {
                        int endOfVector = iterList.size();
                        if ( iterList.size() > 1 )
                        {
                            ObjectReference predecessorRef = iter.getIterationInfo().getPredecessor();
                            
                            // Unlike the loop above, predecessorRef walks back with k, so each
                            // element is compared to the predecessor of the one after it. The loop
                            // does not break, so the lowest break wins. Take [a,b,d] where b's
                            // predecessor is a and d's is c. At k=1 there is a break (endOfVector
                            // 2), at k=0 a match, so the rollup covers [a,b].
                            for ( int k = iterList.size() - 2; k >= 0; k-- )
                            {
                                Iterated curIter = (Iterated)iterList.getPersistable( k );
                                ObjectReference iterRef = ObjectReference.newObjectReference( curIter );
                                if ( !iterRef.equals( predecessorRef ) )
                                {
                                    endOfVector = k + 1;
                                }
                                predecessorRef = curIter.getIterationInfo().getPredecessor();
                            }
                        }
                        // An unbroken chain covers the whole list, but gets no rollup entry when
                        // its last iteration is the latest.
                        if ( endOfVector == iterList.size() )
                        {
                            //unless the latest iteration is included, throw pre-rollup for the whole list
                            if( !isIterLatest )
                                rollupMap.put( Long.valueOf( iter.getBranchIdentifier() ), wtArrayListToVector( iterList, 0, iterList.size() ) );                            
                        }
                        else
                            rollupMap.put( Long.valueOf( iter.getBranchIdentifier() ), wtArrayListToVector( iterList, 0, endOfVector ) );                            
                    }
                }
            }
        }
        // throw pre rollup and pre rollback events.
        for ( Iterator iterations1 = rollupMap.values().iterator(); iterations1.hasNext(); )
        {
            Vector iters = (Vector)iterations1.next();
            dispatchVetoableEvent( "PRE_ROLLUP", iters );
        }
        // PRE_ROLLBACK goes out only for preRollbackMap, with the predecessor as an extra
        // argument. rollbackMap entries made in the else branch above get no pre event here.
        for ( Object obj : preRollbackMap.keySet() )
        {
            dispatchVetoableEvent( "PRE_ROLLBACK",
                                   (Vector)preRollbackMap.get( obj ), obj );
        }        
    }

    
    /**
     * Throws the post rollup and post rollback events for each branch.
     * @param rollupMap
     * @param rollbackMap
     * @param rollupIterations
     * @param rollbackIterations
     * @throws WTPropertyVetoException 
     * @throws WTException 
     */
    private void throwPostRollupRollbackEvents( HashMap<Long, Vector<Iterated>> rollupMap, HashMap<Long, Vector<Iterated>> rollbackMap,
            HashMap<Long, Iterated> rollupIterations, HashMap<Long, Iterated> rollbackIterations )
    throws WTException, WTPropertyVetoException
    {        
        //For all branches throw post rollup/rollback event.
        for ( Iterator branchIds = rollupMap.keySet().iterator(); branchIds.hasNext();   )
        {
            Long curBranchId = (Long)branchIds.next();
            // One event per branch with a rollup entry, carrying whatever rollupIterations holds
            // for that branch id.
            dispatchVetoableEvent( "POST_ROLLUP", (Iterated)rollupIterations.get( curBranchId ) );
        }
        for ( Iterator branchIds = rollbackMap.keySet().iterator(); branchIds.hasNext();   )
        {
            Long curBranchId = (Long)branchIds.next();
            dispatchVetoableEvent( "POST_ROLLBACK", (Iterated)rollbackIterations.get( curBranchId ) );
        }
    }

    /**
     * Copies the half-open range [startNdx, endNdx); equal indices give an empty vector. Capacity
     * is the full list size whatever the range.
     */
    private Vector<Iterated> wtArrayListToVector(WTArrayList iterList, int startNdx, int endNdx)
    throws WTException
    {
        Vector<Iterated> iterations = new Vector<Iterated>( iterList.size() );
        for( int m = startNdx; m < endNdx; m++ )
        {
            Iterated current = (Iterated)iterList.getPersistable( m );
            iterations.add( current );
        }        
        return iterations;
    }
    
    /**
     * Records the iterations being checked in with the transaction's tracker.
     * 
     * @param iterations the iterations being checked in
     */
    private void preCheckin(WTValuedMap iterations) throws WTException {
        // One tracker per transaction, created on first use. preChangeFolder, postChangeFolder and
        // postChangeDomain look it up under the same key.
        HistoricalIterationsTracker tracker = (HistoricalIterationsTracker)
            Transaction.getCurrentTransaction().getLocalMap().get(
                HISTORICAL_ITERATIONS_KEY);

        if (tracker == null) {
            tracker = new HistoricalIterationsTracker();
            Transaction.getCurrentTransaction().getLocalMap().put(
                HISTORICAL_ITERATIONS_KEY, tracker);
        }
        
        tracker.addIterationsInCheckin(iterations.wtValues());
    }


    private void preChangeFolder(WTValuedMap oldMappings, WTValuedMap newMappings)
        throws WTException
    {
        HistoricalIterationsTracker tracker =
        (HistoricalIterationsTracker)Transaction.getInContext(HISTORICAL_ITERATIONS_KEY, false, false);
        
        // A missing tracker means no filtering, so every Iterated key is considered. The tracker
        // is created only once an iteration actually changes domain.
        for (Iterator itr = oldMappings.entrySet().iterator(); itr.hasNext();) {
            WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry)itr.next();
            FolderEntry key = (FolderEntry)entry.getKeyAsPersistable();
            
            if (key instanceof Iterated &&
                (tracker == null ||
                 tracker.isUpdateByChangeFolderNeeded((Iterated)key))) {
                DomainAdministered oldAdminDomain = (DomainAdministered)entry.getValueAsPersistable();
                DomainAdministered newAdminDomain = (DomainAdministered)newMappings.getPersistable(key);
                
                // Nothing to track when the move stays within the
                // same domain
                if (!DomainAdministeredHelper.sameAdministrativeDomain(oldAdminDomain, newAdminDomain)) {
                    if (tracker == null) {
                        tracker = new HistoricalIterationsTracker();
                        Transaction.getCurrentTransaction().getLocalMap().put(
                            HISTORICAL_ITERATIONS_KEY, tracker);
                    }
                    
                    tracker.addIterationInChangeFolder((Iterated)key);
                }
            }
        }         
    }

    
    /**
     * Updates historical iteration domain, cabinet, and owner as
     * necessary during a change folder which affects the folder,
     * cabinet, or owner of the moved entry.
     * 
     * @param oldFolders the old folders that each item was controlled in
     * @param newFolders the new folders that each iteration belongs to
     */
    private void postChangeFolder(WTValuedMap oldFolders, WTValuedMap newFolders)
        throws WTException
    {
        // Access enforcement is off while history is updated. The previous setting is restored in
        // the finally block even when an exception is thrown.
        boolean historyExempt = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            HistoricalIterationsTracker tracker =
            (HistoricalIterationsTracker)Transaction.getInContext(HISTORICAL_ITERATIONS_KEY, false, false);
                      
            // Only the iterations among the moved entries are handled
            WTCollection items = new WTHashSet(newFolders.wtKeySet().subCollection(Iterated.class, true));
            
            QueryResult allIterations = getAllIterationsOf(items);
            
            // Collect up iterations by branch
            Map allIterationsByBranch = VersionControlServerHelper.mapByBranch(new WTHashSet(allIterations));
            
            // Moved iterations grouped by their old folder
            Map workingCollections = new HashMap();
            
            for (Iterator itr = items.persistableIterator(); itr.hasNext();) {
                FolderEntry key = (FolderEntry)itr.next();

                // items holds only Iterated entries. With no tracker every moved iteration is
                // handled; with one, only those it flags.
                if (tracker == null ||
                    (key instanceof Iterated &&
                     tracker.isUpdateByChangeFolderNeeded((Iterated)key))) {
                    Folder oldFolder = (Folder)oldFolders.getPersistable(key);
                    ObjectReference oldFolderRef = ObjectReference.newObjectReference(oldFolder);
                    
                    AdminDomainRef oldAdminDomainRef = DomainAdministeredHelper.getAdminDomainRef((DomainAdministered)oldFolder);
                    CabinetReference oldCab = FolderHelper.getCabinetReference(oldFolder);
                    WTPrincipalReference oldOwner = OwnershipHelper.getOwnerReference((Ownable)oldFolder);
                    
                    Folder newFolder = (Folder)newFolders.getPersistable(key);
                    ObjectReference newFolderRef = ObjectReference.newObjectReference(newFolder);
                    AdminDomainRef newAdminDomainRef = null;

                    CabinetReference newCab = null;
                    WTPrincipalReference newOwner = null;

                    if (newFolder instanceof DomainAdministered) {
                        newAdminDomainRef = DomainAdministeredHelper.getAdminDomainRef((DomainAdministered)newFolder);
                    }
                    
                    newCab = FolderHelper.getCabinetReference(newFolder);
                    if (newFolder instanceof Ownable) {
                        newOwner = OwnershipHelper.getOwnerReference((Ownable)newFolder);
                    }
                    
                    // An iteration is queued only if its domain, cabinet, owner or folder changed.
                    // newAdminDomainRef and newOwner stay null when the new folder is not
                    // DomainAdministered or not Ownable.
                    if (!refsEqual(oldAdminDomainRef, newAdminDomainRef) ||
                        !refsEqual(oldCab, newCab) ||
                        !refsEqual(oldOwner, newOwner) ||
                        !refsEqual(oldFolderRef, newFolderRef)) {
                        if (!refsEqual(oldFolderRef, newFolderRef)) {
                            // Send a move notification for every other
                            // iteration in the history of the moved one
                            if(key instanceof Notifiable && !(key instanceof Workable
                            		&& WorkInProgressHelper.isCheckedOut((Workable)key))) {
                            	Iterator iter = ((WTSet)allIterationsByBranch.get(new Long(((Iterated)key).getBranchIdentifier()))).persistableIterator();
                            	FolderEntry eachObject = null;
                            	while(iter.hasNext()) {
                            		eachObject = (FolderEntry)iter.next();
                            		if(!PersistenceHelper.isEquivalent(key, eachObject))
                            			MoveSummaryEvent.getSummaryEvent().contribute((Notifiable)eachObject, oldFolder, newFolder);
                            	}
                            }

                        }

                        // Grouping by old folder lets one updateHistoricalIterations call per
                        // folder pass that folder's domain, cabinet, owner and folder reference.
                        if (!workingCollections.containsKey(oldFolder)) {
                            workingCollections.put(oldFolder, new WTArrayList());
                        }
                        ((WTCollection)workingCollections.get(oldFolder)).add(key);
                    }
                }
            }
     
            
            // For the given items, set all historical to have the
            // proper owner, cabinet, and folder
            for (Iterator itr = workingCollections.entrySet().iterator(); itr.hasNext();) {
                Map.Entry entry = (Map.Entry)itr.next();
                Folder oldFolder = (Folder)entry.getKey();
                WTCollection collection = (WTCollection)entry.getValue();
    
                ObjectReference oldFolderRef = ObjectReference.newObjectReference(oldFolder);

                // The old folder is cast to DomainAdministered and Ownable here and above, so it
                // must be both.
                AdminDomainRef oldAdminDomainRef = DomainAdministeredHelper.getAdminDomainRef((DomainAdministered)oldFolder);
                CabinetReference oldCab = FolderHelper.getCabinetReference(oldFolder);
                WTPrincipalReference oldOwner = OwnershipHelper.getOwnerReference((Ownable)oldFolder);

                updateHistoricalIterations(collection,
                                           oldAdminDomainRef,
                                           oldCab,
                                           oldOwner,
                                           oldFolderRef);
            }
        } finally {
            SessionServerHelper.manager.setAccessEnforced(historyExempt);
        }
    }

    private QueryResult getAllIterationsOf(WTCollection collection)
        throws WTException
    {
        // Queries the class name and id of all iterations on the
        // branches of the given items, one query per iterated class,
        // combined with a union.
        List queries = new ArrayList();
        
        WTSet items = new WTHashSet(collection.size(),2);
        items.addAll(collection);
        // The ids from toIdArray are matched against iterationInfo.branchId of each Iterated
        // class; classes that are not Iterated get no query.
        long[] branchIds = items.toIdArray();
        
        for (Iterator itr = collection.classIterator(); itr.hasNext();) {
            Class clazz = (Class)itr.next();
            if (!Iterated.class.isAssignableFrom(clazz)) {
                continue;
            }
            QuerySpec spec = new QuerySpec();
            int firstPos = spec.appendClassList(clazz, false);
            int[] ints = new int[] { firstPos };
            spec.appendSelect(new ClassAttribute(clazz, "thePersistInfo.theObjectIdentifier.classname"),
                              ints,
                              false);
            spec.appendSelect(new ClassAttribute(clazz, "thePersistInfo.theObjectIdentifier.id"),
                              ints,
                              false);
            spec.appendWhere(new SearchCondition(clazz,
                                                 "iterationInfo.branchId",
                                                 branchIds),
                             ints);

            
            queries.add(spec);
        }

        // UNION_ALL keeps duplicate rows; each row holds a class name and an id.
        StatementSpec superStatement = VersionControlServerHelper.getStatementSpec(queries, SetOperator.UNION_ALL);
         return PersistenceServerHelper.manager.query(superStatement);
    }


    private void preChangeDomain(WTList pids, WTList mappedDomains)
        throws WTException
    {
        List displayIdentities = null;
        List domainPaths = null;
        for (ListIterator iter = pids.referenceListIterator(); iter.hasNext();) {
            DomainAdministered obj = (DomainAdministered)((WTReference)iter.next()).getObject();
            
            if (obj instanceof Iterated) {
                // Latest iterations may change domain; any other iteration makes the whole call
                // fail.
                if (VersionControlHelper.isLatestIteration((Iterated)obj)) {
                    continue;
                }

                if(displayIdentities == null) {
                    displayIdentities = new LinkedList();
                    domainPaths = new LinkedList();
                }

                displayIdentities.add(IdentityFactory.getDisplayIdentity(obj));

                AdminDomainRef domain;
                if (mappedDomains.size() == 1) {
                    domain = (AdminDomainRef)mappedDomains.get(0);
                } else {
                    // mappedDomains holds either one domain for all pids or one per pid at the
                    // same index. previousIndex is the index of the element just returned by
                    // next().
                    domain = (AdminDomainRef)mappedDomains.get(iter.previousIndex());
                }

                domainPaths.add(AdministrativeDomainHelper.manager.getDisplayDomainPath(domain));
            }
        }
        
        // One exception lists every offending iteration with the domain path it would move to,
        // rather than failing on the first.
        if(displayIdentities != null) {
            WTMessage[] msgs = WTMessage.getMessages("wt.vc.vcResource", "48", new Object[] {displayIdentities.toArray(), domainPaths.toArray() });
            throw new WTException(msgs);
        }
    }
    
    private void postChangeDomain(WTCollection iterations)
        throws WTException
    {
        HistoricalIterationsTracker tracker = (HistoricalIterationsTracker)
            Transaction.getInContext(HISTORICAL_ITERATIONS_KEY, false, false);
        
        // Iterations grouped by their current domain
        Map workingCollections = null;
        
        for (Iterator itr = iterations.persistableIterator(); itr.hasNext();) {
            Iterated key = (Iterated)itr.next();
            
            // Without a tracker every iteration is considered; only DomainAdministered ones are
            // grouped.
            if (tracker == null ||
                (tracker.isUpdateByChangeDomainNeeded((Iterated)key))) {
                if (key instanceof DomainAdministered) {
                    if (workingCollections == null) {
                        workingCollections = new HashMap();
                    }
                    
                    // Groups by the domain each iteration holds when this runs. That ref is passed
                    // as the domain for its history, with cabinet, owner and folder passed as
                    // null.
                    AdminDomainRef ref = DomainAdministeredHelper.getAdminDomainRef((DomainAdministered)key);
                    WTCollection collection = (WTCollection)workingCollections.get(ref);
                    if (collection == null) {
                        collection = new WTArrayList();
                        workingCollections.put(ref, collection);
                    }
                    collection.add(key);
                }
            }
        }
        
        if (workingCollections != null) {
            // For the given collections (sorted by domain), set all
            // historical to have the proper domain
            for (Iterator itr = workingCollections.entrySet().iterator(); itr.hasNext();) {
                Map.Entry entry = (Map.Entry)itr.next();
                AdminDomainRef oldAdminDomainRef = (AdminDomainRef)entry.getKey();
                WTCollection collection = (WTCollection)entry.getValue();
                
                updateHistoricalIterations(collection,
                                           oldAdminDomainRef,
                                           null,
                                           null,
                                           null);
            }
        }
    }

}
