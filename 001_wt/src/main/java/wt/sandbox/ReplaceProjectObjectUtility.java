/*
 * Replaces old CAD documents with replacement documents, given as a map from each old document to
 * its replacement's reference. Entries are grouped by the old document's folder, and each group is
 * filtered by CAD type, CAD name, family-table status, associated parts and the user's
 * permissions. Inside one transaction, each surviving group has its structure and describe links
 * pointed at the replacements, build histories and old documents deleted, and the replacements'
 * latest iterations shared into the folder's container and added to the sandbox baseline. The only
 * state kept between calls is the logger.
 */
package wt.sandbox;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.AccessPermissionSet;
import wt.conflict.ConflictResolution;
import wt.conflict.ConflictServerHelper;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.EPMDocumentType;
import wt.epm.build.EPMBuildHistory;
import wt.epm.build.EPMBuildRule;
import wt.epm.facade.EPMCommonFacade;
import wt.epm.structure.EPMDescribeLink;
import wt.epm.structure.EPMMemberLink;
import wt.epm.structure.EPMReferenceLink;
import wt.epm.structure.EPMStructureHelper;
import wt.epm.util.EPMConflictType;
import wt.epm.util.EPMResolutionType;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.Folder;
import wt.folder.FolderEntry;
import wt.folder.FolderHelper;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.inf.sharing.DataSharingHelper;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.pom.Transaction;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;
import wt.vc.config.OwnershipIndependentLatestConfigSpec;
import wt.vc.struct.StructHelper;

public class ReplaceProjectObjectUtility {

    private static final Logger logger = LogR.getLogger(ReplaceProjectObjectUtility.class.getName());

    /**
     * Splits the input by each key's folder, runs the folder overload once per group, and merges
     * the per-group results, so the returned map holds only the pairs that were actually replaced.
     * Keys that are not folder entries are dropped before any filtering.
     */
    static WTValuedMap performReplacement(WTValuedMap objToReplacmentObj) throws WTException {
        Map<Folder, WTValuedMap> destFolderToObjsMapToReplace = getDestFolderToObjsMap(objToReplacmentObj);
        WTValuedMap objsReplaced = new WTValuedHashMap();
        for (Map.Entry<Folder, WTValuedMap> entry : destFolderToObjsMapToReplace.entrySet()) {
            Folder destFolder = entry.getKey();
            WTValuedMap objsToReplace = entry.getValue();
            if (logger.isTraceEnabled()) {
                logger.trace("Replacing these objs in " + destFolder);
                logger.trace("    " + objsToReplace);
            }
            // Each folder gets its own filtering and its own transaction, so a failure in a later
            // folder does not undo groups that were already committed.
            objsReplaced.putAll(performReplacement(objsToReplace, destFolder));
        }
        return objsReplaced;
    }

    /**
     * Returns the pairs that passed filterInvalidObjs, and only those are changed; an empty
     * filtered map skips the transaction and is returned as is.
     */
    static WTValuedMap performReplacement(WTValuedMap objToReplacmentObj, Folder destFolder) throws WTException {
        // Filtering is done before the transaction starts, so any permission or type rejection
        // leaves the database untouched.
        WTValuedMap objectsValidToReplace = filterInvalidObjs(objToReplacmentObj, destFolder);
        if (!objectsValidToReplace.isEmpty()) {
            // Link updates, deletes, sharing and baseline changes all commit together or roll back
            // together.
            Transaction trans = new Transaction();
            try {
                trans.start();
                
                // must manage relationships before we delete the object!!!
                updateLinks(objectsValidToReplace);
                
                final WTSet objsToReplace = objectsValidToReplace.wtKeySet();
                // Build histories whose built role points at an old document are removed first, so
                // none of them still point at a deleted document.
                deleteBuildHistories(objsToReplace);
                // Tells the delete below to resolve an object-in-workspace conflict by removing
                // the document from the workspace and deleting it.
                ConflictServerHelper.setInputConflictResolutions(new ConflictResolution[] { new ConflictResolution(EPMConflictType.OBJECT_IN_WORKSPACE, EPMResolutionType.REMOVE_FROM_WORKSPACE_AND_DELETE) });
                PersistenceHelper.manager.delete(objsToReplace);
    
                // share new objs in the same container and destination folder
                WTContainerRef containerRef = destFolder.getContainerReference();
                // The map values are the replacement references, so this is the set of new
                // documents to publish.
                WTCollection objsReplaced = objectsValidToReplace.wtValues();
                // Uses the latest iteration of each replacement, so the copy that is shared is the
                // current one, not the iteration that was named in the input.
                objsReplaced = VersionControlHelper.service.getLatestIterations(objsReplaced, false).wtValues();
                DataSharingHelper.service.shareVersions(objsReplaced, containerRef, destFolder);
                
                // we have to include the new objs in the baseline
                SandboxHelper.service.addToSandboxBaseline(objsReplaced, containerRef, true);
                
                trans.commit();
                // Clearing the reference after commit keeps the finally block from rolling back a
                // committed transaction; any exception before this point leaves trans set, so the
                // work is rolled back.
                trans = null;
            }
            finally {
                if (trans != null) {
                    trans.rollback();
                }
            }
        }
        // Callers get the filtered map, so pairs rejected by filtering show up as missing entries
        // rather than errors.
        return objectsValidToReplace;
    }

