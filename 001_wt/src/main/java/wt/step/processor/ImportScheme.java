package wt.step.processor;

/**
 * How an imported version is matched to the versions that exist: reuse the matching version or
 * make a new one (MATCH_OR_NEW), reuse the matching or else the latest version (MATCH_OR_LATEST),
 * or always make a new version (ALWAYS_NEW).
 */
public enum ImportScheme {
    /**
     * MATCH_OR_NEW and MATCH_OR_LATEST differ only when no version matches.
     */
    MATCH_OR_NEW, MATCH_OR_LATEST, ALWAYS_NEW
}
