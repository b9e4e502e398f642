/*
 * Resolves each workflow activity in a batch to the WfProcess at the top of its nesting, and to
 * the stored key of that process. traceActvitities fills procKeyMap with entries of the form
 * activity→current parent. navigateToWfRequesterForActivity then climbs out of blocks,
 * navigateToBlocksForActivity climbs from requester activities through their containers, and
 * generateProcessKeyValues fills wtkeyMap with process→key. Both maps are instance state shared by
 * these methods, so getProcessKey answers only after traceActvitities has run. Entries stay until
 * resetInternal clears them.
 */
package wt.workflow.handlers.forclasses;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.ixb.publicforhandlers.LogHelper;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.workflow.engine.WfActivity;
import wt.workflow.engine.WfBlock;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfProcess;
import wt.workflow.engine.WfRequesterActivity;
import wt.workflow.work.WfAssignedActivity;

public class WfParentProcessTracer
{
	/**
	 * Maps an activity reference to the reference currently taken as its parent. Each climbing
	 * pass rewrites the values until all of them refer to a WfProcess, and it removes activities
	 * whose chain cannot be followed.
	 */
	private WTValuedMap procKeyMap;
	/**
	 * Maps a WfProcess reference to that process's key, stored as a Long; generateProcessKeyValues
	 * writes it and getProcessKey reads it.
	 */
	private WTKeyedMap wtkeyMap;
	public WfParentProcessTracer()
	{
		procKeyMap = new WTValuedHashMap();
		wtkeyMap = new WTKeyedHashMap();
	}
	
	/**
	 * Activities must be persisted, since each key is built from the activity's object identifier.
	 * The climbing passes must finish before generateProcessKeyValues runs, because that query
	 * matches only WfProcess ids.
	 */
	public void traceActvitities(WTCollection activities) throws WTException,Exception
	{
		if(LogHelper.isDevLogEnabled())
			LogHelper.devLog("WfParentProcessTracer.traceActvitities=> IN "+activities.size()+ ", Map is null? "+(procKeyMap == null) );
		
		for(Iterator i = activities.persistableIterator();i.hasNext();)
		{
			WfActivity act = (WfActivity)i.next();
			ObjectReference or = act.getParentProcessRef();
			// This is an exact Class comparison, so a parent of any other class, including a
			// subclass, takes the else branch.
			if(or.getReferencedClass().equals(wt.workflow.engine.WfProcess.class))
			{
				// The key is a fresh reference built from the object identifier, the same way
				// getProcessKey builds its lookup key, so both sides match.
				procKeyMap.put(ObjectReference.newObjectReference(act.getPersistInfo().getObjectIdentifier()),or);
			}
			//Parent is not a WfProcess: the activity maps to itself until its parent is traced
			else
			{
				procKeyMap.put(ObjectReference.newObjectReference(act.getPersistInfo().getObjectIdentifier()),ObjectReference.newObjectReference(act.getPersistInfo().getObjectIdentifier()));
			}
		}

		// This call ends by calling navigateToBlocksForActivity itself, so once it returns every
		// remaining value is a WfProcess.
		navigateToWfRequesterForActivity();
		//Look up the keys of the traced parent processes
        generateProcessKeyValues();

		if(LogHelper.isDevLogEnabled()){
			LogHelper.devLog("WfParentProcessTracer.traceActvitities=> OUT "+procKeyMap.size());
		}

	}

