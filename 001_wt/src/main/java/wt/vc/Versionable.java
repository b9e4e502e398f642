package wt.vc;

/**
 * An Iterated object of which new versions (revisions, branches or one-off versions) can be made.
 */
public interface Versionable extends Iterated {
}
