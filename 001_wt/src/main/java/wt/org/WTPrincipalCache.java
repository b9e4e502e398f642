/*
 * Caches directory principals (users, groups and organizations) by ObjectIdentifier. Each
 * principal is stored as a WTPrincipalCacheElement that also holds the oids of its members, parent
 * groups and organization. Lookups by authentication name, alias or DirectoryKey first try side
 * maps guarded by lock. On a miss they fall back to AuthNameKey or DirectoryKey entries in the
 * base CacheManager, then turn the oid into a principal through get, which drops elements whose
 * time to live has run out. putEntry, removeEntry and overflow keep the side maps in step with the
 * base cache, so an oid, its authentication name and its directory key are added and dropped
 * together. On the server only, two open-addressing long tables, a parent map and a set record
 * orphan groups, groups with a single known parent, and users without an organization name.
 */
package wt.org;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.admin.AdminDomainRef;
import wt.cache.CacheFactory;
import wt.cache.CacheManager;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistInfo;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.method.RemoteMethodServer;
import wt.pom.Transaction;
import wt.pom.TransactionListener;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;

/**
 * The base CacheManager holds two kinds of entries here: ObjectIdentifier keys mapped to
 * WTPrincipalCacheElement values, and AuthNameKey or DirectoryKey keys mapped to an
 * ObjectIdentifier; put refuses every other combination, and the overridden putEntry, removeEntry
 * and overflow mirror the base entries into the side maps below.
 */
public class WTPrincipalCache extends CacheManager {

    /**
     * Monitor for the four side maps authNames, rAuthNames, dirKeys and rDirKeys, so that a name
     * or directory key and its reverse entry change together in putEntry, removeEntry, overflow,
     * reset and the getPrincipal backfills; the orphan, one-parent and no-organization structures
     * use the instance monitor instead.
     */
    final Object lock = new Object();
    /**
     * Capacity taken from the base class's getDefaultSize, not the overridden one, and given to
     * each of the five side maps.
     */
    final int size;
    /**
     * Authentication name to user oid; updateInternalAuthname stores the name upper-cased, while
     * putAuthNameKey and the getPrincipal(AuthNameKey) backfill store AuthNameKey.getName() as
     * given.
     */
    final Map authNames;
    /**
     * Reverse of authNames, from oid to name, so that removeEntry and overflow, which only receive
     * the oid, can also drop the forward entry and the matching AuthNameKey.
     */
    final Map rAuthNames;
    /**
     * Upper-cased alias to the authentication name it stands for; only getAuthUser reads it and
     * only reset clears it, so removing a principal leaves its aliases in place.
     */
    final Map authNameAliases;
    /**
     * DirectoryKey to oid; a hit here lets a lookup by directory key skip the base cache.
     */
    final Map dirKeys;
    /**
     * Reverse of dirKeys, used to find the DirectoryKey when only the oid of a removed or
     * overflowing entry is known.
     */
    final Map rDirKeys;
    /**
     * Open-addressing set of orphan group ids with linear probing; 0L marks an empty slot, so an
     * id of 0 cannot be stored. It is volatile because isOrphanGroup reads it without a lock while
     * addOrphanGroup may swap in a larger array, and on the server it starts with 3000 slots.
     */
    private volatile long[] orphanGroups = null;
    /**
     * Number of ids held in orphanGroups; when it reaches one third of the array length, the table
     * is rebuilt 3000 slots larger.
     */
    private volatile int orphanGroupCount = 0;
    /**
     * Open-addressing table of pairs: a group id at an even index and its single parent's id at
     * the following odd index; it is allocated and grown like orphanGroups.
     */
    private volatile long[] oneParentGroups = null;
    private volatile int oneParentGroupCount = 0;
    /**
     * Parent id to parent ObjectIdentifier for the pairs in oneParentGroups, so hasOneParent can
     * return a full oid from the stored long; the first oid recorded for an id is kept, access is
     * under the instance monitor, and the field is null when not on the server.
     */
    private final HashMap<Long,ObjectIdentifier> oneParentGroupMap;
    /**
     * Oids of users cached with no organization name, accessed under the instance monitor and null
     * when not on the server.
     */
    private final HashSet<ObjectIdentifier> usersWithoutOrganizations;
    /**
     * True until the constructor has built every side map; while it holds, get returns null, put,
     * putEntry, removeEntry, overflow and reset return at once, and getDefaultSize answers 100.
     */
    private boolean cacheNotReady = true;

    /**
     * Default for wt.principal.cache.timeToLive, which get passes to
     * WTPrincipalCacheElement.timeToLiveExpired on every oid lookup.
     */
    private static int TIME_TO_LIVE_DEFAULT = 0;
    /**
     * Default for wt.principal.cache.timeToLiveRandomizer; _putPrincipal multiplies it by 1000, so
     * 600 reaches setCachedTime as 600000 beside the millisecond time from Date.getTime.
     */
    private static int TTL_RANDOMIZER_DEFAULT = 600;
    protected static boolean CACHE_PRINCIPALS;
    protected static boolean CACHE_INTERNAL_GROUPS;
    /**
     * Number of counted lookups between statistics reports, where 0 turns counting off; with 1000,
     * the 1000th, 2000th and later multiples call reportCacheStats.
     */
    private static int cacheSummaryInterval = 0;
    /**
     * Lookup counter shared by all instances, advanced only while cacheSummaryInterval is above 0.
     */
    private static int cacheHits = 0;
    /**
     * Largest member list stored per group, where 0 means no limit; with 500, a group handed 501
     * members gets null members rather than a partial list.
     */
    private static int maxCachedMembers = 0;
    /**
     * Largest parent list stored per principal, checked separately for all parents and for
     * immediate parents; 0 means no limit.
     */
    private static int maxCachedParents = 0;
    private static long timeToLive = 0;
    private static long timeToLiveRandomizer = 0;

    protected static boolean VERBOSE;
    protected static boolean STACKTRACE;
    /**
     * Lock wait in nanoseconds above which doSynchLogging reports, computed as the
     * wt.util.tsynchronizeVerbose value times NANOS_MULTIPLIER.
     */
    protected static final long SYNCH_VERBOSE_THRESHOLD_NANOS;
    /**
     * True only when the threshold is positive; it guards every System.nanoTime call around the
     * lock, so no timing is done when monitoring is off.
     */
    protected static final boolean MONITOR_SYNCH_NANOS;
    /**
     * Scale applied to wt.util.tsynchronizeVerbose, so a setting of 5 becomes a threshold of 50000
     * ns.
     */
    private static final long NANOS_MULTIPLIER = (long)(1000 * 10);
    /**
     * Factory for the five side maps; createCache relies on it, so it has to be set before any
     * instance is constructed.
     */
    private static final CacheFactory<Object,Object> cacheFactory;
    private static final Logger logger;
    private static final Logger synchLogger;

    static {
        logger = LogR.getLogger(WTPrincipalCache.class.getName());
        // Separate category for lock-wait reports, so they can be switched on apart from this
        // class's log.
        synchLogger = LogR.getLogger("wt.synchronization.waits");

        try {
            WTProperties localProperties = WTProperties.getLocalProperties();
            VERBOSE = localProperties.getProperty("wt.org.verboseCache", false);
            cacheSummaryInterval = localProperties.getProperty("wt.principal.cache.summaryInterval", 0);
            maxCachedMembers = localProperties.getProperty("wt.principal.cache.maxCachedMembers", 0);
            maxCachedParents = localProperties.getProperty("wt.principal.cache.maxCachedParents", 0);
            timeToLive = localProperties.getProperty("wt.principal.cache.timeToLive", TIME_TO_LIVE_DEFAULT);
            timeToLiveRandomizer = localProperties.getProperty("wt.principal.cache.timeToLiveRandomizer", TTL_RANDOMIZER_DEFAULT);

            STACKTRACE = localProperties.getProperty("wt.principal.cache.stackTrace", false);
            // The default of -1 gives a threshold of -10000 ns, which leaves MONITOR_SYNCH_NANOS
            // false and monitoring off.
            long verboseThreshold = localProperties.getProperty("wt.util.tsynchronizeVerbose", -1);
            SYNCH_VERBOSE_THRESHOLD_NANOS = verboseThreshold * NANOS_MULTIPLIER;
            MONITOR_SYNCH_NANOS = (SYNCH_VERBOSE_THRESHOLD_NANOS > 0L);
            // The wait logger is raised to INFO when monitoring is on, otherwise the info calls in
            // doSynchLogging would be filtered out.
            if (MONITOR_SYNCH_NANOS && !synchLogger.isInfoEnabled()) {
                synchLogger.setLevel(Level.INFO);
            }

            CACHE_INTERNAL_GROUPS = localProperties.getProperty("wt.org.cache.WTPrincipalCache.cacheInternalGroups", true);
            CACHE_PRINCIPALS = localProperties.getProperty("wt.org.cache.WTPrincipalCache.cachePrincipals", true);
            if (!CACHE_PRINCIPALS) {
                // if we don't need to cache WTPrincipals, then we don't need to cache any groups, internal or external
                CACHE_INTERNAL_GROUPS = false;
            }

            // wt.org.verboseCache forces DEBUG on this class's logger, so the many isDebugEnabled
            // branches below produce output.
            if (VERBOSE && (!logger.isDebugEnabled())) {
                logger.setLevel(Level.DEBUG);
            }
            cacheFactory = CacheFactory.newCacheFactory(localProperties,
                    "wt.cache.WTPrincipalCache-internalCaches.cacheFactory",
                    "wt.org.WTPrincipalCache-internalCaches",
                    "WTPrincipalCache-internalCaches");
        }
        catch (Throwable t) {
            // Any failure is logged first; a VirtualMachineError is rethrown as it is and
            // everything else becomes an ExceptionInInitializerError, so the class does not load
            // with half-read settings and unset final fields.
            logger.error("Could not initialize WTPrincipalCache class", t);
            if (t instanceof VirtualMachineError) {
                throw (VirtualMachineError) t;
            }
            throw new ExceptionInInitializerError(t);
        }
    }

