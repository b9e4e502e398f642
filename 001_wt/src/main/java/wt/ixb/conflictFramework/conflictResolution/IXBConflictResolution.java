package wt.ixb.conflictFramework.conflictResolution;

/**
 * The ways an import conflict can be resolved.
 */
public class IXBConflictResolution {
}
