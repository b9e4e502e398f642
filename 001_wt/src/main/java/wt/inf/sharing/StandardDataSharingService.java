/*
 * Stores and queries shares as SharedContainerMap rows. createShares builds one map per version
 * and stores them in one call; shareVersions is a shorthand for it. The lookups go through
 * findMaps, which matches maps by the version's branch identifier and, when one is given, the
 * target container's id. switchShares repoints the maps of old versions to new ones,
 * syncSharePermission and syncRemoveSharePermission copy or remove ad hoc permissions on related
 * objects, and removeShares deletes maps.
 */
package wt.inf.sharing;

import java.io.Serializable;
import java.util.Iterator;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.folder.Folder;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.org.WTPrincipalReference;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.VersionReference;

/**
 * The data sharing service over the persistence layer: a share of a version to another container
 * is a stored SharedContainerMap (the version, the container and folder it is shared to, and who
 * shared it).
 */
public class StandardDataSharingService extends StandardManager implements DataSharingService, Serializable {

    static final long serialVersionUID = 1L;

    private static final String CLASSNAME = StandardDataSharingService.class.getName();
    private static final Logger logger = LogR.getLogger(CLASSNAME);

    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * The factory calls initialize() on the new instance before returning it; building one with
     * the constructor alone skips that step.
     */
    public static StandardDataSharingService newStandardDataSharingService() throws WTException {
        StandardDataSharingService instance = new StandardDataSharingService();
        instance.initialize();
        return instance;
    }

