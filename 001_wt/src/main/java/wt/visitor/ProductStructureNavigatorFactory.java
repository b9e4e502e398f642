package wt.visitor;

import java.util.List;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.config.ConfigSpec;

/**
 * Makes the navigators that walk a product structure (the uses links of its iterations), expanding
 * each node by config spec. The walk is breadth first (BREADTH_FIRST) or depth first (DEPTH_FIRST).
 */
public class ProductStructureNavigatorFactory {

    /**
     * Values for the walk argument of the factories below.
     */
    public static final int BREADTH_FIRST = 0;
    public static final int DEPTH_FIRST = 1;

    /** A navigator of a part structure. */
    public static Navigator newPartNavigator(ConfigSpec spec, int walk) throws WTException, WTPropertyVetoException {
        // All single config spec factories build the same kind of expander; the
        // ConfigSpecNodeExpander decides which links are followed.
        return newNavigator(new ConfigSpecNodeExpander(spec), walk);
    }

    /** A navigator of a CAD document structure (the member links of its iterations). */
    public static Navigator newEPMDocNavigator(ConfigSpec spec, int walk) throws WTException, WTPropertyVetoException {
        return newNavigator(new ConfigSpecNodeExpander(spec), walk);
    }

    /** A navigator of the structure of any iterations. */
    public static Navigator newNavigator(ConfigSpec spec, int walk) throws WTException, WTPropertyVetoException {
        return newNavigator(new ConfigSpecNodeExpander(spec), walk);
    }

    /** A navigator of the structure of any iterations, by the first config spec that selects one. */
    public static Navigator newNavigator(List<ConfigSpec> specs, int walk) throws WTException, WTPropertyVetoException {
        // With several specs, each node is expanded by the first spec that selects a version.
        return newNavigator(new ConfigSpecNodeExpander(specs), walk);
    }

    private static Navigator newNavigator(NodeExpander expander, int walk) {
        // Any walk value other than BREADTH_FIRST gives a depth first walker; for example, 2 gives
        // a DFSWalker.
        Navigator navigator = walk == BREADTH_FIRST ? new BFSWalker() : new DFSWalker();
        // No visitor is set here; callers set one before calling traverse.
        navigator.setNodeExpander(expander);
        return navigator;
    }
}
