/*
 * Static helpers for server-side sandbox code that work with collections of Windchill persistable
 * references. They split mixed reference collections into object-identifier and version-keyed
 * groups, inflate or refresh them, group them by class, and build sets or maps keyed like their
 * input. Other helpers resolve containers, default cabinets, administrative domains and folder
 * maps, often with access enforcement switched off and then restored in a finally block. The ad
 * hoc ACL path runs from shareVersionsNoAcl through adjustAdHocAcl, getObjEntryMap, getAclMap and
 * adjustAcl: shares are created, then sharing permissions a principal should not hold are removed,
 * and the changed objects are saved in one batch.
 */
package wt.sandbox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import wt.access.AccessControlServerHelper;
import wt.access.AccessPermission;
import wt.access.AccessPermissionSet;
import wt.access.AdHocAccessKey;
import wt.access.AdHocControlled;
import wt.access.WTAclEntry;
import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.Cabinet;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.inf.sharing.DataSharingHelper;
import wt.inf.sharing.ShareKind;
import wt.org.OrganizationOwned;
import wt.org.WTPrincipalReference;
import wt.pds.StandardACProcessor;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.VersionForeignKey;
import wt.vc.VersionReference;

class Utilities
{
    static final String RESOURCE = "wt.sandbox.sandboxResource";

    /**
     * Name of the WTAclEntry attribute that getObjEntryMap compares against the built owner
     * string.
     */
    private static final String WTACLENTRY_OWNER = "owner";

    /**
     * Initial capacity for each per-class list that getClassToReferencesMap creates.
     */
    static final int DEFAULT_COLL_SIZE = 16;

    /**
     * Shared refresh specs, configured once in the static block below; they are read by refresh
     * calls and never changed after class load.
     */
    static final RefreshSpec REFRESH_LOCK_AND_ASSERT_NOT_DELETED_SPEC = new RefreshSpec();
    static final RefreshSpec
                       RERESH_AND_ASSERT_NOT_DELETED_SPEC = new RefreshSpec();
    static final RefreshSpec REFRESH_LOCK_AND_REMOVE_DELETED_SPEC = new RefreshSpec();
    static final RefreshSpec REFRESH_LOCK_REMOVE_DELETED_NO_ACL_SPEC = new RefreshSpec();
    static final RefreshSpec REFRESH_LOCK_ASSERT_NOT_DELETED_NO_ACL_SPEC = new RefreshSpec();
    static final RefreshSpec REFRESH_AND_REMOVE_DELETED_SPEC = new RefreshSpec();

    /**
     * The setters declare the checked WTPropertyVetoException, which a static initializer cannot
     * throw, so it is wrapped below.
     */
    static
    {
        // delete action 4 asserts not deleted, 1 removes deleted objects
        try
        {
            REFRESH_LOCK_AND_ASSERT_NOT_DELETED_SPEC.setLock(true);
            REFRESH_LOCK_AND_ASSERT_NOT_DELETED_SPEC.setDeleteAction(4);
            RERESH_AND_ASSERT_NOT_DELETED_SPEC.setDeleteAction(4);
            REFRESH_LOCK_AND_REMOVE_DELETED_SPEC.setLock(true);
            REFRESH_LOCK_AND_REMOVE_DELETED_SPEC.setDeleteAction(1);
            REFRESH_LOCK_REMOVE_DELETED_NO_ACL_SPEC.setLock(true);
            // Besides locking, this spec and the next one turn off access checks during the
            // refresh.
            REFRESH_LOCK_REMOVE_DELETED_NO_ACL_SPEC.setDisableAccess(true);
            REFRESH_LOCK_REMOVE_DELETED_NO_ACL_SPEC.setDeleteAction(1);
            REFRESH_LOCK_ASSERT_NOT_DELETED_NO_ACL_SPEC.setLock(true);
            REFRESH_LOCK_ASSERT_NOT_DELETED_NO_ACL_SPEC.setDisableAccess(true);
            REFRESH_LOCK_ASSERT_NOT_DELETED_NO_ACL_SPEC.setDeleteAction(4);
            REFRESH_AND_REMOVE_DELETED_SPEC.setDeleteAction(1);
        }
        catch (WTPropertyVetoException ex)
        {
            // Turning the veto into a runtime exception makes class loading fail, instead of
            // leaving a spec half configured.
            throw new WTRuntimeException(ex);
        }
    }

