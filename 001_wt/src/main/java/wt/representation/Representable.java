package wt.representation;

import wt.fc.Persistable;

/**
 * An object that can hold representations and derived images.
 */
public interface Representable extends Persistable {
}
