/*
 * Maintains the links between representable objects and their representations: storing and
 * deleting representations, keeping one default per representable, copying thumbnails onto the
 * representable, reading bounding boxes, octrees and fidelities, and firing publish, view and
 * print events. Startup registers listeners whose handlers pass each event target to a process or
 * post method. Those methods keep representations in step with their representable on domain
 * change, delete, content copy, relabel, share and store. Lookups navigate RepresentableLink
 * either one object at a time or in bulk through a NavigateSpec plus SourceLinkMapResultProcessor.
 * The static visHelper supplies preferences, and a static map serializes setDefaultRepresentation
 * per representable within this process.
 */
package wt.representation;

import com.ptc.core.meta.common.impl.WCTypeIdentifier;
import com.ptc.core.meta.type.mgmt.server.impl.WTTypeDefinition;

import java.beans.PropertyVetoException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.media.j3d.BoundingBox;

import org.apache.log4j.Level;

import wt.access.AccessControlEvent;
import wt.access.AccessControlHelper;
import wt.access.AccessControlServerHelper;
import wt.access.AccessControlled;
import wt.access.AccessPermission;
import wt.access.AdHocControlled;
import wt.access.SecurityLabeled;
import wt.admin.AdministrativeDomainManagerEvent;
import wt.admin.AdministrativeDomainServerHelper;
import wt.admin.DomainAdministered;
import wt.admin.DomainAdministeredHelper;
import wt.content.ApplicationData;
import wt.content.ContentHelper;
import wt.content.ContentHolder;
import wt.content.ContentItem;
import wt.content.ContentRoleType;
import wt.content.ContentServerHelper;
import wt.content.ContentServiceEvent;
import wt.events.KeyedEvent;
import wt.events.KeyedEventListener;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.SourceLinkMapResultProcessor;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.fc.delete.DeleteHelper;
import wt.fc.delete.DeleteManagerEvent;
import wt.fv.uploadtocache.CachedContentDescriptor;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContainerRef;
import wt.inf.sharing.DataSharingHelper;
import wt.inf.sharing.DataSharingServiceEvent;
import wt.inf.sharing.SharedContainerMap;
import wt.method.MethodContext;
import wt.pds.SourceIdJoinCondition;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.NavigateSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerException;
import wt.services.ManagerService;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.type.TypedUtility;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.config.ConfigSpec;
import wt.viewmarkup.DerivedFromConfigSpecLink;
import wt.viewmarkup.DerivedFromNavCriteriaLink;
import wt.viewmarkup.DerivedImage;
import wt.viewmarkup.Fidelity;
import wt.viewmarkup.MultiFidelityDerivedImage;
import wt.viewmarkup.RepresentableConfigSpecLink;
import wt.viewmarkup.RepresentableNavCriteriaLink;
import wt.viewmarkup.multiFidelityDerivedImageLink;
import wt.wvs.VisualizationHelperFactory;
import wt.wvs.VisualizationHelperIfc;
import wt.wvs.WVSLogger;

/**
 * Instances come from newStandardRepresentationService, which runs initialize before returning
 * one. Public methods serve callers of the service interfaces. The protected process methods and
 * the private post methods are reached only through the listeners wired up in
 * performStartupProcess, apart from the public static processShareEvent and
 * postSecurityLabelChangedPublishedContent.
 */
public class StandardRepresentationService extends StandardManager implements RepresentationService, RepresentationServiceSvr, java.io.Serializable {
	private static final long serialVersionUID = -4797968982611244425L;
	/**
	 * Bundle for RepresentationException messages. The keys thrown in this class are "1" when a
	 * holder has several items in one thumbnail role, "3" when the representable is not readable,
	 * "4" when a default with sibling representations would be deleted, and "5" when more than one
	 * default representation is found.
	 */
	private static final String RESOURCE = "wt.representation.representationResource";
	private static final String CLASSNAME = StandardRepresentationService.class.getName();
	/**
	 * Created in performStartupProcess and stays null until then. It receives the domain-change,
	 * pre-delete and content-copy-forward events.
	 */
	private KeyedEventListener listener;

	/**
	 * Shared by instance code, static code and the anonymous listeners, so debug and trace output
	 * from every path goes to one category.
	 */
	private static final WVSLogger logger = WVSLogger.getLogger(StandardRepresentationService.class,
			"wt.wvs.representation");
	/**
	 * Built once in the static initializer and read by getBoundingBox, the security-label handler,
	 * processShareEvent and the fidelity fallback lookup. If construction fails, the class fails
	 * to load, so code here can rely on it being set.
	 */
	private static VisualizationHelperIfc visHelper = null;

	/**
	 * Set at class load from the local property and set again at startup. When it is true and the
	 * logger has no explicit level, the logger is raised to DEBUG.
	 */
	private static boolean VERBOSE = false;

	static {
		// Any Throwable, checked or not, becomes ExceptionInInitializerError, so a bad property
		// file makes every later use of this class fail instead of running with the default flag.
		try {
			VERBOSE = WTProperties.getLocalProperties().getProperty("wt.representation.verbose", false);
			if (VERBOSE && logger.getLevel() == null)
				logger.setLevel(Level.DEBUG);
		} catch (Throwable e) {
			logger.error("RepresentationService: Error reading wt.representation.* properties", e);
			throw new ExceptionInInitializerError(e);
		}
		try {
			// A separate try block means a failure here is logged with its own message, distinct
			// from a property read failure.
			visHelper = (new VisualizationHelperFactory()).getVisHelper();
		} catch (Throwable e) {
			logger.error("RepresentationService: Error instantiating VisualizationHelper class", e);
			throw new ExceptionInInitializerError(e);
		}
	}

	@Deprecated
	public String getConceptualClassname() {
		return CLASSNAME;
	}