    /**
     * Assumes the reference key is an ObjectIdentifier; a version-keyed reference would throw
     * ClassCastException here.
     */
    static long getId(ObjectReference ref) {
        return ((ObjectIdentifier)ref.getKey()).getId();
    }
    
    static ObjectIdentifier getObjectId(ObjectReference ref) {
        return (ObjectIdentifier)ref.getKey();
    }
    
    /**
     * Splits refs into object-identifier and version-keyed groups and handles each in turn,
     * because one refresh or inflate works on a single key kind. A null collection does nothing.
     * With doRefresh, lockRefresh chooses the locking spec; both specs use delete action 4.
     * Without doRefresh the groups are only inflated and nothing is locked.
     */
    static void inflateOrRefreshRefColl(Collection refs, 
                                        boolean doRefresh,
                                        boolean lockRefresh)
        throws WTException
    {
        if (refs != null)
        {
            WTCollection[] split = getConstrainedRefColls(refs);
            for (int i = 0; i < split.length; i++)
            {
                WTCollection coll = split[i];
                if (doRefresh)
                {
                    CollectionsHelper.manager.refresh(coll, lockRefresh ?
                                                          REFRESH_LOCK_AND_ASSERT_NOT_DELETED_SPEC :
                                                          RERESH_AND_ASSERT_NOT_DELETED_SPEC);
                }
                else
                {
                    coll.inflate();
                }
            }
        }
    }

    /**
     * Returns exactly two collections: index 0 holds references that are not VersionReference,
     * keyed by object identifier, and index 1 holds VersionReference objects, keyed by version
     * foreign key. A WTCollection already keyed one way is returned as is in its slot, with an
     * empty list in the other slot and no copy made. Any other collection, including a
     * WTCollection with a different key mask, is walked and split one element at a time.
     */
    static WTCollection[] getConstrainedRefColls(Collection refs)
    {
        if (refs instanceof WTCollection)
        {
            WTCollection refColl = (WTCollection)refs;
            int keyMask = refColl.getKeyMask();
            if (keyMask == CollectionsHelper.OBJECT_IDENTIFIER)
            {
                return new WTCollection[] { refColl, new WTArrayList(0, CollectionsHelper.VERSION_FOREIGN_KEY) };
            }
            else if (keyMask == CollectionsHelper.VERSION_FOREIGN_KEY)
            {
                return new WTCollection[] {
                    new WTArrayList(0, CollectionsHelper.OBJECT_IDENTIFIER), refColl};
            }
        }
        // Both lists are sized to the full input, since either one may end up holding every
        // element.
        WTCollection vers = new WTArrayList(refs.size());
        WTCollection mast = new WTArrayList(refs.size(), CollectionsHelper.VERSION_FOREIGN_KEY);
        Iterator iter = refs.iterator();
        while (iter.hasNext())
        {
            WTReference ref = (WTReference)iter.next();
            if (ref instanceof VersionReference)
            {
                mast.add(ref);
            }
            else
            {
                vers.add(ref);
            }
        }
        return new WTCollection[] { vers, mast};
    }

    /**
     * Fetches each iterated object, collects its master reference, and inflates all masters in one
     * batch. References whose class is unknown or not Iterated are skipped. refs must not be null.
     */
    static void inflateMasterRefs(Collection refs)
        throws WTException
    {
        WTCollection masterRefs = new WTArrayList(refs.size());
        for (Iterator iter = refs.iterator(); iter.hasNext(); )
        {
            WTReference ref = (WTReference)iter.next();
            Class refClass = ref.getReferencedClass();
            if (refClass == null || !Iterated.class.isAssignableFrom(refClass))
            {
                continue;
            }
            // getObject may load the referenced object, so this loop can itself cost a fetch for
            // each iterated reference.
            masterRefs.add(((Iterated)ref.getObject()).getMasterReference());
        }
        masterRefs.inflate();
    }

    /**
     * A WTCollection input gets a WTHashSet with the same key mask, so members compare the way the
     * input's members do; any other collection gets a plain HashSet.
     */
    static Set createAppropriateSet(Collection refs, int size)
    {
        if (refs instanceof WTCollection)
        {
            WTCollection refColl = (WTCollection)refs;
            return new WTHashSet(size, refColl.getKeyMask());
        }
        return new HashSet(size);
    }
    
