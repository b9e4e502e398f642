/*
 * Removes a set of persistent objects, together with what they pull in, inside one transaction
 * while the mark-for-delete access check is bypassed. execute widens the input with folder
 * contents, matching shared subfolder maps and original-copy share references, then finds sandbox
 * checkouts and drops those in the deprecated IOP state. It refreshes the whole set and stores it
 * in the transaction global map, then sorts each reference into WIP checkouts, share maps or
 * everything else. Those buckets are processed in a fixed order: undo WIP checkouts, undo or
 * conflict-check sandbox checkouts, remove shares, then delete the rest with folders last. A flag
 * passed from step to step makes each later step refresh its set first, so objects that earlier
 * steps already removed are dropped.
 */
package wt.sandbox;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.fc.delete.MarkForDeleteAccessController;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.folder.IteratedFoldered;
import wt.inf.sharing.DataSharingHelper;
import wt.inf.sharing.SharedContainerMap;
import wt.log4j.LogR;
import wt.pom.Transaction;
import wt.util.SortedEnumeration;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.VersionReference;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

class RemoveObjects {

    private static final String CLASS_NAME = RemoveObjects.class.getName();
    private static final Logger logger = LogR.getLogger(RemoveObjects.CLASS_NAME);
    private static final String EXCLUDED_CLASS_PROPERTY_KEY = CLASS_NAME + ".excludedClasses";

