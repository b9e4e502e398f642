package wt.fv;

import wt.fc.Persistable;

/**
 * Stored content whose bytes carry a stream id that identifies them across sites.
 */
public interface UniquelyIdentifiedContent extends Persistable {

    /**
     * The stream id carried with the stored bytes of this content.
     */
    public long getStreamId();
}
