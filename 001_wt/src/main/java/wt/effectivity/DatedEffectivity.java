package wt.effectivity;

import wt.fc.WTObject;

/**
 * Effectivity stated as a range of dates.
 */
public abstract class DatedEffectivity extends WTObject {
    /**
     * Changing this value makes existing serialized instances unreadable.
     */
    static final long serialVersionUID = 1;
}
