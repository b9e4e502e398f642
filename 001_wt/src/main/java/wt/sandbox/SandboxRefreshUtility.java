package wt.sandbox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.AccessPermissionSet;
import wt.epm.EPMDocument;
import wt.epm.facade.EPMCommonFacade;
import wt.epm.util.EPMConfigSpecFilter;
import wt.epm.util.EPMFilter;
import wt.epm.util.EPMFilters;
import wt.epm.util.EPMHelper;
import wt.epm.util.EPMQueryUtility;
import wt.facade.rema.RemaFacade;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.inf.container.WTContainerRef;
import wt.inf.sharing.SharedContainerMap;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.part.WTPart;
import wt.query.ClassAttribute;
import wt.query.ConstantExpression;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionReference;
import wt.vc.baseline.BaselineHelper;
import wt.vc.config.ConfigSpec;
import wt.vc.config.OwnershipIndependentLatestConfigSpec;

/**
 * Utility to support the Sandbox Refresh.
 * 
 */
class SandboxRefreshUtility {

    /**
     * The logger is created in a static block so any failure surfaces as an
     * ExceptionInInitializerError and the class fails to load, instead of leaving a null logger.
     */
    private static final Logger logger;
    static {
        try {
            logger = LogR.getLogger(SandboxRefreshUtility.class.getName());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Returns a map of the stale iterations in the Sandbox to the fresh iterations that should
     * replace them.
     * 
     * @param sandboxRef The Sandbox container ref
     * @param epmSpec config spec applied to the objects refreshed first
     * @param partSpec config spec applied to the remaining objects
     * @param epmFirst If EPMDocuments will be synchronized before WTParts
     */
    public Map<ObjectReference, Iterated> refresh(WTContainerRef sandboxRef, ConfigSpec epmSpec, ConfigSpec partSpec,
            boolean epmFirst) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("Entering SandboxRefreshUtility.refresh() -- sandbox ref = " + sandboxRef);
        }

        // This list is empty when the Sandbox has no baseline. That empty list flows through
        // getShares (which returns null) and createRefreshMap, so the result is an empty map.
        List<Object> sharedVersions = getSharedIterations(sandboxRef);

        return refreshSelectedObjects(sandboxRef, sharedVersions, epmSpec, partSpec, epmFirst);
    }

    /**
     * Returns a map of the stale iterations in the Sandbox to the fresh iterations that should
     * replace them, where we only look for objects in the list provided.
     * 
     * @param sandboxRef The Sandbox container ref
     * @param sharedVersions Should contain objects only comprising of "iterations",
     *        i.e. EPMDocuments and WTParts ONLY. Nothing else
     * @param epmSpec config spec applied to the objects refreshed first
     * @param partSpec config spec applied to the remaining objects
     * @param epmFirst If EPMDocuments will be synchronized before WTParts
     */
    Map<ObjectReference, Iterated> refreshSelectedObjects(WTContainerRef sandboxRef,
            List<Object> sharedVersions, ConfigSpec epmSpec, ConfigSpec partSpec,
            boolean epmFirst) throws WTException, QueryException {

        // Split the shared iterations by type.
        List epmDocIters = EPMHelper.filterObjects(sharedVersions, EPMDocument.class);
        List partIters = EPMHelper.filterObjects(sharedVersions, WTPart.class);
        // REMA objects are picked from the same input list as the parts and documents. They are
        // refreshed separately below with their own config spec.
        List<Object> remaObjects = getRemaObjects(sharedVersions);

        // Find the fresh iterations of the objects refreshed first
        EPMConfigSpecFilter filter = new EPMConfigSpecFilter(epmSpec, EPMFilters.NO_WORKING);
        // epmFirst picks which type is queried with epmSpec. The other type is queried later with
        // partSpec, so epmSpec applies to parts when epmFirst is false.
        List<Object> freshIters = EPMQueryUtility
                .findIterationsOf(getMasters(epmFirst ? epmDocIters : partIters), filter)
                .getObjectVectorIfc().getVector();

        // Add the related objects of the fresh iterations, only for latest, non-working versions.
        EPMFilters.MultiStageFilter msFilter = new EPMFilters.MultiStageFilter(new EPMFilter[] { EPMFilters.NO_WORKING,
                EPMFilters.LATEST });
        // Related objects are found only for the first group. They are kept only when they are
        // latest and not working copies.
        List related = EPMCommonFacade.getFacade().findEPMRelated(freshIters, msFilter);
        // Masters of these related objects are subtracted from the second query below. That way
        // the second config spec never brings in a competing iteration of an object already pulled
        // in here.
        freshIters.addAll(related);

        // Then the remaining objects not already pulled in as related ones
        freshIters.addAll(EPMQueryUtility.findIterationsOf(
                EPMHelper.difference(getMasters(epmFirst ? partIters : epmDocIters),
                        getMasters(related)), new EPMConfigSpecFilter(partSpec, EPMFilters.NO_WORKING))
                .getObjectVectorIfc().getVector());
        // Refresh any REMA objects, per the ownership-independent Latest config spec...
        freshIters.addAll(EPMQueryUtility.findIterationsOf(getMasters(remaObjects),
                new OwnershipIndependentLatestConfigSpec()).getObjectVectorIfc().getVector());
        // All fresh iterations go into one list. Permission checks, staleness checks and
        // share-source checks all happen in createRefreshMap.
        Map<ObjectReference, Iterated> refreshMap = createRefreshMap(freshIters, sharedVersions,
                getShares(sandboxRef, sharedVersions));

        return refreshMap;
    }

