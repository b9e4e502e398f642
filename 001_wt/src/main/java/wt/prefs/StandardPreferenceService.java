/*
 * Serves preference reads, writes and deletes, each addressed by a node path, a context string and
 * a name. A PrefEntryCache keyed by the PrefEntrySelector's string form sits in front of the
 * database queries that PrefEntrySelector runs. Reads check the cache first, fetch every
 * cache-missing context in one batch, and store UndefinedPrefEntry placeholders for lookups that
 * found nothing, so a repeated miss is answered from the cache; the private addToCache helper
 * writes both real entries and placeholders. Writes through putAll go to the wt.preference
 * service, while updateEntry and delete work through the selector and refresh or drop the matching
 * cache key. The cache is built lazily by getPrefEntryCache and also by initialize, which
 * newStandardPreferenceService calls.
 */
package wt.prefs;

import com.infoengine.util.IEException;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.fc.ReferenceFactory;
import wt.federation.PrincipalManager.DirContext;
import wt.inf.container.WTContainer;
import wt.log4j.LogR;
import wt.method.MethodServerException;
import wt.org.GenericDirectoryContextProvider;
import wt.org.OrganizationServicesHelper;
import wt.org.WTUser;
import wt.preference.PreferenceDefinition;
import wt.services.ManagerException;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;

