/*
 * Stores and reads named preferences through a database-backed preference service, organised as a
 * tree of nodes whose full names prefix each key. Reads go through the context mask, a list of
 * "$USER", "$CONTAINER" and "$DEFAULT" style entries that pick the user and container whose value
 * applies. Writes and removals are steered by the edit context, where a leading "@" requests a
 * locked value. Each write creates a missing preference definition, with its category and client,
 * before the value is set. getEntry keeps a per-node Hashtable cache of PrefEntry objects keyed by
 * node name plus context, filled from the server on a miss.
 */
package wt.prefs;

import com.infoengine.util.IEException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.federation.PrincipalManager.DirContext;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.log4j.LogR;
import wt.method.RemoteMethodServer;
import wt.org.GenericDirectoryContextProvider;
import wt.org.OrganizationServicesHelper;
import wt.org.WTUser;
import wt.preference.PreferenceDefinition;
import wt.preference.PreferenceInstance;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ServiceFactory;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;

/*
 * WTPreferences is used for storing and accessing preferences kept
 *     in the database via the preference service.
 *
 * WTPreferences extends the Preferences class and implements the
 *     methods of its abstract parent.
 **/
public class WTPreferences extends Preferences implements java.io.Serializable {

    private static final String RESOURCE = "wt.prefs.prefsResource";
    private static final String CLASSNAME = WTPreferences.class.getName();

    /**
     * Cache of PrefEntry objects keyed by createCacheKey(node, context); getEntry, containsKey and
     * clear skip it when it is null.
     */
    private Hashtable entries = new Hashtable();
    /**
     * Ordered context entries read by get, put and getEntry; the constructor sets it to {"$USER",
     * "$DEFAULT"}.
     */
    private String[] contextMask = null;
    /**
     * Context used by put, putAll(HashMap) and remove to choose the user, container or site level;
     * setEditContext turns null into "$USER".
     */
    private String editContext = null;
    public static final String DIVISION_CONTEXT = "$DIVISION";
    public static final String DIVISION_POLICY_CONTEXT = "@DIVISION";
    public static final String USER_CONTEXT = "$USER";
    public static final String DEFAULT_CONTEXT = "$DEFAULT";
    public static final String CONTAINER_CONTEXT = "$CONTAINER";
    public static final String CONTAINER_POLICY_CONTEXT = "@CONTAINER";
    /**
     * Session principal name, filled lazily by getUser and kept for the life of this node.
     */
    private String user = null;

    /**
     * Server-side service that getEntry queries on a cache miss; it is looked up once for the
     * whole class.
     */
    private static PreferenceService preferenceService;
    private static boolean VERBOSE, CACHE_VERBOSE, NEW_PREFERENCE_CALL;
    private boolean CACHE_COMPLETE;

    static {
        // Any failure here becomes an ExceptionInInitializerError, so the class cannot be used
        // until the service and local properties can be loaded.
        try {
            preferenceService = (PreferenceService)ServiceFactory.getService(PreferenceService.class);
            WTProperties wtProp = WTProperties.getLocalProperties();
            VERBOSE = wtProp.getProperty("wt.prefs.verbose", false);
            NEW_PREFERENCE_CALL = wtProp.getProperty("wt.prefs.newPreferenceCall", true);
            // Only CACHE_VERBOSE is read by the code below, in getEntry, to dump the cache to
            // standard output.
            CACHE_VERBOSE = wtProp.getProperty("wt.prefs.cache.verbose", false);
        } catch (Throwable t) {
            System.err.println("Error initializing " + CLASSNAME);
            t.printStackTrace(System.err);
            throw new ExceptionInInitializerError(t);
        }
    } // static

    /**
    * Gets the context under which this node will search for other nodes.
    *
    * @return  Context mask for this node.
    */
    public String[] getContextMask() {
	return contextMask;
    }

    /**
    * Sets the context under which this node will search for other nodes.
    *
    * @param   contextMask Context mask for this node.
    */
    public void setContextMask(String[] contextMask) {
        this.contextMask = contextMask;
        // refresh() has an empty body in this class, so changing the mask does not clear cached
        // entries.
        refresh();
    }

    /**
    * Gets the context under which puts will occur.
    *
    * @return  Edit context for this node.
    */
    public String getEditContext() {
	return editContext;
    }

    /**
    * Sets the context under which puts will occur.
    * A leading "@" marks a locked value; null selects the user context.
    *
    * @param  editContext String value that sets the preference context.
    */
    public void setEditContext(String editContext) {
        if (editContext == null) { editContext = USER_CONTEXT; }
        this.editContext = editContext;
    }

