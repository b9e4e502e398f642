package wt.ixb.handlers.netmarkets;

/**
 * Exports and imports the organization structure (groups, folders, domains, rules) of a container.
 */
public class OrgStructureIXHandler {
}
