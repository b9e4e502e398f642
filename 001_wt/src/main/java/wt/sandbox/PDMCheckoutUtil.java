/*
 * Runs a PDM checkout of a collection of originals into a target container and folder as one
 * database transaction. checkout first validates the inputs through a chain of check methods that
 * record problems in a shared map. It then builds one-off versions and copies settings onto them,
 * marks the originals checked out with batch SQL updates, links each original to its copy, and
 * updates baselines, shares and events. The unlockedSet field carries state between steps:
 * checkForLockedObjects fills it during validation, and checkOutOriginals consumes it and then
 * sets it to null. Note, folder, container and manager service come from the constructor and
 * setters and must be in place before checkout runs.
 */
package wt.sandbox;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.events.summary.CheckoutSummaryEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.adminlock.AdministrativeLockHelper;
import wt.fc.adminlock.AdministrativelyLockable;
import wt.fc.batch.UpdateBatchSpec;
import wt.fc.batch.UpdateColumnExpression;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.folder.CabinetBased;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.sharing.DataSharingHelper;
import wt.inf.sharing.DataSharingServerHelper;
import wt.lifecycle.LifeCycleManaged;
import wt.locks.LockException;
import wt.log4j.LogR;
import wt.notify.Notifiable;
import wt.org.WTPrincipalReference;
import wt.pom.Transaction;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.ClassViewExpression;
import wt.query.ColumnExpression;
import wt.query.ConstantExpression;
import wt.query.KeywordExpression;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerService;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlException;
import wt.vc.VersionControlHelper;
import wt.vc.VersionControlServerHelper;

/**
 * purpose: This class contains methods required to perform a PDM Checkout.
 */

class PDMCheckoutUtil {
   
	// Instance variables   
    private WTCollection objsToPDMCheckout;
    /**
     * Container assigned to every working copy; it is also passed to the sandbox-subset, share and
     * baseline calls.
     */
    private WTContainerRef targetContainerRef;
    /**
     * May be null. setTargetInfo then falls back to the container's default folder, but
     * checkForPermissionOnFolder passes the field to the access check unchanged.
     */
    private Folder targetFolder;
    /**
     * Written as the version note on each copy and as lock.note on each original; a null note
     * becomes SQL NULL in the batch update.
     */
    private String note; 
    /**
     * The constructor leaves this null and only setManagerService sets it; it is handed to both
     * the pre-checkout and post-checkout events.
     */
    private ManagerService mangerService;
    /**
     * When false, checkout still builds and saves everything but returns null instead of the
     * original-to-copy map.
     */
    private boolean returnCheckedoutVersions;
    /**
     * Keyed by object identifier. It receives each input whose lock locker id is 0 during
     * validation, and checkOutOriginals batch-updates exactly these rows and then sets the field
     * to null.
     */
    private WTHashSet unlockedSet;
     
    private static final Logger logger;
    
    static {
        try {
            logger = LogR.getLogger(PDMCheckoutUtil.class.getName());
        } catch (Exception ex) {
            // Any failure getting the logger is rethrown as ExceptionInInitializerError, so the
            // class fails to load rather than running without a logger.
            throw new ExceptionInInitializerError(ex);
        }
    }
    
