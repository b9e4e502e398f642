package wt.configuration;

import wt.vc.Mastered;

/**
 * A master whose versions can be configured: baselines (configurations) and serial numbered instances are made of it.
 */
public interface ConfiguredMaster extends Mastered {
}
