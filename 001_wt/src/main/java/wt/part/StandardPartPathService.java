package wt.part;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.dataservice.DataServiceFactory;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.log4j.LogR;
import wt.occurrence.PathToOccurrence;
import wt.occurrence.UsesOccurrenceForeignKey;
import wt.occurrence.UsesOccurrenceReference;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerException;
import wt.services.StandardManager;
import wt.services.applicationcontext.ApplicationContext;
import wt.services.applicationcontext.ApplicationContextChild;
import wt.services.applicationcontext.ApplicationContextFactory;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class StandardPartPathService extends StandardManager implements PartPathService, ApplicationContextChild, Serializable {

	private ApplicationContext applicationContext;

	private static final Logger log = LogR.getLogger(StandardPartPathService.class.getName());

	// =============================================== Static Methods ===============================================

	public static StandardPartPathService newStandardPartPathService() throws WTException {
		StandardPartPathService standardpartpathservice = new StandardPartPathService();
		standardpartpathservice.initialize();
		return standardpartpathservice;
	}

	// =============================================== Lifecycle ===============================================

	@Override
	protected void performStartupProcess() throws ManagerException {
	}

	// =============================================== ApplicationContextChild ===============================================

	@Override
	public ApplicationContext getApplicationContext() {
		// Lazy default, so a context injected through the setter takes precedence.
		if (this.applicationContext == null)
			this.applicationContext = ApplicationContextFactory.getDefaultApplicationContextServices();
		return this.applicationContext;
	}

	@Override
	public void setApplicationContext(final ApplicationContext _applicationContext) throws WTPropertyVetoException {
		this.applicationContext = _applicationContext;
	}

	// =============================================== Implementation ===============================================

	/**
	 * Retrieves the path ID strings of the given paths and sets them, together with the occurrence ID
	 * sequence, on every path whose object is already inflated.
	 * 
	 * @param paths A collection of ObjectReference to PartPathOccurrence
	 * @throws WTException
	 */
	@Override
	public WTKeyedMap getPathIDs(final WTCollection paths) throws WTException {
		if (paths.size() == 0)
			return new WTKeyedHashMap();

		NativeSQLSupport nativesqlsupport = (NativeSQLSupport) DataServiceFactory.getDefault().get(NativeSQLSupport.class);
		WTKeyedMap pathIDs = nativesqlsupport.getPathIDs(paths);

		for (final Iterator iterator = paths.iterator(); iterator.hasNext();) {
			ObjectReference objectreference = (ObjectReference) iterator.next();
			// Only inflated references are updated; the others just get their value in the
			// returned map.
			if (objectreference.isObjectInflated()) {
				try {
					PartPathOccurrence occurrencepath = (PartPathOccurrence) objectreference.getObject();
					String pathIDString = (String) pathIDs.get(objectreference);
					// The path ID string has the form "/u1/u2/..."; dropping the leading '/'
					// before the split makes "/12/34" give {"12","34"} with no empty first
					// element. This throws if a reference has no entry in pathIDs.
					String[] split = pathIDString.substring(1).split("/");
					occurrencepath.setPathIDString(pathIDString);
					occurrencepath.setOccIDSequence(split);
				} catch (final WTPropertyVetoException vetoException) {
					throw new WTException(vetoException);
				}
			}
		}
		return pathIDs;
	}

	/**
	 * Inflates the sub paths of all paths in the given collection.
	 * 
	 * @param rootPaths A collection of ObjectReference to PartPathOccurrence
	 * @return The passed in paths collection
	 */
	@Override
	public WTCollection inflateSubPathReferences(final WTCollection rootPaths) throws WTException {
		if (rootPaths.size() == 0)
			return rootPaths;

		NativeSQLSupport nativesqlsupport = (NativeSQLSupport) DataServiceFactory.getDefault().get(NativeSQLSupport.class);
		final List<PathOccurrenceInfo> partPathObjects = nativesqlsupport.getOccurrencePaths(rootPaths);
		final List<PartPathOccurrence> inflatedList = inflatePathOccurrences(partPathObjects);

		// Link the inflated paths to their sub paths and compute their path IDs
		linkSubPathReferences(inflatedList);

		final Map inflatedMap = new HashMap();
		for (final PartPathOccurrence partPath : inflatedList)
			inflatedMap.put(partPath.getPersistInfo().getObjectIdentifier().getId(), partPath);

		for (final Iterator iterator1 = rootPaths.iterator(); iterator1.hasNext();) {
			ObjectReference rootObjectReference = (ObjectReference) iterator1.next();
			// The lookup is by plain id. A root that is missing from the query result gives null
			// here, which fails in setSubPath below or leaves the reference with a null object.
			final PartPathOccurrence inflatedPartPath = (PartPathOccurrence) inflatedMap.get(((ObjectIdentifier) rootObjectReference.getKey()).getId());

			if (rootObjectReference.isObjectInflated()) {
				PartPathOccurrence targetPartPath = (PartPathOccurrence) rootObjectReference.getObject();
				try {
					// Update the inflated object with retrieved values.
					targetPartPath.setSubPath(inflatedPartPath.getSubPath());
				} catch (final WTPropertyVetoException vetoException) {
					throw new WTException(vetoException);
				}
			} else {
				rootObjectReference.setObject(inflatedPartPath);
			}
		}

		return rootPaths;
	}

	/**
	 * Inflates the sub path of a single path occurrence by delegating to the collection-based operation.
	 */
	@Override
	public PartPathOccurrence inflateSubPathReferences(final PartPathOccurrence pathOccurrence) throws WTException {
		inflateSubPathReferences(CollectionsHelper.singletonWTList(pathOccurrence));
		return pathOccurrence;
	}

	/**
	 * Replaces the sub path reference of each path with a reference to the matching inflated path in the list,
	 * then sets the path ID string and occurrence ID sequence of each path.
	 * 
	 * @param partPathObjects
	 */
	private void linkSubPathReferences(final List<PartPathOccurrence> partPathObjects) throws WTException {
		// populate an identity-based hash map of the paths
		final Map idMap = new HashMap();
		for (final PartPathOccurrence partPath : partPathObjects) {
			idMap.put(partPath.getPersistInfo().getObjectIdentifier().getId(), partPath);
		}

		// -----------
		// Link each path to its inflated sub path.
		for (final PartPathOccurrence partPath : partPathObjects) {
			if (partPath.getSubPathReference() != null && partPath.getSubPathReference().getKey() != null) {
				// If the sub path is not in the list, subPath is null here and a reference to null
				// is stored.
				PartPathOccurrence subPath = (PartPathOccurrence) idMap.get(((ObjectIdentifier) partPath.getSubPathReference().getKey()).getId());
				try {
					partPath.setSubPathReference(ObjectReference.newObjectReference(subPath));
				} catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}
			}
		}

		// -----------
		// Build the uses id sequence and the path ID string of each path.
		for (final PartPathOccurrence partPath : partPathObjects) {
			List usesIdSequence = new ArrayList();
			PartPathOccurrence referredPath = partPath;
			// The walk goes from this path down to its last sub path, which gives the ids
			// deepest-first. Reversing gives the first generation first, which is the order
			// buildPathOccurrences uses.
			for (; referredPath != null; referredPath = (PartPathOccurrence) referredPath.getSubPath())
				usesIdSequence.add(new Long(((UsesOccurrenceForeignKey) referredPath.getUsesReference().getKey()).getUsesId()));

			// The idSequence was stored in reverse. Fix it.
			Collections.reverse(usesIdSequence);

			StringBuilder pathIDStringBuilder = new StringBuilder();
			String[] occIDSequence = new String[usesIdSequence.size()];
			int occIDSequenceIndex = 0;
			for (final Iterator iterator = usesIdSequence.iterator(); iterator.hasNext();) {
				Long usesId = (Long) iterator.next();
				// For the sequence 12, 34 this builds "/12/34" and {"12","34"}, the format that
				// getPathIDs parses.
				pathIDStringBuilder.append('/').append(usesId);
				occIDSequence[occIDSequenceIndex++] = String.valueOf(usesId);
			}
			String pathIDString = pathIDStringBuilder.toString();

			try {
				partPath.setPathIDString(pathIDString);
				partPath.setOccIDSequence(occIDSequence);
			} catch (final WTPropertyVetoException vetoException) {
				throw new WTException(vetoException);
			}
		}
	}

	/**
	 * Builds the object identifiers of the given path occurrences and inflates them in one batch.
	 * 
	 * @param pathIds
	 * @return
	 * @throws WTException
	 */
	private List<PartPathOccurrence> inflatePathOccurrences(final List<PathOccurrenceInfo> pathIds) throws WTException {
		final WTList identifers = new WTArrayList(pathIds.size());
		for (final PathOccurrenceInfo info : pathIds)
			identifers.add(ObjectIdentifier.newObjectIdentifier(PartPathOccurrence.class, info.getPathId()));
		// All objects are fetched in one batch. The list order follows the identifier order, not
		// the hierarchy.
		identifers.inflate();
		return new ArrayList(identifers.persistableCollection());
	}

	/**
	 * Inflates the path occurrences for the given occurrence ID sequence, links their sub paths and
	 * returns the first path that is not referenced as a sub path by another path.
	 * 
	 * @throws WTException
	 **/
	@Override
	public PartPathOccurrence inflatePartialPath(final String[] occurrenceIDSequence) throws WTException {
		if (occurrenceIDSequence == null)
			throw new NullPointerException();
		if (occurrenceIDSequence.length == 0)
			return null;

		NativeSQLSupport nativesqlsupport = (NativeSQLSupport) DataServiceFactory.getDefault().get(NativeSQLSupport.class);

		List<PathOccurrenceInfo> partPathObjects = nativesqlsupport.getOccurrencePath(occurrenceIDSequence);
		List<PartPathOccurrence> inflatedList = inflatePathOccurrences(partPathObjects);
		linkSubPathReferences(inflatedList);

		final List subPathEnds = getPathEnds(inflatedList);

		// Throws IndexOutOfBoundsException when no path is returned.
		return (PartPathOccurrence) subPathEnds.get(0);
	}

	private List<PartPathOccurrence> getPathEnds(final List<PartPathOccurrence> partPaths) {
		final Set<Long> subPaths = new HashSet<Long>();
		for (final PartPathOccurrence partPath : partPaths) {
			// First-generation paths have no sub path reference and are skipped.
			if (partPath.getSubPathReference() != null && partPath.getSubPathReference().getKey() != null)
				subPaths.add(((ObjectIdentifier) partPath.getSubPathReference().getKey()).getId());
		}

		// Keep the paths that are not referenced as a sub path by another path.
		final List roots = new ArrayList<PartPathOccurrence>();
		for (final PartPathOccurrence partPath : partPaths) {
			if (!subPaths.contains(partPath.getPersistInfo().getObjectIdentifier().getId()))
				roots.add(partPath);
		}
		return roots;
	}

	/**
	 * Builds the part path occurrences for the given navigated paths and sets the part path reference
	 * on every node of the run-time paths. Creating the paths must be requested with CREATE_PATH_OCC.
	 * 
	 * @param rootPart
	 * @throws WTException
	 */
	@Override
	public Collection<PathToOccurrence> populateNavigatedPaths(ObjectReference rootPart, Collection<PathToOccurrence> childPathOccurrences,
			PopulateNavigatedPathOption... options) throws WTException {
		Set<PopulateNavigatedPathOption> optionsAsSet = new HashSet<>(Arrays.asList(options));
		boolean createOcc = optionsAsSet.contains(PopulateNavigatedPathOption.CREATE_PATH_OCC);
		boolean skipFindExistingCheck = optionsAsSet.contains(PopulateNavigatedPathOption.SKIP_EXISTING_PATH_CHECK);

		// Paths are only created here. Calling this without CREATE_PATH_OCC always fails.
		if (!createOcc)
			throw new UnsupportedOperationException("Currently, the option to create paths must be specified: " + optionsAsSet.toString());

		PathToOccurrence[] pathOccurrences = childPathOccurrences.toArray(new PathToOccurrence[childPathOccurrences.size()]);

		long[][] usesId = new long[pathOccurrences.length][];
		int n = 0;
		for (final PathToOccurrence pathOccurrence : pathOccurrences) {
			// Collect the uses ids along the sub path chain
			List ids = new ArrayList();

			RTPartPathOccurrence pathToOccurrence = (RTPartPathOccurrence) pathOccurrence;
			// The chain is walked from the outer node to its sub paths, then reversed below, so
			// index 0 is the first generation, the same as the usesId rows of
			// buildPathOccurrences.
			while (pathToOccurrence != null) {
				ids.add(((UsesOccurrenceForeignKey) pathToOccurrence.getUsesReference().getKey()).getUsesId());
				pathToOccurrence = (RTPartPathOccurrence) pathToOccurrence.getSubPathToOccurrence();
			}
			Collections.reverse(ids);
			usesId[n] = new long[ids.size()];
			for (int i = 0; i < ids.size(); i++)
				usesId[n][i] = (Long) ids.get(i);
			n++;
		}

		PartPathOccurrence[] partPaths = buildPathOccurrences(rootPart, usesId, skipFindExistingCheck);

		/*
		 * Set the PartPathReference property on each node of the RT objects.
		 * partPaths[] and childPathOccurrences are in the same order.
		 */
		for (int i = 0; i < pathOccurrences.length; i++) {
			PartPathOccurrence occurrencePath = partPaths[i];
			RTPartPathOccurrence pathToOccurrence = (RTPartPathOccurrence) pathOccurrences[i];

			// Stop as soon as one of the two chains ends
			while (occurrencePath != null && pathToOccurrence != null) {
				try {
					pathToOccurrence.setPartPathReference(ObjectReference.newObjectReference(occurrencePath));
				} catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}
				// Point to the sub paths to be checked in the next term
				occurrencePath = (PartPathOccurrence) occurrencePath.getSubPath();
				pathToOccurrence = (RTPartPathOccurrence) pathToOccurrence.getSubPathToOccurrence();
			}
		}

		return childPathOccurrences;
	}

	/**
	 * Converts the uses occurrences to their identifiers and builds the path occurrences for the given master.
	 * 
	 * @param rootPartMaster
	 * @param partOccurrenceArray
	 * @return
	 * @throws WTException
	 */
	@Override
	public PartPathOccurrence[] buildPathOccurrences(final WTPartMaster rootPartMaster, final PartUsesOccurrence[][] partOccurrenceArray,
			boolean skipFindExistingCheck) throws WTException {
		long[][] usesId = new long[partOccurrenceArray.length][];
		for (int i = 0; i < partOccurrenceArray.length; i++) {
			usesId[i] = new long[partOccurrenceArray[i].length];
			// An empty inner array becomes an empty row, which gives a null entry in the result.
			for (int j = 0; j < partOccurrenceArray[i].length; j++)
				usesId[i][j] = partOccurrenceArray[i][j].getUsesOccurrenceIdentifier();
		}
		return buildPathOccurrences(ObjectReference.newObjectReference(rootPartMaster), usesId, skipFindExistingCheck);
	}

	/**
	 * Builds the path occurrences one generation at a time. Paths that already exist in the database are
	 * reused unless the existing path check is skipped; the others are stored.
	 */
	@Override
	public PartPathOccurrence[] buildPathOccurrences(final ObjectReference rootObjectReference, final long[][] usesId, boolean skipFindExistingCheck)
			throws WTException {
		long t1 = System.currentTimeMillis();

		try {
			int size = usesId.length;
			int maximumLength = 0;
			for (int i = 0; i < size; i++) {
				if (usesId[i].length > maximumLength)
					maximumLength = usesId[i].length;
			}

			// ===================================
			// Each row of usesId holds one path, index 0 being
			// the first generation. The outer loop walks the
			// generations, the inner loop extends every path by
			// one node whose sub path is the previous generation.
			// ===================================
			PartPathOccurrence[] generationRoots = new PartPathOccurrence[size];
			// Generations run to the longest path, so shorter rows simply skip the later
			// generations. Row j of generationRoots always holds the last node built for that
			// path, which becomes the sub path of the next one. For rows {7,8} and {7,9},
			// generation 0 builds one shared node for 7, generation 1 builds two nodes on top of
			// it.
			for (int i = 0; i < maximumLength; i++) {

				// Paths of this generation with the same context, uses id and sub path are built once.
				final Map paths = new HashMap();

				for (int j = 0; j < size; j++) {
					if (i >= usesId[j].length)
						continue;

					// The key is root id, uses id and sub path id, using 0 for the first
					// generation. The sub path id is read here, so the previous generation must
					// already be stored or matched; that is why the store happens at the end of
					// each generation rather than once at the end.
					PartPathOccurrenceKey localKey = PartPathOccurrenceKey.newPartPathOccurrenceKey(((ObjectIdentifier) rootObjectReference.getKey()).getId(), usesId[j][i],
							generationRoots[j] == null ? 0L : generationRoots[j].getPersistInfo().getObjectIdentifier().getId());

					PartPathOccurrence pathOccurrence = (PartPathOccurrence) paths.get(localKey);

					if (pathOccurrence == null) {
						final UsesOccurrenceReference usesOccurrenceReference = UsesOccurrenceReference
								.newUsesOccurrenceReference(UsesOccurrenceForeignKey.newUsesOccurrenceForeignKey(PartUsesOccurrence.class, usesId[j][i]));

						pathOccurrence = new PartPathOccurrence();
						pathOccurrence.setUsesReference(usesOccurrenceReference);
						pathOccurrence.setContextReference(rootObjectReference);
						pathOccurrence.setSubPath(generationRoots[j]);

						paths.put(localKey, pathOccurrence);
					}

					// Rows that share a key share one object, so rows with equal prefixes return
					// the same nodes in their chains.
					generationRoots[j] = pathOccurrence;
				}

				// Matching must run before collecting createSet. Nodes that get persist info from
				// the database are then left out of the store, and no duplicates are created.
				if (!skipFindExistingCheck)
					updateExistingPathsWithPersistenceInfo(rootObjectReference, generationRoots);

				// Create a generation of paths, to avoid constructing them one-by-one.
				WTSet createSet = new WTHashSet();
				for (final PartPathOccurrence pathOccurrence : generationRoots) {
					if (!PersistenceHelper.isPersistent(pathOccurrence))
						createSet.add(pathOccurrence);
				}
				// One store call per generation. Rows that point to the same object are added to
				// the set only once.
				PersistenceHelper.manager.store(createSet);
			}

			if (log.isDebugEnabled()) {
				long t2 = System.currentTimeMillis();
				log.debug("buildPathOccurrences() took " + (t2 - t1) + "ms");
			}

			// The result is in the same order as the rows of usesId, and each entry is the deepest
			// node of its row. A row of length zero leaves its entry null.
			return generationRoots;
		} catch (final WTPropertyVetoException vetoException) {
			throw new WTException(vetoException);
		}
	}

	/**
	 * Looks up stored path occurrences matching the non-persistent paths of the current generation and
	 * copies their persistence info onto them.
	 * 
	 * @param rootObjectReference
	 * @param currentLevelPaths
	 * @throws WTException
	 */
	private void updateExistingPathsWithPersistenceInfo(final ObjectReference rootObjectReference, final PartPathOccurrence[] currentLevelPaths) throws WTException {
		final Map idMap = new HashMap();
		for (final PartPathOccurrence storable : currentLevelPaths)
			idMap.put(PartPathOccurrenceKey.newPartPathOccurrenceKey(storable), storable);

		// Query the stored paths matching the non-persistent ones
		QuerySpec spec;
		QueryResult res;
		long rootId = ((ObjectIdentifier) rootObjectReference.getKey()).getId();
		long[] subPathId = new long[currentLevelPaths.length];
		long[] usesId = new long[currentLevelPaths.length];
		for (int i = 0; i < currentLevelPaths.length; i++) {
			if (PersistenceHelper.isPersistent(currentLevelPaths[i]))
				continue;
			// Rows that are already persistent keep 0 in both arrays, so both IN lists may contain
			// a 0 entry. A null sub path (first generation) is also queried as 0.
			subPathId[i] = currentLevelPaths[i].getSubPathReference() == null ? 0L
					: ((ObjectIdentifier) currentLevelPaths[i].getSubPathReference().getKey()).getId();
			usesId[i] = ((UsesOccurrenceForeignKey) currentLevelPaths[i].getUsesReference().getKey()).getUsesId();
		}
		spec = new QuerySpec();
		int classNum = spec.addClassList(PartPathOccurrence.class, true);
		spec.appendWhere(new SearchCondition(PartPathOccurrence.class, "contextReference.key.id", "=", rootId), new int[] { classNum });
		spec.appendAnd();
		// Sub path id and uses id are matched as two separate IN lists, not as pairs. Rows may
		// therefore come back that match no current path; the key lookup below filters them out.
		spec.appendWhere(new SearchCondition(PartPathOccurrence.class, "subPathReference.key.id", subPathId), new int[] { classNum });
		spec.appendAnd();
		spec.appendWhere(new SearchCondition(PartPathOccurrence.class, "usesReference.key.usesId", usesId), new int[] { classNum });
		res = PersistenceHelper.manager.find((StatementSpec) spec);

		while (res.hasMoreElements()) {
			PartPathOccurrence pathOccurrence = (PartPathOccurrence) ((Persistable[]) res.nextElement())[0];
			final PartPathOccurrence nonPersistentOccurrence = (PartPathOccurrence) idMap.get(PartPathOccurrenceKey.newPartPathOccurrenceKey(pathOccurrence));
			// Only update paths of the current generation that are not yet persistent
			if (nonPersistentOccurrence != null && !PersistenceHelper.isPersistent(nonPersistentOccurrence)) {
				nonPersistentOccurrence.setPersistInfo(pathOccurrence.getPersistInfo());
			}
		}
	}

}
