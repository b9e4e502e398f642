package wt.method;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.RemoteServer;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

import wt.auth.AuthenticationServer;
import wt.auth.BasicAuthenticator;
import wt.log4j.LogR;
import wt.util.WTProperties;

/**
 * The method server. main loads wt.properties, marks this VM as the server, starts the services
 * through the services handler ("wt.method.servicesHandler", by default
 * wt.services.StandardServicesHandler) and serves remote method calls over java.rmi, on localhost
 * at the port "wt.method.rmi.port". Each call runs in a MethodContext of its own, for the user its
 * authentication names. A shutdown hook stops the server and its services.
 */
public class MethodServerImpl implements MethodServer
{
	private static final Logger logger = LogR.getLogger("wt.method.server");

	private static volatile boolean ready;

	private ServicesHandlerIfc handler;
	private Registry registry;

	/**
	 * Returns whether the server has started its services and accepts calls.
	 */
	public static boolean isReady()
	{
		return ready;
	}

	public static void main(String[] args) throws Exception
	{
		final MethodServerImpl server = new MethodServerImpl();
		try
		{
			server.start();
		}
		catch (Exception e)
		{
			logger.fatal("Method server failed to start", e);
			server.stop();
			System.exit(1);
		}
		Runtime.getRuntime().addShutdownHook(new Thread("MethodServerShutdown")
		{
			@Override
			public void run()
			{
				server.stop();
			}
		});
		// The exported server keeps the VM running until it is shut down.
	}

	/**
	 * Starts the services, then exports the server and binds it in a registry on localhost.
	 */
	public synchronized void start() throws Exception
	{
		WTProperties properties = WTProperties.getLocalProperties();
		RemoteMethodServer.ServerFlag = true;
		int port = properties.getProperty(RemoteMethodServer.PORT_PROPERTY, RemoteMethodServer.DEFAULT_PORT);
		logger.info("Starting method server on port " + port);

		MethodContext mc = new MethodContext(null, null, false, "startup");
		try
		{
			handler = (ServicesHandlerIfc) Class.forName(properties.getProperty("wt.method.servicesHandler",
					"wt.services.StandardServicesHandler")).getDeclaredConstructor().newInstance();
			handler.start();
		}
		finally
		{
			mc.unregister();
		}

		if (System.getProperty("java.rmi.server.hostname") == null)
			System.setProperty("java.rmi.server.hostname", InetAddress.getLoopbackAddress().getHostName());
		LoopbackServerSocketFactory sockets = new LoopbackServerSocketFactory();
		registry = LocateRegistry.createRegistry(port, null, sockets);
		MethodServer stub = (MethodServer) UnicastRemoteObject.exportObject(this, port, null, sockets);
		registry.rebind(RemoteMethodServer.BINDING_NAME, stub);
		ready = true;
		logger.info("Method server ready on port " + port);
	}

	/**
	 * Stops serving calls and shuts the services down. Never throws.
	 */
	public synchronized void stop()
	{
		boolean wasReady = ready;
		ready = false;
		try
		{
			if (registry != null)
			{
				UnicastRemoteObject.unexportObject(this, true);
				UnicastRemoteObject.unexportObject(registry, true);
				registry = null;
			}
		}
		catch (RemoteException e)
		{
			logger.error("Failed to unexport the method server", e);
		}
		if (handler != null)
		{
			MethodContext mc = new MethodContext(null, null, false, "shutdown");
			try
			{
				handler.stop();
			}
			finally
			{
				mc.unregister();
			}
			handler = null;
		}
		if (wasReady)
			logger.info("Method server stopped");
	}

	/**
	 * Runs a call from a client in a new method context and returns its result or its exception.
	 */
	public MethodResult invoke(MethodArgs args) throws RemoteException
	{
		String clientHost;
		try
		{
			clientHost = RemoteServer.getClientHost();
		}
		catch (ServerNotActiveException e)
		{
			clientHost = null;
		}
		MethodResult result = new MethodResult();
		MethodContext mc = new MethodContext(clientHost, args.authentication, true, args.toString());
		try
		{
			if (!ready)
				throw new MethodServerException("Method server is not ready");
			String user = mc.getUserName();
			// a call the bootstrap authenticator endorsed is sent a session authenticator for its
			// user before any method runs, so the called method never sees the login exchange
			if (args.authentication instanceof BasicAuthenticator)
				throw new AuthenticationException(AuthenticationServer.newMethodAuthenticator(user));
			MDC.put("user", user);
			if (logger.isDebugEnabled())
				logger.debug("Invoke " + args + " for " + user + " from " + clientHost);
			result.result = invokeMethod(args);
		}
		catch (InvocationTargetException e)
		{
			result.exception = e.getTargetException();
		}
		catch (Throwable t)
		{
			result.exception = t;
		}
		finally
		{
			if (result.exception == null && mc.getException() != null && logger.isDebugEnabled())
				logger.debug("Call " + args + " completed after recording a failure", mc.getException());
			result.feedback = mc.takeFeedback();
			mc.unregister();
			MDC.remove("user");
		}
		if (result.exception != null && !isSerializable(result.exception))
		{
			MethodServerException e = new MethodServerException(result.exception.toString());
			e.setStackTrace(result.exception.getStackTrace());
			result.exception = e;
		}
		return result;
	}

	/**
	 * Invokes the method: on the object behind a RemoteAccessProxy, through the interface it names,
	 * or on a target object or class that implements RemoteAccess.
	 */
	private static Object invokeMethod(MethodArgs args) throws Exception
	{
		Object target = args.targetObject;
		Class type;
		if (target instanceof RemoteAccessProxy)
		{
			RemoteAccessProxy proxy = (RemoteAccessProxy) target;
			type = Class.forName(proxy.getRemoteInterfaceName(), false, MethodServerImpl.class.getClassLoader());
			if (!type.isInterface())
				throw new MethodServerException(type.getName() + " is not a remote interface");
			target = proxy.getInvocationTarget();
		}
		else
		{
			type = (args.targetClass != null) ? Class.forName(args.targetClass, false, MethodServerImpl.class.getClassLoader()) : target.getClass();
			if (!RemoteAccess.class.isAssignableFrom(type))
				throw new MethodServerException(type.getName() + " does not implement " + RemoteAccess.class.getName());
		}
		Method method = findMethod(type, args.method, args.argTypes);
		method.setAccessible(true);
		return method.invoke(target, args.args);
	}

	/** The method that the call names, declared by the class or a class it extends whatever its access, else a public one. */
	private static Method findMethod(Class type, String name, Class[] argTypes) throws NoSuchMethodException
	{
		for (Class c = type; c != null; c = c.getSuperclass())
		{
			try
			{
				return c.getDeclaredMethod(name, argTypes);
			}
			catch (NoSuchMethodException e)
			{
				// not declared here: look in the class it extends
			}
		}
		return type.getMethod(name, argTypes);
	}

	private static boolean isSerializable(Object o)
	{
		if (!(o instanceof Serializable))
			return false;
		try (ObjectOutputStream out = new ObjectOutputStream(OutputStream.nullOutputStream()))
		{
			out.writeObject(o);
			return true;
		}
		catch (NotSerializableException e)
		{
			return false;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Accepts connections on the loopback interface only.
	 */
	private static final class LoopbackServerSocketFactory implements RMIServerSocketFactory
	{
		public ServerSocket createServerSocket(int port) throws IOException
		{
			return new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
		}

		public boolean equals(Object o)
		{
			return o instanceof LoopbackServerSocketFactory;
		}

		public int hashCode()
		{
			return LoopbackServerSocketFactory.class.hashCode();
		}
	}
}
