package wt.vc;

import wt.util.WTPropertyVetoException;

/**
 * An iterated object whose versions are labeled by a free string given by the user, in addition to
 * its iteration identifier.
 */
public interface AdHocStringVersioned extends Versionable {

    public String getAdHocStringIdentifier();

    /**
     * Throws WTPropertyVetoException when the new label is refused.
     */
    public void setAdHocStringIdentifier(String adHocStringIdentifier) throws WTPropertyVetoException;
}
