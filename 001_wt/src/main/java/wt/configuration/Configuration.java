package wt.configuration;

import wt.fc.Persistable;

/**
 * A configuration an instance is built to.
 */
public interface Configuration extends Persistable {
}
