package wt.visitor;

import java.util.Vector;

import wt.fc.Link;
import wt.fc.Persistable;
import wt.util.WTException;

/**
 * A Visitor that continues the walk everywhere; subclasses override the visits they handle.
 */
public class VisitorAdapter implements Visitor {

    public boolean visit(Persistable fromNode, Link link, Persistable toNode, int level, boolean previouslyVisited) throws WTException {
        // Returning true everywhere means a subclass that overrides nothing walks the whole
        // structure.
        return true;
    }

    public boolean visitLevel(Vector fromNodes, Vector links, Vector toNodes, int level) throws WTException {
        return true;
    }

    public boolean visitLevel(Persistable fromNode, Vector links, Vector toNodes, int level) throws WTException {
        return true;
    }
}
