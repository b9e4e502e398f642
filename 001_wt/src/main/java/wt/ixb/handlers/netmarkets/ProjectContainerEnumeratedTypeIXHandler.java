package wt.ixb.handlers.netmarkets;

/**
 * Exports the enumerated types of a project container.
 */
public class ProjectContainerEnumeratedTypeIXHandler {
}