    // one big chunk of job for checkout
    WTValuedMap checkout() throws WTException, WTPropertyVetoException, SandboxValidationException{

    	if(logger.isTraceEnabled())
			logger.trace("Entering PDMCheckoutUtil.checkout(): ");
		
		// Start of the whole-method timing, which the finally block logs at trace level.
		long startTime = System.currentTimeMillis();
		
    	WTValuedMap targetToOrigMap = null;
    	
    	// Null or empty input returns null before any transaction starts, whatever
    	// returnCheckedoutVersions is.
    	if(objsToPDMCheckout == null || objsToPDMCheckout.isEmpty())
    		return targetToOrigMap;
    	
    	Transaction trx = new Transaction();    
        try {
        	// Every step below, including the raw batch update of the originals, runs in this one
        	// transaction, so a failure anywhere rolls all of them back.
        	trx.start();  	    
        	// The originals are refreshed with Utilities' refresh spec inside the transaction
        	// before any check reads them.
        	CollectionsHelper.manager.refresh(objsToPDMCheckout, Utilities.REFRESH_LOCK_AND_ASSERT_NOT_DELETED_SPEC);
        	
        	// Step 1: Validate all working copies
            validateCheckoutInputs();          
            
            long step1Time = System.currentTimeMillis();
            
            // In this map each key is an original and each value its new one-off copy:
            // setOneOffState copies state from key to value, and the later steps treat wtValues as
            // the working copies.
            targetToOrigMap = VersionControlServerHelper.service.constructNewOneOffVersions(objsToPDMCheckout);
            
            // Copy the life cycle state of the originals to the one-offs
            setOneOffState(targetToOrigMap, trx);

            if(logger.isTraceEnabled()){
                long spentTime = System.currentTimeMillis();
                logger.trace("checkout: construct working copies finished in [" + (spentTime - step1Time) + "] ms" );
            }

            // Note, container, domain and folder are set on the copies before the pre-checkout
            // event fires and before handleWorkingCopies saves them.
            setTargetInfo(targetToOrigMap.wtValues());

            long step1_1_Time = System.currentTimeMillis();

            // Step 1.1: Fire the pre-checkout event
            SandboxServiceCheckoutEvent.firePreCheckOutEvent(mangerService, targetToOrigMap);
            
            if(logger.isTraceEnabled()){
                long spentTime = System.currentTimeMillis();
                logger.trace("checkout: pre-event firing finished in [" + (spentTime - step1_1_Time) + "] ms" );
            }
            
            // Step 2: Set checkout info on original objects
            checkOutOriginals();
            
            // Step 3: Initialize the working copy
            handleWorkingCopies(targetToOrigMap.wtValues());
            // The copies were just saved by handleWorkingCopies, so the map is refreshed before
            // createCheckoutLinks reads both sides to build links and folder paths.
            CollectionsHelper.manager.refresh(targetToOrigMap);
            
            // Step 4: Create hard-links between original and WT_origCopies
            createCheckoutLinks(targetToOrigMap);
            
            // Release some memory
            targetToOrigMap.setDeflatedOnSerialization(true);
            // Deflation happens only after the links are saved; the baseline and share steps below
            // still receive objsToPDMCheckout.
            targetToOrigMap.wtKeySet().deflate();
            objsToPDMCheckout.deflate();
            
            // Step 5: Remove all iterations of the originals from baselines
        	long step2Time = System.currentTimeMillis();
        	RemoveAllIterationsFromBaseline.execute(objsToPDMCheckout, targetContainerRef, false, null);
            if(logger.isTraceEnabled()){
                long spentTime = System.currentTimeMillis();
                logger.trace("checkout: remove baseline finished in [" + (spentTime - step2Time) + "] ms" );
            }

            // Step 6: Mark out-of-sync shares
            long step3Time = System.currentTimeMillis();

            DataSharingHelper.updateOutOfSyncShares(objsToPDMCheckout, targetContainerRef, targetFolder);

            if(logger.isTraceEnabled()){
                long spentTime = System.currentTimeMillis();
                logger.trace("checkout: update out of sync shares finished in [" + (spentTime - step3Time) + "] ms" );
            }

			// Step 7: Fire the post-checkout event
        	long step4Time = System.currentTimeMillis();

            // The post-checkout event fires last inside the transaction, so an exception raised
            // from this call still rolls back the whole checkout.
            SandboxServiceCheckoutEvent.firePostCheckOutEvent(mangerService, targetToOrigMap);

            if(logger.isTraceEnabled()){
                long spentTime = System.currentTimeMillis();
                logger.trace("checkout: post-event firing finished in [" + (spentTime - step4Time) + "] ms" );
            }

            trx.commit();
        	// Clearing trx marks success; the finally block rolls back only when an exception left
        	// trx set.
        	trx = null;
        	
        	// Release some more memory
        	targetToOrigMap.wtValues().deflate();

        } finally {
        	if (trx != null) {
        		trx.rollback();
        	}
    		if(logger.isTraceEnabled()){
                long spentTime = System.currentTimeMillis();
                logger.trace("checkout: method finished in [" + (spentTime - startTime) + "] ms" );
            }
        }
		// Both empty input and a false flag return null, so callers cannot tell these cases apart
		// from the result alone.
		return returnCheckedoutVersions ? targetToOrigMap : null;
    }
    
    
    /**
     * Walks the map's keys and, for each key that is LifeCycleManaged, sets its value's lifecycle
     * state to the key's state, so each one-off starts in its original's state; the value is cast
     * to LifeCycleManaged whenever the key is. Before the loop it puts two TRUE flags into
     * Transaction's global map, and this method never removes them. Nothing is saved here: the
     * states reach the database with the copies in handleWorkingCopies.
     */
    private void setOneOffState(WTValuedMap targetToOrigMap, Transaction trx) throws WTException, WTPropertyVetoException{
    	logger.trace("Entering setOneOffState...");
        Object current_targetObj = null;
        Object current_origObj = null;
        
        Map globalMap = Transaction.getGlobalMap();
        globalMap.put("SkipPhaseWorkflowInitiation", Boolean.TRUE);
        globalMap.put("SkipLifecycleHistoryCreation", Boolean.TRUE);
        
        Iterator iter = targetToOrigMap.wtKeySet().persistableIterator();
        while (iter.hasNext()) {
            current_targetObj = iter.next();  
            if(current_targetObj instanceof LifeCycleManaged) {
            	LifeCycleManaged tmp_origObj = (LifeCycleManaged)current_targetObj;
            	LifeCycleManaged tmp_targObj = (LifeCycleManaged)targetToOrigMap.getPersistable(current_targetObj);
            	tmp_targObj.setState(tmp_origObj.getState());
            }
        }        
    }

