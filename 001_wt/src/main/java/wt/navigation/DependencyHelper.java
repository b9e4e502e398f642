/*
 * Builds, once at construction, every navigation unit for a request and then answers lookups over
 * that list. navigate walks breadth first from the roots and groups each parent's usage links by
 * child master. It resolves each master through resolve, then wraps the parent, the resolved end
 * and the map from graph into a NavigatedGraph. Resolved iterations become the next level's
 * parents; the getters only filter the units list, which keeps discovery order.
 */
package wt.navigation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.occurrence.OccurrenceHelper;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.part.WTPartUsageLink;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.config.ConfigHelper;
import wt.vc.config.ConfigSpec;
import wt.vc.config.LatestConfigSpec;

/**
 * Carries out a navigation request: walks the part usage links below the roots, level by level,
 * and makes one navigation unit for each parent and child it finds. The child master of the links
 * is resolved to its iteration by the config specs of the navigation criteria (the latest
 * iteration when there are none).
 */
public class DependencyHelper {

	private final DTRequest request;
	/**
	 * Filled only by navigate during construction, in the order parents and children are found;
	 * every getter reads it.
	 */
	private final List<NavigationUnit> units = new ArrayList<NavigationUnit>();

	public DependencyHelper(DTRequest request) throws WTException {
		this.request = request;
		navigate();
	}

	private void navigate() throws WTException {
		List<Persistable> level = new ArrayList<Persistable>(request.getRoots().persistableCollection());
		Set<ObjectIdentifier> visited = new HashSet<ObjectIdentifier>();
		// A levels value of zero or less means no depth limit, and the walk then ends when a level
		// yields no iterated children. With levels 2, depth 1 expands the roots and depth 2 their
		// resolved children, so grandchildren become end nodes of units but are never expanded as
		// parents.
		for (int depth = 1; !level.isEmpty() && (request.getLevels() <= 0 || depth <= request.getLevels()); depth++) {
			List<Persistable> next = new ArrayList<Persistable>();
			for (Persistable parent : level) {
				// Each parent is expanded at most once, keyed by object identifier, so a part
				// reached twice or through a cycle adds no more units. Objects that are not
				// iterated, such as unresolved masters, are never expanded.
				if (!(parent instanceof Iterated) || !visited.add(PersistenceHelper.getObjectIdentifier(parent)))
					continue;
				// Links are grouped per child master in query order, so a parent that uses one
				// master through three links gives one unit holding all three.
				Map<ObjectIdentifier, List<WTPartUsageLink>> linksByChild = new LinkedHashMap<ObjectIdentifier, List<WTPartUsageLink>>();
				QueryResult links = PersistenceHelper.manager.navigate(parent, "uses", WTPartUsageLink.class, false);
				while (links.hasMoreElements()) {
					WTPartUsageLink link = (WTPartUsageLink) links.nextElement();
					ObjectIdentifier child = PersistenceHelper.getObjectIdentifier(link.getUses());
					if (!linksByChild.containsKey(child))
						linksByChild.put(child, new ArrayList<WTPartUsageLink>());
					linksByChild.get(child).add(link);
				}
				for (List<WTPartUsageLink> childLinks : linksByChild.values()) {
					Mastered master = childLinks.get(0).getUses();
					Persistable end = resolve(master);
					if (end == null) {
						// When unresolved masters are allowed, the master itself becomes the end
						// node. It is not iterated, so it is not queued and navigation stops below
						// it.
						if (!request.isUnresolvedMasterEnabled())
							continue;
						end = master;
					}
					units.add(new NavigatedGraph(parent, end, graph(parent, childLinks, end)));
					if (end instanceof Iterated)
						next.add(end);
				}
			}
			level = next;
		}
	}

	private Map<Object, Set<Object>> graph(Persistable parent, List<WTPartUsageLink> links, Persistable end) throws WTException {
		Map<Object, Set<Object>> children = new HashMap<Object, Set<Object>>();
		// Without links the map holds a single edge, from parent to end node.
		if (!request.isRetrieveLinks()) {
			add(children, parent, end);
			return children;
		}
		// Occurrences are added only for a PartRequest that asks for all of them.
		boolean occurrences = request instanceof PartRequest && ((PartRequest) request).getOccurrences() == PartRequest.Occurrences.ALL;
		for (WTPartUsageLink link : links) {
			add(children, parent, link);
			add(children, link, end);
			if (occurrences) {
				QueryResult qr = OccurrenceHelper.service.getUsesOccurrences(link);
				while (qr.hasMoreElements())
					add(children, link, qr.nextElement());
			}
		}
		return children;
	}

	/**
	 * Creates the child set on first use; the set drops duplicate edges.
	 */
	private static void add(Map<Object, Set<Object>> children, Object parent, Object child) {
		Set<Object> set = children.get(parent);
		if (set == null)
			children.put(parent, set = new HashSet<Object>());
		set.add(child);
	}

	/** The iteration of the master that the criteria select, or null when there is none. */
	private Persistable resolve(Mastered master) throws WTException {
		// Null criteria and an empty spec list both fall back to the latest iteration.
		List<ConfigSpec> specs = request.getNavigationCriteria() == null ? null : request.getNavigationCriteria().getConfigSpecs();
		if (specs == null || specs.isEmpty()) {
			specs = new ArrayList<ConfigSpec>();
			specs.add(new LatestConfigSpec());
		}
		QueryResult iterations = ConfigHelper.service.filteredIterationsOf(master, specs);
		// Only the first iteration the filter returns is used.
		return iterations.hasMoreElements() ? (Persistable) iterations.nextElement() : null;
	}

	/** The units that start at the parent. */
	public NavigationUnit[] getNavigationUnits(Persistable parent) {
		List<NavigationUnit> found = new ArrayList<NavigationUnit>();
		// isEquivalent matches by persisted identity rather than by Java reference; an empty array
		// is returned when nothing matches.
		for (NavigationUnit unit : units)
			if (PersistenceHelper.isEquivalent(unit.getStartNode(), parent))
				found.add(unit);
		return found.toArray(new NavigationUnit[found.size()]);
	}

	public NavigationUnit[] getCollectedNavigationUnits() {
		return units.toArray(new NavigationUnit[units.size()]);
	}

	/** The units that end at a member of the given kind (CollectionRequest). */
	public NavigationUnit[] getCollectedNavigationUnitsByType(String type) {
		// Any type other than part members returns every unit, unfiltered.
		if (!CollectionRequest.WTPART_MEMBERS.equals(type))
			return getCollectedNavigationUnits();
		List<NavigationUnit> found = new ArrayList<NavigationUnit>();
		for (NavigationUnit unit : units)
			if (unit.getEndNode() instanceof WTPart || unit.getEndNode() instanceof WTPartMaster)
				found.add(unit);
		return found.toArray(new NavigationUnit[found.size()]);
	}
}