    /**
     * Builds the five side maps at the default size, and on a server also the orphan and
     * one-parent tables at 3000 slots plus the parent map and the no-organization set;
     * cacheNotReady is cleared last, so the overrides start working only once all of these exist.
     */
    public WTPrincipalCache() throws RemoteException {
        super();
        size = super.getDefaultSize();
        authNames = createCache(size);
        rAuthNames = createCache(size);
        authNameAliases = createCache(size);
        dirKeys = createCache(size);
        rDirKeys = createCache(size);

        // Only a method server gets the orphan, one-parent and no-organization structures; on a
        // client the arrays, map and set stay null.
        if (RemoteMethodServer.ServerFlag) {
            orphanGroups = new long[3000];
            oneParentGroups = new long[3000];
            oneParentGroupMap = new HashMap<Long,ObjectIdentifier>();
            usersWithoutOrganizations = new HashSet<ObjectIdentifier>();
        } else {
            oneParentGroupMap = null;
            usersWithoutOrganizations = null;
        }
        cacheNotReady = false;
    }

    /**
     * Each side map comes from CacheFactory.createCacheMap with the shared factory and the given
     * capacity.
     */
    private static Map createCache(int size) {
        Map map
            = CacheFactory.createCacheMap(cacheFactory, size);
        return map;
    }


    /**
     * Drops the side-map links for an entry before handing it to the superclass: the DirectoryKey
     * pair for any key, and the authentication-name pair only when the value is a WTUser; the
     * superclass call runs after the lock is released.
     */
    protected void overflow(Object key, Object value) {
        if (cacheNotReady) {
            if (logger.isDebugEnabled()) {
                logger.debug("WTPrincipalCache.overflow: skipping because cache is not ready");
            }
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.overflow: key = " + key);
        }

        // start only matters when monitoring is on; doSynchLogging then measures from before the
        // synchronized block to just inside it, which is the time spent waiting for lock.
        long start = -1L;
        if (MONITOR_SYNCH_NANOS) {
            start = System.nanoTime();
        }
        synchronized (lock) {
            if (MONITOR_SYNCH_NANOS) {
                doSynchLogging(start, "WTPrincipalCache.overflow");
            }
            // The reverse map is read first, because dirKeys is keyed by DirectoryKey and only the
            // oid is known here.
            DirectoryKey dirkey = (DirectoryKey) rDirKeys.get(key);
            if (dirkey != null) {
                rDirKeys.remove(key);
                dirKeys.remove(dirkey);
            }
            if (value instanceof WTUser) {
                String name =  (String) rAuthNames.get(key);
                if (name != null) {
                    rAuthNames.remove(key);
                    authNames.remove(name);
                }
            }
        }
        super.overflow(key, value);
    }

    /**
     * Logs at INFO on the wait logger when the time since start exceeds the threshold; with a
     * threshold of 50000 ns, a wait of 80000 ns is reported and one of 20000 ns is not.
     */
    private static void doSynchLogging(long start, String site) {
        long end = System.nanoTime();
        long diff = end - start;

        if (diff > SYNCH_VERBOSE_THRESHOLD_NANOS) {
            synchLogger.info(site + ":  sync lock acquired after "
                + diff + " ns");
        }
    }

