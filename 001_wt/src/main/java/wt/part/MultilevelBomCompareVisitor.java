/*
 * Writes a side-by-side comparison of two product structures as SAX events to a DocumentHandler,
 * in the text language of a given locale. Each structure node is a Persistable[] pair: slot 0
 * holds the WTPartUsageLink and slot 1 holds the used part, master, product instance or other
 * persistable. visit and completeVisit bracket each pair of nodes. A pair judged the same is
 * parked on a pending stack and is written only if a differing pair is found beneath it, so a
 * matching subtree emits no ComparisonNode elements. A stack of per-level hashtables, managed by
 * startLevel and endLevel, lets a caller match nodes of one structure to nodes of the other by
 * key. Header elements for the roots and their config specs come from the startPartElement and
 * startSpecElement overloads, and spec rendering goes through a renderer class loaded by
 * reflection.
 */
package wt.part;

import com.ptc.core.meta.common.DataTypesUtility;
import com.ptc.core.meta.common.FloatingPoint;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Stack;
import java.util.Vector;

import org.xml.sax.DocumentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributeListImpl;

import wt.configuration.BaselineConfigurationOverride;
import wt.configuration.BaselineConfigurationVersion;
import wt.configuration.ConfigurationHelper;
import wt.configuration.SerialNumberedConfiguredInstanceConfigSpec;
import wt.enterprise.RevisionControlled;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.filter.NavigationCriteria;
import wt.identity.StandardVersionedDisplayIdentity;
import wt.identity.VersionedDisplayIdentity;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.vc.config.ConfigSpec;

/**
 * Caches and pending stacks build up across calls, so an instance is tied to one handler, one
 * locale and one walk of the two structures.
 */
public class MultilevelBomCompareVisitor implements Serializable {

	/**
	 * Resource bundle that supplies the lot and serial titles in the product-instance
	 * startPartElement.
	 */
	private static final String RESOURCE = "wt.part.partResource";
	private static final String CLASSNAME = MultilevelBomCompareVisitor.class
			.getName();

	/**
	 * Decides whether two equivalent WTPartMaster nodes count as the same in areSamePart; it is
	 * read from the local properties in the constructor and defaults to false.
	 */
	private boolean identicalProductMastersAreSame = false;

	/**
	 * Holds the caches of the enclosing levels while a deeper level uses matchingHashtable.
	 */
	private Stack matchingHashtableStack;
	private Hashtable visitedHashtable;

	/**
	 * Cache for the current level, keyed by getKey; it stays null until the first startLevel call.
	 */
	private Hashtable matchingHashtable = null;
	/**
	 * Same-looking pairs not yet written, pushed as link1 then link2, so link2 is always on top of
	 * its pair.
	 */
	private Stack pendingElementStartStack;
	/**
	 * Pairs whose ComparisonNode element is open, pushed in the same link1-then-link2 order;
	 * completeVisit pops them to close the element.
	 */
	private Stack pendingElementEndStack;

	private DocumentHandler myDocumentHandler;
	private Locale myLocale;

	/**
	 * Element and attribute names passed to the handler; several element names get a level or
	 * index appended, e.g. Part1, Spec2, PartMaster1, PartVersion2.
	 */
	private static final String AMOUNT = "Amount";
	private static final String CDATA = "CDATA";
	private static final String COMPARISON_NODE = "ComparisonNode";
	private static final String DISPLAY_NAME = "DisplayName";
	private static final String ITERATION = "Iteration";
	private static final String NAME = "Name";
	private static final String NUMBER = "Number";
	private static final String SERIAL_NUMBER = "SerialNumber";
	private static final String OID = "OID";
	private static final String PART_OID =  "PartOID";
	private static final String PART_FRAGMENT = "Part";
	private static final String PART_MASTER = "PartMaster";
	private static final String PART_VERSION_FRAGMENT = "PartVersion";
	private static final String QUANTITY = "Quantity";
	private static final String LOT_SERIAL_NUMBER = "LotSerialNumber";
	private static final String CONFIGURATION_NAME = "ConfigurationName";
	private static final String SPEC_FRAGMENT = "Spec";
	private static final String EXPANSIONS_FILTERS_TAG = "ExpansionFilters";
	private static final String EXPANSION_FILTER_NODE = "ExpansionFilter";
	private static final String EXPANSION_FILTER_RULE = "ExpansionFilterRule";
	private static final String TYPE = "Type";
	private static final String UNIT = "Unit";
	private static final String VERSION = "Version";
	private static final String PART_VERSION = "PartVersion";
	private static final String VIEW = "View";
	private static final String CHOICES = "Choices";
	private static final String LOT_SERIAL_TITLE = "LotSerialTitle";

	private static final boolean VERBOSE = false;

	/**
	 * True only when both parts are given and their masters are persistently equivalent; a null on
	 * either side gives false.
	 */
	public boolean lookDeeper(WTPart part1, WTPart part2) {
		boolean answer = false;
		if ((part1 != null) && (part2 != null)) {
			WTPartMaster master1 = part1.getMaster();
			WTPartMaster master2 = part2.getMaster();
			answer = PersistenceHelper.isEquivalent(master1, master2);
		}
		return answer;
	}

	/**
	 * Looks up the node stored under the same getKey value at the current level and returns null
	 * when there is none; startLevel must have run first, because the table is null until then.
	 */
	public Persistable[] matchToCache(Persistable[] comparisonNode) {
		String caching_key = getKey(comparisonNode);
		output("matchToCache input", comparisonNode);
		Persistable[] comparisonNode_from_cache = (Persistable[]) matchingHashtable
				.get(caching_key);
		output("matchToCache output", comparisonNode_from_cache);
		return comparisonNode_from_cache;
	}