    /**
     * Delegates with no parent, an empty name and live set to false, so a cache is built only when
     * not running in the method server.
     */
    protected WTPreferences() {
        this(null, "", false);
    }

    protected WTPreferences(Preferences parent, String name) {
        this (parent, name, false);
    }


    /**
    * Does nothing.
    **/
    public void preload() {

    }

    /**
    * Does nothing.
    **/
    public void preload(String[] names) {
        return;
    }

    /**
    * Returns a String with the context (global or user level) of the
    * stored preference instance, e.g. "$USER:" followed by the user name.
    * The name param is the preference key.
    **/
    public String getContext(String name) {
	// Stays null, and is returned as null, when no instance exists, when the type code matches
	// none of the branches, or when the lookup throws.
	String context = null;

	try {
	    ReferenceFactory factory = new ReferenceFactory();
	    String fullname = fullName() + "/" + name;
	    // Looks up the single stored instance for this node's full key name under the fixed client
	    // name.
	    PreferenceInstance instance = wt.preference.PreferenceHelper.service.getPreferenceInstance(fullname, "WINDCHILL");
		    
	    // no instance stored for this key
	    if (instance == null) { return null; }

	    // A locked instance yields the "@" prefix and an unlocked one yields "$", giving strings
	    // such as "@CONTAINER:..." or "$USER:...".
	    String lock = instance.getLocked().booleanValue() ? "@" : "$";
	    WTUser user;
	    WTContainer container;
	    WTContainer realContainer;
	    Integer type = instance.getInstanceType();

	    container = instance.getWTContainer();
	    user = instance.getWTUser();

	    // Type codes 2, 8 and 4 produce a container context and 16 a user context; for code 2 the
	    // container comes from the exchange reference rather than from the instance.
	    if (type.equals(2)) {
		realContainer = WTContainerHelper.service.getExchangeRef().getReferencedContainer();
		context = lock + "CONTAINER:" + 
			    realContainer.getName() + ":" + 
			    factory.getReferenceString(realContainer);
	    } else if (type.equals(8)) {
                // The result has the form prefix + "CONTAINER:" + container name + ":" + reference
                // string, so callers can match on the prefix alone.
                context = lock + "CONTAINER:" + container.getName() + ":" + factory.getReferenceString(container);
            } else if (type.equals(4)) {
                context = lock + "CONTAINER:" + container.getName() + ":" + factory.getReferenceString(container);
            } else if (type.equals(16)) {
                context = lock + "USER:" + user.getName();
            } // end else
	} catch (WTException e) {
	    e.printStackTrace();
	}
	return context;
    }

    /**
    * Tests whether the stored context of the node matches the given context.
    *
    **/
    public boolean isContext(String node, String context) {
	String archContext;

	// Contexts starting with "$", "@DIVISION" or "@CONTAINER" are matched as prefixes, so "$USER"
	// matches "$USER:alice". getContext only builds strings starting with $CONTAINER, @CONTAINER,
	// $USER or @USER, so a context such as "$DEFAULT" never matches.
	if (context.startsWith("$") ||
	    context.startsWith(DIVISION_POLICY_CONTEXT) ||
	    context.startsWith(CONTAINER_POLICY_CONTEXT)) {

	    archContext = getContext(node);
	    return archContext != null && archContext.startsWith(context);
	}
	// Any other context, such as "@USER:alice", has to equal the stored context exactly.
	archContext = getContext(node);
	return context.equals(archContext);
    }

    /**
    * A method to tell if the stored preference is the result of a user set
    * context. Checks to see if its context starts with the
    * USER_CONTEXT var.
    **/
    public boolean isUserContext(String node) {
	// Prefix match on "$USER", so "$USER:alice" counts but a locked "@USER:alice" does not.
	return isContext(node, USER_CONTEXT);
    }

