package wt.fv;

import wt.content.Streamed;

/**
 * The bytes of a file content item kept in a file vault: read through retrieveStream, with
 * their stored size.
 */
public interface FvItem extends Streamed {
}
