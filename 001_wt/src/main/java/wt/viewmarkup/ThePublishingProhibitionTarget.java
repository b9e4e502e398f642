package wt.viewmarkup;

/**
 * Concrete class of the link from a publishing prohibition to the object (a representable or its master) it applies to.
 */
public class ThePublishingProhibitionTarget extends _ThePublishingProhibitionTarget {

    /**
     * This value fixes the serial form; changing it makes streams written earlier unreadable.
     */
    static final long serialVersionUID = 1L;
}
