package wt.viewmarkup;

/**
 * Concrete class of the link from a derived image to what it was derived from.
 */
public class DerivedFromTheDerivedImage extends _DerivedFromTheDerivedImage {

    /**
     * Fixed at 1, so the UID does not change with each edit of the class.
     */
    static final long serialVersionUID = 1L;
}
