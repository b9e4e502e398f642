/*
 * Exports and imports SupersedeGroup objects. For export, prepareForExport fills two instance
 * caches: one maps each group to its supersede links, the other maps groups, links and both roles
 * of each link to ufids. exportAttributes then reads these caches to write each link as a
 * supersedeLinkInfo element holding three ufids, so it relies on prepareForExport having run first
 * on the same handler. For import, each group is created empty and its ufid and IBA attributes are
 * batch-imported. After store, each group's link entries are resolved back to local objects by
 * ufid, its old links are deleted, and a fresh set is created and stored.
 */
package wt.supersede.ixb.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.IxbHndCommonHelper;
import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.ixb.handlers.forattributes.ExpImpForIBAAttr;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.handlers.forattributes.ExpImpForUfidAttr;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.log4j.LogR;
import wt.session.SessionServerHelper;
import wt.supersede.SupersedeGroup;
import wt.supersede.SupersedeHelper;
import wt.supersede.SupersedeLink;
import wt.supersede.ixb.handlers.forclasses.attr.ExpImpForSupersedeGroupAttr;
import wt.ufid.Federatable;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Mastered;

/**
 * Concrete implementation of export/import handler for supersedegroup; inherits
 * state and behavior from generated superclass and provides customization in
 * subclass.
 */

@ExportableType(handlerType = "Class", className = SupersedeGroup.class, generateCode = false, superClass = ClassExporterImporterTemplate.class, rootTag = "SupersedeGroup")

public class ExpImpForSupersedeGroup extends _ExpImpForSupersedeGroup {
	private static final Logger log = LogR.getLogger(ExpImpForSupersedeGroup.class.getName());

	// these 2 objects exist to eliminate recalculations
	protected WTKeyedHashMap ufidFromObjectCache = new WTKeyedHashMap();
	/**
	 * Maps each exported group to its WTSet of SupersedeLinks.
	 * getSupersedeLinksForExportAndPopulateUfidCache replaces the whole map.
	 */
	WTKeyedMap supersedeGroupToLinksMapCache = new WTKeyedHashMap();

	protected String getRootTag() {
		return "SupersedeGroup";
	}

	public int getImportPriority() throws WTException {
		return 80;
	}

	@Override
	public void prepareForExport(WTCollection objs, Exporter exporter) throws WTException {
		super.prepareForExport(objs, exporter);
		// Only the SupersedeGroup members of the export set feed the caches.
		WTCollection supersedeGroups = objs.subCollection(SupersedeGroup.class);
		// Populate cache
		setGroupAndLinkUfidCacheForExport(supersedeGroups);
		// Must run after setGroupAndLinkUfidCacheForExport, because that method assigns a new ufid
		// map and this one merges link and role ufids into it with putAll. In the reverse order
		// the link ufids would be discarded.
		getSupersedeLinksForExportAndPopulateUfidCache(supersedeGroups);
		registerSupersedeLinks(exporter, objs.subCollection(SupersedeGroup.class));
	}

	/**
	 * Copies each group's WTSet of links into a WTArrayList keyed by the group, then registers the
	 * map with the exporter as the groups' embedded objects.
	 */
	private void registerSupersedeLinks(Exporter exporter, WTCollection supersedeGroups) throws WTException {
		@SuppressWarnings({ "unchecked", "rawtypes" })
		WTKeyedMap supersedeLinksForSupersedeGroups = new WTKeyedHashMap();
		WTKeyedMap keyedSupersedeGroupsToSupersedeLinksMap = SupersedeHelper.service.findSupersedeLinks(supersedeGroups);
		for (WTKeyedMap.WTEntry supersedeGroupToLinks : (Set<WTKeyedMap.WTEntry>) (Set) keyedSupersedeGroupsToSupersedeLinksMap.entrySet()) {
			WTArrayList supersedeLinkList = new WTArrayList();
			supersedeLinkList.addAll((WTSet) supersedeGroupToLinks.getValue());
			supersedeLinksForSupersedeGroups.put(supersedeGroupToLinks.getKey(), supersedeLinkList);
		}
		IxbHndHelper.registerEmbeddedObjects(exporter, supersedeLinksForSupersedeGroups);
	}

