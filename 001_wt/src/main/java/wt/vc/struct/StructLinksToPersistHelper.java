/*
 * Builds non-persistent copies of structure links when objects in a predecessor-to-target map get
 * new iterations, and returns a map from each original link to its new link. The public entry
 * first filters the original links. getLinksToPersist then builds a NewLinkData, which works out
 * up front the target, predecessor and derived-from of each link's iterated role, and asks
 * getNewLink to pick one of three cases for each link. Describe links that cannot be resolved at
 * once are recorded in two NewLinkData maps; two later passes resolve them against latest
 * iterations, and a final filter removes copies still tied to non-latest objects. NewLinkData is
 * an inner class, so building it needs an instance of the outer class.
 */
package wt.vc.struct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.fc.ObjectReference;
import wt.fc.ObjectToObjectLink;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.pds.StatementSpec;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.OneOffVersioned;
import wt.vc.VersionControlHelper;
import wt.vc.VersionControlServerHelper;
import wt.vc.VersionReference;
import wt.vc.wip.Workable;

/**
 * The class has no fields besides the logger; getLinksToPersist creates an instance because
 * NewLinkData and TargetData are inner classes and need an enclosing object.
 */
public class StructLinksToPersistHelper {
    private static final Logger logger = LogR.getLogger(StructLinksToPersistHelper.class.getName());

    /**
     * Filters the links, then copies them. The returned map is keyed by original link, with the
     * non-persistent new link as value; a link that is filtered out, matches no case in
     * getNewLink, or is removed by the final filter has no entry.
     */
    public static WTValuedMap getOriginalLinkNewLinkSingleRoleCheckedOutMap(WTValuedMap predecessorsToTargetsMap,
                                                                            WTCollection allOriginalLinks, WTCollection bothSideCheckedOutOriginalLinks, boolean isImplicitCheckout) throws WTException {
        // Links in bothSideCheckedOutOriginalLinks are dropped here, as are describe links that
        // StructCopyLinkUtility rejects for this map and checkout kind.
        WTCollection singleRoleIteratedLinks = getLinksWhereSingleRoleIterated(allOriginalLinks, bothSideCheckedOutOriginalLinks, predecessorsToTargetsMap, isImplicitCheckout);

        return getLinksToPersist(singleRoleIteratedLinks, predecessorsToTargetsMap);
    }

    /**
     * Gathers the non-persistent links of each StructCopyLinkEntry in the set into one collection;
     * each element must be a StructCopyLinkEntry or the cast throws ClassCastException. An empty
     * set gives an empty collection.
     */
    public static WTCollection getLinksToPersist(Set linkEntriesToPersist, WTCollection context, WTValuedMap linksToSkipForOneSidedNonLatestDescribeLink) throws WTException {
        WTCollection linksMatchingOrigObj = new WTHashSet();
        Iterator linkEntryItr = linkEntriesToPersist.iterator();
        while (linkEntryItr.hasNext()) {
            StructCopyLinkEntry tmp = (StructCopyLinkEntry) linkEntryItr.next();

            // The target is a hash set, so a link held by more than one entry appears once.
            linksMatchingOrigObj.addAll(tmp.getNonPersistentLinks());
        }
        return linksMatchingOrigObj;
    }

    /**
     * Keeps a link unless it is in bothSideCheckedOutOriginalLinks; of the rest, describe links
     * must pass StructCopyLinkUtility.isDescribeLinkValidToBeCopied, while other link types are
     * kept as they are. Input order is not kept, since the result is a hash set.
     */
    public static WTCollection getLinksWhereSingleRoleIterated(WTCollection allOriginalLinks, WTCollection bothSideCheckedOutOriginalLinks, WTValuedMap predecessorsToTargetMap, boolean isImplicitCheckout) throws WTException {
        // The guard avoids building the long message when debug logging is off.
        if (logger.isDebugEnabled())
            logger.debug("getLinksWhereSingleRoleIterated -> allLinks.size() = " +
                    allOriginalLinks.size() + " bothRolesCheckedOutLinks.size() = " +
                    bothSideCheckedOutOriginalLinks.size() + " predecessorsToTargetsMap.size() = " +
                    predecessorsToTargetMap.size() + " isImplicitCheckout = " + isImplicitCheckout);
        WTCollection singleRoleIteratedLinks = new WTHashSet();
        int count = 0;
        // Each element is cast to ObjectToObjectLink, so the collection must hold links.
        for (Iterator iter = allOriginalLinks.persistableIterator();
             iter.hasNext(); ) {
            ObjectToObjectLink link = (ObjectToObjectLink) iter.next();
            if (logger.isDebugEnabled())
                logger.debug("getLinksWhereSingleRoleIterated -> " + count + ".  link = " + link + "  /  role A = " + link.getRoleAObjectRef() + "  /  role B = " + link.getRoleBObjectRef() + "  /  both roles checked out? = " + bothSideCheckedOutOriginalLinks.contains(link));
            if (!bothSideCheckedOutOriginalLinks.contains(link)) {
                boolean dependentLinkIsValidToBeCopied;
                if ((link instanceof IteratedDescribeLink)) {
                    dependentLinkIsValidToBeCopied = StructCopyLinkUtility.isDescribeLinkValidToBeCopied((IteratedDescribeLink) link, predecessorsToTargetMap, isImplicitCheckout);
                    logger.debug("getLinksWhereSingleRoleIterated -> Is describe link valid? = " + dependentLinkIsValidToBeCopied);
                } else {
                    // Links other than describe links need no validity check and are taken as is.
                    dependentLinkIsValidToBeCopied = true;
                }
                if (dependentLinkIsValidToBeCopied) {
                    singleRoleIteratedLinks.add(link);
                }
            }
            // The counter rises for skipped links too, so the number in the log matches the link's
            // position in the iteration.
            count++;
        }

        return singleRoleIteratedLinks;
    }

    /**
     * Looks at every original link and creates the corresponding non-persistent copies of links.
     *
     * @param singleRoleIteratedLinks - iterated links where one role is already checked out.
     * @param predecessorsToTargetsMap - map containing entries where predecessor is key, target is value.
     * @return a WTValuedMap containing entries where original link is the key, the non-persistent new link is the value
     */
    private static WTValuedHashMap getLinksToPersist(WTCollection singleRoleIteratedLinks, WTValuedMap predecessorsToTargetsMap) throws WTException {
        if (logger.isDebugEnabled())
            logger.debug("getLinksToPersist -> singleRoleIteratedLinks.size() = " + singleRoleIteratedLinks.size() + " predecessorsToTargetsMap.size() = " + predecessorsToTargetsMap.size());
        // Keys put into this map, here and in the deferred passes, are links from
        // singleRoleIteratedLinks, so its size is bounded by that collection and the capacity is
        // sized from it.
        WTValuedHashMap originalLinkNewLinkEntryMap = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(singleRoleIteratedLinks.size()));

