package wt.build;

/**
 * Marks a version class whose objects may be the targets of a build.
 */
public interface BuildTarget {
}