	/**
	* Puts a bunch of preferences of keys/values into the store.
	**/
	public void putAll(String putContext, HashMap keyValues) throws WTException {

        String userName = null;
        String wtContainerRef = null;
        WTUser user = null;
        WTContainer container = null;

        // A null context falls back to the session user's level, the same default setEditContext
        // applies.
        if (putContext == null) {
            putContext = USER_CONTEXT;
        } // end if
        if (putContext.startsWith(USER_CONTEXT)) {
            // For "$USER:bob" the colon is at index 5 and userName becomes "bob"; for a bare
            // "$USER" the colon index is -1 and the session user is used.
            int colon = putContext.indexOf(":");
            userName = putContext.substring(colon + 1);
            WTUser sessionUser = (WTUser)SessionHelper.getPrincipal();

            if (colon < 0 || sessionUser.getName().equals(userName)) {
                user = sessionUser;
            } else {
                try {
                    // A user other than the session user is fetched from the default directory
                    // adapter; every failure is rethrown as a WTException, keeping the
                    // IEException's localized message when there is one.
                    user = OrganizationServicesHelper.manager.getUser(userName,
                            new GenericDirectoryContextProvider(new String[] { DirContext.getDefaultJNDIAdapter() }));
                    serverLogger.debug("Located user " + userName);
                } catch (java.io.IOException ioe) {
	            throw new WTException(ioe);
                } catch (Exception e) {
                    if (e instanceof IEException) {
                        throw new WTException(((IEException)e).getLocalizedMessage());
                    }
                    throw new WTException(e);
                }
            }
	} else if (putContext.startsWith(CONTAINER_CONTEXT) || putContext.startsWith(CONTAINER_POLICY_CONTEXT)) {
            // Everything after the first "OR:" is passed to ReferenceFactory as the container's
            // reference string.
            int container_or = putContext.indexOf("OR:");
            wtContainerRef = putContext.substring(container_or + 3);
            try {
                ReferenceFactory factory = new ReferenceFactory();
                WTReference ref = factory.getReference(wtContainerRef);
                container = (WTContainer)(ref.getObject());
            } catch (WTRuntimeException wrte) {
                throw new WTException(wrte);
            } catch (WTException wte) {
                throw wte;
            }
        } // end else if

        // Entries are written one at a time, so an exception on one key stops the loop and leaves
        // the keys written before it stored.
        Iterator itr = keyValues.keySet().iterator();
        while (itr.hasNext()) {
            String key = (String)itr.next();
            String value = (String)keyValues.get(key);
            String fullName = fullName() + "/" + key;

            serverLogger.debug("WTPreference.put(" + fullName + "," + value + "):" + userName + ":" + wtContainerRef + ":" + getEditContext());

            PreferenceDefinition pd = wt.preference.PreferenceHelper.service.getPreferenceDefinition(fullName);
            try {
                // A key with no definition gets one on first write. The "Unassigned" category and
                // the client must exist before the definition can be created and linked to them.
                if (pd == null) {
    		    // create a PreferenceDefinition specifically for this key and node.
    		    if (wt.preference.PreferenceHelper.service.getPreferenceCategory("Unassigned") == null) {
                        wt.preference.PreferenceHelper.service.createPreferenceCategory("Unassigned",
                                                                          null,
                                                                          "wt.preference.preferenceResource",
                                                                          "UNASSIGNED_WITH_NAME",
                                                                          "wt.preference.preferenceResource",
                                                                          "UNASSIGNED_WITH_NAME");
                    } // end if
                    if (wt.preference.PreferenceHelper.service.getPreferenceClient("WINDCHILL") == null) {
                        wt.preference.PreferenceHelper.service.createPreferenceClient("WINDCHILL",
                                                                        null,
                                                                        "wt.preference.preferenceResource",
                                                                        "UNASSIGNED_WITH_NAME",
                                                                        "wt.preference.preferenceResource",
                                                                        "UNASSIGNED_WITH_NAME");
                    } // end if
                    // The value being written also becomes the new definition's default value,
                    // stored as a string preference.
                    wt.preference.PreferenceHelper.service.createPreferenceDefinition(fullName,
                                                                        "Unassigned",
                                                                        "wt.preference.preferenceResource",
                                                                        "UNASSIGNED_WITH_NAME",
                                                                        "wt.preference.preferenceResource",
                                                                        "UNASSIGNED_WITH_NAME",
                                                                        "wt.preference.preferenceResource",
                                                                        "UNASSIGNED_WITH_NAME",
                                                                        1,
                                                                        "com.ptc.windchill.enterprise.preference.handler.StringPreferenceValueHandler",
                                                                        value);
                    wt.preference.PreferenceHelper.service.setClientDefinitionLink(fullName, "WINDCHILL");
                } // end if
                // Only a context starting with "@" requests a lock, so a user context never
                // produces a locked value.
                Boolean newEditContext = new Boolean(putContext.startsWith("@"));
                if (container == null && user == null) {
    		    // With neither user nor container resolved, for example for "$DEFAULT", the value
    		    // is written at site level.
    		    wt.preference.PreferenceHelper.service.setValue(fullName, value, newEditContext);
                } else {
                    if (user != null) {
    			// User-level writes take no lock flag.
    			wt.preference.PreferenceHelper.service.setValue(fullName, value, user);
                    } else if (container != null) {
    			wt.preference.PreferenceHelper.service.setValue(fullName, value, newEditContext, container);
                    }
                }
            } catch (Exception e) {
                throw new WTException(e);
            } // end try/catch
        } // end while
	}

