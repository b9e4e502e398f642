package wt.sandbox;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.events.summary.UndoCheckoutSummaryEvent;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.ResultProcessor;
import wt.fc.WTReference;
import wt.fc.batch.DeleteBatchSpec;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.folder.Folder;
import wt.folder.Foldered;
import wt.inf.container.WTContainerRef;
import wt.inf.sharing.DataSharingHelper;
import wt.inf.sharing.ShareKind;
import wt.locks.LockException;
import wt.log4j.LogR;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.CompositeWhereExpression;
import wt.query.ConstantExpression;
import wt.query.LogicalOperator;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerService;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressState;
import wt.vc.wip.Workable;

class PDMUndoCheckoutUtil {

    /**
     * logger for this class
     */
    private static final Logger logger;


    // /////////////////////////////////////////////////////////////
    // Fields and properties
    // /////////////////////////////////////////////////////////////

    /**
     * Working copies.
     * Undo Checkout will remove these objects.
     */
    private WTCollection undos;

    /**
     * Original copy of each working copy.
     * These are the objects that will be unlocked.
     */
    private WTCollection originals;

    /**
     * mapping from working copy to original copy
     */
    private WTValuedMap workingToOriginalRefMap;


    // /////////////////////////////////////////////////////////////
    // Constructors and initialization
    // /////////////////////////////////////////////////////////////

    // initialize logger and other static settings
    static {
        try {
            logger = LogR.getLogger(PDMUndoCheckoutUtil.class.getName());
        }
        catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }


    /**
     * Construct a PDM Undo Checkout Helper
     * @param undos
     */
    PDMUndoCheckoutUtil(WTCollection undos) {
        // Above CHUNK_SIZE the collection is deflated, so large inputs are held as references
        // rather than inflated objects. The later steps iterate by reference or chunk the deletes
        // for the same reason.
        if (undos.size() > SandboxUtilities.CHUNK_SIZE) {
            undos.deflate();
            if (logger.isInfoEnabled()) {
                logger.info("Input is a large data set. " + undos.size());
            }
        }
        else {
            if (logger.isInfoEnabled()) {
                logger.info("Input is not a large data set. " + undos.size());
            }
        }
        this.undos = undos;
    }


    // /////////////////////////////////////////////////////////////
    // Internal Implementation
    // /////////////////////////////////////////////////////////////

