package wt.sandbox;

import wt.inf.container.WTContained;
import wt.vc.Iterated;
import wt.util.WTPropertyVetoException;

/**
 * An object that can be checked out from its PDM system to a project sandbox; its InteropInfo
 * holds its sandbox state.
 */
public interface Interoperable extends Iterated, WTContained {

    public InteropInfo getInteropInfo();

    public void setInteropInfo(InteropInfo interopInfo) throws WTPropertyVetoException;
}
