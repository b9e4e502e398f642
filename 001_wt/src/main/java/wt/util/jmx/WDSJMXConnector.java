/*
 * Finds the directory server's JMX endpoint and opens a JMX connection to it. getWDSConnectionInfo
 * builds a provider URL from the "seeAlso" system property, binds over LDAP with simple
 * authentication, reads the JMX listen port from the connection-handler config entry, and caches
 * host, ports and credentials in static fields. Every public getter calls it first; after one
 * success it does nothing more unless an alternate provider URL was seen, in which case each call
 * re-reads. The connector methods then reach JMX either through an RMI registry lookup or through
 * a JMXServiceURL and JMXConnectorFactory.
 */
package wt.util.jmx;

import com.infoengine.util.LdapDirectory;
import com.infoengine.util.Url;

import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnector;
import javax.management.remote.rmi.RMIServer;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.jmx.core.MBeanUtilities;
import wt.log4j.LogR;
import wt.util.WTAppServerPropertyHelper;

/**
 * Utility to get the WDS JMX connector.
 *
 */
public final class WDSJMXConnector {

	protected static String jmxHost = null;
	protected static String jmxPort = null;
	protected static String jmxUser = null;
	protected static String jmxPassword = null;
	protected static String providerUrl = null;
	/**
	 * The provider URL the directory context reports after connecting; host and LDAP port are
	 * taken from it rather than from providerUrl.
	 */
	protected static String providerUrlUsed = null;
	protected static int ldapPort = 0;
	/**
	 * Once set true it is never reset, so every later call to getWDSConnectionInfo queries the
	 * directory again.
	 */
	private static boolean isFailoverUrl = false;
	private static boolean initialized = false;
	
	private static final String jmxConnectionHandler = "cn=JMX Connection Handler,cn=Connection Handlers,cn=config";

	private static final String rootDn = "";

	private static final String DEFAULT_JMX_PORT = "1689";
	
	private static final String listenPortAttribute = "ds-cfg-listen-port";
	
	private static final String ctxFactory = "com.sun.jndi.ldap.LdapCtxFactory";

	private static final Logger logger = LogR.getLogger(WDSJMXConnector.class.getName());

	private static void closeQuietly(DirContext ctx) {
		if (ctx != null) {
			try {
				ctx.close();
			} catch (NamingException e) {
				logger.debug("Error closing WindchillDS directory context", e);
			}
		}
	}


