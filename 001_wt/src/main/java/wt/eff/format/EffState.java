package wt.eff.format;

import wt.eff.EffContext;
import wt.inf.container.WTContainerRef;

/**
 * What a range is formatted for: the effectivity type, the effectivity context and the container
 * whose settings apply.
 */
public class EffState {

    private final EffType effType;
    private final EffContext effContext;
    private final WTContainerRef containerRef;

    /**
     * No checks: any argument may be null, and EffFormatHelper then fills the range as a unit
     * range.
     */
    public EffState(EffType effType, EffContext effContext, WTContainerRef containerRef) {
        this.effType = effType;
        this.effContext = effContext;
        this.containerRef = containerRef;
    }

    public EffType getEffType() {
        return effType;
    }

    public EffContext getEffContext() {
        return effContext;
    }

    public WTContainerRef getContainerRef() {
        return containerRef;
    }
}
