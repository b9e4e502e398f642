package wt.step.processor;

import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.util.WTException;

/**
 * One way to reach the objects of an association of an exported entity: the links of a link
 * class that lead from the object to the role.
 */
public class TraversalMechanism {
    private final Class linkClass;
    private final String role;

    public TraversalMechanism(Class linkClass, String role) {
        this.linkClass = linkClass;
        this.role = role;
    }

    /** The links (ObjectToObjectLink) that lead from the object to the role. */
    public QueryResult traverse(Object instance) throws WTException {
        // The instance must be Persistable or the cast fails. Passing false returns the link
        // objects themselves, not the objects at the role end.
        return PersistenceHelper.manager.navigate((Persistable) instance, role, linkClass, false);
    }

    /**
     * Reads as link class name, a dot, then the role name.
     */
    public String toString() {
        return linkClass.getName() + "." + role;
    }
}
