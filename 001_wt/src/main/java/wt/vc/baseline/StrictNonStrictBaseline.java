package wt.vc.baseline;

import wt.util.WTPropertyVetoException;

/**
 * A baseline that holds more than one iteration of a master unless it is flagged strict; a strict
 * baseline blocks the modification of its members.
 */
public interface StrictNonStrictBaseline extends NonStrictBaseline {

    public boolean isStrict();

    public void setStrict(boolean strict) throws WTPropertyVetoException;
}
