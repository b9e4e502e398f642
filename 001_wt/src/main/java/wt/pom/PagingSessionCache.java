package wt.pom;

import java.util.Hashtable;

/**
 * The open paging sessions of a server: paging cache entries by session id (Long). It is
 * synchronized, as pages of one session may be asked for from several threads.
 */
public class PagingSessionCache extends Hashtable<Object, Object> {

    /**
     * Kept fixed so serialized caches stay readable while the class changes.
     */
    static final long serialVersionUID = 1;
}
