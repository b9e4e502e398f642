package wt.ixb.publicforhandlers.imp;

/**
 * A conflict found while importing an object: a localizable message and where it was found.
 */
public class IXBImpConflict {
}