    /**
     * Finds build rules whose build-target side touches the given documents and collects the
     * role-A object of each rule; filterInvalidObjs treats these as documents with associated
     * parts.
     */
    static WTSet getEPMDocsHavingAssociatedParts(WTSet objs) throws WTException {
        WTSet objsWithParts = new WTHashSet(objs.size());
        // The result holds link objects, so each one is cast to EPMBuildRule below.
        WTCollection objsWithPartsQR = EPMCommonFacade.getFacade().expand(objs, EPMBuildRule.class, "buildTarget", null, false, true);
        for (Iterator iter = objsWithPartsQR.persistableIterator(); iter.hasNext();) {
            EPMBuildRule buildRule = (EPMBuildRule)iter.next();
            objsWithParts.add(buildRule.getRoleAObject());
        }
        return objsWithParts;
    }

    /**
     * Deletes every build-history link reached from the given documents through the built role.
     */
    private static void deleteBuildHistories(WTCollection objsToReplace) throws WTException {
        WTSet objsToDelete = new WTHashSet();
        WTCollection qr = EPMCommonFacade.getFacade().expand(objsToReplace, EPMBuildHistory.class, "built", null, false, false);
        // Skips the remove call when no histories exist.
        if (qr.size() > 0) {
            objsToDelete.addAll(qr);
            PersistenceServerHelper.manager.remove(objsToDelete);
        }
    }

    /**
     * Keeps only the pairs the user may replace. Each step narrows the pairs left by the step
     * before: folder and container rights first, then type and name, then parts, then delete
     * rights on the old document, then rights on the replacement and its container, then MODIFY on
     * linked objects.
     */
    static WTValuedMap filterInvalidObjs(WTValuedMap oldObjToNewObj, Folder destFolder) throws WTException {
        WTValuedMap emptyMap = new WTValuedHashMap();
        boolean usersHasModifyPermissionsOnDestFolder = AccessControlHelper.manager.hasAccess(destFolder, AccessPermission.MODIFY);
        // The container CREATE check runs only when folder MODIFY passed; either one failing
        // rejects the whole group.
        boolean usersHasCreatePermissionsOnDestFolderContainer = usersHasModifyPermissionsOnDestFolder && AccessControlHelper.manager.hasAccess(destFolder.getContainerReference(), AccessPermission.CREATE);
        if (!usersHasModifyPermissionsOnDestFolder || !usersHasCreatePermissionsOnDestFolderContainer) {
            logger.debug("The user does not have access to share to the target location, returning an empty map.");
            return emptyMap;
        }
        
        // replacement criteria:
        //     1. identical EPMDocumentType (Component or Format)
        //     2. CAD name matches (case-insensitive)
        //     3. EPMDoc is not a family table generic
        
        // Criteria 1, 2 and 3
        WTValuedMap objectsValidToReplace = filterByCADTypeAndReplacementObj(oldObjToNewObj);
        // Old documents that passed the type and name checks; the parts filter below removes
        // documents from this set.
        WTSet oldObjs = objectsValidToReplace.wtKeySet();
        // must not have associated parts
        oldObjs.removeAll(getEPMDocsHavingAssociatedParts(oldObjs));
        
        // Old documents the current user may delete.
        WTSet oldObjsToDelete = filterByDeletePermission(oldObjs);
        // Looks up the replacements of the deletable old documents, keeps those with READ,
        // CHANGE_PERMISSIONS, DOWNLOAD and MODIFY, then keeps those whose container the user can
        // read; the result is a set of replacement objects, not old ones.
        WTSet oldObjsHavingReadAccessToContainer = filterByReadPermissionOnObjContainers(filterByShareAndModifyPermissionsOnPDMObjs(getValues(oldObjsToDelete, objectsValidToReplace)));
        // A pair survives only if its key is deletable and its value is in the permitted
        // replacement set; for example keys {A,B}, map {A->X,B->Y} and permitted {X} give {A->X}.
        objectsValidToReplace = getIntersection(oldObjsToDelete, oldObjsHavingReadAccessToContainer, objectsValidToReplace);
        // Old documents whose linked objects all pass the MODIFY checks, run on the keys left by
        // the previous step.
        final WTSet linkedObjs = filterByModifyPermissionOnLinkedObjs(objectsValidToReplace.wtKeySet());
        // The permitted replacement set is applied again, so the map keeps only pairs whose key
        // passed the link check and whose value passed the earlier check.
        objectsValidToReplace = getIntersection(linkedObjs, oldObjsHavingReadAccessToContainer, objectsValidToReplace);
        
        return objectsValidToReplace;
    }
    