    /**
     * A keyMask of 0 gives a plain HashMap whatever valueMask is. A nonzero keyMask with valueMask
     * 0 keys only by mask; with both nonzero, keys and values are both mask-aware.
     */
    static Map createAppropriateMap(int size, int keyMask, int valueMask)
    {
        if (keyMask == 0)
        {
            return new HashMap(size);
        }
        if (valueMask == 0)
        {
            return new WTKeyedHashMap(size, keyMask);
        }
        return new WTValuedHashMap(size, keyMask, valueMask);
    }

    /**
     * Guesses a key mask for a collection. A WTCollection reports its own mask and null defaults
     * to object identifier. Otherwise elements are counted: any element that is not a WTReference
     * gives 0. If there are no VersionReference elements the result is OBJECT_IDENTIFIER, and if
     * every element is one it is VERSION_FOREIGN_KEY.
     */
    static int getClosestKeyMask(Collection refs)
    {
        if (refs instanceof WTCollection)
        {
            return ((WTCollection)refs).getKeyMask();
        }
        if (refs == null)
        {
            return CollectionsHelper.OBJECT_IDENTIFIER;
        }
        int numVers = 0, numMast = 0;
        for (Iterator iter = refs.iterator(); iter.hasNext(); )
        {
            Object obj = iter.next();
            if (!(obj instanceof WTReference))
            {
                return 0;
            }
            if (obj instanceof VersionReference)
            {
                ++numVers;
            } else {
                Class refClass = ((WTReference)obj).getReferencedClass();
                // Only non-version references to Iterated classes are counted here; other plain
                // references add to neither counter.
                if (refClass != null && Iterated.class.isAssignableFrom(refClass))
                {
                    ++numMast;
                }
            }
            // Once both kinds have been seen the mix is settled, so the rest of the collection is
            // not scanned.
            if (numVers != 0 && numMast != 0) {
                break;
            }
        }
        if (numVers == 0)
        {
            return CollectionsHelper.OBJECT_IDENTIFIER;
        }
        else
            if(numVers == refs.size())
            {
                return CollectionsHelper.VERSION_FOREIGN_KEY;
            }
        // Example: three VersionReference elements and two plain references to a non-Iterated
        // class leave numVers 3 and numMast 0, so 3 is returned; any counted Iterated plain
        // reference leads to 0 instead.
        if (numMast == 0)
        {
            return 3;
        }
        return 0;
    }
    
    static ObjectReference createReference(Class clazz, long id)
        throws WTException
    {
        return ObjectReference.newObjectReference(new ObjectIdentifier(clazz, id));
    }

    /**
     * The cache lookup autoboxes id to Long, so idRefMap must be keyed by Long for a hit; on a
     * miss a new reference is built and is not put into the map.
     */
    static WTReference getOrCreateReference(String className, long id,
                                            Map idRefMap)
        throws WTException
    {
        WTReference ref = (WTReference)idRefMap.get(id);
        if (ref != null)
        {
            return ref;
        }
        return createReference(className, id);
    }

    static WTReference getOrCreateReference(Class clazz, long id,
                                            Map idRefMap)
        throws WTException
    {
        WTReference ref = (WTReference)idRefMap.get(id);
        if (ref != null)
        {
            return ref;
        }
        return createReference(clazz, id);
    }

    /**
     * Loads the class by name; ClassNotFoundException is wrapped as WTException so callers handle
     * only that type.
     */
    static ObjectReference createReference(String className, long id)
        throws WTException
    {
        Class clazz;
        try
        {
            clazz = Class.forName(className);
        }
        catch (ClassNotFoundException ex)
        {
            throw new WTException(ex);
        }
        return createReference(clazz, id);
    }

    /**
     * Same class loading as createReference, but the key is a VersionForeignKey, so id names a
     * version series and not one object row.
     */
    static VersionReference createVersionReference(String className, long id)
        throws WTException
    {
        Class clazz;
        try
        {
            clazz = Class.forName(className);
        }
        catch (ClassNotFoundException ex)
        {
            throw new WTException(ex);
        }
        return VersionReference.
            newVersionReference(VersionForeignKey.
                                newVersionForeignKey(clazz, id));
    }