	/**
	 * At least one side must be present; same pairs are only postponed, while a differing pair
	 * forces all postponed ancestors out and opens its own element.
	 */
	public void visit(Persistable[] link1, Persistable[] link2)
			throws SAXException, WTException {
		output("Visit link 1", link1);
		output("Visit link 2", link2);
		if (link1 != null | link2 != null) {
			if (areSame(link1, link2)) {
				postponeComparisonNodeElement(link1, link2);
			} else {
				startComparisonNodeElement(link1, link2);
			}
		}
	}

	/**
	 * A node with the same key replaces the earlier entry, so only one node per key is kept at
	 * each level.
	 */
	public void addToCache(Persistable[] comparisonNode) {
		String caching_key = getKey(comparisonNode);
		matchingHashtable.put(caching_key, comparisonNode);
	}

	/**
	 * Saves the current level's table, if any, and begins an empty one; each call must be paired
	 * with an endLevel call.
	 */
	public void startLevel() {
		if (matchingHashtable != null) {
			matchingHashtableStack.push(matchingHashtable);
		}
		matchingHashtable = new Hashtable();
	}

	public void removeFromCache(Persistable[] comparisonNode) {
		String caching_key = getKey(comparisonNode);
		matchingHashtable.remove(caching_key);
	}

	/**
	 * Enumerates the nodes still cached at the current level without taking them out of the table.
	 */
	public Enumeration removeFromCache() {
		return matchingHashtable.elements();
	}

	public boolean cacheIsEmpty() {
		return matchingHashtable.isEmpty();
	}

	public MultilevelBomCompareVisitor(DocumentHandler theDocumentHandler,
			Locale theLocale) {
		matchingHashtableStack = new Stack();
		matchingHashtable = null;
		visitedHashtable = new Hashtable();
		pendingElementStartStack = new Stack();
		pendingElementEndStack = new Stack();
		myDocumentHandler = theDocumentHandler;
		myLocale = theLocale;
		// Any failure while reading the property is printed and rethrown as an Error, so
		// construction fails rather than silently using the default.
		try {
			WTProperties p = WTProperties.getLocalProperties();
			identicalProductMastersAreSame = p.getProperty(
					"wt.part.identicalProductMastersAreSame", false);
		} catch (Throwable t) {
			t.printStackTrace(System.err);
			throw new ExceptionInInitializerError(t);
		}
	}

	/**
	 * Drops the current level's cache and restores the enclosing one; after the outermost level
	 * the table is null again.
	 */
	public void endLevel() {
		matchingHashtable = null;
		if (!matchingHashtableStack.empty()) {
			matchingHashtable = (Hashtable) matchingHashtableStack.pop();
		}
	}

	/**
	 * Must be called in reverse order of visit for the same pairs, because it relies on the stack
	 * tops belonging to this node.
	 */
	public void completeVisit(Persistable[] link1, Persistable[] link2)
			throws SAXException {
		if (link1 != null | link2 != null) {
			if (areSame(link1, link2)) {
				boolean doCallEndTag = true;
				// The top two entries form the last opened pair, with link2 on top and link1
				// beneath; on a match the pair is popped and the element closed, otherwise the
				// popped entry is pushed back.
				if (!pendingElementEndStack.empty()) {
					Persistable[] end_node = (Persistable[]) pendingElementEndStack
							.pop();
					if (areSame(link1,
							(Persistable[]) pendingElementEndStack.peek())
							& areSame(link2, end_node)) {
						end_node = (Persistable[]) pendingElementEndStack.pop();
						endComparisonNodeElement(link1, link2);
						doCallEndTag = false;
					} else {
						pendingElementEndStack.push(end_node);
					}
				}
				// If this same pair was never forced out, its postponed entry is discarded
				// unwritten, which is how matching subtrees vanish from the output.
				if (doCallEndTag & !pendingElementStartStack.empty()) {
					Persistable[] start_node = (Persistable[]) pendingElementStartStack
							.pop();
					if (areSame(link1,
							(Persistable[]) pendingElementStartStack.peek())
							& areSame(link2, start_node)) {
						start_node = (Persistable[]) pendingElementStartStack
								.pop();
					} else {
						pendingElementStartStack.push(start_node);
					}
				}
			} else {
				// If the element stacks are pending, call endComparisonNode
				// here
				if (!pendingElementEndStack.isEmpty()) {
					endComparisonNodeElement(link1, link2);
					pendingElementEndStack.pop();
					pendingElementEndStack.pop();
				}
			}
		}
	}

	public void startComparisonNodeElement(Persistable[] link1,
			Persistable[] link2) throws SAXException, WTException {
		// The recursive call first empties the rest of the stack, so postponed ancestors are
		// written outermost first and each one lands on the end stack before its descendants.
		while (!pendingElementStartStack.isEmpty()) {
			Persistable[] e2 = (Persistable[]) pendingElementStartStack.pop();
			Persistable[] e1 = (Persistable[]) pendingElementStartStack.pop();
			startComparisonNodeElement(e1, e2);
		}
		AttributeListImpl atts = new AttributeListImpl();
		myDocumentHandler.startElement(COMPARISON_NODE, atts);
		// The PartMaster element is closed at once, while the ComparisonNode stays open until
		// completeVisit sees its pair again.
		startPartMasterElement(link1, link2);
		endPartMasterElement(link1, link2);
		if (link1 != null) {
			startPartVersionElement(link1, 1);
			endPartVersionElement(link1, 1);
		}
		if (link2 != null) {
			startPartVersionElement(link2, 2);
			endPartVersionElement(link2, 2);
		}
		// Pushed in this order so that completeVisit finds link2 on top and link1 beneath it.
		pendingElementEndStack.push(link1);
		pendingElementEndStack.push(link2);
	}

	public void endComparisonNodeElement(Persistable[] link1,
			Persistable[] link2) throws SAXException {
		myDocumentHandler.endElement(COMPARISON_NODE);
	}

	public void postponeComparisonNodeElement(Persistable[] link1,
			Persistable[] link2) {
		pendingElementStartStack.push(link1);
		pendingElementStartStack.push(link2);
	}

