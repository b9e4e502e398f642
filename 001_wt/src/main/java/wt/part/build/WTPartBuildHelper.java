package wt.part.build;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.epm.EPMDocConfigSpec;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.structure.EPMMemberLink;
import wt.epm.structure.EPMStructureHelper;
import wt.epm.structure.EPMStructureService;
import wt.epm.structure.EPMStructureService.BuildRuleType;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.filter.NavigationCriteria;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.occurrence.OccurrenceHelper;
import wt.part.BuildStatus;
import wt.part.PartUsesOccurrence;
import wt.part.SyncedWithCADStatus;
import wt.part.WTPart;
import wt.part.WTPartUsageLink;
import wt.projmgmt.admin.Project2;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.sandbox.SandboxConfigSpec;
import wt.services.ServiceFactory;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class WTPartBuildHelper {

	public static final WTPartBuildService service = ServiceFactory
			.getService(WTPartBuildService.class);

	private static final Logger logger;

	static {
		try {
			logger = LogR.getLogger(WTPartBuildHelper.class.getName());

		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static Map<WTPartUsageLink, Object> getBuildFromCADFromUsagelinks(WTCollection usageLinks, boolean cadNameOnly)
			throws WTException {

		long timeStart = System.currentTimeMillis();
		Map<WTPartUsageLink, Object> linkToCADNames = new HashMap<WTPartUsageLink, Object>();
		if (usageLinks.size() == 0) {
			logger.debug("No usagelink");
			return linkToCADNames;
		}
		/**
		 * Pre process usage links to avoid any junk query inside
		 * navigate uses fires.
		 */
		WTSet usedBys = new WTHashSet();
		Set<Object> usesOccID_iterationKeySet = new HashSet<Object>();
		Map<String, WTPartUsageLink> uniqueLinkID_link = new HashMap<String, WTPartUsageLink>();
		WTSet tempUsageLinks = new WTHashSet();

		Iterator<WTPartUsageLink> persistableIterator = usageLinks.persistableIterator();
		while (persistableIterator.hasNext()) {
			WTPartUsageLink wtPartUsageLink = persistableIterator.next();
			// Only links whose CAD status is SYNCED_PENDING or YES go on to the occurrence query.
			// For example, a collection holding only NO links returns an empty map before any
			// service call is made.
			final boolean PENDING = wtPartUsageLink.getCadSynchronized().equals(SyncedWithCADStatus.SYNCED_PENDING);
			final boolean YES = wtPartUsageLink.getCadSynchronized().equals(SyncedWithCADStatus.YES);
			// If it has not CAD then there is no need to keep in memory
			// or to query it for its also build children.
			if (PENDING || YES) {

				tempUsageLinks.add(wtPartUsageLink);

				// The parents of the kept links are the inputs for the build history navigation.
				usedBys.add(wtPartUsageLink.getUsedBy());

			}
		}

		if (tempUsageLinks.isEmpty()) {
			logger.debug("No valid usage link");
			return linkToCADNames;

		}
		WTKeyedMap usoccurrencesFromPartUsageLink = OccurrenceHelper.service
				.getUsesOccurrences(tempUsageLinks);
		
		Iterator<WTPartUsageLink> occIterationkeys = usoccurrencesFromPartUsageLink.wtKeySet().persistableIterator();
		while (occIterationkeys.hasNext()) {
			WTPartUsageLink plink = occIterationkeys.next();
			WTCollection values = (WTCollection) usoccurrencesFromPartUsageLink.get(plink);
			if (values == null)
				continue;

			// Add only one usage ID per usage link to get its CAD name
			Iterator<PartUsesOccurrence> puvi = values.persistableIterator();
			while (puvi.hasNext()) {
				PartUsesOccurrence occ = puvi.next();
				// Only a BUILT occurrence can carry the source unique ID that matches a CAD member
				// link. Links with no BUILT occurrence drop out of the result.
				if (BuildStatus.BUILT.equals(occ.getBuildStatus())) {
					String uniqueLinkID = occ.getSourceIdentification().getUniqueId();
					usesOccID_iterationKeySet.add(uniqueLinkID);
					uniqueLinkID_link.put(uniqueLinkID, plink);
					// One unique ID per usage link is enough to find its CAD child. Keeping more
					// would only add IDs to the member link query.
					break; // only one is needed
				}
			}
		}

		// With no unique IDs the member link query would get an empty IN list, so the method
		// returns the empty map first.
		if (usesOccID_iterationKeySet.size() == 0) {
			logger.debug("No valid usage link IDs");
			return linkToCADNames;

		}
		String[] uniqueLinkIDs = new String[usesOccID_iterationKeySet.size()];
		int ix = 0;
		for (Object linkID : usesOccID_iterationKeySet) {
			uniqueLinkIDs[ix++] = (String) linkID;
		}
		// Navigation starts from the parent parts, not the links, because the CAD documents are
		// the build sources of the parents.
		WTKeyedMap buildSources = EPMStructureHelper.service.navigateBuildHistorySources(usedBys, true, null, EnumSet.of(EPMStructureService.BuildRuleType.STRUCTURE), null);

		WTCollection buildSourceCads = getAssociatedDocuments(buildSources);
		WTKeyedMap squaredOccKeyedMap = getCADParentToChildInfo(buildSourceCads, uniqueLinkIDs, cadNameOnly);

		Iterator<Map.Entry> entrySet = squaredOccKeyedMap.entrySet().iterator();
		while (entrySet.hasNext()) {
			Set<Object[]> setObjs = (Set<Object[]>) entrySet.next().getValue();
			for (Object oneSetObj : setObjs) {
				Object[] inside = (Object[]) oneSetObj;
                // Member links carry the unique link ID as a BigDecimal, so toPlainString() turns
                // it back into the digit string used as key in uniqueLinkID_link. If no key
                // matches, the CAD name is stored under a null link.
                linkToCADNames.put(uniqueLinkID_link.get(((BigDecimal)inside[0]).toPlainString()), inside[1]);
			}
		}
		if (logger.isTraceEnabled()) {
			long timeEnd = System.currentTimeMillis();
			logger.trace("getBuildFromCADFromUsagelinks finished in [" + (timeEnd - timeStart) + "] ms.");
		}
		return linkToCADNames;
	}

	/**
	 * Return the cad synch status computed from a collection of part uses occurrences.
	 * The status of the result depends on the build status of the occurrences
	 *	
	 * @param usageLinks
	 *	           a collection of part uses occurrences
	 *	
	 * @return {@link SyncedWithCADStatus}
	 * @throws WTException
	 */	
	public static SyncedWithCADStatus getSyncedWithCADStatus(WTCollection usageLinks) throws WTException {
		SyncedWithCADStatus cadSynchronized = SyncedWithCADStatus.NO;
		boolean isCompleted = false;
		boolean isPending = false;
		boolean isSynced = false;

		if (usageLinks == null)
			return cadSynchronized;

		Iterator<PartUsesOccurrence> o = usageLinks.persistableIterator();
		while (o.hasNext()) {
			PartUsesOccurrence ocr = o.next();
			// A null build status is treated like NOT_BUILT, which avoids calling equals on null.
			if (ocr.getBuildStatus() == null || ocr.getBuildStatus().equals(BuildStatus.NOT_BUILT)) {
				isCompleted = true;
			} else if (ocr.getBuildStatus().equals(BuildStatus.BUILT)) {
				isSynced = true;
			} else if (ocr.getBuildStatus().equals(BuildStatus.TO_BE_BUILT)) {
				isPending = true;
			}
		}

		if (isSynced && !isPending)
			cadSynchronized = SyncedWithCADStatus.YES;
		else if (!isSynced && isPending)
			cadSynchronized = SyncedWithCADStatus.PENDING;
		else if (isSynced && isPending)
			cadSynchronized = SyncedWithCADStatus.SYNCED_PENDING;

		return cadSynchronized;
	}
	
	/**
	 * 
	 * Calculate the status of the cad usage link depending of the current status and an update
	 *			
	 * @param currentStatus 
	 * 		     current status of the cad usage link
	 * @param occurrence
	 * 			 a part usage occurrence, with is build status			 	            
	 * @return 	a SyncedWithCADStatus
	 */
	public static SyncedWithCADStatus calculateNewSyncedWithCADStatus(SyncedWithCADStatus currentStatus,
			PartUsesOccurrence occurrence) {

		SyncedWithCADStatus newStatus = currentStatus;
		boolean isCompleted = false;
		boolean isPending = false;
		boolean isSynced = false;

		if (occurrence.getBuildStatus() == null || occurrence.getBuildStatus().equals(BuildStatus.NOT_BUILT)) {
			isCompleted = true;
		} else if (occurrence.getBuildStatus().equals(BuildStatus.BUILT)) {
			isSynced = true;
		} else if (occurrence.getBuildStatus().equals(BuildStatus.TO_BE_BUILT)) {
			isPending = true;
		}

		if (currentStatus.equals(SyncedWithCADStatus.NO)) {

			if (isSynced)
				newStatus = SyncedWithCADStatus.YES;
			else if (isPending)
				newStatus = SyncedWithCADStatus.PENDING;

		} else if (currentStatus.equals(SyncedWithCADStatus.YES)) {

			if (isPending)
				newStatus = SyncedWithCADStatus.SYNCED_PENDING;
			
		} else if (currentStatus.equals(SyncedWithCADStatus.PENDING)) {
			
			if(isSynced)
				newStatus = SyncedWithCADStatus.SYNCED_PENDING;			
		}

		return newStatus;
	}	
 
	
	/**
	 * Get the related Through-Build Cad document of the given PDM part.  
	 * The Cad Document is searched in the same container as the input part.   
	 *			
	 * @param part the WTPart used to find the CadDocument.	 
	 *				 	                                     
	 * @return The through Build related CadDocument of the input part.	  
	 * 		Null if none is found.   
	 * 			    
	 */	
	public static EPMDocument getRelatedThroughBuildCADDocument(
			WTPart part) throws WTException {
		return getRelatedThroughBuildCADDocument(part, null);
	}
	
	/**
	 * Get the related Through-Build Cad document of the given PDM part.  
	 *			
	 * @param part the WTPart used to find the CadDocument.	  
	 * @param container the container used to search the Cad Document.  
	 * 		if null, part container is used. 
	 *				 	                                     
	 * @return The through Build related CadDocument of the input part.	  
	 * 		Null if none is found.   
	 * 			    
	 */	
	public static EPMDocument getRelatedThroughBuildCADDocument(
			WTPart part, WTContainerRef container) throws WTException {
		
		if (logger.isTraceEnabled()) {
			logger.trace("getRelatedThroughBuildCADDocument(): part: "
					+ IdentityFactory.getDisplayIdentity(part)
					+ " containerRef: " + container);
		}
	
		EPMDocument epmDoc = null;
		
		if (container == null) {
			container = part.getContainerReference();
		}
		
		WTSet parts = new WTHashSet(Arrays.asList(part));
		if (logger.isTraceEnabled()) {
			logger.trace("getRelatedThroughBuildCADDocument(): parts: "
					+ Arrays.toString(IdentityFactory
							.getDisplayIdentities(parts)));
		}
		
		// according to container type, create navigation criteria
		NavigationCriteria navCriteria = null;
		// Project parts are resolved through a sandbox config spec for that project. For PDM parts
		// navCriteria stays null, so no extra criteria are passed.
		if (isProjectContainer(container)) {
				navCriteria = getSandboxNavigationCriteria(container);			
		}
		
		// look for the EPMDocuments using the Build History navigation
		WTKeyedMap partToDocs = EPMStructureHelper.service
				.navigateBuildHistorySources(parts, true, null,
						EnumSet.of(BuildRuleType.STRUCTURE), navCriteria);
		
		if (logger.isTraceEnabled()) {
			logger.trace("getRelatedThroughBuildCADDocument(): partToDocs: "
					+ partToDocs);
		}
		WTList docs = new WTArrayList(
				getAssociatedDocuments(partToDocs));
		if (logger.isTraceEnabled()) {
			logger.trace("getRelatedThroughBuildCADDocument(): docs: "
					+ Arrays.toString(IdentityFactory
							.getDisplayIdentities(docs)));
		}
		
		// If none is found, look for the EPMDocuments using the Build Links navigation
		if (docs.isEmpty()) {
			partToDocs = EPMStructureHelper.service
					.navigateBuildLinkSources(parts, true, null,
							EnumSet.of(BuildRuleType.STRUCTURE), navCriteria,
							false, false, true);
			if (logger.isTraceEnabled()) {
				logger.trace("getRelatedThroughBuildCADDocument(): partToDocs: "
						+ partToDocs);
			}
			docs = new WTArrayList(getAssociatedDocuments(partToDocs));
			if (logger.isTraceEnabled()) {
				logger.trace("getRelatedThroughBuildCADDocument(): docs: "
						+ Arrays.toString(IdentityFactory
								.getDisplayIdentities(docs)));
			}
		}
		
		
		// retrieve the EPMDocument
		if (docs != null && !docs.isEmpty()) {
			// Several documents may be found, but only the first is returned. docs is a list
			// copied from a hash set, so the choice among several is not predictable. Depending on
			// what the service returns, the element may be a document or a reference.
			Object doc = docs.get(0);
			if (doc instanceof EPMDocument) {
				epmDoc = (EPMDocument) doc;
			} else if (doc instanceof ObjectReference) {
				epmDoc = (EPMDocument) ((ObjectReference) doc).getObject();
			}
		}
		
		if (logger.isTraceEnabled()) {
			logger.trace("getRelatedThroughBuildCADDocument(): epmDoc: "
					+ IdentityFactory.getDisplayIdentity(epmDoc));
		}
		
		return epmDoc;
		
	}
	
	/**
	 * Filter the list of part, to keep only parts that are built from CAD through owner build rules, choice of input part: no restriction.<br/>
	 * Return the result in a KeyedMap where the key are the filtered parts, and the values are their CAD document.<br/>
	 *  
	 * @param partsCollection : collection of WTPart
	 */
	public static WTKeyedMap filterOutPartsThatAreNotBuiltFromCAD(WTCollection partsCollection) throws WTException {
		return filterOutPartsThatAreNotBuiltFromCAD(partsCollection, null);
	}
	
	/**
	 * Filter the list of part, to keep only parts that are built from CAD through owner build rules, choice of input part: restrict to given container.<br/>
	 * Return the result in a KeyedMap where the key are the filtered parts, and the values are their CAD document.<br/>
	 *  
	 * @param partsCollection : collection of WTPart
	 * @param partContainer potential container of the given parts.
	 *        If null, each part's current container is used.
	 *        For parts in Windchill Projects, the Sandbox navigation criteria is computed from this Project container.
	 *        For PDM parts, the part container is used without restriction.
	 */
	public static WTKeyedMap filterOutPartsThatAreNotBuiltFromCAD(WTCollection partsCollection, WTContainerRef partContainer) throws WTException {
		
		if (logger.isTraceEnabled()) {
			logger.trace("filterOutPartsThatAreNotBuiltFromCAD(): parts: "
					+ Arrays.toString(IdentityFactory
							.getDisplayIdentities(partsCollection))
					+ " containerRef: " + partContainer);
		}
	
		WTKeyedHashMap partDocMap = new WTKeyedHashMap(partsCollection.size());
		
		if (partContainer == null) {
			// check parts existing in PDM vs parts existing in Projects
			WTCollection pdmParts = new WTHashSet();
			WTCollection projectParts = new WTHashSet();
			Iterator<WTPart> itPart = partsCollection.persistableIterator();
			while (itPart.hasNext()) {
				WTPart part = itPart.next();	
				if (isProjectContainer(part.getContainerReference())) {
					projectParts.add(part);
				}
				else {
					pdmParts.add(part);
				}				
			}
	
			if (logger.isTraceEnabled()) {
				logger.trace("filterOutPartsThatAreNotBuiltFromCAD(): pdmParts: "
						+ Arrays.toString(IdentityFactory
								.getDisplayIdentities(pdmParts))
						+ " projectParts: "
						+ Arrays.toString(IdentityFactory
								.getDisplayIdentities(projectParts)));
			}
			
			WTKeyedMap partsToDocs;
			// if some PDM parts exist, check to filter them with "Build Rules" (without filter).
			if (!pdmParts.isEmpty()) {
				if (logger.isTraceEnabled()) {
					logger.trace("filterOutPartsThatAreNotBuiltFromCAD(): pdmParts: "
							+ Arrays.toString(IdentityFactory
									.getDisplayIdentities(pdmParts)));
				}
				partsToDocs = EPMStructureHelper.service
						.navigateBuildRuleSources(pdmParts, true, null,
								EnumSet.of(BuildRuleType.OWNER), null, true);
				
				if (logger.isTraceEnabled()) {
					logger.trace("filterOutPartsThatAreNotBuiltFromCAD(): pdmPartsToDocs: "
							+ partsToDocs);
				}
				// The PDM parts are handled in a single call without navigation criteria.
				filterOutPartsThatAreNotBuiltFromCAD(partsToDocs, partDocMap);
				
				if (logger.isTraceEnabled()) {
					logger.trace("filterOutPartsThatAreNotBuiltFromCAD(): partDocMap: "
							+ partDocMap);
				}
			}
	
			// if some Project Parts exist, they must be filtered project by project (using each project specific navigation criteria)
			if (!projectParts.isEmpty()) {
				Iterator<WTPart> itProjectPart = projectParts.persistableIterator();
				while (itProjectPart.hasNext()) {
					WTPart part = itProjectPart.next();
					// put parts to docs in a collection to be able to use navigateBuildRuleSources()
					WTCollection onePartCollection = new WTArrayList();
					onePartCollection.add(part);
					
					if (logger.isTraceEnabled()) {
						logger.trace("filterOutPartsThatAreNotBuiltFromCAD(): onePartCollection: "
								+ Arrays.toString(IdentityFactory
										.getDisplayIdentities(onePartCollection)));
					}
					
					// The navigation result feeds the shared partDocMap, so a part must map to the
					// same document across every call.
					partsToDocs = EPMStructureHelper.service
							.navigateBuildRuleSources(onePartCollection, true,
									null, EnumSet.of(BuildRuleType.OWNER),
									getSandboxNavigationCriteria(part
											.getContainerReference()), true);
					if (logger.isTraceEnabled()) {
						logger.trace("filterOutPartsThatAreNotBuiltFromCAD(): projectPartsToDocs: "
								+ partsToDocs);
					}
					filterOutPartsThatAreNotBuiltFromCAD(partsToDocs, partDocMap);
					if (logger.isTraceEnabled()) {
						logger.trace("filterOutPartsThatAreNotBuiltFromCAD(): partDocMap: "
								+ partDocMap);
					}
				}
			}
		} // partContainer == null
		
		else {
			// we know the target container for parts, so filter all parts in the same way.
			WTKeyedMap partsToDocs = EPMStructureHelper.service
					.navigateBuildRuleSources(partsCollection, true,
							null, EnumSet.of(BuildRuleType.OWNER), 
							(isProjectContainer(partContainer)? getSandboxNavigationCriteria(partContainer) : null), true);
			if (logger.isTraceEnabled()) {
				logger.trace("filterOutPartsThatAreNotBuiltFromCAD(): partsToDocs: "
						+ partsToDocs);
			}
			filterOutPartsThatAreNotBuiltFromCAD(partsToDocs, partDocMap);
			if (logger.isTraceEnabled()) {
				logger.trace("filterOutPartsThatAreNotBuiltFromCAD(): partDocMap: "
						+ partDocMap);
			}
		}
		
		if (logger.isTraceEnabled()) {
			logger.trace("filterOutPartsThatAreNotBuiltFromCAD(): consolidated partDocMap: "
					+ partDocMap);
		}
		
		return partDocMap;

	}

	/**  
	 * Ensure that each part has only one related CAD document, 
	 * and fill the partDocMap with related part/CAD couple.
	 */
	private static void filterOutPartsThatAreNotBuiltFromCAD(WTKeyedMap partsToDocs, WTKeyedMap partDocMap) throws WTException {

		Set entries = partsToDocs.entrySet();
		Iterator<WTKeyedMap.WTEntry> itEntry = entries.iterator();

		while (itEntry.hasNext()) {
			WTKeyedMap.WTEntry entry = itEntry.next();
			WTPart part = (WTPart) entry.getKeyAsPersistable();
			WTCollection docs = (WTCollection) entry.getValue();
			if (logger.isTraceEnabled()) {
				logger.trace("filterOutPartsThatAreNotBuiltFromCAD(): part: "
						+ IdentityFactory.getDisplayIdentity(part) + " docs: "
						+ Arrays.toString(IdentityFactory
								.getDisplayIdentities(docs)));
			}
			if (docs != null && !docs.isEmpty()) {
				Iterator<EPMDocument> itDoc = docs
						.persistableIterator(EPMDocument.class, true);
				// at most one doc is expected per part
				while (itDoc.hasNext()) {
					EPMDocument doc = itDoc.next();
					addToPartDocMap(part, doc, partDocMap);
					if (logger.isTraceEnabled()) {
						logger.trace("filterOutPartsThatAreNotBuiltFromCAD(): added entry for part: "
								+ IdentityFactory.getDisplayIdentity(part)
								+ " doc: "
								+ IdentityFactory.getDisplayIdentity(doc));
					}
				}

			}
		}
		if (logger.isTraceEnabled()) {
			logger.trace("filterOutPartsThatAreNotBuiltFromCAD(): updated partDocMap: "
					+ partDocMap);
		}

	}

	/**
	 * Tells project containers from other containers by the referenced class only. A null ref is
	 * not accepted.
	 */
	private static boolean isProjectContainer(WTContainerRef ref) {
		Class targetClass = ref.getReferencedClass();
		boolean ok = Project2.class.isAssignableFrom(targetClass);

		return ok;
	}

	
	/**
	 * add the couple part/docs to the partDocMap.
	 * 
	 * @param part
	 * @param doc
	 * @throws WTException if the part is already mapped to another document
	 */
	private static void addToPartDocMap(WTPart part, EPMDocument doc, WTKeyedMap partDocMap) throws WTException {
		// only one doc is expected for one part
		ObjectReference partRef = ObjectReference.newObjectReference(part);
		ObjectReference docRef = ObjectReference.newObjectReference(doc);
		// A get that returns null means the part is not mapped yet.
		if (partDocMap.get(partRef) == null) {
			partDocMap.put(partRef, docRef);
		}	
		else if (!((ObjectReference) partDocMap.get(partRef)).equals(docRef)) {
			throw new WTException("Part "
					+ IdentityFactory.getDisplayIdentifier(part)
					+ " is associated to multiple Cad documents. This is not expected.");
		}
	}
	
	/**  
	 * Get all CAD documents from partsToDocs (this is a WTKeyedMap where the key are WTPart and values are WTCollection of EPMDocument).
	 * 
	 * @param partsToDocs : a WTKeyedMap where the key are WTPart and values are WTCollection of EPMDocument.
	 * @return collection of EPMDocument
	 */
	private static WTCollection getAssociatedDocuments(WTKeyedMap partsToDocs) throws WTException {
		
		WTCollection allDocs = new WTHashSet();

		Set entries = partsToDocs.entrySet();
		Iterator<WTKeyedMap.WTEntry> itEntry = entries.iterator();

		while (itEntry.hasNext()) {
			WTKeyedMap.WTEntry entry = itEntry.next();
			WTCollection docs = (WTCollection) entry.getValue();
			if (docs!=null) {
				allDocs.addAll(docs);
			}
			
			if (logger.isTraceEnabled()) {
				logger.trace("getAssociatedDocuments(): part: "
						+ IdentityFactory.getDisplayIdentity(entry.getKeyAsPersistable())
						+ " docs: "
						+ Arrays.toString(IdentityFactory
								.getDisplayIdentities(docs)));
			}
		}
		if (logger.isTraceEnabled()) {
			logger.trace("getAssociatedDocuments(): allDocs: "
					+ Arrays.toString(IdentityFactory
							.getDisplayIdentities(allDocs)));
		}
		return allDocs;
	}
	
	/**  
	 * Get Child nodes information of given CAD document list, limited to given Unique Link IDs.
	 * 
	 * @param parentDocs : collection of EPMDocument
	 * @param linkFilterValues : a list of uniqueLinkIDs to be included
	 * @param cadNameFormat : true if we want to return child CAD name, false for child object identifier
	 * 
	 * @return a WTKeyedMap of which key is the parent EPMDocument, values are sets of {unique link ID, child CAD name or child object identifier}
	 */
	private static WTKeyedMap getCADParentToChildInfo(WTCollection parentDocs, String[] linkFilterValues, boolean cadNameFormat)
	    throws WTException {
	    
	    if (logger.isTraceEnabled()) {
	        logger.trace("getCADParentToChildInfo(): parentDocs: "
	                + Arrays.toString(IdentityFactory.getDisplayIdentities(parentDocs))
	                + " uniqueLinkIDs: " + Arrays.toString(linkFilterValues)
	                + " onlyReturnCadName: " + cadNameFormat);
	    }
	    QuerySpec querySpec = new QuerySpec();
	    
	    int classNameSingle = querySpec.addClassList(EPMMemberLink.class, false);
	    // Each unique link ID must be a decimal string that fits in a long, otherwise
	    // Long.parseLong throws NumberFormatException. For example "1024" becomes 1024L in the IN
	    // list.
	    SearchCondition listCond = new SearchCondition(EPMMemberLink.class, "uniqueLinkID", Arrays.stream(linkFilterValues).mapToLong(Long::parseLong).toArray());
	    querySpec.appendWhere(listCond, new int[] { classNameSingle });
	    
	    // Navigate
	    WTKeyedMap memberLinks = EPMStructureHelper.service.navigate(parentDocs, EPMMemberLink.class, "uses", querySpec, false);
	    if (logger.isTraceEnabled()) {
	        logger.trace("getCADParentToChildInfo(): cadParentToChildLinks: " + memberLinks);
	    }
	
	    // Collect the child info from the member links
	    WTKeyedMap cadParentToChildInfo = getCADParentToChildInfo(memberLinks, cadNameFormat);
	    if (logger.isTraceEnabled()) {
	        logger.trace("getCADParentToChildInfo(): cadParentToChildInfo: " + cadParentToChildInfo);
	    }
	    return cadParentToChildInfo;
	}
	
	   /**
	    * Works in two passes over memberLinks. The first gathers every child master reference and
	    * inflates them together. The second builds, for each parent, a set of {BigDecimal link ID,
	    * child info} pairs.
	    */
	   private static WTKeyedMap getCADParentToChildInfo(WTKeyedMap memberLinks, boolean cadNameFormat) throws WTException {
	        /**
	         * Map<EPMDocument (parent), Set<Object []{uniqueLinkID,
	         * childCADInfo-> cadName-String else ObjectIdentifier }>
	         */
	        WTKeyedMap cadParentToChildInfo = new WTKeyedHashMap();
	        Iterator itMembers;

	        WTCollection allChildMasters = new WTHashSet();

	        Set entries = memberLinks.entrySet();
	        Iterator<WTKeyedMap.WTEntry> iterMemberLinks = entries.iterator();
	        while (iterMemberLinks.hasNext()) {

	            WTKeyedMap.WTEntry entry = iterMemberLinks.next();
	            WTSet members = (WTSet) entry.getValue();

	            if (logger.isTraceEnabled()) {
	                logger.trace("getCADParentToChildInfo(): parentDoc: " + IdentityFactory.getDisplayIdentity(entry.getKeyAsPersistable()) + " links: " + Arrays.toString(IdentityFactory.getDisplayIdentities(members)));
	            }

	            itMembers = members.persistableIterator();
	            while (itMembers.hasNext()) {
	                EPMMemberLink memberLink = (EPMMemberLink) itMembers.next();
	                ObjectReference childDocRef = memberLink.getRoleBObjectRef();
	                allChildMasters.add(childDocRef);
	            }
	        }
	        // All child masters are inflated in one batch so the getRoleBObject() calls in the
	        // second pass do not each fetch a master on their own.
	        allChildMasters.inflate();

	        if (logger.isTraceEnabled()) {
	            logger.trace("getCADParentToChildInfo(): allChildMasters: " + Arrays.toString(IdentityFactory.getDisplayIdentities(allChildMasters)));
	        }

	        // Create parent to children info list by looking at for each parent
	        // to each of its link
	        // (with given filter) RoleB-EPMDocumentMaster and its CadName if
	        // required
	        Object[] attributeValues;
	        EPMMemberLink memberLink;
	        EPMDocumentMaster childMaster;
	        EPMDocument parent;
	        // The second pass reuses the same entry set as the first, so every parent with links
	        // gets a result entry, even one whose children set stays empty.
	        iterMemberLinks = entries.iterator();
	        while (iterMemberLinks.hasNext()) {

	            WTKeyedMap.WTEntry entry = iterMemberLinks.next();
	            WTSet members = (WTSet) entry.getValue();

	            parent = (EPMDocument) entry.getKeyAsPersistable();
	            Set<Object[]> children = new HashSet();
	            cadParentToChildInfo.put(parent, children);
	            itMembers = members.persistableIterator();
	            while (itMembers.hasNext()) {
	                memberLink = (EPMMemberLink) itMembers.next();
	                childMaster = (EPMDocumentMaster) memberLink.getRoleBObject();
	                // The link ID is wrapped in a BigDecimal so the caller can rebuild the exact
	                // string key with toPlainString(). The second element is the child CAD name
	                // when cadNameFormat is true, otherwise the master's object identifier.
	                attributeValues = new Object[] { new BigDecimal(memberLink.getUniqueLinkID()), cadNameFormat ? childMaster.getCADName() : PersistenceHelper.getObjectIdentifier(childMaster) };
	                children.add(attributeValues);

	                if (logger.isTraceEnabled()) {
	                    logger.trace("getCADParentToChildInfo(): memberLink: " + IdentityFactory.getDisplayIdentity(memberLink) + " childMaster: " + IdentityFactory.getDisplayIdentity(childMaster) + " attributeValues: " + Arrays.toString(attributeValues));
	                }
	            }

	            if (logger.isTraceEnabled()) {
	                logger.trace("getCADParentToChildInfo(): parent: " + IdentityFactory.getDisplayIdentity(parent) + " childInfo " + children);
	            }

	        }

	        if (logger.isTraceEnabled()) {
	            logger.trace("getCADParentToChildInfo(): cadParentToChildInfo: " + cadParentToChildInfo);
	        }
	        return cadParentToChildInfo;
	    }


	
	/**
	 * A property veto from the config spec setup is logged and rethrown as a WTException, so
	 * callers only handle WTException.
	 */
	private static NavigationCriteria getSandboxNavigationCriteria(WTContainerRef containerRef) throws WTException {
		try {
		    NavigationCriteria navCriteria = NavigationCriteria.newNavigationCriteria();
		    
		    EPMDocConfigSpec epmdConfigSpec = EPMDocConfigSpec.newEPMDocConfigSpec(SandboxConfigSpec.newSandboxConfigSpec(containerRef));
		    List configSpecList = new ArrayList();
		    configSpecList.add(epmdConfigSpec);
		    navCriteria.setConfigSpecs(configSpecList);
		    return navCriteria;
		} catch(WTPropertyVetoException e) {
			logger.error("",e);
			throw new WTException(e);
		}
	}

}
