package wt.ixb.handlers.netmarkets;

/**
 * Holds the roles and principals of a team while it is exported.
 */
public class TeamExportHolder {
}
