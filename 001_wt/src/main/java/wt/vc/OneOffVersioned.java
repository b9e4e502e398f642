package wt.vc;

import wt.util.WTPropertyVetoException;

/**
 * A Versioned object that can also have one-off versions, labeled by a OneOffVersionIdentifier
 * held in its OneOffVersionInfo.
 */
public interface OneOffVersioned extends Versioned {

    public OneOffVersionInfo getOneOffVersionInfo();

    public void setOneOffVersionInfo(OneOffVersionInfo oneOffVersionInfo) throws WTPropertyVetoException;

    public OneOffVersionIdentifier getOneOffVersionIdentifier();
}