    // to create links bet original and WT_origCopies.
    private void createCheckoutLinks(WTValuedMap targetToOrigMap) throws WTException, WTPropertyVetoException{
    	
        // Builds one link per map entry, from the original key to the one-off value, and saves the
        // links in chunks. Each Notifiable original whose copy is CabinetBased also contributes to
        // the checkout summary event under the copy's folder path.
        if(logger.isTraceEnabled())
			logger.trace("Entering PDMCheckoutUtil.createCheckoutLinks():");
		
		long startTime = System.currentTimeMillis();
		
        Object current_targetObj = null;
        Object current_origObj = null;

        //create linkset to hold link between original and working copies
        WTCollection wtCheckoutLinks = new WTHashSet(SandboxUtilities.CHUNK_SIZE);

        //map from CabinetBased object to its folder path. 
        WTKeyedMap cabBasedPathMap = FolderHelper.getCabinetBasedToPathMap(targetToOrigMap.wtValues());
        // Set for each entry from cabBasedPathMap, which holds the paths of all copies, computed
        // in one call rather than per object.
        String folderPath = null;
        
        int count=0;
        Iterator iter = targetToOrigMap.wtKeySet().persistableIterator();
        while (iter.hasNext()) {
            // Keys are the originals here, matching setOneOffState's use of the same map.
            current_origObj = iter.next(); 
            current_targetObj = targetToOrigMap.getPersistable(current_origObj);
            //note both current_origObj and current_targetObj are Interoperable
            
            // Summary Event
            if (current_origObj instanceof Notifiable && current_targetObj instanceof CabinetBased) {
            	folderPath = (String)cabBasedPathMap.get(current_targetObj);
            	// With no folder path found, only the summary event contribution is skipped; the
            	// checkout link is still created for it.
            	if(folderPath == null){
            		logger.warn("Folder path not found for object: "+current_targetObj);
            	} else {
                    CheckoutSummaryEvent.getSummaryEvent().contribute((Notifiable)current_origObj, folderPath);
            	}
            }
            
            // Both casts rely on every entry being Interoperable; validation fails at once on
            // non-interoperable originals before any copy exists.
            wtCheckoutLinks.add(SandboxCheckoutLink.newSandboxCheckoutLink((Interoperable)current_origObj, (Interoperable)current_targetObj));
            count++;
            // A chunk is flushed when count exceeds CHUNK_SIZE, so each full save holds CHUNK_SIZE
            // + 1 links. With 2 × (CHUNK_SIZE + 1) + 3 entries, the loop saves twice and the final
            // block saves 3.
            if(count>SandboxUtilities.CHUNK_SIZE){
            	logger.info("Reached the limit of one chunk, starting a new chunk now. ");
                PersistenceHelper.manager.save(wtCheckoutLinks);
                count=0;
                wtCheckoutLinks = new WTHashSet(SandboxUtilities.CHUNK_SIZE);
            }
        }
        // Saves the remainder. When the entry count is an exact multiple of CHUNK_SIZE + 1, count
        // is 0 here and no empty save is made.
        if (count>0){
        	logger.info("Saving rest of the links");
        	PersistenceHelper.manager.save(wtCheckoutLinks);
        }
               
        if(logger.isTraceEnabled()){
            long spentTime = System.currentTimeMillis();
            logger.trace("createCheckoutLinks: method finished in [" + (spentTime - startTime) + "] ms" );
        }
    }// end createCheckoutLinks()

    
    // set one off state on the working copy objects.
    private void handleWorkingCopies(WTCollection copies) throws WTException, WTPropertyVetoException{
		// Marks every copy IOP_O_O and saves the copies in the same chunk pattern as
		// createCheckoutLinks. The saved objects are the same instances that setOneOffState and
		// setTargetInfo changed earlier.
		logger.trace("entering handleWorkingCopies...Setting one off state on working copies. ");
		
		long startTime = System.currentTimeMillis();
		int count=0;
	
		WTSet objsToBePersisted = new WTHashSet(SandboxUtilities.CHUNK_SIZE);
		Iterator wc_iter = copies.persistableIterator();
        while (wc_iter.hasNext()) {
            // set one-off state in working copy
        	Interoperable interoToUpdate = (Interoperable)wc_iter.next();

            InteropInfo interopInfo = interoToUpdate.getInteropInfo();
            // A copy without interop info gets a default one first, so setIopState never runs on
            // null.
            if(interopInfo == null) {
            	logger.info("No interop");
                interopInfo = InteropInfo.newDefaultInteropInfo();
                interoToUpdate.setInteropInfo(interopInfo);
            }
            interopInfo.setIopState(IOPState.IOP_O_O);
            objsToBePersisted.add(interoToUpdate);
            count++;
            // Same rule as the link chunks: a save every CHUNK_SIZE + 1 copies, then the remainder
            // after the loop.
            if(count>SandboxUtilities.CHUNK_SIZE){
            	logger.info("Reached the limit of one chunk, starting a new chunk now. ");
                PersistenceHelper.manager.save(objsToBePersisted);
                objsToBePersisted = new WTHashSet(SandboxUtilities.CHUNK_SIZE);
                count=0;
            }                        
        }
        if (count>0){
        	logger.info("Update rest of the objects");
        	PersistenceHelper.manager.save(objsToBePersisted);
        }
        
        if(logger.isTraceEnabled()){
            long spentTime = System.currentTimeMillis();
            logger.trace("handleWorkingCopies: method finished in [" + (spentTime - startTime) + "] ms" );
        }
    }

