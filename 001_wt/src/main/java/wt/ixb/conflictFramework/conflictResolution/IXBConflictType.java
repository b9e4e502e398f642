package wt.ixb.conflictFramework.conflictResolution;

/**
 * The kinds of import conflicts.
 */
public class IXBConflictType {
}