	/**
	 * Same means both sides exist, their link quantities are equal and their slot-1 objects pass
	 * areSamePart; a WTException during the part check counts as different.
	 */
	public boolean areSame(Persistable[] link1, Persistable[] link2) {
		boolean answer = false;
		if (link1 != null && link2 != null) {
			try {
				answer = areSame((WTPartUsageLink) link1[0],
						(WTPartUsageLink) link2[0])
						&& areSamePart(link1[1], link2[1]);
			} catch (WTException e) {
				answer = false;
			}
		}
		return answer;
	}

	/** Process the part master of the first non-null structure node. */
	public void startPartMasterElement(Persistable[] link1, Persistable[] link2)
			throws SAXException {
		// The master comes from the usage link's uses side, so either structure can supply it when
		// the other side is missing.
		Persistable[] comparison_node = link1;
		if (link1 == null) {
			comparison_node = link2;
		}
		if (comparison_node != null) {
			WTPartUsageLink used_by_link = (WTPartUsageLink) comparison_node[0];
			WTPartMaster master = used_by_link.getUses();
			AttributeListImpl atts = new AttributeListImpl();
			atts.addAttribute(DISPLAY_NAME, CDATA, master
					.getDisplayIdentifier().getLocalizedMessage(myLocale)); // translate
			atts.addAttribute(NAME, CDATA, master.getName());
			atts.addAttribute(NUMBER, CDATA, master.getNumber());
			myDocumentHandler.startElement(PART_MASTER, atts);
		}
	}

	public void endPartMasterElement(Persistable[] link1, Persistable[] link2)
			throws SAXException {
		myDocumentHandler.endElement(PART_MASTER);
	}

	/**
	 * Opens an element named PartVersion plus the side index (PartVersion1 or PartVersion2) and
	 * leaves it open for endPartVersionElement, with attributes chosen by the runtime type of slot
	 * 1.
	 */
	public void startPartVersionElement(Persistable[] comparisonNode, int index)
			throws SAXException, WTException {
		if (comparisonNode != null && comparisonNode[1] != null) {
			if (comparisonNode[1] instanceof WTPart) {
				WTPart part = (WTPart) comparisonNode[1];
				String version = new String();
				String iteration = new String();
				String view = part.getViewName();
				AttributeListImpl atts = new AttributeListImpl();
				// A View attribute is written only when the part belongs to a view.
				if (null != view) {
					atts.addAttribute(VIEW, CDATA, part.getViewName());
				}
				String displayValue;
				try {
					// Lookups of the localized iteration identity are wrapped so that any failure
					// reaches the caller as a WTException.
					displayValue = ((VersionedDisplayIdentity) part
							.getDisplayIdentity()).getIterationDisplayIdentity()
							.getDisplayIdentifier().getLocalizedMessage(
									myLocale); // translate
				} catch (Exception e) {
					throw new WTException(e);
				}
				atts.addAttribute(DISPLAY_NAME, CDATA, displayValue);
				atts.addAttribute(VERSION, CDATA, version);

				try {
					atts.addAttribute(ITERATION, CDATA, part
							.getIterationDisplayIdentifierSansView()
							.getLocalizedMessage(myLocale)); // translate
				} catch (Exception e) {
					throw new WTException(e);
				}
				atts.addAttribute(OID, CDATA, new ReferenceFactory()
						.getReferenceString(part));
				myDocumentHandler.startElement(PART_VERSION_FRAGMENT + index,
						atts);
			} else if (comparisonNode[1] instanceof WTPartMaster) {
				WTPartMaster master = (WTPartMaster) comparisonNode[1];
				AttributeListImpl atts = new AttributeListImpl();
				atts.addAttribute(OID, CDATA, new ReferenceFactory()
						.getReferenceString(master));
				myDocumentHandler.startElement(PART_VERSION_FRAGMENT + index,
						atts);
			} else if (comparisonNode[1] instanceof WTProductInstanceMaster) {
				WTProductInstanceMaster master = (WTProductInstanceMaster) comparisonNode[1];
				AttributeListImpl atts = new AttributeListImpl();
				atts.addAttribute(OID, CDATA, new ReferenceFactory()
						.getReferenceString(master));
				myDocumentHandler.startElement(PART_VERSION_FRAGMENT + index,
						atts);
			} else if (comparisonNode[1] instanceof WTProductInstance2) {
				WTProductInstance2 instance = (WTProductInstance2) comparisonNode[1];
				// part version configured by the instance's baseline
				WTPart piVersion = (WTPart) ConfigurationHelper.service
						.getConfiguredVersion((BaselineConfigurationVersion) instance
								.getConfiguration());
				String version = new String();
				// SerialNumber joins the instance's serial number and version identifier,
				// separated by a comma and two spaces.
				String displayValue = instance.getSerialNumber() + ",  "
						+ instance.getVersionInfo().getIdentifier().getValue();
				AttributeListImpl atts = new AttributeListImpl();
				String displayValue2;
				try {
					displayValue2 = piVersion
							.getIterationDisplayIdentifierSansView()
							.getLocalizedMessage(myLocale);
				} catch (Exception e) {
					throw new WTException(e);
				}
				atts.addAttribute(DISPLAY_NAME, CDATA, displayValue2);
				atts.addAttribute(VERSION, CDATA, displayValue2);
				try {
					atts
							.addAttribute(ITERATION, CDATA, piVersion
									.getIterationDisplayIdentifierSansView()
									.getLocalizedMessage(myLocale));
				} catch (Exception e) {
					throw new WTException(e);
				}

				atts.addAttribute(SERIAL_NUMBER, CDATA, displayValue);
				atts.addAttribute(OID, CDATA, new ReferenceFactory()
						.getReferenceString(instance));
				myDocumentHandler.startElement(PART_VERSION_FRAGMENT + index,
						atts);
			} else if (comparisonNode[1] instanceof Persistable) {
				Persistable wtObject = comparisonNode[1];
				AttributeListImpl atts = new AttributeListImpl();
				atts.addAttribute(OID, CDATA, new ReferenceFactory()
						.getReferenceString(wtObject));
				myDocumentHandler.startElement(PART_VERSION_FRAGMENT + index,
						atts);
			} else {
				System.out
						.println("startPartVersionElement: not null, not a WTPart and not a WTPartMaster:"
								+ comparisonNode[1]);
			}
			// For every type, a Quantity child from the usage link is written inside the
			// still-open PartVersion element; the amount is formatted for myLocale, and
			// DisplayName is the amount, a space and the localized unit.
			WTPartUsageLink usageLink = (WTPartUsageLink) comparisonNode[0];
			Quantity amount = usageLink.getQuantity();
			double value = amount.getAmount();
			FloatingPoint fpval = new FloatingPoint(value, -1);
			String amountValue = DataTypesUtility.toString(fpval, myLocale);
			AttributeListImpl atts = new AttributeListImpl();
			atts.addAttribute(DISPLAY_NAME, CDATA,
					amountValue
							+ " "
							+ amount.getUnit().getLocalizedMessage(myLocale)); // translate
			atts.addAttribute(AMOUNT, CDATA, amountValue);
			atts.addAttribute(UNIT, CDATA, amount.getUnit().getLocalizedMessage(
					myLocale)); // translate
			myDocumentHandler.startElement(QUANTITY, atts);
			myDocumentHandler.endElement(QUANTITY);
		}
	}

