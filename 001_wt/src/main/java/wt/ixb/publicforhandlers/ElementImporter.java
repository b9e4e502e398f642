package wt.ixb.publicforhandlers;

/**
 * A handler that imports objects from elements; attribute handlers call back to it while checking conflicts.
 */
public interface ElementImporter {
}
