package wt.ixb.publicforhandlers;

/**
 * A class handler whose objects are exported as references by others.
 */
public interface ExpImpOfObjectRefIfc {
}