    // set the note, container, domain and folder on the working copies
    private void setTargetInfo(WTCollection copies) throws WTException, VersionControlException, WTPropertyVetoException{
    	// Gives every copy the note, the target container and a domain derived from container and
    	// folder, and marks the domain as inherited; each copy must be DomainAdministered or the
    	// cast throws ClassCastException.
    	if(logger.isTraceEnabled())
			logger.trace("Entering PDMCheckoutUtil.setTargetInfo(): origToOneoffMap ");

		long startTime = System.currentTimeMillis();

		// The domain is computed once and shared by all copies.
		AdminDomainRef targetDomain = Utilities.getDomain(targetContainerRef, targetFolder);
		Iterator iter = copies.persistableIterator();
		while (iter.hasNext()) {
			Interoperable copy = (Interoperable)iter.next();
			VersionControlHelper.setNote(copy, note);
			copy.setContainerReference(targetContainerRef);
			DomainAdministered domainObj = (DomainAdministered)copy;
			domainObj.setDomainRef(targetDomain);
			domainObj.setInheritedDomain(true);
		}

		// fall back to the default folder of the target container
		Folder folder = targetFolder != null ? targetFolder : Utilities.getDefaultFolder(targetContainerRef);
		// If targetFolder is null and the container yields no default folder, no location is
		// assigned; otherwise all copies are placed with a single call.
		if (folder != null) {
			FolderHelper.assignLocation(copies, folder);
		}

		if(logger.isTraceEnabled()){
            long spentTime = System.currentTimeMillis();
            logger.trace("setTargetInfo: method finished in [" + (spentTime - startTime) + "] ms" );
        }
    }

// set state to checked out , set lock on orginals. 
    private void checkOutOriginals() throws WTException, WTPropertyVetoException, LockException {
    	// Instead of locking objects one by one, this writes the checkout state and lock columns
    	// directly into each class's table, with one UPDATE per class limited by id to members of
    	// unlockedSet. Originals that were locked and already CHECKED_OUT are not in unlockedSet,
    	// so they are left untouched.
    	if(logger.isTraceEnabled())
			logger.trace("Entering PDMCheckoutUtil.checkOutOriginals():  setting c/o state on originals ");	
		
		long startTime = System.currentTimeMillis();
		
		// An empty set means every original was locked and already in CHECKED_OUT state; returning
		// here also skips the trace timing log.
		if(unlockedSet.isEmpty()) {
			logger.info("ALL originals had been previously checked out.");
			return;
		} else{
			// deflate before using it to save sometime
			unlockedSet.deflate();
						
			WTCollection objsPerType;
			UpdateBatchSpec updateBatchSpec;
			UpdateColumnExpression uce_state, uce_thePrinRefCls, uce_theObjKey, uce_lockDate, uce_note;
			ColumnExpression ce_note;
			String principalRefClass;
			Class objClass;

			// An UpdateBatchSpec targets a single class table, so objects are grouped by class;
			// two objects of class A and one of class B give two UPDATE statements.
			Iterator iterByType= unlockedSet.classIterator ();
			// iterate over the different types of objects and perform the batch update (set them to checked-out state and set the lock info)
			while( iterByType.hasNext() ) {
				objClass = (Class) iterByType.next();
				objsPerType=unlockedSet.subCollection (objClass);
				if (logger.isDebugEnabled()) {
					logger.debug("Updating [" + objsPerType.size() + "] objects of type -- " + objClass);
				}

				// setup update batch spec
				updateBatchSpec = new UpdateBatchSpec();
				updateBatchSpec.setTarget( new ClassTableExpression( objClass ) );
				// The WHERE clause is an id IN list built from toIdArray, covering every object of
				// this class in one statement.
				updateBatchSpec.setWhere( new SearchCondition(
						new ClassAttribute( objClass, "thePersistInfo.theObjectIdentifier.id" ),
								"IN",
								new ArrayExpression( objsPerType.toIdArray() ) ) );

				// update object state
				uce_state = new UpdateColumnExpression(
					new ClassAttribute( objClass, "interopInfo.state" ),
					new ConstantExpression(InteropState.CHECKED_OUT) );

				// obtain current session info for setting lock info 
				WTPrincipalReference key = SessionHelper.manager.getPrincipalReference();
				// The locker reference is split into its numeric id and its referenced class name,
				// because the lock is stored as two columns, locker.key.id and
				// locker.key.classname.
				long theObjKey = ((ObjectIdentifier)key.getKey()).getId();
				uce_theObjKey = new UpdateColumnExpression(
						new ClassAttribute( objClass, "lock.locker.key.id" ),
						new ConstantExpression(Long.valueOf(theObjKey)) );
				// The timestamp is taken once per class, so with several classes the lock dates
				// can differ by the time between statements.
				uce_lockDate = new UpdateColumnExpression(
						new ClassAttribute( objClass, "lock.date" ),
						new ConstantExpression(new Timestamp(System.currentTimeMillis())) );

				principalRefClass = key.getReferencedClass().getName();
				uce_thePrinRefCls = new UpdateColumnExpression(
						new ClassAttribute( objClass, "lock.locker.key.classname" ),
						new ConstantExpression((Object)principalRefClass) );

				// A null note is written through the NULL keyword expression; otherwise the note
				// text is bound as a constant.
				ce_note = note == null ? (ColumnExpression)KeywordExpression.Keyword.NULL.newKeywordExpression(String.class) 
					: (ColumnExpression)new ConstantExpression((Object)note);
					
				if (logger.isDebugEnabled()) {
					logger.debug("Note expression = " + ce_note);
				}
				uce_note = new UpdateColumnExpression(new ClassAttribute ( objClass, "lock.note"), ce_note );
				
				// All five columns are set in one UPDATE, so state and lock info change together
				// for each row.
				updateBatchSpec.setUpdateColumns( new UpdateColumnExpression[] {uce_state,uce_theObjKey,uce_lockDate,uce_thePrinRefCls,uce_note} );

				// This runs directly against the tables in checkout's transaction; no save is made
				// for the originals in this method.
				PersistenceServerHelper.manager.execute(updateBatchSpec);
				logger.debug("finished updating one type of objects.");
			}// end of while (different types of obj)
			
			//Nullify unlockedSet, it is not needed anymore
			unlockedSet = null;
		}//end else
		
		if(logger.isTraceEnabled()){
            long spentTime = System.currentTimeMillis();
            logger.trace("checkOutOriginals: method finished in [" + (spentTime - startTime) + "] ms" );
        }
    }// end checkoutOriginals()
    
