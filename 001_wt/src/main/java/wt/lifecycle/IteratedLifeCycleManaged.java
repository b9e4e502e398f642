package wt.lifecycle;

import wt.vc.Iterated;

/**
 * A life cycle managed object under version control.
 */
public interface IteratedLifeCycleManaged extends LifeCycleManaged, Iterated {
}
