package wt.esi;

/**
 * Marks a version class that may hold enterprise data.
 */
public interface EnterpriseDatable {
}
