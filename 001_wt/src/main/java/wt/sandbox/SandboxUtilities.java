package wt.sandbox;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.access.AccessControlServerHelper;
import wt.access.AccessPermission;
import wt.access.AccessPermissionSet;
import wt.access.AdHocAccessKey;
import wt.access.AdHocControlled;
import wt.access.WTAclEntry;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.fc.ResultProcessor;
import wt.fc.WTReference;
import wt.fc.batch.UpdateBatchSpec;
import wt.fc.batch.UpdateColumnExpression;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.sharing.SharedContainerMap;
import wt.inf.team.ContainerTeamManaged;
import wt.inf.team.ContainerTeamManagedState;
import wt.locks.LockException;
import wt.locks.LockHelper;
import wt.log4j.LogR;
import wt.method.MethodLocal;
import wt.org.WTPrincipalReference;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.ClassViewExpression;
import wt.query.CompositeWhereExpression;
import wt.query.ConstantExpression;
import wt.query.KeywordExpression;
import wt.query.LogicalOperator;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;
import wt.vc.VersionForeignKey;
import wt.vc.VersionReference;
import wt.vc.Versioned;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
 * Collection of utilities used by both sharing and interoperability
 */

public class SandboxUtilities {
	private static final String RESOURCE = "wt.sandbox.sandboxResource";
	private static final String ONE_OFF_VERSION_LABEL_ATTR = "oneOffVersionInfo.identifier.oneOffVersionId";
	private static final String VERSION_LABEL_ATTR = "versionInfo.identifier.versionId";
	/**
	 * The IOP states of Interoperable objects that are treated as hidden.
	 */
	public static final IOPState[] HIDDEN_OBJECT_STATES = new IOPState[] {
			IOPState.IOP_TERMINAL, IOPState.IOP_ABANDONED };
	public static final int CHUNK_SIZE;

	/**
	 * This flag is scoped to the current method context and starts out FALSE. It is read by
	 * addHiddenObjectCriteria.
	 */
	private static final MethodLocal<Boolean> IGNORE_HIDDEN_OBJECTS = new MethodLocal<Boolean>(){
		@Override
		public Boolean initialValue() {
			return Boolean.FALSE;
		}
	};

	private static final Logger logger;

	static final int MASTERREF = 0;
	static final int OBJECTREF = 1;
	static final int BRANCHIDREF = 2;

	static{
		try{
			logger = LogR.getLogger(SandboxUtilities.class.getName());
			// The chunk size is read once, when the class loads, with 1024 as the default. A
			// failure there makes the class unusable for the rest of the JVM's life.
			CHUNK_SIZE = WTProperties.getLocalProperties().getProperty("wt.sandbox.chunkSize", 1024);
			logger.info("Interop operation chunk size = " + CHUNK_SIZE);
		}
		catch(Exception e){
			throw new ExceptionInInitializerError(e);
		}
	}

	private static WTSet getWTSet(int keyMask) {
		return new WTHashSet(16, keyMask);
	}

	static Map<Long, WTReference> getIdsToReferencesMap(WTCollection refs) {
		return getIdsToReferencesMap(refs.referenceIterator());
	}

	/**
	 * Returns a map of ids to references.
	 *
	 * @param refsIter - An iterator of references
	 * @return A map of ids to references
	 */
	static Map<Long, WTReference> getIdsToReferencesMap(Iterator<WTReference> refsIter) {
		Map<Long, WTReference> refsMap = new HashMap<Long, WTReference>();
		long id;

		// Null entries and references without a key, meaning objects not yet persisted, are
		// skipped. Object references are keyed by object id and version references by branch id.
		// Two references that share an id keep only the last one.
		if (refsIter != null && refsIter.hasNext()) {
			while (refsIter.hasNext()) {
				WTReference ref = refsIter.next();
				if (ref != null && ref.getKey() != null) {
					if (ref instanceof ObjectReference) {
						id = ((ObjectIdentifier) ref.getKey()).getId();
					} else if (ref instanceof VersionReference) {
						id = ((VersionForeignKey) ref.getKey()).getBranchId();
					} else {
						continue; // since it is of an unknown subclass of WTReference.
					}
					refsMap.put(new Long(id), ref);
				}
			}
		}

		return refsMap;
	}

	/**
	 * get non-latest iterations of the passed-in objects
	 *
	 * @param collection the objects to check
	 */
	static WTSet getNonLatestIterations(WTCollection collection)
	throws WTException
	{
		logger.trace("Entering SandboxUtilities.getNonLatestIterations(): objsToCheck " + collection);

		WTSet ret = getWTSet(collection.getKeyMask());

		// get all the things that are not latest iterations
		Interoperable iobj;
		Iterator iter = collection.persistableIterator();

		while (iter.hasNext()) {
			iobj = (Interoperable) iter.next();

			if (!VersionControlHelper.isLatestIteration(iobj)) {
				logger.debug("Found a non-latest iteration: " + iobj.toString());
				ret.add(iobj);
			}
		}

		return ret;
	}


	/**
	 * Get non-interoperable objects from the passed-in collection
	 *
	 * @param collection the references to check
	 */
	static WTSet getNonInteroperables(WTCollection collection)
	throws WTException
	{
		logger.trace("Entering SandboxUtilities.getNonInteroperables():"
		+ " objsToCheck "
		+ collection);

		WTSet out = getWTSet(collection.getKeyMask());


		Class cls = null;
		for (Iterator iter = collection.iterator(); iter.hasNext(); ) {
			WTReference ref = (WTReference) iter.next();
			cls = ref.getReferencedClass();
			if (!Interoperable.class.isAssignableFrom(cls)) {
				logger.debug("Found a non-Interoperable object " + cls.getName());
				out.add(ref);
			}
		}
		return out;
	}

	/**
	 * get Wip checkouts from the passed-in objects
	 *
	 * @param collection the objects to check
	 */
	static WTSet getWipCheckOuts(WTCollection collection)
	throws WTException
	{
		logger.trace("Entering SandboxUtilities.getWipCheckOuts(): objsToCheck " + collection);

		WTSet ret = getWTSet(collection.getKeyMask());

		// get all the things that are wip checked out
		Persistable persistable;
		Iterator iter = collection.persistableIterator();
		while (iter.hasNext()) {
			persistable = (Persistable) iter.next();
			if (persistable instanceof Workable && WorkInProgressHelper.isCheckedOut((Workable) persistable)) {
				logger.debug("Found a wip checked out object " + persistable);
				ret.add(persistable);
			}
		}
		return ret;
	}

	/**
	 * Get an array containing 3 arrays: the ids of the referenced
	 * {@link wt.vc.Mastered Mastered} objects, the ids of the other objects
	 * referenced by object references, and the branch ids of the objects
	 * referenced by version references.
	 *
	 * @param collection The collection
	 * @return An array containing master ids, object ids and branch ids
	 *
	 * @see wt.vc.Mastered
	 * @see wt.fc.Persistable
	 */
	static Long[][] getMasterObjectAndBranchIds(WTCollection collection) {
		return getMasterObjectAndBranchIds(collection.iterator());
	}

	/**
	 * Returns the localized message for the given key from the sandbox resource bundle.
	 *
	 * @param key The resource key
	 * @return The localized message
	 */
	static String getLocalizedMessage(String key) throws WTException {
		return WTMessage.getLocalizedMessage(RESOURCE, key, null, SessionHelper.getLocale());
	}

	static Set<Long> processIDResult(QueryResult results) {
		Set<Long> ids = new HashSet<Long>();
		Object[] values = null;

		while (results.hasMoreElements()) {
			values = (Object[]) results.nextElement();
			ids.add(((Number) values[0]).longValue());
		}

		logger.debug("processResult:  found ids: " + ids.toString());
		return ids;
	}

	static Set<WTReference> processIDResult(QueryResult results, Map<Long, WTReference> idToRefMap) {
		Set<WTReference> refs = new HashSet<WTReference>();
		Object[] values = null;

		while (results.hasMoreElements()) {
			values = (Object[]) results.nextElement();
			// An id that is not in idToRefMap adds null to the result.
			refs.add(idToRefMap.get(((Number) values[0]).longValue()));
		}

		logger.debug("processResult:  found ids: " + refs.toString());
		return refs;
	}

	static WTKeyedMap getContainerRefToContainedObjRefMap(WTCollection referenceCol)
	throws WTException
	{
		return new WTKeyedHashMap(sortObjsByCntrs(referenceCol));
	}


