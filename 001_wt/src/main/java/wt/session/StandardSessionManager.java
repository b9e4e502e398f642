/*
 * Tracks and switches the user acting on the current thread by keeping a principal in the
 * SessionContext under a fixed key, and exposes locale and access- and lock-enforcement flags from
 * the MethodContext. getPrincipal fills that key lazily from the authenticated name, while
 * setPrincipal, setAdministrator and setAuthenticatedPrincipal replace it after a guard that lets
 * an enforced client session switch users only when the real authenticated user is an
 * administrator. Each change updates the logging MDC, and getPrincipal, setPrincipal and
 * setAdministrator also send a client feedback update when the context has a session id. Startup
 * registers a listener that flags SessionUsers once all services have started.
 */
package wt.session;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.function.Supplier;

import javax.management.Attribute;
import javax.management.AttributeList;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.admin.AdministrativeDomainHelper;
import wt.auth.AuthenticationServer;
import wt.events.KeyedEvent;
import wt.fc.PersistenceHelper;
import wt.fc.adminlock.AdministrativeLockType;
import wt.federation.Federated;
import wt.federation.FederationUtilities;
import wt.feedback.WTContextUpdate;
import wt.httpgw.LanguagePreference;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.jmx.core.AttributeListWrapper;
import wt.log4j.Log4jUtilities;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.method.MethodLocal;
import wt.org.DirectoryContextProvider;
import wt.org.OrganizationServicesHelper;
import wt.org.UserNotFoundException;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.services.StandardManagerServiceEvent;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

/**
 * Standard default implementation of SessionManager.
 *
 * @see SessionManager
 */
public class StandardSessionManager extends StandardManager implements SessionManager, SessionManagerSvr, Serializable {

    private static final long serialVersionUID = 1L;

    private static final String RESOURCE = "wt.session.sessionResource";
    private static final String CLASSNAME = StandardSessionManager.class.getName();

    /**
     * Administrator DN, filled by the first getAdministrator call that finds the user by name;
     * later calls look the principal up by this DN instead.
     */
    private static String administratorDn = null;
    /**
     * Directory context created on first use by getExchangeContext and then shared, being static,
     * by every instance for name lookups.
     */
    private static volatile DirectoryContextProvider exchangeContext = null;

    private static final String PRINCIPAL_KEY = "wt.session.principal";  // SessionContext key

    /**
     * These flags are read once in the static block below; the login and lowercase flags default
     * to true, verbose logging to false.
     */
    private static final boolean CLIENT_AUTHENTICATED_LOGIN;
    private static final boolean AUTH_TO_LOWER_CASE;
    private static final boolean GET_PRINCIPAL_VERBOSE;

    /**
     * Holds the locale computed by getLocale so later calls in the same method scope skip the
     * language-preference lookup.
     */
    private static final MethodLocal<Locale> mlLocale = new MethodLocal<>();
    /**
     * Set only while getPrincipal stores a federated proxy, so a nested getPrincipal on the same
     * thread does not start a second store.
     */
    private static final ThreadLocal<Boolean> alreadyStoringProxy = new ThreadLocal<>();

    private static final Logger logger = LogR.getLogger(CLASSNAME);
    private static final Logger getPrincipalLogger = LogR.getLogger(CLASSNAME + ".getPrincipal");
    private static final Logger setPrincipalLogger = LogR.getLogger(CLASSNAME + ".setPrincipal");

