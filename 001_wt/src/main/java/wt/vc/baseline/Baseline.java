package wt.vc.baseline;

import wt.fc.Persistable;

/**
 * A baseline: a stored set of iterations, one per master at most, kept through BaselineMember links.
 */
public interface Baseline extends Persistable {
}
