/*
 * Builds a navigation view of a part structure with occurrence data placed below its usage links,
 * for a context that must be a WTProductConfiguration or a WTProductInstance2 (any other context
 * raises WTException). getNavigationUnits runs the steps in a fixed order: it navigates from the
 * root part using the configuration's config spec, queries uses and path occurrences for every
 * usage link found, then fetches path occurrence data for those path occurrences. Finally it
 * rebuilds each unit's child map as usage link, then uses occurrence, then RTPartPathOccurrence,
 * then data objects. All maps are local to one call, so instances hold no state between calls.
 */
package wt.part;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import wt.configuration.BaselineConfigurationConfigSpec;
import wt.configuration.BaselineConfigurationOverride;
import wt.configuration.ConfigurationHelper;
import wt.configuration.SerialNumberMapping;
import wt.configuration.TraceCode;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.filter.NavigationCriteria;
import wt.navigation.DTRequest;
import wt.navigation.DependencyHelper;
import wt.navigation.NavigatedGraph;
import wt.navigation.NavigationUnit;
import wt.navigation.PartRequest;
import wt.occurrence.OccurrenceHelper;
import wt.occurrence.PathOccurrenceContext;
import wt.occurrence.PathOccurrenceData;
import wt.occurrence.PathOccurrenceDocumentation;
import wt.occurrence.UsesOccurrenceReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class PartPathOccurrenceDataNavigator {
	public PartPathOccurrenceDataNavigator() {
		super();
	}

	/**
	 * Returns one new NavigatedGraph per navigated unit, with the same start and end nodes and an
	 * extended copy of its children; rootObject's path reference narrows the occurrence query, and
	 * a null rootObject queries with no root path.
	 */
	public NavigationUnit[] getNavigationUnits(WTPart root,
			RTPartPathOccurrence rootObject, PathOccurrenceContext context)
			throws WTException {
		// root part is the root of the navigation request
		//
		NavigationUnit[] unit = navigatePartStructure(root, context);
		Map usageRefToUsesOccMap = fetchOccurrences(collectUsageLinks(unit),
				rootObject);
		WTKeyedMap usesOccToPathMap = fetchPathOccurrenceData(
				collectPathOccurrences(usageRefToUsesOccMap), context);

		NavigationUnit[] units = null;
		List<NavigationUnit> unitList = new ArrayList<NavigationUnit>();
		// Counts across all units, not per unit, so every RTPartPathOccurrence from one call gets
		// a distinct id; if the first unit yields 3 objects, the second unit's first object gets
		// id 4.
		long iD = 1;
		NavigationUnit nUnit = null;
		// copy the children of each unit and add the occurrences
		// below their usage links.
		for (int i = 0; i < unit.length; i++) {
			nUnit = unit[i];
			// The child sets are copied one by one so that adding occurrences never changes the
			// sets held by the navigated graph.
			Map<Object, Set<Object>> children = new HashMap<Object, Set<Object>>();
			Map<Object, Set<Object>> originalChildren = ((NavigatedGraph) unit[i]).getChildren();

			for (Map.Entry<Object, Set<Object>> child: originalChildren.entrySet())
			{
				children.put(child.getKey(), new HashSet<Object>(child.getValue()));
			}
			
			Set<WTPartUsageLink> usageLinks = nUnit.getElements(WTPartUsageLink.class, true);
			for (WTPartUsageLink usageLink: usageLinks)
			{
				Map<PartUsesOccurrence, PartPathOccurrence> occurrences = (Map<PartUsesOccurrence, PartPathOccurrence>)usageRefToUsesOccMap.get(usageLink);
				// A usage link with no occurrences keeps only its original children.
				if (occurrences == null) continue;
				for (Map.Entry<PartUsesOccurrence, PartPathOccurrence> occ: occurrences.entrySet())
				{
					PartUsesOccurrence usesOccurrence = occ.getKey();
					PartPathOccurrence pathOccurrence = occ.getValue();
					addChild(children, usageLink, usesOccurrence);
					ObjectReference pathRef = null;
	
					// pathRef stays null for a uses occurrence without a path, so the RT object
					// then carries only the uses occurrence and its matrix.
					if (pathOccurrence != null)
						pathRef = ObjectReference.newObjectReference(pathOccurrence);
					UsesOccurrenceReference usesRef = UsesOccurrenceReference
							.newUsesOccurrenceReference(usesOccurrence);
					// create an RTPartPathOccurrence object using the pathOccurrence and usesOccurrence objects
					RTPartPathOccurrence objToBeAdded = new RTPartPathOccurrence(
							pathRef, usesRef, rootObject, iD++, usesOccurrence
									.toMatrix4d());
					addChild(children, usesOccurrence, objToBeAdded);
					/*
					 * same usesOcc can have multiple paths.. if path is n/a, we
					 * won't get any data.. ie no pathoverrides etc .. if there
					 * will be usesOcc by themselves.. where the path + subPath
					 * are both n/a
					 * 
					 */
					if (pathOccurrence != null
							&& usesOccToPathMap.get(pathOccurrence) != null) {
						// The map is keyed by path occurrence, so every data object found for that
						// path becomes a child of the new RT object.
						WTCollection coll = (WTCollection) usesOccToPathMap
								.get(pathOccurrence);
						for (Object obj : coll.persistableCollection()) 
						  addChild(children, objToBeAdded, obj);
					}
				}
			}
			unitList.add(new NavigatedGraph(nUnit.getStartNode(), nUnit
					.getEndNode(), children));
		}
		units = unitList
				.toArray(new NavigationUnit[unitList.size()]);
		return units;
	}

	/**
	 * Adds child to the child set of parent, creating the set on first use; duplicates collapse
	 * because the set is a HashSet.
	 */
	@SuppressWarnings("unchecked")
	private void addChild(Map<Object, Set<Object>> map, Object parent, Object child)
	{
		Set<Object> set = map.get(parent);
		if (set == null)
		{
			set = new HashSet<Object>();
			map.put(parent, set);
		}
		set.add(child);
	}
	
	private WTKeyedMap fetchPathOccurrenceData(
			Collection<PartPathOccurrence> listPathOccurrences,
			PathOccurrenceContext context) throws WTException {

		// For a configuration, only overrides stored against it are requested; for an instance,
		// both the instance and its configuration are searched and two more data classes are
		// added.
		WTCollection contexts = new WTArrayList();
		Collection<Class<? extends PathOccurrenceData>> occurrenceDataClasses = new ArrayList<Class<? extends PathOccurrenceData>>();
	
		if (context instanceof WTProductConfiguration) {
			contexts.add(context);
			occurrenceDataClasses
					.add(BaselineConfigurationOverride.class);
		} else if (context instanceof WTProductInstance2) {
			WTProductInstance2 wtInstance = (WTProductInstance2) context;

			WTProductConfiguration wtConfig = (WTProductConfiguration) wtInstance
					.getConfiguration();
			contexts.add(context);
			contexts.add(wtConfig);
			occurrenceDataClasses
					.add(BaselineConfigurationOverride.class);
			occurrenceDataClasses.add(SerialNumberMapping.class);
			occurrenceDataClasses.add(InstanceReplacementRecord.class);

		} else {
			throw new WTException();
		}

		WTKeyedMap mapWTKeyedMapOfPathOccurrenceData = OccurrenceHelper.service
				.getPathOccurrenceData(new WTArrayList(listPathOccurrences),
						contexts, occurrenceDataClasses);

		// The references held by the data objects are gathered and inflated in one batch; the list
		// itself is dropped and the service's map is returned as is.
		WTCollection objs = new WTArrayList();
		for (Object o : mapWTKeyedMapOfPathOccurrenceData.values())
			for (PathOccurrenceData obj : (Collection<PathOccurrenceData>) (((WTCollection) o)
					.persistableCollection())) {
				
				ObjectReference ref = null;
				if (obj instanceof BaselineConfigurationOverride)
					ref = ((BaselineConfigurationOverride) obj)
							.getPathOverrideReference();
				else if (obj instanceof SerialNumberMapping)
					ref = ((SerialNumberMapping) obj)
							.getSerializedInstanceReference();
				else if (obj instanceof InstanceReplacementRecord)
					ref = ((InstanceReplacementRecord) obj)
							.getReplacementReference();
				else if (obj instanceof PathOccurrenceDocumentation) 
					ref = ((PathOccurrenceDocumentation) obj)
							.getDocReference();
				objs.add(ref);
			}
		objs.inflate();

		return mapWTKeyedMapOfPathOccurrenceData;
	}

	/**
	 * Null path occurrences are skipped, so uses occurrences without a path add nothing here; the
	 * list is not deduplicated.
	 */
	private Collection<PartPathOccurrence> collectPathOccurrences(
			Map<WTPartUsageLink, Map<PartUsesOccurrence, PartPathOccurrence>> usageRefToUsesOccMap) {
		Collection<PartPathOccurrence> occurrences = new ArrayList<PartPathOccurrence>();
		for (Map<PartUsesOccurrence, PartPathOccurrence> map : usageRefToUsesOccMap
				.values())
		{
			Collection<PartPathOccurrence> pathOccs = map.values();
			for (PartPathOccurrence occ: pathOccs)
			{
				if (occ != null) occurrences.add(occ);
			}
		}
		return occurrences;
	}

	private NavigationUnit[] navigatePartStructure(WTPart root,
			PathOccurrenceContext context) throws WTException {
		// The config spec of the context's configuration drives which part versions navigation
		// resolves.
		NavigationCriteria criteria = getNavigationCriteria(context);
		WTArrayList partList = new WTArrayList(Arrays.asList(new WTPart[] { root }));
		PartRequest request = new PartRequest(partList, criteria,
				DTRequest.Scope.PDMLINK, 1, DTRequest.DependencyTracing.ALL);
		// Links are retrieved and unresolved masters enabled so usage links to parts with no
		// matching version still appear, ending at a WTPartMaster.
		request.setChildrenCheckEnabled(false);
		request.setUnresolvedMasterEnabled(true);
		request.setRetrieveLinks(true);
		DependencyHelper dh = new DependencyHelper(request);
		NavigationUnit[] allNavUnits = dh.getCollectedNavigationUnits();
		// Only when the configuration reports isBasic are units pruned; otherwise every collected
		// unit is returned.
		if (getConfiguration(context).isBasic())
		{
			List<NavigationUnit> list = new ArrayList<NavigationUnit>(allNavUnits.length);
			for (NavigationUnit unit: allNavUnits)
			{
				boolean addUnit = true;
				// Units ending at a resolved part are always kept; only those ending at a master
				// are checked for untraced links.
				if (unit.getEndNode() instanceof WTPartMaster)
				{
					// skip units ending at a master that is used through an untraced link
					for (WTPartUsageLink link: (Set<WTPartUsageLink>) unit.getElements(WTPartUsageLink.class, true))
					{
						if (link.getTraceCode() == TraceCode.UNTRACED)
						{
							addUnit = false;
							break;
						}
					}
				}
				if (addUnit) list.add(unit);
			}
			allNavUnits = list.toArray(new NavigationUnit[list.size()]);
		}
		return allNavUnits;
	}

	private NavigationCriteria getNavigationCriteria(
			PathOccurrenceContext context) throws WTException {
		NavigationCriteria criteria = new NavigationCriteria();
		// Add config specs
		WTProductConfiguration wtConfig = getConfiguration(context);
		try {

		// A property veto from building the config spec is rethrown wrapped in WTException.
		BaselineConfigurationConfigSpec configSpec = ConfigurationHelper.getConfigSpecForConfiguration(wtConfig);
		criteria.setConfigSpecs(Arrays.asList(new BaselineConfigurationConfigSpec[]{configSpec}));
		} catch (WTPropertyVetoException wte) {
			throw new WTException(wte);
		}
		
		
		
		return criteria;
	}

	/**
	 * An instance resolves to its configuration and must have one, else NullPointerException; a
	 * configuration is returned unchanged.
	 */
	private WTProductConfiguration getConfiguration(
			PathOccurrenceContext context) throws WTException {
		WTProductConfiguration wtConfig = null;
		if (context instanceof WTProductInstance2) {
			WTProductInstance2 instance = (WTProductInstance2) context;
			wtConfig = (WTProductConfiguration) instance.getConfiguration();
			if (wtConfig == null) throw new NullPointerException();
		} else if (context instanceof WTProductConfiguration) {
			wtConfig = (WTProductConfiguration) context;
		} else
			throw new WTException();
		return wtConfig;
	}

	/**
	 * A link found in more than one unit is added once per unit, so the Vector may hold
	 * duplicates.
	 */
	private Vector<WTPartUsageLink> collectUsageLinks(NavigationUnit[] units) {
		Vector<WTPartUsageLink> usageRefs = new Vector<WTPartUsageLink>();
		for (NavigationUnit unit : units)
			usageRefs.addAll(unit
					.getElements(WTPartUsageLink.class, true));
		return usageRefs;
	}

	/**
	 * Groups the service result by usage link; each row is an array of usage link, uses occurrence
	 * and path occurrence, and the path occurrence may be null.
	 */
	private Map<WTPartUsageLink, Map<PartUsesOccurrence, PartPathOccurrence>> fetchOccurrences(
		Vector<WTPartUsageLink> specifiedUsesUsageRefs,
		RTPartPathOccurrence targetRefObj) throws WTException
	{

		PartPathOccurrence root;
		if (targetRefObj == null) {
			root = null;
		} else {
			// A root object is only usable with a path reference, so one without it is rejected.
			if (targetRefObj.getPartPathReference() == null) {
				throw new IllegalArgumentException();
			}

			root = (PartPathOccurrence) targetRefObj.getPartPathReference().getObject();
		}

		QueryResult result = OccurrenceHelper.service.getOccurrences(specifiedUsesUsageRefs, root);

		Map<WTPartUsageLink, Map<PartUsesOccurrence, PartPathOccurrence>> map
			= new HashMap<WTPartUsageLink, Map<PartUsesOccurrence, PartPathOccurrence>>(result.size() * 2);

		while (result.hasMoreElements())
		{
			Persistable[] persistables = (Persistable[])result.nextElement();
			WTPartUsageLink usageLink = (WTPartUsageLink)persistables[0];
			PartUsesOccurrence usesOccurrence = (PartUsesOccurrence)persistables[1];
			PartPathOccurrence pathOccurrence = (PartPathOccurrence)persistables[2];
			Map<PartUsesOccurrence, PartPathOccurrence> occurrences = map.get(usageLink);
			if (occurrences == null)
			{
				occurrences = new HashMap<PartUsesOccurrence, PartPathOccurrence>();
				map.put(usageLink, occurrences);
			}
			// A later row for the same uses occurrence under the same link replaces the earlier
			// path occurrence.
			occurrences.put(usesOccurrence, pathOccurrence);
		}
		return map;
	}
}