    public WTCollection createShares(WTCollection objects, WTContainerRef container, Folder folder, ShareKind kind,
            WTPrincipalReference sharedBy, boolean frozen, boolean checkAccess) throws WTException {
        // A null sharer defaults to the principal of the current session.
        if (sharedBy == null) {
            sharedBy = SessionHelper.manager.getPrincipalReference();
        }
        WTArrayList maps = new WTArrayList();
        for (Iterator i = objects.persistableIterator(); i.hasNext();) {
            Object object = i.next();
            // The check and the access test run for each object before anything is stored, so one
            // object that is not Iterated stores none of the maps.
            if (!(object instanceof Iterated)) {
                throw new WTException("Only versions can be shared: " + object);
            }
            if (checkAccess) {
                // Only READ permission on the object is checked, and only when checkAccess is
                // true.
                AccessControlHelper.manager.checkAccess(object, AccessPermission.READ);
            }
            SharedContainerMap map = new SharedContainerMap();
            try {
                map.setCreatorRef(sharedBy);
                map.setSharedVersionRef(VersionReference.newVersionReference((Iterated) object));
                map.setContainerReference(container);
                // A null folder leaves the map with no folder reference.
                map.setFolderReference(folder == null ? null : ObjectReference.newObjectReference(folder));
            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
            maps.add(map);
        }
        // The kind only appears in this log message; the maps do not record it and keep their
        // default type, VERSION_SHARE.
        if (logger.isDebugEnabled()) {
            logger.debug("sharing " + maps.size() + " versions (" + kind + ") to " + container);
        }
        // Stores every map in one call and returns the stored collection.
        return PersistenceHelper.manager.store(maps);
    }

    public boolean isSharedTo(Persistable object, WTContainerRef container) throws WTException {
        // An object that is not a version, or a null container, answers false without a query.
        if (!(object instanceof Iterated) || container == null) {
            return false;
        }
        return findMaps((Iterated) object, container).hasMoreElements();
    }

    public WTCollection getAllShareMaps(WTCollection objects, WTContainerRef container, int maxPerObject) throws WTException {
        WTArrayList maps = new WTArrayList();
        for (Iterator i = objects.persistableIterator(); i.hasNext();) {
            Object object = i.next();
            if (!(object instanceof Iterated)) {
                continue;
            }
            int count = 0;
            // A maxPerObject of zero or less means no limit; with 2, count goes 0 then 1 and stops
            // at 2, so at most two maps are added per object even if five match.
            for (QueryResult result = findMaps((Iterated) object, container); result.hasMoreElements()
                    && (maxPerObject <= 0 || count < maxPerObject); count++) {
                maps.add(result.nextElement());
            }
        }
        return maps;
    }

    public QueryResult getObjectMaps(Persistable object, WTContainerRef container, int max) throws WTException {
        java.util.Vector maps = new java.util.Vector();
        if (object instanceof Iterated) {
            // The same limit rule as above, for one object; an object that is not Iterated gives
            // an empty result.
            for (QueryResult result = findMaps((Iterated) object, container); result.hasMoreElements() && (max <= 0 || maps.size() < max);) {
                maps.add(result.nextElement());
            }
        }
        return new QueryResult(new wt.fc.ObjectVector(maps));
    }

    public WTCollection shareVersions(WTCollection objects, WTContainerRef container, Folder folder) throws WTException {
        // Shares as VERSION, by the session principal, not frozen and without the access check.
        return createShares(objects, container, folder, ShareKind.VERSION, null, false, false);
    }

    public void syncSharePermission(wt.fc.collections.WTKeyedMap shareToObjects) throws WTException {
        for (Iterator i = shareToObjects.wtKeySet().persistableIterator(); i.hasNext();) {
            SharedContainerMap map = (SharedContainerMap) i.next();
            // Only maps whose shared version is AdHocControlled have permissions to copy; the rest
            // are skipped.
            if (!(map.getShared() instanceof wt.access.AdHocControlled))
                continue;
            WTCollection objects = (WTCollection) shareToObjects.get(map);
            // The shared version's permissions are copied onto each AdHocControlled object of the
            // collection this map is keyed to.
            for (Iterator j = objects.persistableIterator(wt.access.AdHocControlled.class, true); j.hasNext();)
                wt.access.AccessControlServerHelper.manager.copyPermissions((wt.access.AdHocControlled) map.getShared(),
                        (wt.access.AdHocControlled) j.next());
        }
    }

    public void syncRemoveSharePermission(wt.fc.collections.WTKeyedMap shareToObjects) throws WTException {
        for (Iterator i = shareToObjects.wtKeySet().persistableIterator(); i.hasNext();) {
            SharedContainerMap map = (SharedContainerMap) i.next();
            WTCollection objects = (WTCollection) shareToObjects.get(map);
            // Each related object loses the WNC_SHARING permissions keyed by this map's object id,
            // so the grants of other shares stay.
            for (Iterator j = objects.persistableIterator(wt.access.AdHocControlled.class, true); j.hasNext();)
                AccessControlHelper.manager.removePermissions((wt.access.AdHocControlled) j.next(), wt.access.AdHocAccessKey.WNC_SHARING,
                        PersistenceHelper.getObjectIdentifier(map).getId());
        }
    }

    public void removeShares(wt.fc.collections.WTSet shares) throws WTException {
        // A null or empty set makes no delete call.
        if (shares != null && !shares.isEmpty())
            PersistenceHelper.manager.delete(shares);
    }

    public wt.fc.collections.WTValuedMap getVersionShareMaps(WTCollection objects, WTContainerRef container, int maxPerObject)
            throws WTException {
        // Each version gets at most one map, the first the query returns; versions with no
        // matching map are absent from the result.
        wt.fc.collections.WTValuedMap result = new wt.fc.collections.WTValuedHashMap();
        for (Iterator i = objects.persistableIterator(); i.hasNext();) {
            Object object = i.next();
            if (object instanceof Iterated) {
                QueryResult maps = findMaps((Iterated) object, container);
                if (maps.hasMoreElements())
                    result.put((Persistable) object, (Persistable) maps.nextElement());
            }
        }
        return result;
    }

    public WTCollection getSharedObjects(WTCollection objects, WTContainerRef container) throws WTException {
        // The keys are those of the given objects that have a share to the container, or to any
        // container when it is null.
        return new WTArrayList(getVersionShareMaps(objects, container, 1).wtKeySet());
    }

    public wt.util.SortedEnumeration getSharedFolderContents(Folder folder) throws WTException {
        QuerySpec spec = new QuerySpec(SharedContainerMap.class);
        spec.appendWhere(new SearchCondition(SharedContainerMap.class, "folderReference.key.id", SearchCondition.EQUAL,
                folder.getPersistInfo().getObjectIdentifier().getId()), new int[] { 0 });
        java.util.Vector shared = new java.util.Vector();
        for (QueryResult maps = PersistenceHelper.manager.find(spec); maps.hasMoreElements();) {
            // Maps with no shared version are skipped.
            Persistable object = ((SharedContainerMap) maps.nextElement()).getShared();
            if (object != null)
                shared.add(object);
        }
        // The shared objects are sorted by collation keys for the session's locale.
        return new wt.util.SortedEnumeration(shared.elements(), new wt.util.CollationKeyFactory(wt.session.SessionHelper.getLocale()));
    }

    public void switchShares(wt.fc.collections.WTValuedMap oldToNew) throws WTException {
        WTArrayList changed = new WTArrayList();
        for (Iterator i = oldToNew.entrySet().iterator(); i.hasNext();) {
            wt.fc.collections.WTKeyedMap.WTEntry entry = (wt.fc.collections.WTKeyedMap.WTEntry) i.next();
            Persistable oldObject = entry.getKeyAsPersistable();
            // The value is a reference, resolved here to the new version.
            Persistable newObject = ((wt.fc.WTReference) entry.getValue()).getObject();
            // Entries whose old or new object is not a version are skipped.
            if (!(oldObject instanceof Iterated) || !(newObject instanceof Iterated))
                continue;
            // With no container given, every map of the old version, whatever its target, is
            // repointed.
            for (QueryResult maps = findMaps((Iterated) oldObject, null); maps.hasMoreElements();) {
                SharedContainerMap map = (SharedContainerMap) maps.nextElement();
                try {
                    map.setSharedVersionRef(VersionReference.newVersionReference((Iterated) newObject));
                } catch (WTPropertyVetoException e) {
                    throw new WTException(e);
                }
                changed.add(map);
            }
        }
        // The changed maps are modified in one call, and only when at least one changed.
        if (!changed.isEmpty())
            PersistenceHelper.manager.modify(changed);
    }

    /** The share maps of the object's version, to the container (to any when null). */
    private static QueryResult findMaps(Iterated object, WTContainerRef container) throws WTException {
        QuerySpec spec = new QuerySpec(SharedContainerMap.class);
        // Maps are matched by branch identifier, not by the object id of the iteration passed in.
        spec.appendWhere(new SearchCondition(SharedContainerMap.class, "sharedVersionRef.key.branchId", SearchCondition.EQUAL,
                VersionControlHelper.getBranchIdentifier(object)), new int[] { 0 });
        if (container != null) {
            spec.appendAnd();
            spec.appendWhere(new SearchCondition(SharedContainerMap.class, "targetContainerRef.key.id", SearchCondition.EQUAL,
                    container.getObjectId().getId()), new int[] { 0 });
        }
        return PersistenceHelper.manager.find(spec);
    }
}