    /**
     * True only for masters whose document type is CADCOMPONENT or FORMAT; any other type is not
     * replaced.
     */
    private static boolean isValidCADType(EPMDocumentMaster master) {
        if (master.getDocType().equals(EPMDocumentType.toEPMDocumentType("CADCOMPONENT")) || master.getDocType().equals(EPMDocumentType.toEPMDocumentType("FORMAT"))) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Builds a new map of pairs where both sides are EPMDocuments, the old one has family-table
     * status 0, the old master is a component or format, and both masters share a CAD name
     * regardless of case. For example, old name BOLT.PRT and new name bolt.prt match.
     */
    static WTValuedMap filterByCADTypeAndReplacementObj(WTValuedMap objToReplacmentObj) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("filterByCADTypeAndReplacementObj ~~~ ");
            logger.trace("    objToReplacmentObj = " + objToReplacmentObj);
        }
        WTValuedMap validObjToReplacmentObjs = new WTValuedHashMap(objToReplacmentObj.size());
        final WTSet oldObjs = objToReplacmentObj.wtKeySet();
        // Non-EPMDocument keys are dropped before the loop, so the cast below only ever sees
        // EPMDocuments.
        oldObjs.retainAll(EPMDocument.class, true);
        // The values are copied into a new set, so the replacement filter does not touch the input
        // map's values.
        final WTSet replacementObjs = new WTHashSet(objToReplacmentObj.wtValues());
        replacementObjs.retainAll(EPMDocument.class, true);
        
        // Both maps also act as load filters, because getDocToMasterMap skips documents that could
        // not be loaded.
        final WTValuedMap docToMasterMap = getDocToMasterMap(oldObjs);
        final WTValuedMap docToMasterMap2 = getDocToMasterMap(replacementObjs);
        
        EPMDocumentMaster master1 = null;
        EPMDocumentMaster master2 = null;
        for (Iterator iter = oldObjs.persistableIterator(); iter.hasNext();) {
            EPMDocument doc1 = (EPMDocument)iter.next();
            // Documents with any other family-table status are skipped (criterion 3 above).
            if (doc1.getFamilyTableStatus() == 0) {
                master1 = (EPMDocumentMaster)docToMasterMap.getPersistable(doc1);
                if (isValidCADType(master1)) {
                    // The replacement is read back from the input map, since the loop runs over
                    // the filtered key set.
                    WTReference ref2 = objToReplacmentObj.getReference(doc1);
                    if (ref2 != null) {
                        master2 = (EPMDocumentMaster)docToMasterMap2.getPersistable(ref2);
                        // A null master means the replacement was not an EPMDocument or could not
                        // be loaded, so the pair is dropped.
                        if ((master2 != null) && master1.getCADName().equalsIgnoreCase(master2.getCADName())) {
                            validObjToReplacmentObjs.put(doc1, ref2);
                        }
                    }
                }
            }
        }
        
