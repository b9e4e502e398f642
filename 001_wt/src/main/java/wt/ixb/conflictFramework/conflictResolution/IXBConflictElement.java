package wt.ixb.conflictFramework.conflictResolution;

/**
 * An import conflict as it is reported to the user.
 */
public class IXBConflictElement {
}
