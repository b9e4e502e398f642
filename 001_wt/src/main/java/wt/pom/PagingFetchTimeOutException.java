package wt.pom;

/**
 * Thrown when fetching a page from a paging session takes longer than allowed.
 */
public class PagingFetchTimeOutException extends PersistenceException {

    private static final String RESOURCE = "wt.pom.pomResource";

    public PagingFetchTimeOutException() {
        // Takes no arguments: the message names no session.
        super(RESOURCE, pomResource.PAGING_FETCH_TIMEOUT, null);
    }
}
