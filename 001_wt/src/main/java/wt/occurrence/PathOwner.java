package wt.occurrence;

/**
 * An object that owns occurrence paths.
 */
public interface PathOwner {
}
