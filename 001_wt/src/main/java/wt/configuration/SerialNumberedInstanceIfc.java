package wt.configuration;

import wt.fc.Persistable;

/**
 * A serial numbered instance of a configured product.
 */
public interface SerialNumberedInstanceIfc extends Persistable {
}