	public void endPartVersionElement(Persistable[] link1, int index)
			throws SAXException {
		myDocumentHandler.endElement(PART_VERSION_FRAGMENT + index);
	}

	/** Accept a part to be processed as desired. */
	public void startPartElement(WTPart part, int level) throws SAXException,
			WTException {
		String version;
		version = part.getIterationDisplayIdentifierSansView()
				.getLocalizedMessage(myLocale); // translate

		// For iteration A.1 in view Design, the version text becomes "A.1 (Design)" and is
		// appended to the master's display identifier after a space.
		String view = part.getViewName();
		if (view != null) {
			version = version + " (" + view + ")";
		}

		String name = part.getMaster().getDisplayIdentifier()
				.getLocalizedMessage(myLocale) // translate
				+ " " + version;
		AttributeListImpl atts = new AttributeListImpl();
		atts.addAttribute(DISPLAY_NAME, CDATA, name);
		atts.addAttribute(NAME, CDATA, part.getName());
		atts.addAttribute(NUMBER, CDATA, part.getNumber());
		atts.addAttribute(VERSION, CDATA, getVersionStr(part));
		atts.addAttribute(ITERATION, CDATA, part.getIterationIdentifier()
				.getValue());
		atts.addAttribute(OID, CDATA, new ReferenceFactory()
				.getReferenceString(part));
		myDocumentHandler.startElement(PART_FRAGMENT + level, atts);
	}

	public void endPartElement(WTPart part, int level) throws SAXException {
		myDocumentHandler.endElement(PART_FRAGMENT + level);
	}

	/**
	 * Only NavigationCriteria, WTPartConfigSpec and SerialNumberedConfiguredInstanceConfigSpec
	 * produce a Spec element; null or other spec types produce nothing.
	 */
	public void startSpecElement(ConfigSpec cs, int level, boolean longFormat)
			throws SAXException {
		if (cs == null)
			return;
		if (cs instanceof NavigationCriteria) {
			AttributeListImpl atts = new AttributeListImpl();
			renderConfigSpec(cs, atts, longFormat);
			myDocumentHandler.startElement(SPEC_FRAGMENT + level, atts);
			// In long format the ExpansionFilters element is nested inside the still-open Spec
			// element and is closed before endSpecElement runs.
			if (longFormat) {
				createExpansionFiltersElement((NavigationCriteria) cs);
			}
		} else if (cs instanceof WTPartConfigSpec || cs instanceof SerialNumberedConfiguredInstanceConfigSpec) {
			AttributeListImpl atts = new AttributeListImpl();
			renderConfigSpec(cs, atts, longFormat);
			myDocumentHandler.startElement(SPEC_FRAGMENT + level, atts);
		}
	}

	/**
	 * Uses the same type test as startSpecElement, so an end tag is written only where a start tag
	 * was written.
	 */
	public void endSpecElement(ConfigSpec cs, int level) throws SAXException {
		if ((cs instanceof NavigationCriteria) || (cs instanceof WTPartConfigSpec) || (cs instanceof SerialNumberedConfiguredInstanceConfigSpec)) {
			myDocumentHandler.endElement(SPEC_FRAGMENT + level);
		}
	}

	/**
	 * The level-numbered form, e.g. PartMaster1, unlike the pair-based overload that writes a
	 * plain PartMaster element without an OID.
	 */
	public void startPartMasterElement(WTPartMaster master, int level)
			throws SAXException, WTException {
		AttributeListImpl atts = new AttributeListImpl();
		atts.addAttribute(DISPLAY_NAME, CDATA, master.getDisplayIdentifier()
				.getLocalizedMessage(myLocale)); // translate
		atts.addAttribute(NAME, CDATA, master.getName());
		atts.addAttribute(NUMBER, CDATA, master.getNumber());

		atts.addAttribute(OID, CDATA, new ReferenceFactory()
				.getReferenceString(master));
		myDocumentHandler.startElement(PART_MASTER + level, atts);
	}

	public void endPartMasterElement(WTPartMaster master, int level)
			throws SAXException {
		myDocumentHandler.endElement(PART_MASTER + level);
	}