    /**
    * Overload. Puts the given entries at the edit context.
    **/
    public void putAll(HashMap keyValues) throws WTException {
    	    // Uses the edit context set on this node, so callers choose the level with
    	    // setEditContext first.
    	    putAll(getEditContext(), keyValues);
    }

    public void refresh(String key) {
    }

    public void refresh(String[] values) {
    }

    protected Preferences child(String name) {
	// A child is live when this node holds a cache, and it inherits this node's mask and edit
	// context instead of the constructor defaults.
	boolean live = (entries != null);
	WTPreferences child = new WTPreferences(this, name, live);
	child.setContextMask(getContextMask());
	child.setEditContext(getEditContext());
	return child;
    }

    public Preferences[] children() {
	String fullName = null;

		try {
	    // Matches every definition whose name starts with this node's full name plus "/", at any
	    // depth below it.
	    fullName = fullName();
		    QuerySpec qs = new QuerySpec(PreferenceDefinition.class);
		    qs.appendWhere( new SearchCondition(PreferenceDefinition.class, "name",
		    "LIKE", fullName+"/%", false) );
		    QueryResult qr = PersistenceHelper.manager.find(qs);

	    Collection list = new ArrayList();
	    while (qr.hasMoreElements()) {
                PreferenceDefinition pd = (PreferenceDefinition)qr.nextElement();
		// The child name is the definition name after fullName + "/", so "/x/k" under "/x" gives a
		// child named "k".
		list.add(child(pd.getName().substring(fullName.length() + 1)));
	    }

	    WTPreferences[] _children = (WTPreferences[]) list.toArray(new WTPreferences[0]);

	    return _children;
	} catch (WTException e) {
	    e.printStackTrace();
	}
	// Reached only when the query throws; callers such as main then get null instead of an array.
	return null;
    }

    public void flush() throws WTException {
    }

	/**
	* Looks up the value of the key for the user and container found
	* in the context mask; returns def if there is none.
	**/
    public String get(String key, String def) {
	// The value is resolved through the context mask, not the edit context, so reads and writes
	// can address different levels.
	String[] contextMask = getContextMask();
	String fullName = fullName() + "/" + key;

        String userName = null;
        String containerRef = null;
        WTUser user = null;
        WTContainer container = null;
	// Entries are scanned in order. A user entry may set user, and the first container entry ends
	// the loop whether or not it resolves, so any later entries are ignored.
	for (int i = 0; i < contextMask.length; i++) {
	    if (contextMask[i].startsWith(USER_CONTEXT)) {
		    int colon = contextMask[i].indexOf(":");
		    userName = contextMask[i].substring(colon + 1);
		    try {
            		WTUser sessionUser = (WTUser)SessionHelper.getPrincipal();
			if (colon < 0 || sessionUser.getName().equals(userName)) {
			    user = sessionUser;
			} else {
			    try {
				// Only IOException and IEException become a WTException, and the catch below just
				// prints it; every lookup failure leaves user null.
				user = OrganizationServicesHelper.manager.getUser(userName,
					new GenericDirectoryContextProvider(new String[] { DirContext.getDefaultJNDIAdapter() }));
				serverLogger.debug("Located user " + userName);
			    } catch (java.io.IOException ioe) {
				throw new WTException(ioe);
			    } catch (Exception e) {
				if (e instanceof IEException) {
				    throw new WTException(((IEException)e).getLocalizedMessage());
				}
			    }
			}
		    } catch (WTException e) {
			e.printStackTrace();
		    }
	    } else if (contextMask[i].startsWith(CONTAINER_CONTEXT)) {
		    int container_or = contextMask[i].indexOf("OR:");
		    containerRef = contextMask[i].substring(container_or + 3);
		    try {
			    ReferenceFactory factory = new ReferenceFactory();
			    WTReference ref = factory.getReference(containerRef);
			    container = (WTContainer)(ref.getObject());
			    // The loop stops at the first container entry, so with two container entries only
			    // the first is used.
			    break;
		    } catch (WTRuntimeException wrte) {
			wrte.printStackTrace();
			break;
		    } catch (WTException wte) {
			wte.printStackTrace();
			break;
		    }
	    } // end else if
        } // end for

	try {
	    serverLogger.debug("WTPreference.get(" + fullName + "," + def + "):" + 
			      userName + ":" + containerRef);
	    // Both container and user are passed and either may be null; the service decides which
	    // stored level wins.
	    Object result = wt.preference.PreferenceHelper.service.getValue(fullName, 
                                                              "WINDCHILL", 
                                                              container, 
                                                            user);            
	    // A missing value and a service failure both return def, so callers cannot tell them
	    // apart.
	    if (result == null) {
                    return def;
	    }

	    serverLogger.debug("result = " + result.toString());

	    return result.toString();
	} catch (WTException e) {
	    return def;
	}
    }

