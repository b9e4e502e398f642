/*
 * Resolves folder paths such as "/Design/Parts" by taking the first step as a cabinet name,
 * searched from the given container up through its parents, and each later step as a sub folder
 * found by querying the FolderingInfo columns of the one before. Filing an object goes through
 * FolderHelper.assignLocation and then inheritDomain, so objects marked as inheriting their domain
 * take their new folder's. changeFolder records the current folders first, then in one transaction
 * dispatches PRE_CHANGE_FOLDER, refiles and updates stored objects, dispatches POST_CHANGE_FOLDER
 * and commits, so any failure rolls everything back. A PRE_STORE listener fills in a missing
 * container or domain from the parent folder, and personal cabinets are made the first time they
 * are asked for.
 */
package wt.folder;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainHelper;
import wt.admin.DomainAdministered;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.org.WTPrincipal;
import wt.ownership.Ownership;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerException;
import wt.services.ManagerService;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The folder service over the persistence layer: cabinets (among them the personal cabinets of
 * users) and sub folders, found by their paths ("/Cabinet/Folder/..."), and the filing of
 * foldered objects in them. Also holds the markers other services put in the method or
 * transaction context to tell the folder service how to treat the objects of the current
 * operation.
 */
public class StandardFolderService extends StandardManager implements FolderService, FolderServiceSvr, Serializable {

    static final long serialVersionUID = 1L;

    /**
     * Resource bundle name used for the FolderNotFoundException messages thrown when a path does
     * not resolve.
     */
    private static final String RESOURCE = "wt.folder.folderResource";
    /**
     * Also names the logger and the PRE_STORE listener registered at startup.
     */
    private static final String CLASSNAME = StandardFolderService.class.getName();
    private static final Logger logger = LogR.getLogger(CLASSNAME);

    /** Method context key: a manager deletes the objects, so the folder access check is overridden. */
    public static final String OVERRIDE_ACCESS_FOR_MANAGER_DELETE = StandardFolderService.class.getName() + ".overrideAccessForManagerDelete";

    /** Transaction key: the set of iterations whose folder links are cleaned up without access checks. */
    public static final String OVERRIDE_ACCESS_FOR_CLEANUP_LINK = StandardFolderService.class.getName() + ".overrideAccessForCleanupLink";

    /** Transaction key: the set of objects being checked in for the first time. */
    public static final String FIRST_TIME_CHECKIN_KEY = StandardFolderService.class.getName() + ".firstTimeCheckin";

    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * Returns an instance that has already been through initialize(), which a plain constructor
     * call does not do.
     */
    public static StandardFolderService newStandardFolderService() throws WTException {
        StandardFolderService instance = new StandardFolderService();
        instance.initialize();
        return instance;
    }