	/**
	 * Return a String object as a unique key for the selected WTPartUsageLink
	 * object. The key will be the smallest path occurrence id as a String. In
	 * case there is no path occurrence, the method returns the part master id
	 * followed by the quantity unit.
	 */
	private String getKey(Persistable[] comparisonNode) {
		String caching_key = null;
		long number = 0;
		// Slot 0 must be a WTPartUsageLink; the key reflects whatever uses-occurrence vector is
		// bound to the link at the time of the call.
		WTPartUsageLink used_by_link = (WTPartUsageLink) comparisonNode[0];
		Vector uses_occurrence_vector = used_by_link.getUsesOccurrenceVector();
		if (uses_occurrence_vector != null) {
			// Get the first uses occurrence
			for (int i = 0; i < uses_occurrence_vector.size(); i++) {
				PartUsesOccurrence next_uses_occurrence = (PartUsesOccurrence) uses_occurrence_vector
						.firstElement();
				PartPathOccurrence path_occurrence = (PartPathOccurrence) next_uses_occurrence
						.getPathOccurrence();
				if (path_occurrence != null) {
					ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(path_occurrence);
					if (caching_key == null || oid.getId() < number) {
						caching_key = oid.idAsString();
						number = oid.getId();
					}
				}
			}
			// A key taken from a path occurrence wins over the fallback form, which is made of a
			// master id, an underscore and the unit.
			if (caching_key != null) {
				return caching_key;
			}
		}
		// Both branches key on a master id: for a WTPart it is the master the link uses, otherwise
		// slot 1 itself is treated as the master.
		if (comparisonNode[1] instanceof WTPart) {
			WTPart part = (WTPart) comparisonNode[1];
			ObjectIdentifier partId = PersistenceHelper.getObjectIdentifier(used_by_link.getUses());
			caching_key = partId.idAsString() + "_"
					+ used_by_link.getQuantity().getUnit();
		} else {
			WTPartMaster part = (WTPartMaster) comparisonNode[1];
			ObjectIdentifier partId = PersistenceHelper.getObjectIdentifier(part);
			caching_key = partId.idAsString() + "_"
					+ used_by_link.getQuantity().getUnit();
		}
		return caching_key;
	}

	/**
	 * Opens Part plus level for a product configuration; OID refers to the configuration, and
	 * PartOID and Version refer to the WTPart the configuration resolves to.
	 */
	public void startPartElement(WTProductConfiguration productConf, int level)
			throws SAXException, WTException {
		WTPart piVersion = (WTPart) ConfigurationHelper.service
				.getConfiguredVersion(productConf);
		AttributeListImpl atts = new AttributeListImpl();
		atts.addAttribute(DISPLAY_NAME, CDATA, productConf
				.getDisplayIdentifier().getLocalizedMessage(myLocale));
		atts.addAttribute(NAME, CDATA, productConf.getProductName());
		atts.addAttribute(NUMBER, CDATA, productConf.getProductNumber());
		atts.addAttribute(VERSION, CDATA, getVersionStr(piVersion));
		atts.addAttribute(OID, CDATA, new ReferenceFactory()
				.getReferenceString(productConf));
		atts.addAttribute(PART_OID, CDATA, new ReferenceFactory()
				.getReferenceString(piVersion));
		myDocumentHandler.startElement(PART_FRAGMENT + level, atts);
	}

	public void startPartElement(WTProductInstance2 pi, int level)
			throws SAXException, WTException {
		ResourceBundle rb = ResourceBundle.getBundle(RESOURCE, myLocale);
		WTPart piVersion = (WTPart) ConfigurationHelper.service
				.getConfiguredVersion((BaselineConfigurationVersion) pi
						.getConfiguration());
		String version = pi.getVersionInfo().getIdentifier().getValue();
		String iteration = piVersion
				.getIterationDisplayIdentifierSansView().getLocalizedMessage(
						myLocale);
		String name = piVersion.getMaster().getDisplayIdentifier()
				.getLocalizedMessage(myLocale) // translate
		;
		String serialNumber = pi.getSerialNumber();
		String lotNumber = pi.getLotNumber();
		String contributionString = "";
		String serialNumberString = rb.getString("260");
		String lotNumberString = rb.getString("259");
		String lotSerialString = rb.getString("261");
		AttributeListImpl atts = new AttributeListImpl();
		// The title and the text that follows depend on which numbers are set: lot L1 and serial
		// S9 give "L1/S9", only one of them gives that number alone, and neither gives no title
		// and an empty string.
		if (null != serialNumber && null != lotNumber) {
			contributionString = lotNumber + "/" + serialNumber;
			atts.addAttribute(LOT_SERIAL_TITLE, CDATA, lotSerialString + "   ");
		} else if (null != serialNumber) {
			contributionString = serialNumber;
			atts.addAttribute(LOT_SERIAL_TITLE, CDATA, serialNumberString
					+ "   ");
		} else if (null != lotNumber) {
			contributionString = lotNumber;
			atts
					.addAttribute(LOT_SERIAL_TITLE, CDATA, lotNumberString
							+ "   ");
		}
		// With master text M, iteration A.1, lot L1, serial S9 and version B, the display name is
		// "M A.1 (L1/S9 B)".
		name = name + " " + iteration + " (" + contributionString + " " + version + ")";

		atts.addAttribute(DISPLAY_NAME, CDATA, name);
		atts.addAttribute(LOT_SERIAL_NUMBER, CDATA, contributionString);
		atts.addAttribute(CONFIGURATION_NAME, CDATA, pi.getConfigurationName());
		atts.addAttribute(NAME, CDATA, pi.getProductName());
		atts.addAttribute(NUMBER, CDATA, pi.getProductNumber());
		atts.addAttribute(VERSION, CDATA, pi.getVersionIdentifier().getValue());
		atts.addAttribute(ITERATION, CDATA, pi.getIterationIdentifier()
				.getValue());
		atts.addAttribute(OID, CDATA, new ReferenceFactory()
				.getReferenceString(pi));
		atts.addAttribute(PART_VERSION, CDATA, getVersionStr(piVersion));
		atts.addAttribute(PART_OID, CDATA, new ReferenceFactory()
				.getReferenceString(piVersion));
		myDocumentHandler.startElement(PART_FRAGMENT + level, atts);
	}

	public void output(String output_string, Persistable[] comparisonNode) {
	}

