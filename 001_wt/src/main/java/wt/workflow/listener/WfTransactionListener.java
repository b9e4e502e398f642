/*
 * Tracks objects brought in by an import within one transaction and, on commit, restarts lifecycle
 * phase workflows on those whose lifecycle changed. Callers record each object's state before
 * import through addEntry with isPreImport set. They register package XML elements through
 * addImportingLatestIteration, which keeps, per control branch, the ufid of the highest iteration
 * in the package. notifyCommit loads those latest objects, records them as post-import entries and
 * compares the two maps per key, then hands objects that are new or whose template or state
 * differs to initiateAndTerminateWorkflow. All collected data lives in per-instance collections
 * that reset clears after commit or rollback, so it does not carry into a later transaction.
 */
package wt.workflow.listener;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.facade.ixb.IxbElement;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fedInfra.collaboration.CollaborationInfo;
import wt.fedInfra.collaboration.CollaborationInfoHelper;
import wt.fedInfra.collaboration.RepositoryType;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.LifeCycleServerHelper;
import wt.lifecycle.LifeCycleTemplateReference;
import wt.lifecycle.Phase;
import wt.lifecycle.PhaseTemplate;
import wt.lifecycle.State;
import wt.pom.TransactionListener;
import wt.session.SessionServerHelper;
import wt.ufid.Federatable;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.Versioned;
import wt.workflow.engine.WfEngineHelper;

public class WfTransactionListener implements TransactionListener
{
	/**
	 * Master ufids seen by isMasterUfidProcessedInPrepare; the synchronized wrapper makes
	 * concurrent adds see one another.
	 */
	private Set<String> processedMasterUfids= Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Highest-iteration entry recorded before import, keyed by branch identifier for iterated
	 * objects and by object id for others; as a ConcurrentHashMap it rejects null keys and values.
	 */
	private Map<Long, Entry> latestIterationMapPreImport ;
	/**
	 * Same keying as the pre-import map, holding the state after import; notifyCommit fills it
	 * from the package's latest iterations.
	 */
	private Map<Long, Entry> latestIterationMapPostImport;
	/**
	 * Keyed by control branch ufid, or by the object's own ufid when there is none; each value
	 * holds the iteration position at index 0 and the ufid of the object to load at index 1.
	 */
	private Map<String, Object[]> crBranchToLatestIterationInPackage;

	/**
	 * Each call builds a fresh listener with its own empty collections; nothing is shared between
	 * instances.
	 */
	public static WfTransactionListener getInstance()
	{
		return new WfTransactionListener();
	}

	private WfTransactionListener()
	{
		latestIterationMapPreImport= new ConcurrentHashMap<Long, WfTransactionListener.Entry>();
		latestIterationMapPostImport= new ConcurrentHashMap<Long, WfTransactionListener.Entry>();
		crBranchToLatestIterationInPackage= new ConcurrentHashMap<String, Object[]>();
	}

	/**
	 * Non-iterated objects are keyed by persistent object id; iterated ones go to the private
	 * overload, which keys by branch. For each flag set, a key keeps its first entry and is
	 * replaced only by a strictly higher iteration position: with 2 stored, 3 replaces it while
	 * another 2 is ignored. Entry construction throws WTException for an object that is not
	 * persisted, and the result is always true.
	 */
	public boolean addEntry(Federatable federatable, CollaborationInfo collaborationInfo, boolean isPreImport, boolean isPostImport) throws WTException
	{
		if(federatable instanceof Iterated)
		{
			return addEntry((Iterated)federatable, collaborationInfo, isPreImport, isPostImport);
		}
		long id= federatable.getPersistInfo().getObjectIdentifier().getId();
		Entry entry=null;
		if(isPreImport)
		{
			if(!latestIterationMapPreImport.containsKey(id))
			{
				latestIterationMapPreImport.put(id, new Entry(federatable,collaborationInfo));
				pp("Adding object in preImport "+ collaborationInfo.getIterationPosition());
			}
			else
			{
				entry= latestIterationMapPreImport.get(id);
				if(entry!=null && entry.iterationValue < collaborationInfo.getIterationPosition())
				{
					pp("Replacing object in preImport "+ entry.iterationValue+" "+collaborationInfo.getIterationPosition());
					latestIterationMapPreImport.put(id, new Entry(federatable,collaborationInfo));
				}
			}
		}
		if(isPostImport)
		{
			if(!latestIterationMapPostImport.containsKey(id))
			{
				latestIterationMapPostImport.put(id, new Entry(federatable,collaborationInfo));
				pp("Adding object in postImport "+ collaborationInfo.getIterationPosition());
			}
			else
			{
				entry= latestIterationMapPostImport.get(id);
				if(entry!=null && entry.iterationValue < collaborationInfo.getIterationPosition())
				{
					pp("Replacing object in postImport "+ entry.iterationValue+" "+collaborationInfo.getIterationPosition());
					latestIterationMapPostImport.put(id, new Entry(federatable,collaborationInfo));
				}
			}
		}
		return true;
	}

