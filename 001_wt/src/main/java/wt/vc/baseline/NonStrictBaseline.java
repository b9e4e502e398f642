package wt.vc.baseline;

import wt.util.WTPropertyVetoException;

/**
 * A baseline that may hold more than one iteration of a master. It is marked dirty when one of
 * its members is deleted.
 */
public interface NonStrictBaseline extends Baseline {

    public boolean isDirty();

    public void setDirty(boolean dirty) throws WTPropertyVetoException;
}