	/**
	 * Queries each object's container in one pass and groups the objects by container. Containers
	 * that are CANCELLED or COMPLETED are dropped, along with their objects. Key mask 2 means
	 * version references and selects branch ids. Any other mask builds object references from
	 * object ids. Column order in the select must match the objs[] indexes: 0 is the container
	 * class, 1 the container id, 2 the object class, 3 the id.
	 */
	static Map<WTContainerRef, WTSet> sortObjsByCntrs(WTCollection collection) throws WTException {
		final String PROGRAM_METHOD = "sortObjsByCntrs";
		long startTime = System.currentTimeMillis();

		final HashMap<WTContainerRef, WTSet> cntr2objsMap = new HashMap<WTContainerRef, WTSet>();

		final boolean isVerRef = (collection.getKeyMask() == CollectionsHelper.VERSION_FOREIGN_KEY);

		final int size = collection.size();
		QuerySpec qs = new QuerySpec();

		ClassViewExpression cvExp = QueryUtil.createClassViewExpression(collection);
		qs.appendFrom(cvExp);

		qs.appendSelect(QueryUtil.getCntrClassAttr(), false);
		qs.appendSelect(QueryUtil.getCntrAttr(), false);
		qs.appendSelect(QueryUtil.getOidClassAttr(), false);

		if (isVerRef) {
			qs.appendSelect(QueryUtil.getBranchIdAttr(), false);
		} else {
			qs.appendSelect(QueryUtil.getOidAttr(), false);
		}

		ResultProcessor processor = new ResultProcessor() {
			@SuppressWarnings("unchecked")
			public int size() {
				// The size is not tracked, because the results go into cntr2objsMap and not into
				// this processor.
				return 0;
			}
			public void addElement(Object elem)
			throws WTException
			{
				Object[] objs = (Object[]) elem;
				Class contClass = null;
				Class objClass = null;

				try {
					contClass = Class.forName((String) objs[0]);
					objClass = Class.forName((String) objs[2]);
				} catch (Exception e) {
					throw new WTRuntimeException(e);
				}

				WTContainerRef containerRef = WTContainerRef
				.newWTContainerRef(ObjectIdentifier.newObjectIdentifier(contClass, ((Number) objs[1]).longValue()));
				// This runs once per result row and, for a ContainerTeamManaged class, inflates
				// the container each time.
				if(!SandboxUtilities.canShareToContainer(containerRef)) {
					return;
				}
				WTSet inner = cntr2objsMap.get(containerRef);

				if (inner == null) {
					if (isVerRef) {
						// Inner sets for version references are sized to the whole input, because
						// any one container may hold all of it.
						inner = new WTHashSet(size, CollectionsHelper.VERSION_FOREIGN_KEY);
					} else {
						inner = new WTHashSet();
					}
					cntr2objsMap.put(containerRef, inner);
				}

				long objId = ((Number) objs[3]).longValue();
				if (isVerRef) {
					VersionForeignKey vfk = VersionForeignKey.newVersionForeignKey(objClass, objId);
					inner.add(VersionReference.newVersionReference(vfk));
				} else {
					ObjectIdentifier obi = ObjectIdentifier.newObjectIdentifier(objClass, objId);
					inner.add(ObjectReference.newObjectReference(obi));
				}
			}
		};

		PersistenceServerHelper.manager.query(qs, processor);

		if (logger.isTraceEnabled()) {
			long endTime = System.currentTimeMillis();
			logger.trace(PROGRAM_METHOD + ": method finished in "
			+ "[" + (endTime - startTime) + "] ms");
		}

		return cntr2objsMap;
	}

	static boolean canShareToContainer(WTContainerRef containerRef){
		Class cntrClass = containerRef.getReferencedClass();
		if (ContainerTeamManaged.class.isAssignableFrom(cntrClass)) {
			ContainerTeamManaged cntr = (ContainerTeamManaged) containerRef.getReferencedContainer();
			ContainerTeamManagedState state = cntr.getCtmState();
			if(ContainerTeamManagedState.CANCELLED.equals(state) || ContainerTeamManagedState.COMPLETED.equals(state)){
				return false;
			}
		}
		return true;
	}