    /**
     * Removes a key from the base cache and keeps the side structures consistent with it; the lock
     * covers only the side-map changes, while the orphan, one-parent and user tables and the
     * follow-up removals of the AuthNameKey and DirectoryKey run after it is released.
     */
    protected void removeEntry(Object key) {
        if (cacheNotReady) {
            if (logger.isDebugEnabled()) {
                logger.debug("WTPrincipalCache.removeEntry: skipping because cache is not ready.");
            }
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.removeEntry: key = " + key);
            if (STACKTRACE) {
                Thread.dumpStack();
            }
        }
        if (RemoteMethodServer.ServerFlag) {
            // A DirectoryKey is first resolved to its oid through dirKeys and remove is called for
            // that oid, so dropping a directory key also drops the principal it pointed to; the
            // key itself is then removed below.
            if (key instanceof DirectoryKey) {
                getOidAndRemoveEntry(key);
            } else if (key instanceof OrphanGroupKey) {
                addOrphanGroup(((OrphanGroupKey) key).id);
                return;
            }
        }

        DirectoryKey dirkey = null;
        AuthNameKey authKey = null;
        String authname = null;

        long start = -1L;
        if (MONITOR_SYNCH_NANOS) {
            start = System.nanoTime();
        }

        synchronized (lock) {
            if (MONITOR_SYNCH_NANOS) {
                doSynchLogging(start, "WTPrincipalCache.removeEntry");
            }
            // The base entry goes first, then any name and directory-key pairs whose reverse maps
            // are keyed by this same key, which can only match when the key is an oid.
            super.removeEntry(key);
            authname =  (String) rAuthNames.get(key);
            if (authname != null) {
                rAuthNames.remove(key);
                authNames.remove(authname);
            }
            dirkey = (DirectoryKey) rDirKeys.get(key);
            if (dirkey != null) {
                rDirKeys.remove(key);
                dirKeys.remove(dirkey);
            }
        }
        // An oid leaving the cache also leaves the orphan, one-parent and no-organization records.
        if (RemoteMethodServer.ServerFlag && (key instanceof ObjectIdentifier)) {
            removeOrphanGroup((ObjectIdentifier)key);
            removeOneParentGroup((ObjectIdentifier)key);
            removeUserWithoutOrg((ObjectIdentifier)key);
        }
        // The base cache's AuthNameKey and DirectoryKey entries pointed at the removed oid, so
        // they are removed from it too, through super.removeEntry and outside the lock.
        if (authname != null) {
            authKey = new AuthNameKey(authname);
            if (logger.isDebugEnabled()) {
                logger.debug("WTPrincipalCache.removeEntry: triggering super.removeEntry of authKey " + authKey);
            }
            super.removeEntry(authKey);
        } else {
            if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.removeEntry: skipping super.removeEntry of authName");
        }
        if (dirkey != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("WTPrincipalCache.removeEntry: triggering super.removeEntry of dirKey " + dirkey);
            }
            super.removeEntry(dirkey);
        } else {
            if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.removeEntry: skipping super.removeEntry of dirKey");
        }
    }


    /**
     * Resolves a DirectoryKey to its oid using the side map only and calls remove for that oid; a
     * key not in dirKeys leads to nothing.
     */
    private void getOidAndRemoveEntry(Object key) {
        ObjectIdentifier oid = (ObjectIdentifier)dirKeys.get(key);
        if (oid != null) {
            remove(oid);
        }
    }

    /**
     * Logs the toString of the name, alias and directory-key maps at INFO; the lookup methods call
     * it on every multiple of cacheSummaryInterval counted hits.
     */
    private void reportCacheStats() {
        if (logger.isInfoEnabled()) {
            logger.info("WTPrincipalCache Statistics:\n"
                    + "         authNames: " + authNames + '\n'
                    + "   authNameAliases: " + authNameAliases + '\n'
                    + "           dirKeys: " + dirKeys
            );
        }
    }


    /**
     * Returns the cached user for the given authentication name or alias,
     * matched case-insensitively.
     *
     * @param userID The name of the user to find
     * @return The user or null if no user is found
     */
    public WTPrincipal getAuthUser(String userID) {

        if (userID == null) {
            return null;
        }

        String upperCaseUserID = null;

        // The name map and the alias map are both keyed upper-case, so "abc" and "ABC" find the
        // same user.
        upperCaseUserID = userID.toUpperCase();

        ObjectIdentifier oid = (ObjectIdentifier) authNames.get(upperCaseUserID);
        if (oid == null) {
            // On a miss, an alias gives the stored authentication name, which is upper-cased again
            // before looking in authNames.
            String alias = (String)authNameAliases.get(upperCaseUserID);
            if (alias != null) {
                oid = (ObjectIdentifier) authNames.get(alias.toUpperCase());
            }
            if (oid == null) {
                // The last resort is the AuthNameKey entry in the base cache; unlike
                // getPrincipal(AuthNameKey), a hit here does not copy the pair into authNames.
                oid = (ObjectIdentifier)get(new AuthNameKey(upperCaseUserID));
                if (oid == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("authenticated user " + userID
                                + " NOT found in cache");
                    }
                    return null;
                }
            }

        }
        if (logger.isDebugEnabled()) {
            logger.debug("authenticated user " + userID
                    + " found in cache");
        }

        // The hit is counted and statistics are logged on every multiple of cacheSummaryInterval;
        // misses return earlier and are not counted.
        if (cacheSummaryInterval > 0) {
            cacheHits++;
            if (cacheHits % cacheSummaryInterval == 0) {
                reportCacheStats();
            }
        }

        // The oid only becomes a principal if its element is still cached and unexpired, so a name
        // hit can still return null.
        WTPrincipal result = getPrincipal(oid);

        return result;
    }



    /**
     * Records an alias for an authentication name; a null alias is ignored, the alias is
     * upper-cased here, and the authentication name is kept as given and upper-cased when
     * getAuthUser uses it.
     */
    public void putAuthNameAlias(String authname, String alias) {

        if (!(alias == null)) {
            authNameAliases.put(alias.toUpperCase(), authname);
            if (logger.isDebugEnabled()) {
                logger.debug("added alias " + alias + " for authenticated user " + authname);
            }
        }
    }

    /**
     * Caches a principal together with its full and immediate parent groups. A principal with an
     * oid also gets its directory key registered; one without an oid is looked up in dirKeys by dn
     * and repository. Nothing is cached when no oid can be found.
     */
    public void putPrincipalAndAllParentGroups(WTPrincipal pr, Map allMembers, Map immediateMembers) throws WTException {

        ObjectIdentifier oid = null;
        PersistInfo persistInfo = pr.getPersistInfo();
        if (persistInfo != null) {
            oid = persistInfo.getObjectIdentifier();
        }
        if (oid != null) {
            putDirectoryKey(pr);
        } else {
            String dn = pr.getDn();
            String loc = pr.getRepository();
            if ((dn != null) && (loc != null)) {
                DirectoryKey dirKey = new DirectoryKey(dn, loc);
                oid = (ObjectIdentifier) dirKeys.get(dirKey);
                if (oid == null) {
                    if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.putPrincipalAndAllParentGroups: No oid found for " + dirKey);
                }
            }
        }

        if (oid != null) {
            if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.putPrincipalAndAllParentGroups: " + oid);
            // _putPrincipal returns the fresh element, so the parent lists are set on it directly
            // instead of reading it back with get.
            WTPrincipalCacheElement element = _putPrincipal(oid, pr);
            putParentsAndImmediateParentGroups(oid, element, allMembers, immediateMembers);
        }
    }

    /**
     * Updates the parent groups of an already cached principal, by oid when it has one (then
     * registering its directory key) or through dirKeys by dn and repository otherwise; the
     * principal itself is not cached here.
     */
    public void putParentsAndImmediateParentGroups(WTPrincipal pr, Map allMembers, Map immediateMembers) {

        ObjectIdentifier oid = null;
        PersistInfo persistInfo = pr.getPersistInfo();
        if (persistInfo != null) {
            oid = persistInfo.getObjectIdentifier();
        }
        if (oid != null) {
            putParentsAndImmediateParentGroups(oid, null, allMembers, immediateMembers);
            putDirectoryKey(pr);
        } else {
            String dn = pr.getDn();
            String loc = pr.getRepository();
            if ((dn != null) && (loc != null)) {
                putParentsAndImmediateParentGroups(new DirectoryKey(dn, loc), allMembers, immediateMembers);
            }
        }
    }

    /**
     * Resolves the DirectoryKey to its oid through the side map and stores the parents there; a
     * key not in dirKeys is only logged.
     */
    private void putParentGroups(DirectoryKey dirKey, Map parentGroups) {
        if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.putParentGroups: " + dirKey);
        ObjectIdentifier key = (ObjectIdentifier)dirKeys.get(dirKey);
        if (key != null) {
            putParentGroups(key, parentGroups);
        } else {
            if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.putParentGroups: No oid found for " + dirKey);
        }
    }

    /**
     * Resolves the DirectoryKey through dirKeys the same way for both parent lists; a key not in
     * dirKeys is only logged.
     */
    public void putParentsAndImmediateParentGroups(DirectoryKey dirKey, Map allMembers, Map immediateMembers) {
        if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.putParentsAndImmediateParentGroups: " + dirKey);
        ObjectIdentifier key = (ObjectIdentifier)dirKeys.get(dirKey);
        if (key != null) {
            putParentsAndImmediateParentGroups(key, null, allMembers, immediateMembers);
        } else {
            if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.putParentsAndImmediateParentGroups: No oid found for " + dirKey);
        }
    }

    /**
     * Stores the full parent list of a cached principal as an oid array built from the
     * WTPrincipalReference values; an element that is not cached or has expired is left alone, and
     * a null or over-limit map is stored as null.
     */
    public void putParentGroups(ObjectIdentifier oid, Map parentGroups) {

        if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.putParentGroups " + oid);
        // Once its parents are known, the group is taken out of the orphan and one-parent tables,
        // so those records no longer apply to it.
        removeOrphanGroup(oid);
        removeOneParentGroup(oid);

        WTPrincipalCacheElement element = (WTPrincipalCacheElement) get(oid);
        if (element != null) {
            if ((maxCachedParents > 0) && (parentGroups != null) && (parentGroups.size() > maxCachedParents)) {
                if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.putParentGroups: " + oid + ", too many parents to cache: " + parentGroups.size() + " > " + maxCachedParents);
                parentGroups = null;
            }
            element.setParentGroups((parentGroups == null) ? null : getOidsFromRefs(parentGroups));
            // put is called again so the changed element passes through the put filters and
            // putEntry.
            put(oid, element);
        } else {
            if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.putParentGroups No WTPrincipalCacheElement found for " + oid);
        }
    }

    /**
     * Same as putParentGroups, but for immediate parents only.
     */
    public void putImmediateParentGroups(ObjectIdentifier oid, Map immediateParentGroups) {

        if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.putImmediateParentGroups " + oid);
        removeOrphanGroup(oid);
        removeOneParentGroup(oid);

        WTPrincipalCacheElement element = (WTPrincipalCacheElement) get(oid);
        if (element != null) {
            if ((maxCachedParents > 0) && (immediateParentGroups != null) && (immediateParentGroups.size() > maxCachedParents)) {
                if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.putImmediateParentGroups: " + oid + ", too many parents to cache: " + immediateParentGroups.size() + " > " + maxCachedParents);
                immediateParentGroups = null;
            }
            element.setImmediateParentGroups((immediateParentGroups == null) ? null : getOidsFromRefs(immediateParentGroups));
            put(oid, element);
        } else {
            if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.putImmediateParentGroups No WTPrincipalCacheElement found for " + oid);
        }
    }


    /**
     * Shared by the put methods that set both lists. The element passed in is used when present,
     * otherwise it is read with get. Each list is checked against maxCachedParents on its own, so
     * one can be stored while the other becomes null.
     */
    protected void putParentsAndImmediateParentGroups(ObjectIdentifier oid, WTPrincipalCacheElement element, Map allGroups, Map immediateGroups) {
        if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.putParentsAndImmediateParentGroups " + oid);
        removeOrphanGroup(oid);
        removeOneParentGroup(oid);

        if (element == null) {
            element = (WTPrincipalCacheElement) get(oid);
        }
        if (element != null) {
            if (maxCachedParents > 0) {
                if ((allGroups != null) && (allGroups.size() > maxCachedParents)) {
                    if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.putParentsAndImmediateParentGroups: " + oid + ", too many parents to cache: " + allGroups.size() + " > " + maxCachedParents);
                    allGroups = null;
                }
                if ((immediateGroups != null) && (immediateGroups.size() > maxCachedParents)) {
                    if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.putParentsAndImmediateParentGroups: " + oid + ", too many immediate parents to cache: " + immediateGroups.size() + " > " + maxCachedParents);
                    immediateGroups = null;
                }
            }
            element.setParentGroups((allGroups == null) ? null : getOidsFromRefs(allGroups));
            element.setImmediateParentGroups((immediateGroups == null) ? null : getOidsFromRefs(immediateGroups));
            put(oid, element);
        } else {
            if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.putParentsAndImmediateParentGroups No WTPrincipalCacheElement found for " + oid);
        }
    }

    /**
     * Looks the parents up by oid when the principal has one, else by dn and repository, and
     * returns null when neither is available.
     */
    protected Map getParentGroups(WTPrincipal pr) throws WTException {

        ObjectIdentifier oid = null;
        PersistInfo persistInfo = pr.getPersistInfo();
        if (persistInfo != null) {
          oid = persistInfo.getObjectIdentifier();
        }
        if (oid != null) {
            return getParentGroups(oid);
        } else {
            String dn = pr.getDn();
            String loc = pr.getRepository();
            if ((dn != null) && (loc != null)) {
                return getParentGroups(new DirectoryKey(dn, loc));
            }
        }
        return null;
    }

    protected Map getImmediateParentGroups(WTPrincipal pr) throws WTException {

        ObjectIdentifier oid = null;
        PersistInfo persistInfo = pr.getPersistInfo();
        if (persistInfo != null) {
          oid = persistInfo.getObjectIdentifier();
        }
        if (oid != null) {
            return getImmediateParentGroups(oid);
        } else {
            String dn = pr.getDn();
            String loc = pr.getRepository();
            if ((dn != null) && (loc != null)) {
                return getImmediateParentGroups(new DirectoryKey(dn, loc));
            }
        }
        return null;
    }


    /**
     * dirKeys resolves the key; the result is null when the key is not mapped or the principal has
     * no live cached element.
     */
    protected Map getParentGroups(DirectoryKey dirKey) throws WTException {

        if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.getParentGroups " + dirKey);
        Map parents = null;

        ObjectIdentifier key = (ObjectIdentifier)dirKeys.get(dirKey);
        if (key != null) {
            parents = getParentGroups(key);
        } else {
            if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.getParentGroups: No oid found for " + dirKey);
        }

        return parents;
    }

    protected Map getImmediateParentGroups(DirectoryKey dirKey) throws WTException {

        if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.getImmediateParentGroups " + dirKey);
        Map immediateParents = null;

        ObjectIdentifier key = (ObjectIdentifier)dirKeys.get(dirKey);
        if (key != null) {
            immediateParents = getImmediateParentGroups(key);
        } else {
            if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.getImmediateParentGroups: No oid found for " + dirKey);
        }

        return immediateParents;
    }

    /**
     * Returns whatever the cached element's getParentReferences builds, or null when the oid has
     * no live element; the call counts as a lookup for the statistics.
     */
    public Map getParentGroups(ObjectIdentifier oid) throws WTException {

        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.getParentGroups (oid)" + oid);
        }
        WTPrincipalCacheElement element = null;
        Map parentGroups = null;
        if (cacheSummaryInterval > 0) {
            cacheHits++;
            if (cacheHits % cacheSummaryInterval == 0) {
                reportCacheStats();
            }
        }
        element = (WTPrincipalCacheElement) get(oid);
        if (element != null) {
            parentGroups = element.getParentReferences();
        }
        if (logger.isDebugEnabled()) {
            if (parentGroups != null) {
                logger.debug("WTPrincipalCache.getParentGroups "
                        + parentGroups.size()
                        + " cached parent groups found for " + oid);
            } else {
                logger.debug("WTPrincipalCache.getParentGroups No cached parent groups found for " + oid);
            }
        }
        return parentGroups;
    }

    /**
     * Same as getParentGroups(ObjectIdentifier), for immediate parents, and likewise counted for
     * the statistics.
     */
    protected Map getImmediateParentGroups(ObjectIdentifier oid) throws WTException {

        if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.getImmediateParentGroups (oid)" + oid);

        WTPrincipalCacheElement element = null;
        Map immediateParentGroups = null;
        if (cacheSummaryInterval > 0) {
            cacheHits++;
            if (cacheHits % cacheSummaryInterval == 0) {
                reportCacheStats();
            }
        }
        element = (WTPrincipalCacheElement) get(oid);
        if (element != null) {
            immediateParentGroups = element.getImmediateParentReferences();
        }
        if (logger.isDebugEnabled()) {
            if (immediateParentGroups != null) {
                logger.debug("WTPrincipalCache.getImmediateParentGroups " + immediateParentGroups.size() + " cached parent groups found for " + oid);
            } else {
                logger.debug("WTPrincipalCache.getImmediateParentGroups No cached parent groups found for " + oid);
            }
        }
        return immediateParentGroups;
    }



    /**
     * Stores all members of a group under its oid and then registers its directory key; a group
     * without an oid is reached through dirKeys by dn and repository.
     */
    public void putGroupMembers(WTGroup group, Map members) {
        ObjectIdentifier oid = null;
        PersistInfo persistInfo = group.getPersistInfo();
        if (persistInfo != null) {
          oid = persistInfo.getObjectIdentifier();
        }
        if (oid != null) {
            putGroupMembers(oid, members);
            putDirectoryKey(group);
        } else {
            String dn = group.getDn();
            String loc = group.getRepository();
            if ((dn != null) && (loc != null)) {
                putGroupMembers(new DirectoryKey(dn, loc), members);
            }
        }
    }

    /**
     * Same as putGroupMembers(WTGroup, Map), for immediate members.
     */
    public void putImmediateGroupMembers(WTGroup group, Map members) {
        ObjectIdentifier oid = null;
        PersistInfo persistInfo = group.getPersistInfo();
        if (persistInfo != null) {
          oid = persistInfo.getObjectIdentifier();
        }
        if (oid != null) {
            putImmediateGroupMembers(oid, members);
            putDirectoryKey(group);
        } else {
            String dn = group.getDn();
            String loc = group.getRepository();
            if ((dn != null) && (loc != null)) {
                putImmediateGroupMembers(new DirectoryKey(dn, loc), members);
            }
        }
    }

    /**
     * Resolves the group through dirKeys and stores the member map under that oid; an unmapped key
     * is only logged.
     */
    public void putGroupMembers(DirectoryKey dirKey, Map members) {

        if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.putGroupMembers " + dirKey);
        ObjectIdentifier key = (ObjectIdentifier)dirKeys.get(dirKey);
        if (key != null) {
            putGroupMembers(key, members);
        } else {
            if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.setGroupMembers No oid found for " + dirKey);
        }
    }

    public void putImmediateGroupMembers(DirectoryKey dirKey, Map members) {

        if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.putImmediateGroupMembers " + dirKey);
        ObjectIdentifier key = (ObjectIdentifier)dirKeys.get(dirKey);
        if (key != null) {
            putImmediateGroupMembers(key, members);
        } else {
            if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.setImmediateGroupMembers No oid found for " + dirKey);
        }
    }

    /**
     * Stores a cached group's members as an oid array built from the map's WTPrincipal values;
     * each member needs persist info, since getPersistInfo is called on it directly, and a null or
     * over-limit map is stored as null.
     */
    public void putGroupMembers(ObjectIdentifier oid, Map members) {

        if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.putGroupMembers " + oid);

        WTPrincipalCacheElement element = (WTPrincipalCacheElement) get(oid);
        if (element != null) {
            if ((maxCachedMembers > 0) && (members != null) && (members.size() > maxCachedMembers)) {
                if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.putGroupMembers: " + oid + ", too many members to cache: " + members.size() + " > " + maxCachedMembers);
                members = null;
            }
            if (members == null) {
                element.setMembers(null);
            } else {
                ObjectIdentifier[] allOids;

                // The array is sized from the map, so 3 members fill 3 slots in values() iteration
                // order.
                allOids = new ObjectIdentifier[members.size()];
                int i = 0;
                for (Iterator it = members.values().iterator(); it.hasNext(); ) {
                    WTPrincipal pr = (WTPrincipal) it.next();
                    allOids[i++] = (ObjectIdentifier)pr.getPersistInfo().getObjectIdentifier();
                }
                element.setMembers(allOids);
            }
            put(oid, element);
        } else {
            if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.putGroupMembers No WTPrincipalCacheElement found for " + oid);
        }
    }

    /**
     * Same as putGroupMembers(ObjectIdentifier, Map), for immediate members.
     */
    public void putImmediateGroupMembers(ObjectIdentifier oid, Map immediateMembers) {

        if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.putImmediateGroupMembers " + oid);

        WTPrincipalCacheElement element = (WTPrincipalCacheElement) get(oid);
        if (element != null) {
            if ((maxCachedMembers > 0) && (immediateMembers != null) && (immediateMembers.size() > maxCachedMembers)) {
                if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.putImmediateGroupMembers: " + oid + ", too many members to cache: " + immediateMembers.size() + " > " + maxCachedMembers);
                immediateMembers = null;
            }
            if (immediateMembers == null) {
                element.setImmediateMembers(null);
            } else {
                ObjectIdentifier[] immediateOids;

                immediateOids = new ObjectIdentifier[immediateMembers.size()];

                int i = 0;
                for (Iterator it = immediateMembers.values().iterator(); it.hasNext(); ) {
                    WTPrincipal pr = (WTPrincipal) it.next();
                    immediateOids[i++] = (ObjectIdentifier)pr.getPersistInfo().getObjectIdentifier();
                }
                element.setImmediateMembers(immediateOids);
            }
            put(oid, element);
        } else {
            if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.putImmediateGroupMembers No WTPrincipalCacheElement found for " + oid);
        }
    }

    /**
     * The Set forms take WTPrincipal elements directly rather than map values.
     */
    public void putGroupMembers(DirectoryKey dirKey, Set members) {

        if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.putGroupMembers " + dirKey);
        ObjectIdentifier key = (ObjectIdentifier)dirKeys.get(dirKey);
        if (key != null) {
            putGroupMembers(key, members);
        } else {
            if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.setGroupMembers No oid found for " + dirKey);
        }
    }

    /**
     * Same steps as the Map form, but iterating the set itself.
     */
    public void putGroupMembers(ObjectIdentifier oid, Set members) {

        if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.putGroupMembers " + oid);

        WTPrincipalCacheElement element = (WTPrincipalCacheElement) get(oid);
        if (element != null) {
            if ((maxCachedMembers > 0) && (members != null) && (members.size() > maxCachedMembers)) {
                if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.putGroupMembers: " + oid + ", too many members to cache: " + members.size() + " > " + maxCachedMembers);
                members = null;
            }
            if (members == null) {
                element.setMembers(null);
            } else {
                ObjectIdentifier[] allOids;

                allOids = new ObjectIdentifier[members.size()];
                int i = 0;
                for (Iterator it = members.iterator(); it.hasNext(); ) {
                    WTPrincipal pr = (WTPrincipal) it.next();
                    allOids[i++] = (ObjectIdentifier)pr.getPersistInfo().getObjectIdentifier();
                }
                element.setMembers(allOids);
            }
            put(oid, element);
        } else {
            if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.putGroupMembers No WTPrincipalCacheElement found for " + oid);
        }
    }

    public void putImmediateGroupMembers(DirectoryKey dirKey, Set members) {

        if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.putImmediateGroupMembers " + dirKey);
        ObjectIdentifier key = (ObjectIdentifier)dirKeys.get(dirKey);
        if (key != null) {
            putImmediateGroupMembers(key, members);
        } else {
            if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.setImmediateGroupMembers No oid found for " + dirKey);
        }
    }

    public void putImmediateGroupMembers(ObjectIdentifier oid, Set immediateMembers) {

        if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.putImmediateGroupMembers " + oid);

        WTPrincipalCacheElement element = (WTPrincipalCacheElement) get(oid);
        if (element != null) {
            if ((maxCachedMembers > 0) && (immediateMembers != null) && (immediateMembers.size() > maxCachedMembers)) {
                if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.putImmediateGroupMembers: " + oid + ", too many members to cache: " + immediateMembers.size() + " > " + maxCachedMembers);
                immediateMembers = null;
            }
            if (immediateMembers == null) {
                element.setImmediateMembers(null);
            } else {
                ObjectIdentifier[] immediateOids;

                immediateOids = new ObjectIdentifier[immediateMembers.size()];

                int i = 0;
                for (Iterator it = immediateMembers.iterator(); it.hasNext(); ) {
                    WTPrincipal pr = (WTPrincipal) it.next();
                    immediateOids[i++] = (ObjectIdentifier)pr.getPersistInfo().getObjectIdentifier();
                }
                element.setImmediateMembers(immediateOids);
            }
            put(oid, element);
        } else {
            if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.putImmediateGroupMembers No WTPrincipalCacheElement found for " + oid);
        }
    }


    /**
     * Finds the members by oid, or by dn and repository when the group has no oid, and returns
     * null when neither works.
     */
    public Map getGroupMembers(WTGroup group) throws WTException {
        ObjectIdentifier oid = null;
        PersistInfo persistInfo = group.getPersistInfo();
        if (persistInfo != null) {
          oid = persistInfo.getObjectIdentifier();
        }
        if (oid != null) {
            return getGroupMembers(oid);
        } else {
            String dn = group.getDn();
            String loc = group.getRepository();
            if ((dn != null) && (loc != null)) {
                return getGroupMembers(new DirectoryKey(dn,loc));
            }
        }
        return null;
    }

    public Map getGroupMembers(DirectoryKey dirKey) throws WTException {

        if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.getGroupMembers " + dirKey);

        Map members = null;
        ObjectIdentifier key = (ObjectIdentifier)dirKeys.get(dirKey);
        if (key != null) {
            members = getGroupMembers(key);
        } else {
            if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.getGroupMembers No oid found for " + dirKey);
        }
        return members;
    }

    public Map getImmediateGroupMembers(DirectoryKey dirKey) throws WTException {

        if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.getImmediateGroupMembers " + dirKey);

        Map immediateMembers = null;
        ObjectIdentifier key = (ObjectIdentifier)dirKeys.get(dirKey);
        if (key != null) {
            immediateMembers = getImmediateGroupMembers(key);
        } else {
            if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.getGroupMembers No oid found for " + dirKey);
        }
        return immediateMembers;
    }

    /**
     * Returns the element's getMemberReferences, or null when the group has no live cached
     * element; the call counts as a lookup for the statistics.
     */
    public Map getGroupMembers(ObjectIdentifier oid) throws WTException {

        if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.getGroupMembers " + oid);
        WTPrincipalCacheElement element = null;
        Map allMembers = null;
        if (cacheSummaryInterval > 0) {
            cacheHits++;
            if (cacheHits % cacheSummaryInterval == 0) {
                reportCacheStats();
            }
        }
        element = (WTPrincipalCacheElement) get(oid);
        if (element != null) {
            allMembers = element.getMemberReferences();
        }
        if (logger.isDebugEnabled()) {
            if (allMembers != null) {
                logger.debug("WTPrincipalCache.getGroupMembers " + allMembers.size() + " cached members found for " + oid);
            } else {
                logger.debug("WTPrincipalCache.getGroupMembers No cached members found for " + oid);
            }
        }
        return allMembers;
    }

    /**
     * Same as getGroupMembers(ObjectIdentifier), for immediate members.
     */
    public Map getImmediateGroupMembers(ObjectIdentifier oid) throws WTException {

        if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.getImmediateGroupMembers " + oid);

        WTPrincipalCacheElement element = null;
        Map immediateMembers = null;
        if (cacheSummaryInterval > 0) {
            cacheHits++;
            if (cacheHits % cacheSummaryInterval == 0) {
                reportCacheStats();
            }
        }
        element = (WTPrincipalCacheElement) get(oid);
        if (element != null) {
            immediateMembers = element.getImmediateMemberReferences();
        }
        if (logger.isDebugEnabled()) {
            if (immediateMembers != null) {
                logger.debug("WTPrincipalCache.getImmediateGroupMembers " + immediateMembers.size() + " cached members found for " + oid);
            } else {
                logger.debug("WTPrincipalCache.getImmediateGroupMembers No cached members found for " + oid);
            }
        }
        return immediateMembers;
    }



    /**
     * Records which organization a cached principal belongs to, by oid or through dirKeys by dn
     * and repository.
     */
    protected void putOrganization(WTPrincipal pr, WTOrganization org) {

        ObjectIdentifier oid = null;
        PersistInfo persistInfo = pr.getPersistInfo();
        if (persistInfo != null) {
          oid = persistInfo.getObjectIdentifier();
        }
        if (oid != null) {
            putOrganization(oid, org);
        } else {
            String dn = pr.getDn();
            String loc = pr.getRepository();
            if ((dn != null) && (loc != null)) {
                putOrganization(new DirectoryKey(dn, loc), org);
            }
        }
    }

    protected void putOrganization(DirectoryKey dirKey, WTOrganization org) {

        if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.putOrganization: " + dirKey);
        ObjectIdentifier key = (ObjectIdentifier)dirKeys.get(dirKey);
        if (key != null) {
            putOrganization(key, org);
        } else {
            if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.putOrganization: No oid found for " + dirKey);
        }
    }

    /**
     * Only the organization's oid is stored on the principal's element; an organization without
     * persist info is not recorded, and a principal that is not cached is left alone.
     */
    private void putOrganization(ObjectIdentifier oid, WTOrganization org) {

        if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.putOrganization " + oid);
        WTPrincipalCacheElement element = (WTPrincipalCacheElement) get(oid);
        if (element != null) {
            PersistInfo persistInfo = org.getPersistInfo();
            if (persistInfo != null) {
                element.setOrganization(persistInfo.getObjectIdentifier());
                put(oid, element);
            } else {
                if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.putOrganization organization has no OID");
            }
        } else {
            if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.putOrganization No WTPrincipalCacheElement found for " + oid);
        }
    }

    /**
     * Resolves the principal by oid or by directory key and returns its cached organization, or
     * null.
     */
    public WTOrganization getOrganization(WTPrincipal pr) throws WTException {
        ObjectIdentifier oid = null;
        PersistInfo persistInfo = pr.getPersistInfo();
        if (persistInfo != null) {
          oid = persistInfo.getObjectIdentifier();
        }
        if (oid != null) {
            return getOrganization(oid);
        } else {
            String dn = pr.getDn();
            String loc = pr.getRepository();
            if ((dn != null) && (loc != null)) {
                return getOrganization(new DirectoryKey(dn, loc));
            }
        }
        return null;
    }

    private WTOrganization getOrganization(DirectoryKey dirKey) throws WTException {

        if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.getOrganization " + dirKey);
        WTOrganization org = null;
        ObjectIdentifier key = (ObjectIdentifier)dirKeys.get(dirKey);
        if (key != null) {
            org = getOrganization(key);
        } else {
            if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.getOrganization: No oid found for " + dirKey);
        }
        return org;
    }

    /**
     * Two lookups: the principal's element gives the organization oid, and that oid's own element
     * gives the organization; the result is null if either element is missing or expired, or if no
     * organization was recorded.
     */
    private WTOrganization getOrganization(ObjectIdentifier oid) throws WTException {

        if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.getOrganization " + oid);
        WTOrganization org = null;

        if (cacheSummaryInterval > 0) {
            cacheHits++;
            if (cacheHits % cacheSummaryInterval == 0) {
                reportCacheStats();
            }
        }
        WTPrincipalCacheElement element = (WTPrincipalCacheElement) get(oid);
        if (element != null) {
            ObjectIdentifier orgOid = element.getOrganization();
            if (orgOid != null) {
                element = (WTPrincipalCacheElement) get(orgOid);
                if (element != null) {
                    org = (WTOrganization) element.getPrincipal();
                }
            }
        }
        if (logger.isDebugEnabled()) {
            if (org != null) {
                logger.debug("WTPrincipalCache.getOrganization cached organization "
                               + org.getPersistInfo().getObjectIdentifier() + " found for " + oid);
            } else {
                logger.debug("WTPrincipalCache.getOrganization No cached organization found for " + oid);
            }
        }
        return org;
    }



    /**
     * Returns null on a client. On a server, a hit in authNames goes straight to the oid.
     * Otherwise the base cache's AuthNameKey entry gives the oid, and the pair is copied into
     * authNames and rAuthNames so that the next call hits the side map.
     */
    public WTPrincipal getPrincipal(AuthNameKey authKey) {

        if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.getPrincipal " + authKey);
        if (!RemoteMethodServer.ServerFlag)
            return null;

        if (authKey == null)
            return null;

        // The name is used exactly as the key holds it; this path does not upper-case it.
        ObjectIdentifier oid = (ObjectIdentifier)authNames.get(authKey.getName());
        if (oid == null) {
            oid = (ObjectIdentifier)get(authKey);
            if (oid == null) {
                if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.getPrincipal No oid found for " + authKey);
                return null;
            }

            long start = -1L;
            if (MONITOR_SYNCH_NANOS) {
                start = System.nanoTime();
            }

            synchronized (lock) {
                if (MONITOR_SYNCH_NANOS) {
                    doSynchLogging(start, "WTPrincipalCache.getPrincipal(AuthNameKey)");
                }
                authNames.put(authKey.getName(), oid);
                if (logger.isDebugEnabled()) {
                    logger.debug("WTPrincipalCache.getPrincipal added < "
                              + authKey.getName() + ", " + oid + "> to authNames");
                }
                rAuthNames.put(oid, authKey.getName());
                if (logger.isDebugEnabled()) {
                    logger.debug("WTPrincipalCache.getPrincipal added < "
                              + oid + ", " + authKey.getName() + "> to rAuthNames");
                }
            }


        }
        return getPrincipal(oid);
    }


    /**
     * Builds the DirectoryKey from dn and repository and looks the principal up by it.
     */
    public WTPrincipal getPrincipal(String dn, String loc) {

        return getPrincipal(new DirectoryKey(dn, loc));
    }

    /**
     * Prefers the oid from persist info, falls back to dn and repository, and returns null when
     * none of these is set.
     */
    public WTPrincipal getPrincipal(WTPrincipal principal) {
        if (principal.getPersistInfo() != null) {
            ObjectIdentifier oid = (ObjectIdentifier)principal.getPersistInfo().getObjectIdentifier();
            if (oid != null) {
                return getPrincipal(oid);
            }
        }
        String dn = principal.getDn();
        String loc = principal.getRepository();
        if ((dn != null) && (loc != null)) {
            return getPrincipal(new DirectoryKey(dn, loc));
        }
        return null;
    }

    /**
     * Returns null on a client. On a server, dirKeys gives the oid; on a miss, the base cache's
     * DirectoryKey entry gives it, and the pair is copied into dirKeys and rDirKeys under lock.
     */
    public WTPrincipal getPrincipal(DirectoryKey dirKey) {

        if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.getPrincipal " + dirKey);
        if (!RemoteMethodServer.ServerFlag)
            return null;

        ObjectIdentifier oid = (ObjectIdentifier)dirKeys.get(dirKey);

        if (oid == null) {
            oid = (ObjectIdentifier)get(dirKey);
            if (oid == null) {
                if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.getPrincipal No oid found for " + dirKey);
                return null;
            }

            long start = -1L;
            if (MONITOR_SYNCH_NANOS) {
                start = System.nanoTime();
            }
            synchronized (lock) {
                if (MONITOR_SYNCH_NANOS) {
                    doSynchLogging(start, "WTPrincipalCache.getPrincipal(DirectoryKey)");
                }
                dirKeys.put(dirKey, oid);
                rDirKeys.put(oid, dirKey);
            }
        }
        WTPrincipal pr = getPrincipal(oid);

        return pr;
    }

    /**
     * Final step of every principal lookup: it counts the hit for the statistics, reads the
     * element through get so an expired one is dropped, and returns the principal or null.
     */
    public WTPrincipal getPrincipal(ObjectIdentifier oid) {
        WTPrincipal pr = null;
        if (cacheSummaryInterval > 0) {
            cacheHits++;
            if (cacheHits % cacheSummaryInterval == 0) {
                reportCacheStats();
            }
        }
        WTPrincipalCacheElement element = (WTPrincipalCacheElement) get(oid);
        if (element != null) {
            pr = element.getPrincipal();
        }
        if (logger.isDebugEnabled()) {
            if (pr != null) {
                logger.debug("WTPrincipalCache.getPrincipal "
                        + pr.getName() + " found in cache by " + oid);
            } else {
                logger.debug("WTPrincipalCache.getPrincipal No match found in cache for " + oid);
            }
        }
        return pr;
    }


    /////////// general-purpose methods ////////


    public Object get(Object oid) {

        // Returns null while the cache is not ready. For an oid key it checks the element's time
        // to live, and on expiry zeroes the cached time, removes the entry with all its side links
        // and returns null. Any other key goes straight to the base cache. The cast relies on put
        // storing only elements under oid keys.
        if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.get " + oid);
        if (cacheNotReady) {
            return null;
        }
        if (oid instanceof ObjectIdentifier) {
            WTPrincipalCacheElement element = (WTPrincipalCacheElement)super.get(oid);
            if (element != null) {
                // check to see if "Time to Live" (TTL) has expired
                if (element.timeToLiveExpired(timeToLive)) {
                    //ensure element is not used and removed from cache
                    if (logger.isDebugEnabled())
                    {
                        WTPrincipal pr = element.getPrincipal();
                        logger.debug("WTPrincipalCache.get Time to Live expired " +
                                    "for the cache element with " +
                                    (pr != null ? "name: " + pr.getName() + " and " : "") +
                                    "key: " + oid + ". Removing the cache entry.");

                    }

                    element.setCachedTime(0);
                    element = null;
                    removeEntry(oid);
                }
            } else {
                if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.get No match found in cache for " + oid);
            }
            return element;
        }
        return super.get(oid);
    }

    /**
     * Links an authentication name to an oid in both side maps and in the base cache; oid must not
     * be null because equals is called on it, the base put is skipped when the key already maps to
     * this oid, and a null key does nothing.
     */
    public void putAuthNameKey(AuthNameKey authKey, ObjectIdentifier oid) {

        if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.putAuthNameKey " + authKey + ", oid=" + oid);

        if (authKey != null) {
            authNames.put(authKey.getName(), oid);
            if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.putAuthNameKey added < "
                    + authKey.getName() + ", " + oid + "> to authNames");
            rAuthNames.put(oid, authKey.getName());
            if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.putAuthNameKey added < "
                    + oid + ", " + authKey.getName() + "> to rAuthNames");
            if (!oid.equals(get(authKey))) {
                put(authKey, oid);
            }
        }
    }

    /**
     * Adds a DirectoryKey entry to the base cache unless it already maps to oid; oid must not be
     * null because equals is called on it.
     */
    protected void putDirectoryKey(DirectoryKey dirKey, ObjectIdentifier oid) {

        if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.putDirectoryKey " + dirKey + ", oid=" + oid);
        if (dirKey != null) {
            if (!oid.equals(get(dirKey))) {
                put(dirKey, oid);
            }
        }
    }

    /**
     * Uses the principal's own oid, so its persist info must be present.
     */
    private void putDirectoryKey(WTPrincipal pr) {
        putDirectoryKey(pr, (ObjectIdentifier)pr.getPersistInfo().getObjectIdentifier());
    }

    /**
     * Registers the principal's directory key only when both dn and repository are set and the
     * principal is not marked as needing repair.
     */
    private void putDirectoryKey(WTPrincipal pr, ObjectIdentifier oid) {
        String dn = pr.getDn();
        String loc = pr.getRepository();
        boolean repairNeeded = pr.isRepairNeeded();

        if ((dn == null) || (loc == null))
            return;
        else if (repairNeeded)
            return;
        else {
            DirectoryKey dirKey = new DirectoryKey(dn, loc);
            putDirectoryKey(dirKey, oid);
        }
    }

    /**
     * Caches a principal under the oid from its persist info, which must be present.
     */
    protected void putPrincipal(WTPrincipal principal) throws WTException {

        ObjectIdentifier oid = (ObjectIdentifier)principal.getPersistInfo().getObjectIdentifier();
        putPrincipal(oid, principal);
    }

    protected void putPrincipal(ObjectIdentifier oid, WTPrincipal pr) throws WTException {

        _putPrincipal(oid, pr);
    }

    /**
     * Wraps the principal in a new element stamped with the current time and the scaled
     * randomizer, caches it under oid (taken from the principal when oid is null) and returns the
     * element. The element is returned even when put declined to store it, as for a principal that
     * fails isInflated. A null oid together with a null principal caches nothing and returns null.
     */
    private WTPrincipalCacheElement _putPrincipal(ObjectIdentifier oid, WTPrincipal pr) throws WTException {

        if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.putPrincipal " + oid + ", " + pr);
        WTPrincipalCacheElement element = null;

        if ((oid == null) && (pr != null)) {
            oid = (ObjectIdentifier)pr.getPersistInfo().getObjectIdentifier();
        }
        if (oid != null) {
            Transaction transaction = null;
            try {
                // A second Transaction is started only when one is already running, so that the
                // rollback listener below can undo the put; outside a transaction the put stands
                // on its own.
                if (Transaction.getCurrentTransaction() != null) {
                    transaction = new Transaction();
                }
                if (transaction != null) {
                    transaction.start();
                }

                // A final copy of oid, so the anonymous listener below can capture it.
                final ObjectIdentifier principalOid = oid;

                element = new WTPrincipalCacheElement(pr);
                element.setCachedTime((new Date()).getTime(), timeToLiveRandomizer * 1000);

                put(oid, element);

                // A user with no organization name is also recorded in the no-organization set.
                if (pr instanceof WTUser) {
                    if (((WTUser)pr).getOrganizationName() == null) {
                        addUserWithoutOrgs(oid);
                    }
                }
                if (transaction != null) {
                    Transaction.addTransactionListener(new TransactionListener() {
                        public void notifyCommit() {
                            // No actions needed. A successful create means the cache entries will be valid.
                        }
                        public void notifyRollback() {
                            remove(principalOid);
                            // remove cache entries for this principal if transaction of create got rolled back
                        }
                    });
                    transaction.commit();
                    transaction = null;
                }
            } finally {
                // A transaction is still set here only when an exception came before commit; the
                // new transaction is rolled back and the exception keeps propagating.
                if (transaction != null) {
                    transaction.rollback();
                    transaction = null;
                    element = null;
                }
            }
        }
        return element;
    }

    /**
     * Swaps the principal inside an existing element, keeping its members and parents but clearing
     * the organization link, so getOrganization returns null until putOrganization runs again; a
     * principal that is not cached or has expired is not added.
     */
    public void replacePrincipal(WTPrincipal pr) {

        ObjectIdentifier oid = (ObjectIdentifier)pr.getPersistInfo().getObjectIdentifier();
        WTPrincipalCacheElement element = (WTPrincipalCacheElement) get(oid);
        if (element != null) {
            element.setPrincipal(pr);
            element.setOrganization(null);
            put(oid, element);
        }
    }

    /**
     * Removes by oid when the principal has one, also dropping a user without organization name
     * from that set; otherwise removes by DirectoryKey built from dn and repository.
     */
    public void removePrincipal(WTPrincipal pr) throws WTException {

        PersistInfo persistInfo = pr.getPersistInfo();
        ObjectIdentifier oid = null;

        if (persistInfo != null) {
          oid = (ObjectIdentifier)persistInfo.getObjectIdentifier();
          if (oid != null) {
              remove(oid);
          }
          if (pr instanceof WTUser) {
              if (((WTUser)pr).getOrganizationName() == null) {
                  removeUserWithoutOrg(oid);
              }
          }
        }
        if (oid == null) {
            String dn = pr.getDn();
            String loc = pr.getRepository();
            if ((dn != null) && (loc != null)) {
                remove(new DirectoryKey(dn, loc));
            }
        }
    }

    /**
     * Filters what may enter the base cache. An element is stored under its oid, or under its
     * principal's oid when passed under any other key. AuthNameKey and DirectoryKey keys may only
     * hold an oid. Anything else is dropped, with a stack trace at debug level.
     */
    public void put(Object name, Object value) {
        if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.put " + name + ", " + value);
        if (cacheNotReady) {
            return;
        }
        if (value instanceof WTPrincipalCacheElement) {
            WTPrincipal pr = ((WTPrincipalCacheElement)value).getPrincipal();
            if (pr != null) {
                // Skip principals that are not inflated; deflate the admin domain
                // and container references of the others before caching
                if (!isInflated(pr)) {
                    return;
                }
                AdminDomainRef aDomRef = pr.getDomainRef();
                if (aDomRef != null) {
                    aDomRef.deflate();
                }
                if (pr instanceof WTGroup) {
                    WTContainerRef contRef = ((WTGroup)pr).getContainerReference();
                    if (contRef != null) {
                        contRef.deflate();
                    }
                }
            }
        }
        if ((name instanceof ObjectIdentifier) && (value instanceof WTPrincipalCacheElement)) {
            super.put(name, value);
        } else if (value instanceof WTPrincipalCacheElement) {
            WTPrincipal pr = ((WTPrincipalCacheElement)value).getPrincipal();
            if (pr != null) super.put(pr.getPersistInfo().getObjectIdentifier(), value);
        } else if (((name instanceof AuthNameKey) || (name instanceof DirectoryKey)) && (value instanceof ObjectIdentifier)) {
            super.put(name, value);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("WTPrincipalCache.put " +
                "The key and/or value types are not valid for the WTPrincipalCache. " +
                "The value was NOT cached. " +
                "Key type: " + name.getClass().getName() +
                ", Value type: " + value.getClass().getName() +
                ". " +
                "Debug Stack Trace follows:");
                Thread.dumpStack();
            }
            // don't cache if name/value not supported.
        }
    }

    /**
     * Only principals stored in LDAP can fail: one that is neither inflated nor marked for repair,
     * or one that is inflated but lacks dn or repository when read without inflating; every other
     * principal counts as inflated.
     */
    private boolean isInflated(WTPrincipal pr) {
        boolean result = true;
        if ((OrganizationServicesHelper.ldapManager.isStoredInLDAP(pr)) &&
            (((!pr.isInflated()) && (!pr.isRepairNeeded())) ||
            (pr.isInflated()) && ((pr.getDn(false) == null) || (pr.getRepository(false) == null)))) {
            result = false;
        }
        return result;
    }


    /**
     * Mirrors a base-cache insert into the side maps. Under lock the entry is stored, and for an
     * oid with a non-null principal the name pair (users only) and the directory-key pair are
     * written. After the lock, on the server, the base cache gets matching AuthNameKey and
     * DirectoryKey entries.
     */
    protected void putEntry(Object key, Object value) {

        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.putEntry: key = " + key + ", value = " + value);
            if (STACKTRACE) {
                Thread.dumpStack();
            }
        }
        if (cacheNotReady) {
            if (logger.isDebugEnabled()) {
                logger.debug("WTPrincipalCache.putEntry: skipping because cache is not ready.");
                if (STACKTRACE) {
                    Thread.dumpStack();
                }
            }
            return;
        }
        ObjectIdentifier oid = null;
        AuthNameKey authKey = null;
        DirectoryKey dirKey = null;

        // Put the value to the regular keys using super's putEntry
        long start = -1L;
        if (MONITOR_SYNCH_NANOS) {
           start = System.nanoTime();
        }

        synchronized (lock) {
            if (MONITOR_SYNCH_NANOS) {
                doSynchLogging(start, "WTPrincipalCache.putEntry(Object,Object)");
            }
            super.putEntry(key, value);


            // Only oid-to-element entries carry a principal; AuthNameKey and DirectoryKey entries
            // need no side-map work.
            if ((key instanceof ObjectIdentifier) &&
                (value instanceof WTPrincipalCacheElement)) {
                WTPrincipal pr = ((WTPrincipalCacheElement)value).getPrincipal();
                // An element without a principal ends the method here, so no key entries are added
                // below.
                if (pr == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("WTPrincipalCache.putEntry: WTPrincipalCacheElement principal is null. Skipping putEntry.");
                    }
                    return;
                }
                String name = pr.getName();
                oid = (ObjectIdentifier)key;
                if (logger.isDebugEnabled()) {
                    logger.debug("WTPrincipalCache.putEntry: principal name is " + name);
                }
                try {
                    if (pr instanceof WTUser) {
                        authKey = updateInternalAuthname(oid, (WTUser)pr);
                    }
                    dirKey = updateInternalDirKey(oid, pr);
                } catch(Exception e) {
                    authKey = null;
                    dirKey = null;
                    logger.error("WTPrincipalCache.putEntry: exception while updating internal keys for " + name, e);
                }
            }
        }

        // Each key entry is written only if the base cache does not already map it to this oid.
        if (RemoteMethodServer.ServerFlag && (oid != null)){
            if ((authKey != null) && !oid.equals(get(authKey))) {
                put(authKey, oid);
            }
            if ((dirKey != null) && !oid.equals(get(dirKey))) {
                put(dirKey, oid);
            }
        }
    }

    /**
     * Returns the upper-cased AuthNameKey written into authNames and rAuthNames. It returns null
     * for a disabled user, for a user whose authentication name is null, and for one whose name
     * field is null while not inflated, in which case getAuthenticationName is not called.
     */
    private AuthNameKey updateInternalAuthname(ObjectIdentifier oid, WTUser user) {
        if (user.isDisabled()) {
            return null;
        }
        AuthNameKey authKey = null;
        if ((user.authenticationName == null) && (!user.isInflated())) {
            if (logger.isDebugEnabled()) {
                logger.debug("WTPrincipalCache.updateInternalAuthname: skipping add for user "
                                + oid + " because authname is null and user is not inflated.");
            }
            return null;
        }

        String uc2 = user.getAuthenticationName();

        if (uc2 != null) {
            uc2 = uc2.toUpperCase();
            if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.updateInternalAuthname: adding < "
                          + uc2 + ", " + oid + ">");
            authNames.put(uc2, oid);
            rAuthNames.put(oid, uc2);
            authKey = new AuthNameKey(uc2);
        }
        return authKey;
    }

    /**
     * Writes the DirectoryKey pair only for principals that are not internal, not marked for
     * repair, and have both dn and repository when read without inflating; returns the key, or
     * null.
     */
    private DirectoryKey updateInternalDirKey(ObjectIdentifier oid, WTPrincipal pr) {
        if (!pr.isInternal() && !pr.isRepairNeeded()) {
                String dn = pr.getDn(false);
                String loc = pr.getRepository(false);
                DirectoryKey dirKey = null;
                if ((dn == null) || (loc == null)) {
                    return null;
                }
                dirKey = new DirectoryKey(dn, loc);
                if (logger.isDebugEnabled()) logger.debug("WTPrincipalCache.updateInternalDirKey: adding < "
                              + dirKey + ", " + oid + ">");
                dirKeys.put(dirKey, oid);
                rDirKeys.put(oid, dirKey);
                return dirKey;
        }
        return null;
    }

    /**
     * Clears the side maps and the base entries, then calls the base reset. The instance monitor
     * is taken before lock. The orphan and one-parent tables are replaced by new 3000-slot arrays
     * with zero counts. The parent map and the no-organization set are not cleared here.
     */
    public void reset() throws RemoteException {
        logger.info("WTPrincipalCache.reset: Resetting Principal Cache", new Exception("Stack Trace"));
        if (cacheNotReady) {
            return;
        }
        synchronized (this) {
            long start = -1L;
            if (MONITOR_SYNCH_NANOS) {
                start = System.nanoTime();
            }

            synchronized (lock) {
                if (MONITOR_SYNCH_NANOS) {
                    doSynchLogging(start, "WTPrincipalCache.reset");
                }
                authNames.clear();
                rAuthNames.clear();
                dirKeys.clear();
                rDirKeys.clear();
                super.removeEntry(null);
            }
            authNameAliases.clear();
            if (RemoteMethodServer.ServerFlag) {
                orphanGroups = new long[3000];
                orphanGroupCount = 0;
                oneParentGroups = new long[3000];
                oneParentGroupCount = 0;
            }
        }
        super.reset();
    }

    /**
     * Reads wt.cache.size.WTPrincipalCache with a default of 5000, and answers 100 before the
     * constructor has finished or when the properties cannot be read.
     */
    public int getDefaultSize() {
        if (cacheNotReady) {
            return 100;
        }
        try {
            WTProperties properties = WTProperties.getLocalProperties();
            return properties.getProperty("wt.cache.size.WTPrincipalCache", 5000);
        }
        catch (IOException ie) {
            return 100;
        }

    }

    /**
     * Collects the oids of a map of WTPrincipal values in values() order.
     */
    private ObjectIdentifier[] getOidsFromPrincipals(Map principals) {
        ObjectIdentifier[] oids = new ObjectIdentifier[principals.size()];
        int i = 0;
        for (Iterator it = principals.values().iterator(); it.hasNext(); ) {
            WTPrincipal pr = (WTPrincipal) it.next();
            oids[i++] = (ObjectIdentifier)pr.getPersistInfo().getObjectIdentifier();
        }
        return oids;
    }

    /**
     * Collects the key of each WTPrincipalReference value as an oid in values() order, so a map of
     * 2 references gives an array of 2.
     */
    private ObjectIdentifier[] getOidsFromRefs(Map principalReferences) {
        ObjectIdentifier[] oids = new ObjectIdentifier[principalReferences.size()];
        int i = 0;
        for (Iterator it = principalReferences.values().iterator(); it.hasNext(); ) {
            WTPrincipalReference pr = (WTPrincipalReference)it.next();
            oids[i++] = (ObjectIdentifier)pr.getKey();
        }
        return oids;
    }

    /**
     * Reads dirKeys only, without the base-cache fallback that getPrincipal(DirectoryKey) uses,
     * and returns null when the key is unmapped.
     */
    protected ObjectIdentifier getCachedOIDByDirKey(DirectoryKey dirKey) {
        return (ObjectIdentifier)dirKeys.get(dirKey);
    }

    /**
     * Records a group as orphan by its numeric id.
     */
    public void addOrphanGroup(ObjectIdentifier oid) {
        long id = oid.getId();
        boolean added = addOrphanGroup(id);
        if (added) {                          // newly recorded as orphan ...
            super.remove(new OrphanGroupKey(id));  // ... so drop the matching OrphanGroupKey entry from the cache
        }
    }

    /**
     * Inserts id into orphanGroups under the instance monitor and returns true only when it was
     * not already there.
     */
    private boolean addOrphanGroup(long id) {
        boolean added = false;
        synchronized (this) {
            long[] localCache = orphanGroups;           // use a local variable in case of mid execution redefinition of cache
            // findOrphanGroupIndex returns either the id's own slot or the first empty slot of its
            // probe chain, so a 0 here means the id is absent.
            int index = findOrphanGroupIndex(localCache, id);
            long presentId = localCache[index];
            if (presentId == 0L) {
                localCache[index] = id;
                orphanGroupCount ++;
                added = true;
                int growAt = localCache.length / 3; // expand the CACHE at 33% full
                if (orphanGroupCount >= growAt) {
                    // Each growth adds 3000 slots: 3000 grows to 6000 when the 1000th id is added,
                    // and 6000 grows to 9000 at the 2000th.
                    long[] newOrphanGroups = new long[localCache.length + 3000];
                    for (int i = 0; i < localCache.length; i++) {
                        long anId = localCache[i];
                        if (anId != 0L) {    // rehash every remaining id into the larger table
                            newOrphanGroups[findOrphanGroupIndex(newOrphanGroups, anId)] = anId;
                        }
                    }
                        // The new array is published only after every id has been placed, so a
                        // reader still holding the old array sees a complete table.
                        orphanGroups = newOrphanGroups;
                }
            }
        }
        return added;
    }

    /**
     * Linear probing from a hash of the id, wrapping to 0 at the end; it stops at the slot holding
     * id or at the first 0, so it relies on the table keeping an empty slot, which the one-third
     * growth rule provides.
     */
    private int findOrphanGroupIndex(long[] orphanCache, long id) {
        // The high 32 bits are folded into the low ones before the modulo; for id 7005 and 3000
        // slots, 7005 % 3000 gives slot 1005.
        int index = (int)( (id ^ (id >> 32)) % orphanCache.length );
        while ((orphanCache[index] != 0L) && (orphanCache[index] != id)) {
            index ++;
            if (index >= orphanCache.length)
                index = 0;
        }
        return index;
    }

    /**
     * Reads the table without the monitor, using whichever array reference is current, and is true
     * only when the probe ends on this id.
     */
    public boolean isOrphanGroup(ObjectIdentifier oid) {
        long id = oid.getId();
        long[] localCache = orphanGroups;           // use a local variable in case of mid execution redefinition of cache
        return localCache[findOrphanGroupIndex(localCache, id)] == id;
    }


    public synchronized void removeOrphanGroup(ObjectIdentifier oid) {
        long id = oid.getId();
        // Removing an id zeroes its slot, then the later entries of the same probe chain are
        // placed again so each stays reachable from its first probe.
        long[] localCache = orphanGroups;           // use a local variable in case of mid execution redefinition of cache
        int index = findOrphanGroupIndex(localCache, id);
        if (localCache[index] == id) {
            localCache[index] = 0L;
            orphanGroupCount --;
            // Example: ids A and B both hash to 1005, with A at 1005 and B pushed to 1006.
            // Removing A empties 1005. The loop lifts B, probes again from 1005, finds it empty
            // and puts B back there, then stops at the next empty slot.
            for (int i = (index + 1) % localCache.length; localCache[i] != 0L; i = (i + 1) % localCache.length) {
                long anId = localCache[i];
                localCache[i] = 0L;
                localCache[findOrphanGroupIndex(localCache, anId)] = anId;
            }
        }

    }

    /**
     *   members of this class are not thread safe
     */
    static class OrphanGroupKey implements java.io.Serializable {
        /**
         * Group id carried by the key; removeEntry records it in orphanGroups instead of removing
         * anything.
         */
        long id;
        OrphanGroupKey(long l) {
            id = l;
        }
        public String toString() {
            return "OrphanGroupKey<" + id + ">";
        }
    }


    /**
     * Records that group oid has one parent, storing the pair of numeric ids and remembering
     * parentOid by its id; a group id already present keeps its first parent.
     */
    public void addOneParentGroup(ObjectIdentifier oid, ObjectIdentifier parentOid) {
        long id = oid.getId();
        long parentId = parentOid.getId();
        synchronized (this) {
	    long[] localCache = oneParentGroups;           // use a local variable in case of mid execution redefinition of cache
            int index = findOneParentGroupIndex(localCache, id);
            long presentId = localCache[index];
            if (presentId == 0L) {
                localCache[index] = id;
                // The parent id sits right after the group id, and findOneParentGroupIndex returns
                // an even index, so index + 1 stays inside the array.
                localCache[index + 1] = parentId;
                oneParentGroupCount ++;
                Long parentIdObject = new Long(parentId);
                // Only the first oid for a parent id is kept; later calls with the same parent id
                // reuse it.
                if (oneParentGroupMap.get(parentIdObject) == null) {
                    oneParentGroupMap.put(parentIdObject, parentOid);
                }
                int growAt = localCache.length / 6; // expand the CACHE at 33% full (divided by 2, because it is two longs in one/
                if (oneParentGroupCount >= growAt) {
                    // Grows like orphanGroups: 3000 longs hold up to 1500 pairs and grow to 6000
                    // once the 500th pair is added.
                    long[] newOneParentGroups = new long[localCache.length + 3000];
                    for (int i = 0; i < localCache.length; i=i+2) {
                        long anId = localCache[i];
                        if (anId != 0L) {    // rehash every remaining pair into the larger table
                            int newIndex = findOneParentGroupIndex(newOneParentGroups, anId);
                            newOneParentGroups[newIndex] = anId;
                            newOneParentGroups[newIndex + 1] = localCache[i + 1];
                        }
                    }
                        oneParentGroups = newOneParentGroups;
                }
            }
        }
    }

    /**
     * Same probing as findOrphanGroupIndex but over pairs: the start is rounded down to an even
     * index and steps by 2, so for id 7005 in 3000 longs the search starts at 1004.
     */
    private int findOneParentGroupIndex(long[] oneParentCache, long id) {
        int index = (int)( (id ^ (id >> 32)) % oneParentCache.length );
        index = index & 0xfffffffe;  // find the EVEN index
        while ((oneParentCache[index] != 0L) && (oneParentCache[index] != id)) {
            index += 2;
            if (index >= oneParentCache.length)
                index = 0;
        }
        return index;
    }

    /**
     * Returns the recorded parent's oid, or null when the group is not in the table; the array is
     * read without the monitor and only the HashMap read is synchronized.
     */
    public ObjectIdentifier hasOneParent(ObjectIdentifier oid) {
        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.hasOneParent child oid <" + oid + ">");
        }
        long id = oid.getId();
        ObjectIdentifier parentOid = null;
	long[] localCache = oneParentGroups;           // use a local variable in case of mid execution redefinition of cache
        int index = findOneParentGroupIndex(localCache, id);
        if (localCache[index] == id) {
            Long parentIdObject = new Long(localCache[index + 1]);
            synchronized (this) {
                parentOid = oneParentGroupMap.get(parentIdObject);
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("WTPrincipalCache.hasOneParent parent oid <" + parentOid + ">");
        }
        return parentOid;
    }


    /**
     * Removes a pair and re-places the following pairs of its probe chain, as removeOrphanGroup
     * does for single ids; the step of 2 stays on even indexes because the array length is always
     * a multiple of 3000.
     */
    public synchronized void removeOneParentGroup(ObjectIdentifier oid) {
        long id = oid.getId();
	long[] localCache = oneParentGroups;           // use a local variable in case of mid execution redefinition of cache
        int index = findOneParentGroupIndex(localCache, id);
        if (localCache[index] == id) {
            localCache[index] = 0L;
            localCache[index + 1] = 0L;
            oneParentGroupCount --;
            for (int i = (index + 2) % localCache.length; localCache[i] != 0L; i = (i + 2) % localCache.length) {
                long anId = localCache[i];
                long parentId = localCache[i + 1];
                localCache[i] = 0L;
                localCache[i + 1] = 0L;
                int newIndex = findOneParentGroupIndex(localCache, anId);
                localCache[newIndex] = anId;
                localCache[newIndex + 1] = parentId;
            }
        }
    }


    /**
     * Adds the user's oid to the no-organization set unless it is already there, with the check
     * and the add in one synchronized block.
     */
    public void addUserWithoutOrgs(ObjectIdentifier oid) {
        synchronized (this) {
            if (!hasUserWithoutOrg(oid)) {
                usersWithoutOrganizations.add(oid);
            }
        }
    }

    /**
     * True when the oid was recorded by addUserWithoutOrgs and has not been removed since.
     */
    public boolean hasUserWithoutOrg(ObjectIdentifier oid) {
        synchronized (this) {
            return  usersWithoutOrganizations.contains(oid);
        }
    }

    /**
     * Synchronized method; the nested hasUserWithoutOrg call re-enters the same monitor.
     */
    protected synchronized void removeUserWithoutOrg(ObjectIdentifier oid) {
        if (hasUserWithoutOrg(oid)) {
            usersWithoutOrganizations.remove(oid);
       }
    }
}
