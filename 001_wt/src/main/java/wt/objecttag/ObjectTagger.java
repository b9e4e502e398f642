package wt.objecttag;

/**
 * An object that can tag other objects through object tag links.
 */
public interface ObjectTagger {
}
