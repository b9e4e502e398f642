/*
 * Brings this VM's management MBeans up and down alongside the service lifecycle. At startup it
 * registers seven MBeans, then serves the MBean server over RMI through a registry and connector
 * bound to the loopback interface. At shutdown it deregisters those MBeans, stops the connector
 * and unexports the registry. Both lifecycle methods are synchronized on the instance. If the port
 * is already taken, the MBeans stay registered locally and getServiceURL returns null.
 */
package wt.manager.jmx;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.NoSuchObjectException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

import org.apache.log4j.Logger;

import wt.jmx.core.MBeanRegistry;
import wt.jmx.core.SelfAwareMBean;
import wt.jmx.core.mbeans.Dumper;
import wt.jmx.core.mbeans.TechSupport;
import wt.log4j.LogR;
import wt.services.ManagerException;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.jmx.PropertiesManager;

/**
 * Stand-in for the JMX agent of the server manager, which is not rebuilt: at startup it registers
 * the method server proxy (this VM as the one server manager and method server), the technical
 * support, properties, dumper and loader MBeans, and serves the platform MBean server over RMI at
 * "service:jmx:rmi:///jndi/rmi://localhost:&lt;wt.manager.jmx.port&gt;/jmxrmi" (the URL that
 * wt.util.jmx.JmxConnectUtil connects to), on the loopback interface only.
 */
public class StandardJmxAgentService extends StandardManager implements JmxAgentService, Serializable
{
	private static final long serialVersionUID = 1L;
	private static final String CLASSNAME = StandardJmxAgentService.class.getName();
	private static final Logger logger = LogR.getLogger(CLASSNAME);

	/**
	 * Set only by serve and cleared at shutdown. getServiceURL uses it to tell whether the agent
	 * is serving.
	 */
	private transient JMXConnectorServer connectorServer;
	private transient Registry registry;
	private transient List<SelfAwareMBean> mbeans = new ArrayList<SelfAwareMBean>();

	@Override
	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	/**
	 * Construction is followed by initialize before the instance is returned, so callers get a
	 * ready service.
	 */
	public static StandardJmxAgentService newStandardJmxAgentService() throws WTException
	{
		StandardJmxAgentService instance = new StandardJmxAgentService();
		instance.initialize();
		return instance;
	}

	@Override
	protected synchronized void performStartupProcess() throws ManagerException
	{
		try
		{
			// If a constructor or register call throws, MBeans already added stay in the list, so
			// shutdown still deregisters them.
			mbeans.add(new MethodServerMProxy());
			mbeans.add(new TechSupport());
			mbeans.add(new PropertiesManager());
			mbeans.add(Dumper.newDumper());
			mbeans.add(new wt.jmx.core.mbeans.Properties());
			mbeans.add(new wt.version.jmx.WindchillVersion());
			mbeans.add(new wt.jmx.core.mbeans.Loader());
			for (SelfAwareMBean mbean : mbeans)
				mbean.register();

			// Port 9001 is used when wt.manager.jmx.port is not set.
			serve(WTProperties.getLocalProperties().getProperty("wt.manager.jmx.port", 9001));
		}
		catch (Exception e)
		{
			throw new ManagerException(this, e, "JMX agent could not start: " + e);
		}
	}

	/** Serves the MBean server at the port; a port in use (another agent's) is logged, not fatal. */
	private void serve(int port) throws IOException
	{
		try
		{
			InetAddress loopback = InetAddress.getLoopbackAddress();
			// the stubs name the loopback host, as the method server's own do
			if (System.getProperty("java.rmi.server.hostname") == null)
				System.setProperty("java.rmi.server.hostname", loopback.getHostName());
			// One factory is used for both the registry and the connector, so both listen on
			// loopback only.
			RMIServerSocketFactory loopbackSockets = new LoopbackSocketFactory();
			// If the port is taken, this throws ExportException, which is caught below before the
			// connector is created.
			registry = LocateRegistry.createRegistry(port, null, loopbackSockets);
			Map<String, Object> env = new HashMap<String, Object>();
			env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopbackSockets);
			JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + loopback.getHostAddress() + ':' + port + "/jmxrmi");
			connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, env, MBeanRegistry.getMBeanServer());
			connectorServer.start();
			logger.info("JMX agent serves " + url);
		}
		catch (java.rmi.server.ExportException e)
		{
			// The connector is never created here, so getServiceURL stays null while local MBean
			// access still works.
			logger.warn("JMX agent does not serve: port " + port + " is in use (" + e.getMessage() + "); its MBeans are registered in this VM only");
		}
	}

	@Override
	protected synchronized void performShutdownProcess() throws ManagerException
	{
		// MBeans are deregistered before the connector stops, so remote clients lose them first.
		for (SelfAwareMBean mbean : mbeans)
			mbean.deregister();
		mbeans.clear();
		if (connectorServer != null)
		{
			try
			{
				connectorServer.stop();
			}
			catch (IOException e)
			{
				logger.warn("JMX agent did not stop cleanly", e);
			}
			// Cleared even if stop failed, so getServiceURL returns null and a second shutdown
			// skips this step.
			connectorServer = null;
		}
		if (registry != null)
		{
			try
			{
				// Force true unexports the registry even while calls are in progress.
				// NoSuchObjectException means it was already unexported.
				UnicastRemoteObject.unexportObject(registry, true);
			}
			catch (NoSuchObjectException e)
			{
				// already gone
			}
			registry = null;
		}
	}

	@Override
	public String getServiceURL()
	{
		// Copied to a local once, so a concurrent shutdown cannot null it between the check and
		// the use.
		JMXConnectorServer server = connectorServer;
		return (server == null) ? null : server.getAddress().toString();
	}

	/** Server sockets bound to the loopback interface. */
	private static final class LoopbackSocketFactory implements RMIServerSocketFactory, Serializable
	{
		private static final long serialVersionUID = 1L;

		@Override
		public ServerSocket createServerSocket(int port) throws IOException
		{
			// A backlog of 0 makes ServerSocket use its default queue length, bound to the
			// loopback address only.
			return new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
		}

		@Override
		public boolean equals(Object other)
		{
			// All instances count as equal, so RMI can treat exports that use separate instances
			// of this factory on one port as the same endpoint.
			return other instanceof LoopbackSocketFactory;
		}

		@Override
		public int hashCode()
		{
			return LoopbackSocketFactory.class.hashCode();
		}
	}
}