        if (logger.isTraceEnabled()) {
            logger.trace("    VALID objToReplacmentObj = " + validObjToReplacmentObjs);
        }
        return validObjToReplacmentObjs;
    }

    /**
     * Returns the subset of the given objects on which the session principal has DELETE.
     */
    static WTSet filterByDeletePermission(WTSet objs) throws WTException {
        AccessPermissionSet userPermissions = new AccessPermissionSet(AccessPermission.DELETE);
        WTPrincipal userPrincipal = SessionHelper.getPrincipal();
        return AccessControlHelper.manager.filterObjects(userPrincipal, objs, userPermissions);
    }

    /**
     * Requires all four permissions; an object lacking any one of them is left out.
     */
    static WTSet filterByShareAndModifyPermissionsOnPDMObjs(WTSet objs) throws WTException {
        AccessPermissionSet userPermissions = new AccessPermissionSet(AccessPermission.READ);
        userPermissions.add(AccessPermission.CHANGE_PERMISSIONS);
        userPermissions.add(AccessPermission.DOWNLOAD);
        userPermissions.add(AccessPermission.MODIFY);
        WTPrincipal userPrincipal = SessionHelper.getPrincipal();
        return AccessControlHelper.manager.filterObjects(userPrincipal, objs, userPermissions);
    }

    /**
     * Keeps objects whose container the user can read. Containers are gathered into one set first,
     * so access is checked once per distinct container rather than once per object. Every object
     * must be WTContained or the cast fails.
     */
    static WTSet filterByReadPermissionOnObjContainers(WTSet objs) throws WTException {
        WTSet filteredObjs = new WTHashSet();
        
        WTSet containers = new WTHashSet();
        for (Iterator iter = objs.persistableIterator(); iter.hasNext();) {
            WTContained obj = (WTContained)iter.next();
            containers.add(obj.getContainerReference());
        }
        
        AccessPermissionSet userPermissions = new AccessPermissionSet(AccessPermission.READ);
        WTPrincipal userPrincipal = SessionHelper.getPrincipal();
        // Containers that pass the READ check; objects are then kept by looking up their own
        // container reference in this set.
        WTSet validContainers = AccessControlHelper.manager.filterObjects(userPrincipal, containers, userPermissions);
        
        WTContainerRef containerRef;
        for (Iterator iter = objs.persistableIterator(); iter.hasNext();) {
            WTContained obj = (WTContained)iter.next();
            containerRef = obj.getContainerReference();
            if (validContainers.contains(containerRef)) {
                filteredObjs.add(obj);
            }
        }
        
        return filteredObjs;
    }

    /**
     * Runs four link checks in a fixed chain, each on the survivors of the one before: describe
     * links, used-by links, referenced-by links, then outgoing references. A document survives
     * only if every kind of linked object it has allows MODIFY.
     */
    private static WTSet filterByModifyPermissionOnLinkedObjs(WTSet oldObjs) throws WTException {
        WTSet linkedObjs = new WTHashSet();
        
        linkedObjs = filterByModifyPermissionOnDescribedObjs(oldObjs);
        linkedObjs = filterByModifyPermissionOnUsedByObjs(linkedObjs);
        linkedObjs = filterByModifyPermissionOnReferencedByObjs(linkedObjs);
        linkedObjs = filterByModifyPermissionOnReferencedObjs(linkedObjs);
        
        return linkedObjs;
    }

    /**
     * Finds the describe links of the given documents and keeps documents whose linked objects the
     * user may modify.
     */
    static WTSet filterByModifyPermissionOnDescribedObjs(WTSet oldObjs) throws WTException {
        WTKeyedMap describesMap = null;
        WTSet linkedObjs = null;
        // Access checks are switched off only for navigation, so links to objects the user cannot
        // read are still found and then fail the MODIFY check; the finally block restores the
        // previous setting even when navigation throws.
        boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            describesMap = StructHelper.service.navigateDescribes(oldObjs, true);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(enforce);
        }
        linkedObjs = filterByModifyPermissionOnCollectionOfObjs(oldObjs, describesMap);
        return linkedObjs;
    }

    /**
     * Used-by links point at masters, so the check is done on masters and then mapped back to
     * documents.
     */
    static WTSet filterByModifyPermissionOnUsedByObjs(WTSet oldObjs) throws WTException {
        WTKeyedMap usedByMap = null;
        WTSet linkedObjs = null;
        // Maps each document to its master; documents that could not be loaded are absent here and
        // so drop out of the result.
        final WTValuedMap docToMaster1Map = getDocToMasterMap(oldObjs);
        final WTSet oldMasterObjs = new WTHashSet(docToMaster1Map.wtValues());
        
        boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            usedByMap = EPMStructureHelper.service.navigateUsedBy(oldMasterObjs, null, true);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(enforce);
        }
        // The filter returns allowed masters, and getIntersection keeps each document whose master
        // is among them; the key set is the surviving documents.
        final WTValuedMap linkedObjsWithMaster = getIntersection(oldObjs, filterByModifyPermissionOnCollectionOfObjs(oldMasterObjs, usedByMap), docToMaster1Map);
        linkedObjs = linkedObjsWithMaster.wtKeySet();
        return linkedObjs;
    }

    /**
     * Same master-based check as the used-by filter, for documents that reference-by links point
     * at through their masters.
     */
    static WTSet filterByModifyPermissionOnReferencedByObjs(WTSet oldObjs) throws WTException {
        WTKeyedMap referencedByMap = null;
        WTSet linkedObjs = null;
        final WTValuedMap docToMaster1Map = getDocToMasterMap(oldObjs);
        final WTSet oldMasterObjs = new WTHashSet(docToMaster1Map.wtValues());
        
        boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            referencedByMap = EPMStructureHelper.service.navigateReferencedBy(oldMasterObjs, null, true);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(enforce);
        }
        // Keeps documents whose master passed the MODIFY check on its referencing objects.
        final WTValuedMap linkedObjsWithMaster = getIntersection(oldObjs, filterByModifyPermissionOnCollectionOfObjs(oldMasterObjs, referencedByMap), docToMaster1Map);
        linkedObjs = linkedObjsWithMaster.wtKeySet();
        return linkedObjs;
    }

    /**
     * Checks outgoing reference links; the navigation returns masters, so they are swapped for
     * their latest document iterations before the MODIFY check.
     */
    static WTSet filterByModifyPermissionOnReferencedObjs(WTSet oldObjs) throws WTException {
        WTKeyedMap referencedMap = null;
        WTSet linkedObjs = null;
        
        // we are navigating to masters
        boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            referencedMap = EPMStructureHelper.service.navigateReferences(oldObjs, null, true);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(enforce);
        }
        // With no references at all, every input document passes unchanged.
        if (referencedMap.isEmpty()) { 
            linkedObjs = oldObjs;
        }
        else {
            linkedObjs = filterByModifyPermissionOnCollectionOfObjs(oldObjs, replaceMasterWithLatestIteration(referencedMap));
        }
        
        return linkedObjs;
    }

    /**
     * Keeps each object whose linked objects all allow MODIFY, plus objects that have no entry in
     * the map. For example, objs {A,B,C} with links A->{L1}, B->{L2,L3} and MODIFY only on L1 and
     * L2 keep A and C and drop B.
     */
    private static WTSet filterByModifyPermissionOnCollectionOfObjs(WTSet objs, WTKeyedMap linkedMap) throws WTException {
        WTSet filteredObjs = new WTHashSet(objs.size());
        // An empty link map means nothing needs checking, so every object passes.
        if (linkedMap.isEmpty()) {
            filteredObjs.addAll(objs);
        }
        else {
            WTSet linkedObjs = new WTHashSet();
            for (Iterator iter = linkedMap.values().iterator(); iter.hasNext();) {
                WTCollection col = (WTCollection)iter.next();
                linkedObjs.addAll(col);
            }
            
            AccessPermissionSet userPermissions = new AccessPermissionSet(AccessPermission.MODIFY);
            WTPrincipal userPrincipal = SessionHelper.getPrincipal();
            // One access check over the union of all linked objects, rather than one per object.
            WTSet preValidLinkedObjs = AccessControlHelper.manager.filterObjects(userPrincipal, linkedObjs, userPermissions);
            // this will filter out both:
            //     1. those whose linked objs lack MODIFY permission,
            //     2. as well as those objs w/o valid links
            
            for (Iterator iter = objs.referenceIterator(); iter.hasNext();) {
                WTReference objRef = (WTReference) iter.next();
                // When no linked object allows MODIFY, only objects without links can pass; in the
                // example above with no MODIFY on L1, L2 or L3, only C is kept.
                if (preValidLinkedObjs.isEmpty()) {
                    // there are no objs in the entire collection that have a link w/ modify access
                    if (linkedMap.get(objRef) == null) {
                        filteredObjs.add(objRef);
                    }
                }
                else {
                    WTCollection linkedObjsViaLinkedObjRef = (WTCollection) linkedMap.get(objRef);
                    // containsAll requires every linked object to pass, so a single unmodifiable
                    // link drops the object.
                    if ((linkedObjsViaLinkedObjRef == null) || (preValidLinkedObjs.containsAll(linkedObjsViaLinkedObjRef))) {
                        filteredObjs.add(objRef);
                    }
                }
            }
        }
        return filteredObjs;
    }
    
    /**
     * Moves links from old to new objects. Used-by and referenced-by links are keyed by masters,
     * while reference and describe links are keyed by document iterations, so two maps are used.
     */
    private static void updateLinks(final WTValuedMap objectsValidToReplace) throws WTException {
        // Maps each old document's master to its replacement's master.
        final WTValuedMap masterObjsValidToReplace = getMasterToMasterMap(objectsValidToReplace);
        
        // update "uses" links first
        updateUsedByRelationship(masterObjsValidToReplace);
        updateReferencedByRelationship(masterObjsValidToReplace);
        // Reference and describe links are moved using the old-to-new document map.
        updateReferencesRelationship(objectsValidToReplace);
        updateDescribesRelationship(objectsValidToReplace);
    }

    /**
     * Points every member link that uses an old master at the matching new master, then writes all
     * changed links in one update call.
     */
    static void updateUsedByRelationship(WTValuedMap masterObjsValidToReplace) throws WTException {
        // Links are found by the old masters before anything is deleted.
        final WTKeyedMap oldUsedByMap = EPMStructureHelper.service.navigateUsedBy(masterObjsValidToReplace.wtKeySet(), null, false);
        if (oldUsedByMap.isEmpty()) {
            // nothing to update
            return;
        }
        
        WTSet linksToUpdate = new WTHashSet();
        WTReference newMasterRef = null;
        EPMDocumentMaster newMaster = null;
        
        // Every pair is visited; pairs whose old master has no member link are passed over by the
        // null check below.
        for (Iterator iter = masterObjsValidToReplace.entrySet().iterator(); iter.hasNext();) {
            WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) iter.next();
            final WTReference oldMasterRef = entry.getKeyAsReference();
            newMasterRef = (WTReference) entry.getValue();
            newMaster = (EPMDocumentMaster) newMasterRef.getObject();
            
            WTSet linksToOldMaster = (WTSet) oldUsedByMap.get(oldMasterRef);
            if (linksToOldMaster != null) {
                EPMMemberLink linkToOldMaster = null;
                for (Iterator iter2 = linksToOldMaster.persistableIterator(); iter2.hasNext();) {
                    linkToOldMaster = (EPMMemberLink) iter2.next();
                    try {
                        // The setter's veto exception is wrapped so callers only deal with
                        // WTException, and the transaction rolls back.
                        linkToOldMaster.setUses(newMaster);
                    } catch (WTPropertyVetoException e) {
                        throw new WTException(e);
                    }
                    linksToUpdate.add(linkToOldMaster);
                }
            }
        }
        
        // Batch update of every changed link; it is reached only when at least one used-by link
        // exists.
        PersistenceServerHelper.manager.update(linksToUpdate);
    }


    /**
     * Moves reference links that point at an old master so they point at the new master, then
     * saves them together.
     */
    static void updateReferencedByRelationship(WTValuedMap masterObjsValidToReplace) throws WTException {
        final WTKeyedMap oldReferencedByMap = EPMStructureHelper.service.navigateReferencedBy(masterObjsValidToReplace.wtKeySet(), null, false);
        if (oldReferencedByMap.isEmpty()) {
            // nothing to update
            return;
        }
        
        WTSet linksToUpdate = new WTHashSet();
        WTReference newMasterRef = null;
        EPMDocumentMaster newMaster = null;
        
        for (Iterator iter = masterObjsValidToReplace.entrySet().iterator(); iter.hasNext();) {
            WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) iter.next();
            final WTReference oldMasterRef = entry.getKeyAsReference();
            newMasterRef = (WTReference) entry.getValue();
            newMaster = (EPMDocumentMaster) newMasterRef.getObject();
            
            WTSet linksToOldMaster = (WTSet) oldReferencedByMap.get(oldMasterRef);
            if (linksToOldMaster != null) {
                EPMReferenceLink linkToOldMaster = null;
                for (Iterator iter2 = linksToOldMaster.persistableIterator(); iter2.hasNext();) {
                    linkToOldMaster = (EPMReferenceLink) iter2.next();
                    try {
                        // Only the references side changes; the referencing document stays the
                        // same.
                        linkToOldMaster.setReferences(newMaster);
                    } catch (WTPropertyVetoException e) {
                        throw new WTException(e);
                    }
                    linksToUpdate.add(linkToOldMaster);
                }
            }
        }
        
        PersistenceServerHelper.manager.update(linksToUpdate);
    }

    /**
     * Moves outgoing reference links off each old document by making the new document the
     * referencing side.
     */
    static void updateReferencesRelationship(WTValuedMap objsValidToReplace) throws WTException {
        final WTKeyedMap oldReferencesMap = EPMStructureHelper.service.navigateReferences(objsValidToReplace.wtKeySet(), null, false);
        if (oldReferencesMap.isEmpty()) {
            // nothing to update
            return;
        }
        WTSet linksToUpdate = new WTHashSet();
        WTReference newObjRef = null;
        EPMDocument newObj = null;
        
        for (Iterator iter = objsValidToReplace.entrySet().iterator(); iter.hasNext();) {
            WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) iter.next();
            final WTReference oldObjRef = entry.getKeyAsReference();
            newObjRef = (WTReference) entry.getValue();
            newObj = (EPMDocument) newObjRef.getObject();
            
            WTSet linksToOldObj = (WTSet) oldReferencesMap.get(oldObjRef);
            if (linksToOldObj != null) {
                EPMReferenceLink linkToOldObj = null;
                for (Iterator iter2 = linksToOldObj.persistableIterator(); iter2.hasNext();) {
                    linkToOldObj = (EPMReferenceLink) iter2.next();
                    try {
                        // The referenced master stays the same; only the referencing document
                        // changes.
                        linkToOldObj.setReferencedBy(newObj);
                    } catch (WTPropertyVetoException e) {
                        throw new WTException(e);
                    }
                    linksToUpdate.add(linkToOldObj);
                }
            }
        }
        
        PersistenceServerHelper.manager.update(linksToUpdate);
    }

    /**
     * Repoints describe links from each old document to its replacement; these link sets are read
     * as lists, not sets.
     */
    static void updateDescribesRelationship(WTValuedMap objsValidToReplace) throws WTException {
        final WTKeyedMap oldDescribesMap = StructHelper.service.navigateDescribes(objsValidToReplace.wtKeySet(), false);
        if (oldDescribesMap.isEmpty()) {
            // nothing to update
            return;
        }
        
        WTSet linksToUpdate = new WTHashSet();
        WTReference newObjRef = null;
        EPMDocument newObj = null;
        
        for (Iterator iter = objsValidToReplace.entrySet().iterator(); iter.hasNext();) {
            WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) iter.next();
            final WTReference oldObjRef = entry.getKeyAsReference();
            newObjRef = (WTReference) entry.getValue();
            newObj = (EPMDocument) newObjRef.getObject();
            
            WTList linksToOldObj = (WTList) oldDescribesMap.get(oldObjRef);
            if (linksToOldObj != null) {
                EPMDescribeLink linkToOldObj = null;
                for (Iterator iter2 = linksToOldObj.persistableIterator(); iter2.hasNext();) {
                    linkToOldObj = (EPMDescribeLink) iter2.next();
                    try {
                        // Only the described-by side changes; the other end of each link stays the
                        // same.
                        linkToOldObj.setDescribedBy(newObj);
                    } catch (WTPropertyVetoException e) {
                        throw new WTException(e);
                    }
                    linksToUpdate.add(linkToOldObj);
                }
            }
        }
        
        PersistenceServerHelper.manager.update(linksToUpdate);
    }

    /**
     * Builds a map with the same keys in which each master in a value set is swapped for its
     * latest EPMDocument iteration. A master with no entry in the latest-iteration map contributes
     * whatever get returns for it.
     */
    private static WTKeyedMap replaceMasterWithLatestIteration(WTKeyedMap masterKeyedMap) throws WTException {
        WTKeyedMap iterKeyedMap = new WTKeyedHashMap(masterKeyedMap.size());
        
        WTSet allMasterObjs = new WTHashSet();
        WTCollection col = null;
        for (Iterator iter = masterKeyedMap.values().iterator(); iter.hasNext();) {
            col = (WTCollection)iter.next();
            allMasterObjs.addAll(col);
        }
        
        // Latest iterations for all masters are found in one query rather than one per key.
        WTValuedMap masterToIterMap = getMasterToLatestIterationMap(allMasterObjs);
        
        WTReference newObjRef = null;
        WTCollection masterObjs = null;
        WTSet iterObjs = null;
        Object iterObj = null;
        for (Iterator iter = masterKeyedMap.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            masterObjs = (WTSet)entry.getValue();
            iterObjs = new WTHashSet(masterObjs.size());
            for (Iterator iter2 = masterObjs.iterator(); iter2.hasNext();) {
                newObjRef = (WTReference) iter2.next();
                // The lookup goes by master reference, matching the keys of the latest-iteration
                // map.
                iterObj = masterToIterMap.get(newObjRef);
                iterObjs.add(iterObj);
            }
            iterKeyedMap.put((WTReference)entry.getKey(), iterObjs);
        }
        
        return iterKeyedMap;
    }
    
    /**
     * Loads every version of the given masters and maps each master to its latest iteration.
     */
    private static WTValuedMap getMasterToLatestIterationMap(WTSet masterObjs) throws WTException {
        Mastered master = null;
        
        QueryResult qr = null;
        EPMDocument doc = null;
        boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            // All versions are read with access checks off, so masters whose iterations the user
            // cannot read still get an entry; the previous setting is restored in finally.
            qr = VersionControlHelper.service.allVersionsOf(masterObjs, EPMDocument.class);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(enforce);
        }
        
        WTKeyedMap masterToAllIterMap = new WTKeyedHashMap(masterObjs.size());
        Vector vector = null;
        while (qr.hasMoreElements()) {
            doc = (EPMDocument) qr.nextElement();
            master = doc.getMaster();
            // Groups the loaded iterations by master, creating the vector the first time a master
            // is seen.
            vector = (Vector)masterToAllIterMap.get(master);
            if (vector == null) {
                vector = new Vector();
                masterToAllIterMap.put(master, vector);
            }
            vector.add(doc);
        }
        
        WTValuedMap masterToLatestIterationObjsMap = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(masterObjs.size()));
        for (Iterator iter = masterToAllIterMap.entrySet().iterator(); iter.hasNext();) {
            WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) iter.next();
            master = (Mastered) entry.getKeyAsPersistable();
            vector = (Vector)entry.getValue();
            
            Persistable latestIterationObj = null;
            QueryResult resultQR = null;
            // A single iteration is the latest by definition, so the config spec is skipped.
            if (vector.size() == 1) {
                // only one iteration exists
                latestIterationObj = (Persistable) vector.firstElement();
            }
            else if (vector.size() > 1) {
                // With several iterations, the config spec picks one, and its first result is
                // taken as the latest.
                resultQR = new QueryResult(new ObjectVector(vector));
                resultQR = new OwnershipIndependentLatestConfigSpec().process(resultQR);
                if ((resultQR != null) && (resultQR.size() > 0)) {
                    latestIterationObj = (Persistable) resultQR.nextElement();
                }
            }
            else {
                // Throws, and so aborts the whole filter, if a master has an empty iteration list.
                throw new WTException(master + " -- no latest iteration found.");
            }
            
            
            // A config spec that returns nothing leaves the master out of the result instead of
            // mapping it to null.
            if (latestIterationObj != null) {
                masterToLatestIterationObjsMap.put(master, latestIterationObj);
            }
        }
        return masterToLatestIterationObjsMap;
    }

    /**
     * Collects the values the map holds for the given keys; a key with no entry adds the map's get
     * result for it.
     */
    private static WTSet getValues(WTSet objs, WTValuedMap objsMap) {
        WTSet values = new WTHashSet(objs.size());
        WTReference mapKeyRef = null;
        Object mapValueRef = null;
        for (Iterator iter = objs.referenceIterator(); iter.hasNext();) {
            mapKeyRef = (WTReference) iter.next();
            mapValueRef = objsMap.get(mapKeyRef);
            values.add(mapValueRef);
        }
        return values;
    }

    /**
     * Maps each document to its master reference, skipping documents whose load throws
     * WTRuntimeException; callers use missing entries to drop those documents.
     */
    private static WTValuedMap getDocToMasterMap(WTSet docs) throws WTException {
        logger.trace("getDocToMasterMap...");
        WTValuedMap docToMasterMap = new WTValuedHashMap(docs.size());
        EPMDocument doc = null;
        for (Iterator iter = docs.referenceIterator(); iter.hasNext();) {
            WTReference ref = (WTReference) iter.next();
            try {
                doc = (EPMDocument)ref.getObject();
                docToMasterMap.put(doc, doc.getMasterReference());
            }
            catch (WTRuntimeException e) {
                // the object could not be loaded; skip it
                if (logger.isDebugEnabled()) {
                    logger.debug("Not authorized to one EPMDocuments " + ref);
                }
            }
        }
        // Loads all masters in one batch, so the later getDocType and getCADName calls work on
        // loaded objects.
        docToMasterMap.wtValues().inflate();
        return docToMasterMap;
    }

    /**
     * Turns each old-to-new document pair into an old-master-to-new-master pair for the
     * master-level link updates; two old documents with the same master end up as one entry.
     */
    private static WTValuedMap getMasterToMasterMap(WTValuedMap objsMap) throws WTException {
        WTValuedMap newMasterObjsMap = new WTValuedHashMap(objsMap.size());
        EPMDocument oldDoc = null;
        EPMDocument newDoc = null;
        
        for (Iterator iter = objsMap.entrySet().iterator(); iter.hasNext();) {
            WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) iter.next();
            oldDoc = (EPMDocument) entry.getKeyAsPersistable();
            newDoc = (EPMDocument) ((WTReference)entry.getValue()).getObject();
            newMasterObjsMap.put(oldDoc.getMasterReference(), newDoc.getMasterReference());
        }
        return newMasterObjsMap;
    }

    /**
     * Keeps each key whose mapped value is in the values set and returns a new map of those pairs;
     * the input map is not changed.
     */
    private static WTValuedMap getIntersection(WTSet keys, WTSet values, WTValuedMap map) {
        WTValuedMap validMap = new WTValuedHashMap();
        // If any input is empty, no pair can match, so an empty map is returned without iterating.
        if (keys.isEmpty() || values.isEmpty() || map.isEmpty()) {
            return validMap;
        }
        
        WTReference key = null;
        WTReference value = null;
        for (Iterator iter = keys.referenceIterator(); iter.hasNext();) {
            key = (WTReference) iter.next();
            value = map.getReference(key);
            // Values are compared as references, which is why the values sets hold references from
            // the same objects.
            if (values.contains(value)) {
                validMap.put(key, value);
            }
        }
        return validMap;
    }
    
    /**
     * Groups the replacement pairs by the folder holding each old object, so that each folder's
     * permissions and container are checked once. For example, A and B in folder F1 and C in F2
     * give F1->{A,B} and F2->{C}.
     */
    private static Map<Folder, WTValuedMap> getDestFolderToObjsMap(WTValuedMap objToReplaceObj) throws WTException {
        Map<Folder, WTValuedMap> destFolderObjsMap = new HashMap<Folder, WTValuedMap>();
        WTValuedMap objsMapforThisFolder = null;
        Persistable key = null;
        Folder destFolder = null;
        for (Iterator iter = objToReplaceObj.entrySet().iterator(); iter.hasNext();) {
            WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) iter.next();
            key = entry.getKeyAsPersistable();
            // Only folder entries have a folder to share into; other keys are logged at debug
            // level and left out.
            if (key instanceof FolderEntry) {
                destFolder = FolderHelper.getFolder((FolderEntry)key);
                objsMapforThisFolder = destFolderObjsMap.get(destFolder);
                if (objsMapforThisFolder == null) {
                    // first iteration for this dest folder
                    objsMapforThisFolder = new WTValuedHashMap();
                    destFolderObjsMap.put(destFolder, objsMapforThisFolder);
                }
                // Each pair is copied as is into its folder's map, so the replacement value is
                // carried over unchanged.
                objsMapforThisFolder.put(key, entry.getValue());
            }
            else if (logger.isDebugEnabled()) {
                logger.debug("skipping this obj because the destination folder is unknown --> " + key);
            }
        }
        return destFolderObjsMap;
    }

}
