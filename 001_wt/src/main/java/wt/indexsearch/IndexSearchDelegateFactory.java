package wt.indexsearch;

import wt.util.WTProperties;

/**
 * Gives the index search delegate: the class that the property wt.indexsearch.delegate names,
 * else the base IndexSearchDelegate.
 */
public class IndexSearchDelegateFactory {

    public IndexSearchDelegate getIndexSearchDelegate() {
        try {
            // Without the property the base delegate is used, so a search fails later with its
            // message rather than here.
            String name = WTProperties.getLocalProperties().getProperty("wt.indexsearch.delegate", IndexSearchDelegate.class.getName());
            return (IndexSearchDelegate) Class.forName(name).newInstance();
        } catch (Exception e) {
            // A missing class, one that is not an IndexSearchDelegate, or one without a public
            // no-argument constructor fails here as an Error.
            throw new ExceptionInInitializerError(e);
        }
    }
}
