package wt.vc.baseline;

import wt.vc.Iterated;

/**
 * An iteration that can be a member of baselines.
 */
public interface Baselineable extends Iterated {
}