	/**
	 * Reads ufid, iteration position and control branch ufid from an imported element and records,
	 * per branch, which ufid carries the highest iteration in the package. Returns false without
	 * recording anything when the element lacks a lifecycle template name or a ufid; otherwise
	 * true.
	 */
	public boolean addImportingLatestIteration(IxbElement element) throws WTException
	{
		if(element.getElement("lifecycleInfo/lifecycleTemplateName")==null)
		{
			pp("No lifecycle related info found in XML "+ element.getTag());
			return false;
		}
		if(element.getElement("ObjectID/ufid")!=null)
		{
			String ufid= element.getValue("ObjectID/ufid");
			Long iterationAttr= null;
			Object[] objArray;
			if(element.getElement("versionInfo/iterationPosition")==null)
			{
				// An element without an iteration position is keyed by its own ufid with iteration
				// 0, replacing any earlier value under that ufid.
				objArray= new Object[2];
				objArray[0]=0;
				objArray[1]= ufid;
				crBranchToLatestIterationInPackage.put(ufid, objArray);
				pp("Adding non-iterated object in crBranchToLatestIterationInPackage "+ ufid+" , "+ objArray);
			}
			else
			{
				String iterationPosition= element.getValue("versionInfo/iterationPosition");
				// Long.parseLong throws NumberFormatException for a non-numeric position.
				iterationAttr= Long.parseLong(iterationPosition);
				String controlBranchUfid= element.getValue("ObjectID/FederationInfo/controlBranchId/ufid");
				if(controlBranchUfid!=null && crBranchToLatestIterationInPackage.containsKey(controlBranchUfid))
				{
					Long iterationFromMap= (Long) crBranchToLatestIterationInPackage.get(controlBranchUfid)[0];
					// A strictly higher iteration wins: with 4 stored, 5 replaces it, while 4
					// leaves the first ufid in place.
					if(iterationFromMap>= iterationAttr)
					{
						pp("Old iteration greater or equal to new iteration, skip "+iterationFromMap +" " +iterationAttr);
					}
					else
					{
						pp("Old iteration less than new iteration, replace "+ iterationFromMap+ " "+iterationAttr);
						objArray= new Object[2];
						objArray[0]= iterationAttr;
						objArray[1]= ufid;
						crBranchToLatestIterationInPackage.put(controlBranchUfid, objArray);
					}
				}
				else
				{
					if(controlBranchUfid!=null)
					{
						objArray= new Object[2];
						objArray[0]= iterationAttr;
						objArray[1]= ufid;
						crBranchToLatestIterationInPackage.put(controlBranchUfid, objArray);
					}
					else if(controlBranchUfid ==null && ufid !=null)
					{
						objArray= new Object[2];
						objArray[0]= iterationAttr;
						objArray[1]= ufid;
						crBranchToLatestIterationInPackage.put(ufid, objArray);
					}
					pp("Adding iterated object in crBranchToLatestIterationInPackage "+controlBranchUfid +" , "+iterationPosition + " " +ufid);
				}
			}
		}
		else
		{
			pp("No Ufid found to process - "+ element.getTag());
			return false;
		}
		return true;
	}
	
	// Returns true when the master ufid was already recorded before this call
	public boolean isMasterUfidProcessedInPrepare(String masterUfid)
	{
		// Reset clears the set, so a ufid reads as unprocessed again in the next transaction.
		return !processedMasterUfids.add(masterUfid);
	}