    /**
     * A sub folder stored without a container takes that of the folder it is filed in; a foldered
     * object stored without a domain inherits the domain of its folder.
     */
    @Override
    protected synchronized void performStartupProcess() throws ManagerException {
        // The listener is keyed to PersistenceManagerEvent PRE_STORE, so it sees the whole
        // collection of objects about to be stored, and an exception it throws vetoes the store.
        getManagerService().addEventListener(new ServiceEventListenerAdapter(CLASSNAME) {
            @Override
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                WTCollection objects = (WTCollection) ((PersistenceManagerEvent) event).getEventTarget();
                for (Iterator i = objects.persistableIterator(); i.hasNext();) {
                    Object object = i.next();
                    Foldered entry = (object instanceof Foldered) ? (Foldered) object : null;
                    // FolderingInfo.getFolder prefers the parent sub folder and falls back to the
                    // cabinet, so an object filed directly in a cabinet takes the cabinet's
                    // values; objects that are not Foldered, or have no foldering info yet, get
                    // null and are left as they are.
                    Folder parent = (entry == null || entry.getFolderingInfo() == null) ? null : entry.getFolderingInfo().getFolder();
                    if (parent != null) {
                        try {
                            // Only sub folders get a container here; other foldered objects stored
                            // without one keep a null container.
                            if (object instanceof SubFolder && ((SubFolder) object).getContainerReference() == null) {
                                ((SubFolder) object).setContainerReference(parent.getContainerReference());
                            }
                            // Marking the domain as inherited lets inheritDomain move it along
                            // when the object later changes folder; an object stored with its own
                            // domain keeps it and is not marked.
                            if (object instanceof DomainAdministered && ((DomainAdministered) object).getDomainRef() == null) {
                                ((DomainAdministered) object).setDomainRef(parent.getDomainRef());
                                ((DomainAdministered) object).setInheritedDomain(true);
                            }
                        } catch (WTPropertyVetoException e) {
                            // Wrapping the veto exception makes it a WTException, which aborts the
                            // whole multi-object store.
                            throw new WTException(e);
                        }
                    }
                }
            }
        }, PersistenceManagerEvent.generateEventKey("PRE_STORE"));
    }

    @Override
    public void registerEvents(ManagerService managerService) {
        // Declares a branch for each folder event under the key built from the FolderServiceEvent
        // class name and the event type, the same key dispatch uses through getEventKey.
        managerService.addEventBranch(FolderServiceEvent.generateEventKey(FolderServiceEvent.PRE_CHANGE_FOLDER), FolderServiceEvent.class.getName(),
                FolderServiceEvent.PRE_CHANGE_FOLDER);
        managerService.addEventBranch(FolderServiceEvent.generateEventKey(FolderServiceEvent.POST_CHANGE_FOLDER), FolderServiceEvent.class.getName(),
                FolderServiceEvent.POST_CHANGE_FOLDER);
    }

    // ------------------------------------------------------------------ finding folders

    public Folder getFolder(String folderPath) throws WTException {
        // A null container lets getCabinet match a cabinet of that name in any container.
        return getFolder(folderPath, null);
    }

    /**
     * The folder at the path: the first step names a cabinet of the container (or of a container
     * above it; of any container when none is given), each later step a sub folder of the one
     * before.
     */
    public Folder getFolder(String folderPath, WTContainerRef containerRef) throws WTException {
        // findFolder returns null both for a missing step and for a path with no steps ("", "/" or
        // null), so all of these raise FolderNotFoundException with the path as the message
        // insert.
        Folder folder = findFolder(folderPath, containerRef);
        if (folder == null) {
            throw new FolderNotFoundException(RESOURCE, folderResource.FOLDER_NOT_FOUND, new Object[] { folderPath });
        }
        return folder;
    }

    /**
     * Foldered is tested first, so a foldered object is always answered from its FolderingInfo;
     * only other cabinet based objects fall back to their cabinet reference.
     */
    public Folder getFolder(FolderEntry entry) throws WTException {
        if (entry instanceof Foldered) {
            FolderingInfo info = ((Foldered) entry).getFolderingInfo();
            return (info == null) ? null : info.getFolder();
        }
        if (entry instanceof CabinetBased && !(entry instanceof Cabinet)) {
            CabinetReference cabinet = ((CabinetBased) entry).getCabinetReference();
            return (cabinet == null) ? null : (Folder) cabinet.getObject();
        }
        // A Cabinet, and any entry that is neither foldered nor cabinet based, has no folder and
        // gets null.
        return null;
    }

    /**
     * Walks up the container chain: for a container C whose parent is P, it searches C, then P,
     * then P's parent, returning the first cabinet found.
     */
    public Cabinet getCabinet(String name, WTContainerRef containerRef) throws WTException {
        WTContainerRef last = null;
        // The loop ends at a null parent, or when a container reports itself as its own parent,
        // which would otherwise repeat the same search forever.
        for (WTContainerRef ref = containerRef; ref != null && !ref.equals(last); ref = ref.getParentRef()) {
            Cabinet cabinet = findCabinet(name, ref);
            if (cabinet != null) {
                return cabinet;
            }
            last = ref;
        }
        // With no container the search covers every container; with one but no match anywhere up
        // its chain, the result is null.
        return (containerRef == null) ? findCabinet(name, null) : null;
    }

    /** The folder at the path, or null when a step of it is not found. */
    private Folder findFolder(String folderPath, WTContainerRef containerRef) throws WTException {
        // Empty steps are dropped, so "/Design//Parts/" and "Design/Parts" both resolve as
        // ["Design", "Parts"].
        String[] steps = steps(folderPath);
        if (steps.length == 0) {
            return null;
        }
        Folder folder = getCabinet(steps[0], containerRef);
        // The walk stops at the first missing step and leaves folder null, which callers treat as
        // not found.
        for (int i = 1; folder != null && i < steps.length; i++) {
            folder = findSubFolder(folder, steps[i]);
        }
        return folder;
    }

    private static String[] steps(String folderPath) {
        java.util.List<String> steps = new java.util.ArrayList<String>();
        if (folderPath != null) {
            // Splitting "/Design/Parts" gives "", "Design", "Parts"; the leading empty string is
            // skipped below.
            for (String step : folderPath.split("/")) {
                if (step.length() > 0) {
                    steps.add(step);
                }
            }
        }
        return steps.toArray(new String[steps.size()]);
    }

    private static Cabinet findCabinet(String name, WTContainerRef containerRef) throws WTException {
        QuerySpec spec = new QuerySpec(Cabinet.class);
        // Matches on name only; when several cabinets share the name (always possible with no
        // container), the first row returned wins.
        spec.appendWhere(new SearchCondition(Cabinet.class, Cabinet.NAME, SearchCondition.EQUAL, name), new int[] { 0 });
        if (containerRef != null) {
            spec.appendAnd();
            // Compares the id in the cabinet's stored container reference with the given
            // container's object id.
            spec.appendWhere(new SearchCondition(Cabinet.class, Cabinet.CONTAINER_REFERENCE + ".key.id", SearchCondition.EQUAL,
                    containerRef.getObjectId().getId()), new int[] { 0 });
        }
        QueryResult result = PersistenceHelper.manager.find(spec);
        return result.hasMoreElements() ? (Cabinet) result.nextElement() : null;
    }

    public QueryResult findCabinetsReadOnly(wt.access.AccessPermission permission, boolean onlyShared) throws WTException {
        java.util.Vector cabinets = new java.util.Vector();
        // Loads every cabinet and filters in memory: with onlyShared personal cabinets are
        // skipped, and each remaining cabinet needs the permission for the session user.
        for (QueryResult result = PersistenceHelper.manager.find(new QuerySpec(Cabinet.class)); result.hasMoreElements();) {
            Cabinet cabinet = (Cabinet) result.nextElement();
            if ((!onlyShared || !cabinet.isPersonalCabinet()) && wt.access.AccessControlHelper.manager.hasAccess(cabinet, permission)) {
                cabinets.addElement(cabinet);
            }
        }
        // Wrapping the vector in a QueryResult gives callers the same enumeration API as a
        // database query.
        return new QueryResult(new wt.fc.ObjectVector(cabinets));
    }

    public Folder getFolderReadOnly(String folderPath) throws WTException {
        // Same lookup as getFolder, so an unknown path still raises FolderNotFoundException.
        return getFolder(folderPath);
    }

    public QueryResult findSubFoldersReadOnly(Folder folder, wt.access.AccessPermission permission) throws WTException {
        java.util.Vector folders = new java.util.Vector();
        // Only the direct sub folders are checked, each on its own access.
        for (QueryResult result = findSubFolders(folder); result.hasMoreElements();) {
            Object subFolder = result.nextElement();
            if (wt.access.AccessControlHelper.manager.hasAccess(subFolder, permission)) {
                folders.addElement(subFolder);
            }
        }
        return new QueryResult(new wt.fc.ObjectVector(folders));
    }

    public QueryResult findSubFolders(Folder folder) throws WTException {
        return findFolderContents(folder, SubFolder.class);
    }

    /** The objects filed in a cabinet have no parent folder; those of a sub folder name it. */
    public QueryResult findFolderContents(Folder folder, Class contentClass) throws WTException {
        // contentClass has to be a Foldered type, since every row below is cast to Foldered.
        QuerySpec spec = new QuerySpec(contentClass);
        // Every filed object records its cabinet, so a cabinet's query also returns objects deep
        // inside it; a sub folder's query matches the parent folder column instead.
        String attribute = (folder instanceof Cabinet) ? FolderingInfo.CABINET : FolderingInfo.PARENT_FOLDER;
        spec.appendWhere(new SearchCondition(contentClass, SubFolder.FOLDERING_INFO + "." + attribute + ".key.id",
                SearchCondition.EQUAL, PersistenceHelper.getObjectIdentifier(folder).getId()), new int[] { 0 });
        java.util.Vector contents = new java.util.Vector();
        for (QueryResult result = PersistenceHelper.manager.find(spec); result.hasMoreElements();) {
            Foldered entry = (Foldered) result.nextElement();
            // Keeps cabinet rows only when they have no parent folder: an object in /Design/Parts
            // records Design as its cabinet and Parts as its parent, so it is not listed among
            // Design's contents.
            if (!(folder instanceof Cabinet) || entry.getParentFolder() == null) {
                contents.addElement(entry);
            }
        }
        return new QueryResult(new wt.fc.ObjectVector(contents));
    }

    /** The sub folder of that name filed directly in the folder, or null. */
    private static SubFolder findSubFolder(Folder parent, String name) throws WTException {
        QuerySpec spec = new QuerySpec(SubFolder.class);
        spec.appendWhere(new SearchCondition(SubFolder.class, SubFolder.NAME, SearchCondition.EQUAL, name), new int[] { 0 });
        spec.appendAnd();
        // The same split as findFolderContents: a cabinet is matched on the cabinet column, a sub
        // folder on the parent folder column.
        if (parent instanceof Cabinet) {
            spec.appendWhere(new SearchCondition(SubFolder.class, SubFolder.FOLDERING_INFO + "." + FolderingInfo.CABINET + ".key.id",
                    SearchCondition.EQUAL, PersistenceHelper.getObjectIdentifier(parent).getId()), new int[] { 0 });
        } else {
            spec.appendWhere(new SearchCondition(SubFolder.class, SubFolder.FOLDERING_INFO + "." + FolderingInfo.PARENT_FOLDER + ".key.id",
                    SearchCondition.EQUAL, PersistenceHelper.getObjectIdentifier(parent).getId()), new int[] { 0 });
        }
        for (QueryResult result = PersistenceHelper.manager.find(spec); result.hasMoreElements();) {
            SubFolder folder = (SubFolder) result.nextElement();
            // Returns the first match; a same-named folder deeper in the cabinet is skipped
            // because it has a parent folder.
            if (!(parent instanceof Cabinet) || folder.getParentFolder() == null) {
                return folder;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ cabinets and folders

    /**
     * The personal cabinet of the principal (of the session's principal when null), named after
     * and owned by it; made in the site container when it has none yet (the work in progress
     * service gives each new personal cabinet its "Checked Out" folder).
     */
    public Cabinet getPersonalCabinet(WTPrincipal principal) throws WTException {
        // A null principal means the session's principal.
        if (principal == null) {
            principal = SessionHelper.manager.getPrincipal();
        }
        QuerySpec spec = new QuerySpec(Cabinet.class);
        // The search is by principal name and the personal flag, across all containers.
        spec.appendWhere(new SearchCondition(Cabinet.class, Cabinet.NAME, SearchCondition.EQUAL, principal.getName()), new int[] { 0 });
        spec.appendAnd();
        spec.appendWhere(new SearchCondition(Cabinet.class, Cabinet.PERSONAL_CABINET, SearchCondition.IS_TRUE), new int[] { 0 });
        QueryResult result = PersistenceHelper.manager.find(spec);
        if (result.hasMoreElements()) {
            return (Cabinet) result.nextElement();
        }
        // The new cabinet takes the principal's own domain when the principal has one, else the
        // user domain.
        AdminDomainRef domain = (principal instanceof DomainAdministered) ? ((DomainAdministered) principal).getDomainRef() : null;
        if (domain == null) {
            domain = AdministrativeDomainHelper.getAdminDomainRef(AdministrativeDomainHelper.USER_DOMAIN);
        }
        Transaction trx = new Transaction();
        // The store runs with access control bypassed, so the session user's rights do not decide
        // whether the cabinet can be made.
        try (MethodContext.AccessControlByPass bypass = new MethodContext.AccessControlByPass()) {
            trx.start();
            Cabinet cabinet = Cabinet.newCabinet(principal.getName());
            cabinet.setPersonalCabinet(true);
            cabinet.setOwnership(Ownership.newOwnership(principal));
            // New personal cabinets always go in the site (exchange) container.
            cabinet.setContainerReference(WTContainerHelper.service.getExchangeRef());
            cabinet.setDomainRef(domain);
            cabinet = (Cabinet) PersistenceHelper.manager.store(cabinet);
            trx.commit();
            // Clearing trx after commit leaves the finally block to roll back only when the commit
            // was not reached, whatever exception got there first; the same pattern is used by
            // every transaction in this class.
            trx = null;
            logger.info("Made the personal cabinet of " + principal.getName());
            return cabinet;
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
    }

    /** Renames the cabinet, puts it in the domain and stores the change. */
    public Cabinet updateCabinet(Cabinet cabinet, String name, AdminDomainRef domainRef) throws WTException {
        try {
            // A vetoed name is rethrown as WTException before the domain is touched.
            cabinet.setName(name);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        cabinet.setDomainRef(domainRef);
        // A cabinet not yet stored is only changed in memory and returned without a database
        // write.
        if (PersistenceHelper.isPersistent(cabinet)) {
            Transaction trx = new Transaction();
            try {
                trx.start();
                PersistenceServerHelper.manager.update(cabinet);
                trx.commit();
                trx = null;
            } finally {
                if (trx != null) {
                    trx.rollback();
                }
            }
        }
        return cabinet;
    }

    public SubFolder createSubFolder(String folderPath, AdminDomainRef domainRef) throws WTException {
        // With no container an existing cabinet may be found in any container, while a missing one
        // is made in the site container.
        return createSubFolder(folderPath, domainRef, null);
    }

    /**
     * The sub folder at the path, made (with the cabinet and the folders of the path that are
     * missing) in the domain and the container (the site when none is given).
     */
    public Folder saveFolderPath(String folderPath, WTContainerRef containerRef) throws WTException {
        // An existing folder is returned as is, even a cabinet for a one-step path; a missing
        // one-step path makes createSubFolder throw, and new folders get a null domain argument,
        // so sub folders take their parent's domain.
        Folder folder = findFolder(folderPath, containerRef);
        return (folder != null) ? folder : createSubFolder(folderPath, null, containerRef);
    }

    public SubFolder createSubFolder(String folderPath, AdminDomainRef domainRef, WTContainerRef containerRef) throws WTException {
        String[] steps = steps(folderPath);
        // At least two steps are needed because the result is a SubFolder: "/Design" throws,
        // "/Design/Parts" is the shortest path accepted.
        if (steps.length < 2) {
            throw new FolderNotFoundException(RESOURCE, folderResource.FOLDER_NOT_FOUND, new Object[] { folderPath });
        }
        Transaction trx = new Transaction();
        try {
            trx.start();
            // An existing cabinet is reused as found; a missing one is created with the given
            // domain, which may be null, and the given container or the site.
            Folder folder = getCabinet(steps[0], containerRef);
            if (folder == null) {
                Cabinet cabinet = Cabinet.newCabinet(steps[0]);
                cabinet.setContainerReference((containerRef == null) ? WTContainerHelper.service.getExchangeRef() : containerRef);
                cabinet.setDomainRef(domainRef);
                folder = (Cabinet) PersistenceHelper.manager.store(cabinet);
            }
            // Each step reuses an existing sub folder or creates it under the previous folder, in
            // that folder's container; since all of this is in one transaction, a failure part way
            // removes every folder it made.
            for (int i = 1; i < steps.length; i++) {
                SubFolder sub = findSubFolder(folder, steps[i]);
                folder = (sub != null) ? sub : newSubFolder(steps[i], folder, domainRef, folder.getContainerReference());
            }
            trx.commit();
            trx = null;
            // The cast holds because the loop above ran at least once.
            return (SubFolder) folder;
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
    }

    private static SubFolder newSubFolder(String name, Folder parent, AdminDomainRef domainRef, WTContainerRef containerRef)
            throws WTException, WTPropertyVetoException {
        SubFolder folder = SubFolder.newSubFolder(name);
        // The new folder records the parent's cabinet, and the parent itself only when the parent
        // is a sub folder.
        folder.setFolderingInfo(FolderingInfo.newFolderingInfo(parent));
        folder.setContainerReference(containerRef);
        // Without a domain argument the folder takes its parent's domain.
        folder.setDomainRef((domainRef != null) ? domainRef : parent.getDomainRef());
        return (SubFolder) PersistenceHelper.manager.store(folder);
    }

    // ------------------------------------------------------------------ filing objects

    public void assignLocations(WTValuedMap entriesToFolders) throws WTException {
        // FolderHelper sets the foldering info (and a missing container) without storing; domains
        // are adjusted afterwards from the same map, whose keys and values may be references.
        FolderHelper.assignLocations(entriesToFolders);
        for (Iterator i = entriesToFolders.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            inheritDomain(persistable(entry.getKey()), (Folder) persistable(entry.getValue()));
        }
    }

    public void assignLocation(WTCollection entries, Folder folder) throws WTException {
        // Objects are filed first and only then given their folder's domain where theirs is
        // inherited; nothing is stored.
        FolderHelper.assignLocation(entries, folder);
        for (Iterator i = entries.persistableIterator(); i.hasNext();) {
            inheritDomain((Persistable) i.next(), folder);
        }
    }

    public FolderEntry changeFolder(FolderEntry entry, Folder folder) throws WTException {
        // The single entry goes through the map form so it gets the same events and transaction;
        // the same entry object is returned.
        WTValuedMap map = new WTValuedHashMap();
        map.put(entry, folder);
        changeFolder(map);
        return entry;
    }

    /**
     * Moves the objects to their folders, stored objects in the database too, between the
     * PRE_ and POST_CHANGE_FOLDER events.
     */
    public WTSet changeFolder(WTValuedMap entriesToFolders) throws WTException {
        // Sources are read before anything changes; an object not yet filed maps to a null source
        // folder.
        WTValuedMap sources = new WTValuedHashMap();
        WTValuedMap destinations = new WTValuedHashMap();
        for (Iterator i = entriesToFolders.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            FolderEntry object = (FolderEntry) persistable(entry.getKey());
            sources.put(object, getFolder(object));
            destinations.put(object, persistable(entry.getValue()));
        }
        WTSet changed = new WTHashSet();
        Transaction trx = new Transaction();
        try {
            trx.start();
            // Dispatching inside the transaction means a listener that vetoes stops the move
            // before any object changes, and the rollback undoes any writes the listener made.
            dispatch(FolderServiceEvent.PRE_CHANGE_FOLDER, sources, destinations);
            for (Iterator i = destinations.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                FolderEntry object = (FolderEntry) persistable(entry.getKey());
                Folder folder = (Folder) persistable(entry.getValue());
                FolderHelper.assignLocation(object, folder);
                inheritDomain(object, folder);
                // Objects not yet stored are only changed in memory; stored ones are written at
                // once.
                if (PersistenceHelper.isPersistent(object)) {
                    PersistenceServerHelper.manager.update(object);
                }
                changed.add(object);
            }
            // The POST event also runs before the commit, so a failing listener rolls back every
            // move.
            dispatch(FolderServiceEvent.POST_CHANGE_FOLDER, sources, destinations);
            trx.commit();
            trx = null;
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
        return changed;
    }

    private void dispatch(String type, WTValuedMap sources, WTValuedMap destinations) throws WTException {
        // The event's target is the key set of the sources map, which holds every object being
        // moved.
        FolderServiceEvent event = new FolderServiceEvent(type, sources, destinations);
        getManagerService().dispatchVetoableMultiObjectEvent(event, event.getEventKey());
    }

    /** An object whose domain is inherited takes that of its new folder. */
    private static void inheritDomain(Persistable object, Folder folder) {
        // Only objects whose domain is marked inherited follow the folder; a null folder leaves
        // the domain as it is.
        if (folder != null && object instanceof DomainAdministered && ((DomainAdministered) object).isInheritedDomain()) {
            ((DomainAdministered) object).setDomainRef(folder.getDomainRef());
        }
    }

    public WTValuedMap getCabinetBasedToFolderMap(WTCollection entries) throws WTException {
        // Cabinets are included by type but get no entry, because getFolder returns null for a
        // Cabinet.
        return getFolderMap(entries, CabinetBased.class);
    }

    public WTValuedMap getFolderedToFolderMap(WTCollection entries) throws WTException {
        return getFolderMap(entries, Foldered.class);
    }

    /** Maps each object of the type in the collection to its folder. */
    private WTValuedMap getFolderMap(WTCollection entries, Class type) throws WTException {
        WTValuedMap map = new WTValuedHashMap();
        for (Iterator i = entries.persistableIterator(); i.hasNext();) {
            Object object = i.next();
            if (type.isInstance(object)) {
                // Objects without a folder are left out of the map rather than mapped to null.
                Folder folder = getFolder((CabinetBased) object);
                if (folder != null) {
                    map.put(object, folder);
                }
            }
        }
        return map;
    }

    public WTSet getObjsInPersonalCabinets(WTCollection cabinetBased) throws WTException {
        // Like FolderHelper.getObjsInPersonalCabinets, but the result is a set, so duplicates in
        // the input appear once.
        WTSet found = new WTHashSet();
        for (Iterator i = cabinetBased.persistableIterator(); i.hasNext();) {
            Object object = i.next();
            if (object instanceof CabinetBased && FolderHelper.inPersonalCabinet((CabinetBased) object)) {
                found.add(object);
            }
        }
        return found;
    }

    // ------------------------------------------------------------------ server side

    public Foldered setFolderChange(Foldered foldered, Folder folder) throws WTException {
        // Changes the object only in memory; the caller is the one storing it.
        FolderHelper.assignLocation(foldered, folder);
        inheritDomain(foldered, folder);
        return foldered;
    }

    /** A cabinet member that records its filing (a foldered one) is filed directly in the cabinet. */
    public CabinetMember setCabinetChange(CabinetMember member, Cabinet cabinet) throws WTException {
        // A member that is not foldered is returned unchanged.
        if (member instanceof Foldered) {
            setFolderChange((Foldered) member, cabinet);
        }
        return member;
    }

    public void prepareForCheckin(WTValuedMap checkedOutToWorking) throws WTException {
        for (Iterator i = checkedOutToWorking.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            Persistable original = persistable(entry.getKey());
            Persistable working = persistable(entry.getValue());
            // Pairs where either side lacks the interface are skipped, and the filing and the
            // domain are handled separately, so one can be copied without the other; nothing is
            // stored here.
            if (original instanceof Foldered && working instanceof Foldered) {
                try {
                    ((Foldered) working).setFolderingInfo(((Foldered) original).getFolderingInfo());
                } catch (WTPropertyVetoException e) {
                    throw new WTException(e);
                }
            }
            if (original instanceof DomainAdministered && working instanceof DomainAdministered) {
                ((DomainAdministered) working).setDomainRef(((DomainAdministered) original).getDomainRef());
            }
        }
    }

    /**
     * Keys and values may be references or objects; a reference is resolved to its object,
     * anything else must already be Persistable.
     */
    private static Persistable persistable(Object object) {
        return (object instanceof WTReference) ? ((WTReference) object).getObject() : (Persistable) object;
    }
}
