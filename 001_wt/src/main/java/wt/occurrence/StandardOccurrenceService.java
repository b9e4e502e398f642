/*
 * Stores, copies, queries and deletes uses occurrences, path occurrences, combined path
 * occurrences and their data, and enforces rules on them through persistence and version-control
 * event listeners registered at startup. Saves of uses occurrences go through
 * saveUsesOccurrenceAndData, which assigns identifiers from two shared sequence pools, resolves
 * contexts and writes occurrences and data in one transaction via simpleSaveUsesOccurrenceAndData.
 * The PRE_STORE, PRE_MODIFY and PRE_DELETE handlers validate through delegates and refuse direct
 * changes unless the method context holds SAVE_OCCURRENCE_KEY or MODIFY_OCCURRENCE_DATA_KEY, which
 * the save and delete paths put in place and remove in finally blocks. Deleting a link, occurrence
 * or context cascades to the occurrences and data that depend on it. Copying a link or iterating a
 * context carries occurrences or data onto the new object.
 */
package wt.occurrence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.conflict.ConflictResolution;
import wt.enterprise.Master;
import wt.events.KeyedEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectToObjectLink;
import wt.fc.ObjectVector;
import wt.fc.ObjectVectorIfc;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.SequencePool;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.iba.value.IBAHolder;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.part.PartUsesOccurrence;
import wt.part.PartUsesOccurrenceIBAInitializerDelegate;
import wt.pds.PersistenceCloner;
import wt.pds.StatementSpec;
import wt.pom.PersistenceException;
import wt.pom.Transaction;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.ClassViewExpression;
import wt.query.KeywordExpression;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.services.ManagerException;
import wt.services.ManagerService;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.services.ac.DefaultServices;
import wt.ufid.FederatableServerHelper;
import wt.ufid.UfidException;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionControlConflictType;
import wt.vc.VersionControlHelper;
import wt.vc.VersionControlResolutionType;
import wt.vc.VersionControlServerHelper;
import wt.vc.VersionControlServiceEvent;
import wt.vc.struct.IteratedUsageLink;

/** 
 *  A service that handles <code>Occurrence</code>-related
 *  operations such as copying, validating, querying, and modifying
 *  <code>Occurrence</code> and <code>OccurrenceData</code> objects.
 *  It is the standard implementation of
 *  <code>OccurrenceService</code>.
 *
 *  @see Occurrence
 *  @see OccurrenceData
 *  @see UsesOccurrence
 *  @see PathOccurrence
 *  @see CombinedPathOccurrence
 *  @see UsesOccurrenceData
 *  @see PathOccurrenceData
 *  @see CombinedPathOccurrenceData
 *  @see OccurrenceHelper
 *  @see OccurrenceEvent
 */

