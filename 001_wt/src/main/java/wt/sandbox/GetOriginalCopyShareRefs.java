package wt.sandbox;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTValuedMap;
import wt.inf.container.WTContainerRef;
import wt.inf.sharing.DataSharingHelper;
import wt.log4j.LogR;
import wt.util.WTException;

/**
 * Provides unsecured API for collecting the shares of the original copies of sandbox working
 * copies: for each working copy, the share map of its original copy into the working copy's
 * sandbox container is added to the given collection.
 */
class GetOriginalCopyShareRefs {
    private static final Logger logger = LogR.getLogger(GetOriginalCopyShareRefs.class.getName());

    /**
     * @param shareMaps
     *            Receives the share maps (SharedContainerMap) of the original copies.
     * @param sandboxCopies
     *            The sandbox working copies.
     */
    static void get(WTCollection shareMaps, WTCollection sandboxCopies) throws WTException {
        // Null or empty input returns before any lookup and leaves shareMaps unchanged.
        if (sandboxCopies == null || sandboxCopies.isEmpty()) {
            return;
        }
        WTValuedMap workingToOriginal = new WorkingCopyToOriginalCopyMapGenerator().generate(sandboxCopies);
        // The original copies, by the sandbox container of their working copy.
        Map<WTContainerRef, WTCollection> originalsBySandbox = new HashMap<WTContainerRef, WTCollection>();
        for (Iterator it = workingToOriginal.wtKeySet().persistableIterator(); it.hasNext();) {
            Interoperable workingCopy = (Interoperable) it.next();
            // Grouped by sandbox container so that one share-map lookup is made per sandbox rather
            // than per object.
            WTContainerRef sandbox = workingCopy.getContainerReference();
            if (!originalsBySandbox.containsKey(sandbox)) {
                originalsBySandbox.put(sandbox, new WTHashSet());
            }
            originalsBySandbox.get(sandbox).add(workingToOriginal.getPersistable(workingCopy));
        }
        for (Map.Entry<WTContainerRef, WTCollection> entry : originalsBySandbox.entrySet()) {
            shareMaps.addAll(DataSharingHelper.service.getAllShareMaps(entry.getValue(), entry.getKey(), 0));
        }
        // shareMaps is only added to, never cleared, so it may also hold maps the caller put
        // there.
        if (logger.isDebugEnabled()) logger.debug("get: share maps of the original copies -- " + shareMaps);
    }
}
