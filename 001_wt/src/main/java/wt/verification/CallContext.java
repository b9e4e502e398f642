package wt.verification;

import java.io.IOException;
import java.io.ObjectInput;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import wt.cache.LinkedHashMapCache;
import wt.jmx.core.MBeanUtilities;
import wt.log4j.LogR;
import wt.manager.CacheMasterNegotiator;
import wt.util.RMIServer;
import wt.util.ThreadedData;
import wt.util.WTProperties;
import wt.util.WTPropertyChangeHandler;

/**
 * Determines whether RMI calls and client hosts are trusted, based on the configured
 * trusted hosts and cluster hosts.
 */
public final class CallContext {
  private static final Logger logger = LogR.getLogger(CallContext.class.getName());
  private static final int UNTRUSTED_HOSTS_CACHE_SIZE;
  
  /**
   * Contains a space separated list of trusted hosts. This list is
   * derived from "wt.auth.trustedHosts".
   */
  private static volatile String authTrustedHosts;
  
  /**
   * Contains a space separated list of trusted hosts. This list includes 
   * "wt.auth.trustedHosts", "wt.cache.master.slaveHosts", and
   * "wt.cache.master.hostname" (or the host part of "wt.cache.master.codebase").
   */
  private static volatile String authTrustedAndClusterHosts;
  
  static {
    try {
      WTProperties wtProperties = WTProperties.getLocalProperties();    
      // Read once at class load; later property changes do not resize the untrusted-host caches.
      UNTRUSTED_HOSTS_CACHE_SIZE = wtProperties.getProperty("wt.verify.untrustedHostsCacheSize", 2048);
      // The listener is registered before initialize(), so a change fired during startup re-runs
      // initialize() and clears the caches.
      WTProperties.addLocalPropertyChangeListener(new WTPropertiesListener());
      initialize(wtProperties);

    } catch (VirtualMachineError vme) {
      // JVM errors propagate unchanged instead of being wrapped as an initialization failure.
      throw vme;  // Don't, for example, interfere with OutOfMemoryError handling.
    } catch (Throwable x) {
      logger.error("Exception during initializaton", x);
      throw new ExceptionInInitializerError(x);
    }
  }
          
  private static void initialize(WTProperties wtProperties) throws MalformedURLException {
    final String authTrustedHostsProperty = wtProperties.getProperty("wt.auth.trustedHosts");
    String authTrustedHosts = MBeanUtilities.cleanupString(authTrustedHostsProperty, null);
    
    final String slaveHostsProperty = wtProperties.getProperty("wt.cache.master.slaveHosts");    
    final String slaveHosts = MBeanUtilities.cleanupString(slaveHostsProperty, null);
    
    // START: Determine the master host name (1 of 2 possible ways)
    String masterHostname = MBeanUtilities.cleanupString(wtProperties.getProperty("wt.cache.master.hostname"), null);
    // The codebase fallback is used only when no hostname is set and HA cluster mastership is off.
    if ((masterHostname == null) && !CacheMasterNegotiator.isHAClusterMastershipEnabled()) {
      final String codebase = wtProperties.getProperty("wt.cache.master.codebase");
      // After cleanup the codebase string will be one of:
      //   null (not defined)
      //   valid URL value
      String codebaseCleaned = (codebase != null) ? codebase.trim() : null;
      if ((codebaseCleaned != null) && (codebaseCleaned.length() != 0)) {        
        if (!codebaseCleaned.endsWith("/")) {
          // A trailing slash is appended before parsing; a malformed codebase throws
          // MalformedURLException, which fails class init or the reload.
          codebaseCleaned += '/';
        }
        
        URL url = new URL(codebaseCleaned);
        masterHostname = MBeanUtilities.cleanupString(url.getHost(), null);
      } else {
        masterHostname = null;
      }
    }
    // STOP: Determine the master host name (1 of 2 possible ways)
    
    // START: Construct combined trusted/cluster hosts.
    StringBuilder builder = new StringBuilder();
    if (authTrustedHosts != null) {
      builder.append(authTrustedHosts).append(' ');
    }
    if (masterHostname != null) {
      builder.append(masterHostname).append(' ');
    }
    if (slaveHosts != null) {
      builder.append(slaveHosts);
    }
    // A space-separated list. For example, trusted hosts "a b", master "m" and slaves "s1 s2" give
    // "a b m s1 s2"; when all three are absent the field is set to null.
    String authTrustedAndClusterHosts = MBeanUtilities.cleanupString(builder.toString(), null);
    // STOP: Construct combined trusted/cluster hosts.    
    
    // Update the references
    CallContext.authTrustedHosts = authTrustedHosts;
    CallContext.authTrustedAndClusterHosts = authTrustedAndClusterHosts;
  
    if (logger.isDebugEnabled()) {
      logger.debug("authTrustedHosts: " + authTrustedHosts);
      logger.debug("authTrustedAndClusterHosts: " + authTrustedAndClusterHosts);
    }
  }
  
