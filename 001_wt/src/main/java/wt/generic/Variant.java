package wt.generic;

/**
 * Marks a version class whose objects may be variants of a generic object.
 */
public interface Variant {
}