    /**
     * Null input gives an empty array. Elements that are not ObjectReference, such as
     * VersionReference, are skipped, so the array can be shorter than the collection. Each id goes
     * through getId and must have an ObjectIdentifier key.
     */
    static long[] getObjectReferenceIds(Collection refColl) {
        if (refColl == null) {
            return new long[0];
        }
        int origSize = refColl.size();
        ArrayList result = new ArrayList(origSize);
        for (Iterator iter = refColl.iterator(); iter.hasNext();) {
            Object obj = iter.next();
            if (obj instanceof ObjectReference) {
                result.add(getId((ObjectReference) obj));
            }
        }
        int size = result.size();
        long[] ids = new long[size];
        for (int i = 0; i < size; i++) {
            ids[i] = ((Long) result.get(i)).longValue();
        }
        return ids;
    }

    /**
     * A null or empty include list lets any class through the first check. Because
     * classIsAssignableFrom needs every listed class to match, actual must be a subtype of all
     * include classes, and is rejected only when it is a subtype of all exclude classes. A null
     * actual fails a non-empty include list.
     */
    static boolean classMatches(Class actual, Class[] include, Class[] exclude)
    {
        if (include != null && include.length > 0)
        {
            if (!classIsAssignableFrom(actual, include))
            {
                return false;
            }
        }
        if (exclude != null && exclude.length > 0)
        {
            return !classIsAssignableFrom(actual, exclude);
        }
        return true;
    }

    /**
     * Groups references by their exact referenced class, not by supertype, after the include and
     * exclude filter. Each group list uses the input's key mask when the input is a WTCollection.
     * Insertion order within a group follows the input's iteration order.
     */
    static Map<Class, Collection> getClassToReferencesMap(Collection refs,
        Class[] include,
        Class[] exclude)
    {
        Map<Class, Collection> classToRefsMap = new HashMap<Class, Collection> ();
        for (Iterator iter = refs.iterator(); iter.hasNext();)
        {
            WTReference ref = (WTReference)iter.next();
            Class clazz = ref.getReferencedClass();
            if (!classMatches(clazz, include, exclude))
            {
                continue;
            }
            Collection refsWithClass = classToRefsMap.get(clazz);
            if (refsWithClass == null)
            {
                if (refs instanceof WTCollection)
                {
                    refsWithClass = new WTArrayList(DEFAULT_COLL_SIZE,
                        ((WTCollection)refs).getKeyMask());
                }
                else
                {
                    refsWithClass = new ArrayList();
                }
                classToRefsMap.put(clazz, refsWithClass);
            }
            refsWithClass.add(ref);
        }
        return classToRefsMap;
    }

    /**
     * With access enforced, the standard access-control processor is passed to the query;
     * otherwise the plain query runs. No extra condition on deletion marking is added here.
     */
    static QueryResult queryNoExcludeMarkedForDelete(StatementSpec spec)
        throws WTException
    {
        QueryResult qr;
        if (SessionServerHelper.manager.isAccessEnforced())
        {
            qr = PersistenceServerHelper.manager.query(spec,
                StandardACProcessor.STANDARD_AC_PROCESSOR);
        }
        else
        {
            qr = PersistenceServerHelper.manager.query(spec);
        }
        return qr;
    }

    /**
     * notEnforced true reads the container with access checks off; setAccessEnforced returns the
     * previous setting, which the finally block restores even if the read throws.
     */
    static WTContainer getContainer(WTContainerRef containerRef, 
                                    boolean notEnforced)
    {
        WTContainer container;
        if (!notEnforced)
        {
            container = containerRef.getReferencedContainer();
        }
        else
        {
            boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
            try
            {
                container = containerRef.getReferencedContainer();
            }
            finally
            {
                SessionServerHelper.manager.setAccessEnforced(enforce);
            }
        }
        return container;
    }

    /**
     * Returns the container's default cabinet, read with access checks off, or null for a null
     * reference.
     */
    static Folder getDefaultFolder(WTContainerRef containerRef)
    {
        if (containerRef == null)
        {
            return null;
        }
        WTContainer container = getContainer(containerRef, true);
        return getDefaultCabinet(container, true);
    }
    
