/*
 * Bundles a version's view reference and two variations into one value that can be compared or
 * used as a hash key; the view is matched through its reference's equals, the variations through
 * their own.
 */
package wt.vc.views;

/**
 * The view and the two variations of a ViewManageable version, compared as a whole: two are equal
 * when their view references and variations are equal (nulls are equal to nulls).
 */
public class ViewVariations {

    private final ViewReference view;
    private final Variation1 variation1;
    private final Variation2 variation2;

    public ViewVariations(ViewReference view, Variation1 variation1, Variation2 variation2) {
        this.view = view;
        this.variation1 = variation1;
        this.variation2 = variation2;
    }

    public ViewVariations(ViewManageable viewManageable) {
        this(viewManageable.getView(), viewManageable.getVariation1(), viewManageable.getVariation2());
    }

    public ViewReference getViewReference() {
        return view;
    }

    public Variation1 getVariation1() {
        return variation1;
    }

    public Variation2 getVariation2() {
        return variation2;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ViewVariations)) {
            return false;
        }
        ViewVariations that = (ViewVariations) other;
        return same(view, that.view) && same(variation1, that.variation1) && same(variation2, that.variation2);
    }

    /**
     * Hashes the view by its key rather than the reference object; a null view or key, and each
     * null variation, adds 0, so an all-null value hashes to 0 (0, then 31*0+0, then 31*0+0).
     */
    public int hashCode() {
        int hash = (view == null || view.getKey() == null) ? 0 : view.getKey().hashCode();
        hash = 31 * hash + (variation1 == null ? 0 : variation1.hashCode());
        return 31 * hash + (variation2 == null ? 0 : variation2.hashCode());
    }

    public String toString() {
        // A null view or variation prints as null: with all three null the result is
        // "null/null/null".
        return (view == null ? null : view.getName()) + "/" + variation1 + "/" + variation2;
    }

    /**
     * Two nulls match; a null never matches a non-null, whichever side it is on.
     */
    private static boolean same(Object a, Object b) {
        return (a == null) ? b == null : a.equals(b);
    }
}
