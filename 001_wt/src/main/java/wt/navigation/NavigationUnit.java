package wt.navigation;

import java.util.Set;

import wt.fc.Persistable;

/**
 * One unit of a navigated structure: the node it starts at, the node it ends at, and the objects
 * (links and nodes) in between.
 */
public interface NavigationUnit {

    public Persistable getStartNode();

    public Persistable getEndNode();

    /**
     * The elements of the given class; with includeSubclasses, of its subclasses too.
     */
    public Set getElements(Class elementClass, boolean includeSubclasses);
}