    /**
     * Runs the checks against a WTHashSet built from the input and reports failures by throwing
     * SandboxValidationException with problemsMap, which maps a problem key to the objects that
     * failed. Non-interoperable input and missing folder access throw at once, because the later
     * checks cast to Interoperable. The remaining checks all run, so their problems are reported
     * together. As a side effect, checkForLockedObjects fills unlockedSet, which checkOutOriginals
     * needs.
     */
    private void validateCheckoutInputs() throws WTException {
        if(logger.isTraceEnabled())
			logger.trace("Entering PDMCheckoutUtil.validateCheckoutInputs():  ");
		
		long startTime = System.currentTimeMillis();
		
        Map problemsMap = new HashMap();

        WTHashSet wtOrigCopiesClone = new WTHashSet(objsToPDMCheckout);
		
		// the checks performed next expect interoperables, so stop right away on non-interoperables
		if (checkForNonInteroperables (problemsMap, wtOrigCopiesClone)) {
			throw SandboxValidationException.newSandboxValidationException(problemsMap);
		}
		
		if ( checkForPermissionOnFolder (problemsMap, wtOrigCopiesClone)){
			throw SandboxValidationException.newSandboxValidationException(problemsMap);
		}
		
		checkForNonLatestIterations (problemsMap, wtOrigCopiesClone);

		// also collects the unlocked originals
		checkForLockedObjects(problemsMap, wtOrigCopiesClone);
		
		checkForPersonalCabinent(problemsMap, wtOrigCopiesClone);

		checkForPermissions(problemsMap, wtOrigCopiesClone);
		
		// checkForPermissionOnFolder, checkForPermissions and this check all store under key "39",
		// and Map.put replaces any set stored earlier under that key.
		checkForAdminLocked(problemsMap, wtOrigCopiesClone);

        // Starts true, so if setAccessEnforced itself throws, the finally block leaves enforcement
        // switched on.
        boolean oldAccessEnforced = true;
        try {
        	// The next five checks run with access enforcement off; the previous setting is
        	// restored in the finally block even when a check throws.
        	oldAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
			checkForAlreadyPDMCheckout (problemsMap, wtOrigCopiesClone);
			checkForSuperseded (problemsMap, wtOrigCopiesClone);
			checkForMultiVersions (problemsMap, wtOrigCopiesClone);
			checkForMultipleMaster (problemsMap, wtOrigCopiesClone);
            checkForOutofDateShare (problemsMap, wtOrigCopiesClone, targetContainerRef);
        } finally {
        	SessionServerHelper.manager.setAccessEnforced(oldAccessEnforced);
        }

        
        // If found problems, throw validation exception
        if (!problemsMap.isEmpty()) {
            // The checks only record problems and never throw themselves; this single throw
            // reports all of them at once.
            throw SandboxValidationException.newSandboxValidationException(problemsMap);
        }
       
        if (logger.isDebugEnabled()) {
            logger.debug("\nUnlocked objects are: "+unlockedSet.size()+"\n"+unlockedSet+" \n");
        }
        
        if(logger.isTraceEnabled()){
            long spentTime = System.currentTimeMillis();
            logger.trace("validateCheckoutInputs: method finished in [" + (spentTime - startTime) + "] ms" );
        }

        if ( !problemsMap.isEmpty()){
        	throw SandboxValidationException.newSandboxValidationException(problemsMap);        	
        }
        
        return;
    }
// check for non-interoperables
    private boolean checkForNonInteroperables (Map problemsMap, WTSet wtOrigCopiesClone) throws WTException{
    	// Detects non-interoperables by comparing counts: with 5 inputs of which 4 are
    	// Interoperable, 4 < 5, so key "53" is recorded and the method returns true.
    	boolean foundNonInterops = false;
    	int origCount = wtOrigCopiesClone.size();
    	// find interoperable objects
    	WTSet $final = (WTSet)wtOrigCopiesClone.subCollection( Interoperable.class, true );
    	int finalCount = $final.size();
        // if there were non-interoperables
        if ( finalCount < origCount ) {
        	if (logger.isDebugEnabled()) {
	        	logger.debug( "checkForNonInteroperables -- " + $final );
	        }
			problemsMap.put( "53", $final );
			foundNonInterops = true;
        }
        return foundNonInterops;
    }

//check multiversion
    private void checkForMultiVersions (Map problemsMap, WTCollection copies) throws WTException{
        // The subset returned by GetSubsetWithWorkingCopyInSandbox for the target container is
        // recorded under "13"; checkForAlreadyPDMCheckout calls the same helper with an extra true
        // argument and records under "12".
        WTSet multiVersions = GetSubsetWithWorkingCopyInSandbox.get(copies, this.targetContainerRef);

        if(!multiVersions.isEmpty()) {
        	if (logger.isDebugEnabled()) {
        		logger.debug("checkForMultiVersions -- " + multiVersions);
        	}
        	problemsMap.put("13", multiVersions);
        }
    }

