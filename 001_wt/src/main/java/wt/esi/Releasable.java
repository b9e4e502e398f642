package wt.esi;

/**
 * Marks a class whose objects may be released to enterprise systems.
 */
public interface Releasable {
}