	protected void exportAttributes(Object obj, IxbDocument doc, Exporter exporter) throws WTException {
		log.debug("Begin exportAttributes.");
		SupersedeGroup supersedeGroup = (SupersedeGroup) obj;
		IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class, supersedeGroup, doc, exporter);
		IxbHndHelper.exportAttribute(ExpImpForUfidAttr.class, supersedeGroup, doc, exporter);
		IxbHndHelper.exportAttribute(ExpImpForIBAAttr.class, supersedeGroup, doc, exporter);
		// Reads the link set cached during prepareForExport for this group.
		WTSet supersedeLinks = (WTSet) supersedeGroupToLinksMapCache.get(supersedeGroup);
		Iterator<SupersedeLink> supersedeLinksIterator = supersedeLinks.persistableIterator();
		IxbElement supersedeLinksElement = doc.addElement("supersedeLinks");
		while (supersedeLinksIterator.hasNext()) {
			SupersedeLink supersedeLink = supersedeLinksIterator.next();
			// Role A of a link is written as the superseded object and role B as the superseding
			// one. Each ufid comes from the cache, so an object missing from it is written with a
			// null value.
			String supersedeLinkUfid = (String) ufidFromObjectCache.get(supersedeLink);
			String supersededRefUfid = (String) ufidFromObjectCache.get(supersedeLink.getRoleAObject());
			String supersedingRefUfid = (String) ufidFromObjectCache.get(supersedeLink.getRoleBObject());

			IxbElement supersedeLinkElment = supersedeLinksElement.addElement("supersedeLinkInfo");
			supersedeLinkElment.addValue("supersedeLinkUfid", supersedeLinkUfid);
			supersedeLinkElment.addValue("supersededUfid", supersededRefUfid);
			supersedeLinkElment.addValue("supersedingUfid", supersedingRefUfid);
		}

		// Group-specific attributes are exported after the supersedeLinks element has been built.
		IxbHndHelper.exportAttribute(ExpImpForSupersedeGroupAttr.class, supersedeGroup, doc, exporter);