    /**
     * An empty input returns before any transaction starts or the bypass flag is touched.
     * removeSBCheckouts decides whether sandbox checkouts are undone or only checked for delete
     * conflicts.
     */
    static void execute(final WTCollection inputCollection, final boolean removeSBCheckouts) throws WTException, WTPropertyVetoException {

        if (inputCollection.isEmpty())
            return;

        Transaction tx = new Transaction();
        // Records whether the caller already had the bypass on, so the finally block clears it
        // only when this method was the one that set it.
        boolean markforDeleteBypass = MarkForDeleteAccessController.isBypassMarkforDeleteController();

        try {
            tx.start();

            MarkForDeleteAccessController.setBypassMarkforDeleteController();

            // OBJECT_IDENTIFIER is ORed into the caller's key mask, and every set built in this
            // method reuses this one mask.
            final int mask = inputCollection.getKeyMask() | CollectionsHelper.OBJECT_IDENTIFIER;
            //Step 1. Get complete list of objects to delete
            final WTSet toDeleteSet = new WTHashSet(inputCollection, mask);
            // Excluded classes are removed from the copy of the input before it is expanded.
            // Folder contents are filtered again inside addFolderContents.
            removeExcludedClasses(toDeleteSet);
            addFolderContents(toDeleteSet, inputCollection);
            logger.trace("StandardSandboxService: after addFolderChildren()");
            addSharedSubFolders(toDeleteSet, inputCollection);
            logger.trace("StandardSandboxService: after addSharedSubFolders()");

            // The result is cast to WTSet on the next line and then edited in place, so the set
            // that is filtered here is the one used for bucketing and for undoing checkouts.
            final Collection sbCheckouts = SandboxHelper.service.getSandboxWorkingCopySubset(toDeleteSet, true);
            logger.trace("StandardSandboxService: after getSandboxWorkingCopySubset()");

            // Filter out Deprecated SB checkouts
            final WTSet sbCheckoutsSet = (WTSet) sbCheckouts;
            filterOutDeprecatedRefs(sbCheckoutsSet);

            // Runs after the deprecated filter, so deprecated checkouts are not passed to the
            // service. The helper does nothing when no checkouts remain.
            addOriginalCopyShareRefs(toDeleteSet, sbCheckoutsSet);
            logger.trace("StandardSandboxService: after  addOriginalCopyShareRefs()");

            // Step 3. refresh the complete list
            CollectionsHelper.manager.refresh(toDeleteSet, Utilities.REFRESH_LOCK_AND_REMOVE_DELETED_SPEC);
            logger.trace("StandardSandboxService: after  refresh()");
            //Store the entire set in the transaction map
            updateTransactionMap(toDeleteSet);

            // Put objects into appropriate buckets to be removed ###########
            //Step 4. Put the complete list of objects into the appropriate buckets
            final WTHashSet wipCheckouts = new WTHashSet(16, mask);
            final WTHashSet sharedMasters = new WTHashSet(16, mask);
            final WTHashSet anyOthers = new WTHashSet(16, mask);
            // Each Workable working copy goes into wipCheckouts. If it is also a sandbox checkout
            // it stops there, otherwise it falls through. SharedContainerMap references go only to
            // sharedMasters. Everything else that is left goes to anyOthers. For example, a
            // working copy that is not in sbCheckoutsSet ends up in both wipCheckouts and
            // anyOthers.
            for (Iterator i = toDeleteSet.iterator(); i.hasNext();) {
                WTReference ref = (WTReference) i.next();
                Class cls = ref.getReferencedClass();
                if (cls == null) {
                    //skip references without a resolvable class
                    continue;
                }
                // Only here is the object resolved with getObject, because isWorkingCopy needs the
                // Workable itself and not its reference.
                if (Workable.class.isAssignableFrom(cls)) {
                    Workable w = (Workable) ref.getObject();
                    if (WorkInProgressHelper.isWorkingCopy(w))
                        wipCheckouts.add(w);
                    //fall through intentionally to sbCheckouts stuff below
                    //To achieve sbCheckout behavior (instead of wip checkout behavior) skip to next iteration.
                    if (sbCheckoutsSet.contains(ref)) {
                        continue;
                    }
                }
                if (SharedContainerMap.class.isAssignableFrom(cls)) {
                    sharedMasters.add(ref);
                    continue;
                }

                anyOthers.add(ref);
            }
            // End Put objects into appropriate buckets ######################

            // Start Actual Removal and Modification Operations ##########
            logger.trace("StandardSandboxService: ACTUAL DELETION AND MODIFICATION OPERATIONS STARTED");

            // Starts false, so the first step does not refresh. It becomes true once any step
            // returns a non-empty set. For example, if two WIP checkouts are undone, removeShares
            // and deleteObjects refresh their sets before acting on them.
            boolean postProcessed = false;
            //Step 5. Undo WIP checkouts
            final WTSet undoWIPCheckoutsResults = undoWipCheckouts(wipCheckouts, postProcessed);
            logger.trace("StandardSandboxService: after undoWipCheckouts()");
            postProcessed = postProcessed || !undoWIPCheckoutsResults.isEmpty();

            // Step 6. Undo SB checkouts
            if (removeSBCheckouts) {
                // Sandbox checkouts are undone only when the caller asks for it. Otherwise the set
                // is passed to the conflict check and the checkouts are not undone.
                final WTSet undoSBCheckoutsResults = undoSBCheckouts(sbCheckoutsSet, postProcessed);
                postProcessed = postProcessed || !undoSBCheckoutsResults.isEmpty();
            } else if (!sbCheckoutsSet.isEmpty()) { // Just check for conflicts and bail out if there are any
                SandboxHelper.checkDeleteConflicts(sbCheckoutsSet);
            }
            logger.trace("StandardSandboxService: after process sandbox checkouts");
            // Step 7. Remove shared masters
            final WTSet removeSharedMastersResults = removeShares(sharedMasters, postProcessed);
            logger.trace("StandardSandboxService: after removeShares()");
            postProcessed = postProcessed || !removeSharedMastersResults.isEmpty();

            //Final. Delete objects (all other objects)
            final WTSet deleteObjectsResults = deleteObjects(anyOthers, postProcessed);
            logger.trace("StandardSandboxService: after deleteObjects()");
            postProcessed = postProcessed || !deleteObjectsResults.isEmpty();

            tx.commit();
            // Setting tx to null after the commit tells the finally block that nothing is left to
            // roll back.
            tx = null;
        } finally {

            // Any exception thrown before the commit leaves tx non-null, so all of the work above
            // is rolled back.
            if (tx != null) {
                tx.rollback();
            }

            if (!markforDeleteBypass) {
                MarkForDeleteAccessController.clearMarkforDeleteBypassController();
            }

        }

    }