    /**
     * Same save and restore pattern as getContainer; a null container throws NullPointerException.
     */
    private static Folder getDefaultCabinet(WTContainer container,
                                            boolean notEnforced)
    {
        Cabinet defCabinet;
        if (!notEnforced)
        {
            defCabinet = container.getDefaultCabinet();
        }
        else
        {
            boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
            try
            {
                defCabinet = container.getDefaultCabinet();
            }
            finally
            {
                SessionServerHelper.manager.setAccessEnforced(enforce);
            }
        }
        return defCabinet;
    }

    /**
     * Picks the domain in order: the destination folder's domain, then the default cabinet's
     * domain when no folder is given, then the container's default domain, then null when there is
     * no container reference.
     */
    static AdminDomainRef getDomain(WTContainerRef containerRef, 
                                    Folder destinationFolder)
    {
        Folder currentFolder = destinationFolder != null ?
                               destinationFolder :
                               getDefaultFolder(containerRef);
        AdminDomainRef domainRef;
        if (currentFolder instanceof DomainAdministered)
        {
            domainRef = ((DomainAdministered)currentFolder).getDomainRef();
        }
        else
        {
            if (containerRef != null)
            {
                WTContainer container = getContainer(containerRef, true);
                domainRef = container.getDefaultDomainReference();
            }
            else
            {
                domainRef = null;
            }
        }
        return domainRef;
    }

    /**
     * Objects that cannot live in a container pass the check; contained ones must name the given
     * container, and two null references count as equal.
     */
    static boolean hasContainerOf(Persistable obj, 
                                  WTContainerRef reference)
    {
        if (!(obj instanceof WTContained))
        {
            return true;
        }
        return wtRefsAreEqual(reference,
                              ((WTContained)obj).getContainerReference());
    }

    /**
     * Same rule as hasContainerOf, applied to the owning organization.
     */
    static boolean hasOrgOf(Persistable obj, WTPrincipalReference reference)
    {
        if (!(obj instanceof OrganizationOwned))
        {
            return true;
        }
        return wtRefsAreEqual(reference, ((OrganizationOwned)obj).getOrganizationReference());
    }

    /**
     * Both null is true and only ref1 null is false; a non-null ref1 with a null ref2 is left to
     * equals.
     */
    static boolean wtRefsAreEqual(WTReference ref1, WTReference ref2)
    {
        if (ref1 == null && ref2 == null)
        {
            return true;
        }
        if (ref1 == null)
        {
            return false;
        }
        return ref1.equals(ref2);
    }

