/*
 * Creates the missing uses occurrences for part usage links, either by walking a part structure
 * from a root part or from a given collection of usage links. Both paths keep only links whose
 * quantity unit is EA and that are not CAD synchronized, and drop links whose role A part the user
 * cannot modify or that carries a product design package lock. Each kept link with no existing
 * uses occurrence gets one new occurrence per started unit of quantity. New occurrences are
 * gathered in an OccurenceAccumulator, which saves them in batches and must be flushed at the end.
 * Walk depth and batch size come from two static settings read once from local properties and
 * shared by every instance.
 */
package wt.part;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.fc.Persistable;
import wt.fc.adminlock.AdministrativeLockHelper;
import wt.fc.adminlock.AdministrativeLockType;
import wt.fc.adminlock.AdministrativelyLockable;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.filter.NavigationCriteria;
import wt.log4j.LogR;
import wt.navigation.DTRequest;
import wt.navigation.DependencyHelper;
import wt.navigation.NavigationUnit;
import wt.navigation.PartRequest;
import wt.occurrence.OccurrenceHelper;
import wt.occurrence.UsesOccurrence;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

public class UsesOccurrencesCreator
{
    private static final Logger log = LogR.getLogger(UsesOccurrencesCreator.class.getName());

    /**
     * Bounds how many levels walkLevel visits, counting the root as level 1; -1 removes the bound.
     */
    private static final int DEFAULT_MAX_LEVELS_TO_PROCESS = 8;
    /**
     * Static, so setMaxLevelsToProcess changes it for every instance and every later walk.
     */
    private static int maxLevelsToProcess = DEFAULT_MAX_LEVELS_TO_PROCESS;

    /**
     * Count of pending occurrences at which the accumulator saves its batch.
     */
    private static final int DEFAULT_OCCURENCES_TO_PERSIST_BATCH_SIZE = 1000;
    /**
     * Each OccurenceAccumulator copies this when it is built, so a later setter call only affects
     * accumulators created afterwards.
     */
    private static int occurrencesToPersistBatchSize = DEFAULT_OCCURENCES_TO_PERSIST_BATCH_SIZE;

    /**
     * Runs once when the class is loaded; a property change after that needs the setters to take
     * effect.
     */
    static
    {
        try
        {
            WTProperties prop = WTProperties.getLocalProperties();
            maxLevelsToProcess = prop.getProperty("wt.part.autoCreateOccurrences.maxLevelsToProcess",
                    DEFAULT_MAX_LEVELS_TO_PROCESS);
            occurrencesToPersistBatchSize = prop.getProperty(
                    "wt.part.autoCreateOccurrences.occurrencesToPersistBatchSize",
                    DEFAULT_OCCURENCES_TO_PERSIST_BATCH_SIZE);
        }
        catch (IOException e)
        {
            log.warn("Unable to read the server properties. Will use default values for " +
                    "maxLevelsToProcess and wt.part.autoCreateOccurrences.occurrencesToPersistBatchSize", e);
            // Resets both values, so neither keeps a value read before the failure.
            maxLevelsToProcess = DEFAULT_MAX_LEVELS_TO_PROCESS;
            occurrencesToPersistBatchSize = DEFAULT_OCCURENCES_TO_PERSIST_BATCH_SIZE;
        }

    }

    /**
     * Structure path: the result carries the number of occurrences saved and whether the level
     * limit cut the walk short. A null part or null criteria throws NullPointerException before
     * any query runs.
     */
    CreateUsesOccurrencesResult createUsesOccurrences(WTPart part, NavigationCriteria navigationCriteria)
            throws WTException
    {
        if (part == null || navigationCriteria == null)
            throw new NullPointerException();

        // A new walker per call, so its processed-part set and its accumulator are never shared
        // between calls.
        StructureWalker structureWalker = new StructureWalker();
        return structureWalker.walkStructure(part, navigationCriteria);
    }