	//Keeps the activities whose parent class is not in parentTypes
	//Returns map with parent as key and activity as value
    public WTValuedMap filterOnParentTypes(WTKeyedMap activities, Set parentTypes)
	{
		WTValuedMap filteredMap =  new WTValuedHashMap();

		Set<ObjectReference> keySet = (Set) activities.keySet();
		for(ObjectReference o : keySet)
		{	
			ObjectReference orgAct = (ObjectReference)activities.get(o);
			// The result is inverted so that query rows, which come back keyed by the parent, can
			// be traced to the original activity. For example, {A→B} with B not in parentTypes
			// gives {B→A}.
			if(!(parentTypes.contains(orgAct.getReferencedClass())))
				filteredMap.put(orgAct,o);
		}
		return filteredMap;

	}
	/**
	 * Performs one step of climbing out of blocks and repeats through recursion. Each pass handles
	 * the entries whose parent is neither a WfProcess nor a WfRequesterActivity; when none are
	 * left, it hands over to navigateToBlocksForActivity.
	 */
	public void navigateToWfRequesterForActivity() throws WTException ,Exception
	{
		if(LogHelper.isDevLogEnabled())
			LogHelper.devLog("WfParentProcessTracer->Enter navigateToWfRequesterForActivity");

    Set<Class<? extends wt.fc.Persistable>> validParentClsList = new HashSet<Class<? extends wt.fc.Persistable>>();
		validParentClsList.add(wt.workflow.engine.WfProcess.class);
		validParentClsList.add(wt.workflow.engine.WfRequesterActivity.class);

		WTValuedMap filteredActivities = filterOnParentTypes(procKeyMap,validParentClsList);

		printFilteredMap(filteredActivities);


		if(LogHelper.isDevLogEnabled())
			printFilteredMap(filteredActivities);

		if(filteredActivities != null && !(filteredActivities.isEmpty()))
		{

			// Only numeric ids go into the IN condition; the class of each row is read back from
			// the classname column below.
			long[] actIds = filteredActivities.wtKeySet().toIdArray();
			QuerySpec specRequestor = new QuerySpec();
			int act = specRequestor.addClassList(WfAssignedActivity.class,false);
			int block = specRequestor.addClassList(WfBlock.class, false);
            specRequestor.setDescendantQuery(true);
      
			ClassAttribute actid = new ClassAttribute(WfAssignedActivity.class, "thePersistInfo.theObjectIdentifier.id");
			ClassAttribute actCls = new ClassAttribute(WfAssignedActivity.class, "thePersistInfo.theObjectIdentifier.classname");

			ClassAttribute blkid = new ClassAttribute(WfBlock.class, "requesterRef.key.id");
			ClassAttribute blkcls = new ClassAttribute(WfBlock.class, "requesterRef.key.classname");

			specRequestor.appendWhere(new SearchCondition(WfAssignedActivity.class, "thePersistInfo.theObjectIdentifier.id", actIds), new int[] {act});
			specRequestor.appendAnd();
			// Joins each activity to the block named by its parentProcessRef, so an activity whose
			// parent is not a WfBlock returns no row.
			specRequestor.appendWhere( new SearchCondition(WfAssignedActivity.class,"parentProcessRef.key.id",WfBlock.class,"thePersistInfo.theObjectIdentifier.id"),new int[] {act,block});

			// The result columns arrive as oia[0..3]: activity id, activity class, id of the
			// block's requester, and class of that requester.
			specRequestor.appendSelect(actid, new int[] {act}, false);
			specRequestor.appendSelect(actCls, new int[] {act}, false);
			specRequestor.appendSelect(blkid, new int[] {block}, false);
			specRequestor.appendSelect(blkcls, new int[] {block}, false);


			QueryResult qr = PersistenceServerHelper.manager.query(specRequestor);
			Set<ObjectReference> tracedActs = new HashSet<ObjectReference>();

			while(qr.hasMoreElements())
			{
				Object[] oia = (Object[])qr.nextElement();
				String actcls = (String)oia[1];
				long theActKey = ((java.math.BigDecimal)oia[0]).longValue();
				String blockcls = (String)oia[3];
				// Numeric columns arrive as BigDecimal. A block with no requester gives a null id,
				// which becomes 0 here and a null ProjectRef below.
				long theparentKey = oia[2] == null ? 0L : ((java.math.BigDecimal)oia[2]).longValue();

				Class<? extends wt.fc.Persistable> activityCls = (Class<? extends wt.fc.Persistable>)Class.forName(actcls);
				Class<? extends wt.fc.Persistable> parentCls = blockcls == null ? null : (Class<? extends wt.fc.Persistable>)Class.forName(blockcls);
				ObjectReference actRef = ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(activityCls,theActKey));
				ObjectReference ProjectRef = (parentCls == null || oia[2] == null) ? null : ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(parentCls,theparentKey));
				if(LogHelper.isDevLogEnabled())
				{
					LogHelper.devLog(" traced object: "+actRef + " parent: "+ProjectRef);
				}
				// Looks the row up through the inverted filter to find the key used in procKeyMap.
				// For example, activity A inside block B starts as A→A, so the row for A finds A,
				// and B's requester R then replaces the value, giving A→R.
				ObjectReference originalActKey = (ObjectReference)filteredActivities.get(actRef);
				tracedActs.add(originalActKey);

				if(ProjectRef != null )
				{
					if(LogHelper.isDevLogEnabled())
						LogHelper.devLog(" updating orginal activity: "+originalActKey+ " with parent: "+ProjectRef);

					procKeyMap.put(originalActKey,ProjectRef);
				}
				else
				{
					if(LogHelper.isDevLogEnabled())
						LogHelper.devLog(" removing orginal activity: "+originalActKey+ " as parent cannot be traced");
					procKeyMap.remove(originalActKey);
				}

			}
			// Entries that were queried but returned no row are dropped. Left in place, they would
			// be filtered and queried again on every recursion and the recursion would never end.
			for(Object pos : filteredActivities.keySet())
				if(!tracedActs.contains(filteredActivities.get(pos)))
					procKeyMap.remove(filteredActivities.get(pos));
			if(LogHelper.isDevLogEnabled())
				LogHelper.devLog(" Looping back to navigateToWfRequesterForActivity");
				// This call runs on every pass of this branch; the if statement above guards only
				// the log line.
				navigateToWfRequesterForActivity();
		}
		else
		{
			if(LogHelper.isDevLogEnabled())
				LogHelper.devLog(" Ending recursion for navigateToWfRequesterForActivity");
            if(LogHelper.isDevLogEnabled())
                printInternalMap();
			// Reached once every value is a WfProcess or a WfRequesterActivity.
			navigateToBlocksForActivity();
		}
	}

	/**
	 * The second climbing step handles entries whose parent is not yet a WfProcess, which after
	 * the block pass means requester activities. Each is moved to the container holding that
	 * requester, or to that container's own requester, and the method recurses until every parent
	 * is of class WfProcess.
	 */
	public void navigateToBlocksForActivity() throws WTException,Exception
	{
		if(LogHelper.isDevLogEnabled())
			LogHelper.devLog("WfParentProcessTracer->Enter navigateToBlocksForActivity");

		Set<Class<? extends wt.fc.Persistable>> validParentClsList = new HashSet<Class<? extends wt.fc.Persistable>>();
		validParentClsList.add(wt.workflow.engine.WfProcess.class);

		WTValuedMap filteredActivities = filterOnParentTypes(procKeyMap,validParentClsList);

		if(LogHelper.isDevLogEnabled())
			printFilteredMap(filteredActivities);

		if(filteredActivities != null && !(filteredActivities.isEmpty()))
		{

			long[] actIds = filteredActivities.wtKeySet().toIdArray();
			QuerySpec specRequestor = new QuerySpec();

			int requester = specRequestor.addClassList(WfRequesterActivity.class,false);
			int container = specRequestor.addClassList(WfContainer.class, false);
			specRequestor.setDescendantQuery(true);
			ClassAttribute requesterid = new ClassAttribute(WfRequesterActivity.class, "thePersistInfo.theObjectIdentifier.id");
			ClassAttribute requestercls = new ClassAttribute(WfRequesterActivity.class, "thePersistInfo.theObjectIdentifier.classname");

			ClassAttribute containerProjectid = new ClassAttribute(WfContainer.class, "requesterRef.key.id");
			ClassAttribute containerProjectcls = new ClassAttribute(WfContainer.class, "requesterRef.key.classname");

			ClassAttribute projectid = new ClassAttribute(WfContainer.class, "thePersistInfo.theObjectIdentifier.id");
			ClassAttribute projectcls = new ClassAttribute(WfContainer.class, "thePersistInfo.theObjectIdentifier.classname");

			specRequestor.appendWhere(new SearchCondition(WfRequesterActivity.class, "thePersistInfo.theObjectIdentifier.id", actIds), new int[] {requester});
			specRequestor.appendAnd();
			// Joins each requester to the container named by its parentProcessRef; requesters
			// without such a container return no row.
			specRequestor.appendWhere( new SearchCondition(WfRequesterActivity.class,"parentProcessRef.key.id",WfContainer.class,"thePersistInfo.theObjectIdentifier.id"),new int[] {requester,container});

			// Columns: 0 is the requester id, 1 the requester class, 2 and 3 the id and class of
			// the container's requester, 4 and 5 the container's own id and class.
			specRequestor.appendSelect(requesterid, new int[] {requester}, false);
			specRequestor.appendSelect(requestercls, new int[] {requester}, false);
			specRequestor.appendSelect(containerProjectid, new int[] {container}, false);
			specRequestor.appendSelect(containerProjectcls, new int[] {container}, false);
			specRequestor.appendSelect(projectid, new int[] {container}, false);
			specRequestor.appendSelect(projectcls, new int[] {container}, false);

			QueryResult qr = PersistenceServerHelper.manager.query(specRequestor);
			Set<ObjectReference> tracedActs = new HashSet<ObjectReference>();

			while(qr.hasMoreElements())
			{
				Object[] oia = (Object[])qr.nextElement();
				String requestorcls = null;
				long theRequestorKey = 0l;
				String actcls = (String)oia[1];
				long theActKey = ((java.math.BigDecimal)oia[0]).longValue();

				//Use the container's requester if set, otherwise the container itself
				if(oia[3] != null  && oia[2]!=null)
				{
					requestorcls = (String)oia[3];
					theRequestorKey = ((java.math.BigDecimal)oia[2]).longValue();
				}
				else
				{
					// For example, requester R sits in container C. If C has requester S, the
					// entry becomes A→S and is climbed again; otherwise it becomes A→C, which ends
					// the walk for A once C is of class WfProcess.
					requestorcls  = (String) oia[5];
					theRequestorKey = ((java.math.BigDecimal)oia[4]).longValue();
				}

				Class<? extends wt.fc.Persistable> activityCls = (Class<? extends wt.fc.Persistable>)Class.forName(actcls);
				Class<? extends wt.fc.Persistable> parentCls = (Class<? extends wt.fc.Persistable>)Class.forName(requestorcls);
				ObjectReference actRef = ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(activityCls,theActKey));
				ObjectReference ProjectRef = ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(parentCls,theRequestorKey));
				if(LogHelper.isDevLogEnabled())
				{
					LogHelper.devLog(" traced object: "+actRef + " parent: "+ProjectRef);
				}
				ObjectReference originalActKey = (ObjectReference)filteredActivities.get(actRef);
				tracedActs.add(originalActKey);

				if(ProjectRef.getKey() != null )
				{

					if(LogHelper.isDevLogEnabled())
						LogHelper.devLog(" updating orginal activity: "+originalActKey+ " with parent: "+ProjectRef);

					procKeyMap.put(originalActKey,ProjectRef);

				}
				else
				{
					if(LogHelper.isDevLogEnabled())
						LogHelper.devLog(" removing orginal activity: "+originalActKey+ " as parent cannot be traced");

					procKeyMap.remove(originalActKey);
				}

			}
			// Applies the same pruning as the block pass, so an untraced entry is not queried
			// again on the next recursion.
			for(Object pos : filteredActivities.keySet())
				if(!tracedActs.contains(filteredActivities.get(pos)))
					procKeyMap.remove(filteredActivities.get(pos));
			// The recursion comes before the log line, so that message is written only as the
			// calls unwind.
			navigateToBlocksForActivity();
			if(LogHelper.isDevLogEnabled())
				LogHelper.devLog(" Looping back to navigateToBlocksForActivity");
		}
		else
		{
			if(LogHelper.isDevLogEnabled())
				LogHelper.devLog(" Ending recursion for navigateToBlocksForActivity");
			if(LogHelper.isDevLogEnabled())
				printInternalMap();

		}
	}

	/**
	 * Builds the activity's reference, finds its process reference, then finds that process's key.
	 * If the activity was dropped during tracing, or its process has no key, processKey is null
	 * and longValue throws NullPointerException.
	 */
	public long getProcessKey(WfActivity act) throws WTException
	{

		ObjectReference or = ObjectReference.newObjectReference(act.getPersistInfo().getObjectIdentifier());
		Long processKey = (Long)wtkeyMap.get(procKeyMap.get(or));
		if(LogHelper.isDevLogEnabled())
			LogHelper.devLog(" WfParentProcessTracer->getProcessKey input act: "+or+" processKey: " +processKey);

		return processKey.longValue();
	}
	public void resetInternal()
	{
		if(LogHelper.isDevLogEnabled())
			LogHelper.devLog("WfParentProcessTracer->resetInternal procKeyMap.size ="+procKeyMap.size() + " keyMap.size ="+wtkeyMap.size());
		// Clearing both maps lets one tracer handle a new batch without earlier activities or keys
		// affecting lookups.
		procKeyMap.clear();
		wtkeyMap.clear();


	}

	/**
	 * Runs one query over the ids of every value in procKeyMap, selecting each process's id and
	 * key. A process shared by several activities ends up as a single wtkeyMap entry.
	 */
	public void generateProcessKeyValues() throws WTException,Exception
	{
		QuerySpec spec = new QuerySpec();
		int parent  = spec.addClassList(WfProcess.class,false);
		ClassAttribute parentId = new ClassAttribute(WfProcess.class,"thePersistInfo.theObjectIdentifier.id");
		ClassAttribute parentKey = new ClassAttribute(WfProcess.class,"key");
		spec.appendSelect(parentId,new int[]{parent},false);
		spec.appendSelect(parentKey,new int[]{parent},false);

		spec.appendWhere(new SearchCondition(WfProcess.class,"thePersistInfo.theObjectIdentifier.id",procKeyMap.wtValues().toIdArray()),new int[]{parent});

		QueryResult qr = PersistenceServerHelper.manager.query(spec);

		while(qr.hasMoreElements())
		{
			Object[] oia = (Object[])qr.nextElement();
			long theParentKey = ((java.math.BigDecimal)oia[0]).longValue();
			long theProcessKey = ((java.math.BigDecimal)oia[1]).longValue();
			ObjectReference parentRef = ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(WfProcess.class,theParentKey));
			// theProcessKey is autoboxed to a Long, which is the type getProcessKey casts it back
			// to.
			wtkeyMap.put(parentRef,theProcessKey);
		}

	}
	/**
	 * Writes procKeyMap to the dev log and does nothing when dev logging is off, so callers may
	 * call it without their own guard.
	 */
	public void printInternalMap()
	{
		if(LogHelper.isDevLogEnabled())
		{
		
      Set keyset = this.procKeyMap.wtKeySet();
			LogHelper.devLog("######## printing processKeyMap ##########");
			for(Object m : keyset)
				LogHelper.devLog(" Key: "+m.toString() + " Value: "+procKeyMap.get(m).toString());
			LogHelper.devLog("######## processKeyMap ###########");
		}
	}

	/**
	 * Checks the log level itself, which is why the unguarded call in
	 * navigateToWfRequesterForActivity logs nothing when dev logging is off.
	 */
	public void printFilteredMap(WTValuedMap map)
	{
		if(LogHelper.isDevLogEnabled())
		{
			Set keyset = map.wtKeySet();
			LogHelper.devLog("######## printing filtered map ##########");
			for(Object m : keyset)
				LogHelper.devLog(" Key: "+m.toString() + " Value: "+map.get(m).toString());
			LogHelper.devLog("######## End of filtered map ###########");
		}
	}

}