    // check Multiple Master( such as two different revision of the same obj)
    private void checkForMultipleMaster (Map problemsMap, WTCollection objs) throws WTException	{
    	// The first object met for each master passes, and each later one with the same master is
    	// flagged under "35". If two revisions A and B of one master come in that order, A is kept
    	// and only B is reported. Masters are compared through HashSet, so ObjectReference
    	// equality decides what counts as the same master.
    	WTSet multipleMaster = new WTHashSet();
    	if (!objs.isEmpty()) {
	    	Set seen = new HashSet(objs.size());
	        Iterator iter = objs.persistableIterator();
	        while (iter.hasNext()) {
            	Interoperable iterObj = (Interoperable)iter.next();
                ObjectReference tmpMasterRef = iterObj.getMasterReference();
                // Seen before
                if (seen.contains(tmpMasterRef)) {
                	multipleMaster.add(iterObj);
                } else {
                	seen.add(tmpMasterRef);
                }
		    }
		}
		
        // if there are multiple master in the to-be PDMcheckedout 
        if(!multipleMaster.isEmpty()){
        	if (logger.isDebugEnabled()) {
        		logger.debug("checkForMultipleMaster -- " + multipleMaster);
        	}
        	problemsMap.put("35", multipleMaster);
        }
    }

// checkfor lock objects
    private void checkForLockedObjects (Map problemsMap, WTCollection copies) throws WTException {
        // Two queries share the same class view and id criteria. The first finds rows that have a
        // locker and a state other than CHECKED_OUT and records them as "23". The second finds
        // rows with locker id 0 and adds them to unlockedSet. So locker 0 goes to unlockedSet,
        // locker 7 with CHECKED_OUT goes nowhere, and locker 7 in any other state is a problem.
        long startTime = System.currentTimeMillis();

        WTHashSet lockedObjs = new WTHashSet();
                
        // obtain the lock info from the database for all objects
        QuerySpec qs = new QuerySpec();
        ClassViewExpression cve = new ClassViewExpression( Interoperable.class );
        QueryUtil.appendObjOrVerCriteriaOnClassViewExpression(copies, cve);
        
        int from = qs.appendFrom(cve);
        
        // select
        qs.appendSelect(QueryUtil.getOidClassAttr(), false);
        qs.appendSelect(QueryUtil.getOidAttr(), false);

        // where (locker.id>0) and (interopInfo.state <> checkedout)
        qs.appendWhere( new SearchCondition( Interoperable.class, "lock.locker.key.id", ">", 0L ),new int[] {from} );
        qs.appendAnd();
        qs.appendWhere( new SearchCondition( new ClassAttribute (Interoperable.class, "interopInfo.state"), "<>", new ConstantExpression(InteropState.CHECKED_OUT)), new int[] {from});
        
		PersistenceServerHelper.manager.query(qs, lockedObjs);

        QuerySpec lockQS = new QuerySpec();
        int index = lockQS.appendFrom(cve);
        lockQS.appendSelect(QueryUtil.getOidClassAttr(), false);
        lockQS.appendSelect(QueryUtil.getOidAttr(), false);
        lockQS.appendWhere( new SearchCondition( Interoperable.class, "lock.locker.key.id", "=", 0L ),new int[] {index} );
        // The results go straight into the unlockedSet field; this is how validation hands the
        // unlocked originals to checkOutOriginals.
        PersistenceServerHelper.manager.query(lockQS, unlockedSet);
        
        if( !lockedObjs.isEmpty() ) { //if any object locked, fill the problemsMap
        	if (logger.isInfoEnabled()) {
        		logger.info("Found objects locked by other operations: "+lockedObjs);
        	}
        	problemsMap.put("23",lockedObjs);
        }

        if (logger.isTraceEnabled()) {
            long spentTime = System.currentTimeMillis();
            logger.trace("checkForLockedObjects: method finished in [" + (spentTime - startTime) + "] ms" );
        }
    }// end checkForLockedObjects

// check if the original has been PDM checkedout.
    private void checkForAlreadyPDMCheckout (Map problemsMap, WTCollection copies) throws WTException{
        WTSet subSet = GetSubsetWithWorkingCopyInSandbox.get(copies, this.targetContainerRef, true);
        if(!subSet.isEmpty()) {
            if (logger.isDebugEnabled()) {
                logger.debug("checkForAlreadyPDMCheckout -- " + subSet);
            }
            problemsMap.put("12", subSet);
        }
    }

// check if the original has been superseded
    private void checkForSuperseded (Map problemsMap, WTCollection copies) throws WTException{
        WTSet subSet = GetSupersededSubset.get(copies, this.targetContainerRef);
        if(!subSet.isEmpty()) {
            if (logger.isDebugEnabled()) {
                logger.debug("checkForSuperseded -- " + subSet);
            }
            // The superseded case has its own key, "12_1", so it can be reported alongside "12"
            // from checkForAlreadyPDMCheckout.
            problemsMap.put("12_1", subSet);
        }
    }
//check if in personal cabinet
    private void checkForPersonalCabinent (Map problemsMap, WTCollection copies) throws WTException{
        WTSet subSet = FolderHelper.service.getObjsInPersonalCabinets(copies);
        if(!subSet.isEmpty()) {
            if (logger.isDebugEnabled()) {
                logger.debug("checkForPersonalCabinent -- " + subSet);
            }
        	problemsMap.put("17", subSet);
        }
    }    

// check for any permission(s) on the specified folder.    
    private boolean checkForPermissionOnFolder (Map problemsMap, WTSet wtOrigCopiesClone) throws WTException{
    	// On failure the whole input set is recorded under "39" rather than a subset, and
    	// validateCheckoutInputs throws at once when this returns true.
    	boolean noPerm = false;
    	//required to create object in folder
    	if (!AccessControlHelper.manager.hasAccess(targetFolder, AccessPermission.MODIFY)) {
            logger.debug("No access to target folder");
            problemsMap.put("39", wtOrigCopiesClone);
            noPerm = true;
        }
    	return noPerm;    	
    }
   
// check for any permission(s)
    private boolean checkForPermissions (Map problemsMap, WTSet wtOrigCopiesClone) throws WTException{
    	boolean noPerm = false;
    	// compile list of objects without permissions
    	WTSet objSetNoPermission = SandboxACValidatorHelper.validatePDMCheckoutOperation( wtOrigCopiesClone, SessionHelper.getPrincipal() );
        // if any objects without permissions
        if ( !objSetNoPermission.isEmpty() ) {
        	if (logger.isDebugEnabled()) {
        		logger.debug("checkForPermissions -- " + objSetNoPermission);
        	}
    		// Holds only the objects SandboxACValidatorHelper rejects for the current session
    		// principal; the boolean result is ignored by validateCheckoutInputs, which reads
    		// problemsMap instead.
    		problemsMap.put("39", objSetNoPermission);
    		noPerm = true;
        }
        return noPerm;
    }
    