	/**
	 * True when both nodes are given and either usage link has a uses occurrence with a path
	 * occurrence; a missing side gives false.
	 */
	public boolean havePaths(Persistable[] link1, Persistable[] link2) {
		boolean answer = false;
		// if current multilevel link has uses occurrences, then
		// at least the first has a path occurrence

		if (link1 != null && link2 != null) {
			WTPartUsageLink used_by_link1 = (WTPartUsageLink) link1[0];
			WTPartUsageLink used_by_link2 = (WTPartUsageLink) link2[0];
			// only need to worry about having a variant path to a link
			// So if there is no variant path, put the link in the cache.
			// Otherwise, treat like a direct comparison
			if (hasPath(used_by_link1)) {
				answer = true;
			} else if (hasPath(used_by_link2)) {
				answer = true;
			} else {
				answer = false;
			}
		}
		return answer;
	}

	/**
	 * assumes both links have the same number of paths. If the path pairs are
	 * equivalent, then the links are the same.
	 */
	public boolean haveCompatiblePaths(Persistable[] link1, Persistable[] link2) {
		boolean result = true;
		if (link1 != null && link2 != null) {
			WTPartUsageLink used_by_link1 = (WTPartUsageLink) link1[0];
			WTPartUsageLink used_by_link2 = (WTPartUsageLink) link2[0];

			Vector path_vector1 = used_by_link1.getUsesOccurrenceVector();
			Vector path_vector2 = used_by_link2.getUsesOccurrenceVector();

			if (path_vector1 != null && path_vector2 != null
					&& path_vector1.size() == path_vector2.size()) {
				for (int j = 0; j < path_vector1.size(); j++) {
					PartUsesOccurrence uo1 = (PartUsesOccurrence) path_vector1
							.get(j);
					PartUsesOccurrence uo2 = (PartUsesOccurrence) path_vector2
							.get(j);

					PartPathOccurrence po1 = (PartPathOccurrence) uo1
							.getPathOccurrence();
					PartPathOccurrence po2 = (PartPathOccurrence) uo2
							.getPathOccurrence();

					if ((po1 != null) && (po2 == null)) {
						result = false;
						break;
					} else if ((po1 == null) && (po2 != null)) {
						result = false;
						break;
					} else if ((po1 != null) && (po2 != null)) {

						// are the paths compatible?
						if (!PersistenceHelper.isEquivalent(po1, po2)) {
							result = false;
							break;
						}
					}
				}
			}

		} else {
			result = false;
		}
		return result;
	}

	/**
	 * assumes both links have the same number of paths. If the path pairs are
	 * equivalent, then the links are the same. Unfold the links to compare
	 * their uses occurrences pairwise.
	 */
	public void visitCompatiblePaths(Persistable[] link1, Persistable[] link2)
			throws SAXException, WTException {
		Persistable pers1 = link1[1];
		Persistable pers2 = link2[1];
		WTPartUsageLink used_by_link1 = (WTPartUsageLink) link1[0];
		WTPartUsageLink used_by_link2 = (WTPartUsageLink) link2[0];

		Vector path_vector1 = used_by_link1.getUsesOccurrenceVector();
		Vector path_vector2 = used_by_link2.getUsesOccurrenceVector();

		// Each one-element vector is reused for every occurrence; only its single slot is replaced
		// before binding it to the link.
		Vector uos1 = new Vector(1);
		uos1.add(null); // expand the vector to avoid array access error
		Vector uos2 = new Vector(1);
		uos2.add(null); // expand the vector to avoid array access error

		double occurences = 0.0;
		double total_occurences1 = used_by_link1.getQuantity().getAmount();
		double total_occurences2 = used_by_link2.getQuantity().getAmount();

		// With both amounts set to 1, areSame compares single occurrences instead of whole link
		// quantities.
		used_by_link1.getQuantity().setAmount(1.0);
		used_by_link2.getQuantity().setAmount(1.0);

		if (path_vector1 != null && path_vector2 != null
				&& path_vector1.size() == path_vector2.size()) {
			for (int j = 0; j < path_vector1.size(); j++) {
				occurences = occurences + 1.0;
				// Restoring slot 1 at each pass stops an override found for one occurrence from
				// carrying over to the next.
				link1[1] = pers1;
				link2[1] = pers2;
				PartUsesOccurrence uo1 = (PartUsesOccurrence) path_vector1
						.get(j);
				uos1.setElementAt(uo1, 0); // set it
				used_by_link1.setUsesOccurrenceVector(uos1); // bind it

				PartUsesOccurrence uo2 = (PartUsesOccurrence) path_vector2
						.get(j);
				uos2.setElementAt(uo2, 0); // set it
				used_by_link2.setUsesOccurrenceVector(uos2); // bind it

				PartPathOccurrence po1 = (PartPathOccurrence) uo1
						.getPathOccurrence();

				// Use the part from a BaselineConfigurationOverride, if
				// one exists.
				if (po1 != null) {
					Vector occurrence_data_vector1 = po1
							.getOccurrenceDataVector();
					if (occurrence_data_vector1 != null) {
						for (int k = 0; k < occurrence_data_vector1.size(); k++) {
							Object occurrence_data = occurrence_data_vector1
									.get(k);
							// Slot 1 is replaced by the override's path override; if several
							// overrides are present, the last one in the vector wins.
							if (occurrence_data instanceof BaselineConfigurationOverride) {
								link1[1] = ((BaselineConfigurationOverride) occurrence_data)
										.getPathOverride();
							}
						}
					}
				}

				PartPathOccurrence po2 = (PartPathOccurrence) uo2
						.getPathOccurrence();

				if (po2 != null) {
					Vector occurrence_data_vector2 = po2
							.getOccurrenceDataVector();
					if (occurrence_data_vector2 != null) {
						for (int k = 0; k < occurrence_data_vector2.size(); k++) {
							Object occurrence_data = occurrence_data_vector2
									.get(k);
							if (occurrence_data instanceof BaselineConfigurationOverride) {
								link2[1] = ((BaselineConfigurationOverride) occurrence_data)
										.getPathOverride();
							}
						}
					}
				}

				if (areSame(link1, link2)) {
					postponeComparisonNodeElement(link1, link2);
				} else {
					startComparisonNodeElement(link1, link2);
				}
			}
		}

		link1[1] = pers1;
		link2[1] = pers2;

		// The leftover is worked out from link1's total and the number of occurrences; e.g. an
		// amount of 5 with 3 occurrences gives three nodes of 1 and one node of 2.
		double leftover = total_occurences1 - occurences;
		if (leftover > 0.0) {
			used_by_link1.setUsesOccurrenceVector(null);
			used_by_link2.setUsesOccurrenceVector(null);
			used_by_link1.getQuantity().setAmount(total_occurences1 - occurences);
			used_by_link2.getQuantity().setAmount(total_occurences2 - occurences);
			if (areSame(link1, link2)) {
				postponeComparisonNodeElement(link1, link2);
			} else {
				startComparisonNodeElement(link1, link2);
			}
		}

		// Restoring these lets later calls such as getKey and completeVisit see the links as they
		// were before this method ran.
		used_by_link1.setUsesOccurrenceVector(path_vector1);
		used_by_link2.setUsesOccurrenceVector(path_vector2);
		used_by_link1.getQuantity().setAmount(total_occurences1);
		used_by_link2.getQuantity().setAmount(total_occurences2);

	}