    /**
     * Link path: no structure is walked, and only the given links are considered. If none of them
     * survives filtering, an empty result is returned and nothing is saved.
     */
    CreateUsesOccurrencesResult createUsesOccurrences(WTCollection usageLinks) throws WTException
    {
        CreateUsesOccurrencesResult result = new CreateUsesOccurrencesResult();

        WTCollection usageLinksToProcess = identifyUsageLinksToProcess(usageLinks);
        if (usageLinksToProcess == null || usageLinksToProcess.isEmpty())
            return result;

        OccurenceAccumulator occurrenceAccumulator = new OccurenceAccumulator();
        // Fetches the existing occurrences of all kept links in one bulk call, keyed by link; a
        // link without an entry counts as having none.
        WTKeyedMap occurrences = OccurrenceHelper.service.getUsesOccurrences(usageLinksToProcess);
        Iterator uli = usageLinksToProcess.persistableIterator();
        while (uli.hasNext())
        {
            WTPartUsageLink link = (WTPartUsageLink) uli.next();
            WTCollection existingOccs = (WTCollection) occurrences.get(link);
            if (existingOccs == null || existingOccs.isEmpty())
            {
                WTKeyedMap occur = new WTKeyedHashMap();
                // The quantity is a double, and the loop below runs while i < qty, so qty 2.5
                // gives i = 0, 1, 2 and creates 3 occurrences, while qty 0 creates none.
                double qty = link.getQuantity().getAmount();

                try
                {
                    for (int i = 0; i < qty; i++)
                        occur.put(PartUsesOccurrence.newPartUsesOccurrence(link), null);
                }
                catch (WTPropertyVetoException e)
                {
                    // A veto from building an occurrence aborts the call, and occurrences not yet
                    // saved are dropped.
                    throw new WTException(e);
                }

                occurrenceAccumulator.addOccurrences(occur);
            }
        }

        // Saves the last batch, which is still pending when it is smaller than the batch size.
        occurrenceAccumulator.flush();

        // Reports only the occurrences that were actually saved.
        result.setNumOccurrencesCreated(occurrenceAccumulator.getToalOccurrencesPersisted());

        return result;
    }

    /**
     * Walks the structure one level at a time. All parts of a level share one navigation request,
     * and the role B parts found on that level become the next level.
     */
    class StructureWalker
    {
        OccurenceAccumulator occurrenceAccumulator;
        /**
         * Lives across levels, so a part reached again is skipped. This covers a subassembly used
         * in several places and stops the walk on a cycle.
         */
        WTCollection processedParts = new WTHashSet();

        public StructureWalker()
        {
            occurrenceAccumulator = new OccurenceAccumulator();
        }

        public CreateUsesOccurrencesResult walkStructure(WTPart part, NavigationCriteria navigationCriteria)
                throws WTException
        {
            CreateUsesOccurrencesResult result = new CreateUsesOccurrencesResult();
            WTCollection parts = new WTArrayList();
            parts.add(part);
            // The root part is level 1.
            walkLevel(parts, navigationCriteria, 1, result);
            occurrenceAccumulator.flush();
            result.setNumOccurrencesCreated(occurrenceAccumulator.getToalOccurrencesPersisted());
            return result;
        }