    public String[] keys() {
        String fullName = null;
	try {
	    fullName = fullName();
            // The last path segment of the node name is used as a category name, and "Unassigned"
            // is added because put and putAll create definitions there.
            String container = fullName.substring(fullName.lastIndexOf("/") + 1);
            ArrayList clientList = new ArrayList();
            Collection categoryList = new ArrayList();
            categoryList.add(container);
            categoryList.add("Unassigned");
            // The client list is passed empty.
            Collection queryResult = wt.preference.PreferenceHelper.service.getPreferenceDefinitionsFromPreferenceCategories(clientList, categoryList);
	    
            ArrayList _keys = new ArrayList();
	    Iterator qr = queryResult.iterator();
	    
	    while (qr.hasNext()) {
                PreferenceDefinition pd = (PreferenceDefinition)qr.next();
                String name = pd.getName();
                // only the definitions of this node, by their key
                if (name.startsWith(fullName) && name.lastIndexOf("/") == fullName.length()) {
                    // With fullName "/a/b", the name "/a/b/k" has its last "/" at index 4, equal
                    // to the length, and yields "k"; "/a/b/c/k" has it at 6 and is skipped.
                    _keys.add(name.substring(fullName.length() + 1));
                }
            } // end while

	    return (String[]) _keys.toArray(new String[0]);
	} catch (WTException e) {
	    e.printStackTrace();
	}
	// Returned only when the service call throws; an empty array means no direct keys were found.
	return null;
    }
    
