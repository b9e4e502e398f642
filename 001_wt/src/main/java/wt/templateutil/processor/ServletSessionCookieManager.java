package wt.templateutil.processor;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.httpgw.HTTPRequest;
import wt.log4j.LogR;
import wt.session.SessionContext;
import wt.util.WTProperties;

/**
 * Manages persisted session-based data relating to user interaction with a Windchill web session.
 * Server-side implementation for storing and retrieving the Cookie-like objects across web requests.
 *
 * A new instance of {@link ServletSessionCookie} can be created by calling newCookie().
 *
 * A cookieType may be provided when requesting a cookie by calling getCookie(cookieId, cookieType).  This
 * allows for grouping cookies by related cookie types.
 *
 * The cookies of a particular cookieType may be limited to a maximum number.  When the maximum number of
 * cookies for that cookieType is exceeded, the least recently used cookie of that cookieType is removed
 * from the cookie manager and the session.
 */
public class ServletSessionCookieManager
{
	/** class name for logging */
	private static final String CLASSNAME = ServletSessionCookieManager.class.getName();

	/** Logger instance */
	private static final Logger logger =  LogR.getLogger(CLASSNAME);

	/** cookie id reserved for the base, or main viewer cookie */
	public static final String BASE = "base";

	/** Key of the MostRecentlyUsedCache containing the map of cookieIds assigned to this cookieId's cookieType */
	private static final String MRU_COOKIE_IDS_KEY = "MRUCookieIds";

	/** Property key prefix for looking up how many cookies of a given cookieType are kept.
	 *  "." + cookieType + ".maxCached" is appended to this prefix.
	 * */
	private static final String MAX_CACHED_COOKIES_PREFIX = "wt.templateutil.processor.ServletSessionCookieManager";

	/**
	 *  Default number of cookies of each cookie type to keep cached in the cookie manager.
	 */
	private static final int DEFAULT_MAX_CACHED_COOKIES = 5;



	/** hostName associated to user consistent for duration of wt session */
	private String hostName = "";

	/** sessionId of this wt session */
	private String sessionId = null;

	/** cache of the session cookies that have been retrieved directly from this manager already */
	private HashMap cookieMap = new HashMap();


	/**  cache of the global cookie associated with the new or retrieved session */
	private ServletSessionCookie globalCookie = null;

	/** Property to ignore the remote hostname address obtained from the HTTP request
	 *  and build the cookie manager just off the session. */
	public static final String IGNORE_IP_ADDRESS_WT_PROPERTY = CLASSNAME + ".ignoreIpAddress";
	/**
	 * Read once when the class loads; every manager in this JVM uses the same setting.
	 */
	public static final boolean shouldIgnoreIPAddress;
	static
	{
		boolean ignoreIPAddress = true;
		try
		{
			ignoreIPAddress = WTProperties.getLocalProperties().getProperty(IGNORE_IP_ADDRESS_WT_PROPERTY, true);
		}
		catch (IOException e)
		{
			// A failed property read makes class loading fail rather than silently choosing a
			// default.
			throw new ExceptionInInitializerError(e);
		}
		shouldIgnoreIPAddress = ignoreIPAddress;
	}


  /**
   * Constructor takes HTTPRequest from which the hostname and sessionId are determined.
   * The base, or main viewer cookie is initialized or retrieved from the session.
   */
  public ServletSessionCookieManager(HTTPRequest req)
  {
	// When the remote host is ignored, hostName stays "" so the session context is keyed by
	// sessionId alone.
	if (!shouldIgnoreIPAddress)
	  hostName = req.getProperty("cgi.remote_host");
    sessionId = req.getProperty("cgi.servlet.session");

    // get the global cookie for this session
    globalCookie = getCookie(BASE);
    // globalCookie is still null during this call, so getCookie(BASE) returns null and the session
    // cache is checked next.
    if (globalCookie == null)
    	globalCookie = (ServletSessionCookie)SessionContext.getContext(hostName, sessionId).get(BASE);
    // Only when neither this manager nor the session holds a base cookie is a new global one
    // created and saved.
    if (globalCookie == null)
      globalCookie = newCookie(BASE, true);
  }


