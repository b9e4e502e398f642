package wt.visitor;

import java.util.Enumeration;

import wt.fc.Link;
import wt.fc.Persistable;
import wt.util.WTException;

/**
 * Expands a node of an object structure along a role: after expand, it enumerates the neighbours
 * found, and tells by which link the current one was reached.
 */
public interface Expander extends Enumeration {

    /** Finds the neighbours of the node along the role, as the config selects them. */
    public void expand(Persistable node, String role, Object config) throws WTException;

    /** The link by which the current node was reached; null after a reset. */
    public Link getLink();

    /** The node last returned by nextElement. */
    public Persistable getNode();
}