        /**
         * Each recursion handles one level, so the recursion depth equals the number of levels
         * visited.
         */
        private void walkLevel(WTCollection parts, NavigationCriteria navigationCriteria, int levelNo,
                CreateUsesOccurrencesResult result) throws WTException
        {
            if (parts.size() == 0) return;

            //If an upper-bound on the levels to process has been configured (through the property
            //file, -1 means no limit), we won't query structures that are deeper than that limit.
            if ((maxLevelsToProcess != -1) && (levelNo > maxLevelsToProcess))
            {
                // With the default of 8, levels 1 to 8 are processed. The call for level 9 sets
                // the flag and returns, but only when level 9 actually has parts, because the
                // empty check runs first.
                result.setMaxLevelsLimitReached(true);
                return;
            }

            // Filters out parts the user cannot modify or that are locked, then drops parts
            // already handled on an upper level. The rest are marked as processed before their
            // links are read.
            WTCollection roleAPartsToProcess = identifyRoleAPartsToProcess(parts);
            roleAPartsToProcess.removeAll(processedParts);
            processedParts.addAll(roleAPartsToProcess);
            // If every part is filtered out by access or lock, or was already processed at an
            // upper level, the walk stops and none of their subtrees are visited.
            if (roleAPartsToProcess.size() == 0) return;

            WTCollection roleBParts = new WTHashSet();

            // A depth of 1 loads only the direct usages of this level's parts, all in one request.
            PartRequest partRequest = new PartRequest(roleAPartsToProcess, navigationCriteria,
                    DTRequest.Scope.PDMLINK, 1, DTRequest.DependencyTracing.ALL);

            // These settings request the usage links and their uses occurrences, which
            // createUsesOccurrencesForRoleAPart reads from the navigation units.
            partRequest.setChildrenCheckEnabled(false);
            partRequest.setUnresolvedMasterEnabled(true);
            partRequest.setOccurrences(PartRequest.Occurrences.ALL);
            partRequest.setOccurrenceInfo(PartRequest.OccurrenceInfo.ONLY_USES);
            partRequest.setRetrieveLinks(true);
            DependencyHelper dependencyHelper = new DependencyHelper(partRequest);

            Iterator partIterator = roleAPartsToProcess.persistableIterator();
            while (partIterator.hasNext())
            {
                WTPart roleAPart = (WTPart) partIterator.next();

                WTKeyedMap occurrences = createUsesOccurrencesForRoleAPart(roleAPart, dependencyHelper,
                        roleBParts);
                // May save a full batch in the middle of the walk, before deeper levels are read.
                occurrenceAccumulator.addOccurrences(occurrences);
            }

            // Cleanup.
            partRequest = null;
            // Drops the references to this level's request data before recursing, so it can be
            // garbage collected while deeper levels run.
            dependencyHelper = null;
            partIterator = null;
            roleAPartsToProcess = null;

            // Recursive call for next level.
            walkLevel(roleBParts, navigationCriteria, levelNo + 1, result);
        }

        /**
         * Collects new occurrences for the kept links of one part and adds the children of those
         * links to roleBParts. A link skipped for its unit or CAD status does not lead the walk
         * into its child.
         */
        private WTKeyedMap createUsesOccurrencesForRoleAPart(WTPart roleAPart,
                DependencyHelper dependencyHelper, WTCollection roleBParts) throws WTException
        {
            NavigationUnit[] navUnits = dependencyHelper.getNavigationUnits(roleAPart);
            WTKeyedMap occurrences2bCreated = new WTKeyedHashMap();

            for (int i = 0; i < navUnits.length; i++)
            //Get Usages for each Role A part
            {
                Set<WTPartUsageLink> usageLinks = (Set<WTPartUsageLink>) navUnits[i]
                        .getElements(WTPartUsageLink.class, true);
                for (WTPartUsageLink link : usageLinks)
                {
                    // SYNCED_PENDING is skipped here as well as YES; the link path skips only YES.
                    if (!link.getQuantity().getUnit().equals(QuantityUnit.EA)
                            || link.getCadSynchronized().equals(SyncedWithCADStatus.YES)
                            || link.getCadSynchronized().equals(SyncedWithCADStatus.SYNCED_PENDING))
                        continue;

                    // The end node may be something other than a WTPart. Non-parts are dropped on
                    // the next level by identifyRoleAPartsToProcess.
                    Persistable rolebObject = navUnits[i].getEndNode();
                    Set occurrencesForLink = navUnits[i].getChildren(link, UsesOccurrence.class, true);
                    // Occurrences are created only for a link that has none yet. For example, a
                    // link that has two occurrences and a quantity of 5 gets no new ones.
                    if (occurrencesForLink.size() == 0)
                    {
                        double qty = link.getQuantity().getAmount();

                        try
                        {
                            for (int j = 0; j < qty; j++)
                                occurrences2bCreated.put(PartUsesOccurrence.newPartUsesOccurrence(link), null);
                        }
                        catch (WTPropertyVetoException e)
                        {
                            throw new WTException(e);
                        }
                    }

                    // Added whether or not occurrences were created, so structures whose
                    // occurrences already exist are still walked.
                    roleBParts.add(rolebObject);
                }

            }

            return occurrences2bCreated;
        }
    }

