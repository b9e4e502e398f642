package wt.visitor;

import java.util.Vector;

import wt.fc.Link;
import wt.fc.Persistable;
import wt.util.WTException;

/**
 * Visited by a Navigator at each node and each level of the structure it walks. Returning false
 * stops the walk below the node or level.
 */
public interface Visitor {

    /**
     * previouslyVisited is true when toNode was already reached in this walk; returning false
     * stops the walk below toNode.
     */
    public boolean visit(Persistable fromNode, Link link, Persistable toNode, int level, boolean previouslyVisited) throws WTException;

    /**
     * Two forms of level visit: one given the nodes of a whole level, one given the children of a
     * single node.
     */
    public boolean visitLevel(Vector fromNodes, Vector links, Vector toNodes, int level) throws WTException;

    public boolean visitLevel(Persistable fromNode, Vector links, Vector toNodes, int level) throws WTException;
}