    /**
     * obj must be an instance of every listed class, not just one; a null list accepts any
     * non-null obj, and an empty list does too.
     */
    static boolean isInstanceOf(Object obj, Class[] includes)
    {
        if (obj == null)
        {
            return false;
        }
        if (includes == null)
        {
            return true;
        }
        for (int i = 0; i < includes.length; i++)
        {
            Class clazz = includes[i];
            if (!clazz.isInstance(obj))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Same all-of rule as isInstanceOf, using assignability of classes instead of instances.
     */
    static boolean classIsAssignableFrom(Class cls, Class[] includes)
    {
        if (cls == null)
        {
            return false;
        }
        if (includes == null)
        {
            return true;
        }
        for (int i = 0; i < includes.length; i++)
        {
            Class clazz = includes[i];
            if (!clazz.isAssignableFrom(cls))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * A WTCollection goes to the lookup as a whole and the typed map is returned. Any other
     * collection is split by key kind, looked up group by group, and merged into a plain HashMap.
     * refresh only inflates the folder values, so it neither locks nor re-reads objects already
     * loaded.
     */
    static Map getFolderedToFolderMap(Collection refs, boolean bypass,
                                      boolean refresh)
        throws WTException
    {
        WTCollection[] split;
        if (refs instanceof WTCollection)
        {
            WTValuedMap foldered_folder_map = getFolderedToFolderMap((WTCollection)
                refs, bypass);
            if (refresh)
            {
                WTCollection toRefresh = foldered_folder_map.wtValues();
                toRefresh.inflate();
            }
            return foldered_folder_map;
        }
        else
        {
            split = getConstrainedRefColls(refs);
        }

        // A reference appears in only one split group, so putAll cannot overwrite an earlier
        // group's entry.
        Map foldered_folder_map = new HashMap(refs.size());
        for (int i = 0; i < split.length; i++)
        {
            WTCollection rawRefs = split[i];
            WTValuedMap map = getFolderedToFolderMap(rawRefs, bypass);
            if (refresh)
            {
                WTCollection all = map.wtValues();
                all.inflate();
            }
            foldered_folder_map.putAll(map);
        }
        return foldered_folder_map;
    }

    /**
     * bypass true runs the folder service lookup with access checks off and restores the previous
     * setting afterwards.
     */
    private static WTValuedMap getFolderedToFolderMap(WTCollection refs,
        boolean bypass) throws WTException
    {
        WTValuedMap cab_to_fold;
        if (!bypass)
        {
            cab_to_fold = FolderHelper.service.getCabinetBasedToFolderMap(refs);
        }
        else
        {
            boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
            try
            {
                cab_to_fold = FolderHelper.service.getCabinetBasedToFolderMap(refs);
            }
            finally
            {
                SessionServerHelper.manager.setAccessEnforced(enforce);
            }
        }
        return cab_to_fold;
    }

    /**
     * Loads the ACL entries whose ACL reference id is among the ids of refs and whose owner
     * matches the key, grouped by ACL reference. For example, a wtUserId of 42 makes the owner the
     * key text plus ".42"; 0 or less uses the key text alone. Empty input returns an empty map
     * without querying.
     */
    static Map<ObjectReference, ArrayList<WTAclEntry>> getObjEntryMap(
        WTCollection refs, AdHocAccessKey key, long wtUserId)
        throws WTException
    {
        if (refs.isEmpty())
        {
            return new HashMap<ObjectReference, ArrayList<WTAclEntry>>();
        }
        // toIdArray gives bare ids, so the condition matches on id only, whatever the class of
        // each reference.
        long[] ids = refs.toIdArray();

        QuerySpec qs = new QuerySpec();
        // The second argument selects the class, so each result row is an Object array whose first
        // slot holds the entry.
        int index = qs.appendClassList(WTAclEntry.class, true);
        SearchCondition associationCondition = new SearchCondition(
            WTAclEntry.class, "aclReference.key.id",
            ids);
        qs.appendWhere(associationCondition, new int[]{index});
        String owner = key.toString();
        if (wtUserId > 0)
        {
            owner += "." + Long.toString(wtUserId);
        }
        qs.appendAnd();
        SearchCondition ownerCondition = new SearchCondition(WTAclEntry.class,
            WTACLENTRY_OWNER, "=", owner);
        qs.appendWhere(ownerCondition, new int[]{index});

        // Runs with no access-control processor, unlike queryNoExcludeMarkedForDelete.
        QueryResult qr = PersistenceServerHelper.manager.query(qs);
        Map<ObjectReference, ArrayList<WTAclEntry>> result = new HashMap
            <ObjectReference, ArrayList<WTAclEntry>> ();
        while (qr.hasMoreElements())
        {
            Object[] objArray = (Object[])qr.nextElement();
            WTAclEntry entry = (WTAclEntry)objArray[0];
            ObjectReference acl = entry.getAclReference();
            ArrayList<WTAclEntry> entries = result.get(acl);
            if (entries == null)
            {
                entries = new ArrayList<WTAclEntry> ();
                result.put(acl, entries);
            }
            entries.add(entry);
        }
        return result;
    }

    /**
     * Creates version shares into the target container and folder, then trims their sharing ACLs,
     * all with access checks off. The container's object id is what is passed on as the userId for
     * the owner match and the permission removal.
     */
    static void shareVersionsNoAcl(WTCollection objToCopyColl,
                                   WTContainerRef container,
                                   Folder folder,
                                   Map foldToAdHocMap,
                                   Map adHocToAclMap)
        throws WTException
    {
        boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
        try
        {
            DataSharingHelper.service.createShares(objToCopyColl,
                container, folder,
                ShareKind.VERSION,
                null, false, false);
            long userId = ((ObjectIdentifier)container.getKey()).getId();
            adjustAdHocAcl(objToCopyColl, foldToAdHocMap, adHocToAclMap, userId);
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(enforced);
        }
    }

    /**
     * For each object, builds the allowed principal-to-permissions map from the ad hoc template
     * its key maps to, then removes sharing permissions outside it. Changed objects are saved in
     * one update, and the whole input collection is then refreshed so callers see the new ACL
     * state. Nothing is written when no object changed.
     */
    static void adjustAdHocAcl(WTCollection objToCopyColl, 
                               Map foldToAdHocMap,
                               Map adHocToAclMap, long userId)
        throws WTException
    {
        boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
        try
        {
            WTCollection updated = new WTArrayList();
            Map objEntryMap = getObjEntryMap(objToCopyColl,
                AdHocAccessKey.WNC_SHARING, userId);
            for (Iterator iter = objToCopyColl.persistableIterator(); iter.hasNext(); )
            {
                Persistable obj = (Persistable)iter.next();
                // A fresh reference is built so map lookups use an ObjectReference key, matching
                // the key type of objEntryMap.
                ObjectReference objRef = ObjectReference.newObjectReference(obj);
                Map acl = getAclMap(objRef, foldToAdHocMap, adHocToAclMap);
                if (acl != null && !acl.isEmpty())
                {
                    Persistable updObj = adjustAcl(obj, acl,
                        (ArrayList<WTAclEntry>)objEntryMap.get(objRef),
                        userId);
                    if (updObj != null)
                    {
                        updated.add(updObj);
                    }
                }
            }
            if (updated.size() > 0)
            {
                PersistenceServerHelper.manager.update(updated, false);
                RefreshSpec spec = new RefreshSpec();
                CollectionsHelper.manager.refresh(objToCopyColl, spec);
            }
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(enforced);
        }
    }

    /**
     * Returns null when the object has no ad hoc entry or the entry list is empty. Entries with a
     * null permission set are skipped, and a later entry for the same principal replaces an
     * earlier one.
     */
    private static Map getAclMap(ObjectReference objReference, Map foldToAdHocMap,
                                 Map adHocToAclMap)
        throws WTException
    {
        Map aclMap = new HashMap();
        ObjectReference adHocReference = (ObjectReference)foldToAdHocMap.get(
            objReference);
        ArrayList<WTAclEntry> entries = (ArrayList<WTAclEntry>)adHocToAclMap.get(
            adHocReference);
        if (entries == null || entries.isEmpty())
        {
            return null;
        }
        int sz = entries.size();
        for (int x = 0; x < sz; x++)
        {
            WTAclEntry entry = entries.get(x);
            AccessPermissionSet permisssionSet = entry.getPermissionSet();
            if (permisssionSet != null)
            {
                aclMap.put(entry.getPrincipalReference(), permisssionSet);
            }
        }
        return aclMap;
    }
    
    /**
     * For each sharing entry, keeps a permission only if the allowed set for that principal holds
     * it or holds ALL. Anything else is removed under the sharing key. A principal missing from
     * the map loses every listed permission. Returns the object only when something was removed,
     * so the caller saves it; otherwise it returns null.
     */
    private static Persistable adjustAcl(Persistable objToUpdt,
                                Map termReferenceToPermSetMap,
                                ArrayList<WTAclEntry> sharingEntries, 
                                long wtUserId)
        throws WTException
    {
        boolean updated = false;
        AdHocControlled originalObj = (AdHocControlled)objToUpdt;
        int sz = sharingEntries.size();
        for (int x = 0; x < sz; x++)
        {
            // A new set is made for each entry, so removals for one principal never carry over to
            // the next.
            AccessPermissionSet removePermissions = new AccessPermissionSet();
            WTAclEntry entry = sharingEntries.get(x);
            AccessPermissionSet permisssionSet = entry.getPermissionSet();
            WTPrincipalReference principalRef = entry.getPrincipalReference();
            AccessPermissionSet termPermissionSet =
                (AccessPermissionSet)termReferenceToPermSetMap.get(principalRef);
            for (Iterator iter = permisssionSet.iterator(); iter.hasNext(); )
            {
                AccessPermission permisssion = (AccessPermission)iter.next();
                if (termPermissionSet != null &&
                    (termPermissionSet.contains(AccessPermission.ALL) ||
                    termPermissionSet.contains(permisssion)))
                {
                    continue;
                }
                removePermissions.add(permisssion);
            }
            if (!removePermissions.isEmpty())
            {
                AccessControlServerHelper.manager.
                    removePermissions(originalObj,
                                      principalRef,
                                      removePermissions, 
                                      AdHocAccessKey.WNC_SHARING,
                                      wtUserId);
                updated = true;
            }
        }
        if (!updated)
        {
            return null;
        }
        return (Persistable)originalObj;
    }

}