    /**
     * Holds unsaved occurrences and saves them once a batch is full or when flush is called. The
     * occurrence objects are the map keys, and their values are null.
     */
    class OccurenceAccumulator
    {
        private int occurrencesToPersistBatchSize = UsesOccurrencesCreator.occurrencesToPersistBatchSize;
        private WTKeyedMap currentBatchOfOccurrencesToPersist = new WTKeyedHashMap();

        int totalOccurrencesAccumulated = 0;
        int toalOccurrencesPersisted = 0;

        public OccurenceAccumulator()
        {
        }

        public void addOccurrences(WTKeyedMap occurrencesTobeAdded) throws WTException
        {
            addOccurrencesToBatchAndPersistBatchIfNeeded(occurrencesTobeAdded);
        }

        public void flush() throws WTException
        {
            persistBatchOccurrences();
        }

        private void addOccurrencesToBatchAndPersistBatchIfNeeded(WTKeyedMap occurrences) throws WTException
        {
            currentBatchOfOccurrencesToPersist.putAll(occurrences);
            // Counts every occurrence handed in, whether or not it has been saved yet.
            totalOccurrencesAccumulated += occurrences.size();

            // The whole batch is saved at once, so it can exceed the batch size. With a size of
            // 1000, a batch of 990 plus 30 more saves all 1020 in one call. A size of 0 or less
            // saves on every add.
            if (currentBatchOfOccurrencesToPersist.size() >= this.occurrencesToPersistBatchSize)
                    persistBatchOccurrences();
        }

        private void persistBatchOccurrences() throws WTException
        {
            // Skips the service call when nothing is pending.
            if (currentBatchOfOccurrencesToPersist.isEmpty()) return;

            try
            {
                // Validation is turned off only for this save, and the finally block turns it back
                // on even if the save throws.
                OccurrenceHelper.service.setSkipValidation(true);
                OccurrenceHelper.service.saveUsesOccurrenceAndData(currentBatchOfOccurrencesToPersist);
            }
            finally
            {
                OccurrenceHelper.service.setSkipValidation(false);
            }

            // Counted only after a successful save. If the save throws, the batch stays pending
            // and is not counted.
            toalOccurrencesPersisted += currentBatchOfOccurrencesToPersist.size();
            currentBatchOfOccurrencesToPersist.clear();
        }

        public int getTotalOccurrencesAccumulated()
        {
            return totalOccurrencesAccumulated;
        }

        public int getToalOccurrencesPersisted()
        {
            return toalOccurrencesPersisted;
        }

    }