  private static final class WTPropertiesListener extends WTPropertyChangeHandler {
    private static final Set<String> significantProperties;

    WTPropertiesListener() {
      super(logger);
    }


    @Override
    protected Collection<String> getSignificantPropertyNames() {
      return significantProperties;
    }

    @Override
    protected void handleChange(WTProperties wtProperties) throws MalformedURLException {
      logger.debug("Re-initializing...");
      // The caches are cleared after the new lists are published, so verdicts cached under the old
      // configuration are dropped.
      initialize(wtProperties);
      for (TrustType tt : TrustType.values()) {
        tt.clearCaches();
      }
      logger.debug("Re-initialization complete.");
    }
    

    static {
      final String[] significantPropertyNames = {
        "wt.auth.trustedHosts",
        "wt.cache.master.slaveHosts",
        "wt.cache.master.hostname",
        "wt.cache.master.codebase"
      };

      significantProperties = new HashSet<String>(Arrays.asList(significantPropertyNames));
    }
  }

  /**
   * Sets the given ObjectInput as the untrusted ObjectInput state if called from an untrusted
   * RMI call, and returns the previous untrusted ObjectInput state.
   * 
   * @param untrustedObjectInput the ObjectInput to set for an untrusted RMI call.
   * @return the previous untrusted ObjectInput state.
   * @throws IOException if an I/O error occurs.
   */
  public static ObjectInput computeTrustForObjectInput(final ObjectInput untrustedObjectInput)
  throws IOException {    
    ObjectInput prevUntrustedObjectInput = ObjectInputTrust.getUntrustedObjectInput();
    // Records the stream only when the call is an RMI call from a host that is not trusted. The
    // previous value is returned so the caller can restore it with resetTrustForObjectInput.
    if (!isNotInUntrustedRmiCall(true)) {
      ObjectInputTrust.setUntrustedObjectInput(untrustedObjectInput);
    }
    return prevUntrustedObjectInput;
  }

  public static void resetTrustForObjectInput(ObjectInput oi) {
    ObjectInputTrust.setUntrustedObjectInput(oi);
  }
  
  
  private static final class HostTrust {
    final String clientHost;
    final boolean trusted;
    HostTrust(String clientHost, boolean trusted) {
      this.clientHost = clientHost;
      this.trusted = trusted;
    }
  }
  
  public static enum TrustType {
    TrustedOnly,
    TrustedAndLocalhost,
    TrustedLocalhostAndClusterNodes;
    
    
    private TrustType() {
    }
    
    
    /**
     * resetInAllThreads drops each thread's last-host result, so no thread keeps answering from a
     * stale verdict.
     */
    private void clearCaches() {
      trustedHosts.clear();
      untrustedHosts.clear();
      lastClientHostTrust.resetInAllThreads(null);
    }
    
    private final ThreadedData<HostTrust> lastClientHostTrust;
    private final ConcurrentHashMap<String, Boolean> trustedHosts;
    private final Map<String, Boolean> untrustedHosts;
    
    {
      lastClientHostTrust = new ThreadedData<HostTrust>();
      // Trusted hosts are cached without a size bound; only untrusted hosts go into the bounded
      // LinkedHashMapCache, whose capacity is at least 16.
      trustedHosts = new ConcurrentHashMap<String, Boolean>(32, 0.375f);
      untrustedHosts = new LinkedHashMapCache(16, Math.max(16, UNTRUSTED_HOSTS_CACHE_SIZE), 0.444f);
    }
  }

