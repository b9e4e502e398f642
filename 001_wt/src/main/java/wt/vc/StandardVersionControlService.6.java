package wt.vc;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessControlServerHelper;
import wt.access.AccessPermission;
import wt.access.AdHocControlled;
import wt.admin.DomainAdministered;
import wt.conflict.ConflictElement;
import wt.conflict.ConflictResolution;
import wt.conflict.ConflictServerHelper;
import wt.conflict.ResolutionType;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.fc.delete.MarkForDeleteAccessController;
import wt.folder.FolderEntry;
import wt.folder.FolderHelper;
import wt.inf.container.RestrictToOrgAccessController;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.pds.CompositeAccessController;
import wt.pds.PersistenceCloner;
import wt.pds.StandardACProcessor;
import wt.pds.SurrogateAccessController;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.series.MultilevelSeries;
import wt.series.SeriesHelper;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.ufid.Ufid;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.views.View;
import wt.vc.views.ViewHelper;
import wt.vc.views.ViewManageable;
import wt.vc.views.ViewReference;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

public class StandardVersionControlService
    extends StandardManager
    implements VersionControlService , Serializable
{
	/**
	 * From-index array for appendWhere, pointing at the single class at position 0 of the query.
	 */
	private static final int[] ARRAY_OF_ZERO = {0};

	private static final Logger logger = LogR.getLogger(CLASSNAME);

	@Override
	public Ufid[] getInwardsMergesOf(Iterated iterated)
			throws WTException, VersionControlException
	{
		return getMergeUfidsOf(iterated, true);
	}

	/**
	 * Returns the version labels available for a new version of the given object. The labels are
	 * taken at the level of the given series or, without a series, at the level implied by the
	 * object's view and the requested view. Returns an empty array when no labels apply.
	 *
	 * @param versioned the object whose available labels are wanted
	 * @param seriesName an explicit series value, may be null or empty
	 * @param viewRef the view of interest, may be null
	 * @param includeLatest if true, the current label is added to the candidates
	 * @param maxNumberOfLabels the maximum number of labels to return
	 */
	@Override
	public String[] getAvailableVersionLabels(Versioned versioned, String seriesName,
			ViewReference viewRef, boolean includeLatest, int maxNumberOfLabels)
			throws VersionControlException, WTException
	{
		// A null object yields no labels rather than an error.
		if (versioned == null) {
			return new String[0];
		} else {
			try {
				View contextView = null;
				if (versioned instanceof ViewManageable) {
					contextView = ViewHelper.getView((ViewManageable) versioned);
				}
	
		        View defaultView = null;
				if (viewRef == null || viewRef.getObject() == null) {		            
		            defaultView = contextView;
		        } else {
		            defaultView = (View) viewRef.getObject();
		        }
	
		        MultilevelSeries workingSeries = null;
		        
		        // identify the version's current series
		        VersionIdentifier vid = VersionControlHelper.getVersionIdentifier(versioned);
				// This series is changed in place below through setValueWithoutValidating, toRight
				// and toLeft.
				MultilevelSeries inputSeries = vid.getSeries();
		        
		        // if an explicit series is provided, show all labels at that same level
		        int level = 1;
				if (seriesName != null && seriesName.length() > 0) {
		            inputSeries.setValueWithoutValidating(seriesName);
		            SeriesHelper.validateInSeriesRange(inputSeries);
		            workingSeries = inputSeries;
		            level = workingSeries.getLevel();
		            
		        // otherwise derive the level from the views, or use the first level
		        } else {
		            if (defaultView != null && contextView != null) {
		                if (contextView.equals(defaultView)) { 
		                    workingSeries = inputSeries;
		                    level = workingSeries.getLevel().intValue();
		                    
		                } else if (ViewHelper.service.isChildOf(contextView, defaultView)) {
		                    workingSeries = inputSeries;
		                    // The requested view is a parent of the object's view, so the labels
		                    // come from one level deeper than the current one.
		                    level = workingSeries.getLevel().intValue() + 1;
		                    workingSeries.toRight();
		                    
		                } else {
		                    // The views are unrelated, so no labels apply.
		                    return new String[0];
		                }
		                
		            } else if (defaultView != null) {
		                // A view was requested but the object has no view, so no labels apply.
		                return new String[0];
		                
		            } else {
		                // Without any view the series is moved left to level 1, matching the
		                // default level.
		                workingSeries = inputSeries;
		                while (workingSeries.getLevel().intValue() > 1) {
		                    workingSeries.toLeft();
		                }
		            }
		        }

		        // query the labels of the master on the view
		        ViewReference localViewRef = defaultView != null ? ViewReference.newViewReference(defaultView) : null;		        
		        QuerySpec query = getAvailableLabelsQuerySpec(versioned.getMasterReference(), localViewRef);		        
				QueryResult labelResult = PersistenceServerHelper.manager.query(query);

				// keep the distinct candidates at the wanted level
				Set distinct = new HashSet();
		        // A clone is used for parsing the query rows, so setting each row's value leaves
		        // workingSeries untouched.
		        MultilevelSeries series = (MultilevelSeries) workingSeries.clone();
				while (labelResult.hasMoreElements()) {					
			        // Each row is an Object[] whose first element is the label string.
			        Object[] currentSeries = (Object[]) labelResult.nextElement();
			        String nextSeries = (String) currentSeries[0];
			        series.setValueWithoutValidating(nextSeries);
			        // Only labels at the level chosen above count. Labels at deeper or shallower
			        // levels are skipped.
			        if (series.getLevel().intValue() == level) {
			        	distinct.add(nextSeries);
			        }
				}

				// add the current label to the candidates if requested
		        if (includeLatest) {
		            // The current label is added to the candidates. Otherwise the series is reset
		            // before the revision list is built from it.
		            distinct.add(workingSeries.getValue());
		        } else {
			        workingSeries.reset();
		        }

				// build the revision list
				String[] result = (String[]) SeriesHelper.service.getRevisionList(workingSeries,
		                maxNumberOfLabels, false, distinct).toArray(new String[] {});

		        // A configured filter delegate may still narrow the labels. Without one, the
		        // series result is returned as is.
		        VersionLabelFilterDelegate filterDelegate = getLabelFilterDelegate();
				if(filterDelegate != null) {
		            result = filterDelegate.filterLabels(versioned, result, maxNumberOfLabels);
		        }
				return result;

			} catch (Exception t) {
				// Exceptions that are not WTExceptions are wrapped in a VersionControlException.
				// WTExceptions are rethrown unchanged.
				if (!(t instanceof WTException)) {
					t = new VersionControlException(t);
				}
				throw (WTException) t;
			}
		}
	}

	@Override
	public Ufid[] getOutwardMergesOf(Iterated iterated)
			throws WTException, VersionControlException
	{
		return getMergeUfidsOf(iterated, false);
	}

	@Override
	public WTValuedMap newIterations(WTCollection c)
			throws WTException, VersionControlException, WTPropertyVetoException
	{
		return newIterations(c, true);
	}

	@Override
	public WTValuedMap newIterations(WTCollection iterateds, boolean copyAcl)
			throws WTException, VersionControlException, WTPropertyVetoException
	{
		// A null collection throws. An empty one yields an empty map.
		if (iterateds == null)
			throw new VersionControlException("wt.vc.vcResource", "0", null);

		// Force a full refresh so that the cloner copies every attribute.
		RefreshSpec rs = new RefreshSpec();
		rs.setForceRefresh(true);
		// Access checking is disabled so the refresh of the sources cannot be refused by access
		// control.
		rs.setDisableAccess(true);
		CollectionsHelper.manager.refresh(iterateds, rs);

		// When the import context flag is set, the predecessor and derived-from trail
		// is not recorded on the new iterations.
		Object context = MethodContext.getContext().get("ixb_new_iteration_context/key");
		// The trail is recorded unless the context key holds exactly the import value.
		boolean updateTrail = (
			context == null || !context.equals("ixb_new_iteration_context/value"));


		// Returned mapping. Derived objects keyed by corresponding source objects.
		WTValuedMap map =
			new WTValuedHashMap(
				WTValuedHashMap.getInitialCapacity(iterateds.size()),
				iterateds.getKeyMask(),
				1);

		// Map of source objects to the folders owning the source objects.
		WTValuedMap folderEntryToFolderMap =
			FolderHelper.service.getCabinetBasedToFolderMap(
				iterateds.subCollection(FolderEntry.class));

		WTValuedMap entriesAndFolders =
			new WTValuedHashMap(
				WTValuedHashMap.getInitialCapacity(iterateds.size()),
				iterateds.getKeyMask(),
				1);

		// For each source object ...
		for (Iterator i = iterateds.persistableIterator(); i.hasNext();)
		{
			//  ... create a derived object (a clone of the source) ...
			Iterated iterated = (Iterated) i.next();
			PersistenceCloner cloner = new PersistenceCloner(iterated);
			Iterated clone = (Iterated) cloner.getClone();
			// The clone is made non-persistent with id 0, so saving it creates a new row instead
			// of updating the source.
			PersistenceHelper.makeNonPersistent(clone);
			clone.getPersistInfo().getObjectIdentifier().setId(0);

			//  ... then set its master and iteration modifier
			clone.setMasterReference(iterated.getMasterReference());
			VersionControlHelper.setIterationModifier(
				clone,
				SessionHelper.manager.getPrincipalReference());
			
			// Only used when updateTrail is true.
			ObjectReference iteratedRefToSource = ObjectReference.newObjectReference(iterated);				
			
			// record the source as predecessor and derived-from object
			if (updateTrail)
			{
				clone.getIterationInfo().setPredecessor(iteratedRefToSource);
				VersionControlHelper.setDerivedFrom(clone, iteratedRefToSource);				
			}

			// The clone gets its own control branch, branch id 0 and no note, and carries none of
			// these over from the source.
			clone.setControlBranch(ControlBranch.newControlBranch(clone));
			clone.getIterationInfo().setBranchId(0);
			clone.getIterationInfo().setNote(null);
			// Copy the ACL.
			if (copyAcl && iterated instanceof AdHocControlled)
				clone =
					(Iterated) AccessControlServerHelper.manager.copyPermissions(
						(AdHocControlled) iterated,
						(AdHocControlled) clone);
			// The clone goes into the folder of its source
			if (iterated instanceof FolderEntry)
				entriesAndFolders.put(clone, folderEntryToFolderMap.get(iterated));

			// Domain should go from old to new, if old is domain administered
			if (iterated instanceof DomainAdministered) {
				((DomainAdministered)clone).setDomainRef(
				   ((DomainAdministered)iterated).getDomainRef());	
			}
						
			map.put(iterated, clone);
		}

		// Assign the derived folder entries to the folders of their sources.
		if (!entriesAndFolders.isEmpty())
			FolderHelper.assignLocations(entriesAndFolders);

		// The clones are not saved here. The map is keyed by source.
		return map;
	}

	@Override
	public WTValuedMap supersede(WTValuedMap iterationsMap)
			throws WTException, VersionControlException, WTPropertyVetoException
	{
		// Null or empty input throws before the transaction starts.
		if (iterationsMap == null || iterationsMap.isEmpty())
			throw new VersionControlException("wt.vc.vcResource", "0", null);

		Transaction t = new Transaction();
		try
		{
			t.start();

			// Listeners may veto before any flag or identifier changes. They get a read-only view
			// of the map.
			dispatchVetoableMultiObjectEvent("PRE_SUPERSEDE",
				CollectionsHelper.unmodifiableWTValuedMap(iterationsMap));

			// Control branch of each predecessor, inflated in one pass.
			WTValuedMap login =new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(iterationsMap.size()));
			Iterator ii = iterationsMap.wtKeySet().persistableIterator();
			while (ii.hasNext())
			{
				Iterated iteration = (Iterated) ii.next();
				ControlBranch cb = iteration.getControlBranch();
				if (cb == null)
				{
					long branchId = VersionControlHelper.getBranchIdentifier(iteration);
					ObjectIdentifier oid =
						ObjectIdentifier.newObjectIdentifier(ControlBranch.class, branchId);
					login.put(iteration, oid);
				}
				else
					login.put(iteration, cb);
			}
			// Inflate turns the object identifiers stored for unloaded control branches into
			// ControlBranch objects in one pass.
			login.wtValues().inflate();

			// Link each derived iteration to its predecessor.
			Iterator i = iterationsMap.entrySet().iterator();
			while (i.hasNext())
			{
				WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) i.next();
				Iterated predecessor = (Iterated) entry.getKeyAsPersistable();
				Iterated derived = (Iterated) entry.getValueAsPersistable();

				// ... increment the iteration number, set the latest flag on the
				// iteration, and remove the latest flag on the predecessor to be
				// superseded.
				predecessor.getIterationInfo().setLatest(false);
				VersionControlHelper.incrementIterationId(derived);
				derived.getIterationInfo().setLatest(true);

				// Make predecessor the predecessor of the object we are superseding.
				ObjectReference predRef = ObjectReference.newObjectReference(predecessor);
				derived.getIterationInfo().setPredecessor(predRef);

				// Record "derived from" trail
				VersionControlHelper.setDerivedFrom(derived, ObjectReference.newObjectReference(predecessor));
				
				// carry forward the branch identifier
				VersionControlServerHelper.setBranchIdentifier(
					derived,
					VersionControlHelper.getBranchIdentifier(predecessor));
				// After the inflate at line 336 each value is a ControlBranch, including the
				// entries that were put in as object identifiers.
				ControlBranch cb = (ControlBranch) login.getPersistable(predecessor);
				derived.setControlBranch(cb);
			}

			// Only the predecessors, the map keys, are updated here. The derived iterations are
			// not saved by this method.
			PersistenceServerHelper.manager.update(iterationsMap.wtKeySet(), false);

			dispatchVetoableMultiObjectEvent("POST_SUPERSEDE",
				CollectionsHelper.unmodifiableWTCollection(iterationsMap.wtValues()));
			t.commit();
			// Clearing t means the finally block rolls back only when commit was not reached.
			t = null;
		}
		finally
		{
			if (t != null)
				t.rollback();
		}
		return iterationsMap;
	}

	@Override
	public WTValuedMap newVersions(WTCollection iterateds) throws
		WTException, VersionControlException, WTPropertyVetoException
	{
		return newVersions(iterateds, false);
	}

	@Override
	public WTValuedMap newVersions(WTKeyedMap versionMap) throws
		WTException, VersionControlException, WTPropertyVetoException
	{
		return newVersions(versionMap, false);
	}

	/**
	 * Computes the next version identifier and the first iteration identifier for each
	 * object and creates the new versions from them.
	 *
	 * @param iterateds the Versioned objects to be revised
	 * @param reviseFromNonLatest if true, the next version identifier allows revising a non-latest version
	 * @see #newVersions(WTKeyedMap, boolean)
	 */
	@Override
	public WTValuedMap newVersions(WTCollection iterateds,
		boolean reviseFromNonLatest) throws WTException
	{
		WTCollection versionedObs = new WTHashSet();

		for (Iterator i = iterateds.persistableIterator(); i.hasNext();)
			versionedObs.add(((Versioned) i.next()).getMasterReference());

		// The masters of all inputs are inflated together before the per-object identifier
		// lookups.
		versionedObs.inflate();

		try
		{
			WTKeyedHashMap versionMap = null;

			if (iterateds != null)
			{

				for (Iterator i = iterateds.persistableIterator(); i.hasNext();)
				{
					Versioned versioned = (Versioned) i.next();

					// Filled in the order version identifier, then iteration identifier. The
					// overload also accepts the reverse order.
					Object[] versionAndIterationId =
						new Object[] {
							reviseFromNonLatest
								? NewVersionHelper.nextVersionId(versioned)
								: VersionControlHelper.nextVersionId(versioned),
							VersionControlHelper.firstIterationId(versioned)
						};

					if (versionMap == null)
						versionMap = new WTKeyedHashMap();

					versionMap.put(versioned, versionAndIterationId);
				}
			}

			// If iterateds is empty, versionMap is still null here, and the overload throws
			// VersionControlException.
			return newVersions(versionMap, reviseFromNonLatest);

		}
		catch (WTPropertyVetoException e)
		{
			throw new WTException(e);
		}
	}

	/**
	 * Creates new versions of the key objects of the supplied map and stamps them with the
	 * version and iteration identifiers held in the map.
	 *
	 * @param versionMap keys are the Versioned objects to be revised (source objects), values are
	 *  Object arrays of length 2 holding a VersionIdentifier and an IterationIdentifier, in either order
	 * @param reviseFromNonLatest true for supporting revise from non-latest versions
	 * @return map of source objects to the new versions
	 * @exception VersionControlException thrown if the map is null or a value is not an array
	 *  of two non-null elements
	 * @exception WTException
	 */
	@Override
	public WTValuedMap newVersions(WTKeyedMap versionMap, boolean reviseFromNonLatest)
		throws WTException
	{
		logger.trace("ENTER newVersions(WTKeyedMap, boolean)");

		if (versionMap != null)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("newVersions -> versionMap.size() = " + versionMap.size());
				logger.debug("newVersions -> versionMap.keySet() = " + versionMap.keySet());
				logger.debug("newVersions -> allowNonLatestRevise = " + reviseFromNonLatest);
			}

			WTValuedMap map = new WTValuedHashMap();

			WTArrayList list = null;

			for (Iterator i = versionMap.wtKeySet().persistableIterator(); i.hasNext();)
			{
				Versioned versioned = (Versioned) i.next();

				if (list == null)
					list = new WTArrayList();

				((WTArrayList) list).addElement(versioned);
			}

			// do authorization checks before getting into revising activities
			NewVersionHelper.validateReviseAccessPermission(list);
			// The pairing loop below walks this list and the source list side by side, so
			// newVersionables must return one new version per source, in the source order.
			WTList newVersionList = newVersionables(list, reviseFromNonLatest);

			// Pair each source with its new version.
			for (Iterator i = newVersionList.persistableListIterator(), j = list.persistableIterator();
				i.hasNext();)
			{

				Versioned newVersion = (Versioned) i.next();
				Versioned source = (Versioned) j.next();

				Object[] versionAndIterationIds = (Object[]) versionMap.get(source);
				VersionIdentifier versionId = null;
				IterationIdentifier iterationId = null;

				// Each value must be an array of exactly two non-null elements.
				if (versionAndIterationIds.length != 2
					|| versionAndIterationIds[0] == null
					|| versionAndIterationIds[1] == null)
				{
					throw new VersionControlException("wt.vc.vcResource", "0", null);
				}
				// Either order is accepted. Whichever element is not a VersionIdentifier is cast
				// to IterationIdentifier.
				if (versionAndIterationIds[0] instanceof VersionIdentifier)
				{
					versionId = (VersionIdentifier) versionAndIterationIds[0];
					iterationId = (IterationIdentifier) versionAndIterationIds[1];
				}
				else
				{
					versionId = (VersionIdentifier) versionAndIterationIds[1];
					iterationId = (IterationIdentifier) versionAndIterationIds[0];
				}
				try
				{
					VersionControlHelper.setIterationIdentifier(
						newVersion,
						iterationId);
					VersionControlHelper.setVersionIdentifier(newVersion, versionId);
				}
				catch (WTPropertyVetoException e)
				{
					throw new WTException(e);
				}
	         map.put(source, newVersion);
			}
			logger.trace("EXIT newVersions(WTKeyedMap, boolean)");
			return map;
		}
		else
		{
			throw new VersionControlException("wt.vc.vcResource", "0", null);
		}
	}

	/**
	 * Creates new versionables without allowing revise from non-latest versions.
	 *
	 * @param iterateds
	 * @exception WTException
	 * @exception VersionControlException
	 * @exception WTPropertyVetoException
	 */
	@Override
	public WTList newVersionables(WTList iterateds)
		throws WTException, VersionControlException, WTPropertyVetoException
	{
		return newVersionables(iterateds, false);
	}

	@Override
	public Iterated refresh(VersionForeignKey fk)
			throws WTException
	{
		if (fk == null)
			return null;

		Iterated iteration = null;
		QuerySpec qs = new QuerySpec(fk.getClassname());
		try {
			// Restricts the query to the foreign key's exact class, without subclasses.
			qs.setDescendantQuery(false);
		} catch (WTPropertyVetoException e) {
			// ignored; this method does not declare WTPropertyVetoException
		}
		QueryResult qr = PersistenceServerHelper.manager.query(fk.appendKeyCriteria(qs));
		// A null query result leaves the method returning null.
		if (qr != null) {
			// No row means the object is gone. Exactly one row is returned after a read access
			// check. More than one row means the key is ambiguous.
			switch (qr.size()) {
				case 0: throw new ObjectNoLongerExistsException(null, "wt.fc.fcResource", "7", new Object[] { fk });
				case 1:
					iteration = (Iterated) qr.nextElement();
					AccessControlHelper.manager.checkAccess(iteration, AccessPermission.READ);
					break;
				default:
					throw new VersionControlException("wt.fc.fcResource", "37", new Object[] { fk, new Integer(qr.size()) });
			}
		}
		return iteration;
	}

	/**
	 * Maps each iterated of the collection to the latest iteration of its branch. Non-persistent
	 * objects map to null and working copies map to themselves; both are removed from the
	 * input collection.
	 *
	 * @param allOwners if false, objects marked for delete are filtered out of the query
	 * @return map of the input iterateds to their latest iterations
	 */
	@Override
	public WTValuedMap getLatestIterations(WTCollection collection,
		boolean allOwners) throws WTException, VersionControlException
	{
		// Null or empty input throws. Non-persistent objects map to null, and working copies map
		// to themselves.
		if (collection == null || collection.size() < 1)
			throw new VersionControlException("wt.vc.vcResource", "0", null);

		WTValuedMap theLatests = new WTValuedHashMap(collection.size());
		Map latests = new HashMap();

		// key each persistent, checked-in iterated by its branch identifier;
		// put non-persistent objects and working copies straight into the results
		for (Iterator i = collection.persistableIterator(); i.hasNext();)
		{
			Iterated iterated = (Iterated) i.next();
			if (!PersistenceHelper.isPersistent(iterated))
			{
				theLatests.put(iterated, null);
				// Removes the object from the caller's collection, so the caller's collection
				// shrinks, and only the remaining objects are queried by class below.
				i.remove();
			}
			else
				if (iterated instanceof Workable && WorkInProgressHelper.isWorkingCopy((Workable) iterated))
				{
					theLatests.put(iterated, iterated);
					i.remove();
				}
				else
					latests.put(new Long(iterated.getBranchIdentifier()), iterated);
		}

		// now query for latests
		for (Iterator classes = collection.classIterator(); classes.hasNext();)
		{
			Class type = (Class) classes.next();
			QuerySpec q = new QuerySpec(type);
			long[] values = new long[collection.subCollection(type).size()];

			int j = 0;
			for (Iterator i = collection.subCollection(type).persistableIterator(); i.hasNext(); ++j)
				values[j] = ((Iterated) i.next()).getBranchIdentifier();

			q.appendWhere(
				new SearchCondition(type, "iterationInfo.branchId", values),
				ARRAY_OF_ZERO);
			q.appendAnd();
			// Restricts the rows to the latest iterations of the given branches.
			q.appendWhere(VersionControlHelper.getSearchCondition(type, true), ARRAY_OF_ZERO);

			// Standard access control, filtering of marked-for-delete objects unless
			// allOwners is set, and the organization restriction when it is enabled.
			CompositeAccessController passthrough = new CompositeAccessController();
			passthrough.addComponent(SurrogateAccessController.STANDARD_ACCESS_CONTROLLER);
			// Marked-for-delete objects are filtered out only when allOwners is false.
			if (!allOwners)
			{
				passthrough.addComponent(MarkForDeleteAccessController.MARK_FOR_DELETE_ACCESS_CONTROLLER);
			}
			if (RestrictToOrgAccessController.WOD_LOCAL_SEARCH_RESTRICT)
			{
				passthrough.addComponent(new RestrictToOrgAccessController());
			}
			StandardACProcessor ac = new StandardACProcessor(passthrough);

			// now run the query with the controller.
			logger.debug(q);
			for (QueryResult r = PersistenceServerHelper.manager.query(q, ac);
				r.hasMoreElements();
				)
			{
				Iterated source = (Iterated) r.nextElement();
				// The query result is matched back to the input object through its branch
				// identifier. The returned map is keyed by the caller's objects, not by the
				// objects the query found.
				theLatests.put(
					(Iterated) latests.get(new Long(source.getBranchIdentifier())),
					source);
			}
		}

		return theLatests;
	}

	@Override
	public void deleteIterations(WTCollection collection,ConflictResolution[] resolutions,
		boolean allowNonLatestIterationDeletions) throws
		VersionControlException, WTException, WTPropertyVetoException
	{
		// A null or empty collection throws at the else branch.
		if (collection != null && collection.size() >= 1)
		{
			// Register the caller's conflict resolutions.
			if (resolutions != null && resolutions.length > 0)
				ConflictServerHelper.setInputConflictResolutions(resolutions);

			ArrayList allReadings = new ArrayList();
			WTArrayList conBranches[][] = null;

			validateBranchConstraint(collection, false);

			// Group by master.
			WTHashSet[] groups = VersionControlServerHelper.groupByMaster(collection);
			// Group by branch.
			conBranches = new WTArrayList[groups.length][];
			for (int i = 0; i < groups.length; ++i)
				conBranches[i] = VersionControlServerHelper.groupByBranch(groups[i]);

			// check for the latest iterations
			WTCollection latestIterationColl = new WTHashSet();
			for (int w = 0; w < conBranches.length; ++w)
			{
				for (int z = 0; z < conBranches[w].length; ++z)
				{
					WTArrayList objects = conBranches[w][z];
					// The last element of each branch group is the one tested for the latest flag.
					Iterated latest = (Iterated) objects.getPersistable(objects.size() - 1);
					if (latest.getIterationInfo().isLatest())
					{

						VersionControlResolutionType resolution =
							(VersionControlResolutionType) ConflictServerHelper.getResolution(
								latest,
								VersionControlConflictType.LATEST_ITERATION_DELETE);
						// A latest iteration may only be deleted when the caller supplied the
						// ALLOW_LATEST_ITERATION_DELETE resolution for it. Every other latest
						// iteration is collected as a conflict.
						if (resolution == null
							|| !resolution.equals(
								VersionControlResolutionType.ALLOW_LATEST_ITERATION_DELETE))
							latestIterationColl.add(latest);
					}
				}
			}
			if (latestIterationColl.size() > 0)
			{
				String displayIdentifiers = null;
				Iterator itLatest = latestIterationColl.persistableIterator();
				StringBuffer buff = new StringBuffer();
				while (itLatest.hasNext())
				{
					Iterated iterated = (Iterated) itLatest.next();
					displayIdentifiers =
						((WTObject) iterated).getDisplayIdentity()
							+ "."
							+ iterated.getIterationIdentifier().getValue()
							+ " ";
					buff.append(displayIdentifiers);
				}
				Object[] objectArray = { buff.toString()};
				ResolutionType[] types =
					new ResolutionType[] { VersionControlResolutionType.ALLOW_LATEST_ITERATION_DELETE };
				ConflictElement conflictEle =
					new ConflictElement(
						VersionControlConflictType.LATEST_ITERATION_DELETE,
						types,
						VersionControlResolutionType.ALLOW_LATEST_ITERATION_DELETE,
						latestIterationColl,
						new WTMessage("wt.vc.vcResource", "35", objectArray));
				allReadings.add(conflictEle);
			}
			if (allReadings.size() > 0)
			{
				ConflictElement conflicts[] =
					new ConflictElement[allReadings.size()];
				allReadings.toArray(conflicts);
				// Thrown before the transaction starts, so no iteration has been touched. The
				// caller can retry with the matching resolution.
				throw new VersionControlException(conflicts);
			}

			Transaction t = new Transaction();
			try
			{
				t.start();

				HashMap misaligned = new HashMap();
				HashMap rlinks = new HashMap();
				HashMap tlinks = new HashMap();
				HashMap ilinks = new HashMap();
				// The pre events run before any chain is adjusted. The maps filled here and by
				// makeChainAndAdjust are handed to the post events once the delete is done.
				throwPreRollupRollbackEvents(conBranches, rlinks, tlinks);

				WTHashSet branch = new WTHashSet(collection.size());

				for (int i = 0; i < conBranches.length; ++i)
					for (int j = 0; j < conBranches[i].length; ++j)
						makeChainAndAdjust(
							conBranches[i][j],
							branch,
							ilinks,
							misaligned,
							allowNonLatestIterationDeletions);

				// Delete the collected iterations.
				PersistenceHelper.manager.delete(
					(WTHashSet) CollectionsHelper.manager.refresh(branch));

				throwPostRollupRollbackEvents(rlinks, tlinks, ilinks, misaligned);

				t.commit();
				// Clearing t means the finally block rolls back only when commit was not reached.
				t = null;
			}
			finally
			{
				if (t != null)
					t.rollback();
			}
		}
		else
		{
			throw new VersionControlException("wt.vc.vcResource", "0", null);
		}
	}

}