    /**
     * For every {@code Folder} referenced in the input collection, adds the {@code Iterated}
     * contents of that folder and of its sub-folders (recursively), together with their
     * share maps, to the output set.
     *
     * @param outputSet
     *            the set to place the found objects inside
     * @param inputCollection
     *            the collection of references to look for folders in
     */
    private static void addFolderContents(final WTSet outputSet, final Collection inputCollection) throws WTException {
        // A null collection adds nothing. Only references whose class resolves and is a Folder are
        // expanded. Other references are ignored here.
        if (inputCollection == null)
            return;

        if (logger.isTraceEnabled())
            logger.trace("==> addFolderChildren (WTSet, Collection) - IN: inputCollection is " + showCollection(inputCollection));

        for (Iterator iter = inputCollection.iterator(); iter.hasNext();) {
            final WTReference ref = (WTReference) iter.next();
            final Class cls = ref.getReferencedClass();
            if (cls != null && Folder.class.isAssignableFrom(cls)) {
                final Folder folder = (Folder) ref.getObject();
                addFolderContents(outputSet, folder);
            }
        }

        if (logger.isTraceEnabled())
            logger.trace("==> addFolderChildren (WTSet, Collection) - OUT: outputSet is " + showCollection(outputSet));

    }

    /**
     * Gathers the folder's IteratedFoldered contents and removes excluded classes from them. It
     * then adds every share map found for those contents in the folder's container. Next it adds
     * only the contents that are not the target of a revision or version share, and finally it
     * recurses into each subfolder. The recursion goes as deep as the folder tree.
     */
    private static void addFolderContents(final WTSet outputSet, final Folder folder) throws WTException {
        if (folder == null)
            return;

        if (logger.isTraceEnabled())
            logger.trace("==> addFolderChildren (WTSet, Folder) - IN: folder class is ["
                    + folder.getPersistInfo().getObjectIdentifier().getClassname() + "], folder id = ["
                    + folder.getPersistInfo().getObjectIdentifier().getId() + "]");

        WTHashSet set = new WTHashSet();
        set.addAll(findFolderContents(folder, IteratedFoldered.class));
        removeExcludedClasses(set);
        // These maps go into the output whether or not their shared objects are kept.
        WTCollection shareMaps = DataSharingHelper.service.getAllShareMaps(set, folder.getContainerReference(), 0);
        outputSet.addAll(shareMaps);

        // These plain HashSets are matched with contains, so the lookups depend on how
        // ObjectReference and VersionReference implement equals and hashCode.
        HashSet sharedMasterRefs = new HashSet();
        HashSet sharedVersionRefs = new HashSet();
        for (Iterator i = shareMaps.persistableIterator(); i.hasNext();) {
            SharedContainerMap map = (SharedContainerMap) i.next();
            // A revision share is matched by the shared object reference. A version share is
            // matched by the shared version reference. Maps of any other kind exclude nothing.
            if (map.isRevisionShare()) {
                sharedMasterRefs.add(map.getSharedObjectRef());
            } else if (map.isVersionShare()) {
                sharedVersionRefs.add(map.getSharedVersionRef());
            }
        }

        for (Iterator i = set.persistableIterator(); i.hasNext();) {
            Iterated obj = (Iterated) i.next();
            ObjectReference objRef = ObjectReference.newObjectReference(obj);
            VersionReference versionRef = VersionReference.newVersionReference(obj);
            // For example, if content X has a version-share map whose shared version reference
            // equals X's VersionReference, the map is queued for removal but X itself is not
            // added.
            if (!sharedMasterRefs.contains(objRef) && !sharedVersionRefs.contains(versionRef)) {
                outputSet.add(obj);
            }
        }

        for (QueryResult qr = FolderHelper.service.findSubFolders(folder); qr.hasMoreElements();) {
            Folder f = (Folder) qr.nextElement();
            addFolderContents(outputSet, f);
        }

        if (logger.isTraceEnabled())
            logger.trace("==> addFolderChildren (WTSet, Folder) - OUT: outputSet is " + showCollection(outputSet));

    }