		log.debug("End exportAttributes.");
	}

	@Override
	public List<IxbHndHelper.ElementObjectPair> importObjectsAttributes(List<IxbHndHelper.ElementObjectPair> objs, Importer importer) throws WTException {
		// The superclass step runs first, then ufid and IBA values are applied to all pairs in
		// batch. Links are not handled here, because they need the stored objects.
		super.importObjectsAttributes(objs, importer);
		IxbHndHelper.importAttributeBatch(ExpImpForUfidAttr.class, objs, importer);
		IxbHndHelper.importAttributeBatch(ExpImpForIBAAttr.class, objs, importer);
		return objs;
	}

	@Override
	protected List<IxbHndHelper.ElementObjectPair> findAmongExistingObjectsInternal(List<IxbElement> elements, Importer importer) throws WTException {
		Object criterionIterator = null;
		return super.findAmongExistingObjectsInternal(elements, importer);
	}

	/**
	 * The update path re-imports only IBA values and then marks each persistable object as
	 * verified.
	 */
	public List<IxbHndHelper.ElementObjectPair> updateObjectsAttributes(List<IxbHndHelper.ElementObjectPair> objs, Importer importer) throws WTException {
		IxbHndHelper.importAttributeBatch(ExpImpForIBAAttr.class, objs, importer);

		for (IxbHndHelper.ElementObjectPair object : objs) {
			// The instanceof test also rejects null, so entries without an object are skipped.
			if (object.object != null && object.object instanceof Persistable) {
				try {
					((Persistable) object.object).getPersistInfo().setVerified(true);
				} catch (WTPropertyVetoException e) {
					// A veto on setVerified aborts the whole batch as a WTException.
					throw new WTException(e);
				}
			}
		}
		return objs;
	}

	@Override
	public Object createObject(IxbElement element, Importer importer) throws WTException {
		// Returns an empty group. Its attributes and links are filled in by the later import
		// steps.
		return new SupersedeGroup();
	}

	/**
	 * Only groups whose federatable info is null are sent for ufid lookup. The map that comes back
	 * replaces ufidFromObjectCache outright.
	 */
	private void setGroupAndLinkUfidCacheForExport(WTCollection supersedeGroups) throws WTException {
		WTSet supersedeGroupWtSet = new WTHashSet();
		Iterator<SupersedeGroup> persistableIterator = supersedeGroups.persistableIterator();
		while (persistableIterator.hasNext()) {
			SupersedeGroup supersedeGroup = persistableIterator.next();
			if (supersedeGroup.getFederatableInfo() == null) {
				supersedeGroupWtSet.add(supersedeGroup);
			}
		}
		ufidFromObjectCache = IxbHndHelper.getUfidsOfObjectsMap(supersedeGroupWtSet);
	}

	@Override
	public List<IxbHndHelper.ElementObjectPair> importObjectsAttributesAfterStore(List<IxbHndHelper.ElementObjectPair> objs, Importer importer) throws WTException {

		
		// The profile point is closed by try-with-resources even if link creation throws.
		try (ProfilePoint pp = ProfilePoint.profileActivity("ProfActivity_ExpImpForSupersedeGroup_importObjectsAttributesAfterStore");) {
			// If a role of a link can't be resolved to a local object, no links are
			// created for the group and the situation is only logged.
			for (IxbHndHelper.ElementObjectPair pair : objs) {
				SupersedeGroup supersedeGroup = (SupersedeGroup) pair.object;
				IxbElement element = pair.element;

				// Links are rebuilt per group before the group attribute batch at the end runs.
				addLinksToSupersedeGroup(supersedeGroup, element, importer);

			}
			IxbHndHelper.importAttributeBatch(ExpImpForSupersedeGroupAttr.class, objs, importer);
		}

		return objs;
	}

	/**
	 * Resolves every supersedeLinkInfo entry of the element. The group's links are replaced only
	 * if every entry resolved both of its roles.
	 */
	private void addLinksToSupersedeGroup(SupersedeGroup supersedeGroup, IxbElement element, Importer importer) throws WTException {
		// This local per-element map shadows the export-side field of the same name.
		HashMap<String, Federatable> ufidFromObjectCache = createUfidToFederatableCache(element);
		WTCollection supersededReferences = new WTHashSet();
		WTCollection supersedingReferences = new WTHashSet();
		Enumeration<IxbElement> supersedeLinkEnumerations = element.getElements("supersedeLinks/supersedeLinkInfo");
		boolean tombstoneIncoherence = false;
		while (supersedeLinkEnumerations.hasMoreElements()) {
			IxbElement supersedeLinkInfo = supersedeLinkEnumerations.nextElement();
			String supersedingUfid = supersedeLinkInfo.getValue("supersedingUfid");
			String supersededReferenceUfid = supersedeLinkInfo.getValue("supersededReferenceUfid");
			String supersededUfid = supersedeLinkInfo.getValue("supersededUfid");
			Persistable supersededRefFederatable = null;
			// A supersededReferenceUfid takes precedence. supersededUfid is used only when it is
			// absent, so an entry carrying both resolves through the reference ufid.
			if (supersededReferenceUfid != null) {
				supersededRefFederatable = resolveLocalObjectByUfid(supersededReferenceUfid, ufidFromObjectCache, importer);
			} else if (supersededUfid != null) {
				supersededRefFederatable = resolveLocalObjectByUfid(supersededUfid, ufidFromObjectCache, importer);
			}
			// The superseding object is looked up in the per-element map first, then through the
			// importer's old-id mapping, and is cast to Mastered.
			Mastered supersedingFederatable = (Mastered) ufidFromObjectCache.get(supersedingUfid);
			if (supersedingFederatable == null) {
				supersedingFederatable = (Mastered) IxbHndHelper.getNewObjectByOldObjectId(supersedingUfid, importer);
			}
			if (supersededRefFederatable != null && supersedingFederatable != null) {
				// Both collections are sets, so a repeated object is added only once to each.
				supersededReferences.add(supersededRefFederatable);
				supersedingReferences.add(supersedingFederatable);
			} else {
				log.debug(
						"One of the roles wasn't resolved to a local object.\n" + "\tsupersededRefFederatable - " + supersededRefFederatable + "\n"
								+ "\tsupersedingFederatable - " + supersedingFederatable);
				log.debug("Returning without creating a SupersedeGroup");
				// One unresolved entry blocks any deletion or creation of links for the whole
				// group, but the loop still visits the remaining entries and logs them.
				tombstoneIncoherence = true;
			}
		}

		WTSet supersedeGroups = new WTHashSet();
		supersedeGroups.add(supersedeGroup);
		if (!tombstoneIncoherence) {
			WTSet supersedeGroupToOldSupersedeLinks = (WTSet) SupersedeHelper.service.findSupersedeLinks(supersedeGroups).get(supersedeGroup);
			if (supersedeGroupToOldSupersedeLinks != null && !supersedeGroupToOldSupersedeLinks.isEmpty()) {
				// The DISABLE_SUPERSEDELINK_DELETE_LISTENER key sits in the current transaction
				// map only around the deletion of the old links.
				SupersedeHelper.getCurrentTransactionMap().put(SupersedeHelper.DISABLE_SUPERSEDELINK_DELETE_LISTENER, new Object());
				PersistenceHelper.manager.delete(supersedeGroupToOldSupersedeLinks);
				SupersedeHelper.getCurrentTransactionMap().remove(SupersedeHelper.DISABLE_SUPERSEDELINK_DELETE_LISTENER);
			}
			// The new links are built from the resolved superseded and superseding collections and
			// stored in one call.
			WTSet supersedeLinks = SupersedeHelper.service.createSupersedeLinksForGroup(supersedeGroup, supersededReferences, supersedingReferences);
			PersistenceHelper.manager.store(supersedeLinks);

		}
	}

	/**
	 * Gathers the distinct ufids under all three keys across every supersedeLinkInfo entry, then
	 * resolves them in a single batch.
	 */
	private HashMap<String, Federatable> createUfidToFederatableCache(IxbElement element) throws WTException {
		Enumeration<IxbElement> supersedeLinkInfos = element.getElements("supersedeLinks/supersedeLinkInfo");
		Collection<String> allUfidsToResolve = new ArrayList<String>();
		while (supersedeLinkInfos.hasMoreElements()) {
			IxbElement info = supersedeLinkInfos.nextElement();
			String supersededUfid = info.getValue("supersededUfid");
			String supersedingUfid = info.getValue("supersedingUfid");
			String supersededReferenceUfid = info.getValue("supersededReferenceUfid");
			// The contains check removes duplicates. For example, two entries both naming
			// superseding ufid "U1" add it to the list once.
			if (supersededUfid != null && !allUfidsToResolve.contains(supersededUfid)) {
				allUfidsToResolve.add(supersededUfid);
			}
			if (supersedingUfid != null && !allUfidsToResolve.contains(supersedingUfid)) {
				allUfidsToResolve.add(supersedingUfid);
			}
			if (supersededReferenceUfid != null && !allUfidsToResolve.contains(supersededReferenceUfid)) {
				allUfidsToResolve.add(supersededReferenceUfid);
			}
		}
		HashMap<String, Federatable> ufidFromObjectCache = null;
		// Access enforcement is turned off for the lookup, and the finally block restores the
		// previous setting even when the lookup throws.
		boolean orginalAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			ufidFromObjectCache = IxbHndCommonHelper.getObjectsOfUfids(allUfidsToResolve);
		} finally {
			SessionServerHelper.manager.setAccessEnforced(orginalAccessEnforced);
		}
		return ufidFromObjectCache;
	}

	private void getSupersedeLinksForExportAndPopulateUfidCache(WTCollection supersedeGroups) throws WTException {
		// An empty group collection skips the lookup and leaves both caches as they were.
		if (supersedeGroups.size() > 0) {
			supersedeGroupToLinksMapCache = SupersedeHelper.service.findSupersedeLinks(supersedeGroups);
			WTSet supersedeLinksAndReferences = new WTHashSet();
			// Walks the groups by reference and fetches each group's link set from the freshly
			// assigned cache.
			WTCollection supersedeGroupKeys = (WTCollection) supersedeGroupToLinksMapCache.wtKeySet();
			Iterator it = supersedeGroupKeys.referenceIterator();
			while (it.hasNext()) {
				WTSet links = (WTSet) supersedeGroupToLinksMapCache.get(it.next());
				Iterator<SupersedeLink> linkIterator = links.persistableIterator();
				while (linkIterator.hasNext()) {
					SupersedeLink link = linkIterator.next();
					supersedeLinksAndReferences.add(link);
					// Both roles are added because exportAttributes needs the superseded and
					// superseding ufids as well as the link's own ufid.
					supersedeLinksAndReferences.add(link.getRoleAObject());
					supersedeLinksAndReferences.add(link.getRoleBObject());
				}
			}
			WTKeyedHashMap ufidFromObjectCache = IxbHndHelper.getUfidsOfObjectsMap(supersedeLinksAndReferences);
			// Merges into the field rather than replacing it, which keeps the group ufids added
			// earlier.
			this.ufidFromObjectCache.putAll(ufidFromObjectCache);
		}
	}

	/**
	 * Checks the per-element map first, then the importer's old-id mapping. It returns null when
	 * neither knows the ufid.
	 */
	private Persistable resolveLocalObjectByUfid(String supersededReferenceUfid, HashMap<String, Federatable> ufidFromObjectCache, Importer importer)
			throws WTException {
		Persistable supersededRefFederatable;
		supersededRefFederatable = ufidFromObjectCache.get(supersededReferenceUfid);
		if (supersededRefFederatable == null) {
			supersededRefFederatable = IxbHndHelper.getNewObjectByOldObjectId(supersededReferenceUfid, importer);
		}
		return supersededRefFederatable;
	}

}