    static {
        try {
            WTProperties localProperties = WTProperties.getLocalProperties();
            CLIENT_AUTHENTICATED_LOGIN = localProperties.getProperty("wt.session.clientAuthenticatedLogin", true);
            AUTH_TO_LOWER_CASE = localProperties.getProperty("wt.auth.toLowerCase", true);

            GET_PRINCIPAL_VERBOSE = localProperties.getProperty("wt.session.getPrincipalVerbose", false);
            // Verbose mode raises the getPrincipal logger to DEBUG when it is lower, so its
            // messages appear without editing log configuration.
            if (GET_PRINCIPAL_VERBOSE && !getPrincipalLogger.isDebugEnabled()) {
                getPrincipalLogger.setLevel(Level.DEBUG);
            }
        } catch (Throwable e) {
            logger.error("Error initializing " + CLASSNAME, e);
            // Throwing is required on this path: the final flags would otherwise be unassigned,
            // and the class fails to initialize instead.
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * Factory used so that initialize runs before the instance is handed out.
     */
    public static StandardSessionManager newStandardSessionManager() throws WTException {
      StandardSessionManager instance = new StandardSessionManager();
      instance.initialize();
      return instance;
   }

    /**
     * Perform the startup of the session service: registers a listener
     * that is notified once all services are started.
     */
    @Override
    protected void performStartupProcess() throws ManagerException {
        // add a listener to be notified when all services are started
        getManagerService().addEventListener( new AllManagersStartedEventListener(CLASSNAME),
                                    StandardManagerServiceEvent.generateEventKey("ALL_SERVICES_STARTED"));
        logger.trace(">>-- StandardSessionManager.performStartupProcess()");
        // Marks services as not yet all started; the listener registered above sets this back to
        // true on the ALL_SERVICES_STARTED event.
        SessionUsers.setAllServicesStarted(false);
   }

    /**
     * Answers the user that is acting on the current thread.
     *
     * @return the acting WTPrincipal
     * @exception WTException
     * @see WTPrincipal
     */
    @Override
    public WTPrincipal getPrincipal() throws WTException {
        getPrincipalLogger.debug("> SessionManger.getPrincipal check SessionContext");
        // Resolution is lazy: the first call in a session looks the user up from the
        // authentication name and caches it under PRINCIPAL_KEY, and later calls reuse the cached
        // principal.
        SessionContext context = SessionContext.getContext(true);
        WTPrincipal user = (WTPrincipal) context.get(PRINCIPAL_KEY);

        if (user == null) {
            getPrincipalLogger.debug("> SessionManger.getPrincipal call getAuthenticatedUser");
            String name = getAuthenticationName();
            user = getAuthenticatedUser(name);
            context.put(PRINCIPAL_KEY, user);
            Log4jUtilities.putStringInMDC("sessionPrincipal", name);
            if (context.getSessionId() != null) {
                //Only send client feedback when there is a session id.
                getPrincipalLogger.debug("> SessionManger.getPrincipal send client feedback WTContextUpdate");
                MethodContext.getContext().sendFeedback(new WTContextUpdate("wt.session.SessionHelper.PrincipalKey", null));
            }
        }
        // A federated principal that is not yet persistent is stored as a local proxy, and the
        // stored result is what gets returned.
        if (!PersistenceHelper.isPersistent(user) && user instanceof Federated && alreadyStoringProxy.get() != Boolean.TRUE) {
            //Guards against storing the proxy again from a nested call on the same thread.
            alreadyStoringProxy.set(Boolean.TRUE);
            try
            {
                user = (WTPrincipal) FederationUtilities.storeProxy((Federated) user);
            }
            finally
            {
                // Clearing the guard in finally means a failed store still lets a later
                // getPrincipal on this thread try again.
                alreadyStoringProxy.remove();
            }
        }

        return user;
    }

    /**
     * Answers the user that is acting on the current thread.
     *
     * @return a WTPrincipal reference.
     * @exception WTException
     * @see WTPrincipal
     * @see WTPrincipalReference
     */
    @Override
    public WTPrincipalReference getPrincipalReference() throws WTException {
        WTPrincipal principal = getPrincipal();
        // No principal yields a null reference rather than an exception.
        if (principal == null)
            return null;
        return WTPrincipalReference.newWTPrincipalReference(principal);
    }

    /**
       @exclude
     **/
    @Override
    public WTPrincipal setPrincipal(final String name) throws WTException {
        // Name-based variant: the user is found through the exchange directory context with access
        // control bypassed, and an unknown name fails with message 1.
        return setPrincipal(
                () -> {
                    WTUser user = getUser(name);
                    if (user == null)
                        throw new UserNotFoundException(null, RESOURCE, "1", new Object[] {name});

                    return user;
                },
                () -> name
        );
    }

    /**
     * Shared path for both public setPrincipal overloads: the user supplier runs first, so an
     * unknown user fails before any access check, and the name supplier is called only to build
     * the not-authorized message.
     */
    private WTPrincipal setPrincipal(final WTSupplier<WTUser> userSupplier, final Supplier<String> nameSupplier) throws WTException {
        SessionContext context = SessionContext.getContext(CLIENT_AUTHENTICATED_LOGIN);

        WTUser user = userSupplier.get();
        // The guard compares the user's authentication name, lowercased when wt.auth.toLowerCase
        // is on, so a request for "Alice" matches an authenticated "alice".
        String name = user.getAuthenticationName();
        if (AUTH_TO_LOWER_CASE)
            name = name.toLowerCase();

        // Switching is refused only when all of these hold: access is enforced,
        // client-authenticated login is on, the context has a session id, the target differs from
        // the authenticated name, and the real user is neither the administrator nor in the
        // exchange administrators group. A non-admin session authenticated as bob asking for alice
        // is denied; asking for bob passes.
        if (isAccessEnforced() && CLIENT_AUTHENTICATED_LOGIN && context.getSessionId() != null && !getAuthenticationName().equals(name) &&
            !realUserIsAdministrator()) {
            Object[] objs = new Object[] {nameSupplier.get()};
            // The access event is emitted before throwing, so it goes out even if the caller
            // catches NotAuthorizedException.
            AccessControlHelper.manager.emitAccessEvent(
                    "NOT_AUTHORIZED", null, AccessPermission.MODIFY,
                    new WTMessage(RESOURCE, "0", objs));
            throw new NotAuthorizedException(null, RESOURCE, "0", objs);
        }

        // This replaces the cached principal that later getPrincipal calls on this session return.
        context.put(PRINCIPAL_KEY, user);

        logSetPrincipalAndUpdateMDC(context, name);

        if (context.getSessionId() != null) {
            //Only send client feedback when there is a session id.
            MethodContext.getContext().sendFeedback(new WTContextUpdate("wt.session.SessionHelper.PrincipalKey", null));
        }
        return user;
    }

    /**
       @exclude
     **/
    @Override
    public WTPrincipal setAdministrator() throws WTException {
        SessionContext context = SessionContext.getContext(CLIENT_AUTHENTICATED_LOGIN);
        // Same guard as setPrincipal without the name comparison, since the target is always the
        // administrator: in an enforced client session only a real administrator or
        // administrators-group member may make this switch.
        if (isAccessEnforced() && CLIENT_AUTHENTICATED_LOGIN && context.getSessionId() != null && !realUserIsAdministrator()) {

            Object[] objs = new Object[] {AdministrativeDomainHelper.ADMINISTRATOR_NAME};
            AccessControlHelper.manager.emitAccessEvent(
                    "NOT_AUTHORIZED", null, AccessPermission.MODIFY,
                    new WTMessage(RESOURCE, "0", objs));
            throw new NotAuthorizedException(null, RESOURCE, "0", objs);
        }

        WTPrincipal user = getAdministrator();
        // getAdministrator returns null when no administrator is found by name, which is reported
        // as user not found.
        if (user == null)
            throw new UserNotFoundException(null, RESOURCE, "1",
                                            new Object[] {AdministrativeDomainHelper.ADMINISTRATOR_NAME});

        context.put(PRINCIPAL_KEY, user);

        logSetPrincipalAndUpdateMDC(context, AdministrativeDomainHelper.ADMINISTRATOR_NAME);

        if (context.getSessionId() != null) {
            //Only send client feedback when there is a session id.
            MethodContext.getContext().sendFeedback(new WTContextUpdate("wt.session.SessionHelper.PrincipalKey", null));
        }

        return user;
    }

    private static void logSetPrincipalAndUpdateMDC(SessionContext context, String name) {
        if (setPrincipalLogger.isDebugEnabled()) {
            AttributeList attrList = new AttributeList();
            // The identity hash in hex tells SessionContext objects apart in log lines, including
            // contexts without a session id.
            attrList.add(new Attribute("session", Integer.toHexString(System.identityHashCode(context))));
            attrList.add(new Attribute("sessionId", context.getSessionId()));
            attrList.add(new Attribute("user", name));

            // A stack trace is attached only at TRACE level, showing which caller changed the
            // principal.
            Exception trace = setPrincipalLogger.isTraceEnabled() ? new Exception("Stack trace") : null;
            setPrincipalLogger.debug(AttributeListWrapper.newInstance(attrList), trace);
        }

        // The MDC is updated whatever the log level, so later log lines on this thread carry the
        // new principal name.
        Log4jUtilities.putStringInMDC("sessionPrincipal", name);
    }

    /**
       @exclude
     **/
    @Override
    public WTPrincipal getAdministrator() throws WTException {
        // First call resolves the administrator by name and caches its DN; if that lookup returns
        // null nothing is cached and the next call searches by name again.
        if (administratorDn == null) {
            WTPrincipal admin = getUser(AdministrativeDomainHelper.ADMINISTRATOR_NAME);
            if (admin != null)
                administratorDn = admin.getDn();

            return admin;
        }

        try (MethodContext.AccessControlByPass suppressor = new MethodContext.AccessControlByPass()) {
            // Lookup by DN bypasses access control, so the administrator can be resolved whoever
            // the current principal is.
            return OrganizationServicesHelper.manager.getPrincipalByDN(administratorDn);
        }
    }

    /**
       @exclude
     **/
    @Override
    public void setAuthenticatedPrincipal(String name) throws WTException {
        SessionContext context = SessionContext.getContext(CLIENT_AUTHENTICATED_LOGIN);
        if (AUTH_TO_LOWER_CASE)
            name = name.toLowerCase();
        // Unlike setPrincipal, the name is lowercased before the guard and the user is resolved
        // afterwards; no client feedback is sent.
        if (isAccessEnforced() && CLIENT_AUTHENTICATED_LOGIN && context.getSessionId() != null && !getAuthenticationName().equals(name) &&
            !realUserIsAdministrator()) {
            Object[] objs = new Object[] {name};
            AccessControlHelper.manager.emitAccessEvent(
                    "NOT_AUTHORIZED", null, AccessPermission.MODIFY,
                    new WTMessage(RESOURCE, "0", objs));
            throw new NotAuthorizedException(null, RESOURCE, "0", objs);
        }
        // getAuthenticatedUser throws UserNotFoundException with message 2 when the name cannot be
        // resolved, leaving the cached principal unchanged.
        context.put(PRINCIPAL_KEY, getAuthenticatedUser(name));

        logSetPrincipalAndUpdateMDC(context, name);
    }

    /**
     * Answers the user preferred locale.
     *
     * @return the Locale for the current subject on the current thread.
     * @exception WTException
     * @see Locale
     */
    @Override
    @SuppressWarnings("deprecation")
    public Locale getLocale() throws WTException {
        // Computed from the ACCEPT_LANGUAGE value in the session context and cached; a null result
        // is recomputed on each call.
        Locale locale = mlLocale.get();
        if (locale == null) {
            locale = LanguagePreference.getLocale(getLanguagePreferenceLocales());
            mlLocale.set(locale);
        }

        return locale;
    }

    /**
     * Returns the default locale of the server context.
     * @exception WTException
     * @return default server locale
     */
    @Override
    public Locale getServerLocale() throws WTException {
        return WTContext.getContext().getLocale();
    }

    /**
     * @deprecated
     */
    @Override
    @Deprecated
    public Vector getLanguagePreference() throws WTException {
        return LanguagePreference.getAcceptLanguagePreferences((String) SessionContext.getContext().get("ACCEPT_LANGUAGE"));
    }

    @Override
    public List<Locale> getLanguagePreferenceLocales() {
        // ACCEPT_LANGUAGE is read from the session context as a String and parsed into an ordered
        // list of locales.
        return LanguagePreference.getAcceptLanguageLocales((String) SessionContext.getContext().get("ACCEPT_LANGUAGE"));
    }

    /**
       @exclude
     **/
    @Override
    public void destroySessionContext(String sessionId, String realSecret) throws WTException {
        SessionContext.destroy(sessionId, realSecret);
    }

    /**
       @exclude
     **/
    @Override
    public boolean setAccessEnforced(boolean enforced ) {
        // These enforcement setters and checks act on the current MethodContext, not on the
        // session, and return what it returns.
        return MethodContext.getContext().setAccessEnforced(enforced);
    }

    /**
       @exclude
     **/
    @Override
    public boolean isAccessEnforced( ) {
        return MethodContext.getContext().isAccessEnforced();
    }

    /**
       @exclude
     **/
    @Override
    public boolean setAdministrativeLockEnforced(AdministrativeLockType type, boolean enforced ) {
        return MethodContext.getContext().setAdministrativeLockEnforced(type, enforced);
    }

    /**
       @exclude
     **/
    @Override
    public Map<AdministrativeLockType, Boolean> setAdministrativeLocksEnforced(Map<AdministrativeLockType, Boolean> locks  ) {
        return MethodContext.getContext().setAdministrativeLocksEnforced(locks);
    }

    /**
       @exclude
     **/
    @Override
    public boolean isAdministrativeLockEnforced(AdministrativeLockType type) {
        return MethodContext.getContext().isAdministrativeLockEnforced(type);
    }

    @Override
    public WTUser refreshPrincipal() throws WTException {
        SessionContext context = SessionContext.getContext();
        WTUser principal = (WTUser) context.get(PRINCIPAL_KEY);
        // Reloads the cached user by DN so directory changes made since caching are picked up; a
        // user without a DN is put back as it was.
        if (principal != null) {
            if (principal.getDn() != null) {
                principal = (WTUser) OrganizationServicesHelper.manager.getPrincipalByDN(principal.getDn());
            }
        }

        // With no cached user this stores null and clears the principal name in the MDC.
        context.put(PRINCIPAL_KEY, principal);
        Log4jUtilities.putStringInMDC("sessionPrincipal", principal != null ? principal.getAuthenticationName() : null);

        return principal;
    }

    private WTUser getUser(String name) throws WTException {
        try (MethodContext.AccessControlByPass suppressor = new MethodContext.AccessControlByPass()) {
            // Access control is bypassed so the lookup succeeds even when the current principal
            // could not read the user.
            return OrganizationServicesHelper.manager.getUser(name, getExchangeContext());
        }
    }

    private WTUser getAuthenticatedUser(String name) throws WTException {
        WTUser user = null;
        // Any lookup exception is logged and swallowed, so both a failure and a missing user end
        // in UserNotFoundException with message 2.
        try {
            try (MethodContext.AccessControlByPass suppressor = new MethodContext.AccessControlByPass()) {
                user = OrganizationServicesHelper.manager.getAuthenticatedUser(name);
            }
        } catch (Exception e) {
            logger.error("Exception in getAuthenticatedUser", e);
        }

        if (user == null) {
            throw new UserNotFoundException(null, RESOURCE, "2", new Object[] {name});
        }

        return user;
    }

    private DirectoryContextProvider getExchangeContext()
        throws WTException {
        // Created with null arrays on first use and kept in the static field for later lookups.
        if (exchangeContext == null)
            exchangeContext = OrganizationServicesHelper.manager.newDirectoryContextProvider(
                (String[]) null, (String[]) null);
        return exchangeContext;
    }

    private boolean realUserIsAdministrator() throws WTException {
        // Checks the real authenticated user, not the current principal, so an earlier
        // setPrincipal grants no admin rights: first by name against the administrator name
        // ignoring case, then by membership in the exchange administrators group.
        WTUser administrator = getAuthenticatedUser(getAuthenticationName());
        if (administrator != null &&
            administrator.getName().equalsIgnoreCase(AdministrativeDomainHelper.ADMINISTRATOR_NAME)) {
            return true;
        }

        WTGroup adminGrp = null;
        try (MethodContext.AccessControlByPass suppressor = new MethodContext.AccessControlByPass()) {
            WTContainerRef objRef = WTContainerHelper.service.getExchangeRef();
            if (objRef != null)
                adminGrp = objRef.getContainer().getAdministrators();
        }

        // No exchange container or no administrators group means the user is not treated as an
        // administrator.
        if (adminGrp == null)
            return false;

        return adminGrp.isMember(administrator);
    }

    @SuppressWarnings("deprecation")
    private String getAuthenticationName() {
        // Name of the user who authenticated the request, which can differ from the principal set
        // in the session.
        return AuthenticationServer.getUserName();
    }

    /**
     * Principal-based overload: a null principal fails with "null user", and a principal that is
     * not a WTUser fails with ClassCastException when the supplier runs.
     */
    public WTPrincipal setPrincipal(final WTPrincipal principal) throws WTException {
        return setPrincipal(
                () -> {
                    WTUser user = (WTUser) principal;
                    if (user == null)
                        throw new UserNotFoundException("null user");

                    return user;
                },
                () -> ((WTUser) principal).getName()
        );
    }

    /**
     * Supplier whose get may throw WTException, which java.util.function.Supplier does not allow.
     */
    private interface WTSupplier<T> {
        T get() throws WTException;
    }

    class AllManagersStartedEventListener extends ServiceEventListenerAdapter {
        public AllManagersStartedEventListener(String listenerID) {
           super(listenerID);
        }

        @Override
        public void notifyVetoableEvent(Object event) throws WTException {
            // Only a KeyedEvent of type ALL_SERVICES_STARTED sets the flag; other events are
            // ignored and nothing is vetoed.
            if(event instanceof KeyedEvent){
                KeyedEvent keyedEvent = (KeyedEvent) event;
                if(!keyedEvent.getEventType().equals("ALL_SERVICES_STARTED"))
                        return;
                SessionUsers.setAllServicesStarted(true);
            }
        }
    }

}