	/**
	 * Re-reads the verbose property, using the class-load value as the fallback, then subscribes
	 * to every event this service reacts to. Two listeners share the MODIFY_SECURITY_LABELS key,
	 * so both run for one relabel event: one syncs labels for representations, the other for
	 * published content. The unrestorable and mark-for-delete listeners handle one target through
	 * notifyVetoableEvent. The rest override notifyVetoableMultiObjectEvent and receive a
	 * collection or a map.
	 */
	protected void performStartupProcess() throws ManagerException {
		try {
			VERBOSE = WTProperties.getLocalProperties().getProperty("wt.representation.verbose", VERBOSE);
			if (VERBOSE && logger.getLevel() == null)
				logger.setLevel(Level.DEBUG);
			if (VERBOSE)
				logger.debug("RepresentationService initializing - VERBOSE = on");
		} catch (java.io.IOException e) {
			// Only the message text of the IOException is carried into the ManagerException, and
			// startup stops before any listener is registered.
			throw new ManagerException(e.toString());
		}

		// This one listener takes three event keys and tells them apart by event type in
		// RepresentationEventListener.
		this.listener = new RepresentationEventListener(getConceptualClassname());

		getManagerService().addEventListener(this.listener,
				AdministrativeDomainManagerEvent.generateEventKey("POST_CHANGE_DOMAIN"));
		getManagerService().addEventListener(this.listener, PersistenceManagerEvent.generateEventKey("PRE_DELETE"));
		getManagerService().addEventListener(this.listener,
				ContentServiceEvent.generateEventKey("CONTENT_COPY_FORWARD"));
		ServiceEventListenerAdapter listener2 = new ServiceEventListenerAdapter(getConceptualClassname()) {
			public void notifyVetoableEvent(Object event) throws WTException {
				// Targets that are not Representable are ignored. For a Representable, every
				// representation it has is made unrestorable as well.
				Object thisObject = ((KeyedEvent) event).getEventTarget();
				if (thisObject instanceof Representable)
					postMakeUnrestorable((Representable) thisObject);
			}
		};
		getManagerService().addEventListener(listener2,
				DeleteManagerEvent.generateEventKey("POST_MAKE_UNRESTORABLE"));

		ServiceEventListenerAdapter listener3 = new ServiceEventListenerAdapter(getConceptualClassname()) {
			public void notifyVetoableEvent(Object event) throws WTException {
				// Same cascade as above, but each representation of the Representable is marked
				// for delete.
				Object thisObject = ((KeyedEvent) event).getEventTarget();
				if (thisObject instanceof Representable)
					postMarkForDelete((Representable) thisObject);
			}
		};
		getManagerService().addEventListener(listener3,
				DeleteManagerEvent.generateEventKey("POST_MARK_FOR_DELETE"));
		//ADD LISTENER TO WATCH FOR OBJECT SECURITY LABEL CHANGES
		ServiceEventListenerAdapter listener4 = new ServiceEventListenerAdapter(getConceptualClassname()) {
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
				Object thisObject = ((KeyedEvent) event).getEventTarget();
				// Only a WTCollection target is handled. The collection may mix contributors,
				// representables and other types, and postSecurityLabelChangedRepresentations
				// sorts them by type itself.
				if (thisObject instanceof WTCollection)
					postSecurityLabelChangedRepresentations((WTCollection) thisObject);
			}
		};
		getManagerService().addEventListener(listener4, AccessControlEvent.generateEventKey("MODIFY_SECURITY_LABELS"));
		//ADD LISTENER TO WATCH FOR OBJECT SECURITY LABEL CHANGES PUBLISHED CONTENT
		ServiceEventListenerAdapter listener5 = new ServiceEventListenerAdapter(getConceptualClassname()) {
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
				Object thisObject = ((KeyedEvent) event).getEventTarget();
				// Reacts to the same relabel event as the previous listener, passing the whole
				// collection to the static published-content handler.
				if (thisObject instanceof WTCollection)
					postSecurityLabelChangedPublishedContent((WTCollection) thisObject);
			}
		};
		getManagerService().addEventListener(listener5, AccessControlEvent.generateEventKey("MODIFY_SECURITY_LABELS"));
		
		// listen for share event and process shared reps and markups
		ServiceEventListenerAdapter listener6 = new ServiceEventListenerAdapter(getConceptualClassname()) {
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
				logger.debug("Registering handler for ADD_SHARE event");

				// The cast assumes the ADD_SHARE key only ever delivers a DataSharingServiceEvent.
				// The event is passed on whole so processShareEvent can read its type and pick the
				// add branch.
				DataSharingServiceEvent dssEvent = (DataSharingServiceEvent) event;
				Object target = dssEvent.getEventTarget();
				if (target instanceof WTCollection) {
					StandardRepresentationService.processShareEvent((WTCollection) target, dssEvent);
				} else {
					logger.debug("target not a instanceof WTCollection. Cannot call processShareEvent() on ADD_SHARE");
				}
			}
		};
		getManagerService().addEventListener(listener6, DataSharingServiceEvent.generateEventKey("ADD_SHARE"));

		// Shares processShareEvent with ADD_SHARE. The event type decides whether share
		// permissions are synced or removed there.
		ServiceEventListenerAdapter listener7 = new ServiceEventListenerAdapter(getConceptualClassname()) {
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
				DataSharingServiceEvent dssEvent = (DataSharingServiceEvent) event;
				Object target = dssEvent.getEventTarget();
				logger.debug("REMOVE_SHARE event handler target =" + target.toString());
				// Non-collection targets are skipped silently here, while the ADD_SHARE handler
				// logs them.
				if (target instanceof WTCollection) {
					logger.debug("Registering handler for REMOVE_SHARE event");
					StandardRepresentationService.processShareEvent((WTCollection) target, dssEvent);
				}
			}
		};
		getManagerService().addEventListener(listener7, DataSharingServiceEvent.generateEventKey("REMOVE_SHARE"));

		ServiceEventListenerAdapter octreeListener = new ServiceEventListenerAdapter(getConceptualClassname()) {
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
				// Runs after every store. Only the Representation members of the stored
				// collection, subclasses included, are sent to setOctrees, and a store with none
				// is skipped. A WTPropertyVetoException from setting the flag is rethrown as
				// WTException, the only checked type this handler declares.
				WTCollection collection = ((WTCollection) ((KeyedEvent) event).getEventTarget())
						.subCollection(Representation.class, true);
				if (collection.size() > 0)
					try {
						setOctrees(collection);
					} catch (WTPropertyVetoException e) {
						throw new WTException(e);
					}
			}
		};
		getManagerService().addEventListener(octreeListener, PersistenceManagerEvent.generateEventKey("POST_STORE"));
	}

	/**
	 * Wraps the type and source in a RepresentationServiceEvent and dispatches it as vetoable
	 * under the event's own key. Any listener exception reaches the caller.
	 */
	protected void dispatchVetoableEvent(String type, Persistable source) throws WTException {
		logger.debug("event = " + type);
		RepresentationServiceEvent event = new RepresentationServiceEvent(type, source);
		getManagerService().dispatchVetoableEvent(event, event.getEventKey());
	}

	/**
	 * Declares the two publish branches so that subscribers can register for the keys generated
	 * from READY_TO_PUBLISH and MULTI_READY_TO_PUBLISH.
	 */
	public void registerEvents(ManagerService manager) {
		logger.debug("Enter");
		manager.addEventBranch(RepresentationServiceEvent.generateEventKey("READY_TO_PUBLISH"),
				RepresentationServiceEvent.class.getName(), "READY_TO_PUBLISH");
		manager.addEventBranch(RepresentationServiceEvent.generateEventKey("MULTI_READY_TO_PUBLISH"),
				RepresentationServiceEvent.class.getName(), "MULTI_READY_TO_PUBLISH");
	}

	/**
	 * Returns the instance only after initialize has run on it.
	 */
	public static StandardRepresentationService newStandardRepresentationService() throws WTException {
		StandardRepresentationService instance = new StandardRepresentationService();
		instance.initialize();
		return instance;
	}

	/**
	 * Shorthand for the role-based getThumbnail with THUMBNAIL. It yields null when there is none
	 * and throws RepresentationException key "1" when there are several.
	 */
	public ApplicationData getThumbnail(Representable representable) throws WTException {
		logger.debug("entering getThumbnail");
		return getThumbnail(representable, ContentRoleType.THUMBNAIL);
	}

	public ApplicationData getThumbnail(Representation representation) throws WTException {
		logger.debug("entering getThumbnail");
		return getThumbnail(representation, ContentRoleType.THUMBNAIL);
	}

	/**
	 * Navigates OutOfDateRepresentationLink from the representation and returns the objects in the
	 * contributor role.
	 */
	public QueryResult getOutOfDateRepresentationContributors(Representation representation) throws WTException {
		return PersistenceHelper.manager.navigate(representation, "theRepresentationContributor",
				OutOfDateRepresentationLink.class);
	}

	/**
	 * Builds a map from each representation to the set of role B references on its out-of-date
	 * links, using one bulk query. An empty input returns an empty map without querying, and
	 * representations with no such link get no entry. Example: R linked to C1 and C2, and S linked
	 * to nothing, gives R -> {C1, C2} only.
	 */
	public WTKeyedMap getOutOfDateRepresentationContributors(WTCollection representations) throws WTException {
		WTKeyedMap output = new WTKeyedHashMap();
		if (!representations.isEmpty()) {
			NavigateSpec ns = PersistenceHelper.buildNavigateSpec(representations, "theRepresentationContributor",
					OutOfDateRepresentationLink.class, false);
			SourceLinkMapResultProcessor proc = new SourceLinkMapResultProcessor(representations,
					"theRepresentationContributor", OutOfDateRepresentationLink.class);
			WTKeyedHashMap map = new WTKeyedHashMap();
			try {
				// A veto while setting the target map is not expected here, so it is rethrown
				// unchecked rather than declared.
				proc.setTargetMap(map);
			} catch (WTPropertyVetoException e) {
				throw new WTRuntimeException(e, "Unexpected exception");
			}
			proc = (SourceLinkMapResultProcessor) PersistenceHelper.manager.find(ns, proc);
			WTKeyedHashMap outofdateRepLinks = (WTKeyedHashMap) proc.getTargetMap();
			if (!outofdateRepLinks.isEmpty()) {
				Iterator repLinksIterator = outofdateRepLinks.wtKeySet().persistableIterator();
				while (repLinksIterator.hasNext()) {
					Representation link = (Representation) repLinksIterator.next();
					WTArrayList repLinks = (WTArrayList) outofdateRepLinks.get(link);
					WTSet contSet = null;
					Iterator repIterator = repLinks.persistableIterator();
					while (repIterator.hasNext()) {
						// The set is created only once a link is seen, so an empty link list adds
						// no key to the output.
						if (contSet == null)
							contSet = new WTHashSet();
						OutOfDateRepresentationLink lns = (OutOfDateRepresentationLink) repIterator.next();
						// Collecting into a set means a contributor linked twice appears once.
						contSet.add(lns.getRoleBObjectRef());
					}
					if (contSet != null)
						output.put(link, contSet);
				}
			}
		}
		return output;
	}

	/**
	 * Finds the DerivedImage rows of one representable whose name equals the given name exactly.
	 * For an ObjectReference, the id comes straight from its key without loading the object. Any
	 * other reference is resolved to its object to read the id. No match gives an empty set.
	 */
	public WTSet getRepresentations(WTReference representableReference, String name) throws WTException {
		Object x = null;
		long repID = 0L;
		if (representableReference instanceof ObjectReference) {
			repID = ((ObjectIdentifier) representableReference.getKey()).getId();
		} else {
			repID = representableReference.getObject().getPersistInfo().getObjectIdentifier().getId();
		}

		// Both conditions are bound to the single DerivedImage class-list index, so the query
		// reads one table.
		QuerySpec qs = new QuerySpec();
		int idxDI = qs.addClassList(DerivedImage.class, true);
		SearchCondition sc = new SearchCondition(DerivedImage.class, "theRepresentableReference.key.id", "=", repID);
		qs.appendWhere(sc, new int[] { idxDI });
		qs.appendAnd();
		sc = new SearchCondition(DerivedImage.class, "name", "=", name);
		qs.appendWhere(sc, new int[] { idxDI });
		return (WTHashSet) PersistenceHelper.manager.find(qs, new WTHashSet());
	}

	/**
	 * Returns the representation side of every RepresentableLink of the representable.
	 */
	public QueryResult getRepresentations(Representable representable) throws WTException {
		logger.debug("enter getRepresentations");
		return PersistenceHelper.manager.navigate(representable, "theRepresentation",
				RepresentableLink.class);
	}

	/**
	 * Returns a map from each representable to the list of its representations, built from one
	 * bulk link query. Representables without links are left out, and a null or empty processor
	 * map gives an empty map. Example: P1 linked to R1 and R2, and P2 with no links, gives P1 ->
	 * [R1, R2].
	 */
	public WTKeyedMap getRepresentations(WTCollection representables) throws WTException {
		NavigateSpec ns = PersistenceHelper.buildNavigateSpec(representables, "theRepresentation",
				RepresentableLink.class, false);
		SourceLinkMapResultProcessor proc = new SourceLinkMapResultProcessor(representables,
				"theRepresentation", RepresentableLink.class);
		proc = (SourceLinkMapResultProcessor) PersistenceHelper.manager.find(ns, proc);
		Map output = proc.getTargetMap();
		if ((output == null) || (output.size() == 0))
			return new WTKeyedHashMap(1);
		WTKeyedMap set = new WTKeyedHashMap(output.size());
		for (Map.Entry aEntry : (Set<Map.Entry>) output.entrySet()) {
			Object topic = aEntry.getKey();
			WTList links = (WTList) aEntry.getValue();
			// Skips incomplete entries so that no key maps to an empty list.
			if ((topic == null) || (links == null) || (links.size() <= 0))
				continue;
			WTList linkedTopics = new WTArrayList(links.size());
			set.put(topic, linkedTopics);

			Iterator iter = links.persistableIterator();
			while (iter.hasNext()) {
				linkedTopics.add(((RepresentableLink) iter.next()).getRepresentation());
			}
		}
		return set;
	}

	/**
	 * Returns the first representable found by navigation, or null when the representation has no
	 * link. Any further links are not read.
	 */
	public Representable getRepresentable(Representation representation) throws WTException {
		logger.debug("enter getRepresentable");
		QueryResult output = PersistenceHelper.manager.navigate(representation, "theRepresentable",
				RepresentableLink.class);

		Representable result = null;
		if ((output != null) && output.hasMoreElements())
			result = (Representable) output.nextElement();
		return result;
	}

	/**
	 * Because the last navigate argument is false, the result holds the link objects, and both
	 * ends are read from each link. The result maps each representation to its representable, and
	 * an empty result returns an empty map.
	 */
	public WTValuedMap getRepresentable(WTCollection reps) throws WTException {
		QueryResult output = PersistenceHelper.navigate(reps, "theRepresentable",
				RepresentableLink.class, false);
		if ((output == null) || (output.size() == 0))
			return new WTValuedHashMap(1);
		WTValuedMap pairs = new WTValuedHashMap(output.size());

		while (output.hasMoreElements()) {
			RepresentableLink link = (RepresentableLink) output.nextElement();
			pairs.put(link.getRepresentation(), link.getRepresentable());
		}
		return pairs;
	}

	/**
	 * Fills in the representation from the representable and saves it. The caller needs READ
	 * access on the representable. The representable must be DomainAdministered because of the
	 * cast below, and for a DerivedImage, security labels are copied from its source.
	 */
	public Representation storeRepresentation(Representation representation, Representable representable, String name,
			String description, RepresentationType type)
			throws WTException, WTPropertyVetoException, java.beans.PropertyVetoException {
		logger.debug("enter storeRepresentation");
		// Without READ on the representable, RepresentationException key "3" is thrown before
		// anything on the representation changes.
		if (!AccessControlHelper.manager.hasAccess(representable, AccessPermission.READ)) {
			Object[] objectID = { IdentityFactory.getDisplayIdentity(representable) };
			throw new RepresentationException("wt.representation.representationResource", "3", objectID);
		}
		representation.setRepresentable(representable);
		// A null name keeps the current name, and a null or empty description keeps the current
		// description.
		if (name != null)
			representation.setName(name);
		if ((description != null) && (description.length() > 0))
			representation.setDescription(description);
		representation.setRepresentationType(type);
		// New representations are stored as non-default. Only setDefaultRepresentation turns the
		// flag on, which keeps the one-default rule in one place.
		representation.setDefaultRepresentation(false);
		// The representation takes the representable's administrative domain, so domain-based
		// access follows the representable.
		DomainAdministeredHelper.setAdminDomain(representation,
				DomainAdministeredHelper.getAdminDomain((DomainAdministered) representable));

		MethodContext context = MethodContext.getContext();
		if (representation instanceof DerivedImage) {
			Map representablesSecurity = null;
			RepresentationContributor repCont = ((DerivedImage) representation).getDerivedFrom();
			// With no contributor, labels come from the representable when it is SecurityLabeled.
			// With a SecurityLabeled contributor, they come from the contributor. A contributor
			// that is not SecurityLabeled gives no labels, even when the representable has some.
			if ((repCont == null) && (representable instanceof SecurityLabeled))
				representablesSecurity = AccessControlHelper.manager
						.getSecurityLabels((SecurityLabeled) representable);
			else if (repCont instanceof SecurityLabeled)
				representablesSecurity = AccessControlHelper.manager
						.getSecurityLabels((SecurityLabeled) repCont);

			// Labels are written only when a non-empty label map was found.
			if ((representablesSecurity != null) && !representablesSecurity.isEmpty())
				AccessControlServerHelper.manager.setSecurityLabels((SecurityLabeled) representation,
						representablesSecurity, false);
		}
		// The "representationNoStoreFlag" entry in the method context skips the store and returns
		// the filled-in but unsaved object. With no method context at all, the object is stored.
		if ((context == null) || (context.get("representationNoStoreFlag") == null))
			representation = (Representation) PersistenceHelper.manager.store(representation);
		return representation;
	}

	/**
	 * Delegates with checkFlag false, so the default-representation check applies.
	 */
	public Void deleteRepresentation(Representation representation) throws WTException {
		logger.debug("called to delete " + IdentityFactory.getDisplayIdentity(representation));
		deleteRepresentation(representation, false);
		return null;
	}

	/**
	 * With checkFlag false, deleting a default representation whose representable has other
	 * representations throws key "4", and nothing is deleted. Example: a representable with
	 * default D and another R rejects deleting D, but D alone is deleted. Passing checkFlag true
	 * skips the check.
	 */
	public Void deleteRepresentation(Representation representation, boolean checkFlag) throws WTException {
		logger.debug("called to delete " + IdentityFactory.getDisplayIdentity(representation));
		if ((!checkFlag) && (representation.isDefaultRepresentation())) {
			logger.debug(" ---- representation is the default");
			if (getRepresentations(getRepresentable(representation)).size() > 1) {
				Object[] objectID = { IdentityFactory.getDisplayIdentity(representation) };
				throw new RepresentationException(RESOURCE, "4", objectID);
			}
		}
		PersistenceHelper.manager.delete(representation);
		return null;
	}

	/**
	 * Bulk form of the default check. Each default representation in the set is traced to its
	 * representable, and the first representable found with more than one representation throws
	 * key "4" before anything is deleted. The count includes representations that are also in the
	 * set, so deleting D and R of one representable together still throws.
	 */
	public Void deleteRepresentation(WTSet deleteReps, boolean checkFlag) throws WTException {
		if (!checkFlag) {
			WTSet defaultReps = new WTHashSet();
			Iterator repIterator = deleteReps.persistableIterator();
			while (repIterator.hasNext()) {
				Representation rep = (Representation) repIterator.next();
				if (rep.isDefaultRepresentation())
					defaultReps.add(rep);
			}
			if (defaultReps.size() > 0) {
				// Only the representables behind default representations are queried, so a set
				// with no defaults goes straight to the delete.
				WTKeyedMap repsForDefReps = getRepresentations(getRepresentable(defaultReps).wtValues());
				for (WTKeyedMap.WTEntry each : (Set<WTKeyedMap.WTEntry>) (Set) repsForDefReps.entrySet()) {
					WTList reps = (WTList) each.getValue();
					if ((reps == null) || (reps.size() <= 1))
						continue;
					Object[] objectID = { IdentityFactory.getDisplayIdentity(each.getKeyAsPersistable()) };
					throw new RepresentationException(RESOURCE, "4", objectID);
				}
			}
		}
		PersistenceHelper.manager.delete(deleteReps);
		return null;
	}

	/**
	 * Joins Representation with RepresentableLink and keeps rows whose default flag is TRUE. Index
	 * 0 is the Representation class in this QuerySpec. One match returns it, several throw key
	 * "5", and none returns null.
	 */
	public Representation getDefaultRepresentation(Representable representable) throws WTException {
		logger.debug("enter getDefaultRepresentation");
		QuerySpec qs = new QuerySpec(Representation.class, RepresentableLink.class);
		SearchCondition sc = new SearchCondition(Representation.class, "defaultRepresentation", "TRUE");
		qs.appendWhere(sc, new int[] { 0 });
		QueryResult result = PersistenceHelper.manager.navigate(representable, "theRepresentation", qs,
				true);
		if (result.size() == 1)
			return (Representation) result.nextElement();
		if (result.size() > 1) {
			Object[] objectID = { IdentityFactory.getDisplayIdentity(representable) };
			throw new RepresentationException("wt.representation.representationResource", "5", objectID);
		}
		return null;
	}

	/**
	 * Bulk default lookup that maps each representable reference to the reference of its default
	 * representation. Null or empty input, or no defaults, returns an empty map. A representable
	 * with two defaults throws key "5".
	 */
	public WTValuedMap getDefaultRepresentation(WTCollection representables) throws WTException {
		WTValuedMap output = new WTValuedHashMap(1);
		if ((representables != null) && (representables.size() > 0)) {
			// Maps each input reference to itself, so the result can be keyed by the caller's own
			// reference instances instead of those read from the link.
			WTValuedMap inputs = new WTValuedHashMap(representables.size());
			Iterator iterator = representables.referenceIterator();
			while (iterator.hasNext()) {
				Object representable = iterator.next();
				inputs.put(representable, representable);
			}
			NavigateSpec ns = PersistenceHelper.buildForeignKeyNavigateSpec(representables,
					"theRepresentation", RepresentableLink.class, false);
			SearchCondition sc = new SearchCondition(Representation.class, "defaultRepresentation", "TRUE");
			ns.appendWhere(sc, new int[] { 0 });
			QueryResult results = PersistenceHelper.manager.find((StatementSpec) ns);
			if ((results != null) && (results.size() > 0)) {
				output = new WTValuedHashMap(results.size());
				while (results.hasMoreElements()) {
					// Each row is an Object array from the foreign-key navigate, with the
					// RepresentableLink at index 1.
					RepresentableLink link = (RepresentableLink) ((Object[]) results.nextElement())[1];
					Object representable = link.getRoleBObjectRef();
					if (inputs.containsKey(representable)) {
						representable = inputs.getReference(representable);
					}
					// A non-null previous value means a second default was already recorded for
					// the same representable.
					Object representation = output.put(representable, link.getRoleAObjectRef());
					if (representation != null) {
						Object[] objectID = { IdentityFactory.getDisplayIdentity(link.getRepresentable()) };

						throw new RepresentationException("wt.representation.representationResource", "5", objectID);
					}

				}

			}

		}

		return output;
	}

	/**
	 * Sets the default unconditionally. Through the three-argument overload, thumbnails are copied
	 * and the last-updated timestamp is suppressed.
	 */
	public Representation makeDefaultRepresentation(Representable representable, Representation representation)
			throws WTException, java.beans.PropertyVetoException {
		return setDefaultRepresentation(representable, representation, new Boolean(true));
	}

	/**
	 * Single-object publish request, dispatched as READY_TO_PUBLISH. A veto from a listener
	 * surfaces as WTException.
	 */
	public void emitReadyToPublishEvent(Persistable obj) throws WTException {
		logger.debug("StandardRepresentationService.emitReadToPublishEvent called");
		dispatchVetoableEvent("READY_TO_PUBLISH", obj);
	}

	/**
	 * Multi-object form carrying the objects and the config spec in one MULTI_READY_TO_PUBLISH
	 * event.
	 */
	public void emitReadyToPublishEvent(Vector vecObjects, ConfigSpec aSpec) throws WTException {
		logger.debug("emitReadyToPublishEvent multi called");
		RepresentationServiceEvent event = new RepresentationServiceEvent("MULTI_READY_TO_PUBLISH", vecObjects, aSpec);
		getManagerService().dispatchVetoableEvent(event, event.getEventKey());
	}

	/**
	 * Same event as above, with the job source passed on to the event.
	 */
	public void emitReadyToPublishEvent(Vector vecObjects, ConfigSpec aSpec, int jobSource) throws WTException {
		logger.debug("emitReadyToPublishEvent(Vector, configSpec, jobSource) multi called");
		RepresentationServiceEvent event = new RepresentationServiceEvent("MULTI_READY_TO_PUBLISH", vecObjects, aSpec,
				jobSource);
		getManagerService().dispatchVetoableEvent(event, event.getEventKey());
	}

	/**
	 * Shorthand for the role-based getThumbnail with THUMBNAIL3D.
	 */
	public ApplicationData get3DThumbnail(Representable representable) throws WTException {
		logger.debug("entering getThumbnail");
		return getThumbnail(representable, ContentRoleType.THUMBNAIL3D);
	}

	public ApplicationData get3DThumbnail(Representation representation) throws WTException {
		logger.debug("entering getThumbnail");
		return getThumbnail(representation, ContentRoleType.THUMBNAIL3D);
	}

	/**
	 * Reads the item in the PUBLISH_PARAMS content role. None gives null, several give a plain
	 * WTException, and exactly one is returned.
	 */
	public ApplicationData getPublishParamsXML(Representation representation) throws WTException {
		QueryResult qr = ContentHelper.service.getContentsByRole(representation,
				ContentRoleType.toContentRoleType("PUBLISH_PARAMS"));
		if (qr.size() <= 0)
			return null;
		if (qr.size() > 1) {
			throw new WTException("More than PublishParams XML in Representaion");
		}
		return (ApplicationData) qr.nextElement();
	}

	/**
	 * Defaults to no octree, representable lookup on, and float arrays rather than BoundingBox
	 * objects.
	 */
	public WTKeyedMap getBoundingBox(WTCollection reps) throws WTException {
		return getBoundingBox(reps, false, true, false);
	}

	/**
	 * Same defaults as above, with the octree choice left to the caller.
	 */
	public WTKeyedMap getBoundingBox(WTCollection reps, boolean includeOctree) throws WTException {
		return getBoundingBox(reps, includeOctree, true, false);
	}

	/**
	 * Leaves only boxDetails at its default of false.
	 */
	public WTKeyedMap getBoundingBox(WTCollection reps, boolean includeOctree, boolean lookForRep) throws WTException {
		return getBoundingBox(reps, includeOctree, lookForRep, false);
	}

	/**
	 * Returns bounding-box data of the default representation that has a box or octree, keyed by
	 * reference. With lookForRep, visHelper first maps each input to an object with
	 * representations. Without it, the inputs themselves must be representables. The value is a
	 * float array or BoundingBox, or, with includeOctree, an Object pair of box and octree data.
	 * Objects whose default has neither flag are absent. A second default for one object throws
	 * key "5".
	 */
	public WTKeyedMap getBoundingBox(WTCollection reps, boolean includeOctree, boolean lookForRep, boolean boxDetails)
			throws WTException {
		logger.debug("enter getBoundingBox");

		boolean isTraceEnabled = logger.isTraceEnabled();
		long bboxStartTime = System.currentTimeMillis();
		long tempTime = 0L;

		WTKeyedHashMap bboxes = new WTKeyedHashMap();

		WTHashSet persistableReps = null;
		// A WTHashSet input is used as is. Any other collection is copied so that getReference can
		// be called on it later.
		if ((reps instanceof WTHashSet)) {
			persistableReps = (WTHashSet) reps;
		} else {
			persistableReps = new WTHashSet();
			persistableReps.addAll(reps);
		}
		WTValuedMap objectsWithReps = null;
		WTHashSet objectSet = null;
		if (lookForRep) {
			tempTime = System.currentTimeMillis();
			// The values of this map become the navigation sources. The map itself is kept so
			// results can be traced back to the inputs.
			objectsWithReps = visHelper.findRepresentable(reps);
			objectSet = new WTHashSet();
			objectSet.addAll(objectsWithReps.wtValues());
			if (isTraceEnabled)
				logger.trace("do find representable time: " + (System.currentTimeMillis() - tempTime) + " ms");
		} else {
			objectSet = persistableReps;
		}
		WTValuedMap objectToReps = null;
		tempTime = System.currentTimeMillis();
		if (objectsWithReps != null) {
			objectToReps = new WTValuedHashMap(objectsWithReps.size());
			// Reverses input-to-object into object-to-input, so a link's representable leads back
			// to the input. If two inputs share an object, the later entry replaces the earlier
			// one.
			for (Map.Entry aEntry : (Set<Map.Entry>) (Set) objectsWithReps.entrySet()) {
				objectToReps.put(aEntry.getValue(), aEntry.getKey());
			}
			if (isTraceEnabled)
				logger.trace("create reverse map time: " + (System.currentTimeMillis() - tempTime) + " ms");
		}
		QueryResult reps2 = null;
		if ((objectSet != null) && (objectSet.size() > 0)) {
			tempTime = System.currentTimeMillis();
			NavigateSpec ns = PersistenceHelper.buildNavigateSpec(objectSet, "theRepresentation",
					RepresentableLink.class, false);
			// The filter is default AND (hasBoundingBox OR hasOctree), which leaves out defaults
			// carrying neither.
			SearchCondition sc = new SearchCondition(Representation.class, "defaultRepresentation", "TRUE");
			ns.appendWhere(sc, new int[] { 0 });
			ns.appendAnd();
			ns.appendOpenParen();
			sc = new SearchCondition(Representation.class, "hasBoundingBox", "TRUE");
			ns.appendWhere(sc, new int[] { 0 });
			ns.appendOr();
			sc = new SearchCondition(Representation.class, "hasOctree", "TRUE");
			ns.appendWhere(sc, new int[] { 0 });
			ns.appendCloseParen();
			reps2 = PersistenceHelper.manager.find((StatementSpec) ns);
			if (isTraceEnabled) {
				logger.trace("execute query time: " + (System.currentTimeMillis() - tempTime) + " ms");
			}
			WTKeyedMap includedOctrees = null;
			WTKeyedMap includedBoxes = null;
			// The first pass only gathers the representations, so boxes and octrees can be fetched
			// in two bulk reads. reset then rewinds the result for the second pass.
			if ((reps2 != null) && (reps2.size() > 0)) {
				WTHashSet repSet = new WTHashSet(reps2.size());
				while (reps2.hasMoreElements()) {
					Object[] aObject = (Object[]) reps2.nextElement();
					RepresentableLink aLink = (RepresentableLink) aObject[1];
					Representation aRep = aLink.getRepresentation();
					repSet.add(aRep);
				}
				if (includeOctree) {
					includedOctrees = RepresentationHelper.getOctrees(repSet);
				}
				includedBoxes = RepresentationHelper.getBoundingBoxes(repSet);
				reps2.reset();
			}
			if ((reps2 != null) && (reps2.size() > 0)) {
				tempTime = System.currentTimeMillis();
				bboxes = new WTKeyedHashMap(reps2.size());
				while (reps2.hasMoreElements()) {
					Object[] aObject = (Object[]) reps2.nextElement();
					RepresentableLink aLink = (RepresentableLink) aObject[1];
					Representation aRep = null;
					Object topicPersistable = null;
					WTReference topicRef = null;
					if (objectToReps != null) {
						topicRef = objectToReps.getReference(aLink.getRoleBObjectRef());
					} else {
						topicRef = persistableReps.getReference(aLink.getRoleBObjectRef());
					}

					Object topicEntry = null;
					float[] boxEntry = null;
					Object octreeEntry = null;
					BoundingBox[] octreeBoxEntry = (BoundingBox[]) null;
					float[] octreeValues = (float[]) null;
					aRep = aLink.getRepresentation();

					// includedBoxes is always set here, because this pass runs only when the first
					// pass, which builds it, also ran.
					BoundingBox aBox = (BoundingBox) includedBoxes.get(aRep);
					boxEntry = RepresentationHelper.getFloats(aBox);

					if ((includedOctrees != null) && (includedOctrees.get(aRep) != null)) {
						octreeBoxEntry = ((Octree) includedOctrees.get(aRep)).getOctreeBoundingBox();
						octreeValues = ((Octree) includedOctrees.get(aRep)).getOctree();
					}
					// A link whose representable has no matching reference is skipped, so the
					// output holds only objects traceable to the input.
					if (topicRef != null) {
						Object octreeBox = null;
						// With includeOctree, an entry is made when any of box, octree values or
						// octree boxes exists. boxDetails picks {BoundingBox, BoundingBox[]} over
						// {float[], float[]}. Without includeOctree, only a non-null box makes an
						// entry.
						if (includeOctree) {
							if ((boxEntry != null) || (octreeValues != null) || (octreeBoxEntry != null)) {
								if (boxDetails)
									octreeBox = bboxes.put(topicRef, new Object[] { aBox, octreeBoxEntry });
								else {
									octreeBox = bboxes.put(topicRef, new Object[] { boxEntry, octreeValues });
								}
							}
						} else if (boxEntry != null) {
							if (boxDetails)
								octreeBox = bboxes.put(topicRef, aBox);
							else
								octreeBox = bboxes.put(topicRef, boxEntry);
						}
						// A non-null return from put means this key already had an entry, so two
						// default representations were found for one object.
						if (octreeBox != null) {
							Object[] objectID = {
									IdentityFactory.getDisplayIdentity(topicRef.getObject()) };
							throw new RepresentationException("wt.representation.representationResource", "5",
									objectID);
						}
					}
				}
				if (isTraceEnabled)
					logger.trace("process query time: " + (System.currentTimeMillis() - tempTime) + " ms");
			}
		}
		logger.debug("total elapsed time: " + (System.currentTimeMillis() - bboxStartTime) + " ms");
		logger.debug("exit getBoundingBox");
		return bboxes;
	}

	/**
	 * Records which thread holds a representable and since when. The thread is used for the
	 * re-entry test and both fields are used for debug text.
	 */
	private static class SetDefaultRepBlockerInfo {
		private final Thread thread;
		private final long timestamp;

		private SetDefaultRepBlockerInfo(Thread thread) {
			this.thread = thread;
			this.timestamp = System.currentTimeMillis();
		}

		public String toString() {
			StringBuffer buf = new StringBuffer();
			buf.append(getClass().getSimpleName()).append(" in ").append(this.thread).append(" @ ").append(new Date(this.timestamp));

			return buf.toString();
		}
	}

	/**
	 * Maps a representable reference to the call currently setting its default. It is guarded by
	 * synchronizing on the map itself. Being static, it only orders threads in this process. Keys
	 * collide when their ObjectReference instances are equal.
	 */
	private static final Map<ObjectReference, SetDefaultRepBlockerInfo> activeReferencesBySetDefaultRepCallsInSameJVM = new HashMap();

	/**
	 * Polls every 500 ms until the map has no entry for the reference or the entry belongs to the
	 * current thread. Re-entry by the same thread returns at once without adding a second entry.
	 * There is no timeout, and an interrupt during the sleep is ignored, so the wait continues.
	 */
	private static void blockObjectForSetDefaultRepCallsInSameJVM(ObjectReference repableObjRef) {
		boolean acquired = false;

		while (!acquired) {
			int sleepMillis = 500;
			SetDefaultRepBlockerInfo blockerInfo = null;
			// The check and the insert happen under one lock, so two threads cannot both see the
			// reference free and both take it.
			synchronized (activeReferencesBySetDefaultRepCallsInSameJVM) {
				blockerInfo = activeReferencesBySetDefaultRepCallsInSameJVM
						.get(repableObjRef);
				if (blockerInfo == null) {
					activeReferencesBySetDefaultRepCallsInSameJVM.put(repableObjRef,
							new SetDefaultRepBlockerInfo(Thread.currentThread()));
					acquired = true;
				} else if (Thread.currentThread().equals(blockerInfo.thread)) {
					acquired = true;
				}
			}

			if (logger.isDebugEnabled()) {
				if (blockerInfo == null)
					logger.debug(
							new StringBuilder().append("setDefaultRepresentation() is blocking ").append(repableObjRef)
									.append(" in ").append(Thread.currentThread()).toString());
				else if (Thread.currentThread().equals(blockerInfo.thread))
					logger.debug(
							new StringBuilder().append("setDefaultRepresentation(): ").append(repableObjRef).append(
									" already blocked by ").append(blockerInfo).toString());
				else {
					logger.debug(
							new StringBuilder().append("setDefaultRepresentation() Waiting for ").append(repableObjRef)
									.append(" to be unblocked by ").append(blockerInfo).toString());
				}
			}
			if (!acquired)
				try {
					Thread.sleep(sleepMillis);
				} catch (InterruptedException e) {
				}
		}
		if (logger.isDebugEnabled())
			logger.debug(
					new StringBuilder().append("Allow setDefaultRepresentation() for ").append(repableObjRef).toString());
	}

	/**
	 * Removes the entry outright, whatever the number of re-entries by the holder. It must pair
	 * with a prior block call on the same reference.
	 */
	private static void unblockObjectForSetDefaultRepCallsInSameJVM(ObjectReference repableObjRef) {
		synchronized (activeReferencesBySetDefaultRepCallsInSameJVM) {
			activeReferencesBySetDefaultRepCallsInSameJVM.remove(repableObjRef);
		}
		logger.debug(new StringBuilder().append("setDefaultRepresentation() unblocked: repableObjRef=").append(
				repableObjRef).toString());
	}

	/**
	 * Forwards with updateFlag true, which reaches the five-argument form as aCopy true and
	 * suppressed timestamp true.
	 */
	public Representation setDefaultRepresentation(Representable aRepresentable, Representation aRepresentation,
			Boolean aUnconditionally) throws WTException, java.beans.PropertyVetoException {
		return setDefaultRepresentation(aRepresentable, aRepresentation, aUnconditionally, true);
	}

	/**
	 * Always copies thumbnails. updateFlag becomes the suppress-timestamp argument.
	 */
	public Representation setDefaultRepresentation(Representable aRepresentable, Representation aRepresentation,
			Boolean aUnconditionally, boolean updateFlag) throws WTException, java.beans.PropertyVetoException {
		return setDefaultRepresentation(aRepresentable, aRepresentation, aUnconditionally, true, updateFlag);
	}

	/**
	 * Makes aRepresentation the default for aRepresentable. If a default already exists and
	 * aUnconditionally is false, nothing changes and the refreshed requested representation is
	 * returned, not the existing default. Otherwise the old default is cleared and updated first,
	 * then the new one is set. Both need MODIFY access. Example: default D, new R, unconditional
	 * true: D becomes false, R becomes true, then thumbnails are copied from R when aCopy is set.
	 */
	public Representation setDefaultRepresentation(Representable aRepresentable, Representation aRepresentation,
			Boolean aUnconditionally, boolean aCopy, boolean supressLastUpdatedTimeStamp)
			throws WTException, java.beans.PropertyVetoException {
		Representation representation = null;
		boolean isDebugEnabled = logger.isDebugEnabled();
		if (isDebugEnabled) {
			logger.debug("Enter StandardRepService.setDefaultRepresentation()");
			logger.debug("--- aRepresentable=" + IdentityFactory.getDisplayIdentity(aRepresentable));
			logger.debug("    aRepresentation=" + IdentityFactory.getDisplayIdentity(aRepresentation));
			logger.debug("    aUnconditionally=" + aUnconditionally.booleanValue());
		}

		Transaction trx = null;
		ObjectReference repableObjRef = ObjectReference.newObjectReference(aRepresentable);
		try {
			// The in-process block comes before the transaction. The row lock on the representable
			// then orders writers in other processes, and no two threads here wait on the same
			// database lock.
			blockObjectForSetDefaultRepCallsInSameJVM(repableObjRef);
			trx = new Transaction();
			trx.start();
			PersistenceServerHelper.manager.lock(aRepresentable, true);
			// Refreshing reads the current database state, so a stale caller copy does not
			// overwrite newer values on update.
			Representation newDefRep = (Representation) PersistenceHelper.manager.refresh(aRepresentation);
			Representation oldDefRep = getDefaultRepresentation(aRepresentable);
			if (isDebugEnabled) {
				logger.debug("    currentDefaultRep=" + oldDefRep);
			}
			if ((oldDefRep == null) || (aUnconditionally.booleanValue())) {
				if (oldDefRep != null) {
					oldDefRep.setDefaultRepresentation(false);
					AccessControlHelper.manager.checkAccess(oldDefRep, AccessPermission.MODIFY);
					PersistenceServerHelper.manager.update(oldDefRep, supressLastUpdatedTimeStamp);
				}
				newDefRep.setDefaultRepresentation(true);
				AccessControlHelper.manager.checkAccess(newDefRep, AccessPermission.MODIFY);
				PersistenceServerHelper.manager.update(newDefRep, supressLastUpdatedTimeStamp);
				representation = (Representation) PersistenceHelper.manager.refresh(newDefRep);
				// The thumbnail copy runs inside the same transaction, so a copy failure also
				// rolls back the default change.
				if (aCopy)
					copyThumbnail(aRepresentable, representation);
				trx.commit();
				trx = null;
				if (isDebugEnabled)
					logger.debug("Exit setDefaultRepresentation() - Default Set");
			} else {
				trx.commit();
				trx = null;
				representation = newDefRep;
				if (isDebugEnabled)
					logger.debug("Exit setDefaultRepresentation() - Default Already Set");
			}
		} finally {
			// trx is null only after a commit, so the rollback runs just on failure paths. The
			// inner finally releases the in-process block even if the rollback throws.
			try {
				if (trx != null) {
					if (isDebugEnabled)
						logger.debug("Exit - Exception Occurred");
					trx.rollback();
				}
			} finally {
				unblockObjectForSetDefaultRepCallsInSameJVM(repableObjRef);
			}
		}
		return representation;
	}

	/**
	 * Emits a VIEW event when the content counts as a view and reports whether it did.
	 */
	public Boolean emitViewEvent(ContentHolder holder, ApplicationData applData) throws WTException {
		logger.debug("emitViewEvent(): holder=" + holder + " applData=" + applData);
		Boolean result = evaluateAsViewEvent(holder, applData, true);
		logger.debug("emitViewEvent(): result=" + result.toString());
		return result;
	}

	/**
	 * Dispatches one multi-object VIEW event for the whole map of target to data.
	 */
	public void emitViewEvent(WTKeyedMap dataSet) throws WTException {
		logger.debug("StandardRepresentationService.emitViewEvent(): target=" + dataSet.toString());
		ViewEvent event = new ViewEvent("VIEW", dataSet);
		getManagerService().dispatchVetoableMultiObjectEvent(event, event.getEventKey());
	}

	/**
	 * Runs the same view test as emitViewEvent without sending anything.
	 */
	public Boolean isViewEventContent(ContentHolder holder, ApplicationData applData) throws WTException {
		logger.debug("isViewEventContent(): holder=" + holder + " applData=" + applData);
		Boolean result = evaluateAsViewEvent(holder, applData, false);
		logger.debug("isViewEventContent(): result=" + result.toString());
		return result;
	}

	/**
	 * Dispatches one vetoable print event for a single target with its job rows.
	 */
	public void emitSentToPrintEvent(Persistable target, List<String[]> jobInfo) throws WTException {
		SentToPrintEvent event = new SentToPrintEvent(target, jobInfo);
		getManagerService().dispatchVetoableEvent(event, event.getEventKey());
	}

	/**
	 * Multi-object form of the print event for a prepared map.
	 */
	public void emitSentToPrintEvent(WTKeyedMap dataMap) throws WTException {
		SentToPrintEvent event = new SentToPrintEvent(dataMap);
		getManagerService().dispatchVetoableMultiObjectEvent(event, event.getEventKey());
	}

	public ApplicationData getThumbnailSmall(Representable representable) throws WTException {
		logger.debug("entering getThumbnailSmall");
		return getThumbnail(representable, ContentRoleType.THUMBNAIL_SMALL);
	}

	public ApplicationData getThumbnailSmall(Representation representation) throws WTException {
		logger.debug("entering getThumbnailSmall");
		return getThumbnail(representation, ContentRoleType.THUMBNAIL_SMALL);
	}

	/**
	 * Replaces every THUMBNAIL item on the representation with content read from the stream.
	 * Existing items are listed before the transaction and deleted inside it, so a failed store
	 * rolls the deletes back. The refreshed new item is returned.
	 */
	public ApplicationData storeThumbnail(Representation representationOwner, ApplicationData applData, InputStream is)
			throws WTException, PropertyVetoException, java.io.IOException, FileNotFoundException {
		Transaction trx = null;
		try {
			QueryResult qr = ContentHelper.service.getContentsByRole(representationOwner, ContentRoleType.THUMBNAIL);
			trx = new Transaction();
			trx.start();
			while (qr.hasMoreElements()) {
				ContentItem old = (ContentItem) qr.nextElement();
				ContentServerHelper.service.deleteContent(representationOwner, old);
			}

			applData = ContentServerHelper.service.storeThumbnail(representationOwner, applData, is);

			applData = (ApplicationData) PersistenceHelper.manager.refresh(applData);
			trx.commit();
			trx = null;
			return applData;
		} finally {
			if (trx != null)
				trx.rollback();
		}
	}

	/**
	 * Same replacement as the stream variant, but the content comes from a cached upload
	 * descriptor through updateContent, and the lookup runs inside the transaction.
	 */
	public ApplicationData storeThumbnail(Representation representationOwner, ApplicationData applData,
			CachedContentDescriptor localizer) throws WTException, PropertyVetoException {
		Transaction trx = null;
		try {
			trx = new Transaction();
			trx.start();
			QueryResult qr = ContentHelper.service.getContentsByRole(representationOwner, ContentRoleType.THUMBNAIL);
			while (qr.hasMoreElements()) {
				ContentItem old = (ContentItem) qr.nextElement();
				ContentServerHelper.service.deleteContent(representationOwner, old);
			}
			applData = ContentServerHelper.service.updateContent(representationOwner, applData, localizer, false);
			applData = (ApplicationData) PersistenceHelper.manager.refresh(applData);
			trx.commit();
			trx = null;
			return applData;
		} finally {
			if (trx != null)
				trx.rollback();
		}
	}

	/**
	 * Makes the representable's THUMBNAIL, THUMBNAIL_SMALL and THUMBNAIL3D items match those of
	 * the representation. The representable's existing items in those roles are deleted, then the
	 * representation's are copied over. The work runs in one transaction with access enforcement
	 * off, and the refreshed representable is returned.
	 */
	public Representable copyThumbnail(Representable representable, Representation representation) throws WTException,
			PropertyVetoException {
		logger.debug("copyThumbnail");
		Transaction trx = null;

		try {
			trx = new Transaction();
			trx.start();
			// Keys 0 and 1 let both holders load their content in one call, and the returned map
			// gives back the loaded copies under the same keys.
			HashMap holders = new HashMap();
			if (ContentHelper.needToGetContent(representable)) {
				holders.put(new Integer(0), representable);
			}
			if (ContentHelper.needToGetContent(representation)) {
				holders.put(new Integer(1), representation);
			}

			if (holders.size() > 0) {
				holders = ContentHelper.service.getContents(holders);
				Representable representableTemp = (Representable) holders.get(new Integer(0));
				if (representableTemp != null) {
					representable = representableTemp;
				}
				Representation representationTemp = (Representation) holders.get(new Integer(1));
				if (representationTemp != null) {
					representation = representationTemp;
				}
			}

			Vector contents = ContentHelper.getContentList(representable);

			WTSet thumbnails = new WTHashSet();
			for (int cctr = 0; cctr < contents.size(); cctr++) {
				ContentItem item = (ContentItem) contents.elementAt(cctr);
				if ((item.getRole().equals(ContentRoleType.THUMBNAIL))
						|| (item.getRole().equals(ContentRoleType.THUMBNAIL_SMALL))
						|| (item.getRole().equals(ContentRoleType.THUMBNAIL3D))) {
					thumbnails.add(item);
				}
			}

			// Enforcement is switched off for both the delete and the copy, and its previous value
			// is restored in the finally even on failure.
			Boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
			try {
				if (thumbnails.size() > 0) {
					ContentServerHelper.service.deleteContent(thumbnails);
				}

				WTSet copies = new WTHashSet(2);
				Vector repContents = ContentHelper.getContentList(representation);

				for (int i = 0; i < repContents.size(); i++) {
					ContentItem repContentsItem = (ContentItem) repContents.elementAt(i);
					if (repContentsItem.getRole().equals(ContentRoleType.THUMBNAIL)) {
						if (logger.isDebugEnabled()) {
							logger.debug("---StandardRepresentationService.copyThumbnail: thumbnail = "
									+ repContentsItem.toString());
							logger.debug("---StandardRepresentationService.copyThumbnail: representable = "
									+ representable.toString());
						}
						copies.add(repContentsItem);
					} else if (repContentsItem.getRole().equals(ContentRoleType.THUMBNAIL_SMALL)) {
						if (logger.isDebugEnabled()) {
							logger.debug("---StandardRepresentationService.copyThumbnail: thumbnail_small = "
									+ repContentsItem.toString());
							logger.debug("---StandardRepresentationService.copyThumbnail: representable = "
									+ representable.toString());
						}
						copies.add(repContentsItem);
					} else if (repContentsItem.getRole().equals(ContentRoleType.THUMBNAIL3D)) {
						if (logger.isDebugEnabled()) {
							logger.debug("---StandardRepresentationService.copyThumbnail: 3dthumbnail = "
									+ repContentsItem.toString());
							logger.debug("---StandardRepresentationService.copyThumbnail: representable = "
									+ representable.toString());
						}
						copies.add(repContentsItem);
					}

				}

				// The copy uses the no-role-check variant so the three thumbnail roles are
				// accepted on the representable.
				if (copies.size() > 0) {
					WTKeyedMap itemMapping = new WTKeyedHashMap(1);
					itemMapping.put(representable, copies);
					ContentHelper.service.copyContentItemsNoRoleCheck(itemMapping);
				}

				representable = (Representable) PersistenceHelper.manager.refresh(representable);
			} finally {
				SessionServerHelper.manager.setAccessEnforced(accessEnforced.booleanValue());
			}
			trx.commit();
			trx = null;
			logger.debug("copyThumbnail");
			return representable;
		} finally {
			if (trx != null) {
				trx.rollback();
			}
		}

	}

	/**
	 * THUMBNAIL3D counterpart of the stream-based storeThumbnail, with the same delete-then-store
	 * order and rollback.
	 */
	public ApplicationData store3DThumbnail(Representation representationOwner, ApplicationData applData,
			InputStream is) throws WTException, PropertyVetoException, IOException, FileNotFoundException {
		Transaction trx = null;
		try {
			QueryResult qr = ContentHelper.service.getContentsByRole(representationOwner, ContentRoleType.THUMBNAIL3D);
			trx = new Transaction();
			trx.start();
			while (qr.hasMoreElements()) {
				ContentItem old = (ContentItem) qr.nextElement();
				ContentServerHelper.service.deleteContent(representationOwner, old);
			}

			applData = ContentServerHelper.service.store3DThumbnail(representationOwner, applData, is);

			applData = (ApplicationData) PersistenceHelper.manager.refresh(applData);
			trx.commit();
			trx = null;
			return applData;
		} finally {
			if (trx != null)
				trx.rollback();
		}
	}

	/**
	 * THUMBNAIL3D counterpart of the cached-descriptor storeThumbnail.
	 */
	public ApplicationData store3DThumbnail(Representation representationOwner, ApplicationData applData,
			CachedContentDescriptor localizer) throws WTException, PropertyVetoException {
		Transaction trx = null;
		try {
			trx = new Transaction();
			trx.start();
			QueryResult qr = ContentHelper.service.getContentsByRole(representationOwner, ContentRoleType.THUMBNAIL3D);
			while (qr.hasMoreElements()) {
				ContentItem old = (ContentItem) qr.nextElement();
				ContentServerHelper.service.deleteContent(representationOwner, old);
			}
			applData = ContentServerHelper.service.updateContent(representationOwner, applData, localizer, false);
			applData = (ApplicationData) PersistenceHelper.manager.refresh(applData);
			trx.commit();
			trx = null;
			return applData;
		} finally {
			if (trx != null)
				trx.rollback();
		}
	}

	/**
	 * THUMBNAIL_SMALL counterpart of the stream-based storeThumbnail.
	 */
	public ApplicationData storeThumbnailSmall(Representation representationOwner, ApplicationData applData,
			InputStream is) throws WTException, PropertyVetoException, java.io.IOException, FileNotFoundException {
		Transaction trx = null;
		try {
			QueryResult qr = ContentHelper.service.getContentsByRole(representationOwner,
					ContentRoleType.THUMBNAIL_SMALL);
			trx = new Transaction();
			trx.start();
			while (qr.hasMoreElements()) {
				ContentItem old = (ContentItem) qr.nextElement();
				ContentServerHelper.service.deleteContent(representationOwner, old);
			}

			applData = ContentServerHelper.service.storeThumbnailSmall(representationOwner, applData, is);

			applData = (ApplicationData) PersistenceHelper.manager.refresh(applData);
			trx.commit();
			trx = null;
			return applData;
		} finally {
			if (trx != null)
				trx.rollback();
		}
	}

	/**
	 * THUMBNAIL_SMALL counterpart of the cached-descriptor storeThumbnail.
	 */
	public ApplicationData storeThumbnailSmall(Representation representationOwner, ApplicationData applData,
			CachedContentDescriptor localizer) throws WTException, PropertyVetoException {
		Transaction trx = null;
		try {
			trx = new Transaction();
			trx.start();
			QueryResult qr = ContentHelper.service.getContentsByRole(representationOwner,
					ContentRoleType.THUMBNAIL_SMALL);
			while (qr.hasMoreElements()) {
				ContentItem old = (ContentItem) qr.nextElement();
				ContentServerHelper.service.deleteContent(representationOwner, old);
			}
			applData = ContentServerHelper.service.updateContent(representationOwner, applData, localizer, false);
			applData = (ApplicationData) PersistenceHelper.manager.refresh(applData);
			trx.commit();
			trx = null;
			return applData;
		} finally {
			if (trx != null)
				trx.rollback();
		}
	}

	/**
	 * Inner class, so it can call the protected process methods of the enclosing service. Events
	 * that are not KeyedEvent are ignored, and types other than the three checked below do
	 * nothing.
	 */
	class RepresentationEventListener extends ServiceEventListenerAdapter {
		public RepresentationEventListener(String s) {
			super(s);
		}

		public void notifyVetoableMultiObjectEvent(Object event) throws WTException, PropertyVetoException {
			if (!(event instanceof KeyedEvent)) {
				return;
			}
			KeyedEvent keyedEvent = (KeyedEvent) event;
			Object eventTarget = keyedEvent.getEventTarget();
			StandardRepresentationService.logger.debug("Multi-Object Event heard in RepresentationService: "
					+ keyedEvent + " target = " + eventTarget.toString());
			if (keyedEvent.getEventType().equals("POST_CHANGE_DOMAIN")) {
				// The cast assumes a POST_CHANGE_DOMAIN target is a WTCollection, a PRE_DELETE
				// target is a WTCollection, and a CONTENT_COPY_FORWARD target is a WTKeyedMap.
				StandardRepresentationService.this.processPostChangeDomainEvent((WTCollection) eventTarget);
			} else if (keyedEvent.getEventType().equals("PRE_DELETE")) {
				StandardRepresentationService.this.processPreDeleteEvent((WTCollection) eventTarget);
			} else if (keyedEvent.getEventType().equals("CONTENT_COPY_FORWARD"))
				StandardRepresentationService.this.processContentCopyForward((WTKeyedMap) eventTarget);
		}
	}

	/**
	 * Strips THUMBNAIL, THUMBNAIL_SMALL and THUMBNAIL3D items from the content collections in the
	 * event's map, editing them in place. Only Representable keys are touched. A null or empty map
	 * returns before enforcement is changed.
	 */
	protected void processContentCopyForward(WTKeyedMap aTargetMap) throws WTException, PropertyVetoException {
		if ((aTargetMap == null) || (aTargetMap.size() == 0)) {
			return;
		}

		Boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			logger.debug("RepresentationService processContentCopyForward");
			// The iterator yields only keys that are Representable or a subclass.
			Iterator keys = aTargetMap.wtKeySet().persistableIterator(Representable.class, true);
			while (keys.hasNext()) {
				Persistable ref = (Persistable) keys.next();
				WTCollection list = (WTCollection) aTargetMap.get(ref);
				if (list != null) {
					logger.debug("Representable is " + ref + " Input List Size " + list.size());
					WTHashSet thumbnails = new WTHashSet();
					for (Iterator i = list.persistableIterator(); i.hasNext();) {
						ContentItem item = (ContentItem) i.next();
						if ((item.getRole().equals(ContentRoleType.THUMBNAIL))
								|| (item.getRole().equals(ContentRoleType.THUMBNAIL_SMALL))
								|| (item.getRole().equals(ContentRoleType.THUMBNAIL3D))) {
							thumbnails.add(item);
							logger.debug("remove content  " + item);
						}
					}
					if (thumbnails.size() > 0) {
						// removeAll mutates the collection held by the event target, which is how
						// the change reaches the rest of the copy-forward.
						list.removeAll(thumbnails);
					}
					logger.debug("Representable is " + ref + " Output List Size " + list.size());
				}
			}
		} finally {
			SessionServerHelper.manager.setAccessEnforced(accessEnforced.booleanValue());
		}
	}

	/**
	 * Moves the representations of each Representable in the collection, and the fidelities of
	 * multi-fidelity images, into the domain of their representable. The early return inside the
	 * try still restores access enforcement through the finally.
	 */
	protected void processPostChangeDomainEvent(WTCollection aReps) throws WTException {
		if (aReps == null) {
			return;
		}
		Boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			WTCollection reps = aReps.subCollection(Representable.class, true);
			if (reps.size() == 0) {
				return;
			}
			WTList repToBeChanged = new WTArrayList();
			WTList topicsToChange = new WTArrayList();
			WTKeyedMap repeatableRepresentations = getRepresentations(reps);
			for (Iterator iter = repeatableRepresentations.wtKeySet().persistableIterator(); iter.hasNext();) {
				Representable topic = (Representable) iter.next();
				WTCollection representations = (WTCollection) repeatableRepresentations.get(topic);
				if (representations != null) {
					for (Iterator i = representations.persistableIterator(); i.hasNext();) {
						Representation derived = (Representation) i.next();
						if ((derived instanceof MultiFidelityDerivedImage)) {
							repToBeChanged.addAll(PersistenceHelper.manager.navigate(derived, "fidelity",
									multiFidelityDerivedImageLink.class));
							// The two lists must stay index-aligned for
							// replaceAdministrativeDomain. Example: topic T with image M having
							// fidelities F1 and F2 gives [F1, F2] and [T, T], then M and T make
							// three each.
							while (repToBeChanged.size() > topicsToChange.size()) {
								topicsToChange.add(topic);
							}
						}
						repToBeChanged.add(derived);
						topicsToChange.add(topic);
					}
				}
			}
			if (repToBeChanged.size() > 0)
				AdministrativeDomainServerHelper.manager.replaceAdministrativeDomain(topicsToChange, repToBeChanged,
						true);
		} finally {
			SessionServerHelper.manager.setAccessEnforced(accessEnforced.booleanValue());
		}
	}

	/**
	 * Runs before deletion. For each default representation being deleted, the thumbnail items of
	 * all three roles on its representable are removed. Then, for each Representable being
	 * deleted, all its representations are deleted too. A null set does nothing.
	 */
	protected void processPreDeleteEvent(WTCollection set) throws WTException, PropertyVetoException {
		if (set == null) {
			return;
		}

		WTCollection aReps = set.subCollection(Representation.class, true);
		if (aReps.size() > 0) {
			WTSet becomingDefaultReps = new WTHashSet();
			for (Iterator iter = aReps.persistableIterator(); iter.hasNext();) {
				Representation repRepresent = (Representation) iter.next();
				if (repRepresent.isDefaultRepresentation())
					becomingDefaultReps.add(repRepresent);
			}
			if (becomingDefaultReps.size() > 0) {
				WTSet contentParents = new WTHashSet();
				WTValuedMap repRepMap = getRepresentable(becomingDefaultReps);
				WTHashSet parentRepSet = new WTHashSet(repRepMap.wtValues());
				WTKeyedMap thumbNails = ContentHelper.service.getContentsByRole(parentRepSet,
						ContentRoleType.THUMBNAIL);
				if (thumbNails != null) {
					for (Iterator iterator = thumbNails.values().iterator(); iterator.hasNext();) {
						WTCollection contItems = (WTCollection) iterator.next();
						if ((contItems != null) && (contItems.size() > 0)) {
							contentParents.addAll(contItems);
						}
					}
				}
				WTKeyedMap thumbNails_small = ContentHelper.service.getContentsByRole(parentRepSet,
						ContentRoleType.THUMBNAIL_SMALL);
				if (thumbNails_small != null) {
					for (Iterator iterator = thumbNails_small.values().iterator(); iterator.hasNext();) {
						WTCollection contItems = (WTCollection) iterator.next();
						if ((contItems != null) && (contItems.size() > 0)) {
							contentParents.addAll(contItems);
						}
					}
				}
				WTKeyedMap thumbNails3D = ContentHelper.service.getContentsByRole(parentRepSet,
						ContentRoleType.THUMBNAIL3D);
				if (thumbNails3D != null) {
					for (Iterator iterator = thumbNails3D.values().iterator(); iterator.hasNext();) {
						WTCollection contItems = (WTCollection) iterator.next();
						if ((contItems != null) && (contItems.size() > 0)) {
							contentParents.addAll(contItems);
						}
					}
				}
				// Only the content delete runs without access enforcement, and the previous
				// setting is restored even if the delete fails.
				boolean saveAMFlag = SessionServerHelper.manager.setAccessEnforced(false);
				try {
					if (contentParents.size() > 0)
						ContentServerHelper.service.deleteContent(contentParents);
				} finally {
					SessionServerHelper.manager.setAccessEnforced(saveAMFlag);
				}
			}
		}
		WTCollection repsForDeletedStuff = set.subCollection(Representable.class, true);
		if (repsForDeletedStuff.size() > 0) {
			WTKeyedMap repsForStuff = getRepresentations(repsForDeletedStuff);
			if (repsForStuff.size() > 0) {
				WTSet repsForStuffSet = new WTHashSet();
				for (Iterator epIter = repsForStuff.values().iterator(); epIter.hasNext();) {
					WTCollection repForObj = (WTCollection) epIter.next();
					if ((repForObj != null) && (repForObj.size() > 0)) {
						repsForStuffSet.addAll(repForObj);
					}

				}

				// The representations are gathered into one set so they are deleted in a single
				// call.
				if (repsForStuffSet.size() > 0)
					PersistenceHelper.manager.delete(repsForStuffSet);
			}
		}
	}

	/**
	 * Returns the one item in the given role. None gives null and several throw key "1", after
	 * logging the count at debug level.
	 */
	public ApplicationData getThumbnail(Representation representation, ContentRoleType theRole) throws WTException {
		QueryResult qr = ContentHelper.service.getContentsByRole(representation, theRole);
		if (qr.size() <= 0)
			return null;

		if (qr.size() > 1) {
			if (logger.isDebugEnabled()) {
				logger.debug(qr.size() + " thumbnails found for "
						+ IdentityFactory.getDisplayIdentity(representation));
			}
			Object[] objectID = { IdentityFactory.getDisplayIdentity(representation) };

			throw new RepresentationException(RESOURCE, "1", objectID);
		}

		return (ApplicationData) qr.nextElement();
	}

	/**
	 * Representable counterpart of the method above, throwing key "1" for several items without
	 * the debug count.
	 */
	public ApplicationData getThumbnail(Representable representable, ContentRoleType theRole) throws WTException {
		QueryResult qr = ContentHelper.service.getContentsByRole(representable, theRole);
		if (qr.size() <= 0)
			return null;

		if (qr.size() > 1) {
			Object[] objectID = { IdentityFactory.getDisplayIdentity(representable) };

			throw new RepresentationException(RESOURCE, "1", objectID);
		}

		return (ApplicationData) qr.nextElement();
	}

	/**
	 * Walks the QueryResult from getRepresentations as an Enumeration and makes each
	 * representation unrestorable.
	 */
	private void postMakeUnrestorable(Representable representable) throws WTException {
		Enumeration e = RepresentationHelper.service.getRepresentations(representable);
		while (e.hasMoreElements())
			DeleteHelper.manager.makeUnrestorable((Representation) e.nextElement());
	}

	/**
	 * Walks the representations the same way and marks each for delete.
	 */
	private void postMarkForDelete(Representable representable) throws WTException {
		Enumeration e = RepresentationHelper.service.getRepresentations(representable);

		while (e.hasMoreElements())
			DeleteHelper.manager.markForDelete((Representation) e.nextElement());
	}

	/**
	 * Collects the representations affected by a relabel and asks access control to sync each
	 * group with its label source. Sources are DerivedImages whose derivedFrom is a relabeled
	 * contributor, plus every representation of a relabeled representable. The key is derivedFrom,
	 * or the representable when derivedFrom has no class or is non-active. Only keys that are in
	 * the event collection are synced.
	 */
	private void postSecurityLabelChangedRepresentations(WTCollection repCollection) throws WTException {
		logger.debug(
				"Inside postSecurityLabelChangedRepresentations the size of the collection of representations sent to the method is "
						+ repCollection.size());
		WTCollection representationContributors = repCollection.subCollection(RepresentationContributor.class, true);
		WTHashSet representations = new WTHashSet();
		if (!representationContributors.isEmpty()) {
			QuerySpec qs = new QuerySpec();
			int index = qs.appendClassList(DerivedImage.class, true);
			// Matches DerivedImage rows whose derivedFrom id is in the contributors' id array, in
			// one IN query.
			qs.appendWhere(
					new SearchCondition(new ClassAttribute(DerivedImage.class, "derivedFromReference.key.id"), "IN",
							new ArrayExpression(representationContributors.toIdArray())),
					new int[] { index });
			PersistenceServerHelper.manager.query(qs, representations);
		}
		WTCollection colRepables = repCollection.subCollection(Representable.class, true);
		if (!colRepables.isEmpty()) {
			WTCollection representables = getRepresentationsWithoutDerivedFromReference(colRepables);
			if ((representables != null) && (representables.size() > 0))
				representations.addAll(representables);
		}
		// Overlap with the previous additions is harmless, because representations is a WTHashSet.
		if (!colRepables.isEmpty()) {
			WTKeyedMap repPairs = getRepresentations(colRepables);
			for (Map.Entry aSet : (Set<Map.Entry>) (Set) repPairs.entrySet()) {
				WTList represents = (WTList) aSet.getValue();
				if ((represents != null) && (represents.size() > 0))
					representations.addAll(represents);
			}
		}
		WTCollection nonAliveCol = null;
		try {
			if (!(representations.isEmpty())) {
				// A failure here is logged and leaves nonAliveCol null, so every derived image is
				// then keyed by its derivedFrom unless that has no class.
				nonAliveCol = visHelper.findNonActiveDerivedFromRepresentations(representations);
			}
		} catch (Exception e) {
			logger.error("Unexpected exception", e);
		}
		if (!representations.isEmpty()) {
			logger.debug("The number of representations " + representations.size());
			WTKeyedMap representablesToRepresentations = new WTKeyedHashMap();
			Iterator rItr = representations.persistableIterator();
			while (rItr.hasNext()) {
				Object tempRep = rItr.next();
				ObjectReference tempObjRep = null;
				if ((tempRep instanceof DerivedImage)) {
					DerivedImage tempDerived = (DerivedImage) tempRep;
					if (((tempDerived.getDerivedFromReference().getReferencedClass() == null)
							|| ((nonAliveCol != null) && (nonAliveCol.contains(tempRep))))) {
						tempObjRep = tempDerived.getRepresentableReference();
					} else {
						tempObjRep = tempDerived.getDerivedFromReference();
					}
				}
				// Non-DerivedImage members leave the key null and are skipped.
				if (tempObjRep != null) {
					if (representablesToRepresentations.containsKey(tempObjRep)) {
						((WTArrayList) representablesToRepresentations.get(tempObjRep)).add(tempRep);
					} else {
						WTArrayList tempList = new WTArrayList();
						tempList.add(tempRep);
						// A new group is dropped when its key is not in the event collection. Once
						// a key is present, later representations join its list without this
						// check.
						if (!repCollection.contains(tempObjRep))
							continue;
						// Swaps in the reference instance held by the event collection, so the
						// synced map uses the caller's references.
						tempObjRep = (ObjectReference) new WTArrayList(repCollection).getReference(tempObjRep);
						representablesToRepresentations.put(tempObjRep, tempList);
					}
				}
			}
			if (!representablesToRepresentations.isEmpty())
				AccessControlServerHelper.manager.syncSecurityLabels(representablesToRepresentations);
		}
	}

	/**
	 * Syncs labels between relabeled DerivedImages and published-content links of their
	 * representables. Images are grouped by representable reference, and only images whose
	 * derivedFrom has a class are kept. The links are found by one query, and each representable's
	 * first image is paired with the role A entries of its links.
	 */
	public static void postSecurityLabelChangedPublishedContent(WTCollection repCollection) throws WTException {
		logger.debug(
				"Inside postSecurityLabelChangedPublishedContent the size of the collection of representations sent to the method is "
						+ repCollection.size());

		WTKeyedHashMap representablesToRepresentations = new WTKeyedHashMap();
		WTCollection representations = repCollection.subCollection(Representation.class, true);
		if (!representations.isEmpty()) {
			Iterator rItr = representations.persistableIterator();
			while (rItr.hasNext()) {
				Representation tempRep = (Representation) rItr.next();
				if ((tempRep instanceof DerivedImage)) {
					DerivedImage tempDerived = (DerivedImage) tempRep;
					ObjectReference tempObjRep = tempDerived.getRepresentableReference();
					if (tempDerived.getDerivedFromReference().getReferencedClass() != null) {
						if (representablesToRepresentations.containsKey(tempObjRep)) {
							((WTArrayList) representablesToRepresentations.get(tempObjRep)).add(tempDerived);
						} else {
							WTArrayList tempList = new WTArrayList();
							tempList.add(tempDerived);
							representablesToRepresentations.put(tempObjRep, tempList);
						}
					}
				}
			}

			if (!representablesToRepresentations.isEmpty()) {
				QuerySpec qs = new QuerySpec();
				// Selects only the class name and id of both link roles, so link objects are never
				// built, and joins on the representable keys gathered above.
				int[] itemIndexes = { qs.appendClassList(PublishedContentLink.class, false) };

				qs.appendSelect(new ClassAttribute(PublishedContentLink.class, "roleAObjectRef.key.classname"),
						itemIndexes, false);
				qs.appendSelect(new ClassAttribute(PublishedContentLink.class, "roleAObjectRef.key.id"), itemIndexes,
						false);
				qs.appendSelect(new ClassAttribute(PublishedContentLink.class, "roleBObjectRef.key.classname"),
						itemIndexes, false);
				qs.appendSelect(new ClassAttribute(PublishedContentLink.class, "roleBObjectRef.key.id"), itemIndexes,
						false);
				qs.appendCondition(new SourceIdJoinCondition(itemIndexes[0], "representable",
						representablesToRepresentations.keySet()));

				if (logger.isDebugEnabled()) {
					logger.debug("The number of representableToRepresentations "
							+ representablesToRepresentations.size());
					logger.debug("The query created is " + qs);
				}

				// Overrides addElement so each row is folded straight into a map as the query
				// fills it. Each row's role A columns and role B columns are each wrapped as a
				// two-element array, passed through a WTArrayList and read back. The role A
				// entries are then grouped under their role B entry. Rows with fewer than four
				// columns are ignored.
				WTKeyedHashMap linkMap = new WTKeyedHashMap() {
					public void addElement(Object tempObject) throws WTException {
						if ((tempObject instanceof Object[])) {
							Object[] tempArr = (Object[]) tempObject;
							if (tempArr.length >= 4) {
								Object[] repRef = new Object[2];
								Object[] pubRef = new Object[2];

								repRef[0] = tempArr[0];
								repRef[1] = tempArr[1];
								pubRef[0] = tempArr[2];
								pubRef[1] = tempArr[3];

								WTArrayList tempAL = new WTArrayList();
								tempAL.addElement(repRef);
								tempAL.addElement(pubRef);

								Object tempRep = tempAL.get(0);
								Object tempPub = tempAL.get(1);
								if (containsKey(tempPub)) {
									((WTArrayList) get(tempPub)).add(tempRep);
								} else {
									WTArrayList tempRepList = new WTArrayList();
									tempRepList.add(tempRep);
									put(tempPub, tempRepList);
								}
							}
						}
					}
				};
				linkMap = (WTKeyedHashMap) PersistenceHelper.manager.find(qs, linkMap);

				if (!linkMap.isEmpty()) {
					WTKeyedHashMap representationToPublishedContent = new WTKeyedHashMap();
					for (Map.Entry aSet : (Set<Map.Entry>) (Set) linkMap.entrySet()) {
						Object tempPub = aSet.getKey();
						WTList list = (WTList) aSet.getValue();
						// The role B entry is looked up in the representable-keyed map, and only
						// the first DerivedImage listed for it receives the role A list.
						Object tempRep = ((WTList) representablesToRepresentations.get(tempPub)).get(0);
						representationToPublishedContent.put(tempRep, list);
					}
					if (!representationToPublishedContent.isEmpty())
						AccessControlServerHelper.manager
								.syncSecurityLabels(representationToPublishedContent);
					logger.debug("The number of representationToPublishedContent "
							+ representationToPublishedContent.size());
				}
			}
		}
	}

	/**
	 * Navigates from the Representable members to their representations and keeps DerivedImage
	 * rows whose derivedFrom id is 0. An input with no Representable returns an empty list without
	 * querying.
	 */
	private static WTCollection getRepresentationsWithoutDerivedFromReference(WTCollection repables)
			throws WTException {
		WTArrayList rep = new WTArrayList();
		WTCollection col = repables.subCollection(Representable.class, true);
		if (!col.isEmpty()) {
			NavigateSpec ns = PersistenceHelper.buildNavigateSpec(col, "theRepresentation",
					RepresentableLink.class, true);
			SearchCondition sc = new SearchCondition(DerivedImage.class, "derivedFromReference.key.id", "=", 0L);
			ns.appendWhere(sc, new int[] { 0 });
			rep = (WTArrayList) PersistenceHelper.manager.find(ns, rep);
		}
		return rep;
	}

	/**
	 * Decides whether serving this content counts as a view. A Representation counts when it has a
	 * representable reference. A Representable counts only for the three thumbnail roles. When
	 * sendEvent is set, a VIEW event is emitted with {representation name or null, file name},
	 * keyed by the representable reference or the Representable itself.
	 */
	private Boolean evaluateAsViewEvent(ContentHolder holder, ApplicationData applData, boolean sendEvent)
			throws WTException {
		logger.debug("StandardRepresentationService.evaluateAsViewEvent(): holder=" + holder + " applData=" + applData
				+ " emitEvent=" + sendEvent);
		boolean isViewEvent = false;
		Object target = null;
		String[] data = { null, null };
		if ((holder instanceof Representation)) {
			Representation repInstance = (Representation) holder;
			target = repInstance.getRepresentableReference();
			if (target != null) {
				isViewEvent = true;
				if (sendEvent) {
					data[0] = repInstance.getName();
					data[1] = applData.getFileName();
				}
			}
		} else if ((holder instanceof Representable)) {
			ContentRoleType role = applData.getRole();
			if ((role.equals(ContentRoleType.THUMBNAIL)) || (role.equals(ContentRoleType.THUMBNAIL_SMALL))
					|| (role.equals(ContentRoleType.THUMBNAIL3D))) {
				isViewEvent = true;
				if (sendEvent) {
					target = holder;
					data[0] = null;
					data[1] = applData.getFileName();
				}
			}
		}
		if ((sendEvent) && (isViewEvent)) {
			WTKeyedMap dataSet = new WTKeyedHashMap();
			dataSet.put(target, data);
			emitViewEvent(dataSet);
		}
		logger.debug("StandardRepresentationService.evaluateAsViewEvent(): return=" + isViewEvent);
		return new Boolean(isViewEvent);
	}

	/**
	 * Shared by ADD_SHARE and REMOVE_SHARE. Each SharedContainerMap whose shared object is an
	 * AdHocControlled Representable is kept; for ADD_SHARE, its target container must also have
	 * the share-representations preference on. The representations of those objects are then
	 * grouped under their map, and permissions are synced or removed by event type.
	 */
	public static void processShareEvent(WTCollection inGoingRepAndMarkups, DataSharingServiceEvent event)
			throws WTException {
		if (logger.isTraceEnabled())
			logger.debug("$input$ " + inGoingRepAndMarkups.toString());
		String eventType = event.getEventType();
		WTCollection comingRepables = new WTArrayList();
		WTKeyedMap sharings = new WTKeyedHashMap();

		Iterator iter = inGoingRepAndMarkups.persistableIterator();
		while (iter.hasNext()) {
			SharedContainerMap map = (SharedContainerMap) iter.next();
			if (map == null) {
				continue;
			}
			// The container preference applies only to adding a share, so REMOVE_SHARE processes
			// every map regardless.
			if ("ADD_SHARE".equals(eventType)) {
				WTContainerRef targetContainer = map.getTargetContainerRef();
				Boolean includeRepAndMarkup = visHelper.getShareRepsAndMarkupsPref(targetContainer);
				if (!includeRepAndMarkup.booleanValue()) {
					continue;
				}
			}
			Persistable shared = map.getShared();
			if (!(shared instanceof AdHocControlled)) {
				continue;
			}
			if (logger.isTraceEnabled())
				logger.traceAcl((AccessControlled) shared);
			if ((shared == null) || (!Representable.class.isAssignableFrom(shared.getClass())))
				continue;
			comingRepables.add((Representable) shared);

			// A later map for the same shared object replaces an earlier one. The later lookup
			// depends on this key equalling the keys returned by getRepresentations.
			ObjectReference objre = getObjRefFromPersistable(shared);
			sharings.put(objre, map);
		}

		WTKeyedMap repsForSharedObjs = RepresentationHelper.service.getRepresentations(comingRepables);

		WTKeyedMap targets = new WTKeyedHashMap();
		if (!repsForSharedObjs.isEmpty()) {
			for (WTKeyedMap.WTEntry en : (Set<WTKeyedMap.WTEntry>) (Set) repsForSharedObjs.entrySet()) {
				ObjectReference key = (ObjectReference) en.getKey();
				WTArrayList reps = (WTArrayList) en.getValue();
				SharedContainerMap map = (SharedContainerMap) sharings.get(key);

				// Objects with no representations add no entry, so the sync calls never receive an
				// empty list.
				if (!reps.isEmpty()) {
					if (logger.isTraceEnabled())
						_showPerms(reps);
					targets.put(map, reps);
				}
			}
		}
		if (!targets.isEmpty()) {
			if ("ADD_SHARE".equals(eventType)) {
				DataSharingHelper.service.syncSharePermission(targets);
			} else if ("REMOVE_SHARE".equals(eventType))
				DataSharingHelper.service.syncRemoveSharePermission(targets);
		}
	}

	/**
	 * Trace-only helper that loads the references and logs each representation's ACL. Errors are
	 * logged rather than thrown, so tracing never breaks share processing.
	 */
	private static void _showPerms(WTCollection reps) {
		try {
			if (!CollectionsHelper.isInflated(reps)) {
				CollectionsHelper.inflate(reps);
			}
			ObjectReference objRef = null;
			String ident = null;
			for (Iterator iter = reps.iterator(); iter.hasNext();) {
				objRef = (ObjectReference) iter.next();
				Persistable repObj = objRef.getObject();
				ident = "ACL for Representation - " + repObj;
				logger.trace(ident);
				try {
					logger.traceAcl((AdHocControlled) repObj);
				} catch (Exception ex) {
					logger.error(ex.getMessage(), ex);
				}
			}
		} catch (WTException e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Returns null when the object identifier cannot be read, instead of throwing.
	 */
	private static ObjectReference getObjRefFromPersistable(Persistable arg) {
		try {
			return ObjectReference.newObjectReference(arg.getPersistInfo().getObjectIdentifier());
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Brings the stored Octree objects in line with each persistent representation's in-memory
	 * octree. A non-empty octree sets hasOctree and creates or updates its Octree. An empty or
	 * null one clears the flag and deletes any existing Octree. Non-persistent members are
	 * skipped. Saves and deletes are each done in one bulk call.
	 */
	public void setOctrees(WTCollection reps) throws WTException, WTPropertyVetoException {
		WTHashSet octreeStorageSet = new WTHashSet(WTHashSet.getInitialCapacity(reps.size()));
		WTHashSet octreeDeletingSet = new WTHashSet(WTHashSet.getInitialCapacity(reps.size()));
		WTKeyedMap allOctrees = RepresentationHelper.getOctrees(reps);
		for (Representation arep : (Collection<Representation>) (Collection) reps.persistableCollection()) {
			if (!PersistenceHelper.isPersistent(arep)) {
				continue;
			}
			BoundingBox[] octree = arep.getOctree();
			Octree existingOctree = (Octree) allOctrees.get(arep);
			if ((octree != null) && (octree.length > 0)) {
				// The flag is changed on the in-memory representation, while only Octree objects
				// are saved or deleted in this method.
				arep.setHasOctree(true);
				if (existingOctree == null) {
					existingOctree = Octree.newOctree(arep, octree);
				} else {
					existingOctree.setOctree(octree);
				}

				octreeStorageSet.add(existingOctree);
			} else {
				arep.setHasOctree(false);
				if (existingOctree == null)
					continue;
				octreeDeletingSet.add(existingOctree);
			}
		}

		if (!octreeStorageSet.isEmpty()) {
			PersistenceHelper.manager.save(octreeStorageSet);
		}
		if (!octreeDeletingSet.isEmpty())
			PersistenceHelper.manager.delete(octreeDeletingSet);
	}

	/**
	 * Returns the DerivedFromNavCriteriaLink rows whose role B id belongs to one of the given
	 * representations.
	 */
	public QueryResult findRepsDerivedFromNavCriteriaLink(Set<Representation> reps) throws WTException {
		return findLinks(DerivedFromNavCriteriaLink.class, reps);
	}

	/**
	 * Same lookup for RepresentableNavCriteriaLink.
	 */
	public QueryResult findRepresentableNavCriteriaLink(Set<Representation> reps) throws WTException {
		return findLinks(RepresentableNavCriteriaLink.class, reps);
	}

	/**
	 * Same lookup for RepresentableConfigSpecLink.
	 */
	public QueryResult findRepresentableConfigSpecLink(Set<Representation> reps) throws WTException {
		return findLinks(RepresentableConfigSpecLink.class, reps);
	}

	/**
	 * Same lookup for DerivedFromConfigSpecLink.
	 */
	public QueryResult findRepsDerivedFromConfigSpecLink(Set<Representation> reps) throws WTException {
		return findLinks(DerivedFromConfigSpecLink.class, reps);
	}

	/**
	 * Builds one IN condition on the link's role B id over the representations' ids and returns
	 * the link rows themselves.
	 */
	private static QueryResult findLinks(Class linkClass, Set<Representation> reps) throws WTException {
		QuerySpec qs = new QuerySpec(linkClass);
		long[] pids = getRepIds(reps);
		int[] linkIdx = { 0 };
		String ATTR = "roleBObjectRef.key.id";
		SearchCondition sc = new SearchCondition(new ClassAttribute(linkClass, ATTR), "IN", new ArrayExpression(pids));

		qs.appendWhere(sc, linkIdx);
		return PersistenceHelper.manager.find((StatementSpec) qs);
	}

	/**
	 * Fills the array in the set's iteration order. Its length equals the set size, so every slot
	 * is written.
	 */
	private static long[] getRepIds(Set<Representation> reps) throws WTException {
		long[] pids = new long[reps.size()];
		int i = 0;
		for (Representation rep : reps) {
			pids[i++] = PersistenceHelper.getObjectIdentifier(rep).getId();
		}
		return pids;
	}

	/**
	 * Returns the fidelities linked to a multi-fidelity image, or an empty collection for any
	 * other representation type.
	 */
	public WTCollection getFidelities(Representation representation) throws WTException {
		WTCollection fids = new WTArrayList();
		if ((representation instanceof MultiFidelityDerivedImage)) {
			fids.addAll(PersistenceHelper.manager.navigate(
					(MultiFidelityDerivedImage) representation,
					"fidelity",
					multiFidelityDerivedImageLink.class));
		}
		return fids;
	}

	/**
	 * Maps each multi-fidelity image in the collection to the list of its fidelities, using one
	 * bulk query. Other representation types and images without fidelities get no entry.
	 */
	public WTKeyedMap getFidelities(WTCollection representations) throws WTException {
		WTCollection mdis = representations.subCollection(MultiFidelityDerivedImage.class);
		WTKeyedMap fidelities = new WTKeyedHashMap(mdis.size());
		if (!mdis.isEmpty()) {
			NavigateSpec ns = PersistenceHelper.buildNavigateSpec(mdis, "fidelity", multiFidelityDerivedImageLink.class,
					false);
			SourceLinkMapResultProcessor proc = new SourceLinkMapResultProcessor(mdis, "fidelity",
					multiFidelityDerivedImageLink.class);
			proc = (SourceLinkMapResultProcessor) PersistenceHelper.manager.find(ns, proc);
			Map output = proc.getTargetMap();
			if ((output == null) || (output.size() == 0))
				return new WTKeyedHashMap(1);
			for (Map.Entry aEntry : (Set<Map.Entry>) output.entrySet()) {
				Object topic = aEntry.getKey();
				WTList links = (WTList) aEntry.getValue();
				if ((topic == null) || (links == null) || (links.size() <= 0))
					continue;
				WTList linkedTopics = new WTArrayList(links.size());

				Iterator iter = links.persistableIterator();
				while (iter.hasNext()) {
					linkedTopics.add(((multiFidelityDerivedImageLink) iter.next()).getFidelity());
				}
				fidelities.put(topic, linkedTopics);
			}
		}
		return fidelities;
	}

	/**
	 * Finds the fidelity of a representation whose type definition has the given logical
	 * identifier. The fidelity is joined to type definitions by branch id, and only the latest
	 * iteration is kept. Advanced query mode is switched on for this two-class join. The first row
	 * wins, and no match gives null.
	 */
	public Fidelity getFidelity(Representation representation, String typeDef) throws WTException {
		Fidelity obj = null;

		QuerySpec qs = new QuerySpec();
		qs.setAdvancedQueryEnabled(true);
		int idxFid = qs.appendClassList(Fidelity.class, true);
		int idxTypeDef = qs.appendClassList(WTTypeDefinition.class, false);
		SearchCondition sc = new SearchCondition(Fidelity.class, "typeDefinitionReference.key.branchId",
				WTTypeDefinition.class, "iterationInfo.branchId");
		qs.appendWhere(sc, new int[] { idxFid, idxTypeDef });
		qs.appendAnd();
		sc = new SearchCondition(Fidelity.class, "multiFidelityDerivedImageReference.key.id", "=",
				PersistenceHelper.getObjectIdentifier(representation).getId());
		qs.appendWhere(sc, new int[] { idxFid });
		qs.appendAnd();
		sc = new SearchCondition(WTTypeDefinition.class, "logicalIdentifier", "=", typeDef);
		qs.appendWhere(sc, new int[] { idxTypeDef });
		qs.appendAnd();
		sc = new SearchCondition(WTTypeDefinition.class, "iterationInfo.latest", "TRUE");
		qs.appendWhere(sc, new int[] { idxTypeDef });
		QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
		if (qr.hasMoreElements()) {
			Object[] values = (Object[]) qr.nextElement();
			obj = (Fidelity) values[0];
		}
		return obj;
	}

	/**
	 * Uses the site preference and its fallbacks, with no local override.
	 */
	public Fidelity getPreferredFidelity(Representation representation) throws WTException {
		return getPreferredFidelity(representation, null);
	}

	/**
	 * Walks the preference list in order and returns the first fidelity whose type leaf name
	 * equals the current entry. No match, or an empty list, gives null. Example: list [A, B] with
	 * fidelities of types B and C returns the B fidelity.
	 */
	public Fidelity getPreferredFidelity(Representation representation, String localPreference) throws WTException {
		Fidelity result = null;
		List prefAndListOfFallbacks = getPreferredFidelityAndListOfFallBacks(localPreference, false);
		if ((prefAndListOfFallbacks == null) || (prefAndListOfFallbacks.size() < 1))
			return result;
		WTCollection fids = getFidelities(representation);
		boolean foundFidelity = false;
		for (Iterator it = prefAndListOfFallbacks.iterator(); it.hasNext();) {
			String preferedFid = (String) it.next();
			// Entries that are not ObjectReference, or that do not resolve to a Fidelity, are
			// skipped.
			for (Iterator fidIt = fids.iterator(); fidIt.hasNext();) {
				Object tempFid = fidIt.next();
				if (!(tempFid instanceof ObjectReference))
					continue;
				Persistable fidPersistable = ((ObjectReference) tempFid).getObject();
				if (!(fidPersistable instanceof Fidelity))
					continue;
				Fidelity fcopy = (Fidelity) fidPersistable;
				String tName = new WCTypeIdentifier(TypedUtility.getTypeIdentifier(fcopy).getTypename()).getLeafName();
				if (!tName.equals(preferedFid))
					continue;
				foundFidelity = true;
				result = fcopy;
				break;
			}

			if (foundFidelity) {
				break;
			}
		}

		return result;
	}

	/**
	 * Uses the site preference, no content loading and jT false.
	 */
	public WTKeyedMap getPreferredFidelity(WTCollection representations) throws WTException {
		return getPreferredFidelity(representations, null, false, false);
	}

	public WTKeyedMap getPreferredFidelity(WTCollection representations, String localPreference, boolean iPE)
			throws WTException {
		return getPreferredFidelity(representations, localPreference, iPE, false);
	}

	/**
	 * Bulk form of the preference walk. Each multi-fidelity image maps to its first fidelity
	 * matching the preference order, and images with no match are left out. An empty preference
	 * list returns an empty map before any query. When iPE is set, content for the chosen
	 * fidelities is requested in one getContents call.
	 */
	public WTKeyedMap getPreferredFidelity(WTCollection representations, String localPreference, boolean iPE,
			boolean jT) throws WTException {
		WTKeyedMap fidelityReferenceMap = new WTKeyedHashMap();
		List prefAndListOfFallbacks = getPreferredFidelityAndListOfFallBacks(localPreference, jT);
		if (prefAndListOfFallbacks.size() < 1) {
			return fidelityReferenceMap;
		}
		WTCollection mdis = representations.subCollection(MultiFidelityDerivedImage.class);
		if (!mdis.isEmpty()) {
			NavigateSpec ns = PersistenceHelper.buildNavigateSpec(mdis, "fidelity", multiFidelityDerivedImageLink.class,
					false);
			SourceLinkMapResultProcessor proc = new SourceLinkMapResultProcessor(mdis, "fidelity",
					multiFidelityDerivedImageLink.class);
			proc = (SourceLinkMapResultProcessor) PersistenceHelper.manager.find(ns, proc);
			Map output = proc.getTargetMap();
			if ((output == null) || (output.size() == 0))
				return new WTKeyedHashMap(1);
			for (Map.Entry aEntry : (Set<Map.Entry>) output.entrySet()) {
				Object topicRef = aEntry.getKey();
				WTList links = (WTList) aEntry.getValue();
				if ((topicRef == null) || (links == null) || (links.size() <= 0))
					continue;
				ObjectReference objRef = (ObjectReference) topicRef;
				boolean foundFidelity = false;
				for (Iterator it = prefAndListOfFallbacks.iterator(); it.hasNext();) {
					String preferedFid = (String) it.next();
					Iterator iter = links.persistableIterator();
					while (iter.hasNext()) {
						Fidelity fidelity = ((multiFidelityDerivedImageLink) iter.next()).getFidelity();
						String tName = new WCTypeIdentifier(TypedUtility.getTypeIdentifier(fidelity).getTypename())
								.getLeafName();
						if (tName.equals(preferedFid)) {
							foundFidelity = true;
							fidelityReferenceMap.put(objRef, fidelity);
							break;
						}
					}
					if (foundFidelity) {
						break;
					}
				}
			}
			if ((iPE) && (!fidelityReferenceMap.isEmpty())) {
				HashMap holders = new HashMap();

				// Sequential Integer keys give each chosen fidelity its own slot in the holder map
				// handed to getContents.
				int holderCtr = 0;

				for (Iterator iter = fidelityReferenceMap.values().iterator(); iter.hasNext();) {
					holders.put(new Integer(holderCtr++), iter.next());
				}

				try {
					ContentHelper.service.getContents(holders);
				} catch (PropertyVetoException e) {
					throw new WTException(e, "Unable to populate fidelites content vector.");
				}
			}
		}
		return fidelityReferenceMap;
	}

	/**
	 * Builds the ordered name list: a non-empty localPreference wins, otherwise visHelper's
	 * preferred fidelity for jT is used. The fallback names configured for that preference follow
	 * it. Example: preference X with fallbacks [Y, Z] gives [X, Y, Z]. With no fallbacks
	 * configured, the list holds just X.
	 */
	private List<String> getPreferredFidelityAndListOfFallBacks(String localPreference, boolean jT) {
		List prefAndListOfFallbacks = new ArrayList();
		String preferedFid = null;
		if ((localPreference != null) && (localPreference.length() > 0)) {
			preferedFid = localPreference;
		} else {
			VisualizationHelperFactory visHelperFac = new VisualizationHelperFactory();
			VisualizationHelperIfc visHelper = null;
			visHelper = visHelperFac.getVisHelper();
			preferedFid = visHelper.getPreferredFidelityPref(Boolean.valueOf(jT));
		}
		if ((preferedFid != null) && (preferedFid.length() > 0)) {
			prefAndListOfFallbacks.add(preferedFid);
		}
		Map fallbackList = visHelper.getFidelityFallBackPref();

		List fallback = (List) fallbackList.get(preferedFid);
		if ((fallback != null) && (fallback.size() > 0)) {
			prefAndListOfFallbacks.addAll(fallback);
		}
		return prefAndListOfFallbacks;
	}
}