    /**
     * Flags each input that is AdministrativelyLockable and carries an administrative lock; inputs
     * of other types are skipped. The boolean result is not used by validateCheckoutInputs.
     */
    boolean checkForAdminLocked (Map problemsMap, WTSet vObjs) throws WTException {
    	if (logger.isTraceEnabled()) {
			logger.trace("entering checkForAdminLocked...");
		}

		// The result set is sized to the input and built with the input's key mask, so it is keyed
		// the same way as the input.
		WTSet adminLockedSet = new WTHashSet(vObjs.size(), vObjs.getKeyMask());
		Persistable vObj;
		boolean adminLockedInstanceFound=false;
		for ( Iterator iter = SandboxUtilities.getPersistableIterator( vObjs ); iter.hasNext(); ) {
			vObj = (Persistable) iter.next();
			if ( vObj instanceof AdministrativelyLockable
					&& isAdminLocked( (AdministrativelyLockable)vObj ) ) {
				adminLockedInstanceFound = true;
				adminLockedSet.add( vObj );
			}
		}
		if ( !adminLockedSet.isEmpty() ) {
			if (logger.isDebugEnabled()) {
				logger.debug("checkForAdminLocked -- " + adminLockedSet);
			}

			problemsMap.put("39", adminLockedSet);
		}            
		
		return adminLockedInstanceFound;
   }   

