package wt.iba.definition.service;

/**
 * Manages the light views of the attribute definitions that this VM keeps.
 */
public class IBADefViewManager {

    /** Drops the definition views kept, so that they are read again from the stored definitions. */
    public static void clearCache() {
        // Empties the single VM-wide cache that all definition lookups share.
        IBADefinitionCache.getIBADefinitionCache().flush();
    }
}
