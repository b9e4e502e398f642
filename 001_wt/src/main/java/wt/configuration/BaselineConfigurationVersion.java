package wt.configuration;

import wt.occurrence.PathOccurrenceContext;
import wt.vc.Versionable;

/**
 * An iteration of a configuration: a baseline of versions of the configured master's structure.
 */
public interface BaselineConfigurationVersion extends Versionable, Configuration, PathOccurrenceContext, wt.vc.baseline.Baseline {
}
