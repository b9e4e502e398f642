package wt.rule;

import org.apache.log4j.Logger;

import wt.cache.CacheManager;
import wt.log4j.LogR;
import wt.util.Cache;

/**
 * Rule cache backed by a simple internal <code>wt.util.Cache</code>
 * instance, which is cleared whenever a rule is stored, deleted or
 * updated.<P>
 *
 */

public abstract class AbstractRuleCache extends CacheManager implements RuleCache {

    /**
     * Entries live in this Cache, not in the CacheManager storage. The get and put overrides both
     * use it.
     */
    Cache cache = null;

    protected static final String CLASSNAME = AbstractRuleCache.class
            .getName();

    //////////////////////////////////////////////////////////
    // Performance Debugging
    //////////////////////////////////////////////////////////

    private static final Logger loggerPerformance = LogR
            .getLogger(CLASSNAME + ".performanceCache");
    private static final Logger logger = LogR.getLogger(CLASSNAME);


    //////////////////////////////////////////////////////////
    // Constructors
    //////////////////////////////////////////////////////////

    public AbstractRuleCache() throws java.rmi.RemoteException {
        super();
        
        // The size is taken from CacheManager's default via super, so the getDefaultSize override
        // below (returning 1) does not size this cache.
        int cacheSize = super.getDefaultSize();

        if (loggerPerformance.isDebugEnabled()) {
            String cacheName = this.getDefaultName();
            loggerPerformance.debug("Creating " + cacheName + ", size = " + cacheSize);
            loggerPerformance.debug(this);
        }
        
        cache = new Cache(cacheSize);

    }

    //////////////////////////////////////////////////////////
    // Overrides & Implements
    //////////////////////////////////////////////////////////

    public int getDefaultSize() {
        // Only callers of getDefaultSize see 1. The internal cache is not sized from this value.
        return 1;
    }


    public void notifyPostStore(Rule rule) {
        if (logger.isDebugEnabled()) {
            logger.debug(this);
            logger.debug("  post-store: clearing " + getDefaultName());
        }

        // Entries are not tracked per rule, so any store empties the whole cache. The rule
        // argument is not used.
        cache.clear();

        remove(null);
    }


    public void notifyPostDelete(Rule rule) {
        if (logger.isDebugEnabled()) {
            logger.debug(this);
            logger.debug("  post-delete: clearing " + getDefaultName());
        }

        // A delete empties the whole cache, just as a store does.
        cache.clear();

        remove(null);
    }


    public void notifyUpdate(Rule rule) {
        if (logger.isDebugEnabled()) {
            logger.debug(this);
            logger.debug("  update: clearing " + getDefaultName());
        }

        // An update empties the whole cache, just as a store or delete does.
        cache.clear();
        remove(null);
    }


    /**
     * Reset the entire cache
     *
     */

    public void reset() 
        throws java.rmi.RemoteException 
    {
        // The superclass state is reset first, then the internal cache.
        super.reset();
        cache.clear();
    }


    /**
     * Remove a single entry from the cache or empty the whole thing.
     *
     * @param key - the entry to be removed.  If null, the cache will
     * be emptied.
     *
     */

    protected void removeEntry(Object key) 
    {
        // A null key empties the whole cache instead of being looked up as a key.
        if(key==null) {
            cache.clear();
        } else {
            cache.remove(key);
        }
    }

    // We override CacheManager getter and setter
    public Object get (Object key)
    {
        // We defer to the actual cache object to decide if we even
        // have the object in the cache.
        return cache.get(key);
    }
    
    public void put (Object key, Object value)
    {
        cache.put(key,value);
    }
    
}
