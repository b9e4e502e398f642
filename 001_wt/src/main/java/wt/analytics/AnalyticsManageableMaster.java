package wt.analytics;

/**
 * Marks a master class whose versions may be managed by analytics.
 */
public interface AnalyticsManageableMaster {
}
