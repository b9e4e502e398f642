package wt.aum;

/**
 * Marks a master class whose objects may be given alternate units of measure.
 */
public interface AlternateUnitAssignable {
}
