package wt.viewmarkup;

import wt.fc.Persistable;

/**
 * An object that can be viewed and marked up.
 */
public interface Viewable extends Persistable {
}
