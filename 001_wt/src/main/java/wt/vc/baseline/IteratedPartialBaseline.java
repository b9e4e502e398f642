package wt.vc.baseline;

import wt.vc.Iterated;

/**
 * A baseline kept in iterations: a new iteration starts with the members of its predecessor, and
 * the members of an iteration are those of its ancestor chain less those removed along it.
 */
public interface IteratedPartialBaseline extends Baseline, Iterated {
}
