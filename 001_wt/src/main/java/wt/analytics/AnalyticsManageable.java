package wt.analytics;

/**
 * Marks a version class whose objects may be managed by analytics.
 */
public interface AnalyticsManageable {
}