public class StandardOccurrenceService extends StandardManager
    implements OccurrenceService, Serializable {

    //===============================================================
    //- Static Constants          
    //---------------------------------------------------------------

    /**
     *  properties file key for this service
     */
    private static final String RESOURCE = "wt.occurrence.occurrenceResource";

    /**
     *  properties file classname key
     */
    private static final String CLASSNAME =
	StandardOccurrenceService.class.getName();

    /**
     *  MethodContext key indicating that saving is in progress

     */
    private static final String SAVE_OCCURRENCE_KEY = "SaveOccurrenceKey";

    /**
     *  Occurrence Modification Context Key

     */
    public static final String MODIFY_OCCURRENCE_DATA_KEY = "ModifyOccurrenceDataKey";

    /**
     *  Skip Occurrence Validation Context Key

     */
    public static final String SKIP_OCCURRENCE_VALIDATION_KEY = "SkipOccurrenceValidationKey";

    /**
     *  cache used by the <code>StandardOccurrenceService</code>

     */
    private static final String OCCURRENCE_CACHE = "wt.occurrence.OccurrenceCache";

    /**
     * Set once in the static block from the local property wt.occurrence.verbose, false when
     * absent; when true, several methods print trace lines to standard output in addition to the
     * log4j logger.
     */
    private static final boolean VERBOSE;

    /**
     * Method-context key under which a caller may place a Map; processNewIterationEvent then
     * records into it each pair from its path data new-iteration map, key object to value object.
     */
    public static final String COPY_METHOD_CONTEXT_KEY = "StandardOccurrenceService.COPY_METHOD_CONTEXT_KEY";

    //===============================================================
    //- Class Constants    
    //---------------------------------------------------------------

    private static SequencePool occurrenceDataIdentifierSequencePool = null;
    /**
     * Both pools are created once in the static block and shared by every instance; the data pool
     * feeds usesOccurrenceDataIdentifier values and this one usesOccurrenceIdentifier values,
     * singly through getNextSequence or in batches through the getNext*IdSequence(int) methods.
     */
    private static SequencePool occurrenceIdentifierSequencePool = null;

    /**
     * Transaction global-map key holding a Boolean; when TRUE, a new uses occurrence that already
     * carries a non-zero identifier keeps it and its global id is not recomputed. Any other value,
     * or no entry, means fresh identifiers are drawn.
     */
    public static final String SOS_USE_PRE_ASSIGNED_OCCURRENCE_ID = 
       "StandardOccurrenceService.SOS_USE_PRE_ASSIGNED_OCCURRENCE_ID ";

    /**
     * Transaction global-map key holding a Boolean; when TRUE,
     * saveUsesOccurrenceAndData(WTKeyedMap, WTKeyedMap) keeps a context already set on an
     * occurrence of an iterated usage link instead of deriving it from the link's role A.
     */
    public static final String SOS_USE_PRE_ASSIGNED_OCCURRENCE_CONTEXT =
       "StandardOccurrenceService.SOS_USE_PRE_ASSIGNED_OCCURRENCE_CONTEXT ";
    
    /**
     * Transaction global-map key whose presence with any non-null value makes processCopyLinkEvent
     * give the copied uses occurrences fresh identifiers in one batch and copy their IBAs
     * afterwards.
     */
    public static final String SOS_SAVEAS_OCCURRENCE_IDS_AND_IBAS = 
       "StandardOccurrenceService.SOS_SAVEAS_OCCURRENCE_IDS_AND_IBAS";
    
    /**
     *  Delegate that initializes the IBAs of part uses occurrences
     */
    private final static PartUsesOccurrenceIBAInitializerDelegate 
                    PART_USES_OCCURRENCE_IBA_INITIALIZER_DELEGATE;

    /**
     * Identity-only key: propagateDeleteToUsesOccurrences(WTCollection) stores under it, on the
     * transaction global map, the list of references to the links being deleted, and removes it
     * when that method ends.
     */
    public static final Object DELETED_LINKS_REFERENCES_KEY = new Object();

    /**
     *  The registered IBA initializer of part uses occurrences, or null when none is registered.
     */
    private static PartUsesOccurrenceIBAInitializerDelegate findIBAInitializerDelegate() {
        // Looks up the delegate through DefaultServices for PartUsesOccurrence; an absent service
        // yields null, which makes the POST_STORE listener skip IBA initialization. Other
        // exceptions reach the static block.
        try {
            return (PartUsesOccurrenceIBAInitializerDelegate)DefaultServices.getService(PartUsesOccurrence.class, PartUsesOccurrenceIBAInitializerDelegate.class, null);
        } catch (wt.services.applicationcontext.ServiceNotFoundException e) {
            return null;
        }
    }

    static {
	// Any failure here, whether reading the property, creating a pool or finding the delegate, is
	// printed and rethrown as ExceptionInInitializerError, so the class cannot be loaded and the
	// service cannot start.
	try {
		
	    VERBOSE = WTProperties.getLocalProperties().getProperty("wt.occurrence.verbose", false);

            occurrenceDataIdentifierSequencePool =
                new SequencePool(OccurrenceDataIdentifierSeq.class);

            occurrenceIdentifierSequencePool =
                new SequencePool(OccurrenceIdentifierSeq.class);

            // Resolved once at class load and held in a final field, so a delegate registered
            // later is not picked up.
            PART_USES_OCCURRENCE_IBA_INITIALIZER_DELEGATE = findIBAInitializerDelegate();

	} catch (Throwable t) {
	    t.printStackTrace(System.err);
	    throw new ExceptionInInitializerError(t);
	}
    }

    /**
     * Logger named after this class; info and debug output in the event handlers is guarded by
     * level checks so the message strings are built only when that level is enabled.
     */
    private static final Logger log = LogR.getLogger(CLASSNAME);

    //===============================================================
    //- Constructors
    //---------------------------------------------------------------

    /**
     *  Public noargs Constructor. Use
     *  <code>newStandardOccurrenceService()</code> to obtain an
     *  initialized instance.
     *
     *  @see #newStandardOccurrenceService
     */
    public StandardOccurrenceService() {}

    //===============================================================
    //- JavaNaming Method          
    //---------------------------------------------------------------

    /**
     *  Get the conceptual classname of this
     *  <code>StandardOccurrenceService</code>.
     *
     *  @return the conceptual classname.
     */
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    //===============================================================
    //- Private Methods            
    //---------------------------------------------------------------

    /**
     *  Deletes the <code>UsesOccurrenceData</code> of a
     *  <code>UsesOccurrence</code> when no other
     *  <code>UsesOccurrence</code> shares that data.
     */
    protected void deleteOrphanedOccurrenceData(UsesOccurrence occurrence)
	throws WTException {
	// Shared data must survive, so the data is deleted only when isDataUnique finds this
	// occurrence alone holds its data identifier; a non-persisted occurrence counts as unique.
	if (isDataUnique(occurrence)) {
            QueryResult usesOccurrenceData = getUsesOccurrenceData(occurrence);
	    try {
		// The key lets the nested delete pass validateOccurrenceDataModifiability, which refuses
		// UsesOccurrenceData changes outside such a scope; the finally block removes it even when
		// the delete fails, so later work in the same method context is checked again.
		MethodContext.getContext()
		    .put(MODIFY_OCCURRENCE_DATA_KEY,
			 MODIFY_OCCURRENCE_DATA_KEY);
                WTSet occurrenceDataSet = 
                    new WTHashSet(usesOccurrenceData.size());
                occurrenceDataSet.addAll(usesOccurrenceData);
                PersistenceHelper.manager.delete(occurrenceDataSet);
	    } finally {
		MethodContext.getContext()
		    .remove(MODIFY_OCCURRENCE_DATA_KEY);
	    }
	}
    }

    //===============================================================
    //- Event registration and processing methods                     
    //---------------------------------------------------------------

    /**
     * This method registers an OccurrenceEvent with the 
     * StandardOccurrenceService.
     */
    public void registerEvents(ManagerService service) {
        // Declares the COPY_USES_OCCURRENCE branch so that processCopyLinkEvent and
        // copyUsesOccurrences can dispatch OccurrenceEvents of that type through this manager
        // service.
        service.addEventBranch(OccurrenceEvent.generateEventKey(OccurrenceEvent.class,
                   "COPY_USES_OCCURRENCE"), OccurrenceEvent.class.getName(),
                   "COPY_USES_OCCURRENCE");
    }


	/**
	 * The autostart process, called when the service starts
	 */
	protected synchronized void performStartupProcess() throws ManagerException
	{
		// The superclass startup runs first; the listeners below are then added as vetoable
		// multi-object listeners, so an exception thrown by a handler propagates to the operation
		// that raised the event.
		super.performStartupProcess();

		// Copy
   		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()){
   			public void notifyVetoableMultiObjectEvent(Object event) throws WTException
   			{
   				// The COPY_LINK target is a valued map from each original object to its copy.
   				processCopyLinkEvent((KeyedEvent)event);
   			}
   		}, PersistenceManagerEvent.generateEventKey("COPY_LINK"));

   		// Cleanup
   		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()){
   			public void notifyVetoableMultiObjectEvent(Object event) throws WTException
   			{
   				// The CLEANUP_LINK target is a keyed map whose values are collections of the
   				// objects being cleaned up.
   				processCleanupLinkEvent((KeyedEvent)event);
   			}
   		}, PersistenceManagerEvent.generateEventKey("CLEANUP_LINK"));
    
		// Create
   		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()){
   			public void notifyVetoableMultiObjectEvent(Object event) throws WTException
   			{
   				// PRE_STORE, PRE_MODIFY and PRE_DELETE targets are collections of the objects
   				// about to be written or deleted, and each handler narrows them to the occurrence
   				// types it cares about.
   				processPreStoreEvent((KeyedEvent)event);
   			}
   		}, PersistenceManagerEvent.generateEventKey("PRE_STORE"));
   		
   		// Modify
   		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()){
   			public void notifyVetoableMultiObjectEvent(Object event) throws WTException
   			{
   				processPreModifyEvent((KeyedEvent)event);
   			}
   		}, PersistenceManagerEvent.generateEventKey("PRE_MODIFY"));

   		// Delete
   		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()){
   			public void notifyVetoableMultiObjectEvent(Object event) throws WTException
   			{
   				processPreDeleteEvent((KeyedEvent)event);
   			}
   		}, PersistenceManagerEvent.generateEventKey("PRE_DELETE"));

   		// New iteration of context
   		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()){
   			public void notifyVetoableMultiObjectEvent(Object event) throws WTException
   			{
   				// NEW_ITERATION comes from version control; the handler carries path and combined
   				// path data forward to the new context iterations.
   				processNewIterationEvent((KeyedEvent)event);
   			}
   		}, VersionControlServiceEvent.generateEventKey("NEW_ITERATION"));

		// Remove
   		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()){
   			public void notifyVetoableMultiObjectEvent(Object event) throws WTException
   			{
   			    // Removal, unlike deletion, only cascades to the uses occurrences of removed
   			    // links; no validation runs on this path.
   			    WTCollection linkCollection = ((WTCollection)((PersistenceManagerEvent)event).getEventTarget()).subCollection(OccurrenceableLink.class);
   			    if(linkCollection.size() > 0) {
   			    	propagateDeleteToUsesOccurrences(linkCollection);
   			    }
   			}
   		}, PersistenceManagerEvent.generateEventKey("PRE_REMOVE"));
		
		// initialize IBAs on Part Uses Occurrence 
		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()){
   			public void notifyVetoableMultiObjectEvent(Object event) throws WTException, WTPropertyVetoException
   			{
   				// Skipped when no delegate is registered, while the transaction is flagged as a
   				// part import, or when the event target is not a collection.
   				if (PART_USES_OCCURRENCE_IBA_INITIALIZER_DELEGATE != null && !isPartImportOperation() && ((PersistenceManagerEvent)event).getEventTarget() instanceof WTCollection) {
   					WTCollection uses = ((WTCollection)((PersistenceManagerEvent)event).getEventTarget()).subCollection(PartUsesOccurrence.class);	
   					if (uses.size()>0) {
   			            // Runs on POST_STORE, so the delegate receives part uses occurrences that
   			            // have just been stored.
   			            PART_USES_OCCURRENCE_IBA_INITIALIZER_DELEGATE.initializeUsesOccurrenceIBAs(uses);
   					}
   				}
   			}
		}, PersistenceManagerEvent.generateEventKey("POST_STORE"));

	}

    private static boolean isPartImportOperation() throws WTException {
    	// The key must match exactly, trailing space included, the key under which the flag is
    	// written into the transaction global map.
    	final String PART_IXB_KEY = "StandardWTPartBuildService.PART_IXB_KEY ";

    	Boolean importOperation = (Boolean) Transaction.getGlobalMap().get(PART_IXB_KEY);
    	// A missing entry counts as not importing; the null check guards the unboxing.
    	return importOperation != null && importOperation;
    }
    
	/**
	 * Sanity check to ensure that the parent and child of a
	 * CombinedPathOccurrence have different contexts.
	 */
    protected void validateCombinedPathOccurrenceCreation(CombinedPathOccurrence occurrence)
    throws WTException, OccurrenceException {
    	// Contexts are compared with equals; equal contexts on parent and child raise an unchecked
    	// WTRuntimeException.
    	PathOccurrence parent = occurrence.getParent();
    	PathParentableOccurrence child = occurrence.getChild();
    	
    	if(parent.getContext().equals(child.getContext())) {
    		throw new WTRuntimeException("The parent and child of a CombinedPathOccurrence cannot have the same context");
    	}
    }
    
	/**
	 * Ensure that a given collection of <code>OccurrenceableLink</code>
	 * objects can be modified.
	 *
	 * @param collection the collection of <code>OccurrenceableLink</code>
	 * objects to validate.
	 */
    protected void validateOccurrenceableLinkModify(WTCollection collection)
	throws WTException {
	// One factory serves all links; the modification delegate is chosen per link from the edited
	// in-memory object.
	OccurrenceDelegateFactory odf = new OccurrenceDelegateFactory();
	WTKeyedHashMap keyedLinks = new WTKeyedHashMap(collection.size());
	for(Iterator iter = collection.persistableIterator(); iter.hasNext(); ) {
	    Persistable link = (Persistable)iter.next();
	    keyedLinks.put(link, link);
	}
	// A forced refresh loads the stored state of each link into the key while the value keeps the
	// edited object. The delegate then compares the before and after state.
	RefreshSpec rs = new RefreshSpec();
	try {
	    rs.setForceRefresh(true);
	} catch(WTPropertyVetoException wtpve) {
	    throw new WTException(wtpve);
	}
	CollectionsHelper.manager.refresh(keyedLinks, rs);
	Iterator iter = keyedLinks.wtKeySet().persistableIterator();
	while(iter.hasNext()) {
	    // The key is the refreshed database copy and the value is the in-memory object being
	    // saved. The delegate receives them as before and after in that order.
	    OccurrenceableLink before = (OccurrenceableLink)iter.next();
	    OccurrenceableLink after = (OccurrenceableLink)
		    keyedLinks.get(before);
	    // The delegate is looked up from the after object, so the edited link's runtime type
	    // selects the rules applied to the pair.
	    odf.getOccurrenceableLinkModificationDelegate(after).
		    approveModification(before, after);
	}
    }

	/**
	 * Ensures that OccurrenceData objects can be modified.
	 *
	 * @param collection a collection of OccurrenceData objects
	 * being modified.
	 */
    private void validateOccurrenceDataModifiability(WTCollection collection,
	    int modification) throws WTException {
	// Callers pass sub-collections that are often empty; an empty one skips every check, including
	// the access check.
	if (collection.isEmpty()) {
	    return;
	}
	
	// Uses occurrence data may only change inside a scope holding MODIFY_OCCURRENCE_DATA_KEY,
	// which saveUsesOccurrenceAndData, saveIteratedOccurrenceData, deleteOrphanedOccurrenceData
	// and copyUsesOccurrenceIBAs put in place.
	if(collection.containsInstance(UsesOccurrenceData.class)) {
	    if(!MethodContext.getContext().containsKey(MODIFY_OCCURRENCE_DATA_KEY)) {
	    	throw new WTRuntimeException("Cannot modify a uses occurrence data object outside of one of the calls to OccurrenceHelper.service.saveUsesOccurrenceAndData");
	    }
	}

	// Path and combined path data are guarded by MODIFY permission on their contexts; the context
	// references are gathered into one set so access is checked in a single call.
	WTCollection pathContexts = new WTHashSet();
	for(PathOccurrenceData pathData : (Collection<PathOccurrenceData>)(Collection)collection.subCollection(PathOccurrenceData.class).persistableCollection()){
		pathContexts.add(pathData.getContextReference());
	}
	for(CombinedPathOccurrenceData pathData : (Collection<CombinedPathOccurrenceData>)(Collection)collection.subCollection(CombinedPathOccurrenceData.class).persistableCollection()){
		pathContexts.add(pathData.getContextReference());
	}

	if (!pathContexts.isEmpty()) {
	    try {
			AccessControlHelper.manager.checkAccess(pathContexts,
				AccessPermission.MODIFY);
	    }catch(NotAuthorizedException nae) {
		   	// A denial is rewrapped as OccurrenceException so callers receive an occurrence error
		   	// type.
		   	throw new OccurrenceException(nae);
	    }
	}
	// Every concrete class in the collection must belong to one of the three data families; any
	// other OccurrenceData subtype is rejected as unknown with an unchecked exception.
	for(Iterator iter = collection.classIterator(); iter.hasNext(); ) {
	    Class dataClass = (Class)iter.next();
	    if(!UsesOccurrenceData.class.isAssignableFrom(dataClass) &&
	    		!PathOccurrenceData.class.isAssignableFrom(dataClass) &&
				!CombinedPathOccurrenceData.class.isAssignableFrom(dataClass)) {
	    	throw new WTRuntimeException("StandardOccurrenceService." +
	    			"validateOccurrenceDataModifiability found unknown type " +
	    			"of OccurrenceData:" + dataClass);
	    }
	}
    }

    /**
     * Verify that a given set of Occurrences can be modified.
     *
     * @param occurrences a collection of Occurrences to validate
     *
     * @param modification the type of modification to validate
     * (1 = create, 2 = modify, 3 = delete).
     */
    private void validateOccurrenceModifiability(WTCollection occurrences,
	    int modification) throws WTException {
	// Obtain a factory to get delegates
	OccurrenceDelegateFactory factory =
	    new OccurrenceDelegateFactory();
	// iterate over all classes of occurrences to get delegates
	for(Iterator iter = occurrences.classIterator(); iter.hasNext(); ) {
	    // Occurrences are grouped by exact class; the first member of each group selects the
	    // delegate that approves the whole group, so all members of one class are judged by the
	    // same delegate.
	    Class occurrenceClass = (Class)iter.next();
	    WTCollection currentOccurrences =
		occurrences.subCollection(occurrenceClass, false); 
	    Occurrence currentOccurrence = (Occurrence)currentOccurrences.
		    persistableIterator().next();
	    // get correct Occurrence modification delegate
	    factory.getOccurrenceModificationDelegate(currentOccurrence).
		    approveModification(currentOccurrences, modification);
	    // names are not validated on delete
	    if((modification != 3 &&
	    	!CombinedPathOccurrence.class.isAssignableFrom(occurrenceClass))) {
		// Combined path occurrences are also exempt from name validation, on create and modify as
		// well as delete.
		factory.getOccurrenceNameValidationDelegate(currentOccurrence).
			validateName(currentOccurrences);
	    }
	}
    }

	/**
	 * Validates PathOccurrence creation (including naming restrictions).
	 */
    private void validatePathOccurrenceCreation(WTCollection pathOccurrences)
	    throws WTException {
	// Creating path occurrences only checks names here, grouped by exact class with the first
	// member choosing the delegate; the approval delegates ran earlier in
	// validateOccurrenceModifiability from processPreStoreEvent.
	OccurrenceDelegateFactory factory =
	    new OccurrenceDelegateFactory();
	// iterate over all classes of PathOccurrences to get delegates
	for(Iterator iter = pathOccurrences.classIterator(); iter.hasNext(); ) {
	    Class occurrenceClass = (Class)iter.next();
	    WTCollection currentOccurrences =
		pathOccurrences.subCollection(occurrenceClass, false); 
	    Occurrence pathOccurrence = (Occurrence)currentOccurrences.
		    persistableIterator().next();
	    factory.getOccurrenceNameValidationDelegate(pathOccurrence).
		    validateName(currentOccurrences);
	}
    }

	/**
	 * Validates UsesOccurrence creation (including naming restrictions and
	 * Part uses data consistency).
	 */
    private void validateUsesOccurrenceCreation(WTCollection usesOccurrences)
	throws WTException {
	OccurrenceDelegateFactory factory =
	    new OccurrenceDelegateFactory();
	// Link references are gathered and inflated in one batch so the approval delegates receive
	// link objects grouped by link class rather than one fetch per occurrence.
	WTCollection links = new WTArrayList();
	for(UsesOccurrence usesOccurrence : (Collection<UsesOccurrence>)(Collection)usesOccurrences.persistableCollection()){
		links.add(usesOccurrence.getLinkReference());
	}
	links.inflate();
	for(Iterator iter = links.classIterator(); iter.hasNext(); ) {
	    Class linkClass = (Class)iter.next();
	    WTCollection currentLinks = links.subCollection(linkClass, false);
	    OccurrenceableLink link = (OccurrenceableLink)
		    currentLinks.persistableIterator().next();
	    // The first link of each class picks the creation approval delegate, which approves every
	    // link of that class together.
	    factory.getUsesOccurrenceCreationApprovalDelegate(link).
		    approveCreation(currentLinks);
	}
	// This loop walks the classes of the uses occurrences themselves and validates their names per
	// class, the same way as the other create paths.
	for(Iterator iter = usesOccurrences.classIterator(); iter.hasNext(); ) {
	    Class linkClass = (Class)iter.next();
	    WTCollection currentLinks = usesOccurrences.
		    subCollection(linkClass, false);
	    UsesOccurrence usesOccurrence = (UsesOccurrence)
		    currentLinks.persistableIterator().next();
	    factory.getOccurrenceNameValidationDelegate(usesOccurrence).
		    validateName(currentLinks);
	}
    }

    /**
     * Copy the UsesOccurrences to the new OccurrenceableLink
     */
    protected void processCopyLinkEvent(KeyedEvent ke) throws WTException {
        // The event target maps each original object to its copy; only OccurrenceableLink keys are
        // handled, and a copy map without any returns before querying.
        WTValuedMap linkCopyMap = (WTValuedMap)ke.getEventTarget();
        WTValuedMap usesOccurrenceCopyMap = new WTValuedHashMap();
        WTCollection links = linkCopyMap.wtKeySet().
            subCollection(OccurrenceableLink.class);
        if(links == null || links.size() < 1) {
            // nothing to do
            return;
        }
        // One query fetches the uses occurrences of every original link, keyed by link; links
        // without any are absent from the map and produce no copies.
        WTKeyedMap allUsesOccurrenceVectors = getUsesOccurrences(links);
        Iterator copyLinksIterator = allUsesOccurrenceVectors.wtKeySet()
            .persistableIterator();

		// Read once so every copy made for this event follows the same mode.
		boolean saveAs = Transaction.getGlobalMap().get(SOS_SAVEAS_OCCURRENCE_IDS_AND_IBAS) != null;
		if (VERBOSE) {
		    // report the copied links
			if (copyLinksIterator.hasNext()) {
		     System.out.println("StandardOccurrenceService.processCopyLinkEvent triggered:\n   " + links); 
			}
		}

        try {
		int idIndex = 0;
		int dataIdIndex = 0;
		long[] idSequence = null;
		long[] dataIdSequence = null;

		// In save-as mode identifiers are reserved in one batch sized by the total copy count;
		// links with 3 and 2 uses occurrences reserve 5 occurrence and 5 data identifiers,
		// consumed in iteration order through idIndex and dataIdIndex.
		if (saveAs && allUsesOccurrenceVectors.size()>0) {
			// Count how many new UsesOccurrences are to be copied. 
			int newUsesToCopy = countNewOccurrences(allUsesOccurrenceVectors);
			if (newUsesToCopy > 0) {
				idSequence = getNextIdSequence(newUsesToCopy);
				dataIdSequence = getNextDataIdSequence(newUsesToCopy);
			}
		} 

            while(copyLinksIterator.hasNext()) {
                OccurrenceableLink originalLink =
                    (OccurrenceableLink)copyLinksIterator.next();
                OccurrenceableLink copyLink =
                    (OccurrenceableLink)linkCopyMap.getPersistable(originalLink);
                WTCollection usesOccurrences =
                     (WTCollection)allUsesOccurrenceVectors.get(originalLink);
                Iterator usesIterator = usesOccurrences.persistableIterator();
                while(usesIterator.hasNext()) {
                    UsesOccurrence usesOccurrence =
                        (UsesOccurrence)usesIterator.next();						
                    // duplicate makes a serialization copy and marks it non-persistent, so
                    // inserting it creates a new row; outside save-as mode the copy keeps the
                    // original's identifiers.
                    UsesOccurrence copiedUsesOccurrence = duplicate(usesOccurrence);
                    // keep the non-copied usesOccurrence on the original link
                    usesOccurrence.setLink(originalLink);
                    copiedUsesOccurrence.setLink(copyLink);

					if (saveAs) {
						copiedUsesOccurrence.setUsesOccurrenceDataIdentifier(dataIdSequence[dataIdIndex++]);
						copiedUsesOccurrence.setUsesOccurrenceIdentifier(idSequence[idIndex++]);
					} 
					// The global id is rebuilt from the copy's identifier: the fresh identifier in
					// save-as mode, otherwise the same value as the original's.
					computeAndSetGlobalOccurrenceId(copiedUsesOccurrence);
                    // The copy's context follows the copy link: for an iterated usage link the
                    // using iteration when it is a UsesOccurrenceContext, otherwise left as
                    // duplicated; for any other link the copy link's role A reference.
                    if(copyLink instanceof IteratedUsageLink) {
                        Iterated me = ((IteratedUsageLink)copyLink).getUsedBy();
                        if(me instanceof UsesOccurrenceContext) {
                            copiedUsesOccurrence.setContext(
                                (UsesOccurrenceContext)me);
                        }
                    } else {
                        copiedUsesOccurrence.setContextReference(
                            (ObjectReference)copyLink.getRoleAObjectRef());
                    }
                    // Map direction is copy to original; copyUsesOccurrenceIBAs and the
                    // COPY_USES_OCCURRENCE event both read it that way.
                    usesOccurrenceCopyMap.put(copiedUsesOccurrence,
                        usesOccurrence);
                }
            }
        } catch(WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
        }
        // All copies are written in one server-side insert after the loop, so a failure inside the
        // loop writes none of them.
        PersistenceServerHelper.manager.insert(usesOccurrenceCopyMap.wtKeySet());
	// IBA copying must follow the insert because copyUsesOccurrenceIBAs force-refreshes the copies
	// from the database.
	if (saveAs) {
		// Copy the relevant IBAs.
		copyUsesOccurrenceIBAs(usesOccurrenceCopyMap);
    }
        // Listeners receive the same copy-to-original map and can stop the copy by throwing.
        OccurrenceEvent oe = new OccurrenceEvent("COPY_USES_OCCURRENCE",
                usesOccurrenceCopyMap);
        getManagerService().
                dispatchVetoableMultiObjectEvent(oe, oe.getEventKey());
    }

	private int countNewOccurrences(WTKeyedMap allUsesOccurrenceVectors) throws WTException {
		// Sums the sizes of the per-link collections, skipping null values; the total sizes both
		// batched identifier reservations.
		int count = 0;
		// iterate all vectors and count the new UsesOccurrences to be copied
		Iterator it = allUsesOccurrenceVectors.wtKeySet().persistableIterator();
		while(it.hasNext()) {
			OccurrenceableLink link = (OccurrenceableLink)it.next();
			WTCollection uses = (WTCollection)allUsesOccurrenceVectors.get(link);
			if (uses != null) {
				count += uses.size();
			}
		}
		return count;
	}

	/**
	 * Removes the UsesOccurrences of the links contained in a cleanup map
	 */
	protected void processCleanupLinkEvent(KeyedEvent ke) throws WTException
	{
	    // Values of the cleanup map are collections; their OccurrenceableLink members from every
	    // group are merged into one set so the cascade runs in a single call.
	    WTKeyedMap cleanupMap = (WTKeyedMap)ke.getEventTarget();

	    WTSet linkSet = new WTHashSet();
	    Iterator keys = ((WTSet)cleanupMap.keySet()).queryKeyIterator();
	    while(keys.hasNext())
	    {
	        Object currentGroup = keys.next();
		    linkSet.addAll(((WTCollection)cleanupMap.get(currentGroup)).
			    subCollection(OccurrenceableLink.class));
	    }

	    // Without links the cascade and its global-map bookkeeping are skipped.
	    if(linkSet.size() > 0)
	    {
			if (VERBOSE) {
				System.out.println("StandardOccurrenceService.processCleanupLinkEvent triggered:\n   " + linkSet);
			}
		    propagateDeleteToUsesOccurrences(linkSet);
	    }
	}

	/**
	 * Creates new iterations of the PathOccurrenceData and
	 * CombinedPathOccurrenceData of the predecessors of new
	 * PathOccurrenceContext iterations.
	 */
	protected void processNewIterationEvent(KeyedEvent ke) throws WTException
	{
		// Only iterated path occurrence contexts matter; the event target is narrowed twice and an
		// empty result returns at once.
		WTCollection objects =
				((VersionControlServiceEvent)ke).getTargetCollection();
		WTCollection pathContextObjects =
				objects.subCollection(PathOccurrenceContext.class);
		WTCollection pathContexts = pathContextObjects.
				subCollection(Iterated.class);
		if(pathContexts == null || pathContexts.isEmpty()) {
			return;
		}
		if(log.isInfoEnabled() && !objects.isEmpty()) {
			log.info("StandardOccurrenceService.processNewIterationEvent" +
					" triggered:\n   " + pathContexts);
		}
		// handle combined path data and path data one at a time
		WTSet changedData = new WTHashSet();

		// the predecessors of the new context iterations
		WTValuedMap possibleNewContexts = VersionControlHelper.
				getPredecessors(pathContexts, true);
		if(possibleNewContexts.isEmpty()) {
				// nothing to do
				return;
		}

		// combined path occurrence data processing

		WTCollection allCombinedData =
				getCombinedPathOccurrenceData(possibleNewContexts.wtKeySet());

		// The data found is the latest iteration whose context is a key of the predecessor map;
		// newIterations returns a map whose value side is the object that gets re-pointed and
		// saved.
		if(!allCombinedData.isEmpty()) {
			// create new combined data iterations, keyed off the old data
			WTValuedMap combinedDataMap = null;
			try {
				combinedDataMap = VersionControlHelper.service.
						newIterations(allCombinedData);
			} catch(WTPropertyVetoException wtpve) {
				throw new WTException(wtpve);
			}

			for(Iterator iDMIter = combinedDataMap.entrySet().iterator();
					iDMIter.hasNext();) {
				WTValuedMap.WTValuedEntry combinedDataEntry =
						(WTValuedMap.WTValuedEntry)iDMIter.next();
				CombinedPathOccurrenceData newData =
						(CombinedPathOccurrenceData)combinedDataEntry.
								getKeyAsPersistable();
				CombinedPathOccurrenceData previousData =
						(CombinedPathOccurrenceData)combinedDataEntry.
								getValueAsPersistable();
				try {
					// move the data iteration to the context iteration
					// mapped from the original data's context
					previousData.setContextReference((ObjectReference)
							possibleNewContexts.get(newData.
							getContextReference()));
				} catch(WTPropertyVetoException wtpve) {
					throw new WTException(wtpve);
				}
				// Only the value side of each entry is gathered for the final save; the key side
				// is used solely to look up the target context.
				changedData.add(previousData);
			}
		}

		// When a caller has placed a Map under COPY_METHOD_CONTEXT_KEY, path data pairs are
		// reported into it; combined path data pairs are not.
		Map copiedObjects = null;
		if(MethodContext.getContext().
				containsKey(COPY_METHOD_CONTEXT_KEY)) {
			copiedObjects = (Map)MethodContext.getContext().
					get(COPY_METHOD_CONTEXT_KEY);
		}

		// path occurrence data processing

		WTCollection allPathData =
				getPathOccurrenceData(possibleNewContexts.wtKeySet());
		Iterator iterator;
		if(!allPathData.isEmpty()) {
			// create new path data iterations keyed off the old data
			WTValuedMap pathDataMap = null;
			try {
				pathDataMap = VersionControlHelper.service.
						newIterations(allPathData);
			} catch(WTPropertyVetoException wtpve) {
				throw new WTException(wtpve);
			}
			for(iterator = pathDataMap.entrySet().iterator();
					iterator.hasNext();) {
				WTValuedMap.WTValuedEntry pathDataEntry =
						(WTValuedMap.WTValuedEntry)iterator.next();
				PathOccurrenceData newData =
						(PathOccurrenceData)pathDataEntry.
								getKeyAsPersistable();
				PathOccurrenceData previousData =
						(PathOccurrenceData)pathDataEntry.
								getValueAsPersistable();
				try {
					previousData.setContextReference((ObjectReference)
							possibleNewContexts.
							get(newData.getContextReference()));
				} catch(WTPropertyVetoException wtpve) {
					throw new WTException(wtpve);
				}
				changedData.add(previousData);
				// Pairs go in key object to value object, the same orientation as the
				// newIterations map.
				if(copiedObjects != null) {
					copiedObjects.put(newData, previousData);
				}
			}
		}

		// One save call writes the re-pointed combined path and path data together, after both
		// maps are processed.
		PersistenceHelper.manager.save(changedData);
	}

	/**
	 * Validates the deletion of OccurrenceableLink, Occurrence and
	 * OccurrenceData objects and propagates it to their child objects.
	 */
	protected void processPreDeleteEvent(KeyedEvent ke) throws WTException
	{
		// Checks run before cascades: occurrences are validated for delete, orphaned uses data is
		// removed, data is validated, and then links, uses occurrences, path occurrences, combined
		// path occurrences and contexts each propagate their deletion.
		WTCollection objectsToDelete = (WTCollection)ke.getEventTarget();

		if(VERBOSE && !objectsToDelete.isEmpty()) {
			System.out.println("StandardOccurrenceService.processPreDeleteEvent triggered:\n   "+objectsToDelete);
		}

		WTCollection occurrenceCollection = objectsToDelete.
				subCollection(Occurrence.class);

		// make sure that all the occurrences can be deleted
		validateOccurrenceModifiability(occurrenceCollection, 3);

		// propagate the deleted objects
		Iterator iterator;

		// Data held only by a deleted uses occurrence is removed before the data check below runs
		// on the event's own data.
		iterator = objectsToDelete.subCollection
				(UsesOccurrence.class).persistableIterator();
		while(iterator.hasNext()) {
			deleteOrphanedOccurrenceData((UsesOccurrence)iterator.next());
		}

        WTCollection occurrenceDataCollection = objectsToDelete.
			subCollection(OccurrenceData.class);

		// make sure that all the occurrence data can be deleted
		this.validateOccurrenceDataModifiability(occurrenceDataCollection,
			3);

		// Deleting a link cascades to its uses occurrences, which are removed while the link
		// references sit on the transaction global map.
		WTCollection linkCollection = objectsToDelete.
			subCollection(OccurrenceableLink.class);
		if(linkCollection.size() > 0) {
		    propagateDeleteToUsesOccurrences(linkCollection);
		}

		// Each deleted uses occurrence drops its unshared data and, when no other row shares its
		// identifier, its path occurrences together with their super paths.
		iterator = objectsToDelete.subCollection
				(UsesOccurrence.class).persistableIterator();
		while(iterator.hasNext()) {
		    UsesOccurrence occurrence = (UsesOccurrence)iterator.next();
			deleteOrphanedOccurrenceData(occurrence);
			propagateDeleteToPathOccurrences(occurrence);
		}

		// A deleted path occurrence takes its data iterations and every combined path occurrence
		// naming it as parent (role A) or child (role B).
		iterator = objectsToDelete.subCollection
				(PathOccurrence.class).persistableIterator();
		while(iterator.hasNext()) {
		    PathOccurrence occurrence = (PathOccurrence)iterator.next();
			propagateDeleteToPathOccurrenceData(occurrence);
			propagateDeleteToCombinedPathOccurrencesForParent(occurrence);
			propagateDeleteToCombinedPathOccurrencesForChild(occurrence);
		}

		// A deleted combined path occurrence takes its data and the combined path occurrences that
		// name it as child.
		iterator = objectsToDelete.subCollection
				(CombinedPathOccurrence.class).persistableIterator();
		while(iterator.hasNext()) {
		    CombinedPathOccurrence occurrence = (CombinedPathOccurrence)iterator.next();
			propagateDeleteToCombinedPathOccurrenceData(occurrence);
			propagateDeleteToCombinedPathOccurrencesForChild(occurrence);
		}

		// Deleting a path context removes the latest path and combined path data stored against
		// it; earlier iterations are not queried here.
		iterator = objectsToDelete.subCollection
				(PathOccurrenceContext.class).persistableIterator();
		while(iterator.hasNext()) {
			PathOccurrenceContext context = (PathOccurrenceContext)iterator.
					next();
			propagateDeleteToPathOccurrenceData(context);
			propagateDeleteToCombinedPathOccurrenceData(context);
		}

		// Deleting a master context removes every path occurrence whose context is that master.
		iterator = objectsToDelete.subCollection(PathOccurrenceMasterContext.class).
				persistableIterator();
		while (iterator.hasNext()) {
			PathOccurrenceMasterContext context = (PathOccurrenceMasterContext) iterator.next();
			propagateDeleteToPathOccurrences(context);
		}
        }

    /**
     * Validates the modification of OccurrenceableLink, Occurrence and
     * OccurrenceData objects.
     */
	protected void processPreModifyEvent(KeyedEvent ke) throws WTException
	{
		// Checks run in order: link modifications, occurrence delegates, uses occurrence save
		// authorization, data modifiability, then the iteration guard below.
		WTCollection objectsToModify = (WTCollection)ke.getEventTarget();
		if(log.isInfoEnabled() && !objectsToModify.isEmpty())
			log.info("StandardOccurrenceService.processPreModifyEvent triggered:\n   " + objectsToModify);

        //  make sure occurrenceableLinks can be updated
        WTCollection occurrenceableCollection = objectsToModify.
                subCollection(OccurrenceableLink.class);
        validateOccurrenceableLinkModify(occurrenceableCollection);

        // make sure all the occurrences can be updated
        WTCollection occurrenceCollection = objectsToModify.
                subCollection(Occurrence.class);

        // make sure all occurrences can be modified as expected
        validateOccurrenceModifiability(occurrenceCollection, 2);

        if(occurrenceCollection.size() > 0) {
            // Modifying uses occurrences requires SAVE_OCCURRENCE_KEY, which is private to this
            // class and set by its save methods.
            verifySaveUsesOccurrenceAllowed(occurrenceCollection.
                    subCollection(UsesOccurrence.class));
        }

        // make sure that all the occurrence data can be saved
        WTCollection occurrenceDataCollection = objectsToModify.
			subCollection(OccurrenceData.class);
		this.validateOccurrenceDataModifiability(occurrenceDataCollection,
                2);

        // existing iterations of occurrence data may only be modified through this service
        WTCollection newIterations = objectsToModify.
			subCollection(Iterated.class).subCollection(OccurrenceData.class);
		// Iterated occurrence data needs MODIFY_OCCURRENCE_DATA_KEY; without it one message per
		// object is built and all are thrown together in one WTException.
		if(newIterations.size() > 0) {
		    if(!MethodContext.getContext().
			   containsKey(MODIFY_OCCURRENCE_DATA_KEY)) {
				String object_list[] = new String[newIterations.size()];
				Iterator itr = newIterations.persistableIterator();

				int i = 0;
				while(itr.hasNext()) {
					OccurrenceData nit = (OccurrenceData)itr.next();
					object_list[i] = 
						"Cannot modify an existing iteration of " + nit +
						" outside of " + StandardOccurrenceService.class + ". " +
						"Instead, call OccurrenceHelper.service.savePathOccurrenceData or " +
						"OccurrenceHelper.service.saveCombinedPathOccurrenceData.";
					i++;
				}
				throw new WTException(object_list);
		    }
		}
	}

	/**
	 * Validates creation of Occurrence and OccurrenceData objects.
	 */
	protected void processPreStoreEvent(KeyedEvent ke) throws WTException
	{
	    // Occurrences are validated and given contexts before the data is validated and given
	    // masters, all before the objects are stored.
	    WTCollection objectsToSave = (WTCollection)ke.getEventTarget();

		// ensure the occurrences can be saved.
		WTCollection occurrenceCollection =
			objectsToSave.subCollection(Occurrence.class);
		if(log.isDebugEnabled() && !occurrenceCollection.isEmpty())
			log.debug("StandardOccurrenceService.processPreStoreEvent triggered for " + occurrenceCollection.size() + " occurrences");

		// make sure all the occurrences can be created
		validateOccurrenceModifiability(occurrenceCollection, 1);

		if (!occurrenceCollection.isEmpty()) {
			// make sure the user is trying to save this occurrence role
			// with the API
		    WTCollection usesOccurrencesToSave = occurrenceCollection.
				    subCollection(UsesOccurrence.class);
		    // A new uses occurrence may be stored only while SAVE_OCCURRENCE_KEY is set, which
		    // happens inside this class's save methods.
		    verifySaveUsesOccurrenceAllowed(usesOccurrencesToSave);
		    // make sure everyting can be saved
		    validateUsesOccurrenceCreation(usesOccurrencesToSave);

		    // ensure that the stored context is set within the occurrence
		    ensureUsesOccurrenceContexts(usesOccurrencesToSave);

			WTCollection pathOccurrenceCollection = occurrenceCollection.
				subCollection(PathOccurrence.class);
			// Names are validated before contexts are derived, so validation sees the path
			// occurrences as supplied.
			validatePathOccurrenceCreation(pathOccurrenceCollection);
			ensurePathOccurrenceContexts(pathOccurrenceCollection);

			// Each combined path occurrence is checked for distinct parent and child contexts and
			// then takes its parent's context.
			ensureCombinedPathOccurrenceContexts(occurrenceCollection.
				subCollection(CombinedPathOccurrence.class));


		}
        // validate the occurrence data being saved
		WTCollection occurrenceDataCollection =
			objectsToSave.subCollection(OccurrenceData.class);
		this.validateOccurrenceDataModifiability(occurrenceDataCollection,
			1);

        // Masters are created and saved before the data rows are stored, so each stored data row
        // refers to a persisted master.
        if (!occurrenceDataCollection.isEmpty()) {
            // make sure the Masters are set for the occurrence data
            ensurePathOccurrenceDataMasters(occurrenceDataCollection.
                subCollection(PathOccurrenceData.class));
            ensureCombinedPathOccurrenceDataMasters(occurrenceDataCollection.
                subCollection(CombinedPathOccurrenceData.class));
        }
	}
	
	/**
	 * Only a missing context is filled; an occurrence that already has a context reference is left
	 * alone.
	 */
	private void ensureUsesOccurrenceContexts(WTCollection uses)
	throws WTException {
	    for(UsesOccurrence usesOccurrence : (Collection<UsesOccurrence>)(Collection)uses.persistableCollection()) {
	        if(usesOccurrence.getContextReference() == null) {
	            WTReference realContext = null;
	            OccurrenceableLink link = usesOccurrence.getLink();
	            WTReference roleARef = link.getRoleAObjectRef();
	            WTReference roleBRef = link.getRoleBObjectRef();
	            // Exactly one role of the link must be a UsesOccurrenceContext; if both or neither
	            // are, realContext stays null and the save is refused.
	            if(UsesOccurrenceContext.class.isAssignableFrom(
                   roleARef.getReferencedClass()) &&
               !(UsesOccurrenceContext.class.isAssignableFrom(
                   roleBRef.getReferencedClass()))) {
				realContext = roleARef;
	            } else if(UsesOccurrenceContext.class.isAssignableFrom(
                          roleBRef.getReferencedClass()) &&
                      !(UsesOccurrenceContext.class.isAssignableFrom(
                          roleARef.getReferencedClass()))) {
                    realContext = roleBRef;
	            }
	            if(realContext != null) {
	                try {
	                    // An ObjectReference is set directly without fetching; any other reference
	                    // type is resolved to its object first.
	                    if(realContext instanceof ObjectReference) {
	                        usesOccurrence.setContextReference((ObjectReference)realContext);
	                    } else {
							usesOccurrence.setContext((UsesOccurrenceContext)realContext.getObject());
	                    }
	                } catch(WTPropertyVetoException wtpve) {
	                    throw new WTException(wtpve);
	                }
	            } else {
	                throw new WTRuntimeException("Need context for Uses Occurrence");
	            }
	        }
	    }
	}
	
	private void ensurePathOccurrenceContexts(WTCollection pathOccs)
	throws WTException {
		// The first pass collects the uses references of path occurrences that have no subpath and
		// whose uses occurrence is not available in memory, so their contexts come from one
		// batched lookup.
		Collection<UsesOccurrenceReference> usesReferences = new ArrayList<UsesOccurrenceReference>();
		for (Iterator iter = pathOccs.persistableIterator(); iter.hasNext();) {
		    PathOccurrence po = (PathOccurrence) iter.next();
			if (po.getSubPath() == null && 
			    (po.getUsesReference() == null || po.getUsesReference().getObject() == null)) {
			    usesReferences.add(po.getUsesReference());
		    }
		}
		
		Map<UsesOccurrenceReference, PathOccurrenceMasterContext> contextMasterMap =
		    getUsesOccurrenceContextMasters(usesReferences);
		
		for(Iterator iter = pathOccs.persistableIterator(); iter.hasNext();) {
			PathOccurrence po = (PathOccurrence)iter.next();
			// Contexts are chosen in priority order: the subpath's context, else the master of the
			// context iteration of the resolved uses occurrence, else the batched lookup result.
			if(po.getSubPath() != null) {
				try {
					po.setContextReference(po.getSubPath().getContextReference());
				} catch (WTPropertyVetoException wtpve) {
					throw new WTException(wtpve);
				}
			} else if(po.getUsesReference() != null && po.getUsesReference().getObject() != null) {
				// The uses occurrence's context must be Iterated and its master a
				// PathOccurrenceMasterContext, or the casts fail.
				Iterated iteratedContext = (Iterated)((UsesOccurrence)po.getUsesReference().getObject()).getContext();
			    try {
			    	po.setContext((PathOccurrenceMasterContext)iteratedContext.getMaster());
			    } catch(WTPropertyVetoException wtpve) {
			        throw new WTException(wtpve);
			    }
			} else {
			    // A reference the lookup could not match has no map entry, so setContext receives
			    // null here.
			    PathOccurrenceMasterContext masterContext = contextMasterMap.get(po.getUsesReference());
			    try {
			    	po.setContext(masterContext);
			    } catch(WTPropertyVetoException wtpve) {
			        throw new WTException(wtpve);
			    }
			}
		}
	}
	
	private Map<UsesOccurrenceReference, PathOccurrenceMasterContext> getUsesOccurrenceContextMasters(
        Collection<UsesOccurrenceReference> usesReferences) throws WTException {
	    // Without references no query runs and an empty map is returned.
	    if(usesReferences.size() == 0) {
	        return new HashMap<UsesOccurrenceReference, PathOccurrenceMasterContext>();
	    }
	    Map<UsesOccurrenceReference, Long> usesToMasterIds = 
	        new HashMap<UsesOccurrenceReference, Long>(usesReferences.size() * 2);
	    // Uses identifiers map back to the caller's reference objects so query rows, which carry
	    // only numbers, can be attributed to them.
	    Map<Long, UsesOccurrenceReference> usesIdsToRefs =
	        new HashMap<Long, UsesOccurrenceReference>(usesReferences.size() * 2);
	    for(UsesOccurrenceReference ref : usesReferences) {
	        UsesOccurrenceForeignKey key = (UsesOccurrenceForeignKey)ref.getKey();
	        usesIdsToRefs.put(key.getUsesId(), ref);
	    }
	    long[] usesUfids = new long[usesReferences.size()];
	    int usesF = 0;
	    for(UsesOccurrenceReference ref : usesReferences) {
	        UsesOccurrenceForeignKey key = (UsesOccurrenceForeignKey)ref.getKey();
	        usesUfids[usesF++] = key.getUsesId();
	    }
	    // The first query joins the uses occurrence, its context iteration restricted to
	    // UsesOccurrenceContext implementers, and that iteration's master restricted to
	    // PathOccurrenceMasterContext implementers, returning distinct pairs of uses identifier
	    // and master id.
	    QuerySpec defaultQs = new QuerySpec();
	    int defaultUsesIndex = defaultQs.appendFrom(new ClassViewExpression(UsesOccurrence.class));
	    int defaultIteratedIndex = defaultQs.appendFrom(new ClassViewExpression(Iterated.class));
	    int defaultMasteredIndex = defaultQs.appendFrom(new ClassViewExpression(Mastered.class));
	    defaultQs.appendSelectAttribute("usesOccurrenceIdentifier", defaultUsesIndex, false);
	    defaultQs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", defaultMasteredIndex, false);
	    try {
	        defaultQs.setDistinct(true);
	    } catch(WTPropertyVetoException wtpve) {
	        throw new WTException(wtpve);
	    }
	    
	    // Joins the uses occurrence's context id to the iteration's id, then the iteration's
	    // master reference to the master's id.
	    defaultQs.appendWhere(new SearchCondition(new ClassAttribute(UsesOccurrence.class, "contextReference.key.id"),
	        SearchCondition.EQUAL, new ClassAttribute(Iterated.class, "thePersistInfo.theObjectIdentifier.id")),
	        new int[]{defaultUsesIndex, defaultIteratedIndex});
	    defaultQs.appendAnd();
	    defaultQs.appendWhere(new SearchCondition(new ClassAttribute(Iterated.class, "masterReference.key.id"),
	        SearchCondition.EQUAL, new ClassAttribute(Mastered.class, "thePersistInfo.theObjectIdentifier.id")),
	        new int[]{defaultIteratedIndex, defaultMasteredIndex});
	    ((ClassViewExpression)defaultQs.getFromClause().getTableExpressionAt(defaultIteratedIndex)).
	        setIncludedInterfaces(Arrays.asList(new Class[]{UsesOccurrenceContext.class}));
	    defaultQs.appendAnd();
	    // Limited to the requested uses identifiers through one IN condition.
	    defaultQs.appendWhere(new SearchCondition(UsesOccurrence.class, "usesOccurrenceIdentifier", usesUfids), 
	        new int[]{defaultUsesIndex});
	    
	    ((ClassViewExpression)defaultQs.getFromClause().getTableExpressionAt(defaultMasteredIndex)).
	        setIncludedInterfaces(Arrays.asList(new Class[]{PathOccurrenceMasterContext.class}));
	    
	    QueryResult defaultQr = PersistenceServerHelper.manager.query(defaultQs);
	    while(defaultQr.hasMoreElements()) {
	        Object[] defaultUf = (Object[])defaultQr.nextElement();
	        // Numeric columns arrive as BigDecimal and are narrowed to long; if one uses
	        // identifier yields several masters, the row read last wins.
	        Long defaultUsesUfid = ((BigDecimal)defaultUf[0]).longValue();
	        Long defaultMasterUfid = ((BigDecimal)defaultUf[1]).longValue();
	        usesToMasterIds.put(usesIdsToRefs.get(defaultUsesUfid), defaultMasterUfid);
	    }
	    
	    Map<Long, PathOccurrenceMasterContext> masterIdsToMasters = 
	        new HashMap<Long, PathOccurrenceMasterContext>();
	    
	    // The second query loads the master objects by id, since the first returned only numbers.
	    long[] masterUfids = new long[usesToMasterIds.size()];
	    int masterF = 0;
	    for(Long masterUfid : usesToMasterIds.values()) {
	        masterUfids[masterF++] = masterUfid;
	    }
	    QuerySpec qs = new QuerySpec();
	    int masterIndex = qs.appendClassList(PathOccurrenceMasterContext.class, true);
	    qs.appendWhere(new SearchCondition(PathOccurrenceMasterContext.class, 
	        "thePersistInfo.theObjectIdentifier.id", masterUfids), new int[]{masterIndex});
	    QueryResult qr = PersistenceHelper.manager.find((StatementSpec)qs);
	    while(qr.hasMoreElements()) {
	        PathOccurrenceMasterContext master = (PathOccurrenceMasterContext)((Persistable[])qr.nextElement())[0];
	        masterIdsToMasters.put(master.getPersistInfo().getObjectIdentifier().getId(), master);
	    }
	    
	    Map<UsesOccurrenceReference, PathOccurrenceMasterContext> usesToMasters = 
	        new HashMap<UsesOccurrenceReference, PathOccurrenceMasterContext>(usesReferences.size() * 2);
	    // Composes reference to master id to master; references without a first-query row are
	    // absent from the result.
	    for(Map.Entry<UsesOccurrenceReference, Long> entry : usesToMasterIds.entrySet()) {
	        usesToMasters.put(entry.getKey(), masterIdsToMasters.get(entry.getValue()));
	    }
	    return usesToMasters;
	}
	
	private void ensureCombinedPathOccurrenceContexts(WTCollection combinedPathOccurrenceCollection)
	throws WTException {
		// Validation runs before the context is set, so a rejected occurrence is left unchanged.
		for(CombinedPathOccurrence occ : (Collection<CombinedPathOccurrence>)(Collection)combinedPathOccurrenceCollection.persistableCollection()) {
			// make sure we aren't trying to set a CombinedPathOccurrence
			// on an invalid node (e.g. [Part1 -> Doc -> Doc])
			validateCombinedPathOccurrenceCreation(occ);
			
			try {
				// context should be set to the context of the parent
				occ.setContext(occ.getParent().getContext());
			} catch (WTPropertyVetoException wtpve) {
				throw new WTException(wtpve);
			}
		}
	}
	
	private void ensurePathOccurrenceDataMasters(WTCollection pathDataCollection)
	throws WTException {
		// A missing master is created; an unsaved master is saved first and the saved instance
		// replaces it, so the data row's master reference points at a stored object.
		for(PathOccurrenceData pathData : (Collection<PathOccurrenceData>)(Collection)pathDataCollection.persistableCollection()) {
			try {
				if(pathData.getMaster() == null) {
					pathData.setMaster(PathOccurrenceDataMaster.
						newPathOccurrenceDataMaster());
				}
				if(!PersistenceHelper.isPersistent(pathData.getMaster())) {
					pathData.setMaster((Master)
						PersistenceHelper.manager.save(pathData.getMaster()));
				}
			} catch(WTPropertyVetoException wtpve) {
				throw new WTException(wtpve);
			}
		}
	}
	
	private void ensureCombinedPathOccurrenceDataMasters(WTCollection combinedPathDataCollection)
	    throws WTException {
		// Same rule as for path data, using the combined path data master type.
		for(CombinedPathOccurrenceData pathData : (Collection<CombinedPathOccurrenceData>)(Collection)combinedPathDataCollection.persistableCollection()) {
			try {
				if(pathData.getMaster() == null) {
					pathData.setMaster(CombinedPathOccurrenceDataMaster.
						newCombinedPathOccurrenceDataMaster());
				}
				if(!PersistenceHelper.isPersistent(pathData.getMaster())) {
					pathData.setMaster((Master)
						PersistenceHelper.manager.save(pathData.getMaster()));
				}
			} catch(WTPropertyVetoException wtpve) {
				throw new WTException(wtpve);
			}
		}
	}

    /**
     *  Creates an instance of
     *  <code>StandardOccurrenceService</code> and initializes it.
     *
     *  @exception WTException thrown if an initialization problem occurs.
     *
     *  @see StandardManager#initialize
     */
     public static StandardOccurrenceService newStandardOccurrenceService()
	throws WTException {
        // The no-argument constructor alone leaves the manager uninitialized; initialize runs the
        // StandardManager setup.
        StandardOccurrenceService service = new StandardOccurrenceService();
        service.initialize();
        return service;
    }

    //===============================================================
    //- Methods per the OccurrenceService interface        
    //---------------------------------------------------------------

   /**
     * Deletes a CombinedPathOccurrenceData object.
     */
    public CombinedPathOccurrenceData deleteCombinedPathOccurrenceData
	( CombinedPathOccurrenceData pathData ) throws WTException
    {
	// Goes through the persistence manager, so this service's PRE_DELETE handling validates and
	// cascades the deletion.
	return ( CombinedPathOccurrenceData ) PersistenceHelper.manager.delete
	    ( pathData );
    }

    /**
    *  Delete a PathOccurrenceData object
    */
   public PathOccurrenceData deletePathOccurrenceData
        (PathOccurrenceData pathData) throws WTException {
           // Same route as the combined path form, through the PRE_DELETE handling.
           return (PathOccurrenceData)PersistenceHelper.manager.delete(pathData);
   }

    /**
     * Query for the latest CombinedPathOccurrenceData of the given class.
     */
    public QueryResult getCombinedPathOccurrenceData( CombinedPathOccurrence occurrence,
						      PathOccurrenceContext context,
						      Class classType )
	throws WTException
    {
	// Wraps the class in a one-element vector; passing CombinedPathOccurrenceData itself turns on
	// a descendant query in the overload.
	Vector classes = new Vector(1);
	classes.add(classType);

	return getCombinedPathOccurrenceData(occurrence,context,classes);
    }

    /**
     * Query for the latest CombinedPathOccurrenceData of the given classes.
     */
    public QueryResult getCombinedPathOccurrenceData( CombinedPathOccurrence occurrence,
						      PathOccurrenceContext context,
						      Vector classes )
	throws WTException
    {
	// A descendant query is used only when the list is exactly the base class; otherwise each
	// listed class is queried for its own rows alone.
	boolean isCombinedPathOccurrenceData = false;
	if(classes.size() == 1)
	{
	    if(classes.firstElement().equals(CombinedPathOccurrenceData.class))
	    {
		isCombinedPathOccurrenceData = true;
	    }
	}

	try
	{
	    QueryResult qr = new QueryResult();
	    int classesCount = classes.size();
	    // One query per class, each restricted to the context id, the occurrence id and the latest
	    // iteration; the results are appended into one QueryResult in list order.
	    for(int i = 0; i < classesCount; i++)
	    {
		Class classType = (Class)classes.elementAt( i );
		QuerySpec querySpec = new QuerySpec(classType);
		querySpec.setDescendantQuery( isCombinedPathOccurrenceData );
		querySpec.setUseBind(true);
		querySpec.appendWhere
		    ( new SearchCondition( classType, "contextReference.key.id",
					   SearchCondition.EQUAL,
					   context.getPersistInfo().getObjectIdentifier().
					   getId() ), new int[]{0} );
		querySpec.appendAnd();
		querySpec.appendWhere
		    ( new SearchCondition( classType, "occReference.key.id",
					   SearchCondition.EQUAL,
					   occurrence.getPersistInfo().getObjectIdentifier().
					   getId() ), new int[]{0} );
		querySpec.appendAnd();
		querySpec.appendWhere
		        ( new SearchCondition( classType, "iterationInfo.latest",
					       "TRUE" ),
				new int[]{0} );
		QueryResult combinedPathResult = PersistenceHelper.manager.find(
		    (StatementSpec)querySpec);
			qr.append(combinedPathResult.getObjectVectorIfc());
	    }
	    return qr;
	}
	catch(WTPropertyVetoException wtpve)
	{
	    throw new WTException(wtpve);
	}
    }

    /**
     * Query for the latest CombinedPathOccurrenceData objects that refer
     * to the input PathOccurrenceContext. This query returns all
     * CombinedPathOccurrenceData objects regardless of class type via a
     * descendant query. If the specific class type is known, use
     * getCombinedPathOccurrenceData( CombinedPathOccurrence occurrence,
     * PathOccurrenceContext context, Class classType)
     */
    public QueryResult getCombinedPathOccurrenceData( PathOccurrenceContext context )
	throws WTException
    { 
            try
	{
	    // Descendant query over every combined path data subtype, latest iterations in the given
	    // context only.
	    QuerySpec querySpec = new QuerySpec(CombinedPathOccurrenceData.class);
	    querySpec.setDescendantQuery(true);
	    querySpec.setUseBind(true);
	    querySpec.appendWhere(new SearchCondition(CombinedPathOccurrenceData.class,
						      "contextReference.key.id",
						      SearchCondition.EQUAL,
						      context.getPersistInfo().getObjectIdentifier().
						      getId()),
				  new int[]{0});
	    querySpec.appendAnd();
	    querySpec.appendWhere(new SearchCondition(CombinedPathOccurrenceData.class,
						      "iterationInfo.latest",
						      "TRUE"),
				  new int[]{0});
	    return PersistenceHelper.manager.find((StatementSpec)querySpec);
	}
	catch(WTPropertyVetoException wtpve)
	{
	    throw new WTException(wtpve);
	}
    }

    private WTCollection getCombinedPathOccurrenceData( WTCollection contextCollection )
    throws WTException
    {
    	try {
	    	// Batched form for many contexts: one IN condition on their ids, latest iterations
	    	// only, with the rows copied into a WTArrayList.
	    	QuerySpec querySpec = new QuerySpec(CombinedPathOccurrenceData.class);
	    	querySpec.setDescendantQuery(true);
	    	querySpec.setUseBind(true);
	    	querySpec.appendWhere(new SearchCondition(CombinedPathOccurrenceData.class,
	    			"contextReference.key.id",
	    			contextCollection.toIdArray()), new int[]{0});
	    	querySpec.appendAnd();
	    	querySpec.appendWhere(new SearchCondition(CombinedPathOccurrenceData.class,
	    			"iterationInfo.latest",
	    	"TRUE"),
	    	new int[]{0});
	    	QueryResult qryRes = PersistenceHelper.manager.find((StatementSpec)querySpec);
	    	WTCollection resColl = new WTArrayList(qryRes.size());
	    	while (qryRes.hasMoreElements()) {
	    		resColl.add(qryRes.nextElement());
	    	}
	    	return resColl;
    	} catch(WTPropertyVetoException wtpve) {
    		throw new WTException(wtpve);
    	}
    }

    /**
     * Query for a CombinedPathOccurrence based on the input PathOccurrence
     * and PathParentableOccurrence. There should only be one
     * CombinedPathOccurrence object in this context - this method
     * will throw an exception if it encounters more than one object in the
     * result set.
     */
    public CombinedPathOccurrence getCombinedPathOccurrence
	(PathOccurrence roleA, PathParentableOccurrence roleB)
	throws WTException
    {
	try
	{
	    // Matches both roles by object id across all subclasses; no row returns null, one row
	    // returns it, and more than one throws.
	    QuerySpec querySpec = new QuerySpec(CombinedPathOccurrence.class);
	    querySpec.setDescendantQuery(true);
	    querySpec.setUseBind(true);
	    querySpec.appendWhere(new SearchCondition(CombinedPathOccurrence.class,
						      "roleBObjectRef.key.id",
						      SearchCondition.EQUAL,
						      roleB.getPersistInfo().getObjectIdentifier().getId()),
				  new int[]{0});
	    querySpec.appendAnd();
	    querySpec.appendWhere(new SearchCondition(CombinedPathOccurrence.class,
						      "roleAObjectRef.key.id",
						      SearchCondition.EQUAL,
						      roleA.getPersistInfo().getObjectIdentifier().getId()),
				  new int[]{0});
	    QueryResult result = PersistenceHelper.manager.find((StatementSpec)querySpec);
	    CombinedPathOccurrence combinedPathOccurrence = null;
	    if(result.size() == 1)
	    {
		combinedPathOccurrence = (CombinedPathOccurrence)result.nextElement();
	    }
	    else if(result.size()>1)
	    {
	    	throw new WTRuntimeException("getCombinedPathOccurrence should not return "+result.size()+" results");
	    }
	    return combinedPathOccurrence;
	}
	catch(WTPropertyVetoException wtpve)
	{
	    throw new WTException(wtpve);
	}
    }

    /**
     * Query for the CombinedPathOccurrences of the given
     * PathOccurrenceMasterContext.
     */
    public QueryResult getCombinedPathOccurrences( PathOccurrenceMasterContext context )
	throws WTException
    {
	try
	{
	    // No iteration filter applies; every combined path occurrence whose context is the master
	    // is returned.
	    QuerySpec querySpec = new QuerySpec(CombinedPathOccurrence.class);
	    querySpec.setDescendantQuery(true);
	    querySpec.setUseBind(true);

	    querySpec.appendWhere(new SearchCondition(CombinedPathOccurrence.class,
						      "contextReference.key.id",
						      SearchCondition.EQUAL,
						      new Long(context.getPersistInfo().getObjectIdentifier().getId())),
				  new int[]{0});
	    return PersistenceHelper.manager.find((StatementSpec)querySpec);
	}
	catch(WTPropertyVetoException wtpve)
	{
	    throw new WTException(wtpve);
	}
    }

     /**
     * Query to find CombinedPathOccurrence objects that point to the
     * given PathParentableOccurrence object in the role B.
     */
    public QueryResult getCombinedPathOccurrencesForChild( PathParentableOccurrence theRoleB )
	throws WTException
    {
	try
	{
	    // Matches role B by object id across all combined path occurrence subclasses.
	    QuerySpec querySpec = new QuerySpec(CombinedPathOccurrence.class);
	    querySpec.setDescendantQuery(true);
	    querySpec.setUseBind(true);
	    querySpec.appendWhere(new SearchCondition(CombinedPathOccurrence.class,
						      "roleBObjectRef.key.id",
						      SearchCondition.EQUAL,
						      theRoleB.getPersistInfo().getObjectIdentifier().getId()),
				  new int[]{0});
	    return PersistenceHelper.manager.find((StatementSpec)querySpec);
	}
	catch(WTPropertyVetoException wtpve)
	{
	    throw new WTException(wtpve);
	}
    }

    /**
     * Query to find CombinedPathOccurrences that point to the
     * given PathOccurrence object in the role A.
     */
    public QueryResult getCombinedPathOccurrencesForParent( PathOccurrence theRoleA )
	throws WTException
    {
	try
	{
	    // Matches role A by object id across all combined path occurrence subclasses.
	    QuerySpec querySpec = new QuerySpec(CombinedPathOccurrence.class);
	    querySpec.setDescendantQuery(true);
	    querySpec.setUseBind(true);
	    querySpec.appendWhere(new SearchCondition(CombinedPathOccurrence.class,
						      "roleAObjectRef.key.id",
						      SearchCondition.EQUAL,
						      theRoleA.getPersistInfo().getObjectIdentifier().getId()),
				  new int[]{0});
	    return PersistenceHelper.manager.find((StatementSpec)querySpec);
	}
	catch(WTPropertyVetoException wtpve)
	{
	    throw new WTException(wtpve);
	}
    }

	 /**
     * Returns the <code>UsesOccurrence</code> objects associated with
     * each <code>OccurrenceableLink</code>.
     *
     *  @see wt.fc.QueryResult
     */
    public QueryResult getOccurrences(Vector ocl)
	throws WTException {
		// A null root path selects path occurrences whose subpath id is 0.
		return getOccurrences( ocl, null );
    }

   /**
     * Returns the <code>UsesOccurrence</code> objects associated with
     * each <code>OccurrenceableLink</code>.
     *
     *  @see wt.fc.QueryResult
     */
    public QueryResult getOccurrences(Vector ocl, PathOccurrence rootPath)
	throws WTException {

			// A null or empty vector returns an empty result without querying.
			if(ocl == null
				|| ocl.size() == 0) {
			return new QueryResult();
		}

		long[] oclIds = getOids(ocl);

	    try
	    {
			// Each row is [link, uses occurrence, path occurrence or null]: the link is class 0,
			// UsesOccurrence is at ousoi and PathOccurrence at pousoi in the select list.
			QuerySpec qs = new QuerySpec(OccurrenceableLink.class);
			qs.setDescendantQuery(true);
			qs.setUseBind(true);
			int ousoi = qs.addClassList(UsesOccurrence.class, true);
			int pousoi = qs.addClassList(PathOccurrence.class, true);

			qs.appendWhere( new SearchCondition( OccurrenceableLink.class,"thePersistInfo.theObjectIdentifier.id",oclIds),new int[]{0});
			qs.appendAnd();
			qs.appendWhere( new SearchCondition( new ClassAttribute(UsesOccurrence.class,"linkReference.key.id"), SearchCondition.EQUAL,
				new ClassAttribute(OccurrenceableLink.class,"thePersistInfo.theObjectIdentifier.id")),new int[]{ousoi,0});

			qs.appendAnd();
			// The outer join keeps uses occurrences that have no path occurrence, leaving null in
			// the third column.
			SearchCondition outerjoin = new SearchCondition(new ClassAttribute(PathOccurrence.class,"usesReference.key.usesId"),SearchCondition.EQUAL,
				new ClassAttribute(UsesOccurrence.class, "usesOccurrenceIdentifier"));
			outerjoin.setOuterJoin(1);
			qs.appendWhere(outerjoin, new int[]{pousoi, ousoi});
			qs.appendAnd();

		long subPathOID = 0;

				// A null or terminal root path is compared as subpath id 0; any other root limits
				// path occurrences to those directly under it.
				if ((rootPath == null)
					||(OccurrenceHelper.isTerminal(rootPath))) {

					subPathOID = 0;
				}
				else {
					subPathOID = rootPath.getPersistInfo().getObjectIdentifier().getId();
				}

		    // This condition is also marked outer, so it filters only the joined path side and
		    // does not drop rows lacking a path occurrence.
		    outerjoin = new SearchCondition( PathOccurrence.class,"subPathReference.key.id",SearchCondition.EQUAL, new Long(subPathOID));
			outerjoin.setOuterJoin(1);
			qs.appendWhere(outerjoin,new int[]{pousoi});

			QueryResult qr = PersistenceHelper.manager.find((StatementSpec)qs);

			// Path occurrences get their uses occurrence set in memory; reset rewinds the result
			// so the caller reads it from the first row.
			while(qr.hasMoreElements()) {
				Persistable[] pqe = (Persistable[])qr.nextElement();
				UsesOccurrence uuo = (UsesOccurrence)pqe[1];
				PathOccurrence pox = (PathOccurrence)pqe[2];
				if(pox != null) {
					pox.setUses(uuo);
				}
			}
			qr.reset();
			return qr;
		} catch(WTPropertyVetoException wtpve) {
			throw new WTException(wtpve);
		}
    }

	/**
	 * Query for path occurrence data giving a collection of
	 * root path occurrences, uses contexts and the subclass type of the
	 * PathOccurrenceData.
	 */
	public WTKeyedMap getPathOccurrenceData( WTCollection pathOccurrences,
											 WTCollection pathContexts,
                                             Collection<Class<? extends PathOccurrenceData>> pathDataTypes )
		throws WTException {
			// Any empty input returns an empty map without querying.
			if((pathOccurrences.size() == 0) || (pathContexts.size() == 0) || (pathDataTypes.size() == 0))
			{
				if (log.isDebugEnabled()) {
					log.debug("getPathOccurrenceData() returning an empty map because "
							+ "pathOccurrences.size() = " + pathOccurrences.size() + " and "
							+ "pathContexts.size() = " + pathContexts.size() + " and "
							+ "pathDataTypes.size() = " + pathDataTypes.size());
				}
				return new WTKeyedHashMap(0);
			}

			// Extract ids from occurrences
			long[] theOccIds = new long[pathOccurrences.size()];
			int j = 0;
			for (Iterator iter = pathOccurrences.iterator(); iter.hasNext(); j++) {
				ObjectReference ref = (ObjectReference)iter.next();
				ObjectIdentifier ufid = (ObjectIdentifier)ref.getKey();
				theOccIds[j] = ufid.getId();
			}

			// Extract ids from contexts
			long[] thContextIds = new long[pathContexts.size()];
			j = 0;
			for (Iterator iter = pathContexts.iterator(); iter.hasNext(); j++) {
				ObjectReference ref = (ObjectReference)iter.next();
				ObjectIdentifier ufid = (ObjectIdentifier)ref.getKey();
				thContextIds[j] = ufid.getId();
			}

			WTKeyedMap results = new WTKeyedHashMap(pathOccurrences.size() * 2);
			// One query per data type, with IN conditions on occurrence ids and context ids;
			// unlike the other getPathOccurrenceData forms there is no latest-iteration filter.
			for (Iterator iter = pathDataTypes.iterator(); iter.hasNext();) {
				Class classType = (Class)iter.next();
				QuerySpec querySpec = new QuerySpec();
				int index = querySpec.addClassList(classType, true);

				querySpec.appendWhere(new SearchCondition(classType, "occReference.key.id", theOccIds), new int [] { index });
				querySpec.appendAnd();
				querySpec.appendWhere(new SearchCondition(classType, "contextReference.key.id", thContextIds), new int [] { index });

				QueryResult qr = PersistenceHelper.manager.find((StatementSpec)querySpec);
				while (qr.hasMoreElements()) {
					PathOccurrenceData data = (PathOccurrenceData)((Object[])qr.nextElement())[0];
					WTCollection collection = null;
					// Results are grouped by the data's occurrence reference; occurrences without
					// data get no entry.
					if (null == (collection = (WTCollection)results.get(data.getOccReference()))) {
						collection = new WTArrayList();
						results.put(data.getOccReference(), collection);
					}
					collection.add(data);
				}
			}
			return results;
	}

	/**
     * Query for the latest path occurrence data of the given class.
     */
    public QueryResult getPathOccurrenceData( PathOccurrence pathOcc,
					      PathOccurrenceContext context,
					      Class classType )
	throws WTException
    {
	// Wraps the class in a one-element vector; passing PathOccurrenceData itself turns on a
	// descendant query in the overload.
	Vector classes = new Vector( 1 );
	classes.add( classType );

	return getPathOccurrenceData(pathOcc, context,classes);
    }

    /**
     * Query for the latest path occurrence data of the given classes.
     */
    public QueryResult getPathOccurrenceData( PathOccurrence pathOcc,
					      PathOccurrenceContext context,
					      Vector classes)
	throws WTException
    {
	// If the PathOccurrence is not persisted just return null.
	if( !PersistenceHelper.isPersistent ( pathOcc ) )
	{
	    // A non-persisted path occurrence returns null rather than an empty result, so callers
	    // must check for null.
	    return null;
	}

	// A descendant query is used only when the list is exactly the base class; other classes are
	// queried for their own rows alone.
	boolean isPathOccurrenceData = false;
	if(classes.size() == 1)
	{
	    if(classes.firstElement().equals(PathOccurrenceData.class))
	    {
		isPathOccurrenceData = true;
	    }
	}

	try
	{
	    QueryResult qr = new QueryResult();
	    int classesSize = classes.size();
	    for(int i = 0; i < classesSize; i++)
	    {
		Class classType = (Class)classes.elementAt( i );
		QuerySpec querySpec = new QuerySpec( classType );
		querySpec.setDescendantQuery( isPathOccurrenceData );
		querySpec.setUseBind(true);
		querySpec.appendWhere
		    ( new SearchCondition( classType, "contextReference.key.id",
					   SearchCondition.EQUAL,
					   context.getPersistInfo().
					   getObjectIdentifier().
					   getId() ), new int[]{0} );
		querySpec.appendAnd();
		querySpec.appendWhere
		    ( new SearchCondition( classType, "occReference.key.id",
					   SearchCondition.EQUAL,
					   pathOcc.getPersistInfo().
					   getObjectIdentifier().
					   getId() ), new int[]{0} );
		querySpec.appendAnd();
		querySpec.appendWhere
		    ( new SearchCondition( classType, "iterationInfo.latest",
					   "TRUE" ),
		      new int[]{0} );
		QueryResult qr2 =
		    PersistenceHelper.manager.find((StatementSpec)querySpec);
		qr.append( qr2.getObjectVectorIfc() );
	    }
	    return qr;
	}
	catch(WTPropertyVetoException wtpve)
	{
	    throw new WTException(wtpve);
	}
    }


   /**
     * Query for the latest path occurrence data of a known
     * PathOccurrenceContext.
     */
    public QueryResult getPathOccurrenceData( PathOccurrenceContext context )
	throws WTException
    {
	try
	{
	    // Descendant query over every path data subtype, latest iterations in the given context
	    // only.
	    QuerySpec querySpec = new QuerySpec(PathOccurrenceData.class);
	    querySpec.setDescendantQuery(true);
	    querySpec.setUseBind(true);
	    querySpec.appendWhere
		( new SearchCondition( PathOccurrenceData.class,
				       "contextReference.key.id",
				       SearchCondition.EQUAL,
				       context.getPersistInfo().getObjectIdentifier().getId() ),
		  new int[]{0} );
	    querySpec.appendAnd();
	    querySpec.appendWhere
		( new SearchCondition( PathOccurrenceData.class,
				       "iterationInfo.latest",
				       "TRUE" ),
		  new int[]{0} );
	    return PersistenceHelper.manager.find((StatementSpec)querySpec);
	}
	catch(WTPropertyVetoException wtpve)
	{
	    throw new WTException(wtpve);
	}
    }

   private WTCollection getPathOccurrenceData( WTCollection contextCollection )
   throws WTException
   {
   	try {
    	// Batched form for many contexts: one IN condition on their ids, latest iterations only,
    	// copied into a WTArrayList.
    	QuerySpec querySpec = new QuerySpec(PathOccurrenceData.class);
    	querySpec.setDescendantQuery(true);
    	querySpec.setUseBind(true);
    	querySpec.appendWhere(new SearchCondition(PathOccurrenceData.class,
    			"contextReference.key.id",
    			contextCollection.toIdArray()),
    			new int[]{0});
    	querySpec.appendAnd();
    	querySpec.appendWhere(new SearchCondition(PathOccurrenceData.class,
    			"iterationInfo.latest",
    	"TRUE"),
    	new int[]{0});
    	QueryResult qryRes = PersistenceHelper.manager.find((StatementSpec)querySpec);
    	WTCollection resColl = new WTArrayList(qryRes.size());
    	while (qryRes.hasMoreElements()) {
    		resColl.add(qryRes.nextElement());
    	}
    	return resColl;
   	} catch(WTPropertyVetoException wtpve) {
		throw new WTException(wtpve);
	}
   }

	/**
	 *  Populates the uses and path occurrences of each row of usage links,
	 *  using the root path at the same index.
	 */
    public Persistable[][][] getPathOccurrencePopulatedUsages ( Persistable [][][] usages, List roots ) throws WTException 
    {
    	// Rows of usages and root paths are matched by index, so both must be non-null and of
    	// equal length.
    	if(usages == null || roots == null) throw new NullPointerException(); 
    	if(usages.length != roots.size()) throw new IndexOutOfBoundsException();
    	// Link instances repeated across rows are cloned first, so populating one row does not
    	// overwrite another row's uses occurrence vector.
    	ensureEachLinkIsSeperateObject(usages);
		for(int i = 0; i < usages.length; i++) {
			if(usages[i] != null) {
				// Column 0 of each usage entry holds the link; each row is populated against its
				// own root path.
				Vector vLink = new Vector(usages[i].length);
				for(int j = 0; j < usages[i].length; j++) {
					vLink.add((OccurrenceableLink)usages[i][j][0]);
				}
				getPopulatedOccurrenceableLinks(vLink, (PathOccurrence)roots.get(i));
			}
		}
		return usages;
    }

	public Persistable[][][] getPathOccurrenceDataPopulatedUsages ( Persistable [][][] usages, PathOccurrenceContext context, Class type ) throws WTException
	{
		// The path occurrences already attached to each link receive the latest data of the type
		// in the context; links change in place and the same array is returned.
		if(usages == null || context == null || type == null) throw new NullPointerException();
		for(int i = 0; i < usages.length; i++) {
			if(usages[i] != null) {
				for(int j = 0; j < usages[i].length; j++) {
					getPathDataPopulatedOccurrenceableLink((OccurrenceableLink)usages[i][j][0] , context, type);
				}
			}
		}
		return usages;
	}

    /**
     * Returns the <code>PathOccurrence</code> for the current depth
     * containing the <code>PathOccurrence</code> passed in as the
     * supPathOccurrence
     *
     *  @see wt.fc.QueryResult
     */

    public PathOccurrence getPathOccurrence( OccurrenceableLink currentLink,
					     UsesOccurrence currentUsesOccurrence,
					     PathOccurrence superPathOccurrence )
	throws WTException
    {
	try
	{
	    // Reuses getOccurrences for one link under the super path, then picks the row whose uses
	    // occurrence equals the given one.
	    Vector links = new Vector(1);
	    links.add(currentLink);

	    QueryResult qr = getOccurrences(links, superPathOccurrence);

			while(qr.hasMoreElements()) {
		    Persistable[] pqe = (Persistable[])qr.nextElement();
		    UsesOccurrence uuo = (UsesOccurrence)pqe[1];
		    PathOccurrence pathOcc = (PathOccurrence)pqe[2];
			// On a match both objects are linked in memory; a matching row without a path
			// occurrence returns null, as does no match.
			if(uuo.equals(currentUsesOccurrence)) {
					if(pathOcc == null) {
						return null;
					}
					else {
						currentUsesOccurrence.setPathOccurrence(pathOcc);
						pathOcc.setUses(currentUsesOccurrence);
						return pathOcc;
					}
				}
			}
		} catch(WTPropertyVetoException wtpve) {
			throw new WTException(wtpve);
		}
		return null;
    }

    /**
     * Returns the <code>PathOccurrence</code>s of the current top level path
     *
     * @param rootPath path for top level object
     */
    public List getPathOccurrenceSequence( PathOccurrence rootPath )
        throws WTException {

        // Walks the subpath chain from the root and reverses it, so the deepest subpath comes
        // first; root R with subpath S whose subpath is T gives [T, S, R].
        PathOccurrence pathOcc = rootPath;

        List sequence = new ArrayList ( );

        while ( pathOcc != null ) {
            sequence.add( pathOcc );
            pathOcc = pathOcc.getSubPath ( );
        }

        Collections.reverse ( sequence );

        return sequence;
    }

    /**
     * Returns all <code>PathOccurrence</code>s for a given
     * <code>UsesOccurrence</code>
     *
     *  @see wt.fc.QueryResult
     */
    public QueryResult getPathOccurrences( UsesOccurrence usesOcc )
	throws WTException
    {
	try
	{
	    // Path occurrences are found by the uses identifier stored in their uses reference, not by
	    // the uses occurrence's object id.
	    QuerySpec querySpec = new QuerySpec(PathOccurrence.class);
	    querySpec.setDescendantQuery(true);
	    querySpec.setUseBind(true);
	    querySpec.appendWhere(new SearchCondition(PathOccurrence.class,
						      "usesReference.key.usesId",
						      SearchCondition.EQUAL,
						      usesOcc.getUsesOccurrenceIdentifier()),
				  new int[]{0});
	    return PersistenceHelper.manager.find((StatementSpec)querySpec);
	}
	catch(WTPropertyVetoException wtpve)
	{
	    throw new WTException(wtpve);
	}
    }

    /**
     * Returns all <code>PathOccurrence</code>s for a given
     * <code>PathOccurrenceMasterContext</code>
     *
     *  @see wt.fc.QueryResult
     */
    public QueryResult getPathOccurrences( PathOccurrenceMasterContext context )
	throws WTException
    {
	try
	{
	    // Returns the path occurrences whose context is the master, across all subclasses.
	    QuerySpec querySpec = new QuerySpec(PathOccurrence.class);
	    querySpec.setDescendantQuery(true);
	    querySpec.setUseBind(true);

	    querySpec.appendWhere(new SearchCondition(PathOccurrence.class,
						      "contextReference.key.id",
						      SearchCondition.EQUAL,
						      new Long(context.
							       getPersistInfo().getObjectIdentifier().getId())),
				  new int[]{0});
	    return PersistenceHelper.manager.find((StatementSpec)querySpec);
	}
	catch(WTPropertyVetoException wtpve)
	{
	    throw new WTException(wtpve);
	}
    }

    /**
     * Populates each <code>OccurrenceableLink</code> with its
     * <code>UsesOccurrence</code>s and their <code>PathOccurrence</code>s
     * below the given path.
     */
    public Vector getPopulatedOccurrenceableLinks( Vector occurrenceableLinks,
						   PathOccurrence currentPath )
	throws WTException
    {
	// for the input list of OccurrenceableLink objects, get all the
	// UsesOccurrence and PathOccurrence objects using a Query and then
	// properly populate the OccurrenceableLink vector by using a hashtable
	// and the object identifiers of occurrenceableLinks.
	QueryResult qr = getOccurrences( occurrenceableLinks, currentPath );

	// Each input link's vector is cleared and the link indexed by object identifier, so query
	// rows, which are separate instances, are attached to the caller's objects.
	Hashtable tempVectorLinks = new Hashtable();
	for(int i = 0; i < occurrenceableLinks.size(); i++)
	{
	    OccurrenceableLink currentLink =
		(OccurrenceableLink)occurrenceableLinks.elementAt(i);
	    currentLink.setUsesOccurrenceVector(null);

	    tempVectorLinks.put(PersistenceHelper.getObjectIdentifier(currentLink),
				currentLink);
	}

	while(qr.hasMoreElements())
	{
	    Persistable[] pqe = (Persistable[])qr.nextElement();
	    OccurrenceableLink currentLink = (OccurrenceableLink)pqe[0];
	    UsesOccurrence currentUsesOccurrence = (UsesOccurrence)pqe[1];
        PathOccurrence currentPoX = (PathOccurrence)pqe[2]; 
		
	    try
	    {
		OccurrenceableLink copyOfCurrentLink = (OccurrenceableLink)
		    tempVectorLinks.get(PersistenceHelper.getObjectIdentifier(currentLink));
		// A link that has no rows keeps a null vector rather than an empty one.
		if(copyOfCurrentLink.getUsesOccurrenceVector() == null)
		{
		    copyOfCurrentLink.setUsesOccurrenceVector(new Vector());
		}
		Vector targetVectorOfLink =
                        copyOfCurrentLink.getUsesOccurrenceVector();
		// Path occurrence and uses occurrence are linked both ways, and the uses occurrence is
		// pointed at the caller's link instance.
		if(currentPoX != null) {
            currentUsesOccurrence.setPathOccurrence(currentPoX);
			currentPoX.setUses(currentUsesOccurrence);
		}

        currentUsesOccurrence.setLink( copyOfCurrentLink );  
		targetVectorOfLink.add( currentUsesOccurrence );
	    }
	    catch(WTPropertyVetoException wtpve)
	    {
	    	
		throw new WTException(wtpve);
	    }
	}
	return occurrenceableLinks;
    }

    /**
     * For each OccurrenceableLink in the input vector, populate the
     * PathOccurrence objects for that OccurrenceableLink.
     */
    public Vector getPopulatedOccurrenceableLinks( Vector occurrenceableLinks )
	throws WTException
    {
			// Null or empty input is returned as it came.
			if(occurrenceableLinks == null || occurrenceableLinks.size() == 0) {
				return occurrenceableLinks;
			}

		// first check to make sure that there even is a path
		// occurrence for this link. To find out, check the first element
		// of the vector. If the first element has a restricted object, then
		// all elements in the list do
		boolean findOccurrence = OccurrenceHelper.requiresRootPathOccurrence(
				(OccurrenceableLink)occurrenceableLinks.firstElement());
		if(findOccurrence)
		{
	    // for the input list of OccurrenceableLink objects, get all the
	    // UsesOccurrence and PathOccurrence objects using a Query and then
	    // properly populate the OccurrenceableLink vector by using a hashtable
	    // and the object identifiers of occurrenceableLinks.
	    QueryResult qr = getOccurrences( occurrenceableLinks, null );

	    // Same population as the path-scoped form with a null root path, except that only the uses
	    // occurrence points to its path occurrence and its link is not reset.
	    Hashtable tempVectorLinks = new Hashtable();
	    for(int i = 0; i < occurrenceableLinks.size(); i++)
	    {
		OccurrenceableLink currentLink =
		    (OccurrenceableLink)occurrenceableLinks.elementAt(i);
		currentLink.setUsesOccurrenceVector(null);

		tempVectorLinks.put(PersistenceHelper.getObjectIdentifier(currentLink),
							currentLink);
	    }

	    while(qr.hasMoreElements())
	    {
		Persistable[] pqe = (Persistable[])qr.nextElement();
		OccurrenceableLink currentLink = (OccurrenceableLink)pqe[0];
		UsesOccurrence currentUsesOccurrence = (UsesOccurrence)pqe[1];
		PathOccurrence currentPoX = (PathOccurrence)pqe[2];
			
		OccurrenceableLink copyOfCurrentLink = (OccurrenceableLink)
		    tempVectorLinks.get(PersistenceHelper.getObjectIdentifier(currentLink));
		if(copyOfCurrentLink.getUsesOccurrenceVector() == null)
		{
		    copyOfCurrentLink.setUsesOccurrenceVector(new Vector());
		}
		Vector targetVectorOfLink = copyOfCurrentLink.
			getUsesOccurrenceVector();
		if(currentPoX != null) {
		    currentUsesOccurrence.setPathOccurrence(currentPoX);
		}
		targetVectorOfLink.add(currentUsesOccurrence);
	    }
	    return occurrenceableLinks;
	}
	else
	{
	    // We did not find the occurs to be restricted, so we can just do
	    // a query for the usesOcurrences.
	    QueryResult qr = getUsesOccurrences(occurrenceableLinks);

	    // Without path occurrences, rows are [link, uses occurrence]; rows whose link is not among
	    // the inputs are ignored.
	    Hashtable tempVectorLinks = new Hashtable();
	    for(int i = 0; i < occurrenceableLinks.size(); i++)
	    {
		OccurrenceableLink currentLink =
		    (OccurrenceableLink)occurrenceableLinks.elementAt(i);
		currentLink.setUsesOccurrenceVector(null);
		tempVectorLinks.put(PersistenceHelper.getObjectIdentifier(currentLink),
							currentLink);
	    }
			while ( qr.hasMoreElements() ) {
				Persistable[] pqe = (Persistable[])qr.nextElement();
				OccurrenceableLink currentLink = (OccurrenceableLink)tempVectorLinks.get(PersistenceHelper.getObjectIdentifier(pqe[0]));
				if ( currentLink != null ) {
					if ( currentLink.getUsesOccurrenceVector() == null )
						currentLink.setUsesOccurrenceVector(new Vector());
					currentLink.getUsesOccurrenceVector().add((UsesOccurrence)pqe[1]);
				}
			}
			return occurrenceableLinks;
	}
    }

    /**
     * Query to get <code>UsesOccurrence</code> objects for the
     * given <code>PathOccurrence</code>.
     */
    public QueryResult getUsesOccurrences( PathOccurrence pathOccurrence )
	throws OccurrenceException, WTException
    {
	try
	{
	    // getUsesReference() must be non-null; a reference with a null key returns an empty
	    // result.
	    UsesOccurrenceForeignKey usesReferenceKey =
		(UsesOccurrenceForeignKey)pathOccurrence.getUsesReference().getKey();
	    if (usesReferenceKey==null) {
		return new QueryResult();
	    }
	    // Matches by uses occurrence identifier, so every row carrying that identifier is
	    // returned.
	    QuerySpec querySpec = new QuerySpec(UsesOccurrence.class);
	    querySpec.setDescendantQuery(true);
	    querySpec.setUseBind(true);
	    querySpec.appendWhere
		( new SearchCondition( UsesOccurrence.class, "usesOccurrenceIdentifier",
				       SearchCondition.EQUAL,
				       usesReferenceKey.getUsesId() ), new int[]{0} );
	    return PersistenceHelper.manager.find((StatementSpec)querySpec);
	}
	catch(WTPropertyVetoException wtpve)
	{
	    throw new WTException(wtpve);
	}
    }

	/**
	 *  Returns a <code>WTKeyedMap</code> with the <code>UsesOccurrenceData</code>
	 *  of each <code>UsesOccurrence</code> in the collection
	 */
	public WTKeyedMap getUsesOccurrenceData ( WTCollection objectsToPopulate ) throws WTException {
        // One data query per uses occurrence; each value is a set of that occurrence's data, empty
        // when it has none.
        WTCollection uoc = (WTCollection)objectsToPopulate.subCollection(UsesOccurrence.class);
		WTKeyedMap uob = new WTKeyedHashMap(uoc.size());

		for(Iterator o = uoc.persistableIterator(); o.hasNext();) {
			UsesOccurrence uo = (UsesOccurrence)o.next();
			QueryResult qr = getUsesOccurrenceData(uo);
			WTCollection data = new WTHashSet(qr.size());
			data.addAll(qr);
			uob.put(uo, data);
		}

		return uob;
	}


	/**
	 * Query to get <code>UsesOccurrenceData</code> for the
	 * given <code>UsesOccurrence</code>.
	 *
	 * @param usesOccurrence the uses occurrence for which to query
	 *
	 * @return a <code>QueryResult</code> containing the uses occurrence
	 * data
	 */
    public QueryResult getUsesOccurrenceData( UsesOccurrence usesOccurrence )
	throws WTException
    {
	try
	{
	    // Data is matched through its occurrence reference's data id, so occurrences sharing a
	    // data identifier share these rows.
	    QuerySpec querySpec = new QuerySpec(UsesOccurrenceData.class);
	    querySpec.setDescendantQuery(true);
	    querySpec.setUseBind(true);
	    querySpec.appendWhere
		    ( new SearchCondition( UsesOccurrenceData.class,
							   "occReference.key.dataID",
							   SearchCondition.EQUAL,
							   new Long(usesOccurrence.getUsesOccurrenceDataIdentifier()) ),
			  new int[]{0} );
	    return PersistenceHelper.manager.find((StatementSpec)querySpec);
	}
	catch(WTPropertyVetoException wtpve)
	{
	    throw new WTException(wtpve);
	}
    }

	/**
	 * Query to get the occurrence data of the given classes for the
	 * given <code>UsesOccurrence</code>.
	 *
	 * @param occurrence the uses occurrence for which to query
	 *
	 * @return a <code>QueryResult</code> containing the
	 * occurrence data
	 */
    public QueryResult getUsesOccurrenceData( UsesOccurrence occurrence,
					     Vector classes )
	throws WTException
    {
	try
	{
	    QueryResult qr = new QueryResult();
	    // The same match runs per listed class as a descendant query, with results appended in
	    // list order.
	    for(int i = 0; i < classes.size(); i ++)
	    {
	        Class clsName = (Class)classes.elementAt(i);
	        QuerySpec querySpec = new QuerySpec(clsName);
		    querySpec.setDescendantQuery(true);
		    querySpec.setUseBind(true);
		    querySpec.appendWhere(new SearchCondition(clsName,
							      "occReference.key.dataID",
							      SearchCondition.EQUAL,
							      occurrence.getUsesOccurrenceDataIdentifier() ),
					    	new int[]{0} );
		    QueryResult qr2 = PersistenceHelper.manager.find((StatementSpec)querySpec);
			    qr.append(qr2.getObjectVectorIfc());
	    }
	    return qr;
	}
	catch(WTPropertyVetoException wtpve)
	{
	    throw new WTException(wtpve);
	}
    }

	/**
	 * Query to get <code>UsesOccurrence</code> objects for the
	 * given <code>OccurrenceableLink</code>.
	 *
	 * @param theLinks a vector of <code>OccurrenceableLink</code> objects
	 * for which to query
	 *
	 * @return a <code>QueryResult</code> of link and uses occurrence pairs
	 */
    public QueryResult getUsesOccurrences( Vector theLinks )
	throws WTException
    {
		if(theLinks == null
			|| theLinks.size() == 0) {
			return new QueryResult();
		}

        // Rows are [link, uses occurrence] for the links in the vector; a link without uses
        // occurrences yields no row.
        long[] occLkIds = getOids(theLinks);

		try
		{
	    	QuerySpec qs = new QuerySpec(OccurrenceableLink.class);
	    	qs.setDescendantQuery(true);
			qs.setUseBind(true);
			int ousoi = qs.addClassList(UsesOccurrence.class, true);
			qs.appendWhere( new SearchCondition( OccurrenceableLink.class,"thePersistInfo.theObjectIdentifier.id",occLkIds),new int[]{0});
			qs.appendAnd();
			qs.appendWhere( new SearchCondition( new ClassAttribute(UsesOccurrence.class,"linkReference.key.id"), SearchCondition.EQUAL,
				new ClassAttribute(OccurrenceableLink.class,"thePersistInfo.theObjectIdentifier.id")),new int[]{ousoi,0});
	    	return PersistenceHelper.manager.find((StatementSpec)qs);
		}
		catch(WTPropertyVetoException wtpve)
		{
	    	throw new WTException(wtpve);
		}
    }

	/**
	 * Query to get <code>UsesOccurrence</code> objects for the
	 * given <code>OccurrenceableLink</code>.
	 *
	 * @param link an <code>OccurrenceableLink</code> object
	 * for which to query
	 *
	 * @return a <code>QueryResult</code> containing the uses occurrences
	 */
    public QueryResult getUsesOccurrences( OccurrenceableLink link )
	throws WTException {
   		// Keeps only the second column of each row, dropping the link.
   		Vector vlinks = new Vector (1);
   		vlinks.add(link);
   		QueryResult qr = getUsesOccurrences(vlinks);
		ObjectVectorIfc ov = new ObjectVector();
   		while(qr.hasMoreElements()) {
			Object[] linkuse = (Object[])qr.nextElement();
			ov.addElement(linkuse[1]);
   		}
   		return new QueryResult(ov);
    }

	/**
    * Query to get <code>UsesOccurrence</code> objects for the
    * given <code>UsesOccurrenceContext</code>.
    *
    * @param context the uses occurrence context for which to query
    *
    * @return a <code>QueryResult</code> containing the uses occurrences
    */
   public QueryResult getUsesOccurrences( UsesOccurrenceContext context )
   	throws WTException
   {
	   try
	   {
		   // Matches uses occurrences by context object id.
		   QuerySpec querySpec = new QuerySpec(UsesOccurrence.class);
	       querySpec.setDescendantQuery(true);
		   querySpec.setUseBind(true);
	       querySpec.appendWhere
			   ( new SearchCondition( UsesOccurrence.class,
									  "contextReference.key.id",
									  SearchCondition.EQUAL,
              						  new Long(context.getPersistInfo().getObjectIdentifier().getId()) ),
						   			  new int[]{0} );
		   return PersistenceHelper.manager.find((StatementSpec)querySpec);
	   }
	   catch(WTPropertyVetoException wtpve)
	   {
			throw new WTException(wtpve);
	   }
   }

   /**
	* Returns the <code>UsesOccurrence</code> objects associated with
	* each <code>OccurrenceableLink</code>.
	*/
	public WTKeyedMap getUsesOccurrences( WTCollection occurrenceableLinks ) throws WTException { 

		// Non-link members are ignored; the map holds each link that has at least one uses
		// occurrence, valued by a set of them.
		WTCollection links = occurrenceableLinks.subCollection(OccurrenceableLink.class);
		long[] occLkIds = links.toIdArray();

		try {
		QuerySpec qs = new QuerySpec(OccurrenceableLink.class);
		qs.setDescendantQuery(true);
		qs.setUseBind(true);
		int ousoi = qs.addClassList(UsesOccurrence.class, true);
		qs.appendWhere( new SearchCondition( OccurrenceableLink.class,"thePersistInfo.theObjectIdentifier.id",occLkIds),new int[]{0});
		qs.appendAnd();
		qs.appendWhere( new SearchCondition( new ClassAttribute(UsesOccurrence.class,"linkReference.key.id"), SearchCondition.EQUAL,
		new ClassAttribute(OccurrenceableLink.class,"thePersistInfo.theObjectIdentifier.id")),new int[]{ousoi,0});

		QueryResult qr = PersistenceHelper.manager.find((StatementSpec)qs);

		WTKeyedMap result = new WTKeyedHashMap(qr.size());

		while ( qr.hasMoreElements() ) {
		    Object[] pqe = (Object[])qr.nextElement();
		    Object occlk = pqe[0];
		    Object usecc = pqe[1];
		    if ( ! result.containsKey(occlk) )
			result.put( occlk, new WTHashSet(5) );
		    ((WTCollection)result.get(occlk)).add(usecc);
		}
		return result;
	} catch(WTPropertyVetoException wtpve) {
			throw new WTException(wtpve);
	 }
	}

	/**
	 * Returns the object at the end of the <code>Path</code>.
	 */
    public Persistable getEndOfPath(PathReference path) throws WTException {
        // Delegates to the batch form with one path and returns its entry.
        return (Persistable)getEndOfPaths(path).get(path);
    }

    public Map<PathReference, Persistable> getEndOfPaths(PathReference... paths) throws WTException {
    		// The last element of a path's occurrence id sequence must parse as a long uses
    		// identifier; a sequence ending in 42 looks up identifier 42.
    		if (paths == null || paths.length == 0) {
    			return Collections.emptyMap();
    		}
    		Map usesOccurrenceToPathLookup = new HashMap(WTKeyedHashMap.getInitialCapacity(paths.length));
    		long[] usesOccs = new long[paths.length];
    		int pathCount = 0;
    		for (PathReference path : paths) {
    			String[] occurrenceIdSequence = path.getOccurrenceIdSequence();
    			usesOccs[pathCount] = Long.parseLong(occurrenceIdSequence[occurrenceIdSequence.length - 1]);
    			usesOccurrenceToPathLookup.put(path, usesOccs[pathCount]);
    			pathCount++;
    		}
    		// One query resolves all identifiers to role B references; each path's identifier must
    		// have a result row, since the lookup value is dereferenced directly.
    		Map usesOccurrencesRolebLookup = getRoleBsFromUsesOccurrences(usesOccs);
    		Map referenceToPersistableLookup = new HashMap(WTKeyedHashMap.getInitialCapacity(paths.length));
    		for (Map.Entry<PathReference, Long> lookupEntry : (Set<Map.Entry<PathReference, Long>>)usesOccurrenceToPathLookup.entrySet()) {
    			referenceToPersistableLookup.put(lookupEntry.getKey(),
    					((ObjectReference)usesOccurrencesRolebLookup.get(lookupEntry.getValue())).getObject());
    		}
    		return referenceToPersistableLookup;
    }

	/**
	 * Returns the object at the end of the <code>Path</code>.
	 */
    public Persistable getEndOfPath(PathToOccurrence path) throws WTException {
         return (Persistable)getEndOfPaths(path).get(path);
    }

    public Map<PathToOccurrence, Persistable> getEndOfPaths(PathToOccurrence... paths) throws WTException
	{
    		if (paths == null || paths.length == 0) {
    			return Collections.emptyMap();
    		}
    		long[] usesOccs = new long[paths.length];
    		int pathCount = 0;
    		for (PathToOccurrence path : paths) {
    			// getOccID must parse as a long; equal paths collapse into one map entry.
    			usesOccs[pathCount] = Long.parseLong(path.getOccID());
    			pathCount++;
    		}
    		Map usesOccurrencesRolebLookup = getRoleBsFromUsesOccurrences(usesOccs);
    		Map pathToPersistableLookup = new HashMap(WTKeyedHashMap.getInitialCapacity(paths.length));
    		for (PathToOccurrence path : paths) {
    			pathToPersistableLookup.put(path,
    					((ObjectReference)usesOccurrencesRolebLookup.get(Long.parseLong(path.getOccID()))).getObject());
    		}
    		return pathToPersistableLookup;
    }

    private Map<Long, ObjectReference> getRoleBsFromUsesOccurrences(long[] usesOccs) throws WTException {
        if (usesOccs == null || usesOccs.length == 0) {
            return Collections.emptyMap();
        }
        Map<Long, ObjectReference> roleBReferenceToUsesOccurrenceLookup = new HashMap(WTKeyedHashMap.getInitialCapacity(usesOccs.length));
        try {
            // Distinct rows pair a uses identifier with the role B class name and id, joined
            // through linkReference to link rows restricted to OccurrenceableLink implementers.
            QuerySpec specification = new QuerySpec();
            specification.setDistinct(true);
            specification.setAdvancedQueryEnabled(true);
            int usesOccurrenceEntryIndex = specification.appendClassList(UsesOccurrence.class, false);
            int linkIndex = specification.addClassList(ObjectToObjectLink.class, false);
            ((ClassTableExpression)specification.getFromClause().getTableExpressionAt(linkIndex)).setIncludedInterfaces(
                    Arrays.asList(new Class[] { OccurrenceableLink.class }));
            // select everything so no second queries are necessary
            specification.appendSelect(new ClassAttribute(UsesOccurrence.class, "usesOccurrenceIdentifier"), false);
            specification.appendSelect(new ClassAttribute(ObjectToObjectLink.class, "roleBObjectRef.key.classname"), false);
            specification.appendSelect(new ClassAttribute(ObjectToObjectLink.class, "roleBObjectRef.key.id"), false);
            specification.appendWhere(new SearchCondition(UsesOccurrence.class, "usesOccurrenceIdentifier", usesOccs), new int[] {usesOccurrenceEntryIndex});
            specification.appendAnd();
            specification.appendWhere(new SearchCondition(UsesOccurrence.class, "linkReference.key.id", ObjectToObjectLink.class, "thePersistInfo.theObjectIdentifier.id"), new int[] {usesOccurrenceEntryIndex,linkIndex});

            QueryResult usesOccurrenceRoleBs = PersistenceHelper.manager.find((StatementSpec)specification);
            while (usesOccurrenceRoleBs.hasMoreElements()) {
                Object[] usesOccurrenceRoleBData = (Object[]) usesOccurrenceRoleBs.nextElement();
                // The class name is loaded with Class.forName to build an ObjectReference; an
                // unknown class or any other failure ends up wrapped in WTException.
                roleBReferenceToUsesOccurrenceLookup.put(((Number)usesOccurrenceRoleBData[0]).longValue(),
                        ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(
                                Class.forName((String) usesOccurrenceRoleBData[1]),
                                ((Number) usesOccurrenceRoleBData[2]).longValue())));
            }

            // The role B might be retrieved as a view, so make sure that it is inflated as a good effort
            CollectionsHelper.inflate(new WTArrayList(roleBReferenceToUsesOccurrenceLookup.values()));

            return roleBReferenceToUsesOccurrenceLookup;
        }  catch (Exception ex) {
            throw new WTException(ex);
        }
    }

    /**
     * Returns the persisted UsesOccurrences of the set whose occurrence
     * data is not shared with another UsesOccurrence.
     */
    protected WTSet getUniqueDataSubSet( WTSet set )
        throws WTException
    {
        // Non-persisted members are dropped; each remaining occurrence costs one query, and
        // exactly one row with its data identifier, itself, makes it unique.
        WTSet persistedSubSet = CollectionsHelper.getPersistedSubSet(set,true);
        WTSet returnSet = new WTHashSet(persistedSubSet.size());
        Iterator iter = persistedSubSet.persistableIterator();

        try
        {
            while( iter.hasNext() )
            {
                UsesOccurrence element = (UsesOccurrence) iter.next();
                QuerySpec querySpec = new QuerySpec (UsesOccurrence.class);
                querySpec.setDescendantQuery(true);
                querySpec.setUseBind(true);

                querySpec.appendWhere
                        ( new SearchCondition( UsesOccurrence.class,
                                               "usesOccurrenceDataIdentifier",
                                               SearchCondition.EQUAL,
                                               element.getUsesOccurrenceDataIdentifier() ),
                          new int[]{0} );

                QueryResult qrResult = PersistenceHelper.manager.find( (StatementSpec) querySpec );
                if (qrResult != null && qrResult.size() == 1)
                    returnSet.add(element);
            }
            return returnSet;
        }
        catch(WTPropertyVetoException wtpve)
        {
            throw new WTException(wtpve);
        }
    }

    /**
     * Returns the persisted UsesOccurrences of the set whose occurrence
     * data is shared with another UsesOccurrence.
     */
    protected WTSet getNonUniqueDataSubSet( WTSet set )
        throws WTException
    {
        // Complement of getUniqueDataSubSet over the persisted members: any count other than one,
        // or a null result, marks the data as shared.
        WTSet persistedSubSet = CollectionsHelper.getPersistedSubSet(set,true);
        WTSet returnSet = new WTHashSet(persistedSubSet.size());
        Iterator iter = persistedSubSet.persistableIterator();

        try
            {
            while( iter.hasNext() )
                {
                UsesOccurrence element = (UsesOccurrence) iter.next();
                QuerySpec querySpec = new QuerySpec (UsesOccurrence.class);
                querySpec.setDescendantQuery(true);
                querySpec.setUseBind(true);

                querySpec.appendWhere
                        ( new SearchCondition( UsesOccurrence.class,
                                               "usesOccurrenceDataIdentifier",
                                               SearchCondition.EQUAL,
                                               element.getUsesOccurrenceDataIdentifier() ),
                          new int[]{0} );

                QueryResult qrResult = PersistenceHelper.manager.find( (StatementSpec) querySpec );
                if (qrResult == null || qrResult.size() != 1)
                    returnSet.add(element);
                }
            return returnSet;
            }
        catch(WTPropertyVetoException wtpve)
            {
            throw new WTException(wtpve);
            }
    }

	/**
	 * Saves the <code>CombinedPathOccurrenceData</code>.
	 */
	public CombinedPathOccurrenceData saveCombinedPathOccurrenceData( CombinedPathOccurrenceData pathData )
		throws WTException {
			// The save runs with MODIFY_OCCURRENCE_DATA_KEY set, which lets processPreModifyEvent
			// accept changes to existing data iterations.
			return (CombinedPathOccurrenceData)saveIteratedOccurrenceData(pathData);
	}

    /**
     * Saves the <code>PathOccurrenceData</code>.
     */
    public PathOccurrenceData savePathOccurrenceData( PathOccurrenceData pathData )
	throws WTException {
		// Same rule as the combined path form: the key is held only for this one save.
		return (PathOccurrenceData)saveIteratedOccurrenceData(pathData);
    }

    /**
     * Saves the <code>UsesOccurrence</code> and the associated
     * <code>UsesOccurrenceData</code>.
     */
    public QueryResult saveUsesOccurrenceAndData( UsesOccurrence newUsesOccurrence,
						  Vector usesOccurrenceDataVector )
	throws WTException
    {
	// No data is deleted in this form.
	return saveUsesOccurrenceAndData(newUsesOccurrence,
					 usesOccurrenceDataVector,
					 null);
    }

    /**
     * Saves the <code>UsesOccurrence</code> and the associated
     * <code>UsesOccurrenceData</code>. Any <code>UsesOccurrenceData</code>
     * objects in the vector may be shared among different
     * <code>UsesOccurrence</code> objects.
     *
     * @param newUsesOccurrence the uses occurrence to save
     *
     * @param usesOccurrenceDataVector the data objects to be saved
     * along with the occurrence data. The data in this vector will be
     * associated with the uses occurrence in the database when this
     * method returns.
     *
     * @param deletedOccurrenceData the data objects to delete
     */
    public QueryResult saveUsesOccurrenceAndData( UsesOccurrence newUsesOccurrence,
						  Vector usesOccurrenceDataVector,
						  Vector deletedOccurrenceData )
	throws WTException {
	// Everything below runs with MODIFY_OCCURRENCE_DATA_KEY set, so the data writes pass the
	// modifiability checks; the finally block removes it on every exit.
	MethodContext.getContext().put
	    ( MODIFY_OCCURRENCE_DATA_KEY, MODIFY_OCCURRENCE_DATA_KEY );

	try {
		// use the using object of an iterated usage link as the context
		OccurrenceableLink usedLink = newUsesOccurrence.getLink();
		// For an iterated usage link, a using iteration that is a UsesOccurrenceContext becomes
		// the context, replacing any context set before.
		if(usedLink instanceof IteratedUsageLink) {
			Iterated assemblyComponent = ((IteratedUsageLink)usedLink).getUsedBy();
			if(assemblyComponent instanceof UsesOccurrenceContext) {
				try {
					newUsesOccurrence.setContext((UsesOccurrenceContext)assemblyComponent);
				} catch (WTPropertyVetoException wtpve) {
					throw new WTException(wtpve);
				}
			}
		}
	    // handle not persisted state
	    if(!PersistenceHelper.isPersistent(newUsesOccurrence))
	    {
			// handled unpersisted occurrences
			try
			{
				// A new occurrence always receives a fresh data identifier; its occurrence
				// identifier is replaced unless it is non-zero and the pre-assigned flag is TRUE.
				newUsesOccurrence.setUsesOccurrenceDataIdentifier (
					getNextSequence(true) );
				if( newUsesOccurrence.getUsesOccurrenceIdentifier()==0
						|| ! usePreassignedOccurrenceId() ) {
					newUsesOccurrence.setUsesOccurrenceIdentifier ( getNextSequence(false) );
				}

				// The global id is recomputed unless the pre-assigned flag is TRUE;
				// computeAndSetGlobalOccurrenceId changes nothing while the identifier is 0.
				if ( ! usePreassignedOccurrenceGlobalId() ) {
					computeAndSetGlobalOccurrenceId(newUsesOccurrence);
				}
			}
			catch(WTPropertyVetoException wtpve)
			{
				throw new WTException(wtpve);
			}
			// New occurrences never merge with registered data; the supplied vector is saved as
			// given.
			return simpleSaveUsesOccurrenceAndData
				(newUsesOccurrence, usesOccurrenceDataVector);
		}

	    // handle no modify and no delete
	    if( usesOccurrenceDataVector==null && deletedOccurrenceData==null)
	    {
		// With both vectors null only the occurrence itself is saved.
		return simpleSaveUsesOccurrenceAndData(newUsesOccurrence,
						       usesOccurrenceDataVector);
	    }

	    // handle unique data case
	    if(isDataUnique(newUsesOccurrence))
	    {
		// remove the deleted data before saving
	    	if (deletedOccurrenceData != null) {
	    		// When the occurrence alone holds its data, the deleted entries are removed
	    		// directly and the supplied data is saved in place.
	    		WTSet deletedSet = new WTHashSet(deletedOccurrenceData.size());
	    		deletedSet.addAll(deletedOccurrenceData);
	    		PersistenceServerHelper.manager.remove(deletedSet);
	    	}
		return simpleSaveUsesOccurrenceAndData(newUsesOccurrence,
						       usesOccurrenceDataVector);
	    }

		// Shared data is never edited in place: registered A, B, C with supplied [A] and deleted
		// [B] give merged [A, C], which is copied under a new data identifier while A, B, C stay
		// with the other occurrences.
		Vector mergedData = addMissingUsesOccurrenceData(newUsesOccurrence,
					usesOccurrenceDataVector, deletedOccurrenceData);

	    // at that point, we are modifying shared data. Give the
	    // occurrence a new, unique, UsesOccurrenceData identifier and
	    // save copies of the merged data with it, so the change does
	    // not reach the other occurrences sharing the data.
	    try
	    {
		newUsesOccurrence.setUsesOccurrenceDataIdentifier
		    ( getNextSequence(true) );
		Vector newUsesOccurrenceDataVector =
		    new Vector(mergedData.size());
		for(int i = 0; i < mergedData.size(); i++)
		{
		    UsesOccurrenceData registeredData =
			(UsesOccurrenceData)mergedData.elementAt(i);
		    // duplicate also copies the IBA values of persisted data, so the copies keep their
		    // attributes.
		    UsesOccurrenceData data = duplicate
			( registeredData );
		    data.setOccReference
			( DataOccurrenceReference.
			  newDataOccurrenceReference(newUsesOccurrence) );
		    newUsesOccurrenceDataVector.addElement(data);
		}

		return simpleSaveUsesOccurrenceAndData
		    (newUsesOccurrence, newUsesOccurrenceDataVector);
	    }
	    catch(WTPropertyVetoException wtpve)
	    {
		throw new WTException(wtpve);
	    }
	}
	finally
	{
	    MethodContext.getContext().remove( MODIFY_OCCURRENCE_DATA_KEY );
	}
    }

    private boolean usePreassignedOccurrenceId() throws WTException {
        Boolean uoi = (Boolean)Transaction.getGlobalMap().
                          get(SOS_USE_PRE_ASSIGNED_OCCURRENCE_ID);
        // Only Boolean.TRUE enables the flag; a missing entry counts as false.
        return uoi!=null && uoi.booleanValue();
    }

    private boolean usePreassignedContext() throws WTException {
		Boolean uoc = (Boolean)Transaction.getGlobalMap().
		get( SOS_USE_PRE_ASSIGNED_OCCURRENCE_CONTEXT );
		// Only Boolean.TRUE enables the flag; a missing entry counts as false.
		return uoc!=null && uoc.booleanValue();
	}

	private boolean usePreassignedOccurrenceGlobalId() throws WTException {
		Boolean uoi = (Boolean)Transaction.getGlobalMap().
						   get(SOS_USE_PRE_ASSIGNED_OCCURRENCE_ID);
		// Reads the same transaction key as usePreassignedOccurrenceId, so identifier reuse and
		// global id reuse switch together.
		return uoi!=null && uoi.booleanValue();
	}

	/**
	 * Saves the objects in the <code>WTKeyedMap</code> and their values
	 * as a <code>UsesOccurrence</code> and  <code>UsesOccurrenceData</code>
	 *
	 */
	public WTCollection saveUsesOccurrenceAndData( WTKeyedMap occBranchMap )
		throws WTException {
			// No data is deleted in this form.
			return saveUsesOccurrenceAndData(occBranchMap, null);
	}

	/**
	 * Saves the objects in the <code>WTKeyedMap</code> and their values
	 * as a <code>UsesOccurrence</code> and  <code>UsesOccurrenceData</code>
	 *
	 */
	public WTCollection saveUsesOccurrenceAndData( WTKeyedMap occBranchMap,
										 WTKeyedMap dataToDeleteMap )
	throws WTException {
		if ( log.isDebugEnabled() ) log.debug("Enter - Save " + occBranchMap.size() + " occurrences with occurrence data");
		if(VERBOSE) {
			System.out.println("ENTER - saveUsesOccurrenceAndData...");
			if (occBranchMap != null) {
				System.out.println("   occDataMap: " + occBranchMap);
			} else {
				System.out.println("   occDataMap: null");
			}
			if (dataToDeleteMap != null) {
				System.out.println("   occDataToDeleteMap: " + dataToDeleteMap);
			} else {
				System.out.println("   occDataToDeleteMap: null");
			}
		}
	   	// MODIFY_OCCURRENCE_DATA_KEY covers every data write below, including the nested simple
	   	// saves; the finally block removes it.
	   	MethodContext.getContext().put(MODIFY_OCCURRENCE_DATA_KEY, MODIFY_OCCURRENCE_DATA_KEY);

	   	try {
	   		WTCollection ret = new WTArrayList();
	   		WTCollection savedOccurrences = new WTHashSet(occBranchMap.size());

	   		// Keys that are not uses occurrences are ignored; with none left the empty result
	   		// returns at once.
	   		WTCollection occurrences = occBranchMap.wtKeySet().subCollection(UsesOccurrence.class);
	   		if(occurrences == null || occurrences.size() == 0) {
	   			//nothing to do
	   			return savedOccurrences;
	   		}

	   		// Condition the cotext.
	   		boolean usePreassignedContext = usePreassignedContext();
	   		boolean usePreassignedOccurrenceId = usePreassignedOccurrenceId();
	   		boolean usePreassignedOccurrenceGlobalId = usePreassignedOccurrenceGlobalId();
			
	    if(occurrences != null && occurrences.size() > 0) {
	        WTValuedMap its = new WTValuedHashMap(occurrences.size());
	        Iterator itr = occurrences.persistableIterator();
	        while(itr.hasNext()) {
	            // Only occurrences whose link is an IteratedUsageLink are carried forward: with
	            // the pre-assigned context flag on and a context set they go straight into ret,
	            // otherwise they wait in its for context resolution.
	            UsesOccurrence tuo = (UsesOccurrence)itr.next();
				ObjectReference ror = tuo.getLinkReference();
				if ( IteratedUsageLink.class.isAssignableFrom(ror.getReferencedClass()) ) {
					if ( tuo.getContext()!=null && usePreassignedContext ) {
						ret.add(tuo);
					} else {
	            		its.put(tuo,ror);
					}
				} 
	        }
			WTCollection iteratedObjects = its.wtKeySet();
	        if(iteratedObjects != null && iteratedObjects.size() > 0) {
	            // Links are inflated in one batch before their role A is inspected.
	            its.wtValues().inflate();
	            // Run through the collection of Iterated and see if there
	            // captured context is a UsesOccurrenceContext. If so, set
	            // the context on the item
	            WTValuedMap uocStorage = new WTValuedHashMap(iteratedObjects.size());
	            itr = iteratedObjects.persistableIterator();
	            while(itr.hasNext()) {
	                UsesOccurrence iuo = (UsesOccurrence)itr.next();
	                IteratedUsageLink iul = (IteratedUsageLink)its.getPersistable(iuo);
	                WTReference iteratedRef = iul.getRoleAObjectRef();
	                // An occurrence joins ret only if its link's role A is a
	                // UsesOccurrenceContext; the rest are not saved by this call.
	                if(UsesOccurrenceContext.class.isAssignableFrom(iteratedRef.
								getReferencedClass())) {
									ret.add(iuo);
									uocStorage.put(iuo, iteratedRef);
	                }
	            }
	            WTCollection uocs = uocStorage.wtKeySet();
	            if(uocs != null && uocs.size() > 0) {
	                // The role A contexts are inflated together, then each pending occurrence
	                // receives its context object.
	                uocStorage.wtValues().inflate();
	                // At this stage, the ret collection contains the
	                // potentially large list of UsesOccurrence objects
	                // with context set. Set the context to the objects
	                // that are iterated.
	                itr = uocs.persistableIterator();
	                try {
	                    while(itr.hasNext()) {
	                        UsesOccurrence tuo = (UsesOccurrence)itr.next();
							if(VERBOSE) {
								System.out.println("  usesOcc: "+tuo.getName()+", "+ObjectReference.newObjectReference(tuo));
							}
							tuo.setContext((UsesOccurrenceContext)uocStorage.getPersistable(tuo));
							if(VERBOSE) {
	                        	System.out.println("     UsesOccurrence, "+ObjectReference.newObjectReference(tuo)+", context set to "+(UsesOccurrenceContext)uocStorage.getPersistable(tuo));
							}
	                    }
	                } catch (WTPropertyVetoException wtpve) {
	                	throw new WTException(wtpve);
	                }
	            }
	        }
	    }

		// ret is split by persistence state: persisted occurrences follow the update branches and
		// new ones receive identifiers further down.
		WTArrayList persistedAlreadyCollection = (WTArrayList)ret;
	    WTSet persistedSubSet = CollectionsHelper.
				getPersistedSubSet( persistedAlreadyCollection, true );
		if((persistedSubSet != null) && (persistedSubSet.size() > 0)) {
	    if(VERBOSE) {
	    	System.out.println("      Persisted SubSet: "+ persistedSubSet);
	    }
	     // Deal with already persisted elements that have context
	     // set.
	     	WTKeyedMap deleteData = new WTKeyedHashMap(persistedSubSet.size());
			boolean hasDataToSave = false;
			Iterator iter = persistedSubSet.persistableIterator();
	       	// deleteData maps each persisted occurrence to the data supplied for it in
	       	// occBranchMap, and hasDataToSave notes whether any of it is non-empty.
	       	while (iter.hasNext()) {
	       		 // key is the persisted UsesOccurrence, value is the
	       		 // collection of data belonging to the occ
				UsesOccurrence usesOccurrence = (UsesOccurrence)iter.next();
				WTCollection usesOccurrenceData = (WTCollection)occBranchMap.get(usesOccurrence);
				if(usesOccurrenceData != null && usesOccurrenceData.size() > 0) {
					hasDataToSave = true;
				}
	       		deleteData.put(usesOccurrence,
	       				       usesOccurrenceData);
	       	}
			// With no data and no deletions the occurrences are saved with their supplied map
			// entries and nothing is merged.
			if(!hasDataToSave && (dataToDeleteMap==null || dataToDeleteMap.size()<1)) {
	   	    	if(VERBOSE) {
					System.out.println("    no occData and nothing to delete, just save.");
				}
	       		WTCollection c = simpleSaveUsesOccurrenceAndData(deleteData);
				if(VERBOSE) {
					System.out.println("    updated collection: "+c);
				}
	       	    savedOccurrences.addAll(c);
	       	} else {
				// Otherwise occurrences that alone hold their data are updated in place, and those
				// sharing data receive copies.
				WTSet uniqueOccurrenceData = getUniqueDataSubSet( persistedSubSet );
				if((uniqueOccurrenceData != null) && (uniqueOccurrenceData.size() > 0))	{
					if(VERBOSE) {
						System.out.println("         Unique Data SubSet: "+uniqueOccurrenceData);
					}
					// Deletions are gathered across the keyed occurrences that own their data into
					// one set so they are removed in a single call.
					if(dataToDeleteMap!=null && dataToDeleteMap.size()>0) {
						WTSet deletedSet;
						WTCollection deletedKeys = dataToDeleteMap.wtKeySet().subCollection(UsesOccurrence.class);
						deletedSet = new WTHashSet(deletedKeys.size());
						// Deletions are taken only for keys in the unique subset; deletions listed
						// under a unique U1 and a shared U2 remove only U1's entries here.
						for ( Iterator di = deletedKeys.queryKeyIterator(); di.hasNext(); ) {
							QueryKey dk = (QueryKey)di.next();
							if ( !uniqueOccurrenceData.contains(dk) )
								continue;
							WTCollection deleteThese = (WTCollection)dataToDeleteMap.get(dk);
							if ( deleteThese!=null && deleteThese.size()>0 )
								deletedSet.addAll(deleteThese);
						}
						// Now delete things
						PersistenceServerHelper.manager.remove(deletedSet);
					}
					// Unique occurrences are saved with the data supplied for them.
					WTKeyedMap uniqueData = new WTKeyedHashMap(uniqueOccurrenceData.size());
					for ( Iterator ui = uniqueOccurrenceData.persistableIterator(); ui.hasNext(); ) {
						Persistable uo = (Persistable)ui.next();
						uniqueData.put(uo, deleteData.get(uo));
					}
					savedOccurrences.addAll( simpleSaveUsesOccurrenceAndData(uniqueData) );
				}
				WTSet nonUniqueOccurrenceData = getNonUniqueDataSubSet( persistedSubSet );
				if ((nonUniqueOccurrenceData != null) && (nonUniqueOccurrenceData.size() > 0)) {
					if(VERBOSE) {
						System.out.println("         NonUnique Data SubSet: "+nonUniqueOccurrenceData);
					}
					// Merges the supplied data with registered data not marked for deletion, per
					// occurrence key.
					WTKeyedMap mergedData = addMissingUsesOccurrenceData(deleteData, dataToDeleteMap);
					
					if(mergedData != null && mergedData.size() > 0) {
						try {
							WTCollection occurrenceCollection = mergedData.wtKeySet();
							WTKeyedMap occBranchMap1 = new WTKeyedHashMap(mergedData.size());
							for ( Iterator i = occurrenceCollection.persistableIterator(); i.hasNext(); ) {
								UsesOccurrence un = (UsesOccurrence)i.next();
								WTCollection unodata = (WTCollection)mergedData.get(un);
								// Each occurrence in the merged map takes a fresh data identifier,
								// one pool call each, and receives duplicates of its merged data
								// pointed at it, leaving the shared originals untouched.
								un.setUsesOccurrenceDataIdentifier(getNextDataIdSequence());
		       	    			if (unodata != null) {
									WTCollection dataCollection = new WTHashSet(unodata.size());
									Iterator dataIterator = unodata.persistableIterator();
									while(dataIterator.hasNext()) {
			       	    				UsesOccurrenceData registeredData =(UsesOccurrenceData)dataIterator.next();
			       	    				UsesOccurrenceData data = duplicate(registeredData);
										data.setOccReference(DataOccurrenceReference.newDataOccurrenceReference(un));
										dataCollection.add(data);
									}
									occBranchMap1.put(un, dataCollection);
								}
							}
							savedOccurrences.addAll( simpleSaveUsesOccurrenceAndData(occBranchMap1) );
						} catch (WTPropertyVetoException wtpve) {
			   	        	throw new WTException(wtpve);
						}
					}
				}
			}
		}

		WTSet nonPersistedSubSet = CollectionsHelper.
  				getNonPersistedSubSet( persistedAlreadyCollection, true );
		// New occurrences draw data and occurrence identifiers in two batches sized by their count
		// instead of one pool call per occurrence.
		if((nonPersistedSubSet != null) && (nonPersistedSubSet.size() > 0)) {

			// allocate occurrence and occurrence data identifiers without
   	        // hitting the database for every entry.
            long[] dataOccDataIdentifiers =
    	            getNextDataIdSequence(nonPersistedSubSet.size());
            long[] occurrenceDataIdentifiers =
                        getNextIdSequence(nonPersistedSubSet.size());

			// j and k advance separately because an occurrence identifier is consumed only when
			// one is assigned; three new occurrences, one pre-assigned 77 with the flag on, use
			// three data identifiers but two occurrence identifiers.
			int j = 0;
			int k = 0;
	        if(VERBOSE) {
	        	System.out.println("      NonPersisted SubSet: "+nonPersistedSubSet);
	        }

	        WTKeyedMap nonPersistedMap =
	             new WTKeyedHashMap(nonPersistedSubSet.size());

	        Iterator iter = nonPersistedSubSet.persistableIterator();

	        try
	        {
	            while(iter.hasNext()) {
					UsesOccurrence nonPersistedOccurrence = (UsesOccurrence)iter.next();
					nonPersistedOccurrence.setUsesOccurrenceDataIdentifier(dataOccDataIdentifiers[k++]);
					if(nonPersistedOccurrence.getUsesOccurrenceIdentifier()==0
							|| ! usePreassignedOccurrenceId ) {
						nonPersistedOccurrence.setUsesOccurrenceIdentifier(occurrenceDataIdentifiers[j++]);
					}

					if ( ! usePreassignedOccurrenceGlobalId ) {
						computeAndSetGlobalOccurrenceId(nonPersistedOccurrence);
					}

					// The supplied data of each new occurrence is carried into the save map.
					nonPersistedMap.put(nonPersistedOccurrence,
										occBranchMap.get
											(nonPersistedOccurrence));
	            }
			} 
			catch(WTPropertyVetoException wtpve) 
			{
	        	throw new WTException(wtpve);
	        }
	        savedOccurrences.addAll( simpleSaveUsesOccurrenceAndData(nonPersistedMap) );			
	    }			
			if (VERBOSE) {
				System.out.println("EXIT - saveUsesOccurrenceAndData...");
				System.out.println("   return collection: "+savedOccurrences);
			}
			if ( log.isDebugEnabled() ) log.debug("Exit - Saved " + occBranchMap.size() + " occurrences with occurrence data");
			return savedOccurrences;
		} 
		finally {
			MethodContext.getContext().remove( MODIFY_OCCURRENCE_DATA_KEY );
		}
	}

	public void setSkipValidation(boolean skipValidation) throws WTException {
		// Puts or removes the key in the current method context, so the setting lasts until
		// removed or until the context ends.
		if(skipValidation) {
			MethodContext.getContext().put(SKIP_OCCURRENCE_VALIDATION_KEY, SKIP_OCCURRENCE_VALIDATION_KEY);
		} else {
			MethodContext.getContext().remove(SKIP_OCCURRENCE_VALIDATION_KEY);
		}
	}

	protected WTCollection simpleSaveUsesOccurrenceAndData(WTKeyedMap occAndDataMap)
	throws WTException {
		// Callers must hold MODIFY_OCCURRENCE_DATA_KEY, since the data save below needs it; this
		// method sets only SAVE_OCCURRENCE_KEY.
		WTCollection savedCollection = new WTHashSet(occAndDataMap.size());
		WTCollection occurrenceBranches = occAndDataMap.wtKeySet().subCollection(UsesOccurrence.class);
		if(VERBOSE) {
			Iterator i = occurrenceBranches.persistableIterator();
			while(i.hasNext()) {
				UsesOccurrence uo = (UsesOccurrence)i.next();
				System.out.println("about to save usesOcc: "+uo.getName());
				System.out.println("               objRef: "+ObjectReference.newObjectReference(uo));
				System.out.println("              context: "+uo.getContext());
			}
		}
        // Occurrences and data are written in one transaction; tr is set to null after commit so
        // the finally block can tell success from failure.
        Transaction tr = new Transaction();
        try {
            tr.start();
		    try {
				// SAVE_OCCURRENCE_KEY authorizes the occurrence save in the PRE_STORE and
				// PRE_MODIFY checks and is removed right after, so the data save runs without it.
				MethodContext.getContext().put(SAVE_OCCURRENCE_KEY, SAVE_OCCURRENCE_KEY);
				occurrenceBranches = PersistenceHelper.manager.save(occurrenceBranches);
				MethodContext.getContext().remove(SAVE_OCCURRENCE_KEY);
				savedCollection.addAll(occurrenceBranches);
				Iterator savedItr = occurrenceBranches.persistableIterator();
				WTCollection occurrenceDataSaveCol = new WTHashSet(occurrenceBranches.size());
				while(savedItr.hasNext()) {
					UsesOccurrence element = (UsesOccurrence)savedItr.next();
					if(VERBOSE) {
						System.out.println("saved usesOcc: "+element.getName());
					}
					// get the Collection of data that belongs to the original
					// UsesOccurrence from the WTKeyedMap, but save the persisted
					// version
	            	WTCollection occurrenceDatas = (WTCollection)occAndDataMap.get(element);
	            	if(occurrenceDatas != null) {
	                	Iterator occDataItr = occurrenceDatas.persistableIterator();
	                	while(occDataItr.hasNext()) {
							UsesOccurrenceData occData = (UsesOccurrenceData)occDataItr.next();
							// Each data object is pointed at the saved occurrence before it is
							// saved.
							occData.setOccReference(DataOccurrenceReference.newDataOccurrenceReference(element));
							occurrenceDataSaveCol.add(occData);
						}
					}
				}
				// The data of all occurrences is saved in one call, skipped when there is none.
				if ( ! occurrenceDataSaveCol.isEmpty() )
					savedCollection.addAll(PersistenceHelper.manager.save(occurrenceDataSaveCol));
				tr.commit();
				tr = null;
		    } catch (WTPropertyVetoException wtpve) {
		        throw new WTException(wtpve);
		    }
	
		} finally {
		    // On failure the transaction is rolled back and the key removed, in case the
		    // occurrence save threw before clearing it; the exception still propagates.
		    if ( tr != null ) {
				// signal can't save the data
				tr.rollback();
		        MethodContext.getContext().remove(SAVE_OCCURRENCE_KEY);
				savedCollection = new WTHashSet();
		    }
        }

		return savedCollection;
	}

	/**
	 *  Saves the persisted <code>UsesOccurrence</code>s of the collection.
	 */
	public void updateUsesOccurrenceIdentifiers( WTCollection parts )
		throws WTException {
		// Only persisted uses occurrences of the collection are saved; new ones are left out.
		WTSet p =  (WTSet) (CollectionsHelper.
			getPersistedSubSet(parts, true)).subCollection(UsesOccurrence.class);

		p.persistableIterator();

		Transaction tr = new Transaction();
		try {
			tr.start();
			// The save runs with SAVE_OCCURRENCE_KEY so it passes the modify check; the finally
			// block removes the key on success and failure alike.
			MethodContext.getContext().put(SAVE_OCCURRENCE_KEY, SAVE_OCCURRENCE_KEY);
			PersistenceHelper.manager.save(p);
			tr.commit();
			tr = null;
		} finally {
			if ( tr !=null ) tr.rollback();
            MethodContext.getContext().remove( SAVE_OCCURRENCE_KEY );
		}
		return;
	}


    protected void ensureEachLinkIsSeperateObject(Persistable[][][] usages) {
		// An IdentityHashMap tracks link instances by reference, not equals; the second and later
		// appearances of one instance are replaced in the array by a PersistenceCloner clone, so
		// every cell holds its own object.
		IdentityHashMap refHashMap = new IdentityHashMap();
		for(int i = 0; i < usages.length; i++) {
			if(usages[i] != null) {
				for(int j = 0; j < usages[i].length; j++) {
				    OccurrenceableLink oax = (OccurrenceableLink)usages[i][j][0];
					if(refHashMap.containsKey(oax)) {
						PersistenceCloner pc = new PersistenceCloner(oax);
						oax = (OccurrenceableLink)pc.getClone();
						// set the new reference
						usages[i][j][0] = oax;
					}
					refHashMap.put(oax, null);
				}
			}
		}
    }

	protected OccurrenceableLink getPathDataPopulatedOccurrenceableLink( OccurrenceableLink originalLinkObject,
		  PathOccurrenceContext newContext, Class type ) throws WTException
	{
		// get the vector of UsesOccurrenceObjects
		Vector usesOccurrenceVector = originalLinkObject.getUsesOccurrenceVector();
		// A link not yet populated with uses occurrences is returned unchanged.
		if(usesOccurrenceVector == null) {
			return originalLinkObject;
		}
		for(int i = 0; i < usesOccurrenceVector.size(); i++) {
			UsesOccurrence usuoc = (UsesOccurrence)usesOccurrenceVector.get(i);

			PathOccurrence superPathOcc = usuoc.getPathOccurrence();
			if(superPathOcc != null) {
				// Only uses occurrences with an attached path occurrence are looked up; of the
				// matching latest data, only the first element is added to the path's data vector,
				// created on demand.
				QueryResult qr = getPathOccurrenceData(superPathOcc, newContext,type);
				if(qr != null && qr.hasMoreElements()) {
					Vector containedVector = superPathOcc.getOccurrenceDataVector();
					if(containedVector == null) {
						containedVector = new Vector(1);
						try {
							superPathOcc.setOccurrenceDataVector(containedVector);
						} catch (WTPropertyVetoException wtpve) {
							throw new WTException(wtpve);
						}
					}
					containedVector.add(qr.nextElement());
				}
			}
		}
		return originalLinkObject;
	}

	public static long[] getOids(Vector v)
	{
		// Null or empty input yields a one-element array holding 0 rather than an empty array.
		long[] result = {0L};
		if (v==null || v.size()==0)
			return result;
		int c = v.size();
		long[] oids = new long[c];
		// Elements must be persisted Persistables; ids are read from their object identifiers in
		// vector order.
		for ( int i = 0; i<c; i++ ) {
			Persistable p = (Persistable)v.get(i);
			oids[i] = p.getPersistInfo().getObjectIdentifier().getId();
		}
		return oids;
	}

	protected Occurrence duplicate(Occurrence occ) throws WTException
    {
        try {
    	    // A deep copy is made by a Java serialization round trip, so every serialized field,
    	    // identifiers included, is copied; each stream is closed in a finally block.
    	    ByteArrayOutputStream bostr = new ByteArrayOutputStream();
            ObjectOutputStream oostr = new ObjectOutputStream( bostr );
            try {
                oostr.writeObject( occ );
                oostr.flush();
            }
            finally {
                oostr.close();
		    }

		    ByteArrayInputStream bistr =
                new ByteArrayInputStream( bostr.toByteArray() );
		    try
		    {
                ObjectInputStream oistr = new ObjectInputStream( bistr );
                try {
                    occ = (Occurrence) oistr.readObject();
		        }
                finally {
                    oistr.close();
		        }
            } finally {
                bistr.close();
            }

			// paranoid check, but possible
			if (occ instanceof Persistable) {
				// Clearing the persistence info makes a later save insert a new row rather than
				// update the original.
				PersistenceHelper.makeNonPersistent ( occ );
			}

        }
        catch (Exception e) {
            Object[] obj = {getConceptualClassname()};
            // Any failure, serialization errors included, is wrapped with the resource key and
            // this class's name as argument.
            throw new WTException(e, RESOURCE, "11", obj);
    	}
		return occ;
	}

	protected UsesOccurrence duplicate(UsesOccurrence occ)
	    throws WTException {
		return (UsesOccurrence)duplicate((Occurrence)occ);
	}

	protected PathOccurrence duplicate(PathOccurrence occ)
	    throws WTException
    {
		return (PathOccurrence)duplicate((Occurrence)occ);
	}

	protected OccurrenceData duplicate(OccurrenceData originalData)
	    throws WTException
    {
         try {
    	    ByteArrayOutputStream bostr = new ByteArrayOutputStream();
            ObjectOutputStream oostr = new ObjectOutputStream( bostr );
            OccurrenceData cloneData = null;
            try {
                oostr.writeObject( originalData );
                oostr.flush();
            }
            finally {
                oostr.close();
		    }

		    ByteArrayInputStream bistr =
                new ByteArrayInputStream( bostr.toByteArray() );
		    try
		    {
                ObjectInputStream oistr = new ObjectInputStream( bistr );
                try {
                    cloneData = (OccurrenceData) oistr.readObject();
		        }
                finally {
                    oistr.close();
		        }
            } finally {
                bistr.close();
            }

			// paranoid check, but possible
			if (cloneData instanceof Persistable) {
				PersistenceHelper.makeNonPersistent ( cloneData );
			}

		    // IBA values are copied only from persisted originals that are IBA holders.
		    if(originalData instanceof IBAHolder &&
			   originalData.getPersistInfo().isPersisted()) {
	    		IBAHelper.copyIBAValues(((IBAHolder)originalData),
				    ((IBAHolder)cloneData));
		    }

		    return cloneData;
        }
        catch (Exception e) {
            Object[] obj = {getConceptualClassname()};
            throw new WTException ( e, RESOURCE, "11", obj);
    	}
	}

    protected UsesOccurrenceData duplicate(UsesOccurrenceData data)
	throws WTException {
    	return (UsesOccurrenceData)duplicate((OccurrenceData)data);
    }

    protected PathOccurrenceData duplicate(PathOccurrenceData data)
	throws WTException {
		return (PathOccurrenceData)duplicate((OccurrenceData)data);
    }

    protected CombinedPathOccurrenceData duplicate(CombinedPathOccurrenceData data)
	throws WTException {
    	return (CombinedPathOccurrenceData)duplicate((OccurrenceData)data);
    }

	/**
	 * Make sure that the user isn't trying to modify
	 * a UsesOccurrence or UsesOccurrenceData object without
	 * calling saveUsesOccurrenceAndData
	 */
	private void verifySaveUsesOccurrenceAllowed(WTCollection changedOrDeletedObjects) throws WTException {
		// Applies to a non-empty collection made only of uses occurrences; callers pass the
		// UsesOccurrence sub-collection, so any uses occurrence in it requires
		// SAVE_OCCURRENCE_KEY.
		if(!changedOrDeletedObjects.isEmpty() && changedOrDeletedObjects.containsOnly(UsesOccurrence.class))
		{
		    if(!MethodContext.getContext().containsKey( SAVE_OCCURRENCE_KEY )) {
				throw new WTRuntimeException("You must call saveUsesOccurrenceAndData to save a UsesOccurrence or UsesOccurrenceData");
			}
		}
	}

	/**
	 * Deletes the UsesOccurrence, PathOccurrence and OccurrenceData objects
	 * associated with supplied set of <code>OccurrenceableLink</code> objects.
	 *
	 * @param linkCollection the set of <code>OccurrenceableLink</code> objects
	 * from which to propagate the delete; the uses and path occurrences and
	 * child occurrence data will be deleted.
	 */
	protected void propagateDeleteToUsesOccurrences(WTCollection linkCollection)
	    throws WTException {
            /* References to the deleted links are kept on the transaction's
             * GlobalMap while their UsesOccurrences are removed.
             */
            try {
            // References to the links are collected before anything is removed and placed on the
            // transaction global map.
            List linkRefs = new ArrayList();
            ReferenceFactory rf = new ReferenceFactory();
            Iterator itr = linkCollection.persistableIterator();
            while(itr.hasNext()) {
                Persistable element = (Persistable)itr.next();
                linkRefs.add(rf.getReference(element));
            }
            // The entry lives only for the removal; the finally block removes it even if the query
            // or removal fails.
            Transaction.getGlobalMap().put(DELETED_LINKS_REFERENCES_KEY, linkRefs);

			// All uses occurrences of the links are found with one IN query and removed together
			// through the server helper.
			QueryResult qr = getUsesOccurrencesForDelete(linkCollection);
	
			if(VERBOSE) {
				System.out.println(" - UsesOccurrence count for delete = "+qr.size());
			}
	
			WTSet usesOccSet = new WTHashSet(qr.size());
			usesOccSet.addAll(qr);
	        PersistenceServerHelper.manager.remove(usesOccSet);
            } finally {
                Transaction.getGlobalMap().remove(DELETED_LINKS_REFERENCES_KEY);
            }
	}

	protected void propagateDeleteToPathOccurrenceData(PathOccurrence PathOccurrence)
	throws WTException {
		// Data is ordered by create stamp; predecessor links inside the set are cut before
		// deleteIterations runs with a resolution that permits deleting latest iterations.
		QueryResult qr = getPathOccurrenceDataForDelete(PathOccurrence);
		if(qr.size() == 0) {
			return;
		}
		WTSet dataSet = new WTHashSet(qr.size());
		dataSet.addAll(qr);
		ConflictResolution r = new ConflictResolution
	    	(VersionControlConflictType.LATEST_ITERATION_DELETE,
	    	VersionControlResolutionType.ALLOW_LATEST_ITERATION_DELETE);

		try {
			VersionControlServerHelper.service.unlinkPredecessorIterations(dataSet, dataSet);

			VersionControlHelper.service.deleteIterations(
	    		dataSet, new ConflictResolution[] {
					r
	    		}
			);
		} catch (WTPropertyVetoException wtpve) {
			throw new WTException(wtpve);
		}
	}

	protected void propagateDeleteToPathOccurrenceData(PathOccurrenceContext context)
	throws WTException {
		// Only latest iterations in the context are found, then removed the same way.
		QueryResult qr = getPathOccurrenceData(context);
		if(qr.size() == 0) {
			return;
		}
		WTSet dataSet = new WTHashSet(qr.size());
		dataSet.addAll(qr);
		ConflictResolution r = new ConflictResolution
	    	(VersionControlConflictType.LATEST_ITERATION_DELETE,
	    	VersionControlResolutionType.ALLOW_LATEST_ITERATION_DELETE);

		try {
			VersionControlServerHelper.service.unlinkPredecessorIterations(dataSet, dataSet);

			VersionControlHelper.service.deleteIterations(
	    		dataSet, new ConflictResolution[] {
					r
	    		}
			);
		} catch (WTPropertyVetoException wtpve) {
			throw new WTException(wtpve);
		}
	}

	protected void propagateDeleteToCombinedPathOccurrenceData(PathOccurrenceContext context)
	throws WTException {
		// Latest combined path data in the context is found and removed the same way.
		QueryResult qr = getCombinedPathOccurrenceData(context);
		if(qr.size() == 0) {
			return;
		}
		WTSet dataSet = new WTHashSet(qr.size());
		dataSet.addAll(qr);
		ConflictResolution r = new ConflictResolution
	    	(VersionControlConflictType.LATEST_ITERATION_DELETE,
	    	VersionControlResolutionType.ALLOW_LATEST_ITERATION_DELETE);

		try {
			VersionControlServerHelper.service.unlinkPredecessorIterations(dataSet, dataSet);

			VersionControlHelper.service.deleteIterations(
	    		dataSet, new ConflictResolution[] {
					r
	    		}
			);
		} catch (WTPropertyVetoException wtpve) {
			throw new WTException(wtpve);
		}
	}

	protected void propagateDeleteToCombinedPathOccurrenceData(CombinedPathOccurrence pathOccurrence)
	throws WTException {
		// Every iteration referring to the combined path occurrence is found, with no latest
		// filter, and removed the same way.
		QueryResult qr = getCombinedPathOccurrenceDataForDelete(pathOccurrence);
		if(qr.size() == 0) {
			return;
		}
		WTSet dataSet = new WTHashSet(qr.size());
		dataSet.addAll(qr);
		ConflictResolution r = new ConflictResolution
	    	(VersionControlConflictType.LATEST_ITERATION_DELETE,
	    	VersionControlResolutionType.ALLOW_LATEST_ITERATION_DELETE);

		try {
			VersionControlServerHelper.service.unlinkPredecessorIterations(dataSet, dataSet);

			VersionControlHelper.service.deleteIterations(
	    		dataSet, new ConflictResolution[] {
					r
	    		}
			);
		} catch (WTPropertyVetoException wtpve) {
			throw new WTException(wtpve);
		}
	}

	protected void propagateDeleteToCombinedPathOccurrencesForParent(PathOccurrence pathOccurrence)
    throws WTException {
		// Combined path occurrences naming this path as role A are deleted together; an empty
		// result deletes an empty set.
		QueryResult qr = getCombinedPathOccurrencesForParent(pathOccurrence);
  		WTSet pathOccSet = new WTHashSet(qr.size());
		pathOccSet.addAll(qr);
		PersistenceHelper.manager.delete(pathOccSet);
    }

	protected void propagateDeleteToCombinedPathOccurrencesForChild(PathParentableOccurrence pathOccurrence)
	throws WTException {
		// Combined path occurrences naming this object as role B are deleted together.
		QueryResult qr = getCombinedPathOccurrencesForChild(pathOccurrence);
  		WTSet pathOccSet = new WTHashSet(qr.size());
		pathOccSet.addAll(qr);
		PersistenceHelper.manager.delete(pathOccSet);
    }

	/**
	 * Deletes the path occurrences (and their super path occurrences) of
	 * the supplied <code>UsesOccurrence</code> when no other
	 * UsesOccurrence shares its identifier.
	 *
	 * @param usesOccurrence the UsesOccurrence being
	 * propagated for delete.
	 */
	protected void propagateDeleteToPathOccurrences(UsesOccurrence usesOccurrence)
	throws WTException {
		// Skipped while another row shares the uses identifier, since path occurrences are matched
		// by that identifier.
		if(isUniqueOrDeleted(usesOccurrence)) {
			QueryResult result = getPathOccurrences(usesOccurrence);
			if(result != null) {
				WTSet pathOccSet = new WTHashSet(result.size());
				while(result.hasMoreElements()) {
					PathOccurrence pathOcc = (PathOccurrence)result.nextElement();
					// Super paths go before the path itself: when P1 is the subpath of P2 and P2
					// of P3, P3 is deleted first, then P2, then P1.
					propagateDeleteToSuperPathOccurrences(pathOcc);
					pathOccSet.add(pathOcc);
				}
				PersistenceHelper.manager.delete(pathOccSet);
			}
		}
	}

	protected void propagateDeleteToPathOccurrences(PathOccurrenceMasterContext masterContext)
	    throws WTException {
		// Every path occurrence whose context is the master is deleted in one call.
		QueryResult result = getPathOccurrences(masterContext);
		if(result != null) {
			WTSet pathOccSet = new WTHashSet(result.size());
			pathOccSet.addAll(result);
			PersistenceHelper.manager.delete(pathOccSet);
		}
	}

	protected void propagateDeleteToSuperPathOccurrences(PathOccurrence pathOcc)
		throws WTException {
		// Recursion reaches the outermost super path first, so each level is deleted before the
		// path it contains.
		QueryResult response = getSuperPathOccurrences(pathOcc);
		if(response != null) {
			WTSet superPathOccSet = new WTHashSet(response.size());
			while(response.hasMoreElements()) {
				PathOccurrence superPathOcc = (PathOccurrence)response.nextElement();
				propagateDeleteToSuperPathOccurrences(superPathOcc);
				superPathOccSet.add(superPathOcc);
			}
			PersistenceHelper.manager.delete(superPathOccSet);
		}
	}

	/**
	 * Find out if the supplied <code>UsesOccurrence</code> is unique
	 */
	protected boolean isUniqueOrDeleted(UsesOccurrence usesOccurrence) throws WTException {
	    // Counts rows with the same uses identifier: 0 means already gone and 1 means only this
	    // one, both reported true; a non-persisted occurrence is also reported true.
	    if( PersistenceHelper.isPersistent( usesOccurrence )) {
    	    QuerySpec querySpec = new QuerySpec();
    	    querySpec.appendClassList(UsesOccurrence.class, false);
    		querySpec.setAdvancedQueryEnabled(true);
		    SQLFunction function = new SQLFunction ( "COUNT", KeywordExpression.COLUMN_WILDCARD);
    		querySpec.appendSelect( function, false);
    		querySpec.appendWhere
	        (new SearchCondition(UsesOccurrence.class, "usesOccurrenceIdentifier",
            	SearchCondition.EQUAL,
        		usesOccurrence.getUsesOccurrenceIdentifier() ), 0 );
    		QueryResult qr = PersistenceServerHelper.manager.query( querySpec );
    		Object[] obj = (Object[])qr.nextElement();
    		return ((Number)obj[0]).intValue() < 2;
    	}
		return true;
    }

	
	 /**
	 * Merges the provided occurrence data with the registered data
	 * that is not marked for deletion.
	 */
	public WTKeyedMap addMissingUsesOccurrenceData ( WTKeyedMap data, WTKeyedMap deletedData ) throws WTException
	{
		 // provided merges supplied and deleted data per key; result starts as a copy of the
		 // supplied map.
		 WTKeyedMap provided = null;
		 WTKeyedMap result = new WTKeyedHashMap();

		 if(data != null && data.size() > 0) {
		 	provided = new WTKeyedHashMap(data);
		    result = new WTKeyedHashMap(data);
		 }

		 // Deleted data joins provided so registered entries marked for deletion are excluded; for
		 // a key in both maps the two collections are merged into a new set.
		 if ( deletedData!=null && deletedData.size()>0 ) {
			if ( provided == null )
				provided = new WTKeyedHashMap(deletedData);
			else {
				WTCollection uoeditMap = deletedData.wtKeySet();
				for ( Iterator uoeditMapKeys = uoeditMap.queryKeyIterator(); uoeditMapKeys.hasNext(); ) {
					QueryKey uoKey = (QueryKey)uoeditMapKeys.next();
					WTCollection deletes = (WTCollection)deletedData.get(uoKey);
					if ( provided.containsKey(uoKey) ) {
						 WTCollection merged = new WTHashSet();
						 merged.addAll((WTCollection)provided.get(uoKey));
						 merged.addAll(deletes);
						 provided.put(uoKey, merged);
					}
					else
						provided.put(uoKey,deletes);
				}
			}
		}

		 WTKeyedMap registered = null;
		 // Registered data is queried per occurrence key of provided.
		 if ( provided != null && provided.size() > 0 )
		 	registered = getUsesOccurrenceData(provided.wtKeySet());

		 if(registered != null && registered.size() > 0) {
		    WTCollection registeredMapKeys = registered.wtKeySet();
		    for ( Iterator iter = registeredMapKeys.queryKeyIterator(); iter.hasNext(); ) {
		    	QueryKey key = (QueryKey)iter.next();
				 WTCollection registeredEntry = (WTCollection)registered.get(key);
				 if(provided.containsKey(key)) {
				 	WTCollection providedEntry = (WTCollection)provided.get(key);
				 	// A key whose provided value is null receives all of its registered data.
				 	if (providedEntry == null) {
						// Add all the data for this entry
						WTCollection toInsert = new WTHashSet();
						if ( registeredEntry!=null )
							toInsert.addAll(registeredEntry);
				 		result.put(key,toInsert);
				 	} else {
						// Add all the data that is not being marked for deletion
						for ( Iterator reit = registeredEntry.queryKeyIterator(); reit.hasNext(); ) {
							QueryKey uod = (QueryKey)reit.next();
							if ( ! providedEntry.contains(uod) )
				 				((WTCollection)result.get(key)).add(uod);
						}
					}
				 }
		    }
		}
		return result;
	}

	public QueryResult getPathOccurrenceDataForDelete(PathOccurrence PathOccurrence)
	throws WTException
	{
		// If the PathOccurrence is not persisted just return null.
		if( !PersistenceHelper.isPersistent ( PathOccurrence ) )
		{
		    return null;
		}

		try
		{
			QueryResult qr = new QueryResult();
		    QuerySpec querySpec = new QuerySpec(PathOccurrenceData.class);
		    querySpec.setDescendantQuery(true);
		    querySpec.setUseBind(true);
		    querySpec.appendWhere
				( new SearchCondition( PathOccurrenceData.class, "occReference.key.id",
									   SearchCondition.EQUAL,
									   PathOccurrence.getPersistInfo().getObjectIdentifier().getId() ),
				  new int[]{0} );
			// order the results by create stamp
			ClassAttribute classAttribute = new ClassAttribute(Persistable.class, "thePersistInfo.createStamp");
			OrderBy orderBy = new OrderBy(classAttribute, true);
			querySpec.appendOrderBy(orderBy, new int[]{0} );
		    QueryResult qr2 = PersistenceHelper.manager.find((StatementSpec)querySpec);
				qr.append(qr2.getObjectVectorIfc());
			return qr;
		}
		catch(WTPropertyVetoException wtpve)
		{
		    throw new WTException(wtpve);
		}
	}

	public QueryResult getCombinedPathOccurrenceDataForDelete(CombinedPathOccurrence CombinedPathOccurrence)
	throws WTException
	{
		try
		{
			// Every iteration of combined path data for the occurrence, with no latest filter or
			// ordering.
			QueryResult qr = new QueryResult();
		    QuerySpec querySpec = new QuerySpec(CombinedPathOccurrenceData.class);
		    querySpec.setDescendantQuery(true);
		    querySpec.setUseBind(true);
		    querySpec.appendWhere
				( new SearchCondition( CombinedPathOccurrenceData.class, "occReference.key.id",
									   SearchCondition.EQUAL,
									   CombinedPathOccurrence.getPersistInfo().getObjectIdentifier().getId() ),
				  new int[]{0} );
		    QueryResult qr2 = PersistenceHelper.manager.find((StatementSpec)querySpec);
				qr.append(qr2.getObjectVectorIfc());
			return qr;
		}
		catch(WTPropertyVetoException wtpve)
		{
		    throw new WTException(wtpve);
		}
	}

	/**
	 * Find the UsesOccurrence objects whose link is one of the given
	 * links.
	 *
	 * @return a <code>QueryResult</code> containing the <code>UsesOccurrence</code> objects
	 */
	protected QueryResult getUsesOccurrencesForDelete(WTCollection links)
		throws WTException {
		// Link ids come from the collection's query keys, which must be ObjectIdentifiers, and
		// feed one IN condition.
		Iterator it = links.queryKeyIterator();
		long[] linkIds = new long[links.size()];
		int i = 0;
		while (it.hasNext())
			linkIds[i++] = ((ObjectIdentifier)it.next()).getId();
		try
		{
		    QuerySpec querySpec = new QuerySpec(UsesOccurrence.class);
		    querySpec.setDescendantQuery(true);
		    querySpec.setUseBind(true);
		    querySpec.appendWhere
		        ( new SearchCondition( UsesOccurrence.class, "linkReference.key.id",
					       linkIds ),new int[]{0} );
		    return PersistenceHelper.manager.find((StatementSpec)querySpec);
		}
		catch( WTPropertyVetoException wtpve )
		{
		    throw new WTException(wtpve);
		}
	}

	public QueryResult getSuperPathOccurrences(PathOccurrence pathOccurrence)
		throws WTException
	{
		try
		{
		    // Super paths are those whose subpath reference is this path's object id.
		    QuerySpec querySpec = new QuerySpec(PathOccurrence.class);
		    querySpec.setDescendantQuery(true);
		    querySpec.setUseBind(true);
		    querySpec.appendWhere
		        ( new SearchCondition( PathOccurrence.class,
					       "subPathReference.key.id",
					       SearchCondition.EQUAL,
					       pathOccurrence.getPersistInfo().getObjectIdentifier().getId() ),
					       new int[]{0} );
		    return PersistenceHelper.manager.find((StatementSpec)querySpec);
		}
	        catch( WTPropertyVetoException wtpve )
		{
		    throw new WTException(wtpve);
		}
	}

   private Iterated saveIteratedOccurrenceData( Iterated pathDataToSave )
	   
        throws WTException {
	// The key is held around the single save so processPreModifyEvent accepts changes to existing
	// iterations; the finally block removes it.
	try {
	    MethodContext.getContext().put
		( MODIFY_OCCURRENCE_DATA_KEY, 
		  MODIFY_OCCURRENCE_DATA_KEY );
	    return (Iterated)PersistenceHelper.manager.save(pathDataToSave);
	} finally {
	    MethodContext.getContext().remove
		( MODIFY_OCCURRENCE_DATA_KEY );
	}
    }

	/**
	 * Deletes the UsesOccurrence, PathOccurrence and OccurrenceData objects
	 * associated with supplied <code>OccurrenceableLink</code> object.
	 *
	 * @param occurrenceableLink the <code>OccurrenceableLink</code> object
	 * from which to propagate the delete; the uses and path occurrences and
	 * child occurrence data will be deleted.
	 */
	protected void propagateDeleteToUsesOccurrences(OccurrenceableLink occurrenceableLink)
	    throws WTException {
		if(VERBOSE) {
			System.out.println("StandardOccurrenceService.propagateDeleteToUsesOccurrences - target = "+occurrenceableLink);
		}
    	// Per-link variant: each uses occurrence is handled and removed one at a time, after its
    	// unshared data and path occurrences.
    	QueryResult qr1 = getUsesOccurrencesForDelete(occurrenceableLink);
		if(VERBOSE) {
			System.out.println(" - UsesOccurrence count for delete = "+qr1.size());
		}

		while(qr1.hasMoreElements()) {
			UsesOccurrence usesOccurrence = (UsesOccurrence)qr1.nextElement();
		    // Data is deleted only when no other occurrence shares it, and path occurrences only
		    // when no other row shares the identifier.
		    if(isDataUnique(usesOccurrence)) {
				propagateDeleteToUsesOccurrenceData(usesOccurrence);
			}
			if(isUniqueOrDeleted(usesOccurrence)) {
				propagateDeleteToPathOccurrences(usesOccurrence);
			}			
			PersistenceServerHelper.manager.remove ( usesOccurrence );
		}
	}

	/**
	 * This method queries to find all UsesOccurrences which are anchored by the specified link
	 *
	 * @param aLink an OccurrenceableLink
	 *
	 * @return <code>QueryResult</code> containing all UsesOccurrences which connect to the specified Link
	 */
	public QueryResult getUsesOccurrencesForDelete( OccurrenceableLink aLink )
		throws WTException {
		try
		{
	    	// Exact match on one link's object id across uses occurrence subclasses.
	    	QuerySpec querySpec = new QuerySpec(UsesOccurrence.class);
		    querySpec.setDescendantQuery(true);
		    querySpec.setUseBind(true);
		    querySpec.appendWhere
				( new SearchCondition( UsesOccurrence.class, "linkReference.key.id",
									   SearchCondition.EQUAL,
									   aLink.getPersistInfo().getObjectIdentifier().getId() ),
					   new int[]{0} );
	    	return PersistenceHelper.manager.find((StatementSpec)querySpec);
		} catch( WTPropertyVetoException wtpve ) {
	    	throw new WTException(wtpve);
		}
	}

	/**
	 * Copy all UsesOccurrence associated with originalLink to copyLink.
	 */
	protected void copyUsesOccurrences( OccurrenceableLink originalLink,
						OccurrenceableLink copyLink)
		  throws WTException, PersistenceException
	{
		// All copies and their events for this link run in one transaction; any failure rolls back
		// every copy.
		Transaction tr = new Transaction();

		try
		{
			tr.start();
			QueryResult qr = OccurrenceCache.getOccurrenceCache(OCCURRENCE_CACHE).
					getUsesOccurrences(originalLink);

			while (qr.hasMoreElements()) {
				UsesOccurrence uo = (UsesOccurrence)qr.nextElement();
				// Same copy rules as processCopyLinkEvent, but each copy is saved and announced
				// individually and keeps the original's identifiers.
				UsesOccurrence copyUo = duplicate(uo);
				uo.setLink(originalLink);
				copyUo.setLink(copyLink);
				if(copyLink instanceof IteratedUsageLink) {
					Iterated me = ((IteratedUsageLink)copyLink).getUsedBy();
					if(me instanceof UsesOccurrenceContext) {
						copyUo.setContext((UsesOccurrenceContext)me);
					}
				} else {
					copyUo.setContextReference((ObjectReference)copyLink.getRoleAObjectRef());
				}
				PersistenceHelper.manager.save(copyUo);
				// The per-object event carries the copy first and the original second.
				OccurrenceEvent oe = new OccurrenceEvent("COPY_USES_OCCURRENCE", copyUo, uo);
				getManagerService().dispatchVetoableEvent(oe, oe.getEventKey());
			}
			tr.commit();
			tr = null;
		}
		catch(WTPropertyVetoException wtpve)
		{
			throw new WTException(wtpve);
		}
		finally
		{
			if (tr != null)
			{
				tr.rollback();
			}
		}
    }

	protected void propagateDeleteToUsesOccurrenceData(UsesOccurrence usesOccurrence)
	throws WTException
	{
		// Delegates to deleteOrphanedOccurrenceData, so shared data is kept.
		deleteOrphanedOccurrenceData(usesOccurrence);
	}

	protected void copyCombinedPathOccurrenceData(PathOccurrenceContext pc)
	    throws WTException {
    	// Only iterated contexts have predecessors; a context without one copies nothing.
    	if(pc instanceof Iterated) {
    		Object predecessor = VersionControlHelper.service.predecessorOf(pc);
    		if(predecessor == null) {
    		    return;
    		}
    		PathOccurrenceContext originalPc = (PathOccurrenceContext)predecessor;
    		// Each latest combined data of the predecessor gets a new iteration through
    		// newIterationForNonWTObject, its IBAs copied when it is an IBAHolder, its context
    		// moved to pc, and is saved one at a time.
    		QueryResult qr = getCombinedPathOccurrenceData(originalPc);
	
			while(qr.hasMoreElements())
			{
				CombinedPathOccurrenceData originalData = (CombinedPathOccurrenceData)qr.nextElement();
				CombinedPathOccurrenceData newData = (CombinedPathOccurrenceData)
						VersionControlServerHelper.service.newIterationForNonWTObject(originalData);
				if(newData instanceof IBAHolder) {
					IBAHelper.copyIBAValues((IBAHolder)originalData, (IBAHolder)newData);
				}
				try {
					newData.setContext(pc);
				} catch (WTPropertyVetoException wtpve) {
					throw new WTException(wtpve);
				}
				PersistenceHelper.manager.save(newData);
			}
    	}
    }

	protected void copyPathOccurrenceData(PathOccurrenceContext pc)
		throws WTException {
    	if(pc instanceof Iterated) {
    		Object predecessor = VersionControlHelper.service.predecessorOf(pc);
    		if(predecessor == null) {
    		    return;
    		}
    		PathOccurrenceContext originalPc = (PathOccurrenceContext)predecessor;
    		// Each latest path data of the predecessor gets a new iteration, is moved to pc, has
    		// its IBAs copied when it is an IBAHolder, and is saved one at a time.
    		QueryResult qr = getPathOccurrenceData(originalPc);
	
			while(qr.hasMoreElements())
			{
				PathOccurrenceData originalData = (PathOccurrenceData)qr.nextElement();
				PathOccurrenceData newData = null;
				try {
					newData = (PathOccurrenceData)
						VersionControlServerHelper.service.newIterationForNonWTObject(originalData);
					newData.setContext(pc);
					if(newData instanceof IBAHolder) {
						IBAHelper.copyIBAValues((IBAHolder)originalData, (IBAHolder)newData);
					}
				} catch (WTPropertyVetoException wtpve) {
					throw new WTException(wtpve);
				}
				PersistenceHelper.manager.save(newData);
			}
    	}
    }

	protected Vector copyUsesOccurrenceData(UsesOccurrence originalUsesOccurrence)
	throws WTException
	{
		// Only persisted occurrences can be copied; otherwise an OccurrenceException with the
		// service's resource key is thrown.
		if(PersistenceHelper.isPersistent(originalUsesOccurrence)) {
			Vector newUsesOccurrenceDataVector = new Vector();

 			Transaction tr = new Transaction();
			try
			{
				tr.start();
				// The occurrence is duplicated and saved as a new row, then the existing data rows
				// are re-pointed to the copy and saved rather than duplicated, so the original no
				// longer owns them; all within one transaction.
				UsesOccurrence newUsesOccurrence = duplicate(originalUsesOccurrence);
				newUsesOccurrence = (UsesOccurrence)PersistenceHelper.manager.save(newUsesOccurrence);
				QueryResult qr = getUsesOccurrenceData(originalUsesOccurrence);
				while(qr.hasMoreElements()) {
					UsesOccurrenceData tempData = (UsesOccurrenceData)qr.nextElement();
					tempData.setOccReference
						(DataOccurrenceReference.newDataOccurrenceReference(newUsesOccurrence));
					tempData = (UsesOccurrenceData)PersistenceHelper.manager.save(tempData);
					newUsesOccurrenceDataVector.add(tempData);
				}
				tr.commit();
				tr = null;
 			}
 			catch(WTPropertyVetoException wtpve)
 			{
 				throw new WTException(wtpve);
 			}
			finally
			{
				if (tr != null)
				{
					tr.rollback();
				}
			}
			return newUsesOccurrenceDataVector;
		}
		else
		{
			throw new OccurrenceException(RESOURCE, "0", new Object[]{});
		}
	}

	/**
	 * Deletes the data of the PathOccurrenceDataLink
	 */
	protected void propagateDeleteToPathOccurrenceData
    	( PathOccurrence PathOccurrence, PathOccurrenceDataLink link )
        	throws WTException{
		// Deletes the data at the far end of the link through the persistence manager.
		PersistenceHelper.manager.delete(link.getData());
	}

	/**
	 * Deletes the PathOccurrenceData of the ContextPathOccurrenceData link
	 */
    protected void propagateDeleteToPathOccurrenceData
        ( PathOccurrenceContext context, ContextPathOccurrenceData link )
		throws WTException {
		// Deletes the path data at the far end of the link through the persistence manager.
		PersistenceHelper.manager.delete(link.getPathOccurrenceData());
    }

	/**
	 * Deletes the CombinedPathOccurrenceData of the
	 * ContextCombinedPathOccurrenceData link
	 */
    protected void propagateDeleteToCombinedPathOccurrenceData
        ( PathOccurrenceContext context, ContextCombinedPathOccurrenceData data )
		throws WTException {
    	// Deletes the combined path data at the far end of the link through the persistence
    	// manager.
    	PersistenceHelper.manager.delete(data.getCombinedPathOccurrenceData());
    }

	/**
	 * Deletes the data of the CombinedPathOccurrenceDataLink
	 */
    protected void propagateDeleteToCombinedPathOccurrenceData
        ( CombinedPathOccurrence pathOccurrence, CombinedPathOccurrenceDataLink data )
		throws WTException {
    	// Deletes the data at the far end of the link through the persistence manager.
    	PersistenceHelper.manager.delete( data.getData());
    }

	/**
	 * Deletes the UsesOccurrence of the LinkUsesOccurrence link
    */
    protected void propagateDeleteToUsesOccurrence( OccurrenceableLink oLink,
				LinkUsesOccurrence usesOccurrenceLink )
                throws WTException {
				    // Deletes the linked uses occurrence through the persistence manager, so the
				    // PRE_DELETE cascade runs for it.
				    PersistenceHelper.manager.delete
				            (usesOccurrenceLink.getUsesOccurrence());
    }


    /**
     * Saves the <code>UsesOccurrence</code> and the associated
     * <code>UsesOccurrenceData</code>. Any <code>UsesOccurrenceData</code>
     * objects in the vector may be shared among different
     * <code>UsesOccurrence</code> objects.
     *
     * @param theUsesOccurrence the uses occurrence to save
     *
     * @param usesOccurrenceDataVector the data objects to be saved
     * along with the occurrence data. The data in this vector will be
     * associated with the uses occurrence in the database when this
     * method returns.
     */
	protected QueryResult simpleSaveUsesOccurrenceAndData
	  ( UsesOccurrence theUsesOccurrence,
		Vector usesOccurrenceDataVector )
		throws WTException {

			// Single-occurrence counterpart of the map form; result holds the saved occurrence
			// followed by its saved data in vector order.
			ObjectVectorIfc result = new ObjectVector();

			Transaction tr = new Transaction();
			boolean deletePlaceHolder = false;
			if(!PersistenceHelper.isPersistent(theUsesOccurrence)
		   		&& theUsesOccurrence.isPlaceholder())
			{
		    	deletePlaceHolder = true;
			}

			try
			{
		    	tr.start();
				// SAVE_OCCURRENCE_KEY authorizes only the occurrence save; the data saves rely on
				// the caller's MODIFY_OCCURRENCE_DATA_KEY.
				MethodContext.getContext().put
						( SAVE_OCCURRENCE_KEY, SAVE_OCCURRENCE_KEY );
		    	UsesOccurrence savedUsesOccurrence =
		    			(UsesOccurrence)PersistenceHelper.manager.save(theUsesOccurrence);
				MethodContext.getContext().remove( SAVE_OCCURRENCE_KEY );
		    	result.addElement(savedUsesOccurrence);

		    	if ( usesOccurrenceDataVector != null )
				{
	    		for(int i=0; i<usesOccurrenceDataVector.size(); i++)
		    	{
			  		UsesOccurrenceData savedUsesOccurrenceData =
	      	  		(UsesOccurrenceData)usesOccurrenceDataVector.elementAt(i);
			  		// Each data object is pointed at the saved occurrence and saved separately.
			  		savedUsesOccurrenceData.setOccReference
		      	 		( DataOccurrenceReference.
						newDataOccurrenceReference(savedUsesOccurrence) );
			  		UsesOccurrenceData newUsesOccurrenceData = (UsesOccurrenceData)PersistenceHelper.
				  		manager.save(savedUsesOccurrenceData);
			  		result.addElement(newUsesOccurrenceData);
	        	}
		    }
		    tr.commit();
		    tr = null;
		} catch (WTPropertyVetoException wtpve) {
		    throw new WTException(wtpve);
		} finally {
		    // On failure the transaction is rolled back, the key cleared, and the exception
		    // propagates.
		    if ( tr != null ) {
			    tr.rollback();
		        MethodContext.getContext().remove( SAVE_OCCURRENCE_KEY );
				result = new ObjectVector();
		    }
        }
		return	new QueryResult(result);
	}

	/**
	 * Find out if the occurrence data of the supplied
	 * <code>UsesOccurrence</code> is unique
	 */
	protected boolean isDataUnique(UsesOccurrence uuo) throws WTException {
	    // Counts rows with this data identifier and reports true only for exactly one; a
	    // non-persisted occurrence is reported unique without querying.
	    if( PersistenceHelper.isPersistent( uuo )) {
    	    QuerySpec querySpec = new QuerySpec();
    	    querySpec.appendClassList(UsesOccurrence.class, false);
    		querySpec.setAdvancedQueryEnabled(true);
		    SQLFunction function = new SQLFunction ( "COUNT", KeywordExpression.COLUMN_WILDCARD);
    		querySpec.appendSelect( function, false);
    		querySpec.appendWhere
	        (new SearchCondition(UsesOccurrence.class, "usesOccurrenceDataIdentifier",
            	SearchCondition.EQUAL,
        		uuo.getUsesOccurrenceDataIdentifier() ), 0 );

    		QueryResult qr = PersistenceServerHelper.manager.query( querySpec );
    		Object[] obj = (Object[])qr.nextElement();
    		return ((Number)obj[0]).intValue() == 1;
    	}
		return true;
    }

	/**
	 * Returns the provided occurrence data plus the registered data of the
	 * occurrence that is neither provided nor marked for deletion.
	 */
	public Vector addMissingUsesOccurrenceData ( UsesOccurrence uoc,
		Vector result, Vector deletedData ) throws WTException {
		// Data identity is by ObjectIdentifier: supplied and deleted entries go into one hash, and
		// registered entries not in it are appended after the supplied ones; registered A, B, C
		// with supplied [A] and deleted [B] give [A, C].
		int rsize = 0;
		int ddsize = 0;
		if ( result != null )
			rsize = result.size();
		if ( deletedData != null )
			ddsize = deletedData.size();
		Hashtable resultHash = new Hashtable(rsize + ddsize);
		Vector nuresults = new Vector(rsize);
		if (result != null) {
			for(int i = 0; i < result.size(); i++) {
		    	UsesOccurrenceData uod = (UsesOccurrenceData)result.get(i);
				resultHash.put(PersistenceHelper.getObjectIdentifier(uod), uod);
				nuresults.add(uod);
		 	}
		}
		if ( deletedData != null ) {
			for(int i = 0; i < deletedData.size(); i++) {
		    	UsesOccurrenceData uod = (UsesOccurrenceData)deletedData.get(i);
				resultHash.put(PersistenceHelper.getObjectIdentifier(uod), uod);
		 	}
		}

		QueryResult qr = getUsesOccurrenceData(uoc);
		if ( qr!=null ) {
			while(qr.hasMoreElements()) {
		    	UsesOccurrenceData uod = (UsesOccurrenceData)qr.nextElement();
				if ( resultHash.get(PersistenceHelper.getObjectIdentifier(uod))==null )
					nuresults.add(uod);
		 	}
		}
		return nuresults;
	}

	public long getNextSequence(boolean isDataOccId) throws WTException {
		
		// true draws from the data identifier pool, false from the occurrence identifier pool.
		if(isDataOccId) {
            return occurrenceDataIdentifierSequencePool.next();
		} else {
   	        return occurrenceIdentifierSequencePool.next();
		}
	}

	public long getNextDataIdSequence() throws WTException {
        return occurrenceDataIdentifierSequencePool.next();
	}

	public long getNextIdSequence() throws WTException {
        return occurrenceIdentifierSequencePool.next();
	}

	/**
	 * The batch forms return count identifiers from one pool call.
	 */
	public long[] getNextDataIdSequence(int count) throws WTException {
        return occurrenceDataIdentifierSequencePool.next(count);
	}

	public long[] getNextIdSequence(int count) throws WTException {
        return occurrenceIdentifierSequencePool.next(count);
	}

	@Override
	public String computeUsesOccurrenceGlobalId(long usesOccurrenceIdentifier)
			throws WTException {
		try {
			// The global id is the local repository GUID, a colon and the identifier; identifier
			// 42 gives the GUID followed by :42.
			return FederatableServerHelper.getLocalRepository().getGuid() + ':'  + usesOccurrenceIdentifier;
		} catch(UfidException ufe) {
			// A UfidException caused by a WTException is unwrapped so callers receive the
			// underlying WTException.
			Throwable cause = ufe.getCause();
			if(cause instanceof WTException) {
				throw (WTException)cause;
			}
			throw ufe;
		}
	}

	@Override
	public void computeAndSetGlobalOccurrenceId(UsesOccurrence uoc)
			throws WTRuntimeException {
		long oid = uoc.getUsesOccurrenceIdentifier();
		// An identifier of 0 or below means none is assigned yet, so the global id is left
		// untouched; failures are rethrown unchecked.
		if (oid > 0) {
			try {
				String guid = computeUsesOccurrenceGlobalId(oid);
				uoc.setUsesOccurrenceGlobalId(guid);
			} catch (WTException e) {
				throw new WTRuntimeException(e);
			} catch (WTPropertyVetoException wtpve) {
				throw new WTRuntimeException(wtpve);
			}
		}
	}
	
	@Override
	public Long lookupMatchingUsesOccurrenceIdentifier(String usesOccurrenceGlobalIdPattern)
			throws WTException {
		
		// Null or empty input returns null without querying.
		if (usesOccurrenceGlobalIdPattern == null || usesOccurrenceGlobalIdPattern.length() == 0) {
			return null;
		}
		List<String> l = new ArrayList<String>();
		l.add(usesOccurrenceGlobalIdPattern);
		
		// The batch map is keyed by the stored global id, so a value is found only when that
		// stored id equals the given string.
		return (Long)lookupMatchingUsesOccurrenceIdentifiers(l).get(usesOccurrenceGlobalIdPattern);
	}
	
	@Override
	public Map<String, Long> lookupMatchingUsesOccurrenceIdentifiers(Collection<String> usesOccurrenceGlobalIdPatterns)
		throws WTException{
		
		Map<String, Long> m = new HashMap<String, Long>();
		// Empty input returns an empty map; the collection itself must not be null.
		if (usesOccurrenceGlobalIdPatterns.size()==0) return m;
		String[] patterns = usesOccurrenceGlobalIdPatterns.toArray(new String[usesOccurrenceGlobalIdPatterns.size()]);
		
		QuerySpec qs = new QuerySpec();
		int useIndex = qs.addClassList(UsesOccurrence.class, false);
		
		qs.appendSelectAttribute( "usesOccurrenceGlobalId", useIndex, false );
		qs.appendSelectAttribute( "usesOccurrenceIdentifier", useIndex, false );
		try{
		qs.setDistinct(true);
		}catch(WTPropertyVetoException e){
			throw new WTException(e);
		}			
		// One query covers all given values; distinct rows with both columns non-null fill the
		// map, with the identifier arriving as BigDecimal.
		qs.appendWhere( new SearchCondition(UsesOccurrence.class,"usesOccurrenceGlobalId",patterns,false), new int[]{useIndex} );
		QueryResult qr = PersistenceServerHelper.manager.query( qs );
		Object[] results;
		while (qr.hasMoreElements()) {
			results = (Object[]) qr.nextElement();
			if ((results[0]!=null)&&(results[1]!=null)){
				m.put( (String) results[0], ((BigDecimal) results[1]).longValue() ); 
			}
		}
		return m;
	}

	private void copyUsesOccurrenceIBAs(WTValuedMap assignments) throws WTException {
	       WTSet ibaSourceSet = new WTHashSet();
	       // Source data is looked up for the originals, which are the map's values.
	       WTKeyedMap ibaSource = OccurrenceHelper.service.getUsesOccurrenceData(assignments.wtValues());
	       
	       // refresh the usesOccurrences that we are modifying and add any source UsesOccurrenceData objects to
	       // the ibaSourceSet
	       WTCollection usesOccurrences = assignments.wtKeySet();
	       RefreshSpec refSpec = new RefreshSpec();
	       try {
	    	   refSpec.setForceRefresh(true);	          
	       } catch (WTPropertyVetoException wtpve) {
	    	   throw new WTException(wtpve);
	       }
	       // The copies are force-refreshed so their stored versions become the data owners.
	       Iterator usesItr = CollectionsHelper.manager.refresh(usesOccurrences, refSpec).persistableIterator();
	       while (usesItr.hasNext()) {
	           UsesOccurrence dest = (UsesOccurrence) usesItr.next();
	           UsesOccurrence source = (UsesOccurrence) assignments.getPersistable(dest);
	           if (ibaSource != null) {
	               WTCollection src = (WTCollection) ibaSource.get(source);
	               // Only the first data object of each original is duplicated, IBA values
	               // included, and re-pointed at the copy; originals without data contribute
	               // nothing.
	               if(src!=null && !src.isEmpty()) {
	                   UsesOccurrenceData data = (UsesOccurrenceData)src.persistableIterator().next();
	                   data = duplicate(data);
	                       try {
		            	data.setOccReference(DataOccurrenceReference.newDataOccurrenceReference(dest));
	                       } catch(WTPropertyVetoException e) {
	                       throw new WTException(e);
	                       }
	                   ibaSourceSet.add(data);
	               }
	           }
	       }
	       // save all of the ibaSourceSet objects
	       if(!ibaSourceSet.isEmpty()) {
	   		try {
	        	// All duplicates are saved in one call within MODIFY_OCCURRENCE_DATA_KEY scope,
	        	// which the finally block removes.
	        	MethodContext.getContext().put(MODIFY_OCCURRENCE_DATA_KEY, MODIFY_OCCURRENCE_DATA_KEY);
	        	PersistenceHelper.manager.save(ibaSourceSet);
	 		} finally {
	        	MethodContext.getContext().remove(MODIFY_OCCURRENCE_DATA_KEY);
		    }
	        }
	}
}
