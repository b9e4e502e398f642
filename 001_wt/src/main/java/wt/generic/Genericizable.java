package wt.generic;

/**
 * Marks a version class whose objects may be generic (configurable) rather than standard.
 */
public interface Genericizable {
}
