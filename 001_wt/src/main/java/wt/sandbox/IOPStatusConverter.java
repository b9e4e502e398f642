/*
 * Moves interoperable objects to a new interop state inside one transaction, and can also share
 * the originals of the given objects into a target folder and add them to that container's sandbox
 * baseline. execute picks the target state: abandoned when sharing, deprecated otherwise.
 * executeWith then runs the pre-event, the sharing, the state update, the post-event and the
 * baseline addition in that order, and rolls everything back if any step throws. setNewState
 * changes every iteration of each object, plus the private working copies of workable types, and
 * rejects the whole batch if any current state is not allowed for the target state. Abandon events
 * fire only for the abandoned state.
 */
package wt.sandbox;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.fc.ObjectVector;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTValuedMap;
import wt.folder.Folder;
import wt.inf.sharing.DataSharingHelper;
import wt.log4j.LogR;
import wt.pom.Transaction;
import wt.query.ArrayExpression;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlHelper;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

class IOPStatusConverter {
  
  private final static Logger logger;
  /**
   * Maps each target state to the set of states it may be reached from; setNewState looks up the
   * target state, and only abandoned and deprecated have entries.
   */
  private final static Map<IOPState, Set<IOPState>> legalTransitions; 
  static {
    try {
      logger= LogR
            .getLogger(IOPStatusConverter.class.getName());
      
      // legalTransitions
      legalTransitions = 
    	  new HashMap<IOPState, Set<IOPState>>();
      
      // Abandoned may be reached from deprecated or from O_O, while deprecated may be reached only
      // from O_O.
      Set<IOPState> onlyOO = new HashSet<IOPState> ();
      onlyOO.add(IOPState.IOP_DEPRECATED);
      onlyOO.add(IOPState.IOP_O_O);
      legalTransitions.put(IOPState.IOP_ABANDONED, onlyOO);
      
      onlyOO = new HashSet<IOPState> ();
      onlyOO.add(IOPState.IOP_O_O);
      legalTransitions.put(IOPState.IOP_DEPRECATED, onlyOO);
      
    }
    catch (Exception e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  /**
   * origs is read only when createShare is true, so it may be null otherwise; targetFolder must be
   * non-null in the sharing case.
   */
  private WTCollection executeWith(WTCollection origs, WTCollection coll, IOPState newState,
      							boolean createShare, Folder targetFolder)
      throws WTException {
    logger.trace("Entering IOPStatusConverter.executeWithControlBranch(): coll, origs, newState, createShares, targetFolder ");

    WTCollection sharedColl = null;
    Transaction transaction = null;

    try {
      transaction = new Transaction();
      transaction.start();
      
      // createShares fills this set with the latest iterations it shared, and the same set is
      // added to the sandbox baseline once the state update has succeeded.
      WTHashSet originals = new WTHashSet();

      firePreEvent(coll, newState);
      
      if(createShare) {
          //set accessEnforced
    	  sharedColl = createShares(origs, targetFolder, originals);
      }
  
      setNewState(coll, newState);
      firePostEvent(coll, newState);
      
      if(createShare) {
    	  SandboxHelper.service.addToSandboxBaseline(originals, targetFolder.getContainerReference());
      }
      
      transaction.commit();
      // Clearing the reference after commit means the finally block rolls back only when an
      // exception escaped before the commit.
      transaction = null;
      
      return sharedColl;
	}
	finally {
		if (transaction != null) {
			transaction.rollback();
		}		
	}    

  }
  
	private void firePreEvent(WTCollection coll, IOPState newState)
			throws WTException {
		if (newState.equals(IOPState.IOP_ABANDONED)) {
			SandboxServiceAbandonedEvent
					.firePreAbandonObjectEvent(coll);
		}
	}

	private void firePostEvent(WTCollection coll, IOPState newState)
			throws WTException {
		if (newState.equals(IOPState.IOP_ABANDONED)) {
			SandboxServiceAbandonedEvent
					.firePostAbandonObjectEvent(coll);
		}
		
	}
  

  WTCollection execute(WTCollection coll, boolean createShare, Folder targetFolder) throws WTException {
	  if(logger.isTraceEnabled()) {
		  logger.trace("Entering IOPStatusConverter.execute():  create share = " + createShare);
	  }
	  IOPState newState;
	  WTCollection origs = null;
	  WTCollection shares = null;
	
	  if (createShare){
		  // The originals are looked up before the transaction starts, from the working copies
		  // passed in.
		  origs = getOrigs(coll);
	      newState = IOPState.IOP_ABANDONED;
	  }
	  else {
	      newState = IOPState.IOP_DEPRECATED;
	  }
	  
	  if(logger.isDebugEnabled()) {
		  logger.debug("The new state is -- " + newState);
	  }
	  
	  // When createShare is false no shares are made, so null is returned.
	  shares = this.executeWith(origs, coll, newState, createShare, targetFolder);
	  return shares;
  }

  private void setNewState(WTCollection coll, IOPState newState)
          throws WTException {
	  
	  logger.trace("entering setNewState...");

	  // get their iterations and stuff them all into a collection
	  
	  
	  Iterator types = coll.classIterator();
	  // updateSet gathers every changed object so they can be written in one batch update at the
	  // end.
	  WTCollection updateSet = new WTHashSet(coll.size());
	  
	  // currentStates holds the distinct states the objects had before the change, and validation
	  // uses it later.
	  Set<IOPState> currentStates = new HashSet<IOPState>(8);
	  
	  // disable access enforcement
	  boolean accessEnforced = SessionServerHelper.manager
			  .setAccessEnforced(false);
	  // Access enforcement is off for the iteration reads, and the finally block restores the
	  // earlier setting even when a veto or query fails.
	  try {
		  while (types.hasNext()) {
			  Class type = (Class) types.next();
			  WTCollection typeColl = coll.subCollection(type);
	
			  // get all of the iterations.
			  QueryResult qr = VersionControlHelper.service.iterationsOf(
					  typeColl, type, true);
	
			  // For workable types, private working copies are found through the
			  // working-to-original map and appended to the query result, so their state changes
			  // too.
			  if (Workable.class.isAssignableFrom(type)) {
				  WTHashSet workingCopies = new WTHashSet(qr);
				  WTValuedMap workingToOriginalMap = WorkInProgressHelper.service
						  .getWorkingToOriginalMap(workingCopies);
	
				  if (!workingToOriginalMap.isEmpty()) {
					  ObjectVector allWorkingCopies = new ObjectVector();
					  Iterator workables = workingToOriginalMap.wtKeySet()
						  .persistableIterator();
					  while (workables.hasNext()) {
						  Workable workable = (Workable) workables.next();
						  if (WorkInProgressHelper
							  .isPrivateWorkingCopy(workable)) {
							  allWorkingCopies.addElement(workable);
						  }						  
					  }
					  qr.append(allWorkingCopies);
				  }
			  }
	
			  while (qr.hasMoreElements()) {
				  Interoperable e = (Interoperable) qr.nextElement();
				  // The old state is recorded before it is overwritten, and a property veto is
				  // rethrown as a WTException.
				  currentStates.add(e.getInteropInfo().getIopState());
				  try {
					  e.getInteropInfo().setIopState(newState);
					  updateSet.add(e);
				  }
				  catch (WTPropertyVetoException ex) {
					  throw new WTException(ex);
				  }				  
			  }
		  }
	  }
	  finally {
		  // return access enforcement to its original value
		  SessionServerHelper.manager.setAccessEnforced(accessEnforced);
	  }
	  //check the currentStates against the legalTransitions map. 
	  
	  if(logger.isDebugEnabled()) {
		  logger.debug("validateTransitions:  currentStates are " + currentStates );
	  }	  
	  // Validation runs after the states are set in memory but before the update, so an illegal
	  // move persists nothing. For example, target deprecated with current states {O_O,
	  // ABANDONED}: removing {O_O} leaves {ABANDONED}, and the method throws.
	  Set legalStates = (Set)legalTransitions.get(newState);
	  currentStates.removeAll(legalStates);
	  if(currentStates.size() > 0) {
		  
		  logger.debug("validateTransitions:  illegal states existing");
		  throw new WTException("Can't convert to " + newState + " from " + currentStates);
  	  } 
	  
	 PersistenceServerHelper.manager.update(updateSet);
  }

  private WTCollection getOrigs(WTCollection controlBranchColl)
          throws WTException {
	  
	  logger.trace("Entering IOPStatusConverter.getOrigs():  ");
	  WorkingCopyToOriginalCopyMapGenerator generator = new WorkingCopyToOriginalCopyMapGenerator();
	
	  WTValuedMap map = generator.generate(controlBranchColl);
	  
	  if(logger.isDebugEnabled()) {
		  logger.debug("Found originals -- " + map.wtValues());
	  }
	  
	  // Returns the original copies found for the working copies in the given collection.
	  return map.wtValues();
  }

  private WTCollection createShares(WTCollection coll, Folder targetFolder, WTCollection sharedObjects) throws WTException{

  	logger.trace("Entering IOPStatusConverter.createShares():  ");
  	
	WTCollection produced = null;

	// share the latest iterations of the given branches
	sharedObjects.addAll(getLatestIterations(new WTHashSet(coll, CollectionsHelper.VERSION_FOREIGN_KEY)));

 	// Sharing runs with access enforcement switched on, unlike setNewState, and the previous
 	// setting is restored afterwards.
 	boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(true);
	try {
		if(logger.isDebugEnabled()) {
	    	logger.debug("sharing -- " + sharedObjects);
	    }		
		produced = DataSharingHelper.service.shareVersions(sharedObjects, targetFolder.getContainerReference(), targetFolder);
	} finally {
		SessionServerHelper.manager.setAccessEnforced(accessEnforced);
	}				  

	return produced;
  }
  
  private WTCollection getLatestIterations(WTCollection coll)
		throws WTException {
	  
	  logger.trace("entering getLatestIterations...");
	  
	  QuerySpec qs = new QuerySpec(Interoperable.class);	  
	  // The ids of coll are compared with the branch id column, so callers pass a version-keyed
	  // collection, as createShares does.
	  SearchCondition sc = new SearchCondition(QueryUtil.getBranchIdAttr(), SearchCondition.IN, new ArrayExpression(coll.toIdArray()));

	  qs.appendWhere(sc, new int[] { 0 });
	  qs.appendAnd();
	  
	  // Only rows flagged as the latest iteration match, which gives one object per branch.
	  qs.appendWhere(new SearchCondition(QueryUtil.getLatestIterAttr(), SearchCondition.IS_TRUE), new int[] {0});
	  
	  WTHashSet latestIterColl = new WTHashSet(coll.size());
	  PersistenceServerHelper.manager.query(qs, latestIterColl);
	
	  return latestIterColl;
  }

}
