package wt.configuration;

import wt.fc.Persistable;

/**
 * An object whose versions can be placed in configurations.
 */
public interface ConfigurationManageable extends Persistable {
}