   boolean isAdminLocked (AdministrativelyLockable obj){
		// Any non-null administrative lock counts, whatever its kind.
		return AdministrativeLockHelper.getAdministrativeLock(obj) != null;
	}  

// check for nonLatest objects
    private void checkForNonLatestIterations (Map problemsMap, WTCollection copies) throws WTException{
    	// collections keyed by version (key mask 2) are not checked
    	if(copies.getKeyMask()==CollectionsHelper.VERSION_FOREIGN_KEY)
    		return;
    	WTHashSet notLatestObjs = new WTHashSet();
        
            QuerySpec qs = new QuerySpec();
            ClassViewExpression cve = new ClassViewExpression( Interoperable.class );
            QueryUtil.appendObjOrVerCriteriaOnClassViewExpression(copies, cve);
            
            int index = qs.appendFrom(cve);
            
            // Selects inputs whose iterationInfo.latest is false and records them under "21", so
            // only latest iterations get past validation.
            qs.appendWhere(new SearchCondition(new ClassAttribute(Interoperable.class, "iterationInfo.latest"), "FALSE"), new int[] {index});

            qs.appendSelect(QueryUtil.getOidClassAttr(), new int[]{index},false);
            qs.appendSelect(QueryUtil.getOidAttr(), new int[]{index},false);

            PersistenceServerHelper.manager.query(qs, notLatestObjs);

            if(!notLatestObjs.isEmpty()) {
            	if (logger.isDebugEnabled()) {
            		logger.debug("checkForNonLatestIterations -- " + notLatestObjs);
            	}
            	problemsMap.put("21", notLatestObjs);
            }
    }

// check for out of date share
    private void checkForOutofDateShare (Map problemsMap, WTCollection wtOrigCopiesClone, WTContainerRef containerRef) throws WTException {
    	long startTime = System.currentTimeMillis();
    	WTSet objSetOutOfDate = DataSharingServerHelper.getOutOfDateShares(wtOrigCopiesClone, containerRef, null);
        // if there are out-of-date objects
        if ( !objSetOutOfDate.isEmpty() ) {
        	if (logger.isDebugEnabled()) {
        		logger.debug("Found out of date shares " + objSetOutOfDate);
        	}
        	// Unlike the numeric keys used by the other checks, this problem key is a descriptive
        	// string.
        	problemsMap.put("CANNOT_CO_OUT_OF_DATE_SHARE", objSetOutOfDate);
        }
    	if(logger.isTraceEnabled()){
            long spentTime = System.currentTimeMillis();
            logger.trace("checkForOutofDateShare: method finished in [" + (spentTime - startTime) + "] ms" );
        }
    }

// constuctor
    PDMCheckoutUtil(String note, boolean returnCheckedoutVersions, WTContainerRef targetContainerRef, Folder targetFolder, WTCollection objsToPDMCheckout) {
        this.note = note;
        this.returnCheckedoutVersions = returnCheckedoutVersions;
        this.targetContainerRef = targetContainerRef;
        this.targetFolder = targetFolder;
        this.objsToPDMCheckout = objsToPDMCheckout;
        // Sized from the input, so a null collection throws NullPointerException here; checkout's
        // own null check only matters after setWtOrigCopiesSet is called.
        this.unlockedSet = new WTHashSet(objsToPDMCheckout.size(), CollectionsHelper.OBJECT_IDENTIFIER);
    }

    /**
     * Replaces the input without touching unlockedSet, which keeps the size and contents it
     * already had.
     */
    void setWtOrigCopiesSet(WTCollection wtOrigCopiesSet){
        this.objsToPDMCheckout = wtOrigCopiesSet;
    }

    void setTargetContainerRef(WTContainerRef targetContainerRef){
        this.targetContainerRef = targetContainerRef;
    }

    void setTargetFolder(Folder targetFolder){
        this.targetFolder = targetFolder;
    }

    void setNote(String note){
        this.note = note;
    }

    /**
     * The only place mangerService is assigned; without this call the checkout events receive
     * null.
     */
    void setManagerService(ManagerService mangerService){
        this.mangerService = mangerService;
    }
}
