/*
 * Holds one navigation unit as an adjacency map from each object to the objects directly below it,
 * and answers class-filtered queries over that map.
 */
package wt.navigation;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import wt.fc.Persistable;

/**
 * A navigation unit held as a graph: each object maps to the objects found below it, from the
 * start node through links (and their occurrences) to the end node.
 */
public class NavigatedGraph implements NavigationUnit {

	private final Persistable startNode;
	private final Persistable endNode;
	/**
	 * Stored as given, not copied, so later changes by the code that built it show through.
	 */
	private final Map<Object, Set<Object>> children;

	public NavigatedGraph(Persistable startNode, Persistable endNode, Map<Object, Set<Object>> children) {
		this.startNode = startNode;
		this.endNode = endNode;
		this.children = children;
	}

	public Persistable getStartNode() {
		return startNode;
	}

	public Persistable getEndNode() {
		return endNode;
	}

	public Map<Object, Set<Object>> getChildren() {
		return children;
	}

	public Set getElements(Class elementClass, boolean includeSubclasses) {
		Set elements = new HashSet();
		// Keys and values are both scanned so every node and link is seen; the set keeps each once
		// even under several parents.
		for (Map.Entry<Object, Set<Object>> entry : children.entrySet()) {
			add(elements, entry.getKey(), elementClass, includeSubclasses);
			for (Object child : entry.getValue())
				add(elements, child, elementClass, includeSubclasses);
		}
		return elements;
	}

	public Set getChildren(Object parent, Class childClass, boolean includeSubclasses) {
		Set elements = new HashSet();
		// Only direct children are returned; a parent that is not a key gives an empty set.
		Set<Object> found = children.get(parent);
		if (found != null)
			for (Object child : found)
				add(elements, child, childClass, includeSubclasses);
		return elements;
	}

	private static void add(Set elements, Object element, Class elementClass, boolean includeSubclasses) {
		// Without includeSubclasses the runtime class must equal the class exactly, so subclass
		// instances are left out; null is never added.
		if (element != null && (includeSubclasses ? elementClass.isInstance(element) : element.getClass() == elementClass))
			elements.add(element);
	}
}