	/**
	 * Runs the full lookup when nothing has been cached yet or when failover is in play. Any
	 * NamingException is logged and rethrown, and the cached fields keep whatever values were
	 * assigned before the failure.
	 */
	private static void getWDSConnectionInfo() throws NamingException {

		if (!initialized || isFailoverUrl) {
			LdapDirectory ldapDirectory = new LdapDirectory(System.getProperty("seeAlso")); 
			Url url = new Url (ldapDirectory.getProviderUrl());
			String alternateProviderUrl = url.getAlternateProviderUrl();
			if(alternateProviderUrl != null && !alternateProviderUrl.isEmpty()) {
				isFailoverUrl = true;
			}
			
			jmxUser = url.getPrincipal();
			jmxPassword = url.getSecret();
			jmxHost = url.getHost();
			ldapPort = url.getPort();
			providerUrl = url.getProviderUrl();
			
			// The JMX port is read from the directory with an LDAP query.

			// Establish the connection.

			Hashtable<String,Object> env = new Hashtable<String,Object>();
			env.put(Context.INITIAL_CONTEXT_FACTORY, ctxFactory);
			env.put(Context.PROVIDER_URL, providerUrl);
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, jmxUser);
			env.put(Context.SECURITY_CREDENTIALS, jmxPassword);
			DirContext dirContext = null;

			try {
				dirContext = new InitialDirContext(env);
				// Read before the root lookup so the catch block can pick its message: null means
				// the bind failed, non-null means reading the root entry failed.
				providerUrlUsed = (String) dirContext.getEnvironment().get(Context.PROVIDER_URL);
				dirContext.lookup(rootDn);
			} catch (NamingException ne) {
				// When an alternate provider URL exists, failures are logged at DEBUG instead of
				// ERROR.
				logger.log(isFailoverUrl ? Level.DEBUG : Level.ERROR, providerUrlUsed == null ? "Error connecting to WindchillDS, providerUrl: " + providerUrl
					: "Error reading the Root entry from WindchillDS, Url: " + providerUrlUsed + ", Provider Url: " + providerUrl);

				closeQuietly(dirContext);
				throw ne;
			}

			// Overwrites host and port from the URL actually used, so the JMX host is the server
			// that answered.
			Url urlUsed = new Url(providerUrlUsed);
			jmxHost = urlUsed.getHost();
			ldapPort = urlUsed.getPort();

			String[] attr = { listenPortAttribute };
			try {
				final Attributes attributes = dirContext.getAttributes(jmxConnectionHandler, attr);
				final Attribute attribute = (attributes.get(listenPortAttribute));
				// A missing or valueless listen-port attribute falls back to DEFAULT_JMX_PORT.
				if ((attribute == null) || (attribute.size() == 0)) {
					jmxPort = DEFAULT_JMX_PORT;
				}
				else {
					jmxPort = (String) attribute.get();
				}
			} catch (NamingException nex) {
				logger.debug("Successfully connected to WindchillDS: ldap://" + jmxHost + ':' + ldapPort);  
				logger.log(isFailoverUrl ? Level.DEBUG : Level.ERROR, "Error reading the WindchillDS JMX configuration entry: " + jmxConnectionHandler); 

				throw nex;
			} finally {
				// Closes the context on both the success and failure paths of the attribute read.
				closeQuietly(dirContext);
			}
			// Set only after the port has been read, so any failure leaves it false and the next
			// call retries.
			initialized = true;

			logger.debug("WindchillDS Connection Info - host:ldapPort" + jmxHost + ":" + ldapPort + " jmxPort:" + jmxPort);
		}
	}
	
	/**
	 * Swallows the lookup failure and returns the last cached host, which is null if no lookup has
	 * ever succeeded.
	 */
	public static String getJMXHost() {
		try {
			getWDSConnectionInfo();
		} catch (NamingException ex) {
			// fall back to the last known host
		}
		return jmxHost;
	}
	
	public static int getLDAPPort() {
		try {
			getWDSConnectionInfo();
		} catch (NamingException ne) {
		}
		return ldapPort;
	}
	
	/**
	 * Unlike the host and LDAP port getters, this propagates lookup failures to the caller.
	 */
	public static String getJMXPort() throws Exception {
		
		getWDSConnectionInfo();

		return jmxPort;
	}
	
	public static JMXServiceURL getWDSJMXServiceURL() throws Exception {
		
		getWDSConnectionInfo();
		return getWDSJMXServiceURL(jmxHost, jmxPort);
	}
	
	public static JMXServiceURL getWDSJMXServiceURL(String host, String jmxPort) throws MalformedURLException {
		
		MalformedURLException rex = null;
		
		
		try {
			JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ':' + jmxPort +
					"/org.opends.server.protocols.jmx.client-unknown");
			logger.debug("WindchillDS JMX service URL: " + url);
			
			return url;
		} catch (MalformedURLException e) {
			logger.error("Error constructing JMX URL for accessing WinchillDS on host: " + host + " port: " + jmxPort, e);
			throw e;
		}
	}
	
	/**
	 * The logged host and port are the cached values, possibly from an earlier call or null.
	 */
	public static JMXConnector getWDSJMXConnector() throws Exception  {

		try {
			getWDSConnectionInfo();
		} catch (NamingException ne) {
			logger.error("Error connecting to WindchillDS: ldap://" + jmxHost + ':' + ldapPort + " to obtain the JMX Port number.");
			throw ne;
		}
		
		return getWDSJMXConnector(jmxHost, jmxPort, jmxUser, jmxPassword);
	}
	
	public static JMXConnector getWDSJMXConnector(String host, String port, String user, String password) throws MalformedURLException,
			IOException {
		
		String [] credentials = {user, password};
		
		// In an app server deployment the RMIServer stub is fetched directly from the registry at
		// the JMX port; a non-numeric port makes Integer.parseInt throw NumberFormatException,
		// which is not caught here.
		if (WTAppServerPropertyHelper.isAppServerDeployment()) {
			try {
				final Map<String, Object> env = Collections.<String, Object>singletonMap(JMXConnector.CREDENTIALS, credentials);
				
				Registry registry = LocateRegistry.getRegistry(host, Integer.parseInt(port));
				RMIServer rmiServer = (RMIServer)registry.lookup("org.opends.server.protocols.jmx.client-unknown");
				RMIConnector rmiConnector = new RMIConnector(rmiServer, env);
				rmiConnector.connect(env);
				return rmiConnector;
			} catch (RemoteException | NotBoundException e) {
				// Wrap exception as an IOException
				throw new IOException(e);
			}
		}
		else {
			final JMXServiceURL serviceURL = getWDSJMXServiceURL(host, port);

			// get jmx connector for WindchillDS
			// define environment because of credentials
			Map <String,Object> env = MBeanUtilities.newHashMap(2, 0.75f);
			env.put(JMXConnector.CREDENTIALS, credentials);
			env.put("java.naming.factory.initial", "com.sun.jndi.rmi.registry.RegistryContextFactory");
			
			try {
				return JMXConnectorFactory.connect(serviceURL, env);
			} catch (IOException e) {
				logger.error("Error connecting to WindchillDS JMX", e);

				logger.error("Error connecting to JMX URL: " + serviceURL);
				throw e;
			}
		}
	}
}
