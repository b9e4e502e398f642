package wt.representation;

import wt.fc.Persistable;

/**
 * A representable or a representable master: the target of a publishing prohibition.
 */
public interface RepresentablesAndMasters extends Persistable {
}
