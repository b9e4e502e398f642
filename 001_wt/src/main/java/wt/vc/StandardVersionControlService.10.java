package wt.vc;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsServerHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTSet;
import wt.folder.Cabinet;
import wt.folder.CabinetMember;
import wt.folder.FolderEntry;
import wt.folder.FolderServerHelper;
import wt.folder.Foldered;
import wt.pds.StatementSpec;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.series.MultilevelSeries;
import wt.series.Series;
import wt.series.SeriesIncrementInvalidException;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.views.View;
import wt.vc.views.ViewHelper;
import wt.vc.views.ViewManageable;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressState;
import wt.vc.wip.Workable;

public class StandardVersionControlService extends StandardManager
	implements VersionControlService, Serializable
{

	/**
	 * Internal method only.  Reroots the Iterations in iterationChain around
         * the iterations that are being deleted and returns the iterations of the
         * chain, marked as uncontrolled.
	 */
	private WTHashSet prepareIterationChainForDelete(WTArrayList iterationChain,
                        WTHashSet orphanIterations, HashMap<Long,Iterated> latestBranches, HashMap<Long,Iterated> differentLineages, boolean clearCache)
		throws WTException, VersionControlException, WTPropertyVetoException
	{
                // An empty or null chain yields null, not an empty set.
                if(iterationChain == null || iterationChain.size() < 1){
                    return null;
                }
                WTHashSet result = new WTHashSet(iterationChain.size());
                Iterated firstIteration = (Iterated)iterationChain.getPersistable(0);
                Iterated lastIteration = (Iterated)iterationChain.getPersistable(iterationChain.size()-1);
                Iterated predecessor = predecessorOf(firstIteration);
		// The latest flag moves back only when the chain ends at the latest iteration and its
		// predecessor is in the same branch. The predecessor also takes over the folder and
		// cabinet of the removed iteration.
		if( VersionControlHelper.isLatestIteration(lastIteration)
                    && VersionControlHelper.inSameBranch(predecessor,lastIteration) )
		{
                        // Reassign the absolute latest bit:
			predecessor.getIterationInfo().setLatest(true);
			lastIteration.getIterationInfo().setLatest(false);
			if(predecessor instanceof Foldered){
                            FolderServerHelper.service.setFolderChange((Foldered)predecessor,getFolder((FolderEntry)lastIteration,true));
                        }
                        if(predecessor instanceof CabinetMember){
                            FolderServerHelper.service.setCabinetChange((CabinetMember)predecessor,(Cabinet)getFolder((FolderEntry)lastIteration,true));
                        }

			WTCollection updateThese = new WTArrayList(2);
			updateThese.add(lastIteration);
			updateThese.add(predecessor);

                        CollectionsServerHelper.manager.restore(updateThese);
			PersistenceServerHelper.manager.update(updateThese,clearCache);
                        // The predecessor is recorded under its branch id.
                        if (differentLineages != null)
                            differentLineages.put(new Long(predecessor.getBranchIdentifier()), predecessor);
		}
                 // No matter what, set the predecessor information for
                 // successors in other branches:
		QueryResult qr = successorsOf(iterationChain,orphanIterations);
		WTCollection updateThese = new WTHashSet(qr.size());
		while(qr.hasMoreElements()){
			Iterated someone = (Iterated)qr.nextElement();
			// A null predecessor gives an empty reference, which leaves the successors with no
			// predecessor.
			ObjectReference ref = predecessor==null ? ObjectReference.newObjectReference() : ObjectReference.newObjectReference(predecessor);
			someone.getIterationInfo().setPredecessor( ref );
			VersionControlHelper.setDerivedFrom(someone,ref);
			updateThese.add(someone);

                        // Remember successors in the branch of the last iteration when the chain starts a new branch
			if (VersionControlHelper.inSameBranch(lastIteration,someone) && !VersionControlHelper.inSameBranch(firstIteration, predecessor) && latestBranches != null)
			    latestBranches.put(new Long(someone.getBranchIdentifier()),someone);
		}

                // add to the orphanIterations:
                WTSet allOrphanIterations = new WTHashSet( (orphanIterations==null?0:orphanIterations.size()) + updateThese.size());
                if(orphanIterations!=null){
                    allOrphanIterations.addAll(orphanIterations);
                }
                allOrphanIterations.addAll(updateThese);

		qr = derivedFromSuccessorsOf(iterationChain,allOrphanIterations);
		while(qr.hasMoreElements()){
                    Iterated nextDFSuccessor = (Iterated)qr.nextElement();
                    // Iterations derived from a deleted iteration are re-pointed to their own
                    // predecessor, which may itself have just been reset above.
                    VersionControlHelper.setDerivedFrom( nextDFSuccessor, nextDFSuccessor.getIterationInfo().getPredecessor() );
                    updateThese.add(nextDFSuccessor);
		}

                // Save all reference changes:
		PersistenceServerHelper.manager.update(updateThese,clearCache);

		// When the chain ends at the latest iteration and does not follow a predecessor in its own
		// branch, only the last iteration is marked uncontrolled and returned. The other chain
		// members are left untouched here.
		if( VersionControlHelper.isLatestIteration(lastIteration)
                        && !( predecessor!=null && VersionControlHelper.inSameBranch(firstIteration,predecessor) ))
                {
			lastIteration.getIterationInfo().setState(IterationState.UNCONTROLLED);
			result.add(lastIteration);
			return result;
		}

		Iterated iterToUpdate = null;
		for (int ii = iterationChain.size()-1; ii >= 0; ii--){
                    // The first and last entries use the references already held and modified
                    // above.
                    if (ii == 0)
                        iterToUpdate = firstIteration;
                    else if (ii == iterationChain.size()-1)
                        iterToUpdate = lastIteration;
                    else
                        iterToUpdate = (Iterated)iterationChain.getPersistable(ii);
                    if (iterToUpdate.getIterationInfo().isLatest())
                        iterToUpdate.getIterationInfo().setLatest(false);
                    iterToUpdate.getIterationInfo().setState(IterationState.UNCONTROLLED);
                    result.add(iterToUpdate);
		}
		return result;
	}


	/**
	 * Internal method only. check to make sure that the given set of iterations are valid
         * for branching.
	 */
	private void validateBranchConstraint(WTCollection itersTobeDeleted, boolean iterDelete) throws WTException, VCBranchPointException
	{
		WTHashSet branchPoints = new WTHashSet();
                WTHashSet[] masters = null;
		WTArrayList[][] lineages = null;
                WTHashSet allBranchIdentifiers = new WTHashSet();

                QueryResult qr = this.getBranchedControlBranches(itersTobeDeleted);
                // if there are any, call numOfIterations
                if (qr != null && qr.size()>0) {
                    // this whole block is just to find if the implied merge volumes sum
                    // to the same as the delete volumes.
                    isoTesting:
                    {
                        // When only iterations are deleted, any non-working-copy branch that
                        // starts at one of them blocks the delete.
                        if (iterDelete)
                        {   // only iterations are being deleted.  all branching off
                            // must have been rolled back to an earlier point already
                            while (qr.hasMoreElements()) {
                                ControlBranch branch = (ControlBranch)qr.nextElement();
                                if ((branch.getWipState() != null) && (WorkInProgressHelper.isWorkingCopy(WorkInProgressState.toWorkInProgressState(branch.getWipState()))))
                                { }
                                else {
                                    branchPoints.add(branch.getBranchPoint());
                                }
                            }
        		    // An entire master is deleted.
                        } else {
                            WTKeyedHashMap allControlBranches = new WTKeyedHashMap(qr.size());
                            while(qr.hasMoreElements()) {
                                ControlBranch branch = (ControlBranch)qr.nextElement();
                                allControlBranches.put(branch, branch);
                            }

                            int i, j;
                            // group iterations to be deleted by masters, then branches
                            masters = VersionControlServerHelper.groupByMaster(itersTobeDeleted);
                            lineages = new WTArrayList[masters.length][];
                            for (i = 0; i < masters.length; i++) {
                                // group every master's iterations by branch
                                lineages[i] = VersionControlServerHelper.groupByBranch(masters[i]);
                                for (j = 0; j < lineages[i].length; j++) {
                                    // get a lineage
                                    WTArrayList iterationChain = lineages[i][j];
                                    // get any one of iteration in the iterationChain
                                    if (iterationChain != null && (iterationChain.size() > 0)) {
                                        Iterated anyIter     = (Iterated)iterationChain.getPersistable(0);
                                        ObjectIdentifier key = ObjectIdentifier.newObjectIdentifier(ControlBranch.class, anyIter.getBranchIdentifier());
                                        allBranchIdentifiers.add(key);
                                    }
                                }
                            }

                            //Get Deleted Control Branches. Top Level.
                            WTHashSet deletedBranches    = new WTHashSet();
                            deletedBranches.addAll(allControlBranches.keySet());
                            // What remains are control branches that start at a deleted iteration
                            // but have no deleted iterations of their own, so they would outlive
                            // their branch point. Each one blocks the delete unless it is a
                            // working copy.
                            deletedBranches.removeAll(allBranchIdentifiers);
                            Iterator deletedBranchKeys = deletedBranches.queryKeyIterator();
                            while (deletedBranchKeys.hasNext()) {
                                ObjectIdentifier branchKey = (ObjectIdentifier)deletedBranchKeys.next();
    							if (!allControlBranches.containsKey(branchKey)) // no longer in the map, skip it
    								continue;

                                ControlBranch cb = (ControlBranch)allControlBranches.get(branchKey);
                                ObjectReference branchPoint  = cb.getBranchPoint();

                                if (cb.getWipState() == null || !(WorkInProgressHelper.isWorkingCopy(WorkInProgressState.toWorkInProgressState(cb.getWipState())))) {
                                    branchPoints.add(branchPoint);
                                }

                                // Walk up the predecessor branches
                                ControlBranch top = cb;
                                // Ancestor control branches that also branch from deleted
                                // iterations block as well. They are removed from the map so later
                                // passes skip them through the containsKey checks.
                                while ((top = (ControlBranch)top.getPredecessor()) != null) {
                                    ControlBranch predecessorCB = (ControlBranch)allControlBranches.get(top);
                                    if (predecessorCB != null) {
                                        branchPoints.add(predecessorCB.getBranchPoint());
                                        allControlBranches.remove(predecessorCB);
                                    }
                                }
                            }
                            //     lineages build  a hashmap
                            // key is branchid, value is the number of all iterations in this branch
                            HashMap branch2InitNum = new HashMap();

                            for (i = 0; i < lineages.length; i++)
                                for (j = 0; j < lineages[i].length; j++) {
                                    WTArrayList iterationChain = lineages[i][j];
                                    Iterated orignialTo        = (Iterated)iterationChain.getPersistable(iterationChain.size()-1);
                                    ObjectIdentifier key       = ObjectIdentifier.newObjectIdentifier(ControlBranch.class, orignialTo.getBranchIdentifier());
                                    // This checks branches that both start at a deleted iteration
                                    // and lose iterations of their own. Such a branch counts as
                                    // merged, and so blocks, when its last deleted iteration is
                                    // not the latest or when the deleted iterations do not form an
                                    // unbroken predecessor run.
                                    if(allControlBranches.containsKey(key))
                                    {
        					boolean isMerged = false;
        					if (!orignialTo.getIterationInfo().isLatest()) {
        					    isMerged = true;
        					}
        					else if (iterationChain.size() > 1) { //more than 1 iterations
        					    ObjectReference predecessor = orignialTo.getIterationInfo().getPredecessor();
        					    int posBranchCommonPoint = 0;
        					    // This walks back from the last entry and checks that each earlier
        					    // entry is the predecessor of the one after it. The first break
        					    // records where the run stops.
        					    for (int mi = iterationChain.size()-2; mi >= 0; mi--) {
        						Iterated it = (Iterated)iterationChain.getPersistable(mi);
        						if (ObjectReference.newObjectReference(it).equals(predecessor)) {
        						    predecessor = it.getIterationInfo().getPredecessor();
        						}
        						else {
        						    posBranchCommonPoint = mi+1;
        						    isMerged = true;
        						    break;
        						}
        					    }
        					    // An unbroken run ending at the latest iteration can still block
        					    // if the branch holds more iterations than are being deleted. The
        					    // expected count is stored here and compared with the database
        					    // count below. A single latest iteration is neither marked merged
        					    // nor counted, so its branch does not block.
        					    if (posBranchCommonPoint == 0) {
        						Iterated first = (Iterated)iterationChain.getPersistable(0);
        						branch2InitNum.put(new Long(first.getBranchIdentifier()), new Integer(iterationChain.size()));
        					    }
        					    else
        						isMerged = true;
        					}
        					if (isMerged) {
                                                    ControlBranch cb = (ControlBranch)allControlBranches.get(key);
                                                    branchPoints.add(cb.getBranchPoint());
                                                    // Walk up the predecessor branches
                                                    ControlBranch top = cb;
                                                    while ((top = (ControlBranch)top.getPredecessor()) != null) {
                                                        ControlBranch predecessorCB = (ControlBranch)allControlBranches.get(top);
                                                        if (predecessorCB != null) {
                                                            branchPoints.add(predecessorCB.getBranchPoint());
                                                            allControlBranches.remove(predecessorCB);
                                                        }
                                                    }
        					}
                                    }
                                }

                            if (branch2InitNum.keySet() != null && branch2InitNum.keySet().size() > 0) {
                                QueryResult qrNums = numOfIterations(branch2InitNum.keySet());
                                // query the database
                                while (qrNums.hasMoreElements()) {
                                    Object[] rowData = (Object[])qrNums.nextElement();
                                    Long branchId    = new Long(((Number)rowData[0]).longValue());
                                    int numOfIteration = ((Number)rowData[1]).intValue();
                                    // A count that differs from the chain size means the branch
                                    // keeps iterations outside the deletion set. For example, a
                                    // branch with 3 iterations in the database and 2 being deleted
                                    // blocks the delete.
                                    if (((Integer)branch2InitNum.get(branchId)).intValue() != numOfIteration) {
                                        // an iteration is merged back
                                        ObjectIdentifier key = ObjectIdentifier.newObjectIdentifier(ControlBranch.class, branchId.longValue());

    					if(!allControlBranches.containsKey(key)) // no longer in the map, skip it
    								continue;

                                        ControlBranch cb = (ControlBranch)allControlBranches.get(key);
                                        branchPoints.add(cb.getBranchPoint());
                                        // Walk up the predecessor branches
                                        ControlBranch top = cb;
                                        while ((top = (ControlBranch)top.getPredecessor()) != null) {
                                            ControlBranch predecessorCB = (ControlBranch)allControlBranches.get(top);
                                            if (predecessorCB != null) {
                                                branchPoints.add(predecessorCB.getBranchPoint());
                                                allControlBranches.remove(predecessorCB);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

		// Every branch point collected above blocks the delete, and all of them are reported
		// together in one exception.
		if (branchPoints.size() > 0) {
		    throw new VCBranchPointException(branchPoints);
		}
	}

        /**
         *  Counts the iterations of each of the given branch identifiers, grouped
         *  by branch identifier.
         */
        private QueryResult numOfIterations(Set branchInitNums) throws WTException
        {
    		QuerySpec qs = new QuerySpec();
    		qs.appendClassList(Iterated.class, false);
    		qs.setAdvancedQueryEnabled(true);
    		// select iterationBranch, count(iterationBranch)
                ClassAttribute ca = new ClassAttribute(Iterated.class, "iterationInfo.branchId");
                // The query returns one row per branch id as (branchId, count). For example, ids
                // {7, 9} could give (7, 3) and (9, 1).
                String sql_function_name = "COUNT";

                qs.appendSelect(ca, new int[] {0}, false);
                qs.appendSelect(SQLFunction.newSQLFunction(sql_function_name, ca), new int[] {0}, false);
    		Iterator itr = branchInitNums.iterator();
    		long[] array = new long[branchInitNums.size()];
    		for (int i = 0; i < branchInitNums.size(); i++) {
    		    long branchId = ((Long)itr.next()).longValue();
    		    array[i]      = branchId;
    		}
                qs.appendOpenParen();
    		qs.appendWhere(
                    new SearchCondition(
                        new ClassAttribute(Iterated.class, "iterationInfo.branchId"),
                        "IN",
                        new ArrayExpression(array)), new int[] {0});
                qs.appendCloseParen();
                qs.appendGroupBy(ca, new int[] {0}, false);
    		return (PersistenceServerHelper.manager.query(qs));
        }

        private QueryResult getBranchedControlBranches(WTCollection iterationSet) throws WTException
	{
                // select * from control branch where branch point in iterationSet
                QuerySpec qs = new QuerySpec(ControlBranch.class);
    		// Only the id of each key is used, so branch points of any class match.
    		Iterator itr = iterationSet.queryKeyIterator();
    		long[] array = new long[iterationSet.size()];
    		for (int i = 0; i < iterationSet.size(); i++) {
    		    ObjectIdentifier key = (ObjectIdentifier)itr.next();
    		    array[i]             = key.getId();
    		}
                qs.appendOpenParen();
                qs.appendWhere(new SearchCondition(
                    new ClassAttribute(ControlBranch.class,"branchPoint.key.id"),
                    "IN",
                    new ArrayExpression(array)), new int[] {0});
                qs.appendCloseParen();
		return( PersistenceHelper.manager.find((StatementSpec) qs) );
	}

	/**
	 * Internal method only. Returns the iterations whose predecessor is in iteratedList,
	 * leaving out iteratedList itself and those of considerThese that share its class and masters.
	 */
	private QueryResult successorsOf(WTCollection iteratedList, WTHashSet considerThese) throws WTException
	{
		if(iteratedList==null || iteratedList.size()<1){
			return null;
		}

                // select * from iteratedclass where predecessor in (iteratedList)
                Class aClass = iteratedList.persistableIterator().next().getClass();
		QuerySpec qs = new QuerySpec(aClass);
    		try{
	    		qs.setDescendantQuery(false);
	    	}catch(WTPropertyVetoException wtpve){
	    		throw new WTException(wtpve);
	    	}

		Iterator itr = iteratedList.persistableIterator();
		WTSet refs = new WTHashSet(iteratedList.size());
		for(int ii=0; ii<iteratedList.size(); ii++){
			refs.add( ((Iterated)itr.next()).getMasterReference() );
		}

                qs.appendOpenParen();
		qs.appendWhere(
                    new SearchCondition(aClass,
                                        "iterationInfo.predecessor.key.id",
                                        iteratedList.toIdArray()),
                    new int[] {0});
                qs.appendCloseParen();

                qs.appendAnd();
		WTCollection exclude = new WTHashSet();
		exclude.addAll(iteratedList);
		if(considerThese!=null){
			itr = considerThese.persistableIterator();
			while(itr.hasNext()){
				Iterated per = (Iterated)itr.next();
				// Exact class equality matches the non-descendant query above.
				if(per.getClass()== aClass){
					if(refs.contains( per.getMasterReference() )){
					    exclude.add(per);
					}
				}
			}
		}

                qs.appendOpenParen();
                qs.appendWhere(
                    new SearchCondition(aClass,
                                        "thePersistInfo.theObjectIdentifier.id",
                                        exclude.toIdArray(), true),
                                        new int[] {0});
                qs.appendCloseParen();

		return( PersistenceServerHelper.manager.query(qs) );
	}

	/**
	 * Internal method only. Returns the iterations derived from an iteration in
	 * iteratedList, leaving out iteratedList itself and considerThese.
	 */
	private QueryResult derivedFromSuccessorsOf(WTCollection iteratedList, WTSet considerThese) throws WTException
	{
		if(iteratedList==null || iteratedList.size()<1){
			return null;
		}
                // A non-Iterated class has no derived-from link, so null is returned.
                Class aClass = (Class)iteratedList.classIterator().next();
                if( !Iterated.class.isAssignableFrom(aClass)){
                    return null;
                }
                // select * from iteratedclass where derivedfrom in (iteratedList)
		QuerySpec qs = new QuerySpec(aClass);
    		try{
	    		qs.setDescendantQuery(false);
	    	}catch(WTPropertyVetoException wtpve){
	    		throw new WTException(wtpve);
	    	}
		qs.appendWhere(
                    new SearchCondition(aClass,
                                        "iterationInfo.derivedFrom.key.id",
                                        iteratedList.toIdArray()),
                    new int[] {0});
                qs.appendAnd();
		WTCollection exclude = new WTHashSet();
		exclude.addAll(iteratedList);
		// This removes the chain itself and every iteration already handled by the caller.
		exclude.addAll(considerThese);
		qs.appendWhere(
                    new SearchCondition(aClass,
                                        "thePersistInfo.theObjectIdentifier.id",
                                        exclude.toIdArray(), true),
                        new int[] {0});

		return( PersistenceServerHelper.manager.query(qs) );
	}

	/**
	 * Internal method only. Takes the parameters map (of lists, and incomplete references)
	 * and an instance of QueryResults of all possible items and returns the best match for
	 * a predecessor to the given target.
	 */
	private Versioned getAPossiblePredecessor(Hashtable<String, Object> aParamMap) throws WTException
	{
		Versioned predecessor = null;

		/*********** Parse Internal Variables */
		Iterated original =      (Iterated)aParamMap.get("target");
		QueryResult allVersions =      (QueryResult)aParamMap.get("AllVersionsQR");
		VersionIdentifier originalVID =           (VersionIdentifier)aParamMap.get("targetVID");
		View originalView =                (View)aParamMap.get("targetView");
		OneOffVersionIdentifier originalOVID =    (OneOffVersionIdentifier)aParamMap.get("targetOneOffVID");

                Series oneOffSeries = null;
                if(originalOVID!= null){
                    oneOffSeries = originalOVID.getSeries();
                }

		// Without a target, its version identifier or the candidate list, there is nothing to
		// search and null is returned.
		if( allVersions==null || original==null || originalVID==null){
			return predecessor;
		}

		MultilevelSeries thisSeries = (MultilevelSeries)originalVID.getSeries();

		// With a view, the target's own view is tried first, then each parent view in turn.
		// Without a view, only candidates that also have no view can match.
		if(originalView!=null){
			/*********** Try to find a Versioned with same VersionSeries & targetView */
			predecessor = getPredInLowerVersions(allVersions, thisSeries, originalView, oneOffSeries);
			if(predecessor!=null){
				return predecessor;
			}
			/*********** Try to find a Versioned with same VersionSeries & viewPath(targetView) */
			int origVersionLevel = originalVID.getVersionLevel();
			View[] parentViews = getParentViews(aParamMap);
			int length = parentViews==null ? 0 : parentViews.length;
			for(int ii=0;  ii<length && predecessor==null;  ii++){
				/******** Get tempVersionSeries as a multilevelSeries of value equal to originalVID! */
				MultilevelSeries tempVersionSeries =    (MultilevelSeries)originalVID.getSeries();

				View parentView = parentViews[ii];
				/*****************************************************************
				 * Step the series and try to find 1st versioned with this
				 * series and this view, without a oneOffSeries...
				 *****************************************************************/
				for(int jj=0; jj<=(ii<=origVersionLevel?ii:origVersionLevel) && predecessor==null;
						predecessor = getPredInLowerVersions(allVersions, tempVersionSeries, parentView, null)){
					try{
						tempVersionSeries.toLeft();
					}catch(Exception e){}
					jj++;
					try{
						tempVersionSeries.increment();
					}catch(Exception e){}
				}
			}
		}else{
			predecessor = getPredInLowerVersions(allVersions, thisSeries, null, oneOffSeries);
		}
		return predecessor;
	}

	/**
	 * Internal method only. If a Versioned object is found in allVersions whose VersionIdentifier.Series
	 * and View.Name equal thisSeries and thisViewName then it is returned.  Otherwise null is returned.
	 */
	private Versioned getObjectBySeriesAndView(QueryResult allVersions, Series thisSeries, View thisView, Series thisOneOffSeries)
		throws WTException
	{
		String originalViewName = null;

		try{
			originalViewName = thisView == null ? null : thisView.getName();
			// The same QueryResult is scanned again on every series step, so it must be rewound
			// first.
			allVersions.reset();
			String originalOVIDSeriesValue = thisOneOffSeries==null ? null : thisOneOffSeries.getValue();
			while(allVersions.hasMoreElements()){
				Versioned thisVersioned = (Versioned)allVersions.nextElement();

				String viewName = null;
				String oneOffSeriesValue = null;

				// Working copies are never returned as predecessors.
				if( thisVersioned instanceof Workable && WorkInProgressHelper.isWorkingCopy((Workable)thisVersioned)){
					continue;
				}
				if( thisVersioned instanceof ViewManageable){
					View thisView1 = ViewHelper.getView((ViewManageable)thisVersioned);
					if(thisView1!=null){
						viewName = thisView1.getName();
					}
				}
				Series oneOffSeries = null;
				if( thisVersioned instanceof OneOffVersioned ){
				    OneOffVersionIdentifier tempOVID = ((OneOffVersioned)thisVersioned).getOneOffVersionIdentifier();
				    if (tempOVID != null) {
					oneOffSeries = tempOVID.getSeries();
				    }
				    oneOffSeriesValue = oneOffSeries!=null ? oneOffSeries.getValue() : null;
				}

				// A candidate is skipped unless its series value, view name and one-off series all
				// match. Two null view names count as a match.
				if( !(VersionControlHelper.getVersionIdentifier(thisVersioned).getSeries().getValue().equals(thisSeries.getValue())) ||
				    !(originalViewName==null && viewName==null || originalViewName!=null && viewName!=null && originalViewName.equals(viewName)) ||
				    !(thisOneOffSeries==null && oneOffSeries==null || oneOffSeriesValue==null && originalOVIDSeriesValue==null || oneOffSeriesValue!=null &&
                                      originalOVIDSeriesValue != null && oneOffSeries.equals(thisOneOffSeries))
				   ){
					continue;
				}
				/*************************************
				 * we found the Versioned we are looking for so return it.
				 */
				return(thisVersioned);
			}
		}catch(WTException wte){
			return null;
		}
		return null;
	}

	/**
	 * Internal.  Will step the ThisSeries through it's lower values starting with
	 * the current until it finds a Versioned (or runs out of lower values) that was
	 * in the same branch and view as this Iterated.
	 */
	private Versioned getPredInLowerVersions(QueryResult allVersions, Series thisSeries, View thisView, Series oneOffSeries)
		throws WTException
	{
		Versioned predecessor = null;
		// One-off values below the current one are tried first, keeping the main series. Any
		// failure other than an invalid increment ends this phase and falls back to the main
		// series.
		if(oneOffSeries!=null && oneOffSeries.getValue()!=null){
			while(predecessor==null){
				try{
					oneOffSeries.decrement();
					predecessor = getObjectBySeriesAndView(allVersions, thisSeries, thisView, oneOffSeries);
					if(predecessor!=null){
						break;
					}
				}catch(SeriesIncrementInvalidException incrExcep){
					throw new WTException(incrExcep);
			    	}catch(Exception e){
					break;
			    	}
			}
		}
		while(predecessor==null){
			try{
				// The series is decremented before each lookup, so only values strictly lower than
				// the starting value are matched. The loop ends when decrement fails.
				thisSeries.decrement();
				predecessor = getObjectBySeriesAndView(allVersions, thisSeries, thisView, null);
			}catch(SeriesIncrementInvalidException incrExcep){
				throw new WTException(incrExcep);
		    	}catch(Exception e){
				break;
		    	}
		}
		return predecessor;
	}

	/**
	 * Internal method only.  Takes a branch identifier and returns the Iterated
	 * with the lowest iteration series in it.
	 */
	private Iterated getFirstIterationOf(long branchIdentifier)
		throws VersionControlException, WTException
	{
		Iterated first = null;
		QueryResult allIterations = iterationsOf(branchIdentifier);
		while( allIterations.hasMoreElements() ){
			Iterated thisOne = (Iterated)allIterations.nextElement();
			// A branch with no iterations yields null.
			if( first==null || thisOne.getIterationInfo().getIdentifier().getSeries().lessThan( first.getIterationInfo().getIdentifier().getSeries()) ) {
				first = thisOne;
			}
		}
		return first;
	}

	/**
	 * Internal method only. Determines if thisView is in testThese.  A null thisView
	 * matches only a null or empty testThese.
	 */
	private boolean isAChildView(View thisView, View[] testThese){
		// A non-null view is matched against the list by name, case-sensitively.
		if( thisView==null ){
			return (testThese==null || testThese.length==0) ? true : false;
		}
		boolean result = false;
		String viewName = thisView.getName();
		for(int ii=0; ii<testThese.length && result==false; ii++){
			result = viewName.equals(testThese[ii].getName());
		}
		return result;
	}
}
