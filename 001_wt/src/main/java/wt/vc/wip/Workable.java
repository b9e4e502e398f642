package wt.vc.wip;

import wt.locks.Lockable;
import wt.ownership.Ownable;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;

/**
 * An Iterated object that can be checked out: a working copy is made, changed, and checked in as
 * the next iteration. Its CheckoutInfo holds its work in progress state.
 */
public interface Workable extends Iterated, Lockable, Ownable {

    public CheckoutInfo getCheckoutInfo();

    /**
     * The setter can reject a CheckoutInfo with WTPropertyVetoException. Callers must not assume
     * the new state was set.
     */
    public void setCheckoutInfo(CheckoutInfo checkoutInfo) throws WTPropertyVetoException;
}