    /**
     * Passes straight through to the folder service and returns its QueryResult unchanged.
     */
    private static QueryResult findFolderContents(final Folder folder, final Class contentClass) throws WTException {
        return FolderHelper.service.findFolderContents(folder, contentClass);
    }

    /**
     * Unlike addFolderContents, this does not recurse. It looks only at the folders listed
     * directly in the input, and it adds share maps, never the shared contents themselves.
     */
    private static void addSharedSubFolders(final WTSet outputSet, final Collection inputCollection) throws WTException {
        if (inputCollection == null)
            return;

        if (logger.isTraceEnabled())
            logger.trace("==> addSharedSubFolders (WTSet, Collection) - IN: inputCollection is " + showCollection(inputCollection));

        for (Iterator i = inputCollection.iterator(); i.hasNext();) {
            WTReference ref = (WTReference) i.next();
            Class cls = ref.getReferencedClass();
            if (cls != null && Folder.class.isAssignableFrom(cls)) {
                Folder folder = (Folder) ref.getObject();
                SortedEnumeration sharedFolderContents = DataSharingHelper.service.getSharedFolderContents(folder);
                WTHashSet set = toWTHashSet(sharedFolderContents);
                final WTCollection shareMaps = DataSharingHelper.service.getAllShareMaps(set, folder.getContainerReference(), 0);
                // iterate over the shared maps
                for (Iterator j = shareMaps.persistableIterator(); j.hasNext();) {
                    SharedContainerMap map = (SharedContainerMap) j.next();
                    int shareType = map.getShareType();
                    // keep maps of share type 3 whose share key equals the map's own id
                    if (shareType == 3) {
                        long shareKey = map.getShareKey();
                        // The key is compared with the map's own persisted id, not with the id of
                        // the folder being scanned.
                        long folderKey = map.getPersistInfo().getObjectIdentifier().getId();
                        if (shareKey == folderKey) {
                            outputSet.add(map);
                        }
                    }
                }
            }
        }

        if (logger.isTraceEnabled())
            logger.trace("==> addSharedSubFolders (WTSet, Collection) - OUT: outputSet is " + showCollection(outputSet));

    }

    /**
     * Uses the enumeration's size as the initial capacity, then drains it, so the enumeration is
     * used up once this returns.
     */
    private static WTHashSet toWTHashSet(final SortedEnumeration e) {
        WTHashSet set = new WTHashSet(e.size());
        while (e.hasMoreElements()) {
            set.add(e.nextElement());
        }
        return set;
    }

    /**
     * sortObjectsByIOPStates fills iopMap with a set for each state. Only the IOP_DEPRECATED entry
     * is used, and its members are removed from the caller's set in place.
     */
    private static void filterOutDeprecatedRefs(final WTSet sbCheckoutsSet) throws WTException {
        final Map iopMap = new HashMap(5);
        SandboxHelper.sortObjectsByIOPStates(sbCheckoutsSet, null, iopMap);
        final WTSet deprecatedSet = (WTSet) iopMap.get(IOPState.IOP_DEPRECATED);
        if (!deprecatedSet.isEmpty()) {
            sbCheckoutsSet.removeAll(deprecatedSet);
        }
    }

    private static void addOriginalCopyShareRefs(final WTCollection toDeleteSet, final WTCollection sbCheckoutSet) throws WTException {
        if (sbCheckoutSet == null || sbCheckoutSet.isEmpty())
            return;

        SandboxHelper.service.getOriginalCopyShareRefs(toDeleteSet, sbCheckoutSet);
    }