        // NewLinkData is an inner class, so an outer instance is needed; its constructor computes
        // derived-froms and per-role target data once for all links before the loop.
        StructLinksToPersistHelper helper = new StructLinksToPersistHelper();
        NewLinkData newLinkData = helper.new NewLinkData(predecessorsToTargetsMap,singleRoleIteratedLinks);

        ObjectToObjectLink newLink;
        int count = 0;
        for (Iterator iter = singleRoleIteratedLinks.persistableIterator();
             iter.hasNext(); ) {
            ObjectToObjectLink link = (ObjectToObjectLink) iter.next();

            if (logger.isDebugEnabled())
                logger.debug("getNewLink -> " + count + ". link = " + link);

            // Null means either that no case applied or that the link was deferred into one of the
            // NewLinkData maps; in both cases no entry is made now.
            newLink = getNewLink(link,newLinkData);

            if (newLink != null)
                originalLinkNewLinkEntryMap.put(link, newLink);

            count++;
        }

        /* may need to add latest non one sided linked to derived from
         * sandbox objects or add non-latest describedbys for derived from non-latest
        */

        addNonLatestDescribesToLatestDescribedByLinks(newLinkData.getDescribeLinkNonLatestDescribesEntryMap(), originalLinkNewLinkEntryMap);
        // This pass and the one before it must follow the loop, because the loop fills the two
        // deferred maps. A deferred link got no entry from the loop and sits in just one deferred
        // map, so these puts add entries rather than replace them.
        addTargetDescribedByToNonLatestDescribesLinks(newLinkData.getDescribeLinkNonLatestDescribedByEntryMap(), originalLinkNewLinkEntryMap);

        // Filtering runs last so that copies added by both deferred passes are checked too.
        filterNonLatestOtherSideObjects(originalLinkNewLinkEntryMap, newLinkData);

