package wt.pds;

import java.io.ObjectInput;

/**
 * An object input that reads objects from the persistent data service (the blob of a stored
 * object). Readers test for it to skip the fields that are never stored and to ask for an object
 * read in an older layout to be rewritten.
 */
public interface PDSObjectInput extends ObjectInput {
}