public class StandardPreferenceService extends StandardManager implements
		PreferenceService, Serializable {

	private static final String RESOURCE = "wt.prefs.prefsResource";
	private static final String CLASSNAME = StandardPreferenceService.class
			.getName();
	/**
	 * Created on first use by getPrefEntryCache; every read and write path reaches it only through
	 * that method.
	 */
	private PrefEntryCache prefEntryCache;
	private static boolean VERBOSE = false;
	private static boolean VERBOSE_CACHE = false;
	private static final Logger serverLogger = LogR
			.getLogger("wt.prefs");

	static {
		// Both flags default to false when the property is absent; they gate the System.out
		// tracing below.
		try {
			WTProperties wtproperties = WTProperties.getLocalProperties();
			VERBOSE = wtproperties.getProperty("wt.prefs.verbose", false);
			VERBOSE_CACHE = wtproperties.getProperty("wt.prefs.cache.verbose",
					false);
		} catch (Throwable throwable) {
			System.err.println((new StringBuilder()).append(
					"Error initializing ").append(
					StandardPreferenceService.class.getName()).toString());
			throwable.printStackTrace(System.err);
			// Rethrowing as ExceptionInInitializerError stops the class from loading when the
			// properties cannot be read, rather than leaving it running with unset flags.
			throw new ExceptionInInitializerError(throwable);
		}
	};

	public StandardPreferenceService() {
	}

	public String getConceptualClassname() {
		return CLASSNAME;

	}

	protected void performStartupProcess() {
		// A ManagerException from the parent startup is printed and swallowed, so startup carries
		// on without it.
		try {
			super.performStartupProcess();
		} catch (ManagerException e) {
			e.printStackTrace();
		}
	}

	public static StandardPreferenceService newStandardPreferenceService()
			throws WTException {
		StandardPreferenceService standardpreferenceservice = new StandardPreferenceService();
		// initialize also builds the entry cache, so an instance made here already has one.
		standardpreferenceservice.initialize();
		return standardpreferenceservice;
	}

	/**
	 * Wraps the single pair in a one-entry map and delegates to putAll, so it follows the same
	 * context rules and always returns null rather than the stored entry.
	 */
	public PrefEntry put(String node, String context, String name, String value)
			throws WTException {

		HashMap map = new HashMap(1);
		map.put(name, value);
		putAll(node, context, map);
		return null;
	}

	/**
	 * Returns the value of the entry that getEntry picks across the context list, or null when no
	 * context defines the name.
	 */
	public String get(String node, String[] context, String name)
			throws WTException {
		PrefEntry prefEntry = getEntry(node, context, name);
		if (prefEntry != null) {
			return prefEntry.getValue();
		}
		return null;
	}

	public String get(String node, String context, String name)
			throws WTException {
		return get(node, new String[] { context }, name);
	}

	public void delete(String node, String context, String name)
			throws WTException {
		PreferenceHelper.log(serverLogger, node, name);
		if (VERBOSE) {
			System.out.println("pref.delete: n=" + node + " c=" + context
					+ " k=" + name);
		}
		try {
			PrefEntrySelector selector = PrefEntrySelector
					.newPrefEntrySelector();
			// Nodes are normalised to a leading slash so the cache key matches the one the read
			// paths build for the same preference.
			selector.setNode(node.startsWith("/") ? node : "/" + node);
			selector.setContext(context);
			selector.setName(name);
			if (VERBOSE_CACHE) {
				System.out
						.println("PrefCache: remove key="
								+ selector.toString());
			}
			// The cached key is dropped before the database delete; if the delete throws, the
			// cache holds nothing for the key and the next read goes back to the database.
			getPrefEntryCache().remove(selector.toString());
			selector.delete();
		} catch (WTException e) {
			throw e;
		}
	}

	public String[] children(String node, String[] context) throws WTException {
		PreferenceHelper.log(serverLogger, node, null);
		String childrenNodeNames[] = null;
		try {
			PrefEntrySelector selector = PrefEntrySelector
					.newPrefEntrySelector();
			selector.setNode(node);
			// The name is set to the empty string, not null, before asking the selector for child
			// node names.
			selector.setName("");
			childrenNodeNames = selector.children(context);
		} catch (WTException e) {
			// A WTException is printed and swallowed, so callers get null instead of an exception
			// when the lookup fails.
			e.printStackTrace();
		}
		return childrenNodeNames;
	}

	public String[] keys(String node, String[] context) throws WTException {
		PreferenceHelper.log(serverLogger, node, null);
		// A null name makes getEntries return every entry under the node for all the contexts, and
		// that array is never null, so the loop is safe on no results.
		PrefEntry[] prefEntries = getEntries(node, context, (String) null);
		String[] names = new String[prefEntries.length];
		for (int i = 0; i < prefEntries.length; i++) {
			// One name per returned entry with no de-duplication, so a name set in several
			// contexts may appear more than once.
			names[i] = prefEntries[i].getName();
		}
		return names;
	}

	/**
	 * Returns the entry from the earliest context in array order that has a defined value.
	 * Contexts are walked in order: a cached placeholder is skipped, a cached real entry is
	 * returned at once if the database has not been queried yet, and a cache miss loads all
	 * contexts in one getAllEntries call, at most once, and caches the result for that context.
	 */
	public PrefEntry getEntry(String node, String[] context, String name)
			throws WTException {
		PreferenceHelper.log(serverLogger, node, name);
		PrefEntry returnValue = null;
		PrefEntry cacheValue = null;
		boolean IsFound = false;
		boolean IsContainerImplictPreferenceLoaded = false;
		PrefEntry containerImplictPreference[] = null;
		for (int i = 0; i < context.length; i++) {
			PrefEntrySelector selector = PrefEntrySelector
					.newPrefEntrySelector();
			selector.setNode(node.startsWith("/") ? node : "/" + node);
			selector.setContext(context[i]);
			selector.setName(name);
			cacheValue = (PrefEntry) getPrefEntryCache().get(
					selector.toString());
			// if the key was used to resolve a Undefined then we ignore it.
			// else lookup the database for the select Entry and add to cache.
			if (cacheValue != null && cacheValue instanceof UndefinedPrefEntry) {
				// A placeholder means an earlier lookup already found nothing for this context, so
				// the database is not asked again.
				continue;
			}
			if (cacheValue == null) {
				if (IsContainerImplictPreferenceLoaded == false) {
					containerImplictPreference = PrefEntrySelector
							.getAllEntries(node, context, name);
					IsContainerImplictPreferenceLoaded = true;
				}
				if (!IsFound) {
					// Example: for contexts [A, B] with A uncached and B cached, A triggers the
					// batch load; if A exists it is returned and B's hit is ignored, otherwise A
					// is cached as undefined and B's cached entry is returned.
					returnValue = addToCache(containerImplictPreference,
							context[i], selector, name, IsFound);
					if (returnValue != null) {
						IsFound = true;
					}
				} else {
					// Once a result is found, later misses are still cached from the same batch so
					// future lookups for those contexts hit the cache.
					addToCache(containerImplictPreference, context[i],
							selector, name, IsFound);
				}
			} else {
				if (IsContainerImplictPreferenceLoaded == false) {
					// Before any database load the first cached hit already is the earliest
					// defined context, so the loop can stop here.
					return cacheValue;
				} else if (!IsFound) {
					returnValue = cacheValue;
					IsFound = true;
				}
			}
		}
		return returnValue;
	}

	public PrefEntry getEntry(String node, String context, String name)
			throws WTException {
		PreferenceHelper.log(serverLogger, node, name);
		PrefEntry prefEntry = null;
		try {
			PrefEntrySelector selector = PrefEntrySelector
					.newPrefEntrySelector();
			selector.setNode(node.startsWith("/") ? node : "/" + node);
			selector.setContext(context);
			selector.setName(name);
			prefEntry = (PrefEntry) getPrefEntryCache().get(selector.toString());
			boolean IsFound = false;
			// A cached placeholder means a known miss, answered with null without touching the
			// database.
			if (prefEntry != null && prefEntry instanceof UndefinedPrefEntry) {
				return null;
			}
			// IsFound is never set to true in this method, so this returns only when a real entry
			// was cached.
			if (prefEntry != null || IsFound == true) {
				return prefEntry;
			}

			if (VERBOSE_CACHE) {
				System.out.println("cache miss.");
			}

			// Cache miss: a single database query for this node, context and name.
			prefEntry = selector.getEntry();
			if (prefEntry != null) {
				if (VERBOSE_CACHE) {
					System.out.println("PrefCache: key=" + selector.toString()
							+ " value=" + prefEntry.getValue());
				}
				getPrefEntryCache().putLocalEntry(selector.toString(),
						prefEntry);
			} else {
				// cache the miss as undefined; the caller still gets null
				PrefEntry fakeEntry = new UndefinedPrefEntry(PrefsUtil.parent(node), PrefsUtil.node(node), context, name,"\uffff");
				if (VERBOSE_CACHE) {
					System.out.println("PrefCache: key=" + selector.toString() 
								+ " value=Undefined");
				}
				getPrefEntryCache().putLocalEntry(selector.toString(),
						fakeEntry);				
			}
		} catch (WTException e) {
			// A WTException is printed and swallowed; the caller gets whatever prefEntry held at
			// that point, often null.
			e.printStackTrace();
		}
		return prefEntry;
	}

	/**
	 * With a name, cached entries are collected per context and only the contexts that missed are
	 * fetched together; without a name, every entry under the node is fetched for all contexts and
	 * cached. Never returns null: no match yields an empty array.
	 */
	public PrefEntry[] getEntries(String node, String[] context, String name)
			throws WTException {
		PreferenceHelper.log(serverLogger, node, name);
		PrefEntry prefEntry = null;
		PrefEntry[] prefEntries = null;
		PrefEntry[] returnValue = null;
		PrefEntrySelector selector = PrefEntrySelector.newPrefEntrySelector();
		selector.setNode(node.startsWith("/") ? node : "/" + node);
		if (name != null) {
			ArrayList arrayList = new ArrayList();
			ArrayList contextsNotInCache = new ArrayList();

			for (int i = 0; i < context.length; i++) {
				selector.setContext(context[i]);
				selector.setName(name);
				prefEntry = (PrefEntry) getPrefEntryCache().get(
						selector.toString());
				if (prefEntry != null) {
					// for Undefined
					if (prefEntry instanceof UndefinedPrefEntry) {
						continue;
					}

					if (VERBOSE_CACHE) {
						System.out.println("PrefCache: cache hit key="
								+ selector.toString() + " value="
								+ prefEntry.getValue());
					}

					// Cached hits are added first and fetched entries after them, so the result
					// follows context order only within each group.
					arrayList.add(prefEntry);
				} else {
					if (VERBOSE_CACHE) {
						System.out.println("PrefCache: cache miss key="
								+ selector.toString());
					}
					// remember the context to fetch it from the database
					contextsNotInCache.add(context[i]);
				}
			}

			// do optimized fetch for multiple targets
			if (contextsNotInCache.size() > 0) {
				String contextNotInCacheArray[] = (String[]) contextsNotInCache
						.toArray(new String[0]);
				prefEntries = PrefEntrySelector.getAllEntries(node,
						contextNotInCacheArray, name);
				for (int i = 0; i < contextNotInCacheArray.length; i++) {
					selector.setContext(contextNotInCacheArray[i]);
					selector.setName(name);
					// skipReturn is false but the return value is unused; the entry is read back
					// from the cache instead, where addToCache left either the entry or a
					// placeholder.
					addToCache(prefEntries, contextNotInCacheArray[i],
							selector, name, false);
					prefEntry = (PrefEntry) getPrefEntryCache().get(
							selector.toString());
					if (prefEntry != null
							&& !(prefEntry instanceof UndefinedPrefEntry)) {
						arrayList.add(prefEntry);
					}
				}
			}

			if (arrayList.size() != 0) {
				returnValue = (PrefEntry[]) arrayList.toArray(new PrefEntry[0]);
			}
		} else {
			prefEntries = PrefEntrySelector
					.getAllEntries(node, context, name);
			for (int i = 0; i < context.length; i++) {
				selector.setContext(context[i]);
				selector.setName(name);
				// addToCache in all-names mode resets the selector's name per entry, so the name
				// is set again on each pass.
				addToCache(prefEntries, context[i], selector, name, false);
			}
			// The raw database array is returned as is, including entries from every context.
			returnValue = prefEntries;
		}
		if (returnValue == null) {
			returnValue = new PrefEntry[0];
		}
		return returnValue;
	}

	public PrefEntry[] getEntries(String node, String context, String name)
			throws WTException {
		PreferenceHelper.log(serverLogger, node, name);
		PrefEntry prefEntries[] = null;
		PrefEntrySelector selector = PrefEntrySelector.newPrefEntrySelector();
		selector.setNode(node.startsWith("/") ? node : "/" + node);
		selector.setContext(context);
		selector.setName(name);
		PrefEntry prefEntry = null;
		// With a name this method returns at most one entry, and returns null rather than an empty
		// array when the name is undefined.
		if (name != null) {
			if ((prefEntry = (PrefEntry) getPrefEntryCache().get(
					selector.toString())) != null) {
				if (prefEntry instanceof UndefinedPrefEntry) {
					return prefEntries;
				} else {
					prefEntries = new PrefEntry[1];
					prefEntries[0] = prefEntry;
					return prefEntries;
				}
			} else {
				// getEntry fills the cache for this key, caching a placeholder on a miss, so a
				// second call takes the cache branch.
				prefEntry = getEntry(node, context, name);
				if (prefEntry != null) {
					prefEntries = new PrefEntry[] { prefEntry };
				}
				return prefEntries;
			}
		} else {
			// Without a name all entries for this one context are read from the database and
			// cached, and each name not found is cached as undefined.
			prefEntries = selector.getEntries();
			addToCache(prefEntries, context, selector, name, false);
			return prefEntries;
		}
	}

	public void updateEntry(PrefEntry entry) throws WTException {
		try {
			PreferenceHelper.log(serverLogger, entry.getParent() + '/'
					+ entry.getNode(), entry.getName());

			PrefEntry prefEntry = null;
			PrefEntrySelector selector = PrefEntrySelector
					.newPrefEntrySelector();
			// Rebuilds the absolute node path from parent and node: parent "wt" with node "search"
			// gives "/wt/search", an empty parent with node "search" gives "/search", and empty
			// parent and node give "/".
			if (entry.getParent() == null || entry.getParent().equals("")) {
				if (entry.getNode() != null && !entry.getNode().equals("")) {
					if (entry.getNode().startsWith("/")) {
						selector.setNode(entry.getNode());
					} else {
						selector.setNode("/" + entry.getNode());
					}
				} else {
					selector.setNode("/");
				}
			} else if (entry.getParent().startsWith("/")) {
				selector.setNode(entry.getParent() + "/" + entry.getNode());
			} else {
				selector.setNode("/" + entry.getParent() + "/" + entry.getNode());
			}
			selector.setContext(entry.getContext());
			selector.setName(entry.getName());
			// if the cache has unDefPref entry only then just update.
			if (entry instanceof UndefinedPrefEntry) {
				// A placeholder entry is updated by value alone through the selector, while a real
				// entry is handed to the selector together with its value.
				prefEntry = selector.update(entry.getValue());
			} else {
				prefEntry = selector.update(entry, entry.getValue());
			}
			if (VERBOSE_CACHE) {
				System.out.println("PrefCache: key=" + selector.toString()
						+ " value=" + prefEntry.getValue());
			}
			// The stored entry replaces any placeholder under this key; writes use put while the
			// read paths use putLocalEntry.
			getPrefEntryCache().put(selector.toString(), prefEntry);
		} catch (WTException e) {
			throw e;
		}
	}

	/**
	 * Lazy creation; a RemoteException from the cache constructor is rethrown as an unchecked
	 * MethodServerException.
	 */
	private PrefEntryCache getPrefEntryCache() {
		if (prefEntryCache == null) {
			try {
				prefEntryCache = new PrefEntryCache();
				if (VERBOSE) {
					System.out
							.println(">>>> New PrefEntryCache created for caching PrefEntries");
				}
			} catch (RemoteException ex) {
				throw new MethodServerException(
						"Unable to create pref entry cache", ex);
			}
		}
		return prefEntryCache;
	}

	protected void initialize() throws WTException {
		super.initialize();
		getPrefEntryCache();
	}

	/**
	 * Caches, under the selector's key, the entries in prefEntries whose context equals the given
	 * one. With a name, it returns the last such entry unless skipReturn is set, and caches a
	 * placeholder when none matched or the array is null. With a null name it keys each match by
	 * its own name and caches placeholders for names seen under other contexts but absent here.
	 * The selector's name is changed in that mode, so callers set it again before reuse.
	 */
	private PrefEntry addToCache(PrefEntry prefEntries[], String context,
			PrefEntrySelector selector, String name, boolean skipReturn)
			throws WTException {
		PrefEntry returnValue = null;
		boolean isAllContexts = name == null ? true : false;
		Hashtable hashtable = null;
		if (isAllContexts) {
			hashtable = new Hashtable();
		}
		if (prefEntries != null) {
			boolean IsContainExist = false;
			for (int i = 0; i < prefEntries.length; i++) {
				if (prefEntries[i] != null) {
					// Records every entry name seen in any context as not yet found here; a null
					// name is stored as "" because Hashtable rejects null keys.
					if (isAllContexts
							&& !hashtable
									.containsKey(prefEntries[i].getName() == null ? ""
											: prefEntries[i].getName())) {
						hashtable.put(prefEntries[i].getName() == null ? ""
								: prefEntries[i].getName(), new Boolean(false));
					}
					if (context.equals(prefEntries[i].getContext())) {
						if (isAllContexts) {
							hashtable.put(prefEntries[i].getName() == null ? ""
									: prefEntries[i].getName(), new Boolean(
									true));
							// The selector name is switched to the entry's name so the cache key
							// is specific to that preference rather than to the whole node.
							selector.setName(prefEntries[i].getName());
						}
						if (VERBOSE_CACHE) {
							System.out.println("PrefCache@@addToCache: key="
									+ selector.toString() + " value="
									+ prefEntries[i].getValue());
						}
						getPrefEntryCache().putLocalEntry(selector.toString(),
								prefEntries[i]);
						IsContainExist = true;
						if (!skipReturn) {
							// No break follows, so if several entries share this context the last
							// one is returned.
							returnValue = prefEntries[i];
						}
					}
				}
			}
			if (isAllContexts) {
				for (Enumeration e = hashtable.keys(); e.hasMoreElements();) {
					String prefEntryName = (String) e.nextElement();
					if (!((Boolean) hashtable.get(prefEntryName))
							.booleanValue()) {
						// "" is turned back into null here so the key matches the one built for an
						// entry with a null name.
						selector.setName(prefEntryName.equals("") ? null
								: prefEntryName);
						// An existing cache value, real or placeholder, is left untouched; only
						// names with no cached value get a placeholder.
						if (getPrefEntryCache().get(selector.toString()) == null) {
							PrefEntry fakeEntry = new UndefinedPrefEntry(
									PrefsUtil.parent(selector.getNode()),
									PrefsUtil.node(selector.getNode()),
									context, prefEntryName,"\uffff");
							if (VERBOSE_CACHE) {
								System.out
										.println("PrefCache@@addToCache: key="
												+ selector.toString()
												+ " value=UnDefined");
							}
							getPrefEntryCache().putLocalEntry(
									selector.toString(), fakeEntry);
						}
					}
				}
			} else if (IsContainExist == false) {
				PrefEntry fakeEntry = new UndefinedPrefEntry(PrefsUtil
						.parent(selector.getNode()), PrefsUtil.node(selector
						.getNode()), context, name,"\uffff");
				if (VERBOSE_CACHE) {
					System.out.println("PrefCache@@addToCache: key="
							+ selector.toString() + " value=UnDefined");
				}
				getPrefEntryCache().putLocalEntry(selector.toString(),
						fakeEntry);
			}
		} else if (name != null) { // fill to undefined if for single prefEntry
									// not resolved
			PrefEntry fakeEntry = new UndefinedPrefEntry(PrefsUtil
					.parent(selector.getNode()), PrefsUtil.node(selector
					.getNode()), context, name,"\uffff");
			if (VERBOSE_CACHE) {
				System.out.println("PrefCache@@addToCache: key="
						+ selector.toString() + " value=UnDefined");
			}
			getPrefEntryCache().putLocalEntry(selector.toString(), fakeEntry);
		}
		return returnValue;
	}

	public HashMap putAll(String node, String context, HashMap attrMap)
			throws WTException {

		HashMap insertedMap = attrMap;
		String userName = null;
		String containerRef = null;
		WTUser preferredUser = null;
		WTContainer preferredContainer = null;

		if (context == null) {
			// A null context is treated as the current user's context.
			context = "$USER";
		}

		Set set = (Set) attrMap.keySet();
		for (Iterator iterator = set.iterator(); iterator.hasNext();) {
			String name = (String) iterator.next();
			String value = (String) attrMap.get(name);
			// The preference key is the node path joined to the name with a slash, and it is
			// checked and written once per map entry.
			String fullNodeName = node + "/" + name;
			if (context.startsWith("$USER")) {
				// For "$USER:u1" this yields "u1"; with no colon, indexOf gives -1 and the whole
				// context is taken, but the branch below then picks the current user.
				userName = context.substring(context.indexOf(":") + 1);
				WTUser currentUser = (WTUser) SessionHelper.getPrincipal();
		
				if (context.indexOf(":") < 0 || currentUser.getName().equals(userName)) {
					preferredUser = currentUser;
				} else {
					try {
				// Another user's name is resolved through the directory of the default JNDI
				// adapter; an IOException from that lookup is wrapped in a WTException.
				preferredUser = OrganizationServicesHelper.manager.getUser(
								userName, new GenericDirectoryContextProvider(
										new String[] { DirContext
												.getDefaultJNDIAdapter() }));
						serverLogger.debug("Located user " + userName);
					} catch (IOException ioe) {
						throw new WTException(ioe);
					}
				}
			} else if (context.startsWith("$CONTAINER")
					|| context.startsWith("@CONTAINER")) {
				// The text after "OR:" is taken as the object reference string and resolved
				// through ReferenceFactory to the container.
				containerRef = context.substring(context.indexOf("OR:") + 3);		
				try {
					ReferenceFactory rf = new ReferenceFactory();
					preferredContainer = (WTContainer) rf.getReference(
							containerRef).getObject();
				} catch (WTRuntimeException wtre) {
					throw new WTException(wtre);
				} catch (WTException wte) {
					throw wte;
				}
			}

			serverLogger.debug("WTPreference.put(" + fullNodeName + "," + value
					+ "):" + userName + ":" + containerRef + ":" + context);
            
			PreferenceDefinition def = wt.preference.PreferenceHelper.service.getPreferenceDefinition(fullNodeName);
            try {
                // unknown preferences get an unassigned definition first
                if ( def == null )
                {
                    // A key without a definition gets one under the "Unassigned" category,
                    // creating that category and the client first when absent, with the given
                    // value as its default and a client link.
                    if ( wt.preference.PreferenceHelper.service.getPreferenceCategory("Unassigned") == null )
                        wt.preference.PreferenceHelper.service.createPreferenceCategory("Unassigned", null,
                                "wt.preference.preferenceResource",
                                "UNASSIGNED_WITH_NAME",
                                "wt.preference.preferenceResource",
                                "UNASSIGNED_WITH_NAME");
                    if ( wt.preference.PreferenceHelper.service.getPreferenceClient("WINDCHILL") == null )
                        wt.preference.PreferenceHelper.service.createPreferenceClient("WINDCHILL", null,
                                "wt.preference.preferenceResource",
                                "UNASSIGNED_WITH_NAME",
                                "wt.preference.preferenceResource",
                                "UNASSIGNED_WITH_NAME");
    
    				wt.preference.PreferenceHelper.service.createPreferenceDefinition(fullNodeName,"Unassigned",
    						"wt.preference.preferenceResource",
    						"UNASSIGNED_WITH_NAME",
    						"wt.preference.preferenceResource",
    						"UNASSIGNED_WITH_NAME",
    						"wt.preference.preferenceResource",
    						"UNASSIGNED_WITH_NAME",
    						1,
    						"com.ptc.windchill.enterprise.preference.handler.StringPreferenceValueHandler",
    						value);
                    wt.preference.PreferenceHelper.service.setClientDefinitionLink(fullNodeName, "WINDCHILL");
                }
        
    			// Only a context starting with "@", such as "@CONTAINER", writes a hard value; "$"
    			// contexts write soft ones.
    			Boolean isHard = new Boolean(context.startsWith("@"));
    			// Contexts other than user or container forms reach neither lookup, so the value
    			// is set at the top level with the hard flag.
    			if ((preferredContainer == null) && (preferredUser == null)) {
    				wt.preference.PreferenceHelper.service.setValue(fullNodeName, value, isHard);
    			} else if (preferredUser != null) {
    				wt.preference.PreferenceHelper.service.setValue(fullNodeName, value,
    						preferredUser);
    			} else if (preferredContainer != null) {
    				wt.preference.PreferenceHelper.service.setValue(fullNodeName, value, isHard,
    						preferredContainer);
    			}
    		} catch (Exception ex) {				
    				// Any failure, checked or not, reaches the caller as a WTException; entries
    				// earlier in the map have already been written.
    				throw (ex instanceof WTException) ? (WTException) ex : new WTException(ex);
    		}
    	}
    	// The input map is returned unchanged, not a copy holding only the stored values.
    	return insertedMap;
    }
	
	/**
	 * Uses the node's full name and context mask; a null names array fetches every entry under the
	 * node, otherwise one lookup per name.
	 */
	public PrefEntry[] getAll(WTPreferences node, String[] names)
    throws WTException
    {
        PrefEntry entry[] = null;
        if(names != null)
            entry = getEntries(node.fullName(), node.getContextMask(), names);
        else
            entry = getEntries(node.fullName(), node.getContextMask(), (String)null);             
        return entry;
    }
	
	/**
	 * Each element of nodes is passed as the preference name, not as a node path, and all lookups
	 * share the same parent and context list.
	 */
	public PrefEntry[] getEntries(String parent, String[] context, String[] nodes)
    throws WTException
    {
        ArrayList entryResult = new ArrayList();
        int length = 0;
        for(int i = 0; i < nodes.length; i++)
        {
            PrefEntry entry[] = getEntries(parent, context, nodes[i]);
            if(entry != null)
            {
                entryResult.add(entry);
                length += entry.length;
            }
        }

        // Sized from the summed lengths: names yielding 2 and 1 entries give an array of 3, copied
        // at offsets 0 and 2.
        PrefEntry prefEntry[] = new PrefEntry[length];
        int nextAvailablePosition = 0;
        for(int i = 0; i < entryResult.size(); i++)
        {
            PrefEntry entry[] = (PrefEntry[])entryResult.get(i);
            System.arraycopy(entry, 0, prefEntry, nextAvailablePosition, entry.length);
            nextAvailablePosition += entry.length;
        }

        return prefEntry;
    }
}