    /**
     * Undo the PDM checkout of the working copies.
     * <p>
     * @param  returnSet a boolean value.
     * @param  withSharing a boolean value.
     * @param  skipRefresh a boolean value.
     * @return an empty set if there is no input; otherwise the originals when
     *         returnSet is true, or null.
     * @throws WTException
     * @throws WTPropertyVetoException
     * @throws SandboxValidationException
     */
    WTSet undoCheckout(boolean returnSet, boolean withSharing, boolean skipRefresh, ManagerService service)
            throws WTException, WTPropertyVetoException, SandboxValidationException {
        logger.trace("PDMUndoCheckoutUtil.undoCheckout()");
        boolean trace = logger.isTraceEnabled();
        // With no input nothing is started or queried. An empty set with the same key mask is
        // returned, whatever returnSet says.
        if (undos.isEmpty()) {
            return new WTHashSet(0, undos.getKeyMask());
        }
        long startTime = System.currentTimeMillis();
        Transaction trx = new Transaction();
        try {
            trx.start();

            // R ... -> input validation
            long stepStartTime = 0l;
            // skipRefresh lets a caller that has already refreshed and locked the undos skip a
            // second round trip. Otherwise the refresh locks the rows and fails on any undo that
            // has already been deleted.
            if (!skipRefresh) {
                CollectionsHelper.manager.refresh(this.undos,
                        Utilities.REFRESH_LOCK_AND_ASSERT_NOT_DELETED_SPEC);
            }
            // validate the input
            validateInput();

            stepStartTime = System.currentTimeMillis();

            // get the originals
            workingToOriginalRefMap = (new WorkingCopyToOriginalCopyMapGenerator()).generate(this.undos);

            // ... R
            if (trace) { // so that logger.trace() is not called when trace is
                // not enabled
                long stepEndTime = System.currentTimeMillis();
                logger.trace("Getting originals finished in [" + (stepEndTime - stepStartTime) + "] ms.");
            }
            // undoCheckout specific validation
            validateUndoCheckoutInputs(workingToOriginalRefMap);

            // we do not want to touch those that fail validations
            this.originals = new WTHashSet(workingToOriginalRefMap.wtValues());

            // U ... -> undoCheckout operation starts
            SandboxServiceUndoCheckoutEvent.firePreUndoCheckOutEvent(service, workingToOriginalRefMap, withSharing);

            // The lockers must be read before processOriginals() unlocks the originals. Once that
            // has run, the lock.locker columns no longer name the user who held the PDM checkout,
            // and share ownership could not be restored.
            WTKeyedMap obj2UserMap = getObj2UserMap(withSharing);

            // undoCheckout the originals
            processOriginals();

            // break the association b/w working and original
            deleteSandboxCheckoutLinks();

            WTKeyedMap originContainers2originsMap = null;
            if (withSharing) {
                stepStartTime = System.currentTimeMillis();

                // because we are deleting them in a minute
                originContainers2originsMap = SandboxUtilities.getContainerRefToContainedObjRefMap(this.undos);
                reinstateExistingShareOrCreateShareForUndoPDMCheckoutObjects(originContainers2originsMap, obj2UserMap);

                // ... U
                if (trace) { // so that logger.trace() is not called when trace
                    // is not enabled
                    long stepEndTime = System.currentTimeMillis();
                    logger.trace("Sharing originals finished in [" + (stepEndTime - stepStartTime) + "] ms.");
                }
            }
            
            // delete the ones that we won't need.
            boolean areOldAccessSettings = true;
            // W ... -> switch off access enforcement, write operation starts
            try {
                
                
                // Access enforcement is off only for deleting the working copies. The earlier
                // steps (refresh, validation, events, sharing) run with the caller's normal
                // access.
                areOldAccessSettings = SessionServerHelper.manager.setAccessEnforced(false);

                stepStartTime = System.currentTimeMillis();

                // delete the working copies in chunks
                Iterator<WTSet> setsI = SandboxUtilities.chunkObjs(undos).iterator();
                while (setsI.hasNext()) {
                    PersistenceHelper.manager.delete(setsI.next());
                }

                // ... W
                if (trace) { // so that logger.trace() is not called when trace
                    // is not enabled
                    long stepEndTime = System.currentTimeMillis();
                    logger.trace("Deleting oneoffs finished in [" + (stepEndTime - stepStartTime) + "] ms.");
                }
            }
            finally {
                // Restores whatever enforcement the session had before, not simply true. A caller
                // that had already switched enforcement off keeps it off. Deletes that throw still
                // pass through here.
                SessionServerHelper.manager.setAccessEnforced(areOldAccessSettings);
            }

            // see if we need to update the baseline
            if (withSharing) {
                addToSandboxBaseline(originContainers2originsMap);
            }

            // contribute the originals to the undo checkout summary event
            UndoCheckoutSummaryEvent.getSummaryEvent().contribute(workingToOriginalRefMap.wtValues());

            stepStartTime = System.currentTimeMillis();

            SandboxServiceUndoCheckoutEvent.firePostUndoCheckOutEvent(service, workingToOriginalRefMap, withSharing);

            if (trace) {
                long stepEndTime = System.currentTimeMillis();
                logger.trace("post-event firing finished in [" + (stepEndTime - stepStartTime) + "] ms.");
            }
            // Commit happens only after every step succeeds. Setting trx to null afterwards is
            // what stops the finally block from rolling back a committed transaction. Any
            // exception before this point leaves trx set, so all deletes, link removals and share
            // changes are undone together.
            trx.commit();
            trx = null;
        }
        finally {
            if (trace) {
                long endTime = System.currentTimeMillis();
                logger.trace("undoCheckout: method finished in [" + (endTime - startTime) + "] ms");
            }
            if (trx != null) {
                trx.rollback();
            }
        }

        // Returns null whenever returnSet is false, even on success. Callers must not assume a
        // set. The returned set is marked to deflate on serialization, so it travels as
        // references.
        WTSet result = null;
        if (returnSet) {
            result = new WTHashSet(this.workingToOriginalRefMap.values());
            result.setDeflatedOnSerialization(true);
        }
        return result;
    }

