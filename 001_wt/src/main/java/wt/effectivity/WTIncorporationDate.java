package wt.effectivity;

/**
 * Dated effectivity of a product instance: from the date it was built.
 */
public abstract class WTIncorporationDate extends DatedEffectivity {
    /**
     * Fixed so that serialized instances stay readable across rebuilds.
     */
    static final long serialVersionUID = 1;
}
