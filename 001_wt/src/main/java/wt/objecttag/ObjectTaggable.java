package wt.objecttag;

import wt.fc.Persistable;

/**
 * An object that tags can be linked to (role A of an ObjectTagLink); its tag links follow it
 * when it is copied.
 */
public interface ObjectTaggable extends Persistable {
}
