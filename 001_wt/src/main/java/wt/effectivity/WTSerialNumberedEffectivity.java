package wt.effectivity;

import wt.fc.WTObject;

/**
 * Effectivity stated as a range of serial numbers of a configuration item.
 */
public abstract class WTSerialNumberedEffectivity extends WTObject {
    static final long serialVersionUID = 1;
}