        return originalLinkNewLinkEntryMap;
    }

    /*
     * Creates the new link for an original link, or records it for later handling when the
     * other side is a non-latest describes/describedby. Returns null when no link is created now.
     */
    private static ObjectToObjectLink getNewLink(ObjectToObjectLink originalLink, NewLinkData newLinkData) throws WTException {
        // Null stays the result when no branch creates a link.
        ObjectToObjectLink newLink = null;
        //     1) If a link is between two target objects
        if (isCreateLinkBetweenTargets(originalLink, newLinkData.getPredecessorsToTargetsMap())) {
            newLink = createNewLinkBetweenTargets(originalLink, newLinkData.getPredecessorsToTargetsMap());
        }
        // 2) The link is not a describe link coming from a non-latest checkout
        else if (isNotNonLatestCheckout(originalLink, newLinkData.getPredecessorsToTargetsMap())) {
            // Reached for non-describe links and for describe links that are not from a non-latest
            // checkout.
            newLink = handleNotNonLatestCheckout(originalLink, newLinkData);
        }
        // 3) The link comes from a non-latest checkout
        else if (StructCopyLinkUtility.isNonLatestCheckout(originalLink, newLinkData.getPredecessorsToTargetsMap())) {
            // Copies or defers the link depending on which side is the non-latest checkout
            // predecessor and whether the other side is latest.
            newLink = handleNonLatestCheckout(originalLink, newLinkData);
        } else {
            if (logger.isDebugEnabled())
                logger.debug("getNewLink -> no new link created.  link = " + originalLink + "  isCreateLinkBetweenTargets = " + isCreateLinkBetweenTargets(originalLink, newLinkData.getPredecessorsToTargetsMap()) + "  isNotNonLatestCheckout = " + isNotNonLatestCheckout(originalLink, newLinkData.getPredecessorsToTargetsMap()) + "  isNonLatestCheckout = " + StructCopyLinkUtility.isNonLatestCheckout(originalLink, newLinkData.getPredecessorsToTargetsMap()));
        }
        return newLink;
    }

    private static ObjectToObjectLink handleNonLatestCheckout(ObjectToObjectLink originalLink, NewLinkData newLinkData) throws WTException {
        Iterated predecessor, newIterated;

        // populateLinkSpecificData records each link under role A or role B but not both, so at
        // most one of these lookups is non-null; the predecessor and the new object come from
        // whichever role was iterated.
        predecessor = newLinkData.getRoleAPredecessor(originalLink) != null ? newLinkData.getRoleAPredecessor(originalLink) : newLinkData.getRoleBPredecessor(originalLink);

        // If the link was recorded under neither role, both values are null.
        newIterated = newLinkData.getRoleATarget(originalLink) != null? newLinkData.getRoleATarget(originalLink):newLinkData.getRoleBTarget(originalLink);

        // Describe link whose describes side is the non-latest checkout predecessor
        if (originalLink instanceof IteratedDescribeLink &&
                originalLink.getRoleAObject().equals(predecessor) &&
                StructCopyLinkUtility.isNonLatestCheckout((Workable) predecessor)) {
            // the describedby is latest, so copy the link onto the new describes
            if (((Iterated) originalLink.getRoleBObject()).isLatestIteration()) {
                // With a latest describedby, the copy takes the new object as role A, and role B
                // is left as duplicate() made it.
                return duplicateLinkSetRoleA(originalLink, newIterated);
            } else {
                // non-latest describedby: keep as a non-latest describes entry for later handling
                newLinkData.putDescribeLinkNonLatestDescribesEntry(originalLink, newLinkData.getPredecessorsToTargetEntry(newIterated));
            }
        } else {
            // if the latest describedby's describes wasn't involved in the original assembly,
            // point the new link's describedby at the new object
            if (((Iterated) originalLink.getRoleBObject()).isLatestIteration() &&
                    newLinkData.getPredecessorsToTargetsMap().getPersistable(originalLink.getRoleAObject()) == null) {
                // Here role A is not a predecessor key and role B is latest, so the copy takes the
                // new object as role B.
                return duplicateLinkSetRoleB(originalLink, newIterated);
            }
            else{
                // otherwise keep as a non-latest describedby entry for later handling
                newLinkData.putDescribeLinkNonLatestDescribedByEntry(originalLink, newLinkData.getPredecessorsToTargetEntry(newIterated));
            }
        }
        // Returning null tells getNewLink that no link is made now.
        return null;
    }


    /**
     * Checks role A first, then role B. A role matches when the link's reference for that role
     * equals the derived-from reference of that role's target, that is, when the target was
     * derived from the object the link points at. With no match the link is neither copied nor
     * deferred, and getLinksToPersist makes no entry for it.
     */
    private static ObjectToObjectLink handleNotNonLatestCheckout(ObjectToObjectLink originalLink, NewLinkData newLinkData) throws WTException {
        ObjectToObjectLink newLink = null;
        // will check against role A and then role B for linking to business objects

        Iterated roleATarget = newLinkData.getRoleATarget(originalLink);
        Iterated roleBTarget = newLinkData.getRoleBTarget(originalLink);

        // roleATarget is null for links recorded under role B, which sends them on to the role B
        // check.
        if (roleATarget != null && isRoleADerivedFrom(originalLink, newLinkData.getDerivedFrom(roleATarget))) {
            newLink = handleRoleADerivedFrom(originalLink, newLinkData);
        } else if (roleBTarget != null && isRoleBDerivedFrom(originalLink, newLinkData.getDerivedFrom(roleBTarget))) {
            newLink = handleRoleBDerivedFrom(originalLink, newLinkData);
        }
        return newLink;
    }

    private static ObjectToObjectLink handleRoleBDerivedFrom(ObjectToObjectLink originalLink, NewLinkData newLinkData) throws WTException {
        // Role B has been revised, so the link is copied onto the new role B object when allowed;
        // otherwise it is added to the entry table to be handled later.
        Iterated roleBTarget = newLinkData.getRoleBTarget(originalLink);
        // The entry is looked up by the new role B object; its key is the predecessor, and
        // isCreateTargetLinkForDescribedBy tests that key and the link's role A for being latest.
        if (isCreateTargetLinkForDescribedBy(originalLink, newLinkData.getPredecessorsToTargetEntry(roleBTarget), newLinkData)) {
            return duplicateLinkSetRoleB(originalLink, roleBTarget);
        }
        // Any link that fails the check is recorded here for
        // addTargetDescribedByToNonLatestDescribesLinks.
        newLinkData.putDescribeLinkNonLatestDescribedByEntry(originalLink, newLinkData.getPredecessorsToTargetEntry(roleBTarget));
        return null;
    }

    private static ObjectToObjectLink handleRoleADerivedFrom(ObjectToObjectLink originalLink, NewLinkData newLinkData) throws WTException{
        // Role A has been revised. A describe link whose describedby is not latest is added
        // to the entry table to be handled later; otherwise the link is copied onto the new role A object.
        Iterated roleATarget = newLinkData.getRoleATarget(originalLink);
        // For a describe link with a latest describedby, the copy takes the new role A object.
        if (isLatestDescribedBy(originalLink)) {
            return duplicateLinkSetRoleA(originalLink, roleATarget);
        }
        // A describe link whose describedby is not latest is deferred for
        // addNonLatestDescribesToLatestDescribedByLinks.
        if (originalLink instanceof IteratedDescribeLink) {
            newLinkData.putDescribeLinkNonLatestDescribesEntry(originalLink, newLinkData.getPredecessorsToTargetEntry(roleATarget));
            return null;
        }
        // Other link types are copied onto the new role A object whatever the state of role B.
        return duplicateLinkSetRoleA(originalLink, roleATarget);
    }

    /**
     * Role A and the other values come from duplicate(); only role B is set to the new object.
     */
    private static ObjectToObjectLink duplicateLinkSetRoleB(ObjectToObjectLink originalLinkToDuplicate, Iterated roleBNewObject) throws WTException {
        ObjectToObjectLink newLink;
        newLink = (ObjectToObjectLink) originalLinkToDuplicate.duplicate();
        newLink.setRoleBObject(roleBNewObject);
        return newLink;
    }

    private static boolean isCreateTargetLinkForDescribedBy(ObjectToObjectLink originalLink, WTValuedMap.WTValuedEntry targetToPersistEntry, NewLinkData newLinkData) throws WTException {
        // The entry comes from predecessorsToTargetsMap, so its key is the predecessor of the new
        // object, not the new object itself.
        Iterated target = (Iterated) targetToPersistEntry.getKeyAsPersistable();

        boolean bothLatest = bothPredecessorAndRoleALatest(originalLink, target);
        boolean notCheckoutTarget = isNonLatestPredecessorAndDescribesNotIterated(newLinkData.getPredecessorsToTargetsMap(), originalLink, target);

        // Example: with a latest key, notCheckoutTarget is false because it needs a non-latest
        // key, so the result equals bothLatest; with a non-latest key the result is false.
        return target.isLatestIteration() && (bothLatest || notCheckoutTarget);

    }

    /**
     * True when the object is not latest and the link's role A reference is not a key of the
     * predecessor map.
     */
    private static boolean isNonLatestPredecessorAndDescribesNotIterated(WTValuedMap predecessorsToTargetsMap, ObjectToObjectLink link, Iterated target) {
        return !target.isLatestIteration() && predecessorsToTargetsMap.get(link.getRoleAObjectRef()) == null;
    }

    private static boolean bothPredecessorAndRoleALatest(ObjectToObjectLink link, Iterated target) {
        // Role A must be an Iterated or the cast throws ClassCastException.
        return ((Iterated) link.getRoleAObject()).isLatestIteration() && target.isLatestIteration();
    }

    private static boolean isCreateLinkBetweenTargets(ObjectToObjectLink orignalLink, WTValuedMap predecessorsToPersistMap) throws WTException {
        // Either test is enough for case 1.
        boolean result = StructCopyLinkUtility.isCopyLinkOnRevise(predecessorsToPersistMap, orignalLink) ||
                bothRoleObjectsSandboxCheckins(orignalLink, predecessorsToPersistMap);

        if (!result && logger.isDebugEnabled()) {
            // Both tests are run again only to log their values when the result is false and debug
            // is on.
            boolean reviseCopyLink = StructCopyLinkUtility.isCopyLinkOnRevise(predecessorsToPersistMap, orignalLink);
            boolean bothSandboxCheckins = bothRoleObjectsSandboxCheckins(orignalLink, predecessorsToPersistMap);
            logger.debug("isCreateLinkBetweenTargets -> returning false!  link = " + orignalLink + " isCopyLinkOnRevise = " + reviseCopyLink +
                    " bothRoleObjectsSandboxCheckins = " + bothSandboxCheckins);
        }

        return result;
    }

    private static ObjectToObjectLink duplicateLinkSetRoleA(ObjectToObjectLink linkToDuplicate, Iterated roleANewObject) throws WTException {
        ObjectToObjectLink newLink;
        newLink = (ObjectToObjectLink) linkToDuplicate.duplicate();
        newLink.setRoleAObject(roleANewObject);
        return newLink;
    }

    private static boolean isLatestDescribedBy(ObjectToObjectLink originalLink) {
        // Non-describe links give false, and handleRoleADerivedFrom then decides by link type.
        return originalLink instanceof IteratedDescribeLink && ((Iterated)originalLink.getRoleBObject()).isLatestIteration();
    }

    private static boolean isRoleBDerivedFrom(ObjectToObjectLink linkUnderDiscussion, ObjectReference deriveFromRef) {
        // A null derived-from reference gives false, since equals returns false for a null
        // argument.
        return (linkUnderDiscussion.getRoleBObjectRef().equals(deriveFromRef));
    }

    private static boolean isRoleADerivedFrom(ObjectToObjectLink linkUnderDiscussion, ObjectReference deriveFromRef) {
        return (linkUnderDiscussion.getRoleAObjectRef().equals(deriveFromRef));
    }

    private static boolean isNotNonLatestCheckout(ObjectToObjectLink originalLink, WTValuedMap predecessorsToTargetsMap) throws WTException {
        // True for any non-describe link; a describe link passes only when it is not from a
        // non-latest checkout.
        boolean result = !(originalLink instanceof IteratedDescribeLink) ||
                !StructCopyLinkUtility.isNonLatestCheckout(originalLink, predecessorsToTargetsMap);
        if (!result && logger.isDebugEnabled()) {
            boolean describeLink = !(originalLink instanceof IteratedDescribeLink);
            boolean nonLatestCheckout = !StructCopyLinkUtility.isNonLatestCheckout(originalLink, predecessorsToTargetsMap);
            logger.debug("isNotNonLatestCheckout -> returning false!  notInstanceofDescribeLink = " + describeLink + " notNonLatestCheckout = " + nonLatestCheckout);
        }
        return result;
    }

    private static ObjectToObjectLink createNewLinkBetweenTargets(ObjectToObjectLink originalLink, WTValuedMap predecessorsToTargetMap) throws WTException {
        ObjectToObjectLink newLink;
        // The copy keeps the link's other values and has both roles replaced by the targets mapped
        // from their predecessor references.
        newLink = (ObjectToObjectLink) originalLink.duplicate();
        newLink.setRoleAObject(predecessorsToTargetMap.getPersistable(originalLink.getRoleAObjectRef()));
        newLink.setRoleBObject(predecessorsToTargetMap.getPersistable(originalLink.getRoleBObjectRef()));

        return newLink;
    }

    /**
     * Uses the sandbox checkin set stored in the method context to tell whether both roles of a
     * describe link are sandbox checkins.
     */
    private static boolean bothRoleObjectsSandboxCheckins(ObjectToObjectLink link, WTValuedMap predecessorsToTargetsMap) throws WTException {
        // Only describe links can qualify.
        if (!(link instanceof IteratedDescribeLink)) {
            return false;
        }

        // The context value is a set whose first element is itself the set of version references
        // of sandbox checkins; a missing key gives null, and the method returns false.
        Set sandboxToLatestIteratedSet =
                (MethodContext.getContext().get("StandardStructService:SandboxCheckinKey") != null) ? (Set) ((Set) MethodContext.getContext().get("StandardStructService:SandboxCheckinKey")).iterator().next() : null;
        if (sandboxToLatestIteratedSet == null) {
            return false;
        }

        Iterated iconTarget = (Iterated) link.getRoleAObject();
        Iterated descriptionTarget = (Iterated) link.getRoleBObject();

        // Both roles must be in the set, compared by the version reference of each role object;
        // the instanceof check repeats the guard above.
        boolean areSandboxCheckins =
                (link instanceof IteratedDescribeLink && sandboxToLatestIteratedSet.contains(VersionReference.newVersionReference(iconTarget))
                        && sandboxToLatestIteratedSet.contains(VersionReference.newVersionReference(descriptionTarget))) ? true : false;

        if (areSandboxCheckins) {
            // These lookups pass the role objects, not their references; a non-null result means
            // the role object is a predecessor key in the map.
            boolean iconTargetIsNew = predecessorsToTargetsMap.getPersistable(iconTarget) != null;
            boolean descTargetIsNew = predecessorsToTargetsMap.getPersistable(descriptionTarget) != null;
            if (iconTargetIsNew && descTargetIsNew) {
                // With both roles new, they still count only if both are sandbox working copies or
                // both carry the one-off version identifier "0".
                areSandboxCheckins =
                        (StructCopyLinkUtility.isSandboxWorkingCopy(iconTarget) && StructCopyLinkUtility.isSandboxWorkingCopy(descriptionTarget)) ||
                                (((OneOffVersioned) iconTarget).getOneOffVersionIdentifier().equals("0") && ((OneOffVersioned) descriptionTarget).getOneOffVersionIdentifier().equals("0"));

            } else {
                // If either role is not in the predecessor map, the link does not count.
                areSandboxCheckins = false;
            }
        }
        return areSandboxCheckins;
    }

    private static void addNonLatestDescribesToLatestDescribedByLinks(WTKeyedMap describeLinkNonLatestDescribes,
                                                                      WTValuedMap originalLinkNewLinkEntryMap) throws WTException {
        // With no deferred entries there is nothing to look up.
        if (describeLinkNonLatestDescribes.size() == 0) return;
        // next need to grab latest describedbys
        WTCollection describedBys = new WTHashSet(WTHashSet.getInitialCapacity(describeLinkNonLatestDescribes.size()));
        // Keys are the deferred describe links; their role B objects are collected so that their
        // latest iterations are fetched in one service call.
        Iterator ydItr = describeLinkNonLatestDescribes.wtKeySet().persistableIterator();
        while (ydItr.hasNext()) {
            IteratedDescribeLink uld = (IteratedDescribeLink) ydItr.next();
            describedBys.add(uld.getRoleBObject());
        }Set describedByEntraySet;
        WTKeyedMap.WTEntry entry;
        IteratedDescribeLink describesLink;
        // Access enforcement is turned off for the lookups and restored in the finally block, even
        // when a call throws.
        boolean oldAccess = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            // The result map is keyed by the collected describedby objects, with their latest
            // iterations as values.
            WTValuedMap latestDescribedBy = VersionControlHelper.service.getLatestIterations(describedBys, false);

            describedByEntraySet = describeLinkNonLatestDescribes.entrySet();

            ObjectToObjectLink newLatestDescribesLink;
            WTValuedMap.WTValuedEntry newRoleAEntry;
            for (ydItr = describedByEntraySet.iterator(); ydItr.hasNext(); ) {
                entry = (WTKeyedMap.WTEntry) ydItr.next();
                describesLink = (IteratedDescribeLink) entry.getKeyAsPersistable();
                newRoleAEntry = (WTValuedMap.WTValuedEntry) entry.getValue();
                // The copy takes the deferred entry's value, the new object, as role A.
                newLatestDescribesLink = (ObjectToObjectLink) describesLink.duplicate();
                newLatestDescribesLink.setRoleAObject(newRoleAEntry.getValueAsPersistable());
                Iterated latestDescribesRefObj = (Iterated) latestDescribedBy.getPersistable(describesLink.getRoleBObject());
                Iterated newLatestDescribedBy = null;
                // When the describedby has no entry, the first latest iteration found with the
                // same branch identifier is used; if none matches, role B is set to null.
                if (latestDescribesRefObj == null) {
                    // fall back to the latest iteration on the same branch
                    long branchId = ((Iterated) describesLink.getRoleBObject()).getBranchIdentifier();
                    for (Iterator vlItr = latestDescribedBy.wtValues().persistableIterator(); vlItr.hasNext(); ) {

                        Iterated tmp = (Iterated) vlItr.next();
                        if (branchId == tmp.getBranchIdentifier()) {
                            newLatestDescribedBy = tmp;
                            break;
                        }
                    }
                }
                else newLatestDescribedBy = latestDescribesRefObj;
                newLatestDescribesLink.setRoleBObject(newLatestDescribedBy);
                // The key is the original link, so the entry joins those made by the main loop.
                originalLinkNewLinkEntryMap.put(describesLink, newLatestDescribesLink);
            }
        }
        finally {
            SessionServerHelper.manager.setAccessEnforced(oldAccess);
        }
    }

    /*
     * Handles the one sided non-latest describedby entries: for describes objects that are not latest,
     * creates new links from their describe links to the new describedby targets.
    */
    private static void addTargetDescribedByToNonLatestDescribesLinks(WTKeyedMap describeLinkLatestDescribedBy,
                                                                      WTValuedMap originalLinkNewLinkEntryMap) throws WTException {
        // With no deferred entries nothing needs to change.
        if (describeLinkLatestDescribedBy.size() == 0) return;
        // latestDescribes == the set of nonLatest non-new objects whose latest may need to be added to the entry pass
        WTCollection latestDescribes = new WTHashSet(WTHashSet.getInitialCapacity(describeLinkLatestDescribedBy.size()));
        for (Iterator di = describeLinkLatestDescribedBy.values().iterator(); di.hasNext(); ) {
            // The value of each deferred entry is a predecessor-to-target entry; its key, the
            // predecessor, is collected when it is not the latest iteration.
            Object value = ((WTValuedMap.WTValuedEntry) di.next()).getKeyAsPersistable();
            if (!((Iterated) value).isLatestIteration()) {
                latestDescribes.add((Iterated) value);
            }
        }
        // If no deferred predecessor is non-latest, there is nothing to expand.
        if (latestDescribes.size() == 0) return;

        // Expands the collected objects through the describes role to their IteratedDescribeLink
        // links; populateNewLinksDescribedByMap reads the keys of the result as object references.
        Map latestDescribedByLinks = PersistenceServerHelper.expand(latestDescribes, "describes", IteratedDescribeLink.class, false);

        // A null expansion result ends the pass.
        if (latestDescribedByLinks == null) return;

        // Filled by the first populate pass with non-latest describes objects; a non-empty set
        // switches the second pass to its other mode.
        WTSet linkBRolesLessLatest = new WTHashSet();

        // First pass, with the set empty: copies links whose describes side is latest and collects
        // the rest.
        populateNewLinksDescribedByMap(describeLinkLatestDescribedBy, latestDescribedByLinks, linkBRolesLessLatest, originalLinkNewLinkEntryMap, null);
        if (linkBRolesLessLatest.size() > 0) {
            // There are cases where the latest may have been kept the same and is not revised
            QueryResult qr = queryLatestDescribesLinks(linkBRolesLessLatest);
            if (qr.size() == 0) return;
            else
                populateNewLinksDescribedByMap(describeLinkLatestDescribedBy, latestDescribedByLinks, linkBRolesLessLatest, originalLinkNewLinkEntryMap, qr);
        }
    }

    /**
     * The mode is chosen by whether linkBRolesLessLatest is empty. For each expanded key and each
     * deferred entry whose predecessor reference equals it, the first mode copies a link with a
     * latest describes side, setting role B to the entry's new object, and collects a non-latest
     * describes object. The second mode replaces a non-latest describes side by its latest
     * iteration and sets role B to the new object.
     */
    private static void populateNewLinksDescribedByMap(WTKeyedMap describeLinkLatestDescribedBy, Map latestDescribedByLinks,
                                                       WTSet linkBRolesLessLatest, WTValuedMap originalLinkNewLinkEntryMap, QueryResult qr) throws WTException {
        WTValuedMap.WTValuedEntry targetToPersistEntry;
        WTKeyedMap.WTEntry describedByLinkEntry;
        IteratedDescribeLink describedBy;
        ObjectToObjectLink linkToAdd;
        Iterated describeTarget;
        Iterated latestDescribeTarget;
        // Objects are collected in a separate set and added at the end, so the mode test below
        // stays the same for the whole pass.
        WTSet linkBRolesLessLatestForExpansionPass = new WTHashSet();
        ObjectReference describedByRef;
        Set describedBySet;

        for (Iterator mi = latestDescribedByLinks.keySet().iterator(); mi.hasNext(); ) {
            describedByRef = (ObjectReference) mi.next();
            // The inner loop scans all deferred entries for each key, so the cost is the product
            // of the two sizes.
            describedBySet = describeLinkLatestDescribedBy.entrySet();
            for (Iterator eyrdItr = describedBySet.iterator(); eyrdItr.hasNext(); ) {
                describedByLinkEntry = (WTKeyedMap.WTEntry) eyrdItr.next();
                describedBy = (IteratedDescribeLink) describedByLinkEntry.getKeyAsPersistable();
                targetToPersistEntry = (WTValuedMap.WTValuedEntry) describedByLinkEntry.getValue();
                // The deferred entry's key is the predecessor reference, compared here with the
                // expanded object's reference.
                if (targetToPersistEntry.getKey().equals(describedByRef)) {
                    if (linkBRolesLessLatest.size() == 0) {
                        describeTarget = (Iterated) describedBy.getRoleAObject();
                        if (describeTarget.isLatestIteration()) {
                            linkToAdd = (ObjectToObjectLink) describedBy.duplicate();
                            linkToAdd.setRoleBObject(targetToPersistEntry.getValueAsPersistable());
                            // Keyed by the original link; the second pass only handles non-latest
                            // describes sides, so it does not touch links put here.
                            originalLinkNewLinkEntryMap.put(describedBy, linkToAdd);
                        } else {
                            linkBRolesLessLatestForExpansionPass.add(describeTarget);
                        }
                    } else {
                        describeTarget = (Iterated) describedBy.getRoleAObject();
                        if (!describeTarget.isLatestIteration()) {
                            // Fetches the latest iteration of each describes object in a separate
                            // call.
                            latestDescribeTarget = VersionControlHelper.getLatestIteration(describeTarget, false);
                            linkToAdd = (ObjectToObjectLink) describedBy.duplicate();
                            linkToAdd.setRoleAObject(latestDescribeTarget);
                            linkToAdd.setRoleBObject(targetToPersistEntry.getValueAsPersistable());
                            originalLinkNewLinkEntryMap.put(describedBy, linkToAdd);
                        }
                    }
                }
            }
        }
        // non-latest describes objects collected for the query pass
        linkBRolesLessLatest.addAll(linkBRolesLessLatestForExpansionPass);
    }

    private static QueryResult queryLatestDescribesLinks(WTSet linkBRolesLessLatest) throws WTException {
        // one query per object, joined with UNION ALL: describe links whose role A is the latest iteration on the object's branch
        long[] branchIds = new long[linkBRolesLessLatest.size()];
        Class[] classes = new Class[linkBRolesLessLatest.size()];
        int idIdx = 0;
        for (Iterator fi = linkBRolesLessLatest.persistableIterator(); fi.hasNext(); ) {
            Iterated tmpNew = (Iterated) fi.next();
            branchIds[idIdx] = tmpNew.getBranchIdentifier();
            classes[idIdx] = tmpNew.getClass();
            ++idIdx;
        }
        QuerySpec qs;
        List querySpecs = new ArrayList(classes.length);
        int classIdx, liason;
        // Builds one subquery per collected object, joining its class with IteratedDescribeLink.
        for (int i = 0; i < classes.length; i++) {
            qs = new QuerySpec();
            classIdx = qs.appendClassList(classes[i], false);
            liason = qs.appendClassList(IteratedDescribeLink.class, false);
            // Each subquery selects the object's branch id and the link's id, so all subqueries
            // share one column shape, as the union requires.
            qs.appendSelect(new ClassAttribute(classes[i], "iterationInfo.branchId"), new int[]{classIdx}, false);
            qs.appendSelect(new ClassAttribute(IteratedDescribeLink.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{liason}, false);
            // Joins the link's role A key id to the object's id.
            qs.appendWhere(new SearchCondition(new ClassAttribute(IteratedDescribeLink.class, ObjectToObjectLink.ROLE_AOBJECT_REF + ".key.id"), SearchCondition.EQUAL,
                    new ClassAttribute(classes[i], "thePersistInfo.theObjectIdentifier.id")), new int[]{liason, classIdx});
            qs.appendAnd();
            // Restricts rows to latest iterations, through getSearchCondition with true.
            qs.appendWhere(VersionControlHelper.getSearchCondition(classes[i], true), new int[]{classIdx});
            qs.appendAnd();
            // Each subquery matches against the whole branch id array, not just its own object's
            // id, so objects of the same class give identical subqueries and UNION ALL keeps their
            // repeated rows.
            qs.appendWhere(new SearchCondition(classes[i], "iterationInfo.branchId", branchIds), new int[]{classIdx});
            querySpecs.add(qs);
        }

        // UNION ALL combines the subqueries without removing duplicate rows.
        StatementSpec setQuery = VersionControlServerHelper.getStatementSpec(querySpecs, SetOperator.UNION_ALL);

        return PersistenceServerHelper.manager.query(setQuery);
    }

    /*
     * Removes new describe links whose other side stays on a non-latest object.
    */
    private static void filterNonLatestOtherSideObjects(WTValuedMap originalLinkNewLinkEntryMap, NewLinkData newLinkData) throws WTException {
        // Removals are collected and applied after the loop, so the map is not changed while it is
        // being read.
        WTCollection linksToRemove = new WTHashSet();
        //tuple (KEY, VALUE) of (ORIGINAL, NEW)
        IteratedDescribeLink originalLink, linkCopy;
        // Only describe-link keys are checked; getFilteredMap returns a separate map, so the
        // iteration does not run over originalLinkNewLinkEntryMap itself.
        Iterator in = getFilteredMap(originalLinkNewLinkEntryMap, IteratedDescribeLink.class).entrySet().iterator();
        // Access enforcement is off for the lookups inside the checks and is restored in the
        // finally block.
        boolean oldEnforceAccess = SessionServerHelper.manager.setAccessEnforced(false);
        WTValuedMap.WTValuedEntry entry;
        try {
            while (in.hasNext()) {
                entry = (WTValuedMap.WTValuedEntry) in.next();
                linkCopy = (IteratedDescribeLink) entry.getValueAsPersistable();
                originalLink = (IteratedDescribeLink) entry.getKeyAsPersistable();
                // Drops a copy whose role A is the new object while the original describedby is
                // not latest.
                if (isTargetDescribesWithNonLatestDescribedBy(linkCopy, originalLink, newLinkData.getRoleATarget(originalLink))) {
                    linksToRemove.add(originalLink);
                } else if (isTargetDescribedByWithNonLatestDescribesFromNonLatestCheckout(linkCopy, originalLink, newLinkData.getRoleBTarget(originalLink))) {
                    linksToRemove.add(originalLink);

                }
            }
        }
        finally {
            SessionServerHelper.manager.setAccessEnforced(oldEnforceAccess);
        }
        for (Iterator i = linksToRemove.persistableIterator(); i.hasNext(); ) {
            // Removal is by original link key.
            originalLinkNewLinkEntryMap.remove(i.next());
        }
    }

    /**
     * Checks whether the new link's describedby is the target while the original describes is not latest
     * and the target was not derived from a non-latest checkout.
     */
    private static boolean isTargetDescribedByWithNonLatestDescribesFromNonLatestCheckout(IteratedDescribeLink linkCopy, IteratedDescribeLink originalLink, Iterated newLinkTarget) throws WTException {
        // When the link has no role B target, newLinkTarget is null, equals gives false and the
        // later calls are skipped; getDerivedFrom is called twice on the same object.
        return  linkCopy.getRoleBObject().equals(newLinkTarget) && !((Iterated) originalLink.getRoleAObject()).isLatestIteration()
                && VersionControlHelper.getDerivedFrom(newLinkTarget) != null && !StructCopyLinkUtility.isNonLatestCheckout((Workable) VersionControlHelper.getDerivedFrom(newLinkTarget).getObject());
    }

    private static WTValuedMap getFilteredMap(WTValuedMap originalLinkNewLinkEntryMap, Class<?> filterClass) {
        // subCollection keeps the keys that are instances of filterClass.
        WTCollection keys = originalLinkNewLinkEntryMap.wtKeySet().subCollection(filterClass);
        WTValuedMap map = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(keys.size()));
        for (Iterator i = keys.iterator(); i.hasNext(); ) {
            Object key = i.next();
            // Values are copied from the source map unchanged.
            map.put(key, originalLinkNewLinkEntryMap.get(key));
        }
        return map;
    }

    /**
     * True when the copy is a describe link whose role A equals the original link's role A target
     * and the original describedby is not latest; a null target gives false through equals.
     */
    private static boolean isTargetDescribesWithNonLatestDescribedBy(ObjectToObjectLink linkCopy, ObjectToObjectLink originalLink, Iterated originalNewObject) {
        //if input link reference roleA object is the target
        return  linkCopy instanceof IteratedDescribeLink &&
                linkCopy.getRoleAObject().equals(originalNewObject) &&
                !((Iterated) originalLink.getRoleBObject()).isLatestIteration();
    }

    /**
     * Lookup state for one getLinksToPersist call, built in the constructor and then only read,
     * plus the two deferred maps that getNewLink fills and the later passes read.
     */
    class NewLinkData {
        //Map<ObjectToObjectLink,WTValuedEntry>
        WTKeyedMap describeLinkNonLatestDescribesEntry;
        /**
         * Keyed by original link, with the predecessor-to-target entry of the new object as value;
         * read by addTargetDescribedByToNonLatestDescribesLinks.
         */
        WTKeyedMap describeLinkNonLatestDescribedByEntry;

        //Map<Iterated,WTValuedEntry>
        Map<Iterated, WTValuedMap.WTValuedEntry> targetToEntry;

        /**
         * Built on first use by getTargetToDerivedFromMap from the Workable targets.
         */
        WTValuedMap targetsToDerivedFromMap;
        WTValuedMap predecessorsToTargetsMap;
        /**
         * Inverse of predecessorsToTargetsMap, filled by populateNonLinkSpecificData.
         */
        WTValuedMap targetsToPredecessorsMap;
        WTCollection singleRoleIteratedLinks;

        //Map<ObjectToObjectLink,TargetData>
        WTKeyedMap linkToTargetDataRoleAMap;
        /**
         * Together with the role A map, holds TargetData for links whose role A, or else role B,
         * is a predecessor key.
         */
        WTKeyedMap linkToTargetDataRoleBMap;

        private WTKeyedMap getLinkToTargetDataRoleAMap() {
            return linkToTargetDataRoleAMap;
        }

        private WTKeyedMap getLinkToTargetDataRoleBMap() {
            return linkToTargetDataRoleBMap;
        }

        private Map<Iterated, WTValuedMap.WTValuedEntry> getTargetToPredecessorTargetEntryMap() {
            return targetToEntry;
        }

        /**
         * Builds all lookup maps at once, so construction makes a derived-from service call when
         * Workable targets exist.
         */
        public NewLinkData(WTValuedMap predecessorsToPersistMap, WTCollection singleRoleIteratedLinks)
                throws WTException {
            initializeNewLinkData(predecessorsToPersistMap, singleRoleIteratedLinks);
        }

        /**
         * Null when the link was not recorded under role A.
         */
        public Iterated getRoleATarget(ObjectToObjectLink link) {
            return getTarget((TargetData) getLinkToTargetDataRoleAMap().get(link));
        }

        public Iterated getRoleBTarget(ObjectToObjectLink link) {
            return getTarget((TargetData) getLinkToTargetDataRoleBMap().get(link));
        }

        Iterated getTarget(TargetData roleTarget) {
            if (roleTarget != null) return roleTarget.getTarget();
            return null;
        }

        public Iterated getRoleAPredecessor(ObjectToObjectLink link) {
            return getPredecessor((TargetData) getLinkToTargetDataRoleAMap().get(link));
        }

        public Iterated getRoleBPredecessor(ObjectToObjectLink link) {
            return getPredecessor((TargetData) getLinkToTargetDataRoleBMap().get(link));
        }

        Iterated getPredecessor(TargetData roleTarget) {
            if (roleTarget != null) return roleTarget.getPredecessor();
            return null;
        }

        /**
         * Order matters: initializeObjects creates the maps the others fill, and
         * populateNonLinkSpecificData must fill targetsToPredecessorsMap before
         * populateLinkSpecificData reads it through getTargetData.
         */
        private void initializeNewLinkData(WTValuedMap predecessorsToPersistMap, WTCollection singleRoleIteratedLinks)
                throws WTException {
            initializeObjects(predecessorsToPersistMap, singleRoleIteratedLinks);
            populateNonLinkSpecificData(NewLinkData.this.getPredecessorsToTargetsMap());
            populateLinkSpecificData(NewLinkData.this.getSingleRoleIteratedLinks());
        }

        private void populateLinkSpecificData(WTCollection idrLinks)
                throws WTException {
            Iterator i = idrLinks.persistableIterator();
            ObjectToObjectLink link;
            // map each link to the target data of its iterated role
            while (i.hasNext()) {
                link = (ObjectToObjectLink) i.next();
                // Role A is checked first, so a link whose roles are both predecessor keys is
                // recorded under role A only; a link with neither is recorded nowhere.
                if (NewLinkData.this.getPredecessorsToTargetsMap().get(link.getRoleAObjectRef()) != null) {

                    linkToTargetDataRoleAMap.put(link, getTargetData((ObjectReference) link.getRoleAObjectRef()));
                } else if (NewLinkData.this.getPredecessorsToTargetsMap().get(link.getRoleBObjectRef()) != null) {

                    linkToTargetDataRoleBMap.put(link, getTargetData((ObjectReference) link.getRoleBObjectRef()));

                }
            }
        }

        private TargetData getTargetData(ObjectReference roleRef)
                throws WTException {
            // Looks up the target by reference, then its predecessor and derived-from by the
            // target object through the inverse and derived-from maps.
            Iterated target = (Iterated) NewLinkData.this.getPredecessorsToTargetsMap().getPersistable(roleRef);
            Iterated predecessor = (Iterated) NewLinkData.this.getTargetsToPredecessorsMap().getPersistable(target);
            Iterated derivedFrom = (Iterated) NewLinkData.this.getTargetToDerivedFromMap().getPersistable(target);
            return new TargetData(target, predecessor, derivedFrom);
        }

        /*
         * Payload of the WTValuedMap is the non-persistent target
         */
        private void populateNonLinkSpecificData(WTValuedMap map) throws WTException {
            for (Iterator eyrdItr = map.entrySet().iterator(); eyrdItr.hasNext(); ) {
                WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) eyrdItr.next();
                Iterated key = (Iterated) entry.getKeyAsPersistable();
                Iterated value = (Iterated) entry.getValueAsPersistable();
                // Both maps invert the predecessor map; if two predecessors share one target, the
                // one iterated last wins.
                targetToEntry.put(value, entry);
                NewLinkData.this.getTargetsToPredecessorsMap().put(value, key);
            }

        }

        private void initializeObjects(WTValuedMap predecessorsToTargetsMap, WTCollection singleRoleIteratedLinks)
                throws WTException {
            setPredecessorsToTargetsMap(predecessorsToTargetsMap);
            // Called for its effect: it computes and caches targetsToDerivedFromMap, and it needs
            // the predecessor map set just above.
            getTargetToDerivedFromMap();
            // Both inverse maps hold one entry per predecessor entry, so they are sized from that
            // map.
            int size = WTValuedHashMap.getInitialCapacity(NewLinkData.this.getPredecessorsToTargetsMap().size());
            targetToEntry = new HashMap<Iterated, WTValuedMap.WTValuedEntry>(size);
            targetsToPredecessorsMap = new WTValuedHashMap(size);

            describeLinkNonLatestDescribesEntry = new WTKeyedHashMap();
            describeLinkNonLatestDescribedByEntry = new WTKeyedHashMap();

            setSingleRoleIteratedLinks(singleRoleIteratedLinks);

            int size2 = WTKeyedHashMap.getInitialCapacity(singleRoleIteratedLinks.size());
            linkToTargetDataRoleAMap = new WTKeyedHashMap(size2);
            linkToTargetDataRoleBMap = new WTKeyedHashMap(size2);
        }

        WTCollection getSingleRoleIteratedLinks() {
            return singleRoleIteratedLinks;
        }

        private void setSingleRoleIteratedLinks(WTCollection singleRoleIteratedLinks) {
            this.singleRoleIteratedLinks = singleRoleIteratedLinks;
        }

        void putDescribeLinkNonLatestDescribedByEntry(ObjectToObjectLink link, WTValuedMap.WTValuedEntry value) {
            getDescribeLinkNonLatestDescribedByEntryMap().put(link, value);
        }

        WTKeyedMap getDescribeLinkNonLatestDescribedByEntryMap() {
            return describeLinkNonLatestDescribedByEntry;
        }

        void putDescribeLinkNonLatestDescribesEntry(ObjectToObjectLink link, WTValuedMap.WTValuedEntry value) {
            getDescribeLinkNonLatestDescribesEntryMap().put(link, value);
        }

        WTKeyedMap getDescribeLinkNonLatestDescribesEntryMap() {
            return describeLinkNonLatestDescribesEntry;
        }

        private void setPredecessorsToTargetsMap(WTValuedMap map) {
            predecessorsToTargetsMap = map;
        }

        WTValuedMap getPredecessorsToTargetsMap() {
            return predecessorsToTargetsMap;
        }

        Iterated getPredecessor(ObjectReference objectReference) throws WTException {
            return (Iterated) NewLinkData.this.getTargetsToPredecessorsMap().getPersistable(objectReference);
        }

        WTValuedMap getTargetsToPredecessorsMap() {
            return targetsToPredecessorsMap;
        }

        private void setTargetsToDerivedFromMap(WTValuedMap map) {
            targetsToDerivedFromMap = map;
        }

        WTValuedMap getTargetToDerivedFromMap() throws WTException {
            // The map is cached after the first call, so the derived-from service runs at most
            // once per instance.
            if (targetsToDerivedFromMap != null) {
                return targetsToDerivedFromMap;
            }
            // Only Workable targets are sent; getDerivedFrom gives other objects the predecessor
            // of their own iteration.
            WTCollection workables = NewLinkData.this.getPredecessorsToTargetsMap().wtValues().subCollection(Workable.class);

            if (workables.size() > 0) {
                setTargetsToDerivedFromMap(VersionControlHelper.service.derivedFroms(workables));
            } else {
                // An empty map is cached when no target is Workable, so the null check above does
                // not trigger another call.
                setTargetsToDerivedFromMap(new WTValuedHashMap(0));
            }
            return targetsToDerivedFromMap;
        }

        ObjectReference getDerivedFrom(Iterated iteratedObject)
                throws WTException {
            // Workable objects use the cached map; an object with no entry yields null.
            if ((iteratedObject instanceof Workable)) {
                return (ObjectReference) getTargetToDerivedFromMap().get(iteratedObject);
            }

            // Non-workable objects use their own iteration's predecessor reference.
            return iteratedObject.getIterationInfo().getPredecessor();
        }

        WTValuedMap.WTValuedEntry getPredecessorsToTargetEntry(Iterated iteratedTarget) {
            // Keyed by the target object, so the lookup relies on Iterated equality; an object
            // that is not a target gives null.
            return getTargetToPredecessorTargetEntryMap().get(iteratedTarget);
        }
    }

    /**
     * Value holder for one role of a link: the target, its predecessor and its derived-from
     * object, set once in the constructor.
     */
    class TargetData {
        Iterated _target, _predecessor, _derivedFrom;

        TargetData(Iterated target, Iterated predecessor, Iterated derivedFrom) {
            _target = target;
            _predecessor = predecessor;
            _derivedFrom = derivedFrom;
        }

        Iterated getTarget() {
            return _target;
        }

        Iterated getPredecessor() {
            return _predecessor;
        }

        Iterated getDerivedFrom() {
            return _derivedFrom;
        }

    }
}