  /**
   * Constructor takes hostname and sessionId values as necessary.
   * The base, or main viewer cookie is initialized or retrieved from the session.
   */
  public ServletSessionCookieManager(String hostName, String sessionId)
  {
	// Same host-ignoring rule as the request constructor: this.hostName stays "" when the property
	// is set.
	if (!shouldIgnoreIPAddress)
      this.hostName = hostName;
    this.sessionId = sessionId;

    // get the global cookie for this session
    globalCookie = getCookie(BASE);
    if (globalCookie == null)
    	globalCookie = (ServletSessionCookie)SessionContext.getContext(this.hostName, this.sessionId).get(BASE);
    if (globalCookie == null)
      globalCookie = newCookie(BASE, true);
  }

  /**
   * Returns the MostRecentlyUsedCookieCache, partitioned by cookieType, which tracks the
   * most recent N uses of a given cookie type.
   *
   * @param cookieType -
   *           Unique id for a given cookie type with multiple cookie instances being cached.
   * @return
   *         The most recently used cookie ids of the given cookieType, or null if cookieType is null.
   */
  private MostRecentlyUsedCookieIds getMostRecentlyUsedCookieMap(String cookieType)
  {
	// Cookies without a type are not tracked by any most-recently-used list.
	if (cookieType == null)
	{
	  return null;
	}

	  // The type-level cookie (id equal to cookieType) holds the id list, so fetching it may
	  // create it, and touching it is a no-op because its own type is null.
	  ServletSessionCookie theGlobalCookie = getCookie(cookieType);
	  MostRecentlyUsedCookieIds mruCookieIds = (MostRecentlyUsedCookieIds)theGlobalCookie.get(MRU_COOKIE_IDS_KEY);
	  if (mruCookieIds == null)
	  {
	    int maxCached;
		try
		{
		  // For example, type "viewer" reads ServletSessionCookieManager.viewer.maxCached and
		  // falls back to 5.
		  maxCached = WTProperties.getLocalProperties().getProperty(MAX_CACHED_COOKIES_PREFIX + "." + cookieType + "." + "maxCached", DEFAULT_MAX_CACHED_COOKIES);
		}
		catch (IOException e)
		{
		  e.printStackTrace();
		  throw new RuntimeException(e);
		}
		mruCookieIds = new MostRecentlyUsedCookieIds(maxCached);
	    // Stored inside the type cookie so the list persists with the session when that cookie is
	    // saved.
	    theGlobalCookie.put(MRU_COOKIE_IDS_KEY, mruCookieIds);
	  }
	  return mruCookieIds;
  }

  /**
   * Marks the MostRecentlyUsedCookieCache as dirty, so that a subsequent
   * saveCookies will persist the object in the session cache.
   */
  private void markDirtyMostRecentlyUsedCookieMap(String cookieType)
  {
    if (cookieType == null)
    {
      return ;
    }
    // Marking the type cookie dirty makes saveCookies write the updated id list back to the
    // session.
    getCookie(cookieType).setIsDirty(true);
  }


  /**
   * Called to notify that the given cookie has just been created or accessed,
   * which means that the given cookie is most recently used.  The MostRecentlyUsedCookieCache
   * for the given cookieType of this cookie is updated and marked dirty.
   *
   * A cookie evicted from that cache is removed from the cookie manager and the session.
   */
  protected void touchedCookie(ServletSessionCookie cookie)
  {
    // Untyped cookies are never counted toward any limit, so they are never evicted.
    if (cookie == null || cookie.getCookieType() == null)
    {
      return ;
    }
    MostRecentlyUsedCookieIds cache = getMostRecentlyUsedCookieMap(cookie.getCookieType());

    // Locks the per-type list so the cache and eviction steps happen as one unit on this list.
    synchronized(cache)
    {
        // Re-caching an existing id moves it to most recent; adding one past the limit returns the
        // eldest entry.
        Map.Entry evictedEntry = cache.cache(cookie.getId(), cookie.getId());
        if (evictedEntry != null)
        {
          // If a cookie was evicted from the MRU cache when we
          // called cache() above, then we should remove that cookie instance
          // from the cookie manager.
            removeCookie((String)evictedEntry.getKey());
        }
        markDirtyMostRecentlyUsedCookieMap(cookie.getCookieType());
    }
  }