    /**
     * Stores the full refreshed delete set under SANDBOX_REMOVE_OBJECTS_KEY, so code that reads
     * that key from the global map during this transaction gets the same set.
     */
    private static void updateTransactionMap(final WTSet set) throws WTException {
        final Map map = Transaction.getGlobalMap();
        map.put(StandardSandboxService.SANDBOX_REMOVE_OBJECTS_KEY, set);
    }

    /**
     * The refresh may shrink the set. The set is returned after the refresh, so a set that the
     * refresh emptied reports no work and does not turn on postProcessed.
     */
    private static WTSet undoWipCheckouts(final WTSet wipSet, final boolean postProcessed) throws WTException, WTPropertyVetoException {
        if (postProcessed && !wipSet.isEmpty())
            CollectionsHelper.manager.refresh(wipSet, Utilities.REFRESH_AND_REMOVE_DELETED_SPEC);
        if (!wipSet.isEmpty())
            WorkInProgressHelper.service.undoCheckouts(wipSet);
        return wipSet;
    }

    /**
     * Same pattern as undoWipCheckouts: refresh only after earlier work, skip the service call
     * when empty, and return the possibly shrunk set.
     */
    private static WTSet undoSBCheckouts(final WTSet sbCheckoutSet, final boolean postProcessed) throws WTException, WTPropertyVetoException {
        if (postProcessed && !sbCheckoutSet.isEmpty())
            CollectionsHelper.manager.refresh(sbCheckoutSet, Utilities.REFRESH_AND_REMOVE_DELETED_SPEC);
        if (!sbCheckoutSet.isEmpty()) {
            SandboxHelper.service.undoCheckout(sbCheckoutSet, false, false, true);
        }
        return sbCheckoutSet;
    }

    /**
     * Same refresh-then-act pattern, applied to the SharedContainerMap references collected in the
     * bucketing loop.
     */
    private static WTSet removeShares(final WTSet sharesSet, final boolean postProcessed) throws WTException, WTPropertyVetoException {
        if (postProcessed && !sharesSet.isEmpty())
            CollectionsHelper.manager.refresh(sharesSet, Utilities.REFRESH_AND_REMOVE_DELETED_SPEC);
        if (!sharesSet.isEmpty()) {
            DataSharingHelper.service.removeShares(sharesSet);
        }
        return sharesSet;
    }

    /**
     * A null or empty set is returned unchanged. After a refresh, a set that has become empty
     * returns early, before the nested transaction starts.
     */
    private static WTSet deleteObjects(final WTSet deleteSet, final boolean postProcessed) throws WTException {
        if (deleteSet == null || deleteSet.isEmpty())
            return deleteSet;

        if (postProcessed) {
            CollectionsHelper.manager.refresh(deleteSet, Utilities.REFRESH_AND_REMOVE_DELETED_SPEC);
            if (deleteSet.isEmpty())
                return deleteSet;
        }

        // A nested transaction wraps the two delete calls. If either call fails, both are rolled
        // back.
        Transaction tx = new Transaction();
        try {
            tx.start();
            // folders are deleted after all other objects
            WTSet subFolders = new WTHashSet(deleteSet.subCollection(Folder.class));
            ((Set) deleteSet).removeAll(subFolders);
            if (!deleteSet.isEmpty()) {
                delete(deleteSet);
            }
            if (!subFolders.isEmpty()) {
                delete(subFolders);
                // The folders are put back so the returned set lists everything deleted, and
                // execute can test it for emptiness.
                deleteSet.addAll(subFolders);
            }

            tx.commit();
            tx = null;
        } finally {
            if (tx != null)
                tx.rollback();
        }
        return deleteSet;
    }

    private static void delete(final WTSet deleteSet) throws WTException {
        PersistenceHelper.manager.delete(deleteSet);
    }

    /**
     * Excluded Classes		*
     **********************/