    /**
     * Returns the WTParts of the input that the current user may modify and that do not carry a
     * product design package lock. The input is never changed.
     */
    private WTCollection identifyRoleAPartsToProcess(WTCollection input) throws WTException
    {
        // Role A part.
        WTHashSet parts = new WTHashSet();

        // Only the WTParts of the input are kept
        if (input != null)
        {
            // Objects that are not WTParts are dropped here and are not counted in the skip
            // warnings.
            WTCollection inputParts = input.subCollection(WTPart.class, true);
            parts.addAll(inputParts);
        }

        // Check access for all parts.
        WTKeyedHashMap partsAccessMap = AccessControlHelper.manager.getAccess(parts, AccessPermission.MODIFY);

        int filteredPartsCount = 0;
        int filteredLockedPartsCount = 0;

        // Iterate through all and check access and administrative lock.
        // Parts the user has no modify access to are filtered out.
        // The same for administrative lock.
        for (Iterator iterator = parts.persistableIterator(); iterator.hasNext();)
        {
            // Role A part.
            Persistable persistable = (Persistable) iterator.next();

            // Check access.
            boolean hasModifyAccess = (Boolean) partsAccessMap.get(persistable);
            if (!hasModifyAccess)
            {
                iterator.remove();
                ++filteredPartsCount;
                continue;
            }

            // Check administrative lock.
            Object adminLock = AdministrativeLockHelper.getAdministrativeLock((AdministrativelyLockable) persistable);
            // Only this lock type excludes a part; parts with other administrative locks are kept.
            if (AdministrativeLockType.PRODUCT_DESIGN_PACKAGE.equals(adminLock))
            {
                iterator.remove();
                ++filteredLockedPartsCount;
            }
        }

        // Logged once per call, and the walk makes one call per level.
        if (filteredPartsCount > 0)
            log.warn("Skipping " + filteredPartsCount
                    + " parts (subtrees) due to lack of access. Occurrences will not be created for these part subtrees.");

        if (filteredLockedPartsCount > 0)
            log.warn("Skipping " + filteredLockedPartsCount
                    + " parts (subtrees) due to being administratively locked. Occurrences will not be created for these part subtrees.");

        // Return filtered list.
        return parts;
    }

    /**
     * Keeps the given usage links whose unit is EA, that are not CAD synced, and whose parent
     * passes identifyRoleAPartsToProcess.
     */
    private WTCollection identifyUsageLinksToProcess(WTCollection input) throws WTException
    {
        // Usage links.
        WTArrayList usageLinks = new WTArrayList();

        // Only the WTPartUsageLinks of the input are kept
        if (input != null)
        {
            WTCollection inputLinkSet = input.subCollection(WTPartUsageLink.class, true);
            usageLinks.addAll(inputLinkSet);
        }

        if (usageLinks.isEmpty()) return usageLinks;

        WTCollection roleAParts = new WTArrayList();
        Iterator uli = usageLinks.persistableIterator();
        while (uli.hasNext())
        {
            WTPartUsageLink link = (WTPartUsageLink) uli.next();
            // Unlike the structure walk, links whose CAD status is SYNCED_PENDING are kept here.
            if (link.getQuantity().getUnit().equals(QuantityUnit.EA)
                    && !link.getCadSynchronized().equals(SyncedWithCADStatus.YES))
            {
                roleAParts.add(link.getRoleAObjectRef());
            } else
            {
                uli.remove();
            }
        }
        // Skips the access and lock checks when no link is left.
        if (usageLinks.isEmpty()) return usageLinks;

        // Links sharing a parent lead to one check for that parent.
        roleAParts = identifyRoleAPartsToProcess(roleAParts);

        Iterator al = usageLinks.persistableIterator();
        while (al.hasNext())
        {
            WTPartUsageLink link = (WTPartUsageLink) al.next();
            // Removes each link whose parent was filtered out for access or lock.
            if (!roleAParts.contains(link.getRoleAObjectRef())) al.remove();
        }

        return usageLinks;
    }

    int getMaxLevelsToProcess()
    {
        return maxLevelsToProcess;
    }

    /**
     * Writes the static field, so the new limit applies to every instance, including walks that
     * are already running.
     */
    void setMaxLevelsToProcess(int maxLevelsToProcess)
    {
        UsesOccurrencesCreator.maxLevelsToProcess = maxLevelsToProcess;
    }

    int getOccurrencestopersistbatchsize()
    {
        return occurrencesToPersistBatchSize;
    }

    /**
     * Also static; accumulators that already exist keep the size they copied when they were built.
     */
    void setOccurrencesToPersistBatchSize(int occurrencesToPersistBatchSize)
    {
        UsesOccurrencesCreator.occurrencesToPersistBatchSize = occurrencesToPersistBatchSize;
    }

}
