/*
 * Finds identity clashes among versioned objects about to be checked in, both among the new
 * objects themselves and against masters already stored. findCheckinIdentityConflicts is the entry
 * point. It inflates the references that have initial checkin data and groups them by handled base
 * class. It then calls findNumberingConflicts, which groups by namespace, organization and
 * lower-cased number. For EPMDocument versions it also calls findCADNameConflicts, which groups by
 * project and lower-cased CAD name. Both searches share the same path: recordNonUniqueEntries
 * catches duplicates among the new objects, a QuerySpec finds stored masters with the same values,
 * and recordConflictsWithExisting adds those to one shared conflict map. The static initializer
 * must have filled the class arrays and baseClassToMasterKeyMap before any query is built.
 */
package wt.sandbox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.enterprise.EnterpriseHelper;
import wt.epm.EPMCADNamespace;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.fc.NetFactor;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.SemanticKey;
import wt.fc.UniquelyIdentified;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerNamespace;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.org.OrganizationOwnedMaster;
import wt.org.WTPrincipalReference;
import wt.projmgmt.admin.Project2;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ConstantExpression;
import wt.query.QuerySpec;
import wt.query.RelationalExpression;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.Mastered;

/**
 * Stateless helper whose static methods share only the class tables that are built once when the
 * class loads.
 */
class CheckinConflictFinder {
    private static final Logger logger;
    /**
     * The three name arrays below are read by position: the base class at index i is paired with
     * the master class and key class at the same index in the static initializer.
     */
    private static final String[] BASE_CLASSES_HANDLED_NAMES = new String[]{
        "wt.part.WTPart",
        "wt.doc.WTDocument",
        "wt.epm.EPMDocument",
        "com.ptc.wpcfg.doc.VariantSpec",
        "com.ptc.windchill.enterprise.requirement.Requirement",
        "com.ptc.windchill.enterprise.requirement.Specification"
    };
    private static Class[] BASE_CLASSES_HANDLED;
    private static final String[] MASTER_CLASSES_NAMES = new String[]{
        "wt.part.WTPartMaster",
        "wt.doc.WTDocumentMaster",
        "wt.epm.EPMDocumentMaster",
        "com.ptc.wpcfg.doc.VariantSpecMaster",
        "com.ptc.windchill.enterprise.requirement.RequirementMaster",
        "com.ptc.windchill.enterprise.requirement.SpecificationMaster"
    };
    private static Class[] MASTER_CLASSES;
    private static final String[] KEY_CLASSES_NAMES = new String[]{
        "wt.part.WTPartMasterKey",
        "wt.doc.WTDocumentMasterKey",
        "wt.epm.EPMDocumentMasterKey",
        "com.ptc.wpcfg.doc.VariantSpecMasterKey",
        "com.ptc.windchill.enterprise.requirement.RequirementMasterKey",
        "com.ptc.windchill.enterprise.requirement.SpecMasterKey"
    };
    private static Class[] KEY_CLASSES;
    private static final String CAD_NAMESPACE_MASTER_ID_ATTR = "masterReference.key.id";
    private static final String CAD_NAMESPACE_PROJ_ID_ATTR_NAME = "contextReference.key.id";
    private static final String MASTER_ORG_REF_ID_ATTR = "organizationReference.key.id";
    private static final String SEMANTIC_KEY_NAMESPACE_ID_ATTR_NAME = "namespaceReference.key.id";
    private static final String SEMANTIC_KEY_UNIQUELY_IDENT_ID_ATTR_NAME =
        "theUniquelyIdentifiedReference.key.id";
    /**
     * Maps each loaded base class to a two-element array of {master class, key class}, which
     * getExistingMastersWithNumberConflicts uses to choose the tables to query.
     */
    private static final Map baseClassToMasterKeyMap = new HashMap(3);

    /**
     * A logger failure stops class loading, but a failure while loading the handled classes is
     * only logged at debug level and leaves the tables as far as they got.
     */
    static
    {
        try {
            logger = LogR.getLogger(CheckinConflictFinder.class.getName());
        }
        catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }

