package wt.build;

import wt.fc.BinaryLink;
import wt.util.WTPropertyVetoException;

/**
 * A link that a build from a source structure creates and keeps up to date.
 */
public interface BuildableLink extends BinaryLink {

    /** The reference to the source of the data that defines the build. */
    public BuildReference getSourceIdentification();

    /**
     * Names the source whose data defines this link; a refused value throws
     * WTPropertyVetoException.
     */
    public void setSourceIdentification(BuildReference sourceIdentification) throws WTPropertyVetoException;
}
