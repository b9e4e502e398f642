package wt.vc.baseline;

/**
 * A baseline that may hold more than one iteration of a master.
 */
public interface NonStrictBaseline extends Baseline {
}