    /**
     * get the lockers of the originals
     * <p>
     * @return map of originals to lockers, or null when sharing is not requested
     * @throws WTException
     * @throws LockException
     * @throws WTPropertyVetoException
     */
    private WTKeyedMap getObj2UserMap(boolean withShares) throws WTException, LockException, WTPropertyVetoException {
        logger.trace("PDMUndoCheckoutUtil.getObj2UserMap()");
        long startTime = System.currentTimeMillis();

        if (!withShares) {
            // map is for obj -> users
            return null;
        }
        
        // Sized to the number of originals, because the locker query returns at most one row per
        // original.
        WTKeyedHashMap obj2UserMap = new WTKeyedHashMap(workingToOriginalRefMap.wtValues().size());

        getLockerMap(obj2UserMap);

        if (logger.isTraceEnabled()) {
            long endTime = System.currentTimeMillis();
            logger.trace("getObj2UserMap: method finished in [" + (endTime - startTime) + "] ms");
        }
        
        return obj2UserMap;

    }

    /**
     * query the lockers of the originals and populate the map without inflating
     * @param aLockedOriginMap
     * @throws WTException
     */
    private void getLockerMap(WTKeyedHashMap aLockedOriginMap) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("Entering getLockerMap ...");
        }

        QuerySpec qs = new QuerySpec();
        // from & select
        qs.appendFrom(QueryUtil.createClassViewExpression(originals));
        qs.appendSelect(QueryUtil.getOidClassAttr(), false);
        qs.appendSelect(QueryUtil.getOidAttr(), false);
        // interesting bit of information
        qs.appendSelect(new ClassAttribute(Interoperable.class, "lock.locker.key.classname"), false);
        qs.appendSelect(new ClassAttribute(Interoperable.class, "lock.locker.key.id"), false);

        if (logger.isDebugEnabled()) {
            logger.debug("Query to find lockers: " + qs);
        }

        // The query fills the map straight from the selected class name and id columns, so the
        // originals are never inflated. Each original becomes a key with its locker's reference.
        PersistenceServerHelper.manager.query(qs, aLockedOriginMap);
    }

    /**
     * Undo checkout the originals that are safe to be undo checkout,
     * i.e. those that have no other working copy linked to them.
     * @throws WTException
     * @throws WTPropertyVetoException
     * @throws LockException
     */
    private void processOriginals() throws WTException, LockException, WTPropertyVetoException {
        long startTime = System.currentTimeMillis();
        logger.trace("PDMUndoCheckoutUtil.processOriginals()");

        WTSet singleOriginalSet = getSingleOriginals();
        if(singleOriginalSet !=null && !singleOriginalSet.isEmpty()){
            SandboxUtilities.unPDMCheckoutInBatch(singleOriginalSet);
        }

        if (logger.isTraceEnabled()) {
            long endTime = System.currentTimeMillis();
            logger.trace("processOriginals: method finished in [" + (endTime - startTime) + "] ms");
        }
    }

    /**
     * delete the sandbox checkout links
     * <p>
     * @throws WTException
     */
    private void deleteSandboxCheckoutLinks() throws WTException {
        long startTime = System.currentTimeMillis();
        logger.trace("PDMUndoCheckoutUtil.deleteSandboxCheckoutLinks()");

        long[] originIds = this.originals.toIdArray();
        long[] workingIds = null;

        // Key mask 2 means the undos are already keyed by version reference, so their ids can be
        // used directly. Any other mask is converted first, because the link's working-copy role
        // is matched on those ids.
        if (this.undos.getKeyMask() == CollectionsHelper.VERSION_FOREIGN_KEY) {
            workingIds = this.undos.toIdArray();
        }
        else {
            WTCollection aTempCpySet = SandboxUtilities.convertToVerionRefWithoutInflate(this.undos);
            workingIds = aTempCpySet.toIdArray();
        }

        // condition
        CompositeWhereExpression whereExpr = new CompositeWhereExpression(LogicalOperator.AND);
        whereExpr.append(new SearchCondition(QueryUtil.getSclWrkgCopyRefAttr(), "IN",
                new ArrayExpression(workingIds)));
        whereExpr.append(new SearchCondition(QueryUtil.getSclOrigCopyRefAttr(), "IN",
                new ArrayExpression(originIds)));

        // delete
        DeleteBatchSpec del = null;
        try {
            del = new DeleteBatchSpec(new ClassTableExpression(SandboxCheckoutLink.class), whereExpr);
            PersistenceServerHelper.manager.execute(del);
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        
        if (logger.isTraceEnabled()) {
            long endTime = System.currentTimeMillis();
            logger.trace("deleteSandboxCheckoutLinks: method finished in [" + (endTime - startTime) + "] ms");
        }
    }

    /**
     * basic input validation.
     * <p>
     * @throws WTException
     */
    void validateInput() throws WTException {
        logger.trace("PDMUndoCheckoutUtil.validateInput()");
        Map sbExceptionCodesToObjsMap = new HashMap(3);
        
        validateLargeInput(sbExceptionCodesToObjsMap);

        if (!sbExceptionCodesToObjsMap.isEmpty()) {
            // Every code gathered across all classes is reported in one exception, rather than
            // failing on the first bad object.
            throw SandboxValidationException.newSandboxValidationException(sbExceptionCodesToObjsMap);
        }
    }

    /**
     * validating the undos
     * @param sbExceptionCodesToObjsMap
     * @throws WTException
     */
    void validateLargeInput(Map<String, WTSet> sbExceptionCodesToObjsMap) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("Entering validateLargeInput ...");
        }
        final boolean debugEnabled = logger.isDebugEnabled();
        long startTime = System.currentTimeMillis();

        ResultProcessor rp = new ResultProcessor() {
            int num = 0;

            // Returns 0 because the processor stores no rows. Each row is only checked and
            // recorded in the error map.
            public int size() {
                return 0;
            }

            public void addElement(Object aRow) throws WTException {
                boolean debugEnabled = logger.isDebugEnabled();

                ++num;
                
                // The query selects whole objects, so column 0 of each row is the persisted
                // version. Only rows that the query found in a restricted state reach this point.
                final Interoperable aVersion = (Interoperable) ((Object[]) aRow)[0];
                if (debugEnabled) {
                    logger.debug("Processing number " + num + "   " + aVersion);
                }
                // not an original unless the interop state is IOP_O_O
                if (aVersion.getInteropInfo().getIopState() != IOPState.IOP_O_O) {
                    // An object can land under several codes. For example, a non-latest iteration
                    // that is also checked out appears under both "25" and "26".
                    WTSet aObj = sbExceptionCodesToObjsMap.get("27");
                    if (aObj == null) {
                        aObj = new WTHashSet();   
                        sbExceptionCodesToObjsMap.put("27", aObj);
                    }
                    aObj.add(aVersion);
                }

                // must be the latest iteration
                if (!aVersion.isLatestIteration()) {
                    WTSet aObj = sbExceptionCodesToObjsMap.get("25");
                    if (aObj == null) {
                        aObj = new WTHashSet();   
                        sbExceptionCodesToObjsMap.put("25", aObj);
                    }
                    aObj.add(aVersion);
                }
                
                if ((aVersion instanceof Workable) && WorkInProgressHelper.isCheckedOut((Workable) aVersion)) {
                    WTSet aObj = sbExceptionCodesToObjsMap.get("26");
                    if (aObj == null) {
                        aObj = new WTHashSet();   
                        sbExceptionCodesToObjsMap.put("26", aObj);
                    }
                    aObj.add(aVersion);
                }

            }
        };

        Class nextClass = null;
        // The undos are queried one class at a time, because the checkoutInfo.state condition
        // exists only for Workable classes.
        Iterator keyClassIterator = undos.classIterator();
        while (keyClassIterator.hasNext()) {
            nextClass = (Class) keyClassIterator.next();
            
            WTCollection aCollection = undos.subCollection(nextClass);
            
            StatementSpec aQuery = createQueryForValidInput(aCollection, nextClass);
            
            PersistenceServerHelper.manager.query(aQuery, rp);
            if (debugEnabled) {
                logger.debug("Found objects [" + sbExceptionCodesToObjsMap + "]\n in class [" + nextClass + "] ");
            }
        }

        if (logger.isTraceEnabled()) {
            long endTime = System.currentTimeMillis();
            logger.trace("validateLargeInput: method finished in [" + (endTime - startTime) + "] ms");
        }
    }

    /**
     * this method creates the query for validateLargeInput()
     * @param aKeysInput
     * @param nextClass
     * @return
     * @throws WTException
     */
    StatementSpec createQueryForValidInput(WTCollection aKeysInput, Class nextClass) throws WTException {

        if (logger.isTraceEnabled()) {
            logger.trace("Entering createQueryForValidInput ...");
        }
        // Key mask 1 means the ids are object ids of specific iterations. Any other mask is
        // treated as branch ids, so the latest iteration has to be picked in SQL instead.
        boolean isIdKey = (undos.getKeyMask() == CollectionsHelper.OBJECT_IDENTIFIER);
        int[] idx = new int[] { 0 };
        
        // build the query based on the current class
        QuerySpec qs = new QuerySpec(nextClass);
        // where clause based on key type
        if (isIdKey) {
            qs.appendWhere(new SearchCondition(QueryUtil.getOidAttr(), "IN",new ArrayExpression(aKeysInput.toIdArray())), idx);
        }
        else {
            qs.appendWhere(new SearchCondition(QueryUtil.getBranchIdAttr(), "IN",new ArrayExpression(aKeysInput.toIdArray())), idx);
            // ensure that we only look at latest iteration
            qs.appendAnd();
            QueryUtil.appendLatestIterationCriteria(qs, idx[0]);
        }

        // The parenthesised OR returns only offending rows: a wrong interop state, a non-latest
        // iteration (for oid keys), or a restricted checkout state. A valid input produces no rows
        // at all.
        qs.appendAnd();
        qs.appendOpenParen();

        // the IOP state should always be IOP_O_O
        qs.appendWhere(new SearchCondition(QueryUtil.getPJLStateAttr(), "<>",new ConstantExpression(IOPState.IOP_O_O)), idx);

        // check latestIteration also if we are using OID
        if (isIdKey) {
            qs.appendOr();
            qs.appendWhere(new SearchCondition(QueryUtil.getLatestIterAttr(), "FALSE"), idx);
        }
            
        // checkoutinfo.state
        if (Workable.class.isAssignableFrom(nextClass)) {
            qs.appendOr();

            String[] nonLatestStates = new String[] {
                WorkInProgressState.CHECKED_OUT.toString(), 
                WorkInProgressState.WORKING.toString(),
                WorkInProgressState.TO_CHECKED_IN.toString(), 
                WorkInProgressState.TO_DELETED.toString(), 
                WorkInProgressState.PRIVATE_TO_DELETED.toString(), 
                WorkInProgressState.PRIVATE_WORKING.toString() };// all restricted states
            qs.appendWhere(new SearchCondition(new ClassAttribute(nextClass, "checkoutInfo.state"), "IN",
                    new ArrayExpression(nonLatestStates)), // these restricted states don't allow undoCheckout operations
                    idx);
        }

        // that's the end of the or
        qs.appendCloseParen();
        if (logger.isDebugEnabled()) {
            logger.debug("qs = " + qs);
        }

        return qs;
    }

    /**
     * validation to be performed specifically for undo pdm checkouts
     * <p>
     * @param undoCheckoutMap
     * @throws WTException
     */
    private void validateUndoCheckoutInputs(WTValuedMap undoCheckoutMap) throws WTException {
        long startTime = System.currentTimeMillis();
        logger.trace("PDMUndoCheckoutUtil.validateUndoCheckoutInputs()");
        Map sbExceptionCodesToObjsMap = new HashMap();
        
        // More undos than map entries means some working copies produced no original. Each one
        // that is neither a key nor a value of the map is reported under "24".
        if (undos.size() > undoCheckoutMap.size()) {
            WTSet undoCheckoutKeys = undoCheckoutMap.wtKeySet();
            // Sized to the expected shortfall. For example, 10 undos with 7 mapped gives an
            // initial capacity of 3.
            WTSet unprocessedUndoCheckouts = new WTHashSet(undos.size() - undoCheckoutMap.size(), undos.getKeyMask());
            WTSet processedUndoCheckoutValues = new WTHashSet(undoCheckoutMap.wtValues());
            Iterator allUndoCheckoutsIt = SandboxUtilities.getPersistableIterator(undos);
            while (allUndoCheckoutsIt.hasNext()) {
                Persistable undoCheckout = (Persistable) allUndoCheckoutsIt.next();
                if (undoCheckoutKeys.contains(undoCheckout) || processedUndoCheckoutValues.contains(undoCheckout)) {
                    continue; // skipping the processed objects
                }
                unprocessedUndoCheckouts.add(undoCheckout);
            }
            sbExceptionCodesToObjsMap.put("24", unprocessedUndoCheckouts);
        }

        // The access-control check runs after the "24" scan, so both kinds of failure are reported
        // in a single exception.
        WTSet finalMDs = SandboxACValidatorHelper.validateUndoPDMCheckoutOperation(undoCheckoutMap);
        if (!finalMDs.isEmpty()) {
            sbExceptionCodesToObjsMap.put("41", finalMDs);
        }

        if (logger.isTraceEnabled()) {
            long endTime = System.currentTimeMillis();
            logger.trace("validateUndoCheckoutInputs: method finished in [" + (endTime - startTime) + "] ms");
        }
        
        if (!sbExceptionCodesToObjsMap.isEmpty()) {
            throw SandboxValidationException.newSandboxValidationException(sbExceptionCodesToObjsMap);
        }
    }

    /**
     * Create version shares for the originals that are not yet shared to the
     * container, in the folder of their working copy or the default folder,
     * and update the ownership of the shares.
     * <p>
     * @param aobjTopobjsMap - Map from containers to working copies.
     * @param obj2UserMap - Map from originals to their lockers.
     */
    private void reinstateExistingShareOrCreateShareForUndoPDMCheckoutObjects(WTKeyedMap aobjTopobjsMap,
            WTKeyedMap obj2UserMap) throws WTException {
        long startTime = System.currentTimeMillis();
        Iterator oIs = SandboxUtilities.getRefIterator(aobjTopobjsMap.wtKeySet());
        while (oIs.hasNext()) {
            WTContainerRef pctPobjsRef = (WTContainerRef) oIs.next();
            Folder aDefaultFolder = Utilities.getDefaultFolder(pctPobjsRef);

            Map<Folder, WTCollection> existingPDMCopiesFldrMap
            = getPDMCopiesInFoldersMap(aDefaultFolder, (WTCollection) aobjTopobjsMap.get(pctPobjsRef), workingToOriginalRefMap);

            Iterator foldersI = existingPDMCopiesFldrMap.entrySet().iterator();
            while (foldersI.hasNext()) {
                Map.Entry objsInFolder = (Map.Entry) foldersI.next();
                Folder aFolder = (Folder) objsInFolder.getKey();
                WTCollection aAllExistingPDMs = (WTCollection) objsInFolder.getValue();
                if (logger.isDebugEnabled()) {
                    logger.debug("ALL PDM objects undo PDM checkout: " + aAllExistingPDMs);
                }
                // Only originals with no share in this container get a new version share.
                // Originals that are already shared are left alone, which is what reinstating an
                // existing share means here.
                WTCollection aPDMsWithoutExisitingShares = getObjWithoutShares(aAllExistingPDMs, pctPobjsRef);
                if (logger.isDebugEnabled()) {
                    logger.debug("PDM without exisiting shares. create new shares: " + aPDMsWithoutExisitingShares);
                }
                DataSharingHelper.service.createShares(aPDMsWithoutExisitingShares, pctPobjsRef, aFolder, ShareKind.VERSION, null, false, false);
                // Share maps are fetched only for the newly shared originals, so ownership is
                // updated only for the shares this call created.
                WTValuedMap vmShareMaps = DataSharingHelper.service.getVersionShareMaps(aPDMsWithoutExisitingShares, pctPobjsRef, 0);

                SandboxUtilities.updateSharesOwnership(vmShareMaps, obj2UserMap, workingToOriginalRefMap, this.originals);
            }

        }
        if (logger.isTraceEnabled()) {
            long endTime = System.currentTimeMillis();
            logger.trace("reinstateExistingShareOrCreateShareForUndoPDMCheckoutObjects: method finished in [" + (endTime - startTime)
                    + "] ms");
        }
    }

    /**
     * Generate a map <Folder, Collection> of the originals of the given working copies.
     * Each original is put in the folder of its working copy, or in the default
     * folder if the working copy has no folder.
     * @param aDefaultFolder - Default folder in PDM checked out workspace
     * @param working - Collection of working copies
     * @param aOriginToWorkingMap - Working to original map
     * @return Map of folders to originals
     * @throws WTException
     */
    private static Map<Folder, WTCollection> getPDMCopiesInFoldersMap(Folder aDefaultFolder, WTCollection working, WTValuedMap aOriginToWorkingMap)
            throws WTException {
        Map newFolderToOrigins = new HashMap();

        HashMap<Folder, WTCollection> foldersToObjMap = new HashMap();

        WTValuedMap folderedToFolderMap = SandboxUtilities.getFolderedToFolderMap(working, true, true);

        Iterator refIterator = SandboxUtilities.getRefIterator(working);

        while (refIterator.hasNext()) {
            WTReference workingCopyRef = (WTReference) refIterator.next();
            Foldered workingCopy = (Foldered) workingCopyRef.getObject();

            // working copy to original mapping
            WTReference originRef = (WTReference) aOriginToWorkingMap.get(workingCopyRef);

            // looking for a folder where to put the original if the working copy has a folder
            Folder folder = getFolderFromRefOrDefaultFolder(aDefaultFolder, (WTReference) folderedToFolderMap.get(workingCopy));

            // This map is filled but never read. The method returns only foldersToObjMap.
            newFolderToOrigins.put(originRef, ObjectReference.newObjectReference(workingCopy));

            // The original's reference is grouped under the folder of its working copy, using the
            // map's value mask.
            buildFolderToObjRefMap(foldersToObjMap, originRef, folder, aOriginToWorkingMap.getValueMask());
        }

        return foldersToObjMap;
    }

    /**
     * Add the given obj and the given folder to the map.
     * @param foldersToObjMap
     * @param objRef
     * @param folder
     * @param keyMask
     */
    private static void buildFolderToObjRefMap(Map<Folder, WTCollection> foldersToObjMap, WTReference objRef, Folder folder, int keyMask) {
        WTCollection objs = foldersToObjMap.get(folder);
        if (objs == null) {
            objs = new WTHashSet(16, keyMask); // default initial cap
            foldersToObjMap.put(folder, objs);
        }
        objs.add(objRef);
    }

    /**
     * Get the folder from the ref, if the ref is null then the passed folder is returned
     * @param aDefaultFolder
     * @param folderR
     * @return folder if the ref is not null, otherwise the passed folder
     */
    private static Folder getFolderFromRefOrDefaultFolder(Folder aDefaultFolder, WTReference folderR) {
        Folder folder = null;
        if (folderR != null) {
            folder = (Folder) folderR.getObject();
        }
        // A reference that resolves to null also falls back to the default folder.
        if (folder == null) {
            folder = aDefaultFolder;
        }

        return folder;
    }

    /**
     * This method will return the collection which not have shares in the input context
     * @param working
     * @param pctPobjsRef - Context
     * @throws WTException
     * @return collection which not have shares in the input context
     */
    public static WTCollection getObjWithoutShares(WTCollection working, WTContainerRef pctPobjsRef) throws WTException {
        WTCollection hasExisingShared = DataSharingHelper.service.getSharedObjects(working, pctPobjsRef);
        WTCollection aPDMsWithoutExisitingShares = new WTHashSet(working);
        aPDMsWithoutExisitingShares.removeAll(hasExisingShared);
        return aPDMsWithoutExisitingShares;
    }

    /**
     * Add the originals to the sandbox baseline of their containers.
     * @param originContainers2originsMap - Map from containers to working copies
     */
    private void addToSandboxBaseline(WTKeyedMap originContainers2originsMap) throws WTException {
        long startTime = System.currentTimeMillis();
        logger.trace("PDMUndoCheckoutUtil.addToSandboxBaseline()");
        // With one container every original belongs to it, so the whole originals set goes in one
        // call without a per-working-copy lookup.
        if (originContainers2originsMap.size() == 1) {
            logger.debug("There is only one project2 container.");
            WTCollection aInput = originals;
            SandboxHelper.service.addToSandboxBaseline(aInput, (WTContainerRef) originContainers2originsMap.wtKeySet().iterator().next());
        }
        else {
            logger.debug("Multiple project2 container.");
            Iterator oIs = SandboxUtilities.getRefIterator(originContainers2originsMap.wtKeySet());
            while (oIs.hasNext()) {
                WTContainerRef pContainerRef = (WTContainerRef) oIs.next();
                WTCollection pWorkings = (WTCollection) originContainers2originsMap.get(pContainerRef);
                WTCollection pOriginals = new WTArrayList(pWorkings.size());
                Iterator pWorkingsI = SandboxUtilities.getRefIterator(pWorkings);
                while (pWorkingsI.hasNext()) {
                    WTReference pWorkingsR = (WTReference) pWorkingsI.next();
                    // The map values are the originals. Working copies with no entry add null.
                    pOriginals.add((WTReference) this.workingToOriginalRefMap.get(pWorkingsR));
                }
                SandboxHelper.service.addToSandboxBaseline(pOriginals, pContainerRef);
            }

        }
        if (logger.isTraceEnabled()) {
            long endTime = System.currentTimeMillis();
            logger.trace("addToSandboxBaseline: method finished in [" + (endTime - startTime) + "] ms");
        }
    }

    /**
     * Get the originals that are not linked by a sandbox checkout link to
     * any working copy other than the undos.
     * <p>
     * @return set of originals with no other working copy
     * @throws WTException
     */
    private WTSet getSingleOriginals() throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("getSingleOriginals...");
        }
        final boolean debugEnabled = logger.isDebugEnabled();
        long startTime = System.currentTimeMillis();
        
        // Role A of SandboxCheckoutLink holds the original. Selecting its class name and the
        // original copy reference lets the result fill a reference set without inflating anything.
        String aClassAttr = "roleAObjectRef.key.classname";

        QuerySpec qs = null;
        WTSet multipleOriginals = new WTHashSet(originals);
        WTHashSet recievedOriginals = new WTHashSet(originals.size(), CollectionsHelper.OBJECT_IDENTIFIER);
        int idx[];
        try {
            qs = new QuerySpec();
            idx = new int[] { qs.appendClassList(SandboxCheckoutLink.class, false) };
            qs.appendSelect(new ClassAttribute(SandboxCheckoutLink.class, aClassAttr), false);
            qs.appendSelect(QueryUtil.getSclOrigCopyRefAttr(), false);

            long[] orignalIds = originals.toIdArray();
            // Working copy ids must be compared as version references (mask 2). Non-version keys
            // are converted by copying into a set with mask 2.
            WTCollection undocopy = new WTHashSet(undos.size(), CollectionsHelper.VERSION_FOREIGN_KEY);
            if (undos.getKeyMask() == CollectionsHelper.VERSION_FOREIGN_KEY) {
                undocopy = this.undos;
            }
            else {
                undocopy.addAll(undos);
            }
            long[] undocopyIds = undocopy.toIdArray();

            SearchCondition sc2 = new SearchCondition(QueryUtil.getSclOrigCopyRefAttr(), "IN", new ArrayExpression(orignalIds));
            // Finds links from our originals to working copies outside this undo. Those originals
            // are still checked out elsewhere and must stay locked.
            SearchCondition sc3 = new SearchCondition(QueryUtil.getSclWrkgCopyRefAttr(), "NOT IN", new ArrayExpression(
                    undocopyIds));
            qs.appendWhere(sc2, idx);
            qs.appendAnd();
            qs.appendWhere(sc3, idx);

            if (debugEnabled) {
                logger.debug("getSingleOriginals -> query to get multiples is " + qs);
            }

            PersistenceServerHelper.manager.query(qs, recievedOriginals);
            if (debugEnabled) {
                logger.debug("getSingleOriginals -> found number of multiple originals " + recievedOriginals.size());
            }
        }
        catch (QueryException e) {
            throw new WTException(e);
        }
        // Despite its name, after this removal the set holds only originals with no other working
        // copy. For example, 5 originals with 2 linked elsewhere leaves 3 to unlock.
        multipleOriginals.removeAll(recievedOriginals);
        if (debugEnabled) {
            logger.debug("getSingleOriginals -> found number of singles " + multipleOriginals.size());
        }

        if (logger.isTraceEnabled()) {
            long endTime = System.currentTimeMillis();
            logger.trace("getSingleOriginals: method finished in [" + (endTime - startTime) + "] ms");
        }
        return multipleOriginals;
    }

}