	/**
	 * Runs after the transaction commits. Access enforcement is off while the imported objects are
	 * loaded and compared, then the caller's setting returns before workflows start. A WTException
	 * is rethrown as RuntimeException. Whatever happens, the finally block restores the flag,
	 * clears all collected state and prints the elapsed milliseconds.
	 */
	public void notifyCommit()
	{
		long startTime= new Date().getTime();
		pp("In notifyCommit crBranchToLatestIterationInPackage.size = "+ crBranchToLatestIterationInPackage.size()+ ", start time = "+startTime);
		boolean status=  SessionServerHelper.manager.setAccessEnforced(false);
		try
		{
			// Index 1 of each value is the ufid of the latest iteration to load, whichever key it
			// was stored under.
			Collection<String> allBranchIds= new Vector<String>();
			for (Object[] objArray: crBranchToLatestIterationInPackage.values())
			{
				allBranchIds.add((String)objArray[1]);
			}

			WTKeyedMap collaborationInfoMap= null;
			// With no registered ufids the lookup is skipped, and the comparison below sees only
			// post-import entries added directly through addEntry.
			if(allBranchIds.size()>0)
			{			
				Map<String, Federatable> latestIterationInPkgMap= IxbHndHelper.getObjectsOfUfids(allBranchIds);
				pp("Map of ufid and federatable objects size = "+latestIterationInPkgMap.size());
				WTArrayList ls1= new WTArrayList(latestIterationInPkgMap.values());

				// Collaboration info comes from the last known repository and supplies the
				// iteration positions stored in the post-import entries.
				collaborationInfoMap=CollaborationInfoHelper.service.getCollaborationInfo(ls1, RepositoryType.LAST_KNOWN_REPOSITORY);					
				for(String latestUfid:latestIterationInPkgMap.keySet())
				{
					Federatable latestObj = latestIterationInPkgMap.get(latestUfid);
					Object colInfoObj = null;
					colInfoObj = collaborationInfoMap.get(ObjectReference.newObjectReference(latestObj));
					if(colInfoObj!=null)
					{
						CollaborationInfo colInfoPostImport=null;
						// The map value may be the info itself or a reference to it, and either
						// form is resolved before recording; objects with no info get no
						// post-import entry.
						if(colInfoObj instanceof CollaborationInfo)
						{
							colInfoPostImport = (CollaborationInfo)colInfoObj ;
						}
						else if(colInfoObj instanceof WTReference)
						{
							colInfoPostImport= (CollaborationInfo)((WTReference)colInfoObj).getObject() ;
						}
						addEntry(latestObj, colInfoPostImport, false, true);
					}
					pp("Collaboration info found for "+ latestUfid+ ", "+latestIterationInPkgMap.get(latestUfid));
				}
			}
			
			Entry entryPreImport=null;
			Entry entryPostImport=null;
			WTCollection eligibleObjects = new WTArrayList();

			// Only keys present after import are considered; a key recorded only before import is
			// ignored.
			for(Long latestObjBranchId: latestIterationMapPostImport.keySet())
			{
				entryPreImport = latestIterationMapPreImport.get(latestObjBranchId);
				entryPostImport = latestIterationMapPostImport.get(latestObjBranchId);				
				pp("Compare "+entryPreImport+"\n        "+ entryPostImport);
				if(entryPreImport ==null)
				{
					// A key with no pre-import record is treated as newly arrived and always gets
					// a workflow.
					eligibleObjects.add(entryPostImport.objectOid);
					pp("No existing revision found, object elegible for workflow initialization");	
				}
				else
				{
					// An import that does not go back in iteration qualifies only if the lifecycle
					// template or state differs. For example, pre iteration 3 in state A against
					// post iteration 3 in state B is eligible, while post iteration 2 is skipped
					// whatever changed.
					if(entryPostImport.iterationValue >=entryPreImport.iterationValue)
					{
						if(!entryPreImport.template.equals(entryPostImport.template))
						{
							eligibleObjects.add(entryPostImport.objectOid);
							pp("Lifecycle reassigned, object elegible for workflow initialization");
						}
						else if(!entryPreImport.state.equals(entryPostImport.state))
						{
							eligibleObjects.add(entryPostImport.objectOid);
							pp("State changed, object elegible for workflow initialization");
						}
						else
						{
							pp("Nothing changed, skip object");
						}
					}
					else
					{
						pp("Old iteration is imported so no workflow initialization.");
					}
				}
			}
			pp(" Workflow will be initiate on "+ eligibleObjects.size()+ " objects");
			// Workflows are started with the caller's original access enforcement
			SessionServerHelper.manager.setAccessEnforced(status);
			initiateAndTerminateWorkflow(eligibleObjects);
		}
		catch(WTException ex)
		{
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
		finally
		{	
			SessionServerHelper.manager.setAccessEnforced(status);
			// Clearing here, after a failure as well as after success, keeps this transaction's
			// data out of the next one.
			reset();
			long endTime= new Date().getTime();
			pp("Out notifyCommit, total time taken= "+(endTime-startTime)+ "ms");
			System.out.println("WfTransactionListener.notifyCommit, total time taken to execute= "+(endTime-startTime)+ "ms");
		}
	}

	/**
	 * Rollback discards everything collected and starts no workflows.
	 */
	public void notifyRollback()
	{
		pp("In notifyRollback crBranchToLatestIterationInPackage.size = "+ crBranchToLatestIterationInPackage.size());
		reset();
	}

	/**
	 * Applies the same replace-on-higher-iteration rule as the public overload, but keys by branch
	 * identifier, so all iterations of one branch share a slot and only the latest recorded one is
	 * compared.
	 */
	private boolean addEntry(Iterated iterated, CollaborationInfo collaborationInfo, boolean isPreImport, boolean isPostImport) throws WTException
	{
		Entry entry;
		long branchIdentifier = iterated.getBranchIdentifier();
		if(isPreImport)
		{
			if(!latestIterationMapPreImport.containsKey(branchIdentifier))
			{
				latestIterationMapPreImport.put(branchIdentifier, new Entry((Federatable)iterated,collaborationInfo));
				pp("Adding object in preImport "+ collaborationInfo.getIterationPosition());
			}
			else
			{
				entry= latestIterationMapPreImport.get(branchIdentifier);
				if(entry!=null && entry.iterationValue < collaborationInfo.getIterationPosition())
				{
					pp("Replacing object in preImport "+ entry.iterationValue+" "+collaborationInfo.getIterationPosition());
					latestIterationMapPreImport.put(branchIdentifier, new Entry((Federatable)iterated,collaborationInfo));
				}
			}
		}
		if(isPostImport)
		{
			if(!latestIterationMapPostImport.containsKey(branchIdentifier))
			{
				latestIterationMapPostImport.put(branchIdentifier, new Entry((Federatable)iterated,collaborationInfo));
				pp("Adding object in postImport "+ collaborationInfo.getIterationPosition());
			}
			else
			{
				entry= latestIterationMapPostImport.get(branchIdentifier);
				if(entry!=null && entry.iterationValue < collaborationInfo.getIterationPosition())
				{
					pp("Replacing object in postImport "+ entry.iterationValue+" "+collaborationInfo.getIterationPosition());
					latestIterationMapPostImport.put(branchIdentifier, new Entry((Federatable)iterated,collaborationInfo));
				}
			}
		}
		return true;
	}


	/**
	 * Objects without MODIFY access or without a current phase are skipped and, like
	 * basic-lifecycle objects, removed from the collection. Running workflows on the remaining
	 * objects are terminated before new phase workflows are started, so each object ends with only
	 * the new one.
	 */
	private void initiateAndTerminateWorkflow(WTCollection eligibleObjectsForWfInitialization) throws WTException
	{
		// Current phases are fetched in one call for all eligible objects; the resulting map,
		// keyed by object, is passed on together with the start map.
		WTKeyedMap currentPhases=LifeCycleServerHelper.service.getCurrentPhases( (WTList) eligibleObjectsForWfInitialization);
		Phase currentPhase;
		WTKeyedMap phaseToPhaseStartNotificationMap= new WTKeyedHashMap();
		WTArrayList phaseZeroObjects= new WTArrayList();
		for(Object obj: eligibleObjectsForWfInitialization.persistableCollection())
		{
			LifeCycleManaged lc= (LifeCycleManaged)obj;
			if(!AccessControlHelper.manager.hasAccess(lc, AccessPermission.MODIFY))
			{
				pp("Workflow could not be initiated. The current user does not have Modify access permission on the primary business object. "+ lc.getIdentity()+ ", "+ lc.getLifeCycleName()+", "+lc.getState());
				phaseZeroObjects.add(lc);
				continue;
			}
			if(!lc.isLifeCycleBasic())
			{
				currentPhase= (Phase)currentPhases.get(lc);
				if(currentPhase==null)
				{
					pp("Phase is null, can not initiate workflow.");
					phaseZeroObjects.add(lc);
					continue;
				}
				pp("Elegible objects "+lc+", "+lc.getIdentity() +", "+lc.getState() + ", "+((PhaseTemplate)currentPhase.getPhaseTemplateId().getObject()).getPhaseWorkflowId()+", "+lc.getLifeCycleName());
				// Maps each object to its current phase template, which initiatePhaseWorkflow
				// receives as the start notification map.
				phaseToPhaseStartNotificationMap.put(lc, currentPhase.getPhaseTemplateId().getObject());				
			}
			else
			{
				pp("Basic lifecycle found, skipping object "+ lc.getIdentity()+", "+lc.getLifeCycleName()+", "+lc.getState());
				phaseZeroObjects.add(lc);
			}
		}
		// Removed so skipped and basic-lifecycle objects neither lose running workflows nor receive new ones.
		eligibleObjectsForWfInitialization.removeAll(phaseZeroObjects);

		pp("Terminating workflow on "+eligibleObjectsForWfInitialization.size());
		// Termination must run before initiation; reversing the order would end the workflows just
		// started.
		WfEngineHelper.service.terminateObjectsRunningWorkflows(eligibleObjectsForWfInitialization);
		
		pp("Initiating workflow on "+eligibleObjectsForWfInitialization.size());
		LifeCycleServerHelper.service.initiatePhaseWorkflow(phaseToPhaseStartNotificationMap, currentPhases, eligibleObjectsForWfInitialization);
	}

	/**
	 * Snapshot of one object's lifecycle template, state, version and iteration position, compared
	 * in notifyCommit. As an inner class, each Entry holds a reference to its listener.
	 */
	private class Entry
	{
		/**
		 * Defaults before the constructor runs; template and state stay null for objects that are
		 * not LifeCycleManaged, and version keeps its default for non-Versioned ones.
		 */
		private int iterationValue=-1;
		private ObjectIdentifier objectOid=null;
		private State state=null;
		private LifeCycleTemplateReference template=null;
		private String version="";

		/**
		 * Rejects non-persisted objects with WTException, since the persistent object identifier
		 * is what eligible objects are collected by.
		 */
		public Entry(Federatable fObject, CollaborationInfo collaborationInfo) throws WTException
		{
			if(!PersistenceHelper.isPersistent(fObject))
			{
				throw new WTException("Object is not persisted");
			}
			if(fObject instanceof LifeCycleManaged)
			{
				this.template= ((LifeCycleManaged)fObject).getLifeCycleTemplate();
				this.state= ((LifeCycleManaged)fObject).getLifeCycleState();
			}
			if(fObject instanceof Versioned)
			{
				this.version= ((Versioned)fObject).getVersionIdentifier().getValue();
			}
			this.iterationValue= collaborationInfo.getIterationPosition();
			this.objectOid= fObject.getPersistInfo().getObjectIdentifier();
		}

		private Entry()
		{
		}

		/**
		 * Tab-separated form used in the dev-log comparison output.
		 */
		@Override
		public String toString()
		{
			return new StringBuilder("Entry - ").append(version).append("\t").append(template).append("\t").append(
					state).append("\t").append(iterationValue).append("\t").append(objectOid).toString();
		}
	}

	/**
	 * Writes to the development log only when it is enabled; otherwise the many trace calls cost
	 * only their string building.
	 */
	private void pp(String str)
	{
		if(LogHelper.isDevLogEnabled())
		{
			LogHelper.devLog(str);
		}
	}
	/**
	 * Empties all four collections, logging each size first; called from both notifyCommit and
	 * notifyRollback. The result is always true and is not used here.
	 */
	private boolean reset()
	{
		pp("		processedMasterUfids size " +processedMasterUfids.size());
		processedMasterUfids.clear();
		pp("		latestIterationMapPreImport size " +latestIterationMapPreImport.size());
		latestIterationMapPreImport.clear();
		pp("		latestIterationMapPostImport size " +latestIterationMapPostImport.size());
		latestIterationMapPostImport.clear();
		pp("		crBranchToLatestIterationInPackage size " +crBranchToLatestIterationInPackage.size());
		crBranchToLatestIterationInPackage.clear();
		return true;
	}
}