    public String put(String key, String value) throws WTException {
	// Both key and value must be non-null; the check runs before any context is resolved.
	if (key == null || value == null) {
	    throw new NullPointerException();
	}
	
	String userName = null;
	String[] contextMask = getContextMask();
	String fullName = fullName() + "/" + key;

	String containerRef = null;
	WTUser user = null;

	WTContainer container = null;

	// The mask, not the edit context, picks the user and container here. As in get, the first
	// container entry ends the scan.
	for (int i = 0; i < contextMask.length; i++) {
	    if (contextMask[i].startsWith(USER_CONTEXT)) {
	        int colon = contextMask[i].indexOf(":");
	        userName = contextMask[i].substring(colon + 1);
		try {
            	    WTUser sessionUser = (WTUser)SessionHelper.getPrincipal();
		    if (colon < 0 || sessionUser.getName().equals(userName)) {
			user = sessionUser;
		    } else {
 			// A user other than the session user is found by name; when several match the last one
 			// wins, and none leaves user null.
 			Enumeration users = OrganizationServicesHelper.manager.findUser("name", userName);
			while (users.hasMoreElements()) {
                            user = (WTUser) users.nextElement();
			    serverLogger.debug("Located user " + userName);
			} // end while
		    } // end else
		} catch (WTException e) { throw e; } // end try/catch
	    } else if (contextMask[i].startsWith(CONTAINER_CONTEXT)) {
                int container_or = contextMask[i].indexOf("OR:");

                containerRef = contextMask[i].substring(container_or + 3);
		try {
                    ReferenceFactory factory = new ReferenceFactory();
                    WTReference ref = factory.getReference(containerRef);
                    container = (WTContainer)(ref.getObject());
                    break;
		} catch (WTRuntimeException wrte) {
                    wrte.printStackTrace();
		    break;
		} catch (WTException wte) {
                    wte.printStackTrace();
		    break;
		} // end try/catch
            } // end else if
        } // end for

        // The write path mirrors putAll: make sure a definition exists, then set the value at the
        // level chosen below.
        serverLogger.debug("WTPreference.put(" + fullName + "," + value + "):" + userName + ":" + containerRef + ":" + getEditContext());

        PreferenceDefinition pd = wt.preference.PreferenceHelper.service.getPreferenceDefinition(fullName);
            try {
                if (pd == null) {
    		    // create a PreferenceDefinition specifically for this key and node.
    		    if (wt.preference.PreferenceHelper.service.getPreferenceCategory("Unassigned") == null) {
                        wt.preference.PreferenceHelper.service.createPreferenceCategory("Unassigned",
                                                                          null,
                                                                          "wt.preference.preferenceResource",
                                                                          "UNASSIGNED_WITH_NAME",
                                                                          "wt.preference.preferenceResource",
                                                                          "UNASSIGNED_WITH_NAME");
                    } // end if
                    if (wt.preference.PreferenceHelper.service.getPreferenceClient("WINDCHILL") == null) {
                        wt.preference.PreferenceHelper.service.createPreferenceClient("WINDCHILL",
                                                                        null,
                                                                        "wt.preference.preferenceResource",
                                                                        "UNASSIGNED_WITH_NAME",
                                                                        "wt.preference.preferenceResource",
                                                                        "UNASSIGNED_WITH_NAME");
                    } // end if
                    wt.preference.PreferenceHelper.service.createPreferenceDefinition(fullName,
                                                                        "Unassigned",
                                                                        "wt.preference.preferenceResource",
                                                                        "UNASSIGNED_WITH_NAME",
                                                                        "wt.preference.preferenceResource",
                                                                        "UNASSIGNED_WITH_NAME",
                                                                        "wt.preference.preferenceResource",
                                                                        "UNASSIGNED_WITH_NAME",
                                                                        1,
                                                                        "com.ptc.windchill.enterprise.preference.handler.StringPreferenceValueHandler",
                                                                        value);
                    wt.preference.PreferenceHelper.service.setClientDefinitionLink(fullName, "WINDCHILL");
                } // end if
                // The lock flag comes from the edit context, so "@CONTAINER..." writes a locked
                // container value.
                Boolean locked = new Boolean(getEditContext().startsWith("@"));
                // With the default mask {"$USER", "$DEFAULT"} and edit context "$DEFAULT", the
                // session user is found, but the edit context is not a user context, so the value
                // goes to the site level.
                if (container == null && (user == null || !getEditContext().startsWith(USER_CONTEXT))) {
                    // System preference
    		    wt.preference.PreferenceHelper.service.setValue(fullName, value, locked);
                } else if (getEditContext().startsWith(USER_CONTEXT) && user != null){
                    // Reached when the edit context starts with "$USER" and a user was resolved,
                    // even if a container was also found.
                    wt.preference.PreferenceHelper.service.setValue(fullName, value, user);
                } else if (container != null){
                    // A container-level write, used when a container was resolved and the user
                    // branch did not apply.
                    wt.preference.PreferenceHelper.service.setValue(fullName, value, locked, container);
                } // end else if/else if
            } catch (Exception e) {
                throw new WTException(e);
            } // end try/catch

	// The value just written is returned, not the earlier value.
	return value;
    }

    public void refresh() {
	return;
    }


    public String remove(String key) throws WTException {
	String fullName = null;
        // Read through the context mask before any deletion, so it can be returned whether or not
        // anything is deleted.
        String previous = get(key, null);

	// Nothing is deleted unless the stored context of the key matches the edit context under
	// isContext's rules.
	if ( ! isContext(key, getEditContext()) )
	    return previous;

	fullName = fullName() + "/" + key;
        String userName = null;
        String wtContainerRef = null;
        WTUser user = null;
        WTContainer container = null;

        // The user or container is parsed from the edit context the same way putAll parses its
        // context argument.
        String editContext = getEditContext();
        if (editContext.startsWith(USER_CONTEXT)) {
            int colon = editContext.indexOf(":");
            userName = editContext.substring(colon + 1);
            try {
            	WTUser sessionUser = (WTUser)SessionHelper.getPrincipal();
		if (colon < 0 || sessionUser.getName().equals(userName)) {
		    user = sessionUser;
		} else {
		    try {
                        user = OrganizationServicesHelper.manager.getUser(userName,
                                new GenericDirectoryContextProvider(new String[] { DirContext.getDefaultJNDIAdapter() }));
			serverLogger.debug("Located user " + userName);
		    } catch (java.io.IOException ioe) {
	    	    	throw new WTException(ioe);
		    } catch (Exception e) {
                        if (e instanceof IEException) {
                            throw new WTException(((IEException)e).getLocalizedMessage());
                        }
                        throw new WTException(e);
		    }
		}
	    } catch (WTException e) {
		throw e;
	    }
	} else if ((editContext.startsWith(CONTAINER_CONTEXT)) || (editContext.startsWith(CONTAINER_POLICY_CONTEXT))) {
	    int container_or = editContext.indexOf("OR:");
            wtContainerRef = editContext.substring(container_or + 3);
            try {
                ReferenceFactory factory = new ReferenceFactory();
                WTReference ref = factory.getReference(wtContainerRef);
                container = (WTContainer)(ref.getObject());
	    } catch (WTRuntimeException wrte) {
		throw new WTException(wrte);
    	    } catch (WTException wte) {
		throw wte;
	    }
	} // end else if

        try {
	    // With no user and no container the site-level instance is deleted; a user context deletes
	    // the user's instance, and anything else the container's.
	    if (container == null && user == null) {
                // system preference
    		wt.preference.PreferenceHelper.service.deleteSitePreferenceInstance(fullName, "WINDCHILL");
            } else if (editContext.startsWith(USER_CONTEXT)) {            
                wt.preference.PreferenceHelper.service.deleteWTUserPreferenceInstance(fullName, "WINDCHILL", user);
            } else {
                wt.preference.PreferenceHelper.service.deleteWTContainerPreferenceInstance(fullName, "WINDCHILL", container);
            } // end else if/else
        } catch (WTException wte) {
            throw wte;
        } // end try/catch
        return previous;
    }