    /**
     * Return the REMA objects from the input list.
     * @param objs
     */
    private List<Object> getRemaObjects(List<Object> objs) {
        List<Object> retList = new ArrayList<Object>();
        for (Object obj : objs) {
            if(RemaFacade.getInstance().isRemaObject(obj))
                retList.add(obj);
        }
        return retList;
    }

    /**
     * Get the objects (expected mostly to be WTParts and EPMDocuments) that were previously synced
     * into the given Sandbox. If the Sandbox has no baseline, an empty list will be returned.
     * 
     * @param sandboxRef
     * @throws WTException
     */
    List<Object> getSharedIterations(WTContainerRef sandboxRef) throws WTException {
        // A Sandbox without a baseline has nothing shared into it, so refresh yields an empty map.
        SandboxBaseline baseline = SandboxHelper.service.getSandboxBaseline(sandboxRef);

        if (baseline == null) {
            return new ArrayList<Object>();
        }

        return BaselineHelper.service.getBaselineItems(baseline).getObjectVectorIfc()
                .getVector();
    }

    /**
     * Get the masters, in a list, for the passed in list of objects of type Iterated (typically
     * EPMDocuments or WTParts)
     * 
     * @param iterations
     */
    List<Mastered> getMasters(List<Object> iterations) {
        List<Mastered> masters = new ArrayList<Mastered>(iterations.size());

        // Each element is cast to Iterated only inside the loop. A non-Iterated element throws
        // ClassCastException here.
        for (Iterated iteration : (List<Iterated>) ((List) iterations)) {
            masters.add(iteration.getMaster());
        }

        return masters;
    }

    /**
     * Create the refresh map of the objects below. For each entry in the map, the key will be the
     * "stale" copy, aka iteration, of the object found in the Sandbox, and the value will be the
     * "fresh" copy, aka iteration, of the object found from the latest baseline.
     * 
     * @param freshIterations objects from the latest baseline
     * @param sharedIterations objects previously shared into the Sandbox
     * @param shares the SharedContainerMap's related to the Sandbox <code>Container</code>
     */
    Map<ObjectReference, Iterated> createRefreshMap(List<Object> freshIterations,
            List<Object> sharedIterations, WTCollection shares) throws WTException {
        // The returned map is never null; every early exit returns it empty.
        Map<ObjectReference, Iterated> refreshMap = new HashMap<ObjectReference, Iterated>();

        // getShares returns null when nothing was baselined, so null and empty are treated alike.
        if (shares == null || shares.size() == 0) {
            logger.debug("Found no SharedContainerMap that the user has proper permissions to.");
            return refreshMap;
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Entering SandboxRefreshUtility.createRefreshMap(): freshIterations, sharedIterations, shares, user "
                    + shares.size());
        }

        if (sharedIterations == null || sharedIterations.size() == 0 || freshIterations == null
                || freshIterations.size() == 0) {
            logger.debug("createRefreshMap:  either stale iterations or fresh iterations are empty. Nothing to refresh");
            return refreshMap;
        }

        // Permission filtering uses the current session principal, so the same Sandbox can give
        // different maps for different users.
        WTPrincipal user = SessionHelper.getPrincipal();

        WTSet sharedIterationsSet = new WTHashSet(sharedIterations);
        WTSet freshIterationsSet = new WTHashSet(freshIterations);

        // Filter based on USER's Access Permission check...
        sharedIterationsSet = AccessControlHelper.manager.filterObjects(user,
                sharedIterationsSet, new AccessPermissionSet(AccessPermission.READ));
        // Objects the user cannot READ are dropped from both sides. A stale copy without a
        // readable fresh one, or the reverse, produces no entry.
        freshIterationsSet = AccessControlHelper.manager.filterObjects(user, freshIterationsSet,
                new AccessPermissionSet(AccessPermission.READ));

        List sourceMasterRefs = getSourceMasterRefs(shares);

        if (sharedIterationsSet == null || sharedIterationsSet.size() == 0
                || freshIterationsSet == null || freshIterationsSet.size() == 0) {
            logger.debug("createRefreshMap After filtering for READ permission:  either stale iterations or fresh iterations are empty. Nothing to refresh");
            return refreshMap;
        }

        // Put the stale iterations into a map with key being "master key" for easier lookup
        Map staleIterationsMap = EPMHelper.indexByMaster(sharedIterationsSet);

