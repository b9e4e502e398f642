package wt.pds;

import java.io.ObjectOutput;

/**
 * An object output that writes objects for the persistent data service (the blob of a stored
 * object). Writers test for it to leave out the fields that are never stored.
 */
public interface PDSObjectOutput extends ObjectOutput {
}