    protected boolean removeChild(String name) throws WTException {
	// Child removal is not carried out here, so callers always get false.
	return false;
    }

    public boolean removeNode(String node) throws WTException {
	// Node removal is not carried out here, so callers always get false.
	return false;
    }


    public static Preferences root() {
	// The non-live root has a cache only when it runs outside the method server.
	return root (false);
    }


    public static Preferences root(boolean live) {
	return new WTPreferences(null, "", live);
    }


    /************************************************************
     * convenience methods
     ************************************************************/

	/**
	* Use this if the putAsList has been used to store the entry.
	**/
	public String[] getAsList(String key, String separator) {

		// A missing key reads as "", which yields an empty array.
		String result = get(key, "");
		if (separator == null || separator.equals("")) {
			separator = "\uffff";
		}

		// StringTokenizer treats every character of the separator as a delimiter and drops empty
		// tokens, so "a,b," with "," gives {"a", "b"}.
		StringTokenizer st = new StringTokenizer(result, separator);
		String[] values = new String[st.countTokens()];

		int i=0;
		while (st.hasMoreTokens()) {
			values[i++] = st.nextToken();
		}
		return values;
	}

	/**
	* Joins the given values, each followed by the separator, and stores
	* them as a single entry under the key. Use getAsList to read
	* the values back.
	**/
	public String putAsList(String key, String[] values, String separator) throws WTException {

		StringBuffer sb = new StringBuffer(64);
		if (separator == null || separator.equals("")) {
			separator = "\uffff";
		}

		// Each value is followed by the separator, so {"a", "b"} with "," is stored as "a,b,"; an
		// empty array stores "".
		for (int i = 0; i < values.length; i++) {
			sb.append(values[i]).
			append(separator);
		}

		// Stored through put, so the context mask and edit context decide the level as for any
		// single value.
		return put(key, sb.toString());
	}

	public void updateContext(String fullName, String oldLockContext, String newLockContext) throws WTException {

	}


	/**
	* Overridden to clear the cache as well.
	**/
	public void clear() throws WTException {
		// The cache is emptied before the parent's clear runs.
		if (entries != null) {
			entries.clear();
		}
		super.clear();
	}


