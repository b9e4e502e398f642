package wt.vc.baseline;

import wt.fc.Link;
import wt.fc.Persistable;
import wt.util.WTException;
import wt.visitor.VisitorAdapter;

/**
 * Populates a baseline while a navigator walks a structure: each baselineable node reached is
 * added to the baseline (in place of another iteration of its master). A node already visited is
 * not expanded again.
 */
public class BaselineVisitor extends VisitorAdapter {

    private final Baseline baseline;
    private final StandardBaselineService service;

    public BaselineVisitor(Baseline baseline, StandardBaselineService service) {
        this.baseline = baseline;
        this.service = service;
    }

    @Override
    public boolean visit(Persistable fromNode, Link link, Persistable toNode, int level, boolean previouslyVisited) throws WTException {
        // Returning false keeps the walk from going below a node it has already seen, so a cycle
        // in the structure ends here.
        if (previouslyVisited) {
            return false;
        }
        // A node that is not baselineable is still expanded (true below), so baselineables beneath
        // it are reached.
        if (toNode instanceof Baselineable) {
            service.add((Baselineable) toNode, baseline);
        }
        return true;
    }
}
