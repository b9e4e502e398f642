package wt.configuration;

import wt.vc.Versioned;

/**
 * A version of a configured master, as selected by a configuration.
 */
public interface ConfiguredVersion extends Versioned {
}