        // Classes that cannot be loaded are dropped from each list, so each array is sized to the
        // classes actually found rather than to the name array.
        try {
            ArrayList list = initClassesList(BASE_CLASSES_HANDLED_NAMES);
            BASE_CLASSES_HANDLED = new Class[list.size()];
            initClassArray(list, BASE_CLASSES_HANDLED);
            list = initClassesList(MASTER_CLASSES_NAMES);
            MASTER_CLASSES = new Class[list.size()];
            initClassArray(list, MASTER_CLASSES);
            list = initClassesList(KEY_CLASSES_NAMES);
            KEY_CLASSES = new Class[list.size()];
            initClassArray(list, KEY_CLASSES);

            // Pairs entries by index, so the map is right only while the three arrays stay aligned
            // entry for entry.
            for (int i = 0; i < BASE_CLASSES_HANDLED.length; i++) {
                Class[] masterAndKeyArray = new Class[] {MASTER_CLASSES[i], KEY_CLASSES[i]};
                baseClassToMasterKeyMap.put(BASE_CLASSES_HANDLED[i], masterAndKeyArray);
            }
        }
        catch (Throwable e) {
            // A Throwable here is swallowed so class loading still completes; number checks then
            // work only for the base classes that reached the map.
            if (logger.isDebugEnabled()) {
                logger.debug("Exception thrown in static initializer block of CheckinConflictFinder: " + e.toString());
            }
        }
    }

    /**
     * Returns a map from each conflicting new reference to the set of references it clashes with,
     * which can be other new objects or existing masters, or null when nothing clashes. Keys whose
     * initial checkin data is null are never checked.
     */
    static Map findCheckinIdentityConflicts(Map refToInitialCheckinDataMap, InitialCheckinDataApplicator inicActivity)
        throws WTException {
        // A null applicator falls back to the default instance, which getOrgRefToVersionRefsMap
        // later uses to resolve each master's organization.
        if (inicActivity == null) {
            inicActivity = InitialCheckinDataApplicator.getDefaultInstance();
        }

        // Inflate the existing versions of the newly created objects
        Collection refsToExistingVersions = new ArrayList(refToInitialCheckinDataMap.size());

        // Only references with initial checkin data go forward; everything downstream looks up
        // that data and would fail on a missing value.
        for (Iterator iter = refToInitialCheckinDataMap.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();

            // Objects without initial checkin data need no check.
            if (entry.getValue() == null) {
                continue;
            }
            refsToExistingVersions.add(entry.getKey());
        }
        // Loads the iterations and their masters up front, because later steps call getObject on
        // both the iteration and its master reference.
        inflateRefsAndMasterRefs(refsToExistingVersions);

        // Reuses the caller's key mask when the input is a WTKeyedMap, so the result map and its
        // conflict sets compare references the same way the caller's map does; otherwise 0 selects
        // plain Java collections.
        int keyMask = refToInitialCheckinDataMap instanceof WTKeyedMap 
        			?((WTKeyedMap)refToInitialCheckinDataMap).getKeyMask()
        			:0;
        
        Map conflictsMap = keyMask != 0 
        	?new WTKeyedHashMap(refToInitialCheckinDataMap.size(), keyMask)
        	:new HashMap(refToInitialCheckinDataMap.size());
        
        // Seeds one null entry per checked reference; the recorders replace the null with a set
        // when a clash is found, and the cleanup loop below drops the rest.
        for (Iterator iter = refsToExistingVersions.iterator(); iter.hasNext();) {
            conflictsMap.put(iter.next(), null);
        }

        // Map the new objects by class
        Map newVersionClassToVersionsMap = getClassToRefsMap(refsToExistingVersions, BASE_CLASSES_HANDLED);

        // Check for number-based conflicts
        findNumberingConflicts(newVersionClassToVersionsMap, refToInitialCheckinDataMap, inicActivity,
            conflictsMap, keyMask);

        // Are there any EPMDocument versions in the collection to process?
        if ((newVersionClassToVersionsMap != null)
                && ((newVersionClassToVersionsMap.get(EPMDocument.class)) != null)
                && (!((Collection) newVersionClassToVersionsMap.get(EPMDocument.class)).isEmpty())) {
            // Check for conflicts between CAD names
            Map projectToEPMVersions = getProjectToRefsMap((Collection) newVersionClassToVersionsMap
                .get(EPMDocument.class), refToInitialCheckinDataMap);

            // Only CAD names need the project grouping, and only EPMDocument versions have a CAD
            // name, so the check runs only when that group is non-empty.
            findCADNameConflicts(projectToEPMVersions, refToInitialCheckinDataMap, conflictsMap, keyMask);
        }

        // Remove any entries that contain no conflicts
        for (Iterator iter = conflictsMap.entrySet().iterator(); iter.hasNext();) {
            // Removing through the iterator is needed here, because removing from the map directly
            // while iterating its entry set would break the iteration.
            if (((Map.Entry) iter.next()).getValue() == null) {
                iter.remove();
            }
        }

        // If the table contains no conflicting entries then return null
        if (conflictsMap.isEmpty()) {
            // Callers receive null rather than an empty map when no reference has a conflict.
            return null;
        }

        return conflictsMap;
    }

    /**
     * Number clashes are searched per handled class, then per target namespace, then per
     * organization, so both the duplicate check and the database query only compare objects that
     * share all three.
     */
    private static void findNumberingConflicts(Map classToVersionsMap, Map refToInitialCheckinDataMap,
        InitialCheckinDataApplicator inicActivity, Map conflictsMap, int keyMask)
        throws WTException {
        for (Iterator iter = classToVersionsMap.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            Class objType = (Class) entry.getKey();
            // Objects whose class is not among the handled base classes are grouped under null.
            if (objType == null) {
                continue;
            }
            // Works on a copy so that removing auto-numbered references does not change the class
            // grouping the caller still holds, whose EPMDocument group feeds the CAD name check.
            Collection versionsOfType = new ArrayList((Collection) entry.getValue());

            // Objects that may be renumbered and whose type is auto-numbered will receive a fresh
            // number, so they cannot clash by number and are left out of both checks.
            removeAutoNumberedRefsFromCollection(versionsOfType, refToInitialCheckinDataMap);

            if (versionsOfType.isEmpty()) {
                continue;
            }

            // Now map the object refs by namespace (so the search is limited to objects in the same namespace)
            Map namespaceToVersionsMap = getNamespaceToRefsMap(versionsOfType, refToInitialCheckinDataMap);

            // Each namespace key is the container that owns numbering for the master class in the
            // object's target container, as computed by getNamespaceToRefsMap.
            for (Iterator namespaceIter = namespaceToVersionsMap.entrySet().iterator(); namespaceIter.hasNext();) {
                Map.Entry namespaceEntry = (Map.Entry) namespaceIter.next();
                WTContainerRef namespaceRef = (WTContainerRef) namespaceEntry.getKey();

                // Now create a map of the new object versions by organization (so the search is limited to objects in
                // the same org).
                Map orgRefToVersionsMap = getOrgRefToVersionRefsMap((Collection) namespaceEntry.getValue(),
                    inicActivity);

                // The organization key can be null when the applicator returns none; that group is
                // then queried with organization id 0 through the null-handling criteria.
                for (Iterator orgRefIter = orgRefToVersionsMap.entrySet().iterator(); orgRefIter.hasNext();) {
                    Map.Entry orgRefEntry = (Map.Entry) orgRefIter.next();
                    WTPrincipalReference orgRef = (WTPrincipalReference) orgRefEntry.getKey();
                    Collection newVersionRefs = (Collection) orgRefEntry.getValue();

                    // Now get a map of the new objects keyed by number
                    Map numberToVersionMap = getAttrToRefsMap(newVersionRefs, refToInitialCheckinDataMap, false);

                    // Keys of numberToVersionMap are already lower-cased, so for example "PN-7"
                    // and "pn-7" among the new objects are recorded as clashing with each other.
                    recordNonUniqueEntries(numberToVersionMap, conflictsMap, keyMask);

                    // Search for objects that have the same number as the new objects
                    Collection existingConflictingObjs =
                        getExistingMastersWithNumberConflicts(objType, orgRef, namespaceRef, newVersionRefs, numberToVersionMap.keySet());
                        
                    // Each stored master found is matched back to the new objects through its own
                    // number, lower-cased to fit the map keys.
                    recordConflictsWithExisting("number", existingConflictingObjs, numberToVersionMap, conflictsMap, keyMask);
                }
            }
        }
    }

    /**
     * CAD name clashes are grouped only by target project, with one null group for targets that
     * are not projects, and are not grouped by namespace or organization.
     */
    private static void findCADNameConflicts(Map projectToEPMVersionsMap, Map refToInitialCheckinData, Map checkinConflicts,
    	int keyMask)
        throws WTException {
        // Now process each project in the set
        for (Iterator projRefIter = projectToEPMVersionsMap.entrySet().iterator(); projRefIter.hasNext();) {
            Map.Entry projEntry = (Map.Entry) projRefIter.next();
            WTContainerRef projectRef = (WTContainerRef) projEntry.getKey();
            Collection newEPMVersions = (Collection) projEntry.getValue();

            // Map the EPMDocuments by CADName
            Map cadNameToEPMVersionMap = getAttrToRefsMap(newEPMVersions, refToInitialCheckinData, true);
            // Clashes among the new EPMDocuments come first, so a set created here is extended
            // rather than replaced when stored masters are added below.
            recordNonUniqueEntries(cadNameToEPMVersionMap, checkinConflicts, keyMask);
            
            // Search for objects that have the same CAD name as the new objects
            Collection existingConflictingObjects =
                getExistingMastersWithCadNameConflicts(projectRef, newEPMVersions, cadNameToEPMVersionMap.keySet());
                
            // Passes the property name "CADName" so that getBeanProp reads the CAD name of each
            // stored EPMDocumentMaster found.
            recordConflictsWithExisting("CADName", existingConflictingObjects, cadNameToEPMVersionMap, 
              checkinConflicts, keyMask);
        }
    }

    /**
     * For every group of two or more references sharing a value, each reference gets all the
     * others added to its conflict set. For example, A, B and C sharing "x" give A {B, C}, B {A,
     * C} and C {A, B}.
     */
    private static void recordNonUniqueEntries(Map attrToSourceRefsMap, Map checkinConflicts, int keyMask) {
        // Now go through the list of new versions for each number - if the list contains more than one object then add
        // these objects to the checkin conflict list
        for (Iterator iter = attrToSourceRefsMap.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            Collection objectRefs = (Collection) entry.getValue();

            // A value held by a single new object is not a clash among the new objects; stored
            // duplicates are handled separately.
            if (objectRefs.size() < 2) {
                continue;
            }
            // We have a conflict. Add each of the objects to the list of conflics for each of the other objects
            for (Iterator objRefIter = objectRefs.iterator(); objRefIter.hasNext();) {
                WTReference objectReference = (WTReference) objRefIter.next();
                Collection currentConflicts = (Collection) checkinConflicts.get(objectReference);

                if (currentConflicts == null) {
                    currentConflicts = allocateConflictSet(1, keyMask);
                    checkinConflicts.put(objectReference, currentConflicts);
                }
                for (Iterator innerObjRefIter = objectRefs.iterator(); innerObjRefIter.hasNext();) {
                    WTReference tmpObjectReference = (WTReference) innerObjRefIter.next();
                    // Identity comparison is enough to skip the object itself, because both loops
                    // walk the same collection instances.
                    if (tmpObjectReference != objectReference) {
                        currentConflicts.add(tmpObjectReference);
                    }
                }
            }
        }
    }

    /**
     * attrName must be a readable property of the stored object whose lower-cased value is a key
     * of attrToSourceRefsMap. The query only returns masters whose value was in that key set, so a
     * matching group is expected to exist.
     */
    private static void recordConflictsWithExisting(String attrName, Collection existingConflicts, Map attrToSourceRefsMap,
        Map checkinConflicts, int keyMask) {
        // Now update the conflict list to list each existing object as conflicting with the new objects
        for (Iterator existingIter = existingConflicts.iterator(); existingIter.hasNext();) {
            WTReference existingRef = (WTReference) existingIter.next();

            // Get the attr value of the existing object 
            String attrValue = (String) getBeanProp(existingRef.getObject(), attrName);

            // Get the new objects that have the same attribute value.
            Collection sourceRefs = (Collection) attrToSourceRefsMap.get(attrValue.toLowerCase());

            // Every new object sharing the value gets the same stored master added; a set keeps
            // the master from being listed twice for one object.
            for (Iterator sourceRefIter = sourceRefs.iterator(); sourceRefIter.hasNext();) {
                WTReference sourceRef = (WTReference) sourceRefIter.next();
                Collection currentConflicts = (Collection) checkinConflicts.get(sourceRef);

                if (currentConflicts == null) {
                    currentConflicts = allocateConflictSet(1, keyMask);
                    checkinConflicts.put(sourceRef, currentConflicts);
                }
                currentConflicts.add(existingRef);
            }
        }
    }
    
    /**
     * Without a key mask a plain HashSet is used. With one, the WTHashSet also includes
     * OBJECT_IDENTIFIER in its mask, so references are compared by the caller's key plus object
     * identity.
     */
    private static Set allocateConflictSet(int initSize, int keyMask) {
    	if (keyMask == 0) {
    		return new HashSet(initSize);
    	}
    	return new WTHashSet(initSize, keyMask | CollectionsHelper.OBJECT_IDENTIFIER);
    }

    /**
     * Groups iteration references by the namespace container that numbers their master class in
     * each object's target container. The master class is read from the master reference's class
     * name, which must resolve to a loadable class.
     */
    private static Map getNamespaceToRefsMap(Collection iterOrMastRefs, final Map refToInitialCheckinDataMap)
        throws WTException {
        return classifyCollection(iterOrMastRefs, new CollectionClassifier() {
            public Object getClassification(Object ref) throws WTException {
                Object tInfo = ref;
                WTReference iterRef = (WTReference) tInfo;
                Class namespaceClass = null;

                try {
                    namespaceClass = Class.forName(((Iterated) iterRef.getObject()).getMasterReference().getKey().getClassname());
                }
                catch (ClassNotFoundException cnfe) {
                    throw new WTException(cnfe);
                }

                InitialCheckinData tmpICD = (InitialCheckinData) refToInitialCheckinDataMap.get((WTReference) tInfo);

                // Passes true, so getTargetNamespace looks up the namespace with access
                // enforcement turned off.
                return getTargetNamespaceRef(tmpICD.getTargetContainerRef(), namespaceClass, true);
            }
        }, 1);
    }

    /**
     * Resolves the target container through Utilities and then the namespace container for the
     * given class within it, and wraps the result as a container reference.
     */
    private static WTContainerRef getTargetNamespaceRef(WTContainerRef targetContainerRef, Class namespaceClass,
            boolean emptyClheckNamespace)
        throws WTException {
        WTContainer productContainer = Utilities.getContainer(targetContainerRef, emptyClheckNamespace);
        WTContainer namespaceContainer = getTargetNamespace(productContainer, namespaceClass, emptyClheckNamespace);
        return WTContainerRef.newWTContainerRef(namespaceContainer);
    }

    /**
     * When the flag is false the lookup runs under the caller's access rules. When it is true,
     * access enforcement is switched off only for the lookup call.
     */
    private static WTContainer getTargetNamespace(WTContainer productContainer, Class namespaceClass,
        boolean emptyClheckNamespace)
        throws WTException {
        WTContainer namespaceContainer;
        if (!emptyClheckNamespace) {
            // get the resulting namespace
            namespaceContainer = WTContainerHelper.service.getNamespace(namespaceClass, productContainer);
        } else {
            // look up the namespace without access checks, restoring the previous setting afterwards
            boolean wasAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
            // The finally block restores the previous enforcement setting even if the namespace
            // lookup throws, so the session does not stay unenforced.
            try {
                namespaceContainer = WTContainerHelper.service.getNamespace(namespaceClass, productContainer);
            } finally {
                SessionServerHelper.manager.setAccessEnforced(wasAccessEnforced);
            }
        }
        return namespaceContainer;
    }

    /**
     * Groups references by target container when that container is a Project2 or a subclass; all
     * other targets, and references whose class is unknown, go into one null group.
     */
    private static Map getProjectToRefsMap(Collection objRefs, final Map refToInitialCheckinDataMap)
        throws WTException {
        return classifyCollection(objRefs, new CollectionClassifier() {
            public Object getClassification(Object ref) throws WTException {
                InitialCheckinData initialCheckinData = (InitialCheckinData) refToInitialCheckinDataMap.get(ref);

                WTContainerRef tmpTargetContainerRef = initialCheckinData.getTargetContainerRef();

                Class refClass = tmpTargetContainerRef.getReferencedClass();
                WTContainerRef projectRef = null;

                if ((refClass != null) && (Project2.class.isAssignableFrom(refClass))) {
                    projectRef = tmpTargetContainerRef;
                }
                return projectRef;
            }
        }, 1);
    }

    /**
     * Groups iteration references by the organization reference that the applicator reports for
     * each master, which must already be loaded.
     */
    private static Map getOrgRefToVersionRefsMap(Collection iterRefs, final InitialCheckinDataApplicator activity)
        throws WTException {
        return classifyCollection(iterRefs, new CollectionClassifier() {
            public Object getClassification(Object ref) throws WTException {
                WTReference iterRef = (WTReference) ref;
                Mastered master = (Mastered) ((Iterated) iterRef.getObject()).getMasterReference().getObject();

                // The organization comes from the applicator rather than from the master directly,
                // so the applicator in use decides which organization a new object counts under.
                return activity.getOrganizationReference(master);
            }
        }, 1);
    }

    /**
     * Each reference is classified under the first class in the array that its referenced class is
     * assignable to. Array order therefore settles overlaps, and references matching no class, or
     * with no class, get the null key.
     */
    private static Map getClassToRefsMap(Collection sourceRefs, final Class[] classes)
        throws WTException {
        return classifyCollection(sourceRefs, new CollectionClassifier() {
            public Object getClassification(Object ref) throws WTException {
                Class refClass = ((WTReference) ref).getReferencedClass();

                if (refClass == null) {
                    return null;
                }
                for (int i = 0; i < classes.length; i++) {
                    if (classes[i].isAssignableFrom(refClass)) {
                        return classes[i];
                    }
                }

                return null;
            }
        }, 1);
    }

    /**
     * Groups references by lower-cased number, or by CAD name when attrIsCADname is true. The
     * value in the initial checkin data wins, and the object's own property is read only when that
     * value is null.
     */
    private static Map getAttrToRefsMap(Collection objreferences, final Map refToInicMap,
        final boolean attrIsCADname)
        throws WTException {
        return classifyCollection(objreferences, new CollectionClassifier() {
        	public Object getClassification(Object ref) throws WTException {
        		WTReference objReference = (WTReference) ref;
        		InitialCheckinData initialCheckinData = (InitialCheckinData) refToInicMap.get(objReference);
        		Object objMapKey = attrIsCADname 
        							?initialCheckinData.getCadName()
        							:initialCheckinData.getNumber();
                if (objMapKey == null) {
                    String attrName = attrIsCADname 
                    					?"CADName"
                    					:"number";
                    objMapKey = getBeanProp((Iterated) objReference.getObject(), attrName);
                }
                // Lower-casing makes grouping case-insensitive, and the resulting keys are also
                // the values sent to the existing-master query.
                return ((String) objMapKey).toLowerCase();
            }
        }, 
        objreferences.size());
    }

    /**
     * Generic grouping helper that returns a HashMap from each classification key, which may be
     * null, to an ArrayList of the references that produced it. defaultSize is only an initial
     * capacity and is raised to 1 when not positive.
     */
    private static Map classifyCollection(Collection objColl, CollectionClassifier classifier,
        int defaultSize)
        throws WTException {
        
        Map fm = new HashMap(defaultSize > 0 ? defaultSize : 1);

        // Copies the input into a WTHashSet keyed by version foreign key and inflates it, so the
        // classifiers can call getObject. The references grouped are the ones the set's reference
        // iterator returns.
        WTSet preppedSet = new WTHashSet(objColl, CollectionsHelper.VERSION_FOREIGN_KEY);
        preppedSet.inflate();
        for (Iterator iter = preppedSet.referenceIterator(); iter.hasNext();) {
            Object ref = iter.next();
            Object cKey = classifier.getClassification(ref);
            Collection colls = (Collection) fm.get(cKey);

            if (colls == null) {
                colls = new ArrayList();
                fm.put(cKey, colls);
            }
            colls.add(ref);
        }
        return fm;
    }

    /**
     * Removes, in place, each reference whose initial checkin data allows renumbering and whose
     * object is auto-numbered in its target container. References without data are kept.
     */
    private static void removeAutoNumberedRefsFromCollection(Collection iterRefCollection,
        Map refToInitialCheckinDataMap)
        throws WTException {
        for (Iterator iter = iterRefCollection.iterator(); iter.hasNext();) {
            WTReference tRef = (WTReference) iter.next();
            InitialCheckinData initialCheckinData = (InitialCheckinData) refToInitialCheckinDataMap.get(tRef);

            if ((initialCheckinData != null) && (initialCheckinData.isRenumberIfRequired())) {
                WTContainerRef tmpTargetContainerRef = initialCheckinData.getTargetContainerRef();
                boolean isAutoNumbed = EnterpriseHelper.isAutoNumber(tRef.getObject(), tmpTargetContainerRef);
                if (isAutoNumbed) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Finds stored masters of objType's master class that share one of the given numbers, have the
     * same organization when the master is organization-owned, and have a key in the given
     * namespace. Masters of the new objects themselves are excluded. objType must be a key of
     * baseClassToMasterKeyMap.
     */
    private static Collection getExistingMastersWithNumberConflicts(Class objType, 
    	WTPrincipalReference orgRef, WTContainerRef namespaceRef, Collection sourceRefs, Collection numbers)
        throws WTException {
        
        // Create query object
        QuerySpec qs = new QuerySpec();

        // Add master class to the query
        Class masterClass = null;
        Class keyClass = null;
        Class[] masterAndKeyArray = (Class[]) baseClassToMasterKeyMap.get(objType);
        masterClass = masterAndKeyArray[0];
        keyClass = masterAndKeyArray[1];

        // Create WHERE part of the query
        int masterIndex = qs.appendClassList(masterClass, true);
        // The key class is added so that its namespace reference can be tested; each row then
        // holds a master and a key.
        int keyIndex = qs.appendClassList(keyClass, true);

        appendStringAttrInListCriteria(qs, masterClass, masterIndex, "number", numbers);
        qs.appendAnd();
        // false selects NOT IN, which excludes the masters the new versions already belong to so
        // they are not reported as clashing with themselves.
        appendObjIdListCriteria(qs, masterIndex, 
        	getMasterIdsFromIterRefColl(sourceRefs), false);
        // The organization filter is added only for master classes that carry an organization
        // reference.
        if (OrganizationOwnedMaster.class.isAssignableFrom(masterClass)) {
            qs.appendAnd();
            appendOrgIdCriteria(qs, masterClass, masterIndex, orgRef);
        }
        qs.appendAnd();
        // Joins each master to its semantic key through the key's uniquely-identified reference,
        // so the namespace test below applies to that master's key.
        appendMasterKeyJoinCriteria(qs, masterIndex, keyIndex);
        qs.appendAnd();
        // A null namespace gives id 0 and a plain equality test, with no null handling here.
        appendKeyNamespaceCriteria(qs, keyIndex, namespaceRef);

        // Execute the query and iterate through the results
        QueryResult qr = PersistenceHelper.manager.find(qs);
        if (qr == null) {
            return Collections.EMPTY_LIST;
        }

        // Add the matching objects to the conflict table
        Collection conflictingObjRefs = new ArrayList(qr.size());
        while (qr.hasMoreElements()) {
            Object obj = qr.nextElement();
            // Rows come back as arrays because two classes were selected; element 0 is the master,
            // since it was appended first.
            if (obj instanceof Object[]) {
                obj = ((Object[]) obj)[0];
            }
            conflictingObjRefs.add(ObjectReference.newObjectReference((Persistable) obj));
        }
        return conflictingObjRefs;
    }

    /**
     * Finds stored EPMDocumentMasters that share one of the CAD names and whose CAD namespace
     * record has the given project as context, excluding the new versions' own masters.
     */
    private static Collection getExistingMastersWithCadNameConflicts(WTContainerRef projectRef,
    	Collection newEpmIterationRefs, Collection cadNames)
        throws WTException {

        QuerySpec qs = new QuerySpec();

        int epmMasterClassIdx = qs.appendClassList(EPMDocumentMaster.class, true);
        int cadNamespaceClassIdx = qs.appendClassList(EPMCADNamespace.class, true);
        appendStringAttrInListCriteria(qs, EPMDocumentMaster.class, epmMasterClassIdx,
            "CADName", cadNames);
        qs.appendAnd();
        appendObjIdListCriteria(qs, epmMasterClassIdx, 
        	getMasterIdsFromIterRefColl(newEpmIterationRefs), false);
        qs.appendAnd();
        ClassAttribute masterIdAttr = new ClassAttribute(EPMDocumentMaster.class,
            "thePersistInfo.theObjectIdentifier.id");
        ClassAttribute cadNamespaceMasterRefAttr = new ClassAttribute(EPMCADNamespace.class,
            "masterReference.key.id");

        // Joins each master to its EPMCADNamespace record through that record's master reference.
        qs.appendWhere(new SearchCondition(masterIdAttr, "=", cadNamespaceMasterRefAttr),
            epmMasterClassIdx, cadNamespaceClassIdx);
        qs.appendAnd();

        ClassAttribute cadNamespaceProjRefAttr = new ClassAttribute(EPMCADNamespace.class,
            "contextReference.key.id");
        long projRefId = 0L;

        // A null project, the group of targets that are not projects, becomes id 0, which the
        // null-handling criteria turn into a match on a null context column.
        if (projectRef != null) {
            projRefId = Utilities.getId(projectRef);
        }
        appendIdCriteriaWithNullIdHandling(qs, cadNamespaceProjRefAttr, cadNamespaceClassIdx,
            projRefId);

        QueryResult qr = PersistenceHelper.manager.find(qs);

        if (qr == null) {
            return Collections.EMPTY_LIST;
        }
        ArrayList conflictingObjs = new ArrayList(qr.size());
        while (qr.hasMoreElements()) {
            Object obj = qr.nextElement();
            if ((obj instanceof Object[])) {
                obj = ((Object[]) obj)[0];
            }
            conflictingObjs.add(ObjectReference.newObjectReference((Persistable) obj));
        }
        return conflictingObjs;
    }

    /**
     * Loads each named class and skips, with a debug message, any that cannot be loaded, so the
     * returned list can be shorter than the input.
     */
    private static ArrayList initClassesList(String[] classNames)
        throws WTException {
        ArrayList klasses = new ArrayList();
        for (int i = 0; i < classNames.length; i++) {
            String name = classNames[i];
            try {
                klasses.add(Class.forName(name));
            }
            catch (Throwable e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Exception thrown in CheckinConflictFinder.initClassesList: " + e.toString());
                }
            }
        }

        return klasses;
    }

    /**
     * Copies the list into an array that must be at least as long as the list.
     */
    private static void initClassArray(ArrayList klasses, Class[] array) {
        for (int i = 0; i < klasses.size(); i++) {
            array[i] = ((Class) klasses.get(i));
        }
    }


    /**
     * Returns one master id per iteration reference, in iteration order. The references must
     * already be inflated, because getObject is called on each.
     */
    private static long[] getMasterIdsFromIterRefColl(Collection iterRefColl) {
        long[] ids = new long[iterRefColl.size()];
        int i = 0;
        for (Iterator iter = iterRefColl.iterator(); iter.hasNext(); i++) {
            WTReference tmpObjRef = (WTReference) iter.next();
            Iterated iteration = (Iterated) tmpObjRef.getObject();
            ids[i] = Utilities.getId(iteration.getMasterReference());
        }

        return ids;
    }

    /**
     * Inflates the iteration references first and then their master references, so later code can
     * read both without extra loading.
     */
    private static void inflateRefsAndMasterRefs(Collection iterRefColl)
        throws WTException {
        Utilities.inflateOrRefreshRefColl(iterRefColl, false, false);
        Utilities.inflateMasterRefs(iterRefColl);
    }

    /**
     * Supplies the grouping key for classifyCollection; a null result is kept as its own group.
     */
    private interface CollectionClassifier {
        Object getClassification(Object Obj)
            throws WTException;
    }

    /**
     * Adds an in-list condition on a string attribute of the class at clsIdx, with the values
     * copied into a String array.
     */
    private static void appendStringAttrInListCriteria(QuerySpec qs, Class cls, int clsIdx,
        String attrName, Collection objs)
        throws WTException {
        String[] objsArray = (String[]) objs.toArray(new String[objs.size()]);
        SearchCondition inListCondition = new SearchCondition(cls, attrName,
            objsArray, false);

        qs.appendWhere(inListCondition, new int[] { clsIdx });
    }

    /**
     * Adds an equality test on the organization id of the class at clsIdx; a null organization
     * becomes id 0 and is handled as a null column.
     */
    private static void appendOrgIdCriteria(QuerySpec qs, Class persistableClass,
        int clsIdx, WTPrincipalReference orgRef)
        throws WTException {
        ClassAttribute orgIdAttr = new ClassAttribute(persistableClass, "organizationReference.key.id");

        long orgRefId = 0L;

        if (orgRef != null) {
            orgRefId = Utilities.getId(orgRef);
        }

        appendIdCriteriaWithNullIdHandling(qs, orgIdAttr, clsIdx, orgRefId);
    }

    /**
     * With a non-zero id the column is compared to the id directly. With id 0 the column is
     * wrapped in NULL_VALUE with the same 0 constant, so a null column is treated as 0 and
     * matches.
     */
    private static void appendIdCriteriaWithNullIdHandling(QuerySpec qs, ClassAttribute idAttr,
        int clsIndex, long id)
        throws WTException {
        ConstantExpression idConstantExpression = new ConstantExpression(Long.valueOf(id));

        RelationalExpression fixedIdAttr;

        if (id != 0L) {
            fixedIdAttr = idAttr;
        } else {
            fixedIdAttr = SQLFunction.newSQLFunction("NULL_VALUE", idAttr, idConstantExpression);
        }

        SearchCondition idCritera = new SearchCondition(fixedIdAttr, "=",
            idConstantExpression);

        qs.appendWhere(idCritera, new int[] { clsIndex });
    }

    /**
     * The master id is taken from UniquelyIdentified and the key's reference from SemanticKey,
     * bound to the master and key positions given by the two indexes.
     */
    private static void appendMasterKeyJoinCriteria(QuerySpec qs, int masterClassIdx, int keyClassIdx)
        throws WTException {
        ClassAttribute masterIdAttr = new ClassAttribute(UniquelyIdentified.class,
            "thePersistInfo.theObjectIdentifier.id");
        ClassAttribute keyMasterRefAttr = new ClassAttribute(SemanticKey.class,
            "theUniquelyIdentifiedReference.key.id");

        qs.appendWhere(new SearchCondition(masterIdAttr, "=", keyMasterRefAttr), new int[] {
            masterClassIdx, keyClassIdx });
    }

    /**
     * Compares the key's namespace reference id to the namespace's id, or to 0 when the namespace
     * is null.
     */
    private static void appendKeyNamespaceCriteria(QuerySpec qs, int keyClassIndex, WTContainerRef namespaceRef)
        throws WTException {
        long refId = 0L;

        if (namespaceRef != null) {
            refId = Utilities.getId(namespaceRef);
        }
        ClassAttribute namespaceIdAttr = new ClassAttribute(WTContainerNamespace.class,
            "namespaceReference.key.id");
        ConstantExpression refIdExpression = new ConstantExpression(Long.valueOf(refId));

        qs.appendWhere(new SearchCondition(namespaceIdAttr, "=", refIdExpression),
            new int[] { keyClassIndex });
    }

    /**
     * Reads a property reflectively through the object's class info and property descriptor. Any
     * failure, including an unknown property name, returns null instead of throwing.
     */
    private static Object getBeanProp(NetFactor netFactor, String propName) {
        try {
            return netFactor.getClassInfo().getPropertyDescriptor(propName).getReadMethod().invoke(netFactor, (Object[]) null);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Adds an id list condition on the class at clsIdx: IN when refExists is true, NOT IN
     * otherwise. Both callers pass false.
     */
    private static void appendObjIdListCriteria(QuerySpec qs, int clsIdx, long[] ids, boolean refExists)
    		throws WTException {    	    	
    	ClassAttribute objIdAttr = new ClassAttribute(Persistable.class, "thePersistInfo.theObjectIdentifier.id");
    	ArrayExpression idList = new ArrayExpression(ids);
    	String operator = refExists ? "IN" : "NOT IN";
    	SearchCondition sc = new SearchCondition(objIdAttr, operator, idList);
    	qs.appendWhere(sc, new int[] {clsIdx});
    }
}
