package wt.filter;

/**
 * A principal that owns saved navigation criteria (filters).
 */
public interface NavigationCriteriaOwner {
}