	/**
	 * Returns true if any uses occurrence of the link has a path occurrence.
	 */
	public boolean hasPath(WTPartUsageLink used_by_link) {
		boolean answer = false;
		// if current multilevel link has uses occurrences, then
		// at least the first has a path occurrence
		Vector uses_occurrence_vector1 = used_by_link
				.getUsesOccurrenceVector();
		// A null vector or a vector without any path occurrence gives false.
		if (uses_occurrence_vector1 != null) {
			for (int j = 0; j < uses_occurrence_vector1.size(); j++) {
				PartUsesOccurrence uo1 = (PartUsesOccurrence) uses_occurrence_vector1
						.get(j);
				PartPathOccurrence po1 = (PartPathOccurrence) uo1
						.getPathOccurrence();
				if (po1 != null) {
					answer = true;
					break;
				}
			}
		}
		return answer;
	}

	public boolean areSame(WTPartUsageLink usageLink1,
			WTPartUsageLink usageLink2) {
		// Compares only the two Quantity objects with equals; the parts are checked separately in
		// areSamePart.
		if (usageLink1 == null | usageLink2 == null) {
			return false;
		}
		return usageLink1.getQuantity().equals(usageLink2.getQuantity());
	}

	/*
	 * See if the part1 and part2 are same or should be processed same. 1. Same
	 * ID 2. Same part master if identicalProductMastersAreSame is true This
	 * function doesn't take weight or quantity into account and should not
	 * compare paths.
	 */
	public boolean areSamePart(Persistable part1, Persistable part2)
			throws WTException {
		if (part1 == null || part2 == null)
			return false;
		if (part1 instanceof WTProductInstance2
				&& part2 instanceof WTProductInstance2) {
			return PersistenceHelper.isEquivalent((WTProductInstance2) part1,
					(WTProductInstance2) part2);
		} else if (part1 instanceof WTPart && part2 instanceof WTPart) {
			return PersistenceHelper.isEquivalent(part1, part2);
		} else if (part1 instanceof WTPartMaster & part2 instanceof WTPartMaster) {
			if (PersistenceHelper.isEquivalent(part1, part2)) {
				return identicalProductMastersAreSame;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	boolean getIdenticalProductMastersAreSame() {
		return identicalProductMastersAreSame;
	}

	void setIdenticalProductMastersAreSame(boolean isAllAreSame) {
		identicalProductMastersAreSame = isAllAreSame;
	}

	/**
	 * Finds option in spec and reports whether the five characters after it contain "True"; e.g.
	 * spec "a=True;b=False" with option "a=" checks "True;" and gives true, and a null or empty
	 * spec gives false.
	 */
	protected java.lang.Boolean getSpecCriteria(String spec, String option) {
		Boolean criteria = false;

		if (spec == null || spec.equals(""))
			return criteria;

		int beginIndex = spec.indexOf(option);
		int endIndex = 5;
		if (beginIndex > -1) {
			beginIndex = beginIndex + option.length();
			endIndex = beginIndex + endIndex;
			criteria = spec.substring(beginIndex, endIndex).contains("True");
		}
		return criteria;
	}

	private void createExpansionFiltersElement(NavigationCriteria expCriteria)
			throws SAXException {
		AttributeListImpl atts = new AttributeListImpl();
		AttributeListImpl expansionCriteria = new AttributeListImpl();
		boolean firstEntry = true;

		// A failed rendering leaves the list empty or partly filled, and with nothing rendered no
		// ExpansionFilters element is written.
		try {
			renderExpansionFilters(expCriteria, expansionCriteria);
		} catch (Exception e) {
			// There was a problem rendering the expansion filter criteria
		}

		if (expansionCriteria != null && expansionCriteria.getLength() > 0) {
			myDocumentHandler.startElement(EXPANSIONS_FILTERS_TAG, atts);

			// The renderer returns a flat list: an entry named ExpansionFilterTitle closes the
			// previous ExpansionFilter and opens a new one typed by its value, and any other entry
			// becomes an ExpansionFilterRule child with Name and Choices.
			for (int i = 0; i < expansionCriteria.getLength(); i++) {
				AttributeListImpl expAtts = new AttributeListImpl();

				if (expansionCriteria.getName(i).equalsIgnoreCase(
						"ExpansionFilterTitle")) { // a title starts a new filter node
					if (firstEntry == false) {
						myDocumentHandler.endElement(EXPANSION_FILTER_NODE);
					}
					AttributeListImpl filterTitle = new AttributeListImpl();
					filterTitle.addAttribute(TYPE, CDATA, expansionCriteria
							.getValue(i));
					myDocumentHandler.startElement(EXPANSION_FILTER_NODE,
							filterTitle);
					firstEntry = false;
				} else {
					expAtts.addAttribute(NAME, CDATA, expansionCriteria
							.getName(i));
					expAtts.addAttribute(CHOICES, CDATA, expansionCriteria
							.getValue(i));
					myDocumentHandler.startElement(EXPANSION_FILTER_RULE,
							expAtts);
					myDocumentHandler.endElement(EXPANSION_FILTER_RULE);
				}
			}

			// Closes the last ExpansionFilter opened in the loop before closing the wrapper.
			myDocumentHandler.endElement(EXPANSION_FILTER_NODE);
			myDocumentHandler.endElement(EXPANSIONS_FILTERS_TAG);
		}
	}

	/**
	 * Loads the renderer by class name, builds it from the spec and has it fill atts in long or
	 * short format; any Throwable is printed, so the Spec element is still written with whatever
	 * attributes were added.
	 */
	private void renderConfigSpec(ConfigSpec spec, AttributeListImpl atts,
			boolean longFormat) {
		try {
			Class c = Class
					.forName("com.ptc.windchill.enterprise.part.structure.ExpansionCriteriaRendererInXML");
			Constructor con = c
					.getConstructor(new Class[] { ConfigSpec.class });
			Object rendererInstream = con.newInstance(new Object[] { spec });

			Method exportMethod = null;
			if (longFormat == true) {
				exportMethod = c.getMethod("renderConfigSpecLongFormat",
						new Class[] { Object.class });
			} else {
				exportMethod = c.getMethod(
						"renderExpansionCriteriaShortFormat", new Class[] { Object.class });
			}

			exportMethod.invoke(rendererInstream, atts);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private void renderExpansionFilters(NavigationCriteria expCriteria,
			AttributeListImpl atts) {
		callRenderer(expCriteria, atts, "renderExpansionFiltersLongFormat");
	}

	/**
	 * Works like renderConfigSpec but builds the renderer from NavigationCriteria and calls the
	 * method named by methodName; failures are printed and leave atts as they were filled so far.
	 */
	private void callRenderer(NavigationCriteria expCriteria,
			AttributeListImpl atts, String methodName) {
		try {

			Class c = Class
					.forName("com.ptc.windchill.enterprise.part.structure.ExpansionCriteriaRendererInXML");
			Constructor con = c
					.getConstructor(new Class[] { NavigationCriteria.class });

			Object rendererInstream = con
					.newInstance(new Object[] { expCriteria });

			Method toExternalForm = c.getMethod(methodName, new Class[] { Object.class });

			toExternalForm.invoke(rendererInstream, atts);

		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

    /**
     * The object's display identity must be a StandardVersionedDisplayIdentity; the result is the
     * identifier's toString, not a localized message like the other version attributes.
     */
    private String getVersionStr(RevisionControlled revisionControlled) {
    	StandardVersionedDisplayIdentity versionedDId = (StandardVersionedDisplayIdentity) revisionControlled.getDisplayIdentity();
    	return versionedDId.getIterationDisplayIdentity().getDisplayIdentifier().toString();
    }
      
	/**
	 * Uses the same PartVersion element name and attribute names per type as
	 * startPartVersionElement, but every value is empty, including an empty Quantity child. Like
	 * that method, it leaves PartVersion plus index open for endPartVersionElement.
	 */
	public void startEmptyPartVersionElement(Persistable[] comparisonNode,
			int index) throws SAXException, WTException {
		if (comparisonNode != null && comparisonNode[1] != null) {
			if (comparisonNode[1] instanceof WTPart) {
				AttributeListImpl atts = new AttributeListImpl();
				atts.addAttribute(VIEW, CDATA, "");
				atts.addAttribute(DISPLAY_NAME, CDATA, "");
				atts.addAttribute(VERSION, CDATA, "");
				atts.addAttribute(ITERATION, CDATA, "");
				atts.addAttribute(OID, CDATA, "");
				myDocumentHandler.startElement(PART_VERSION_FRAGMENT + index,
						atts);
			} else if (comparisonNode[1] instanceof WTPartMaster) {
				AttributeListImpl atts = new AttributeListImpl();
				atts.addAttribute(OID, CDATA, "");
				myDocumentHandler.startElement(PART_VERSION_FRAGMENT + index,
						atts);
			} else if (comparisonNode[1] instanceof WTProductInstanceMaster) {
				AttributeListImpl atts = new AttributeListImpl();
				atts.addAttribute(OID, CDATA, "");
				myDocumentHandler.startElement(PART_VERSION_FRAGMENT + index,
						atts);
			} else if (comparisonNode[1] instanceof WTProductInstance2) {
				AttributeListImpl atts = new AttributeListImpl();
				atts.addAttribute(DISPLAY_NAME, CDATA, "");
				atts.addAttribute(VERSION, CDATA, "");
				atts.addAttribute(ITERATION, CDATA, "");
				atts.addAttribute(SERIAL_NUMBER, CDATA, "");
				atts.addAttribute(OID, CDATA, "");
				myDocumentHandler.startElement(PART_VERSION_FRAGMENT + index,
						atts);
			} else if (comparisonNode[1] instanceof Persistable) {
				AttributeListImpl atts = new AttributeListImpl();
				atts.addAttribute(OID, CDATA, "");
				myDocumentHandler.startElement(PART_VERSION_FRAGMENT + index,
						atts);
			} else {
				System.out
						.println("startPartVersionElement: not null, not a WTPart and not a WTPartMaster:"
								+ comparisonNode[1]);
			}
			AttributeListImpl atts = new AttributeListImpl();
			atts.addAttribute(DISPLAY_NAME,
					CDATA,
					"");
			atts.addAttribute(AMOUNT, CDATA, "");
			atts.addAttribute(UNIT, CDATA, "");
			myDocumentHandler.startElement(QUANTITY, atts);
			myDocumentHandler.endElement(QUANTITY);
		}
	}
	
}
