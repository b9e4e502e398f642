package wt.occurrence;

/**
 * A link whose child can occur several times under its parent; its uses occurrences are those
 * occurrences.
 */
public interface OccurrenceableLink extends _OccurrenceableLink {
}
