/*
 * Provides the shared steps for deleting iterated objects on the receiving side of a BAC delivery.
 * findByIdentityParams turns each identity parameter map into a query for latest iterations by
 * master name, optionally narrowed by container path, and the inherited findObjects runs it and
 * applies the filter. findIteratedObjects then groups the result by master and flags masters whose
 * found iteration is not the latest. The check methods record objects in conflict in one map keyed
 * by conflict type, which isCheckedout, isNonLatestIteration and processConflictsForDeleteCache
 * read later, so the checks must run before those lookups. Subclasses supply the object type, the
 * selector and the delete itself.
 */
package com.ptc.windchill.bac.delegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.ptc.windchill.bac.BACDeleteRecord;
import com.ptc.windchill.bac.delete.conflict.DeleteConflictResolver;
import com.ptc.windchill.bac.delete.conflict.resolution.DeleteResolution;
import com.ptc.windchill.bac.search.SearchableByName;

import org.apache.log4j.Logger;

import wt.conflict.ConflictElement;
import wt.conflict.ConflictType;
import wt.conflict.ResolutionType;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fedInfra.FederationActionRequest;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.bac.BACIXBHelper;
import wt.ixb.publicforapps.contextData.IXApplicationContext;
import wt.log4j.LogR;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.LocaleIndependentMessage;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
 * Delete processor of iterated objects (such as workflow process templates): finds the iterations
 * named by the identity parameters (class from their "localId", then "name" and "containerPath"),
 * groups them by master, records the check-out and non-latest conflicts they meet, and deletes
 * only the latest iteration where earlier ones remain.
 */
public abstract class BACIteratedObjectDeleteProcessor extends BACDeleteProcessor {

    private static final Logger logger = LogR.getLogger(BACIteratedObjectDeleteProcessor.class.getName());

    /** The objects in conflict, by conflict type, as recorded by the checks. */
    private final Map<ConflictType, WTCollection> conflictInformation = new HashMap<ConflictType, WTCollection>();

