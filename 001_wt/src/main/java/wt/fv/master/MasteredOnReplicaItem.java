package wt.fv.master;

import wt.content.Streamed;

/**
 * The bytes of a file content item whose master copy is kept in a replica vault: read through
 * retrieveStream, with their stored size.
 */
public interface MasteredOnReplicaItem extends Streamed {
}