	/*
	 * Looks the key up under the given context mask and caches the entry found.
	 */
	 public boolean containsKey(String nodeName, String[] context) {
		 String[] saved = getContextMask();
		 boolean result = false;
		 PrefEntry prefEntry = null;
		 // The field is set directly rather than through setContextMask, which also calls refresh.
		 this.contextMask = context;
		 try {
			 prefEntry = (PrefEntry)getEntry(nodeName);
			 // The saved mask is restored before the result is checked, so only the getEntry call
			 // sees the temporary mask.
			 this.contextMask = saved;
			 if (prefEntry == null) {
				 result = false;
			 } else {
				 if (entries != null) {
					 // The entry is cached under its own returned context, the same key getEntry
					 // uses after a server hit.
					 entries.put(createCacheKey(nodeName, prefEntry.getContext()), prefEntry);
				 }

				 result = true;
			 }
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
		 return result;
	 }

	private final PrefEntry getEntry(String node) {
		// The one-argument form always checks the cache first.
		return getEntry(node, true);
	}


	/**
	* Gets the PrefEntry subclass for the wanted node.
	**/
	public final PrefEntry getEntry(String node, boolean tryCache) {
		PrefEntry prefEntry = null;
		String[] context = getContextMask();

		// With wt.prefs.cache.verbose set, every lookup prints the whole cache through toString.
		if (CACHE_VERBOSE) {
			System.out.println("\n\n\n<<<<>>>>> Preference Cache: \n" + this.toString());
		}

		try {
			if ( tryCache &&
			     entries != null &&
			     context != null ) {
				// Mask entries are tried in order, and the first cached hit is returned without
				// contacting the server. Each context is first transformed with the session user
				// name by this package's PreferenceHelper.
				for ( int i = 0; i < context.length; i++) {
					String cacheKey = createCacheKey( node, PreferenceHelper.transformContext( context[i], getUser() ) );
					if ( entries.containsKey(cacheKey) ) {
						prefEntry = (PrefEntry)entries.get( cacheKey );
						return prefEntry;
					}

				}
			} // We now have a cache miss. Check the server

			// On a miss the server resolves the entry from the node's full name, the whole mask
			// and the node name; a null result is not cached.
			prefEntry = preferenceService.getEntry( fullName(), context, node );

			if ( prefEntry != null && entries != null ) {
				entries.put(createCacheKey(node, prefEntry.getContext()), prefEntry);
			}

		} catch (WTException wde) {
			// A WTException is only printed, and null is returned as if the entry were absent.
			wde.printStackTrace();
		}

		return prefEntry;
	}

		/**
		* Lists the cached entries, for tracking down issues with keys. Use with care.
		**/
		public String toString() {
			// Returns null when the node has no cache.
			if (entries == null) {
				return null;
			}

			StringBuffer sb = new StringBuffer(4096);

			sb.append("Total size of entries: ").append(entries.size());
			sb.append("\nPreference Node: ").append(fullName()).append("\n-------------------------------------------\n\n");


			for (Enumeration keys = entries.keys(); keys.hasMoreElements(); ) {
				String key = (String) keys.nextElement();
				PrefEntry pe = (PrefEntry) entries.get(key);

				sb.append("key=").append(key).append(",value=").append(pe.getValue()).append("\n");
			}
			return sb.toString();
		}

	   private static final String uncreateCacheKey(String nodeEntry) {
		   int dindex = nodeEntry.lastIndexOf("\uffff");
		   if (dindex >= 0) {
			   return nodeEntry.substring(dindex);
		   } else {
			   return nodeEntry;
		   }
	   }

	   private static final String getKeyFromcreateCacheKey(String nodeEntry) {
		   int dindex = nodeEntry.lastIndexOf("\uffff");
		   if (dindex >= 0) {
			   return nodeEntry.substring(0, dindex);
		   } else {
			   return nodeEntry;
		   }
	   }

	private String getUser() throws WTException {
		// The session principal is read once; later calls reuse the stored name even if the
		// session changes.
		if (user != null) {
			return user;
		}
		user = SessionHelper.getPrincipal().getName();
		return user;
	}

    private static final String createCacheKey(String key, String context) {
		// A null key becomes "", so createCacheKey(null, "$USER") and createCacheKey("", "$USER")
		// produce the same cache key.
		StringBuffer sb = new StringBuffer( key == null ? "" : key );
		sb.append('\uffff').append(context);
		return sb.toString();
	}

	public static void main(String[] args) {
		// args[0] names the node whose children are listed, using the mask built by
		// PreferenceHelper.createContextMask.
		WTPreferences node = (WTPreferences)root();
		node = (WTPreferences)node.node(args[0]);
		node.setContextMask( PreferenceHelper.createContextMask() );

	    	Preferences[] children = node.children();
		for (int i = 0; i < children.length; i++) {
			System.out.println( "i=" + i + " , name=" + children[i].fullName() );
		}
		// Exits with status 1 even after a normal listing.
		System.exit(1);
	}

	protected WTPreferences( final Preferences parent, final String name, final boolean live ) {
		super( parent, name );

		// A cache is created when not running in the method server, or when live is requested.
		if ( ! RemoteMethodServer.ServerFlag || live ) {
			entries = new Hashtable();
		}

		// The default mask reads user values with the default level as a second choice.
		String[] context = {USER_CONTEXT, DEFAULT_CONTEXT};
		setContextMask( context );
		// Writes default to "$DEFAULT", which put and putAll send to the site level.
		setEditContext( context[1] );
	}

    /**
     * The "wt.prefs" logger receives the debug traces from get, put, putAll and the user lookups.
     */
    private static final Logger serverLogger = LogR.getLogger("wt.prefs");
}
