package wt.pom;

/**
 * Thrown when a paging session cannot be cached because the cache is full.
 */
public class PagingSessionCacheSizeLimitException extends PersistenceException {

    private static final String RESOURCE = "wt.pom.pomResource";

    public PagingSessionCacheSizeLimitException(long sessionId) {
        // The session id is boxed to fill the message placeholder.
        super(RESOURCE, pomResource.PAGING_CACHE_SIZE_LIMIT, new Object[] { Long.valueOf(sessionId) });
    }
}
