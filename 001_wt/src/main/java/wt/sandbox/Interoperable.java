package wt.sandbox;

import wt.inf.container.WTContained;
import wt.locks.Lockable;
import wt.vc.Iterated;
import wt.vc.OneOffVersionIdentifier;
import wt.util.WTPropertyVetoException;

/**
 * An object that can be checked out from its PDM system to a project sandbox; its InteropInfo
 * holds its sandbox state.
 */
public interface Interoperable extends Iterated, WTContained, Lockable {

    public InteropInfo getInteropInfo();

    /**
     * An implementation may refuse the new value with WTPropertyVetoException, so callers must
     * handle it.
     */
    public void setInteropInfo(InteropInfo interopInfo) throws WTPropertyVetoException;

    /** The one-off version of the object, or null when it is not a one-off version. */
    public OneOffVersionIdentifier getOneOffVersionIdentifier();
}
