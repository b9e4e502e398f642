package wt.visitor;

import java.util.Vector;

import wt.fc.Persistable;
import wt.util.WTException;

/**
 * Finds the links and the nodes below a node of a structure.
 */
public interface NodeExpander {

    /**
     * Results are added to the two vectors passed in; nothing is returned.
     */
    public void expandNode(Persistable node, Vector links, Vector nodes) throws WTException;
}