        Persistable nextFreshIter;
        Iterated currentFreshIter, staleIter;
        ObjectReference masterKey;
        Iterator freshIter = SandboxUtilities.getPersistableIterator(freshIterationsSet);

        while (freshIter.hasNext()) {
            nextFreshIter = (Persistable) freshIter.next();

            // skip objects without version info
            if (nextFreshIter instanceof Mastered) {
                // Masters carry no iteration and cannot be compared. Every other element is
                // assumed to be Iterated by the cast below.
                continue;
            }

            currentFreshIter = (Iterated) nextFreshIter;

            // the master object to use as a key
            masterKey = ObjectReference.newObjectReference(currentFreshIter.getMaster());

            // the stale copy in the Sandbox
            staleIter = (Iterated) staleIterationsMap.get(masterKey.getKey());

            // An equivalent fresh iteration means the Sandbox copy is already current, so no entry
            // is made.
            if (staleIter != null
                    && !PersistenceHelper.isEquivalent(staleIter, currentFreshIter)) {

                // Only refresh objects whose master is a known share source
                if (sourceMasterRefs.contains(masterKey)) {
                    // Keys are references to the stale Sandbox iteration. If two fresh iterations
                    // share a master, the later one in set iteration order replaces the earlier
                    // entry.
                    refreshMap.put(ObjectReference.newObjectReference(staleIter),
                            currentFreshIter);
                }
            }
        }

        return refreshMap;
    }

    /**
     * Get all the Sharing/Sandbox relationships, based on Access Permission, where the passed in
     * Container is the target Container.
     * 
     * @param targetRef the target Container
     * @param baselined objects, previously shared into/synced into the Sandbox
     * @return a collection of <code>SharedContainerMap</code> object, or null if nothing was baselined
     */
    WTCollection getShares(WTContainerRef targetRef, List<Object> baselined)
            throws WTException, QueryException {
        logger.trace("Entering SandboxRefreshUtility.getShares(): targetRef, baselined ");

        // Returns null rather than an empty collection. createRefreshMap checks for both.
        if (baselined == null || baselined.size() == 0) {
            return null;
        }

        QuerySpec qs = new QuerySpec(SharedContainerMap.class);
        // The container ref key is assumed to be an ObjectIdentifier; any other key type throws
        // ClassCastException.
        ConstantExpression ceId = new ConstantExpression(Long.valueOf(((ObjectIdentifier) targetRef
                .getKey()).getId()));
        ClassAttribute caTargetContainerRefId = new ClassAttribute(SharedContainerMap.class,
                "targetContainerRef.key.id");
        SearchCondition sc = new SearchCondition(caTargetContainerRefId,
                "=", ceId);
        // Index 0 is the SharedContainerMap class, the only class in this QuerySpec.
        qs.appendWhere(sc, new int[] { 0 });

        WTSet shares = new WTHashSet();
        PersistenceHelper.manager.find(qs, (WTHashSet) shares);

        if (logger.isDebugEnabled()) {
            logger.debug("getShares:  Before checking for MODIFY permission, found this many SharedContainerMap -- "
                    + shares.size());
        }

        WTPrincipal user = SessionHelper.getPrincipal();
        // Shares need MODIFY, not just READ. Objects shared through maps the user cannot modify
        // are left out of the refresh.
        shares = AccessControlHelper.manager.filterObjects(user, shares,
                new AccessPermissionSet(AccessPermission.MODIFY));

        if (logger.isDebugEnabled()) {
            logger.debug("getShares:  After applying permission check, number of shares is -- "
                    + shares.size());
        }

        return shares;
    }

    /**
     * Get the master references of the shared versions of the given shares.
     * 
     * @param shares <code>SharedContainerMap</code> objects
     */
    List<ObjectReference> getSourceMasterRefs(WTCollection shares)
            throws WTException {
        List<ObjectReference> sourceMasterRefs = new ArrayList<ObjectReference>(shares.size());

        // Collect the shared version references first, then inflate them together.
        WTArrayList sharedVersionRefs = new WTArrayList(shares.size(), CollectionsHelper.VERSION_FOREIGN_KEY);
        Iterator shareIter = SandboxUtilities.getPersistableIterator(shares);

        while (shareIter.hasNext()) {
            VersionReference versionRef = ((SharedContainerMap) shareIter.next()).getSharedVersionRef();

            // References with no referenced class have nothing to inflate, so they are left out of
            // the batch.
            if (versionRef.getReferencedClass() != null) {
                sharedVersionRefs.add(versionRef);
            }
        }

        Iterator shareVersions = SandboxUtilities.getPersistableIterator(sharedVersionRefs);

        while (shareVersions.hasNext()) {
            // These references are matched with List.contains against
            // ObjectReference.newObjectReference(master) in createRefreshMap, so both sides must
            // refer to the master.
            sourceMasterRefs.add(((Iterated) shareVersions.next()).getMasterReference());
        }

        return sourceMasterRefs;
    }

}