  /**
   * Notifies this cookie manager that a cookie was just removed, so that the
   * appropriate MostRecentlyUsedCookieIds cache may be kept coordinated.
   */
  protected void removedCookie(ServletSessionCookie cookie)
  {
	// Keeps the id list in step when a typed cookie leaves the session, so a removed id is not
	// returned later.
	if (cookie != null && cookie.getCookieType() != null) {
      MostRecentlyUsedCookieIds cache = getMostRecentlyUsedCookieMap(cookie.getCookieType());
      synchronized(cache)
      {
          cache.uncache(cookie.getId());
          markDirtyMostRecentlyUsedCookieMap(cookie.getCookieType());
      }
    }
  }

  /**
   * Returns the cookie with the given id, looking in this manager first, then in the session cache.
   * If none is found, a new cookie of the given cookieType is created.
  */
  public ServletSessionCookie getCookie(String cookieId, String cookieType)
  {
    // The base cookie bypasses the map and the recency tracking entirely.
    if (BASE.equals(cookieId))
    {
        return globalCookie;
    }
    ServletSessionCookie cookie = (ServletSessionCookie) cookieMap.get(cookieId);
    if (cookie == null)
    {
      // no cookie in cookieMap.  was there a cookie in the session cache under that cookieId?
      cookie = (ServletSessionCookie)SessionContext.getContext(hostName, sessionId).get(cookieId);
      if (cookie == null)
      {
        // Creating a cookie saves it to the session immediately, which also touches it.
        cookie = newCookie(cookieId, false, cookieType);
      }
      // put in memory/cache.
      cookieMap.put(cookieId, cookie);
    }
    // Every lookup counts as a use, so it can evict the least recently used cookie of the same
    // type.
    touchedCookie(cookie);
    return cookie;
  }

  public ServletSessionCookie getCookie(String cookieId)
  {
    return getCookie(cookieId, null);
  }

  public List<ServletSessionCookie> getAllCookiesByType(String cookieType)
  {
	// Read directly rather than through getMostRecentlyUsedCookieMap, so asking for a type with no
	// list does not create one.
	MostRecentlyUsedCookieIds cache = (MostRecentlyUsedCookieIds)getCookie(cookieType).get(MRU_COOKIE_IDS_KEY);

    // first get a list of keys (cookie ids) so as not to manipulate the
    // list of cookies while iterating
    List ids = new ArrayList();
    // A type with no recorded cookies yields an empty list.
    if (cache == null) {
      return new ArrayList();
    }

    // Ids are collected first because getCookie below touches the cache and would reorder it while
    // iterating.
    for (Iterator itr = cache.iterator(); itr.hasNext(); )
    {
      Map.Entry entry = (Map.Entry)itr.next();
      ids.add(entry.getKey());
    }
    List list = new ArrayList();
    for (Iterator itr = ids.iterator(); itr.hasNext(); )
    {
      String key = (String)itr.next();
      list.add(getCookie(key, cookieType));
    }
    return list;
  }

  public ServletSessionCookie newCookie(String cookieId)
  {
    return newCookie(cookieId, false, null);
  }


  private ServletSessionCookie newCookie(String cookieId, boolean isGlobalCookie)
  {
    return newCookie(cookieId, isGlobalCookie, null);
  }