  /**
   * Determines if an RMI call is <i>not</i> from an untrusted location.  For 
   * non-RMI calls this method will return true.  For RMI calls the result
   * is based on whether the host name of the client originating the
   * RMI call is trusted.
   * 
   * @param includeLocalhost if true, trust the local server and the host names
   * specified by the {@code "wt.auth.trustedHosts"} configuration property;
   * otherwise also trust the cluster host names.
   * @return true for non-RMI calls and for RMI calls where the client
   * host name is one of the trusted host names; false for all RMI calls
   * that do not have a trusted client host name.
   * @throws IOException if an I/O error occurs.
   */
  public static boolean isNotInUntrustedRmiCall(final boolean includeLocalhost)
      throws IOException {
    return isNotInUntrustedRmiCall(includeLocalhost ? TrustType.TrustedAndLocalhost : TrustType.TrustedLocalhostAndClusterNodes);
  }

  /**
   * Determines if an RMI call is <i>not</i> from an untrusted location.  For 
   * non-RMI calls this method will return true.  For RMI calls the result
   * is based on whether the host name of the client originating the
   * RMI call is trusted according to the given trust type.
   * The result for the last client host is cached per thread.
   * 
   * @param trustType selects which host names are trusted.
   * @return true for non-RMI calls and for RMI calls where the client
   * host name is one of the trusted host names; false for all RMI calls
   * that do not have a trusted client host name.
   * @throws IOException if an I/O error occurs.
   */
  public static boolean isNotInUntrustedRmiCall(final TrustType trustType)
      throws IOException {
    
    String clientHost;
    try {
      // ServerNotActiveException means the thread is not serving an RMI call.
      clientHost = UnicastRemoteObject.getClientHost();
      
    } catch (ServerNotActiveException e) {
      return true; // Allow everything to work for non-RMI calls.
    }
    if (clientHost == null) {
      return false;
    }
    
    final ThreadedData<HostTrust> threadedHostTrust = trustType.lastClientHostTrust;
    final HostTrust lastHostTrust = threadedHostTrust.get();
    // A one-entry cache per thread and trust type avoids map lookups when the same client calls
    // repeatedly.
    if ((lastHostTrust != null) && clientHost.equals(lastHostTrust.clientHost)) {
      return lastHostTrust.trusted; // Return result from last call in this thread.
    }
    
    final boolean trusted = isTrustedHost(clientHost, trustType);
    threadedHostTrust.set(new HostTrust(clientHost, trusted));
    return trusted;
  }
  
  
  /**
   * @param includeLocalhost if true, trust the local server and the configured trusted hosts;
   * otherwise also trust the cluster hosts.
   * @see #isNotInUntrustedRmiCall
   */
  public static boolean isTrustedHost(final String host, final boolean includeLocalhost)
      throws IOException {
    return isTrustedHost(host, includeLocalhost ? TrustType.TrustedAndLocalhost : TrustType.TrustedLocalhostAndClusterNodes);
  }
  
  
  /**
   * @see #isNotInUntrustedRmiCall
   */
  public static boolean isTrustedHost(final String host, TrustType trustType)
      throws IOException {
    
    // A null host is never trusted and never cached.
    if (host == null) return false;

    ConcurrentHashMap<String, Boolean> trustedHosts = trustType.trustedHosts;
    if (trustedHosts.containsKey(host)) {
      return true; // Trusted because it's in the cache of trusted hosts.
    }
    
    Map<String, Boolean> untrustedHosts = trustType.untrustedHosts;  
    // A stored FALSE means the host is known to be untrusted; get() returning null means it is
    // absent.
    if (untrustedHosts.get(host) != null) {
      return false;
    }
    
    boolean trusted;
    
    // The local host is trusted automatically, except under TrustedOnly, where it must also appear
    // in the trusted list.
    if ((trustType == TrustType.TrustedOnly) || !RMIServer.isLocalHost(host)) {
      // TrustedOnly and TrustedAndLocalhost check only wt.auth.trustedHosts; cluster nodes are
      // added only under TrustedLocalhostAndClusterNodes.
      final String list = (trustType != TrustType.TrustedLocalhostAndClusterNodes)
          ? authTrustedHosts
          : authTrustedAndClusterHosts; 
      trusted = ((list != null) && RMIServer.isHostInList(host, list));
      
    } else {
      trusted = true;  // Trust the server by default.
    }
    
    if (trusted) {
      trustedHosts.put(host, Boolean.TRUE);
    } else {
      untrustedHosts.put(host, Boolean.FALSE);
    }
    
    return trusted;
  }
}