    private static Set<Class<?>> EXCLUDED_CLASS_CACHE = null;

    /**
     * The cache is loaded on first use and shared by all later calls. Every excluded class is
     * removed from the given collection in place.
     */
    private static void removeExcludedClasses(final WTCollection inputCollection) throws WTException {
        if (EXCLUDED_CLASS_CACHE == null) {
            loadExcludedClassCache();
        }

        for (Class<?> e : EXCLUDED_CLASS_CACHE) {
            inputCollection.removeAll(e, true);
        }
    }

    /**
     * Reads a comma-separated list of class names and trims each one. Blank entries are skipped. A
     * name that fails to load is logged and skipped. For example, "x.A, ,x.B" leads to lookups of
     * x.A and x.B only. An empty property yields an empty set, so nothing is excluded.
     */
    private synchronized static void loadExcludedClassCache() {
        final String classList = getExcludedClassPropertyValue();
        final String[] classes = classList.split(",");

        Set<Class<?>> classSet = new HashSet<Class<?>>(classes.length);
        for (String className: classes){
            try {
                final String testVal = className.trim();
                if (!testVal.isEmpty()) {
                    classSet.add(Class.forName(className.trim()));
                }
            } catch (Exception e) {
                logger.error(e.getLocalizedMessage(), e);
            }
        }

        // The cache is assigned only after the set is fully built, and it is wrapped so it cannot
        // be changed later.
        EXCLUDED_CLASS_CACHE = Collections.unmodifiableSet(classSet);
    }

    /**
     * Returns the server property value. If the property is missing or reading it fails, it
     * returns "" and logs the failure.
     */
    private static String getExcludedClassPropertyValue() {
        String retVal = "";

        try {
             retVal = WTProperties.getServerProperties().getProperty(EXCLUDED_CLASS_PROPERTY_KEY,"");
        }
        catch (Exception e) {
            logger.error(e.getLocalizedMessage(), e);
        }

        return retVal;
    }

/***************
 * Debugging   *
 ***************/

    private static String showCollection(final Collection c) throws WTException {
        // Returns null without iterating when neither debug nor trace logging is on, so building
        // the string costs nothing in that case.
        if (c == null || !logger.isDebugEnabled() && !logger.isTraceEnabled())
            return null;
        StringBuffer sb = new StringBuffer("[");
        for (Iterator i = c.iterator(); i.hasNext();) {
            sb.append(getOidString(i.next()));
            if (i.hasNext())
                sb.append(", ");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * References and identifiers use their toString, persistables use their object identifier, an
     * array uses its first element, and anything else uses its class name. Everything up to the
     * last '.' is then cut off, so java.lang.String becomes String.
     */
    private static String getOidString(final Object o) {
        if (o == null)
            return "null";

        String oid = null;
        if (o instanceof ObjectReference || o instanceof ObjectIdentifier) {
            oid = o.toString();
        } else if (o instanceof Persistable) {
            oid = getOid(o).toString();
        } else if (o instanceof Object[]) {
            oid = getOidString(((Object[]) o)[0]);
        } else {
            oid = o.getClass().getName();
        }
        if (oid != null)
            return oid.substring(oid.lastIndexOf('.') + 1);

        return "null";
    }

    /**
     * A persistable is resolved through PersistenceHelper, an ObjectIdentifier is returned as is,
     * and an ObjectReference yields its key. Any other type throws WTRuntimeException.
     */
    private static ObjectIdentifier getOid(final Object o) {
        if (o == null)
            return null;

        if (o instanceof Persistable)
            return PersistenceHelper.getObjectIdentifier((Persistable) o);
        if (o instanceof ObjectIdentifier)
            return (ObjectIdentifier) o;
        if (o instanceof ObjectReference)
            return (ObjectIdentifier) ((ObjectReference) o).getKey();

        // shouldn't get here ...
        throw new WTRuntimeException("Class not handled: " + o.getClass().getName());
    }

}