  private ServletSessionCookie newCookie(String cookieId, boolean isGlobalCookie, String cookieType)
  {
    ServletSessionCookie cookie = new ServletSessionCookie(cookieId, isGlobalCookie, cookieType);
    // Put in the map before saving so the manager already holds it when touchedCookie runs.
    cookieMap.put(cookieId, cookie);
    saveCookie(cookie);
    return cookie;
  }

  public void removeCookie(String cookieId)
  {
    cookieMap.remove(cookieId);
    // The session's removed object, possibly null, drives the id-list cleanup; a null return is
    // ignored.
    removedCookie( (ServletSessionCookie) SessionContext.getContext(hostName, sessionId).remove(cookieId));
  }


  /**
   * Copies the values of the sourceKey cookie into the destKey cookie, which gets the
   * cookieType of the source cookie, and saves the destKey cookie in the session cache.
   *
   * @param sourceKey
   * @param destKey
   * @return ServletSessionCookie
   */
  public ServletSessionCookie getCookieCopy(String sourceKey, String destKey)
  {
    // The cookieType assigned to the sourceKey cookie is used
    // for the destKey cookie.
    ServletSessionCookie sourceCookie = getCookie(sourceKey);
    ServletSessionCookie destCookie = getCookie(destKey, sourceCookie.getCookieType());
    destCookie.copyFrom(sourceCookie);

    // Saving clears the dirty flag that copyFrom may leave set and stores the copy in the session.
    saveCookie(destCookie);
    return destCookie;
  }

  /**
   * Stores the cookie in the session cache and clears its dirty flag.
   */
  public void saveCookie(ServletSessionCookie cookie)
  {
	// Saving also counts as a use, so it can evict another cookie of the same type.
	touchedCookie(cookie);
	SessionContext.getContext(hostName, sessionId).put(cookie.getId(), cookie);
	cookie.setIsDirty(false);
  }

  public void saveCookies()
  {
	  Iterator iter = cookieMap.keySet().iterator();
	  while(iter.hasNext())
	  {
	    ServletSessionCookie cookie = (ServletSessionCookie)cookieMap.get(iter.next());
	    if(cookie.isDirty())
	    {
	      saveCookie(cookie);
	    }
	  }
	  // The global cookie is not held in cookieMap, so it is checked separately.
	  if(globalCookie.isDirty())
	  {
	    saveCookie(globalCookie);
	  }
  }

  public void printSessionCache()
  {
	  SessionContext sessionContext = SessionContext.getContext(hostName, sessionId);
	  System.err.println("SESSION CONTEXT:");
	  for(Enumeration theEnum = sessionContext.keys(); theEnum.hasMoreElements();)
	  {
	    Object key = theEnum.nextElement();
	    Object object = sessionContext.get(key);
	    System.err.println("   ----" + key.toString() + " = " + object.toString());
	  }
  }


  /**
   * Cache of the ids of the most recently used cookies of a given cookie type, stored in the
   * session cache.  Once more than maxEntries ids are registered, the eldest entry is evicted.
   */
  static class MostRecentlyUsedCookieIds extends MostRecentlyUsedCache implements Externalizable
  {
    private int maxEntries;

    public MostRecentlyUsedCookieIds() {
      this(5);
    }

    public MostRecentlyUsedCookieIds(int maxEntries) {
      // Capacity is twice the limit so the backing map is sized for maxEntries plus growth
      // headroom.
      super(maxEntries * 2);
      this.maxEntries = maxEntries;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry entry) {
      // With maxEntries 5, adding a sixth id evicts the eldest, leaving 5.
      return this.size() > this.maxEntries;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
      // The limit is written before the entries so readExternal can restore it in the same order.
      out.writeInt(this.maxEntries);
      super.writeExternal(out);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      // Must be read in the same order writeExternal wrote it, before the inherited entries.
      this.maxEntries = in.readInt();
      super.readExternal(in);
    }
  }

}
