package wt.navigation;

import java.util.Set;

import wt.fc.Persistable;

/**
 * One unit of a navigated structure: the node it starts at, the node it ends at, and the objects
 * (links and nodes) in between.
 */
public interface NavigationUnit {

    /**
     * The parent the unit was found below; for DependencyHelper this is always an iteration.
     */
    public Persistable getStartNode();

    /**
     * The resolved child iteration, or its master when unresolved masters are enabled.
     */
    public Persistable getEndNode();

    /**
     * The elements of the given class; with includeSubclasses, of its subclasses too.
     */
    public Set getElements(Class elementClass, boolean includeSubclasses);

    /** The children of the given element that are of the class (or, if asked, of a subclass). */
    public Set getChildren(Object parent, Class childClass, boolean includeSubclasses);
}
