package wt.effectivity;

import wt.fc.WTObject;

/**
 * Effectivity stated as a range of lot numbers of a configuration item.
 */
public abstract class WTLotEffectivity extends WTObject {
    /**
     * Kept constant so that stored serialized forms still deserialize.
     */
    static final long serialVersionUID = 1;
}