	/**
	 * Set the one-off version label of a collection of items to either null
	 * or "0", and reset their version label to its current value, in batch
	 * updates grouped by class and version label.
	 *
	 * @param objsToUpdate collection containing versioned objects
	 * @param removeOneOff if true the one-off version label is set to null,
	 * otherwise it is set to "0"
	 */
	@SuppressWarnings("unchecked")
	static void zeroOutOneOffVersionLabels(WTCollection objsToUpdate,
			boolean removeOneOff)
	throws WTException, WTPropertyVetoException {

		Map cls2objsMap = Utilities.getClassToReferencesMap(objsToUpdate,
				null, null);

		for (Iterator iter = cls2objsMap.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			Class classToUpdate = (Class) entry.getKey();

			Map version2BranchIdMap = new HashMap();
			WTCollection intermediateCollection;


			for (Iterator iter2 = ((WTCollection) entry.getValue()) .persistableIterator();
			iter2.hasNext();) {


				Versioned next = (Versioned) iter2.next();
				String version = next.getVersionIdentifier().getValue();
				if (!version2BranchIdMap.containsKey(version)) {
					intermediateCollection = new WTArrayList();
					version2BranchIdMap.put(version, intermediateCollection);
				} else {
					intermediateCollection = (WTCollection) version2BranchIdMap.get(version);
				}
				intermediateCollection.add(next);
			}



			for (Iterator version2BranchIdIter = version2BranchIdMap.entrySet()
			.iterator(); version2BranchIdIter.hasNext();) {
				Map.Entry branchIdMapEntry = (Map.Entry) version2BranchIdIter.next();

				String version = (String) branchIdMapEntry.getKey();
				WTCollection versionCollection = (WTCollection) branchIdMapEntry.getValue();

				long[] branchIdsToUpdate = new long[versionCollection.size()];
				int k = 0;
				for(Iterator iter1 = versionCollection.persistableIterator();iter1.hasNext();){
					branchIdsToUpdate[k] = ((Iterated)iter1.next()).getIterationInfo().getBranchId();
					k++;
				}

				// 1. establish the class we are updating:
				ClassTableExpression cte = new ClassTableExpression(classToUpdate);
				SearchCondition sc = new SearchCondition(new ClassAttribute(classToUpdate, "iterationInfo.branchId"), "IN", new ArrayExpression(branchIdsToUpdate));

				UpdateColumnExpression uceOneOff = new UpdateColumnExpression();
				uceOneOff.setAttribute(new ClassAttribute(classToUpdate, ONE_OFF_VERSION_LABEL_ATTR));
				uceOneOff.setValue(removeOneOff ?
						KeywordExpression.Keyword.NULL
						.newKeywordExpression(String.class)
						: ConstantExpression.newExpression("0"));
				UpdateColumnExpression uceVersion = new UpdateColumnExpression();
				uceVersion.setAttribute(new ClassAttribute(classToUpdate, VERSION_LABEL_ATTR));
				uceVersion.setValue(ConstantExpression.newExpression(version));

				UpdateBatchSpec ubs = new UpdateBatchSpec(cte,sc,new UpdateColumnExpression[]{uceOneOff, uceVersion});
				PersistenceServerHelper.manager.execute(ubs);

			}

		}
		// Batch updates bypass the in-memory objects. The refresh reloads the caller's copies so
		// they show the new labels, and access enforcement is turned off so that refresh cannot be
		// vetoed. The previous mode is always restored.
		boolean access = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			// update local version of objs given:
			CollectionsHelper.manager.refresh(objsToUpdate);
		} finally {
			SessionServerHelper.manager.setAccessEnforced(access);
		}
	}

	/**
	 * Add the target objects to the sandbox baseline of each container.
	 *
	 * @param targetToOrgMap A map of original object references to their target object references
	 * @param parentToOrgMap A map of container references to the original object references they hold
	 */
	static void addToSandboxBaseline(WTKeyedMap targetToOrgMap, WTKeyedMap parentToOrgMap)
	throws WTException
	{

		// Every original reference must have a target in targetToOrgMap, otherwise getObject is
		// called on null.
		Set containerRefs = parentToOrgMap.keySet();
		WTReference ref;
		for (Iterator iter = containerRefs.iterator(); iter.hasNext(); ) {
			ref = (WTContainerRef) iter.next();
			Collection objsCol = (Collection) parentToOrgMap.get(ref);
			WTCollection objs = new WTArrayList(objsCol.size());
			for (Iterator objIter = objsCol.iterator(); objIter.hasNext();) {
				WTReference origRef = (WTReference) objIter.next();
				WTReference targetRef = (WTReference) targetToOrgMap.get(origRef);
				objs.add(targetRef.getObject());
			}
			SandboxHelper.service.addToSandboxBaseline(objs, (WTContainerRef) ref);
		}
	}

	/**
	 * Populate the resultsToMap with results from query.  results of query
	 * should be in form {[masterId, objectId, childId, childObjectClass], ...}
	 *
	 * @param results results from query
	 * @param idToRefMap A map of ids to references
	 * @param resultMap Map to populate with results
	 *
	 * @throws WTException in event of non-searchable class in result
	 */
	static void populateResultsToMap(QueryResult results, Map<Long, WTReference> idToRefMap, WTKeyedMap resultMap)
	throws WTException
	{
		while (results.hasMoreElements()) {
			Object[] objs = (Object[]) results.nextElement();
			WTReference parent = null;
			WTReference child = null;
			int i = 0;
			// Column 0 (master id) is tried first, then column 1 (object id). Parent stays null if
			// neither id is in idToRefMap, and null is then put as the key.
			while (parent == null && i < 2) {
				parent = idToRefMap.get(((Number) objs[i]).longValue());
				i++;
			}
			long childId = ((Number) objs[2]).longValue();
			child = idToRefMap.get(childId);
			// A child not in idToRefMap is rebuilt as an object reference from the class name in
			// column 3.
			if (child == null) {
				try {
					Class classToType = Class.forName((String) objs[3]);
					child = ObjectReference.newObjectReference(new ObjectIdentifier(classToType, childId));
				} catch (ClassNotFoundException e) {
					throw new WTException(e);
				}
			}
			resultMap.put(parent, child);
		}
	}


	/**
	 * Create a version reference.
	 *
	 * @param className - A version reference's super class name
	 * @param branchId - branch id of the version
	 * @return a VersionReference of our type
	 */
	static VersionReference createVersionReference(String className, long branchId)
	throws WTException
	{
		Class superType;
		try {
			superType = Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new WTException(e);
		}

		return createVersionReference(superType, branchId);
	}

	/**
	 * Create a version reference.
	 *
	 * @param type - the super type class for the reference
	 * @param branchId - branch id of the version
	 * @return a VersionReference of our type
	 */
	static VersionReference createVersionReference(Class<?> type, long branchId)
	throws WTException
	{
		VersionForeignKey key = VersionForeignKey.newVersionForeignKey(type, branchId);
		return VersionReference.newVersionReference(key);
	}

	static Long [][] getMasterObjectAndBranchIds(Iterator<WTReference> iter)
	{
		Set<Long> masterIds = new HashSet<Long>();
		Set<Long> objIds = new HashSet<Long>();
		Set<Long> branchIds = new HashSet<Long>();
		Long [][] ids = null;
		WTReference ref = null;
		long id = 0;
		Class cls = null;
		Long [] masterIdsArray;
		Long [] objectIdsArray;
		Long [] branchIdsArray;

		while(iter.hasNext())
		{
			ref = iter.next();
			if(ref == null || ref.getKey() == null){
				// the object is not persisted to the database yet
				continue;
			}
			else if(ref instanceof ObjectReference){
				cls = ref.getReferencedClass();
				id = ((ObjectIdentifier) ref.getKey()).getId();

				// Mastered classes go to the master-id set. Every other object reference goes to
				// the object-id set. Version references contribute their branch id. Sets drop
				// duplicate ids, and the array order is unspecified.
				if(Mastered.class.isAssignableFrom(cls))
					masterIds.add(id);
				else
					objIds.add(id);
			}
			else if(ref instanceof VersionReference){
				id = ((VersionForeignKey) ref.getKey()).getBranchId();
				branchIds.add(id);
			}
		}

		masterIdsArray = new Long[masterIds.size()];
		objectIdsArray = new Long[objIds.size()];
		branchIdsArray = new Long[branchIds.size()];
		masterIdsArray = masterIds.toArray(masterIdsArray);
		objectIdsArray = objIds.toArray(objectIdsArray);
		branchIdsArray = branchIds.toArray(branchIdsArray);

		ids = new Long[3][];
		ids[MASTERREF] = masterIdsArray;
		ids[OBJECTREF] = objectIdsArray;
		ids[BRANCHIDREF] = branchIdsArray;

		return ids;
	}

	/**
	 * Sort the references by their referenced class returning a
	 * map with the class type as the key and a WTSet of VersionReferences or
	 * ObjectReferences.
	 */
	static HashMap<Class<?>, WTSet> sortByType(WTCollection references) {
		HashMap<Class<?>, WTSet> sortedByClassType = new HashMap<Class<?>, WTSet>();
		WTSet sortedReferences = null;
		WTReference reference = null;
		Class<?> referenceClass = null;

		for (Iterator iter = references.referenceIterator(); iter.hasNext();) {
			reference = (WTReference) iter.next();
			referenceClass = reference.getReferencedClass();
			sortedReferences = sortedByClassType.get(referenceClass);
			if (sortedReferences == null) {
				sortedReferences = new WTHashSet(10,references.getKeyMask());
				sortedByClassType.put(referenceClass, sortedReferences);
			}
			sortedReferences.add(reference);
		}


		return sortedByClassType;
	}

	@SuppressWarnings("unchecked")
	static Map<WTReference, WTReference> getMap(int expectedSize,int referenceType,int impliedType)
	{
		return Utilities.createAppropriateMap(expectedSize,referenceType, impliedType);
	}

	/**
	 * Converts a generic {@link java.util.Collection Collection} to a more specific
	 * {@link WTCollection WTCollection}.
	 *
	 * @param c The {@link java.util.Collection Collection} to convert
	 * @return A {@link WTCollection WTCollection} representing the contents of the passed in
	 *         {@link java.util.Collection Collection}
	 */
	@SuppressWarnings("unchecked")
	static WTCollection convertToWTCollection(Collection c) {
		// short-circuit
		if (c instanceof WTCollection) return (WTCollection) c;

		// else, from scratch
		WTCollection col = null;
		Iterator iter = null;
		Object first = null;

		// An empty collection gives an object-reference set, mask 1. The mask is chosen from the
		// first element only, so mixed inputs take the type of the first.
		if (c.size() == 0) return new WTHashSet(0, CollectionsHelper.OBJECT_IDENTIFIER);

		iter = c.iterator();
		first = iter.next();

		if (first instanceof VersionReference) {
			col = new WTHashSet(c.size(), CollectionsHelper.VERSION_FOREIGN_KEY);
		} else {
			col = new WTHashSet(c.size(), CollectionsHelper.OBJECT_IDENTIFIER);
		}
		col.add(first);
		while (iter.hasNext()) {
			col.add(iter.next());
		}
		return col;
	}

	/**
	 * Static method returning the persistableIterator for a collection.
	 *
	 */
	static Iterator<Persistable> getPersistableIterator(WTCollection collection)
	throws WTException
	{
		return collection.persistableIterator();
	}

	/**
	 * Static method returning the referenceIterator for a collection.
	 *
	 */
	static Iterator<WTReference> getRefIterator(WTCollection collection)
	throws WTException
	{
		return collection.referenceIterator();
	}

	/**
	 * Static method returning a WTValuedMap of Foldered based (keyset, cache) to
	 * its respective Folder (valueSet).
	 *
	 * @param col - The collection contains Folder based objects
	 * @param bWithoutAccess - bWithoutAccess boolean if true, will try to bypass access, don't return object violations
	 * @param bInflate - True will inflate the values set
	 *
	 * @return WTVAlueMap of folderedobjects to folders
	 */
	static WTValuedMap getFolderedToFolderMap(WTCollection col, boolean bWithoutAccess,
			boolean bInflate)
	throws WTException
	{
		WTValuedMap foldToFoldMap;

		if (!bWithoutAccess) {

			foldToFoldMap = FolderHelper.service.getCabinetBasedToFolderMap(col);

		} else {
			boolean accessMode = SessionServerHelper.manager.setAccessEnforced(false);
			try {
				foldToFoldMap = FolderHelper.service.getCabinetBasedToFolderMap(col);
			} finally {
				SessionServerHelper.manager.setAccessEnforced(accessMode);
			}
		}
		if (bInflate) {
			// Inflating fetches the folder objects, so callers get whole values rather than bare
			// references.
			foldToFoldMap.wtValues().inflate();
		}

		return foldToFoldMap;
	}

	/**
	 * Method for updating the shares ownership of a collection
	 * of shares when you have user references who locked the objects.
	 *
	 * @param sharesCollection The shares collection which has sharedObjStates populated as WTPrincipalReferences
	 * @param foldToFoldMap The folder map of the shares (not used here)
	 * @param objsWeWorkedWith The objects that we have been sharing to the team (with) usually the PDMCOPies
	 * @param userRefMap A map with the locker principal reference as value keyed by the origObj branchId
	 */
	static void updateSharesOwnership(WTCollection sharesCollection,
			WTValuedMap foldToFoldMap,
			WTCollection objsWeWorkedWith,
			Map<Long, WTPrincipalReference> userRefMap)
	throws WTException
	{
		logger.trace("SandboxUtilities.updateSharesOwnership()");
		WTPrincipalReference curShareOwnerRef;
		WTPrincipalReference locker = null;

		if (userRefMap == null || userRefMap.size() == 0) {
			logger.debug("entrySet.size() = 0, so NO new orig objects to work with.");
			// set is null and/or emply, nothing to do
			return;
		}

		WTArrayList shares2Update = new WTArrayList();

		// only the first share of the collection is examined
		Iterator shareIter = getPersistableIterator(sharesCollection);
		// Only the first share is examined. The others are left unchanged even when their lockers
		// differ.
		if (shareIter.hasNext()) {

			SharedContainerMap shareCopy = (SharedContainerMap) shareIter.next();

			curShareOwnerRef = shareCopy.getCreatorRef();

			logger.debug("curShareOwnerRef = " + curShareOwnerRef);
			logger.debug("curShareOwnerRef.getDisplayName: "
					+ curShareOwnerRef.getDisplayName());

			VersionReference verRef = shareCopy.getSharedVersionRef();
			locker = getUserForLock(userRefMap, verRef, objsWeWorkedWith);
			// The owner changes only when a locker with a resolvable principal differs from the
			// current creator.
			if (locker == null || locker.getPrincipal() == null || curShareOwnerRef.equals(locker)) {
				logger.debug("user is null or it = curShareOwnerRef");
			} else {
				logger.debug(curShareOwnerRef.getDisplayName() + " != "
						+ locker.getDisplayName());
				shareCopy.setCreatorRef(locker);
				shares2Update.add(shareCopy);
				logger.debug("Update this share");
			}
		}
		if (!shares2Update.isEmpty()) {
			logger.debug("shares2Update = " + shares2Update);
			PersistenceHelper.manager.save(shares2Update);
		}
	}

	/**
	 * Method for updating the shares ownership of a collection of shares when you have user references who locked the objects.
	 *
	 * @param sharesCollection The shares collection which has sharedObjStates populated as WTPrincipalReferences
	 * @param targetToOrigObjMap A map with the PDMCopy (usually)as key and or the ref to orig obj in the sandbox as value
	 * @param foldToFoldMap The folder map of the shares; nothing is done when it is empty
	 * @param objsWeWorkedWith The objects that we have been sharing to the team (with) usually the PDMCOPies
	 */
	static void updateSharesOwnership(WTValuedMap sharesCollection,
			WTKeyedMap targetToOrigObjMap, WTValuedMap foldToFoldMap,
			WTCollection objsWeWorkedWith)
	throws WTException
	{
		Map<Long, WTPrincipalReference> userRefMap = null;

		logger.trace("SandboxUtilities.updateSharesOwnership()");

		// An empty folder map stops this before any lookup. Null is not allowed here.
		if (foldToFoldMap.size() <= 0) return;


		if (targetToOrigObjMap != null
				&& !targetToOrigObjMap.isEmpty()) {
			userRefMap = getLockers(targetToOrigObjMap);
		} else {
			// otherwise take the lockers of the objects worked with
			userRefMap = getLockers(objsWeWorkedWith);
		}

		updateSharesOwnership(sharesCollection.wtValues(), foldToFoldMap, objsWeWorkedWith, userRefMap);
	}

	/**
	 * Returns a map of ooriginal object branchIds keyed to their locker principal references.
	 *
	 * @param objsWeWorkedWith the objects whose lockers are looked up
	 * @return a map of branch ids to locker references
	 */
	static Map<Long, WTPrincipalReference> getLockers(WTCollection objsWeWorkedWith)
	throws WTException, LockException
	{
		logger.trace("SandboxUtilities.getLockers()");
		Map<Long, WTPrincipalReference> userMap = new HashMap<Long, WTPrincipalReference>(objsWeWorkedWith.size());

		for (Iterator iter = getPersistableIterator(objsWeWorkedWith); iter.hasNext();) {
			Interoperable pdmCopy = (Interoperable) iter.next();

			Long branchId = pdmCopy.getBranchIdentifier();

			WTPrincipalReference pdmcoUserRef = LockHelper.getLockerReference(pdmCopy);

			// Think was checked out to begin with, set user/locker to it
			if (pdmcoUserRef != null) {
				logger.debug("it is Lockable: " + pdmCopy
						+ " pdmcoUserRef= " + pdmcoUserRef);
				logger.debug("pdmcoUserRef.getDisplayName: "
						+ pdmcoUserRef.getDisplayName());
				userMap.put(branchId, pdmcoUserRef);
			}
		}

		return userMap;
	}

	/**
	 * Returns a map of ooriginal object branchIds keyed to their locker principal references.
	 *
	 * @param targetToOrigObjMap a map of objects to their locker references or identifiers
	 * @return a map of branch ids to locker references
	 */
	static Map<Long, WTPrincipalReference> getLockers(WTKeyedMap targetToOrigObjMap)
	throws WTException, LockException
	{
		logger.trace("SandboxUtilities.getLockers()");
		Map<Long, WTPrincipalReference> userMap = new HashMap<Long, WTPrincipalReference>(targetToOrigObjMap.size());

		for (Iterator iter = getPersistableIterator(targetToOrigObjMap.wtKeySet()); iter.hasNext();) {
			Interoperable pdmCopy = (Interoperable) iter.next();

			Long branchId = pdmCopy.getBranchIdentifier();
			Object value = targetToOrigObjMap.get(pdmCopy);

			WTPrincipalReference pdmcoUserRef = null;
			// The value is either a principal reference or an ObjectIdentifier of one. Anything
			// else fails the cast.
			if (value instanceof WTPrincipalReference)
				pdmcoUserRef = (WTPrincipalReference) value;
			else
				pdmcoUserRef = WTPrincipalReference.newWTPrincipalReference((ObjectIdentifier) value);

			// Think was checked out to begin with, set user/locker to it
			if (pdmcoUserRef != null) {
				logger.debug("it is Lockable: " + pdmCopy
						+ " pdmcoUserRef= " + pdmcoUserRef);
				logger.debug("pdmcoUserRef.getDisplayName: "
						+ pdmcoUserRef.getDisplayName());
				userMap.put(branchId, pdmcoUserRef);
			}
		}

		return userMap;
	}

	/**
	 * Returns the locker of the object referenced by the given version reference.
	 *
	 * @param userRefMap lockers keyed by branch id
	 * @param verRef the version reference of the shared object
	 * @param objsWeWorkedWith the objects searched when the reference has no key
	 * @return the locker, or null if none is found
	 * @throws WTException
	 */
	static WTPrincipalReference getUserForLock(Map<Long, WTPrincipalReference> userRefMap,
			VersionReference verRef, WTCollection objsWeWorkedWith)
	throws WTException
	{
		VersionForeignKey verFK = (VersionForeignKey) verRef.getKey();

		logger.debug("verRef = " + verRef);
		WTPrincipalReference lockUser = null;
		// Without a key, every worked-with object is scanned, and the last one referenced by
		// verRef wins.
		if (verFK != null) {
			lockUser = userRefMap.get(verFK.getBranchId());
		} else {
			Interoperable pdmCopy = null;
			for (Iterator iter2 = getPersistableIterator(objsWeWorkedWith);iter2.hasNext();) {
				pdmCopy = (Interoperable) iter2.next();
				if (verRef.references(pdmCopy)) {
					logger.debug(verRef + " references pdmCopy " + pdmCopy);
					lockUser = userRefMap.get(pdmCopy.getBranchIdentifier());
				}
			}
		}

		return lockUser;
	}

	/**
	 * Add the HiddenObjectFilter (the iopState NOT IN (IOP_TERMINAL, IOP_ABANDONED) ) to the querySpec based on
	 * the user's IgnoreHiddenObjects property.
	 *
	 * @param querySpec - the querySpec which the filter will be added to.
	 * @param index - the index of the targetTable which contains the interoperable
	 * @param opState - the LogicalOperator that will be used to append the filter
	 */
	static void addHiddenObjectFilter(final QuerySpec querySpec, final Class<?> clazz,
			final int index, final LogicalOperator opState)
	throws QueryException
	{
		addHiddenObjectCriteria(querySpec, clazz, index, opState, false);
	}

	/**
	 * Add the HiddenObjectCriteria (the iopState =/<> (IOP_TERMINAL, IOP_ABANDONED) ) to the querySpec based on
	 * the user's IgnoreHiddenObjects property.
	 *
	 * @param querySpec - the querySpec which the filter will be added to.
	 * @param index - the index of the targetTable which contains the interoperable
	 * @param opState - the LogicalOperator that will be used to append the filter
	 * @param matchHidden - if TRUE, query for only hidden states, if FALSE, query for all non-hidden
	 */
	static void addHiddenObjectCriteria(final QuerySpec querySpec, final Class<?> clazz,
			final int index, final LogicalOperator opState, boolean matchHidden)
	throws QueryException
	{
		// Non-Interoperable classes are left untouched, and no operator is appended. Setting
		// querySet to its own current value changes nothing, but a veto is still turned into a
		// QueryException.
		if (!Interoperable.class.isAssignableFrom(clazz)) {
			if (logger.isDebugEnabled()) {
				logger.debug("SandboxHelper.addHiddenObjectFilter => the class is "
						+ "not an Interoperable class" + clazz.getName());
			}
			return;
		} else {
			boolean querySet = querySpec.isQuerySet();
			try {
				querySpec.setQuerySet(querySet);
				logger.debug("SandboxUtilities.addHiddenObjectCriteria() => setting the querySpec.querySet to " + querySet);
			} catch(WTPropertyVetoException wtpve) {
				throw new QueryException(wtpve);
			}
		}

		// A null operator defaults to AND. Any other operator appends no connector at all, so the
		// condition lands right after the existing where clause.
		if (opState == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("SandboxHelper.addHiddenObjectFilter => null "
						+ "operator is passed in, appending AND");
			}
			querySpec.appendAnd();
		}
		else if (opState.equals(LogicalOperator.AND)) {
			querySpec.appendAnd();
		}
		else if (opState.equals(LogicalOperator.OR)) {
			querySpec.appendOr();
		}

		final String operator = (matchHidden) ? "=" : "<>";

		// With hidden objects ignored, only IOP_TERMINAL is tested, so IOP_ABANDONED is not
		// filtered. Otherwise each hidden state is tested inside parentheses: OR is used when
		// matching hidden states, and AND is used when excluding them. For example, the exclude
		// form is (state <> TERMINAL AND state <> ABANDONED).
		if (isIgnoreHiddenObjects()) {
			querySpec.appendWhere(new SearchCondition(Interoperable.class,
					"interopInfo.iopState", operator, IOPState.IOP_TERMINAL), new int[] { index });
		}
		else {
			querySpec.appendOpenParen();
			for (int i = 0; i < HIDDEN_OBJECT_STATES.length; i++) {
				IOPState curState = HIDDEN_OBJECT_STATES[i];
				querySpec.appendWhere(new SearchCondition(Interoperable.class,
						"interopInfo.iopState", operator, curState), new int[] { index });
				if (i < HIDDEN_OBJECT_STATES.length - 1) {
					if (matchHidden) {
						querySpec.appendOr();
					} else {
						querySpec.appendAnd();
					}
				}
			}
			querySpec.appendCloseParen();
		}
	}

	static void setIgnoreHiddenObjects(boolean value) {
		IGNORE_HIDDEN_OBJECTS.set(value);
	}

	/**
	 * Returns whether hidden objects are ignored in the current method context.
	 *
	 */
	static boolean isIgnoreHiddenObjects() {
		return IGNORE_HIDDEN_OBJECTS.get().booleanValue();
	}

	/**
	 * Sorts objects by IOPStates:
	 *
	 * iopStateByRef holds the WTReference to IOPState relationship.
	 *
	 * objsByStateMap holds objects by their IOPStates returning objects if the state holds true.
	 *
	 * iopStateByRef and objsByStateMap can be null note: an empty map is not null.
	 *
	 * @param objectsCol - A WTCollection of Interoperable objects
	 * @param iopStateByRef - A map of iopstate references keyed by WTReference
	 * @param objsByStateMap - A map of WTSets keyed by IOPStates (containing objs)
	 */
	static void sortObjectsByIOPStates(WTCollection objectsCol,
			Map<WTReference, IOPState> iopStateByRef,
			Map<IOPState, WTSet> objsByStateMap)
	throws WTException
	{
		int keyMask = objectsCol.getKeyMask();

		if (objsByStateMap != null) {
			objsByStateMap.put(IOPState.IOP_ABANDONED, new WTHashSet(objectsCol.size(),keyMask));
			objsByStateMap.put(IOPState.IOP_DEPRECATED, new WTHashSet(objectsCol.size(),keyMask));
			objsByStateMap.put(IOPState.IOP_TERMINAL, new WTHashSet(objectsCol.size(),keyMask));
			objsByStateMap.put(IOPState.IOP_O_O, new WTHashSet(objectsCol.size(),keyMask));
			objsByStateMap.put(IOPState.IOP_N_A, new WTHashSet(objectsCol.size(),keyMask));
		}

		// objsByStateMap is pre-seeded with an empty set for all five states before the input is
		// checked. A null objectsCol has already failed at getKeyMask, so the null test here never
		// saves it. Objects that are not persisted, or not Interoperable, are skipped.
		if((objectsCol == null || CollectionsHelper.getPersistedSubSet(objectsCol, false).size() == 0) ||
				objectsCol.subCollection(Interoperable.class, true).size() == 0){
			return;
		}

		for (Iterator iter = getPersistableIterator(objectsCol.subCollection(Interoperable.class, true)); iter.hasNext();) {
			Interoperable iObj = (Interoperable) iter.next();
			IOPState state = iObj.getInteropInfo().getIopState();

			if (objsByStateMap != null) {
				// A state outside the five seeded ones would make temp null here.
				WTSet temp = objsByStateMap.get(state);
				temp.add(iObj);
			}
			if (iopStateByRef != null) {
				if (keyMask == CollectionsHelper.OBJECT_IDENTIFIER) {
					iopStateByRef.put(ObjectReference.newObjectReference(iObj), state);
				} else {
					iopStateByRef.put(VersionReference.newVersionReference(iObj), state);
				}
			}
		}
	}


	/**
	 * Splits the collection into sets of at most CHUNK_SIZE references. For example, 2500
	 * references with size 1024 give chunks of 1024, 1024 and 452. When the count is an exact
	 * multiple of CHUNK_SIZE, an extra empty chunk is left in the result. The debug log reads
	 * collection.size() before the null check, so a null collection fails here when debug is on.
	 */
	public static Set<WTSet> chunkObjs(WTCollection collection)
	throws WTException
	{
		if (logger.isDebugEnabled()) {
			logger.debug("Number of objects to be chunked: "
					+ collection.size()
					+ " into chunks of size "
					+ CHUNK_SIZE);
		}
		Set<WTSet> chunks = new HashSet<WTSet>();
		if (collection == null || collection.isEmpty()) {
			return chunks;
		}
		WTSet chunk = new WTHashSet(CHUNK_SIZE, collection.getKeyMask());
		// A copy is iterated so the caller's collection is never walked while chunks are being
		// filled.
		WTCollection warehouse = new WTHashSet(collection);

		int i = 0;
		chunks.add(chunk);
		WTReference ref;
		Iterator iter = warehouse.referenceIterator();

		while (iter.hasNext()) {
			ref = (WTReference) iter.next();
			chunk.add(ref);
			++i;
			if (i >= CHUNK_SIZE) {
				i = 0;
				chunk = new WTHashSet(CHUNK_SIZE, collection.getKeyMask());
				chunks.add(chunk);
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Created [" + chunks.size() + "] chunks.");
		}
		return chunks;
	}

	static QueryKey createQueryKey(int keyMask, String className, long id)
	{
		Class<?> clazz = null;

		try {
			clazz = Class.forName(className);
		} catch (Exception e) {
			throw new WTRuntimeException(e);
		}

		QueryKey queryKey = null;

		// Mask 1 gives an object identifier and mask 2 a version key. Any other mask throws
		// ClassCastException, as do class-loading failures, which are wrapped unchecked.
		switch (keyMask) {
		case CollectionsHelper.OBJECT_IDENTIFIER:
			try {
				queryKey = ObjectIdentifier.newObjectIdentifier(clazz, id);
			} catch (WTException e) {
				throw new WTRuntimeException(e);
			}
			break;
		case CollectionsHelper.VERSION_FOREIGN_KEY:
			try {
				queryKey = VersionForeignKey.newVersionForeignKey(clazz, id);
			} catch (WTException e) {
				throw new WTRuntimeException(e);
			}
			break;
		default:// unsupported
			throw new ClassCastException("Objects of type: " + clazz.getName()
					+ " are not supported with mask: " + keyMask);
		}

		return queryKey;
	}

	/**
	 * Clears the lock fields and marks objects CHECKED_IN, with one batch update per concrete
	 * class. The batches bypass the in-memory objects, so callers holding copies see the old lock
	 * state until they refresh. The locker id is set to 0, not null, while date, class name and
	 * note are set to null.
	 */
	@SuppressWarnings("unchecked")
	static void unPDMCheckoutInBatch(WTCollection objsToUpdate) throws WTException {
		logger.trace("Entering unPDMCheckoutnBatch...");

		try {
			if (objsToUpdate != null && !objsToUpdate.isEmpty()) {

				KeywordExpression ke = KeywordExpression.Keyword.NULL.newKeywordExpression(String.class);

				for (Iterator classIter = objsToUpdate.classIterator(); classIter.hasNext();) {

					Class clazz = (Class) classIter.next();
					WTCollection objsOfType = objsToUpdate.subCollection(clazz);

					logger.debug("Updating [" + objsOfType.size() + "] objects of type -- " + clazz);

					UpdateBatchSpec ubs = new UpdateBatchSpec();
					ubs.setTarget(new ClassTableExpression(clazz));

					SearchCondition sc = new SearchCondition(
							new ClassAttribute(clazz, "thePersistInfo.theObjectIdentifier.id"),
							"IN",
							new ArrayExpression(objsOfType.toIdArray()));

					ubs.setWhere(sc);

					UpdateColumnExpression uceState = new UpdateColumnExpression(
							new ClassAttribute(clazz, "interopInfo.state"),
							new ConstantExpression(InteropState.CHECKED_IN));

					UpdateColumnExpression uceUserId = new UpdateColumnExpression(
							new ClassAttribute(clazz, "lock.locker.key.id"), new ConstantExpression(
											new Long(0)));

					UpdateColumnExpression uceDate = new UpdateColumnExpression(
							new ClassAttribute(clazz, "lock.date"), ke);

					UpdateColumnExpression uceLocker = new UpdateColumnExpression(
							new ClassAttribute(clazz, "lock.locker.key.classname"), ke);

					UpdateColumnExpression uceLockObjComment = new UpdateColumnExpression(
							new ClassAttribute(clazz, "lock.note"), ke);

					ubs.setUpdateColumns(new UpdateColumnExpression[] { uceState,
							uceUserId, uceDate, uceLocker, uceLockObjComment });

					PersistenceServerHelper.manager.execute(ubs);

					logger.debug("finished updating one type of objects.");
				}
			}
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}

	/**
	 * Converts a collection of version references into object references
	 * to the latest iterations, without inflating the objects.
	 *
	 * @param objsToUpdate collection of version references
	 * @return a list of object references if the passed in collection is a
	 * list, otherwise a set of object references
	 */
	@SuppressWarnings("unchecked")
	static WTCollection convertToObjectRefWithoutInflate(WTCollection objsToUpdate)
	throws WTException
	{
		WTCollection col = null;

		// Reads the latest iteration of each branch, matched by branch id. The result keeps the
		// input's list-or-set form but always uses object references, mask 1. Its order follows
		// the query, not the input.
		if (objsToUpdate != null && !objsToUpdate.isEmpty()) {
			QuerySpec q = new QuerySpec();
			ClassViewExpression cve = new ClassViewExpression(Interoperable.class);

			try {
				CompositeWhereExpression cwe = new CompositeWhereExpression();
				cwe.append(new SearchCondition(QueryUtil.getBranchIdAttr(),
						"IN",
						new ArrayExpression(objsToUpdate.toIdArray())));

				cwe.setOperator(LogicalOperator.AND);
				cwe.append(new SearchCondition(QueryUtil.getLatestIterAttr(), "TRUE"));
				cve.setWhere(cwe);
			} catch (WTPropertyVetoException e) {
				throw new WTException(e);
			}

			q.appendFrom(cve);
			q.appendSelect(QueryUtil.getOidClassAttr(), false);
			q.appendSelect(QueryUtil.getOidAttr(), false);

			if (objsToUpdate instanceof WTList) {
				col = new WTArrayList(objsToUpdate.size(), CollectionsHelper.OBJECT_IDENTIFIER);
				PersistenceServerHelper.manager.query(q, (WTArrayList) col);
			} else {
				col = new WTHashSet(objsToUpdate.size(), CollectionsHelper.OBJECT_IDENTIFIER);
				PersistenceServerHelper.manager.query(q, (WTHashSet) col);
			}
		} else {
			return new WTHashSet(0, CollectionsHelper.OBJECT_IDENTIFIER);
		}

		return col;
	}

	/**
	 * Converts a collection of object references into version references,
	 * without inflating the objects.
	 *
	 * @param objsToUpdate collection of object references
	 * @return a list of version references if the passed in collection is a
	 * list, otherwise a set of version references
	 */
	@SuppressWarnings("unchecked")
	static WTCollection convertToVerionRefWithoutInflate(WTCollection objsToUpdate)
	throws WTException
	{
		WTCollection col = null;

		// Matched by object id. Branches shared by several inputs collapse in a set. The result
		// always uses version references, mask 2.
		if (objsToUpdate != null && !objsToUpdate.isEmpty()) {
			QuerySpec q = new QuerySpec();
			ClassViewExpression cve = new ClassViewExpression(Interoperable.class);

			try {
				cve.setWhere(new SearchCondition(QueryUtil.getOidAttr(), "IN",
						new ArrayExpression(objsToUpdate.toIdArray())));
			} catch (WTPropertyVetoException e) {
				throw new WTException(e);
			}

			q.appendFrom(cve);
			q.appendSelect(QueryUtil.getOidClassAttr(), false);
			q.appendSelect(QueryUtil.getBranchIdAttr(), false);;

			if (objsToUpdate instanceof WTList) {
				col = new WTArrayList(objsToUpdate.size(), CollectionsHelper.VERSION_FOREIGN_KEY);
				PersistenceServerHelper.manager.query(q, (WTArrayList) col);
			} else {
				col = new WTHashSet(objsToUpdate.size(), CollectionsHelper.VERSION_FOREIGN_KEY);
				PersistenceServerHelper.manager.query(q, (WTHashSet) col);
			}
		} else {
			return new WTHashSet(0, CollectionsHelper.VERSION_FOREIGN_KEY);
		}
		return col;
	}


	/**
	 * From the objs passed in get AclEntries for the specified User.
	 *
	 * @param objs - objs to get AclEntries for
	 * @param ownerRole - AdHocAccessKey
	 * @param container - id of the owning container; used only when greater than 0
	 *
	 * @return a map of object references to their acl entries
	 * @throws WTException
	 */
	public static Map<WTReference, ArrayList<WTAclEntry>> getAclEntries(WTSet objs,
			AdHocAccessKey ownerRole, long container)
	throws WTException
	{
		logger.trace("Entering getAclEntries...");
		if (objs == null || objs.isEmpty()) {
			return new HashMap<WTReference, ArrayList<WTAclEntry>>();
		}

		// Only object references are supported. A container id of 0 or less selects the overload
		// without a container. Only result elements that are AbstractMap.SimpleEntry are kept;
		// anything else is dropped silently.
		if (objs.isEnabled(CollectionsHelper.VERSION_FOREIGN_KEY)) {
			throw new WTException("Internal error, Version references not supported.");
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Objects: " + objs.toString() + " Owner Key: "
					+ ownerRole.toString() + " Owner ID: "
					+ String.valueOf(container));
		}

		final Map<WTReference, ArrayList<WTAclEntry>> entries = new HashMap<WTReference, ArrayList<WTAclEntry>>();
		ResultProcessor proc = new ResultProcessor() {
			@SuppressWarnings("unchecked")
			public int size() {return entries.size();}
			public void addElement(Object results) throws WTException {
				if (results instanceof AbstractMap.SimpleEntry) {
					AbstractMap.SimpleEntry entry = (AbstractMap.SimpleEntry) results;
					entries.put((WTReference) entry.getKey(),
							(ArrayList<WTAclEntry>) entry.getValue());
				}
			}
		};
		if (container > 0) {
			AccessControlServerHelper.manager
			.getAclEntries(objs, ownerRole, container, false, proc);
		} else {
			AccessControlServerHelper.manager.getAclEntries(objs, ownerRole, false, proc);
		}

		logger.trace("Existing getAclEntries.");
		return entries;
	}


	/**
	 * Set up the access control (ACLs) for objects in the collection getting the keys
	 * from the sources and propogating to the targets.
	 *
	 * @param targetToOrigMap - A map of the target to orig objs that we are sharing
	 * @param targetOwner - The ad hoc access key of the permissions to copy
	 * @param targetContainer - The id of the target container
	 * @throws WTException
	 */
	public static void copyAclEntry(WTValuedMap targetToOrigMap, AdHocAccessKey targetOwner, long targetContainer)
	throws WTException
	{
		logger.trace("enter propogateAclEntryList");

		if(targetToOrigMap.isEmpty())
			return;

		// Both sides are refreshed before ACLs are read, so getObject() and the permission edits
		// below work on current database state, not on stale copies held by the caller.
		RefreshSpec spec =  new RefreshSpec();
		CollectionsHelper.manager.refresh((WTCollection)targetToOrigMap.keySet(), spec);
		CollectionsHelper.manager.refresh(targetToOrigMap.values(), spec);

		final Map<WTReference, ArrayList<WTAclEntry>>objWTAclEntryMap = getObjToWTEntryMap(targetToOrigMap, targetOwner, targetContainer);

		if (objWTAclEntryMap.size() == 0) {
			if(logger.isDebugEnabled()){
				logger.debug("empty set returned from getObjToWTEntryMap :  " + targetOwner + " " + targetToOrigMap);
			}
			return;
		}

		// Only object-reference maps are handled. A version-reference key or value mask fails
		// here, after the ACL query has already run.
		if (targetToOrigMap.isEnabled(CollectionsHelper.VERSION_FOREIGN_KEY)) {
			throw new WTException("Internal error, Version references not supported.");
		} else if ((targetToOrigMap.getValueMask() & CollectionsHelper.VERSION_FOREIGN_KEY) != 0) {
			throw new WTException("Internal error, Version references not supported.");
		}

		WTCollection objsToUpdate = new WTHashSet(1);
		ArrayList<WTAclEntry> targetObjsAclEntryList = null;
		ArrayList<WTAclEntry> sourceObjsAclEntryList = null;

		final boolean doit = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			for (Iterator iter = targetToOrigMap.entrySet().iterator(); iter.hasNext();) {
				WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) iter.next();
				WTReference targetObjRef = entry.getKeyAsReference();
				WTReference sourceObjRef = entry.getValueAsReference();

				// The local names are swapped relative to their meaning. The list read for the map
				// key is what updateAclPermission treats as the desired permissions, and the list
				// read for the map value is the current one it edits.
				sourceObjsAclEntryList = objWTAclEntryMap.get(targetObjRef);
				targetObjsAclEntryList = objWTAclEntryMap.get(sourceObjRef);

				if(sourceObjRef.getObject() instanceof AdHocControlled && targetObjRef.getObject() instanceof AdHocControlled) {
					if(logger.isDebugEnabled()){
						logger.debug("source : " +  targetObjRef + " sourceObjsAclEntryList : " + sourceObjsAclEntryList + " targetObj : " + targetObjsAclEntryList);
					}
					if(sourceObjsAclEntryList != null && !sourceObjsAclEntryList.isEmpty()) {
						//update acls of target:
						if(logger.isDebugEnabled()){
							logger.debug("calling updateAclPermission : " + sourceObjRef + " source - desired " + sourceObjsAclEntryList + " target-current Acl " + targetObjsAclEntryList);
						}
						// updateAclPermission edits its second argument, so permissions are
						// written onto the value side of the map, using the key side's entries as
						// the desired state.
						if(updateAclPermission(targetObjRef, sourceObjRef, sourceObjsAclEntryList, targetObjsAclEntryList, targetOwner, targetContainer)){
							objsToUpdate.add(sourceObjRef);
						}
					}
					else{
						if(logger.isTraceEnabled()){
							logger.trace("calling removeAllPermissions : " + sourceObjRef + " " + sourceObjsAclEntryList + " " + targetContainer);
						}
						// remove all permissions on target object
						if(targetObjsAclEntryList != null){
							removeAllPermissions(sourceObjRef, targetObjsAclEntryList, targetOwner, targetContainer);
						}
						objsToUpdate.add(sourceObjRef);
					}

					// The value-side object is queued for update whether or not any permission
					// changed. This makes the add inside the branches above redundant, but
					// harmless, since the set ignores duplicates.
					if(sourceObjRef != null){
						objsToUpdate.add(sourceObjRef);
					}
				}else{
					logger.error("target object (" + sourceObjRef + ") or source object (" + targetObjRef +
					") is NOT an AdHocControlled object. Permission changes cannot be made to objects ");
				}

			}

			if (!objsToUpdate.isEmpty()) {
				if (logger.isTraceEnabled()) {
					logger.trace("objsToUpdate " + objsToUpdate.size() +" " + objsToUpdate);
				}
				// Called once for all touched objects, while access enforcement is still off, so
				// the saves are not vetoed by the caller's own rights.
				PersistenceServerHelper.manager.update(objsToUpdate, false);
			}
		} finally {
			SessionServerHelper.manager.setAccessEnforced(doit);
		}
		logger.trace("exit propogateAclEntryList");
	}
	/**
	 * Builds one map holding ACL entries for both sides of the pair, keyed by reference. With
	 * WNC_ACCESS_CONTROL a single query covers keys and values together. Otherwise the keys are
	 * read under WNC_ACCESS_CONTROL with no container, the values under the given owner key and
	 * container, and the two results are merged. On a reference present in both, the key-side
	 * entry from the first query wins because putAll runs last.
	 */
	private static Map<WTReference, ArrayList<WTAclEntry>> getObjToWTEntryMap(WTKeyedMap target2OrigMap, AdHocAccessKey targetOwner, long targetContainer)
	throws WTException {
		final Map<WTReference, ArrayList<WTAclEntry>>objWTAclEntryMap;
		WTSet sourceObjs = null;
		WTSet targetObjs = new WTHashSet(target2OrigMap.size() * 2);
		targetObjs.addAll(target2OrigMap.wtKeySet());
		// This is an identity compare on the key constant.
		if(targetOwner == AdHocAccessKey.WNC_ACCESS_CONTROL){
			targetObjs.addAll(target2OrigMap.values());
			sourceObjs = targetObjs;
			objWTAclEntryMap = getAclEntries(sourceObjs, targetOwner, 0);
		}
		else{
			Map<WTReference, ArrayList<WTAclEntry>> inMap1 = getAclEntries(targetObjs, AdHocAccessKey.WNC_ACCESS_CONTROL, 0);
			targetObjs.clear();
			targetObjs.addAll(target2OrigMap.values());
			objWTAclEntryMap = getAclEntries(targetObjs, targetOwner, targetContainer);
			objWTAclEntryMap.putAll(inMap1);
		}

		return objWTAclEntryMap;
	}
	/**
	 * Returns true only if at least one permission was added, changed or removed on targetObjRef.
	 * Works in two passes. The first goes over the entries the target already has: an entry whose
	 * principal has no desired set is removed, and one whose set differs is replaced. The second
	 * goes over the source principals and adds any the target lacks. Any other owner key changes
	 * nothing and returns false.
	 */
	private static boolean updateAclPermission(WTReference sourceObjRef, WTReference targetObjRef, ArrayList<WTAclEntry> sourceObjsAclEntryList, ArrayList<WTAclEntry> targetObjsAclEntryList, AdHocAccessKey key, long container)
	throws WTException{
		// This is null when the source list is null or empty. The callers only reach here with a
		// non-empty list, so the get() calls on the map below do not fail.
		final Map<WTPrincipalReference, AccessPermissionSet> sourcePrincipalMap = getPrincipalToAclMap(sourceObjsAclEntryList);

		if(logger.isDebugEnabled()){
			logger.debug("source Obj ref " + sourceObjRef + " target obj ref " + targetObjRef);
		}

		logger.trace("enter updateAclPermission ");
		boolean changed = false;
		Persistable obj = targetObjRef.getObject();
		AccessPermissionSet desiredSet;
		if(obj instanceof AdHocControlled) {
			AdHocControlled ioObj = (AdHocControlled) obj;
			WTPrincipalReference sourcePRef = null;
			WTPrincipalReference targetPRef = null;

			// A missing target list is treated as empty, so every source principal is added by the
			// second pass.
			if(targetObjsAclEntryList == null){
				targetObjsAclEntryList = new ArrayList<WTAclEntry>(0);
			}
			if(key == AdHocAccessKey.WNC_ACCESS_CONTROL || key == AdHocAccessKey.WNC_SHARING){

				// scan through principals of current access control list and update
				// permissions on target object
				int size = targetObjsAclEntryList.size();
				for (int i = 0; i < size; i++) {

					WTAclEntry currentAclEntry = targetObjsAclEntryList.get(i);
					AccessPermissionSet currentObjPermSet = currentAclEntry.getPermissionSet();
					WTPrincipalReference currentPrincipalRef = currentAclEntry.getPrincipalReference();
					if (logger.isTraceEnabled())
					{
						// These lines print at debug level but are guarded by the trace-level
						// check, so they appear only when trace is on.
						logger.debug("currentPrincipalRef                             : " + (currentPrincipalRef == null ? "null" : currentPrincipalRef.getDisplayName()));
						logger.debug("currentObjPermSet                               : " + (currentObjPermSet == null ? "null" : currentObjPermSet.getDisplay()));
						logger.debug("currentAclEntry                                 : " + (currentAclEntry == null ? "null" : currentAclEntry.getDisplay(Locale.US)));
					}

					desiredSet = getPermissionsSetToRestore(currentPrincipalRef, key, sourcePrincipalMap);

					if(desiredSet == null){
						if(logger.isDebugEnabled()){
							logger.debug("remove perm on " + targetObjRef + " principal " + currentPrincipalRef.getDisplayName() + " " + currentPrincipalRef + " project id " + container);
						}
						// Only WNC_SHARING permissions are scoped to the container.
						// WNC_ACCESS_CONTROL uses the overload without a container.
						if(key == AdHocAccessKey.WNC_SHARING){
							AccessControlServerHelper.manager.removePermissions(
									ioObj,
									currentPrincipalRef,
									new AccessPermissionSet(AccessPermission.ALL),
									key,
									container);
						}else{
							AccessControlServerHelper.manager.removePermissions(
									ioObj,
									currentPrincipalRef,
									new AccessPermissionSet(AccessPermission.ALL),
									key);
						}
						changed = true;
						continue;
					}

					if(logger.isDebugEnabled()){
						logger.debug("PermissionSet to propogate: " + (desiredSet == null ? "null" : desiredSet));
					}
					// check if already has permissionSet wanted
					if(currentObjPermSet.equals(desiredSet) == false){
						if(logger.isDebugEnabled()){
							logger.debug("change perm on " + targetObjRef + " principal " + currentPrincipalRef.getDisplayName() + " " + currentPrincipalRef + " project id " + container);
						}
						if(key == AdHocAccessKey.WNC_SHARING){
							AccessControlServerHelper.manager.changePermissions(
									ioObj,
									currentPrincipalRef,
									new AccessPermissionSet(AccessPermission.ALL),
									desiredSet,
									key,
									container
							);
						}else{
							AccessControlServerHelper.manager.changePermissions(
									ioObj,
									currentPrincipalRef,
									new AccessPermissionSet(AccessPermission.ALL),
									desiredSet,
									key
							);
						}
						changed = true;
					}
				}// end for (int i = 0; i < size; i++) {
				// Check the source object to see if any principal present
				// in the original permissions, but not in the after keep checked
				// in permissions.

				AccessPermissionSet sourceObjPermSet = null;

				for (Iterator iter = sourcePrincipalMap.entrySet().iterator(); iter.hasNext();) {
					Map.Entry sourceEntry = (Map.Entry) iter.next();
					sourcePRef = (WTPrincipalReference) sourceEntry.getKey();
					boolean tpFound = false;

					int size2 = targetObjsAclEntryList.size();
					// A linear scan for each source principal, stopping at the first match. Cost
					// is sources times target entries.
					for (int i = 0; (i < size2) && (!tpFound); i++) {
						WTAclEntry entry = targetObjsAclEntryList
						.get(i);
						targetPRef = entry
						.getPrincipalReference();
						if(logger.isDebugEnabled()){
							logger.debug("checking if principal was on original permissions " +
									(sourcePRef == null ? "null" : sourcePRef.getDisplayName()) +
											" is NOT principal in after keep checkout " +
											(targetPRef == null ? "null" : targetPRef.getDisplayName()));
						}
						if (sourcePRef.equals(targetPRef))
						{
							tpFound = true;
						}
					}

					if (!tpFound)
					{
						// We need to add this Acl to the Set
						sourceObjPermSet = (AccessPermissionSet) sourceEntry.getValue();
						// Under WNC_SHARING, added permissions are cut down to
						// READ_ONLY_SHARE_PERMISSIONS. An intersection that comes out empty adds
						// nothing and does not count as a change.
						if(key ==  AdHocAccessKey.WNC_SHARING){
							sourceObjPermSet = sourceObjPermSet.getIntersection(AccessPermissionSet.READ_ONLY_SHARE_PERMISSIONS);
						}
						if(logger.isDebugEnabled()){
							logger.debug("Add permission to obj " + targetObjRef + " principalRef " + sourcePRef.getDisplayName() + " " + sourcePRef + " containerId " + container );
							logger.debug("permissions  : " + sourceObjPermSet.getDisplay() + " " + sourceObjPermSet);
						}
						if(!sourceObjPermSet.isEmpty()){
							if(key == AdHocAccessKey.WNC_SHARING)
								AccessControlServerHelper.manager.addPermissions(ioObj, sourcePRef, sourceObjPermSet, key, container);
							else
								AccessControlServerHelper.manager.addPermissions(ioObj, sourcePRef, sourceObjPermSet, key);

							changed = true;
						}
					}
				} // for (Iterator iter = sourcePrincipalMap.entrySet().iterator(); iter.hasNext();)
			}//if(key == AdHocAccessKey.WNC_ACCESS_CONTROL || key == AdHocAccessKey.WNC_SHARING){
			else{
				logger.error("targetOwner (" + key + ") is unknown no permission changes made to target obj " + targetObjRef);
				return false;
			}
		} else {
			logger.error("target object (" + targetObjRef + ") is NOT an AdHocControlled object. " +
			"Permission changes cannot be made to obj ");
			return false;
		}

		if (!changed){
			logger.trace("exit updateAclPermission with no permissions changed");
			return false;
		}
		else{
			logger.trace("exit updateAclPermission with permissions changed");
			return true;
		}
	}


	/**
	 * Returns null when the principal has no source entry; the caller then removes that
	 * principal's permissions. Under WNC_SHARING the result is cut down to
	 * READ_ONLY_SHARE_PERMISSIONS, so a share never gains more than read-only rights through this
	 * path.
	 */
	private static AccessPermissionSet getPermissionsSetToRestore(WTPrincipalReference currentPrincipalRef,
			AdHocAccessKey key, Map<WTPrincipalReference, AccessPermissionSet> sourcePrincipalMap)
	{

		AccessPermissionSet desiredSet = sourcePrincipalMap.get(currentPrincipalRef);
		if(desiredSet == null){
			return null;
		}
		else{
			if(key ==  AdHocAccessKey.WNC_SHARING){
				desiredSet = desiredSet.getIntersection(AccessPermissionSet.READ_ONLY_SHARE_PERMISSIONS);
			}
			return desiredSet;
		}
	}
	/**
	 * Removes exactly the permission set each listed entry holds, not ALL. Entries are taken from
	 * the list passed in, not re-read from the object. The list must be non-null.
	 */
	private static void removeAllPermissions(WTReference sourceObjRef,
			ArrayList<WTAclEntry> sourceObjsAclEntryList, AdHocAccessKey key,
			long container) throws WTException {
		logger.trace("enter removeAllPermissions");
		Persistable obj = sourceObjRef.getObject();
		AdHocControlled ioObj;
		if(obj instanceof AdHocControlled) {
			ioObj = (AdHocControlled) obj;
		} else {
			logger.error("target object (" + sourceObjRef + ") is NOT an AdHocControlled object. " +
			"Permission changes cannot be removed from obj ");
			return;
		}

		AccessPermissionSet currentSet;
		WTPrincipalReference currentPrincipalRef;
		WTAclEntry currentAclEntry;
		int size = sourceObjsAclEntryList.size();
		for (int i = 0; i < size; i++) {
			currentAclEntry = sourceObjsAclEntryList.get(i);
			currentSet = currentAclEntry.getPermissionSet();
			currentPrincipalRef = currentAclEntry.getPrincipalReference();
			if(logger.isDebugEnabled()){
				logger.debug("obj " + sourceObjRef + " principalRef " + currentPrincipalRef.getDisplayName() + " containerId " + container + " currentSet: " + currentSet + " " + currentSet.getDisplay());
			}

			if(key == AdHocAccessKey.WNC_SHARING){
				AccessControlServerHelper.manager.removePermissions(ioObj, currentPrincipalRef, currentSet, key, container);
			}else{
				AccessControlServerHelper.manager.removePermissions(ioObj, currentPrincipalRef, currentSet, key);
			}

		}
		logger.trace("exit removeAllPermissions");
	}

	/**
	 * Entries with a null permission set are skipped. If one principal appears twice, the later
	 * entry overwrites the earlier. Returns null, not an empty map, for a null or empty list.
	 */
	private static Map<WTPrincipalReference, AccessPermissionSet> getPrincipalToAclMap(ArrayList<WTAclEntry> sourceObjsAclEntryList) throws WTException
	{
		logger.trace("enter getPrincipalToAclMap");
		HashMap<WTPrincipalReference, AccessPermissionSet> principalToAclMap = new HashMap<WTPrincipalReference, AccessPermissionSet>();

		if (sourceObjsAclEntryList == null || sourceObjsAclEntryList.isEmpty())
		{
			return null;
		}

		WTAclEntry sourceAclEntry;
		WTPrincipalReference sourcePrincipalRef;
		AccessPermissionSet sourceObjPermSet;
		int size = sourceObjsAclEntryList.size();
		for (int i = 0; i < size; i++) {
			sourceAclEntry = sourceObjsAclEntryList.get(i);
			sourceObjPermSet = sourceAclEntry.getPermissionSet();
			if (sourceObjPermSet == null) {
				continue;
			}
			sourcePrincipalRef = sourceAclEntry.getPrincipalReference();
			principalToAclMap.put(sourcePrincipalRef, sourceObjPermSet);
			if(logger.isDebugEnabled()){
				logger.debug("principalRef : " + sourcePrincipalRef.getDisplayName() + " " + sourcePrincipalRef + " currentSet " + sourceObjPermSet.getDisplay());
			}
		}
		logger.trace("exit getPrincipalToAclMap");
		return principalToAclMap;
	}


} // End SandboxUtilities
