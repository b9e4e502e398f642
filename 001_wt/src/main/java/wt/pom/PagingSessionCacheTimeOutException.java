package wt.pom;

/**
 * Thrown when a paging session was dropped from the cache because it was unused too long.
 */
public class PagingSessionCacheTimeOutException extends PersistenceException {

    private static final String RESOURCE = "wt.pom.pomResource";

    public PagingSessionCacheTimeOutException(long sessionId) {
        // The session id is boxed to fill the message placeholder.
        super(RESOURCE, pomResource.PAGING_CACHE_TIMEOUT, new Object[] { Long.valueOf(sessionId) });
    }
}