    /**
     * Entries that lack localId or name are skipped, so they do not fail the batch. The class is
     * taken from the class name inside localId, so one list can mix iterated classes, but an
     * unknown class fails the whole call as a WTException. Results are keyed by the identity from
     * this processor's selector. Two parameter maps that resolve to the same object therefore give
     * one entry.
     */
    protected Map<Object, WTReference> findByIdentityParams(List<Map<String, String>> identityParams) throws WTException {
        Map<Object, WTReference> found = new HashMap<Object, WTReference>();
        for (Map<String, String> params : identityParams) {
            String localId = params.get("localId");
            String name = params.get(SearchableByName.NAME);
            if (localId == null || name == null)
                continue;
            Class<?> iteratedClass;
            try {
                iteratedClass = Class.forName(ObjectIdentifier.newObjectIdentifier(localId).getClassname());
            }
            catch (ClassNotFoundException e) {
                throw new WTException(e);
            }
            String containerPath = params.get(BACDeleteRecord.CONTAINER_PATH);
            QuerySpec qs = new QuerySpec(iteratedClass);
            // The int array binds the condition to the query's first and only class.
            qs.appendWhere(new SearchCondition(iteratedClass, "master>name", SearchCondition.EQUAL, name), new int[] { 0 });
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(iteratedClass, "iterationInfo.latest", SearchCondition.IS_TRUE), new int[] { 0 });
            QueryResult qr = PersistenceServerHelper.manager.query(qs);
            while (qr.hasMoreElements()) {
                Persistable obj = (Persistable) qr.nextElement();
                // Objects in another container are dropped only when a path is given and the
                // object is WTContained. Objects that are not WTContained, and parameter maps
                // without a path, pass whatever their container.
                if (containerPath != null && obj instanceof WTContained
                        && !containerPath.equals(WTContainerHelper.getPath(WTContainerRef.newWTContainerRef(((WTContained) obj).getContainer()))))
                    continue;
                String identity = BACIXBHelper.getIdentityFromObject(obj, getObjSelector());
                found.put(identity, ObjectReference.newObjectReference(obj));
                // Each found object's type also goes into the delete report cache under the same
                // identity that keys the result.
                BACIXBHelper.setObjectTypeInDeleteCache(identity, getObjType());
            }
        }
        return found;
    }

    /**
     * The iterations to delete, by master (each a WTArrayList). With latestOnly, a master whose
     * found iteration is not its latest gets a non-latest conflict (added to conflictElements when
     * given, and recorded for {@link #isNonLatestIteration}).
     */
    protected WTKeyedMap findIteratedObjects(FederationActionRequest request, List<Map<String, String>> identityParams, boolean latestOnly,
            List<ConflictElement> conflictElements, ConflictType nonLatestType) throws WTException {
        // Keyed by master. Each value is a WTArrayList of that master's found iterations, in the
        // order findObjects yields them.
        WTKeyedMap byMaster = new WTKeyedHashMap();
        WTSet nonLatest = new WTHashSet();
        // findObjects returns an empty map for null or empty parameters, so the result is then
        // empty and no conflict is raised.
        for (WTReference ref : findObjects(request, identityParams).values()) {
            Iterated iterated = (Iterated) ref.getObject();
            Mastered master = iterated.getMaster();
            WTArrayList list = (WTArrayList) byMaster.get(master);
            if (list == null) {
                list = new WTArrayList();
                byMaster.put(master, list);
            }
            list.add(iterated);
            // A master is flagged once even when several of its found iterations are not the
            // latest, because nonLatest is a set.
            if (latestOnly && !VersionControlHelper.isLatestIteration(iterated))
                nonLatest.add(master);
        }
        // The conflict is recorded even when conflictElements is null, so isNonLatestIteration
        // still sees it afterwards.
        if (!nonLatest.isEmpty()) {
            addConflictInformation(nonLatestType, nonLatest);
            if (conflictElements != null) {
                // One ConflictElement covers all non-latest masters together. Its resolutions
                // depend on whether the request's sub context is SYNCHRONIZED.
                DeleteConflictResolver resolver = getDeleteConflictResolver(nonLatestType, Iterated.class.getName(), contextOf(request));
                conflictElements.add(new ConflictElement(nonLatestType, resolver.getAllResolutions(), resolver.getDefaultResolution(),
                        nonLatest.persistableCollection(), new LocaleIndependentMessage(nonLatestType.getDisplay())));
            }
        }
        return byMaster;
    }

    /**
     * Returns null when there is no request or no context attribute. getDeleteConflictResolver
     * treats null as not synchronized and offers SKIP and FORCE with SKIP as the default.
     */
    private static IXApplicationContext contextOf(FederationActionRequest request) {
        IXApplicationContext ctx = request == null ? null : (IXApplicationContext) request.getAttribute("APPLICAITION_CONTEXT");
        return ctx == null ? null : ctx.getSubContext();
    }

    /** Records a check-out conflict for the objects of the collection that are checked out. */
    protected void checkForCheckoutConflicts(List<ConflictElement> conflictElements, WTCollection objects, IXApplicationContext ctx, ConflictType checkedOutType)
            throws WTException {
        WTSet checkedOut = new WTHashSet();
        // Only Workable objects can be checked out. Any other object in the collection is ignored.
        for (Iterator it = objects.persistableIterator(); it.hasNext();) {
            Object obj = it.next();
            if (obj instanceof Workable && WorkInProgressHelper.isCheckedOut((Workable) obj))
                checkedOut.add((Persistable) obj);
        }
        // With nothing checked out, neither the conflict map nor conflictElements changes.
        if (checkedOut.isEmpty())
            return;
        addConflictInformation(checkedOutType, checkedOut);
        // conflictElements must not be null here, unlike in findIteratedObjects.
        DeleteConflictResolver resolver = getDeleteConflictResolver(checkedOutType, Workable.class.getName(), ctx);
        conflictElements.add(new ConflictElement(checkedOutType, resolver.getAllResolutions(), resolver.getDefaultResolution(),
                checkedOut.persistableCollection(), new LocaleIndependentMessage(checkedOutType.getDisplay())));
    }

    /** Writes, for each object, its type and the conflicts recorded for it (or for its master) in the delete report. */
    protected void processConflictsForDeleteCache(Map targetObjects, WTCollection objects, ConflictType... conflictTypes) throws WTException {
        for (Iterator it = objects.persistableIterator(); it.hasNext();) {
            // Every object in the collection must be Iterated, or this cast fails.
            Iterated iterated = (Iterated) it.next();
            String identity = BACIXBHelper.getIdentityFromObject(iterated, getObjSelector());
            BACIXBHelper.setObjectTypeInDeleteCache(identity, getObjType());
            StringBuilder conflicts = new StringBuilder();
            for (ConflictType type : conflictTypes) {
                WTCollection inConflict = conflictInformation.get(type);
                // Non-latest conflicts are recorded per master and check-out conflicts per object,
                // so both are matched. For example, if both types are recorded for an object, the
                // report holds the two display texts in the order of conflictTypes, joined by a
                // newline.
                if (inConflict != null && (inConflict.contains(iterated) || inConflict.contains(iterated.getMaster()))) {
                    if (conflicts.length() > 0)
                        conflicts.append("\n");
                    conflicts.append(type.getDisplay());
                }
            }
            // An object with no recorded conflict gets only its type in the report.
            if (conflicts.length() > 0)
                BACIXBHelper.setConflictInDeleteCache(identity, conflicts.toString());
        }
    }

    /**
     * The resolver of a conflict type: in a synchronized BAC import the object is deleted anyway
     * (FORCE only); otherwise the user may skip it or force it, skipping by default.
     */
    protected DeleteConflictResolver getDeleteConflictResolver(ConflictType conflictType, String className, IXApplicationContext ctx) {
        if (IXApplicationContext.SYNCHRONIZED.equals(ctx))
            return new DeleteConflictResolver(conflictType, new ResolutionType[] { DeleteResolution.FORCE }, DeleteResolution.FORCE);
        return new DeleteConflictResolver(conflictType, new ResolutionType[] { DeleteResolution.SKIP, DeleteResolution.FORCE }, DeleteResolution.SKIP);
    }

    /**
     * The first set given for a type is stored as is, and later sets for that type are added into
     * it, so the caller's first set grows too.
     */
    protected void addConflictInformation(ConflictType conflictType, WTSet objects) {
        WTCollection recorded = conflictInformation.get(conflictType);
        if (recorded == null)
            conflictInformation.put(conflictType, objects);
        else
            recorded.addAll(objects);
    }

    /**
     * Returns the live map, not a copy, so changes made by a caller affect later lookups.
     */
    protected Map<ConflictType, WTCollection> getConflictInformation() {
        return conflictInformation;
    }

    /**
     * False until a check-out check for this type has recorded obj.
     */
    protected boolean isCheckedout(Object obj, ConflictType checkedOutType) {
        WTCollection recorded = conflictInformation.get(checkedOutType);
        return recorded != null && recorded.contains(obj);
    }

    /**
     * False until findIteratedObjects has recorded this master under this type.
     */
    protected boolean isNonLatestIteration(Mastered master, ConflictType nonLatestType) {
        WTCollection recorded = conflictInformation.get(nonLatestType);
        return recorded != null && recorded.contains(master);
    }

    /** Drops the secured identity kept for the object (it is being deleted). */
    protected void removeIdentitiesWithOutIterationFromCache(Iterated iterated) throws WTException {
        // The identity is computed with this processor's selector, the same one used in
        // findByIdentityParams.
        BACIXBHelper.removeSecuredIdentityFromCache(BACIXBHelper.getIdentityFromObject(iterated, getObjSelector()));
    }

    /** Deletes the latest iteration, keeping the predecessor as the latest. */
    protected void deleteLatestIteration(Iterated latest, Iterated predecessor) throws WTException {
        try {
            // latest is passed as both ends of the range, so only that one iteration is removed.
            // predecessor appears only in the log message.
            VersionControlHelper.service.deleteIterations(latest, latest);
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        logger.debug("Deleted iteration " + latest + ", " + predecessor + " is now the latest");
    }
}
