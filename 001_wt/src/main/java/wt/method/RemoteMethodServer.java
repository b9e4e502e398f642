package wt.method;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.rmi.ConnectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;

import org.apache.log4j.Logger;

import wt.auth.BasicAuthenticator;
import wt.log4j.LogR;
import wt.util.WTProperties;

/**
 * The client's access to the method server: invoke runs a method inside the server over java.rmi
 * (registry on localhost at port "wt.method.rmi.port") and returns its result or throws its
 * exception, wrapped in an InvocationTargetException. Calls are endorsed by the current method
 * authenticator; when the server asks for authentication, the authenticator it sends is
 * initialized and the call is made again.
 */
public class RemoteMethodServer
{
	private static final Logger logger = LogR.getLogger(RemoteMethodServer.class.getName());

	/** True in the method server VM, false in clients. */
	public static boolean ServerFlag = false;

	public static final String BINDING_NAME = "wt.method.MethodServer";
	public static final String PORT_PROPERTY = "wt.method.rmi.port";
	public static final int DEFAULT_PORT = 5001;
	/** Key under which a client's WTContext may hold the instance getDefault returns instead. */
	public static final String DEFAULT_INSTANCE_KEY = "wt.method.RemoteMethodServer.default";

	/**
	 * The first call plus at most two calls after new authentication.
	 */
	private static final int MAX_AUTHENTICATION_ATTEMPTS = 3;

	private static RemoteMethodServer defaultServer;

	private MethodServer server;
	private MethodAuthenticator authenticator;
	private String userName;
	private String password;

	protected RemoteMethodServer()
	{
	}

	/**
	 * An instance for the method servers of the given server manager and name; there is no server
	 * manager in this build, so it reaches the one method server as the default instance does.
	 */
	protected RemoteMethodServer(wt.manager.RemoteServerManager serverManager, String serverName)
	{
	}

	public static synchronized RemoteMethodServer getDefault()
	{
		// In the server VM an instance chosen in WTContext is ignored.
		if (!ServerFlag)
		{
			Object selected = wt.util.WTContext.getContext().get(DEFAULT_INSTANCE_KEY);
			if (selected instanceof RemoteMethodServer)
				return (RemoteMethodServer) selected;
		}
		if (defaultServer == null)
			defaultServer = new RemoteMethodServer();
		return defaultServer;
	}

	/**
	 * Sets the user the calls are made for; the client authenticates again with it.
	 */
	public synchronized void setUserName(String userName)
	{
		this.userName = userName;
		// Dropping the authenticator makes the next call build a bootstrap one with the new
		// credentials.
		authenticator = null;
	}

	public synchronized String getUserName()
	{
		return userName;
	}

	public synchronized void setPassword(String password)
	{
		this.password = password;
		authenticator = null;
	}

	public synchronized String getPassword()
	{
		return password;
	}

	public synchronized void setAuthenticator(MethodAuthenticator authenticator)
	{
		this.authenticator = authenticator;
	}

	public synchronized MethodAuthenticator getAuthenticator()
	{
		if (authenticator == null)
		{
			MethodAuthenticator bootstrap = new BasicAuthenticator();
			bootstrap.setServer(this);
			// If init fails, the authenticator stays null and calls go out unendorsed.
			if (bootstrap.init())
				authenticator = bootstrap;
		}
		return authenticator;
	}

	/**
	 * Invokes a method in the method server.
	 *
	 * @param method       name of the method
	 * @param targetClass  name of the class declaring it (null to take the target object's class)
	 * @param targetObject object to invoke the method on, or null for a static method
	 * @param argTypes     parameter types of the method
	 * @param args         arguments of the call
	 * @return the method's result (null for void)
	 * @throws InvocationTargetException carrying the exception thrown by the method in the server
	 * @throws RemoteException if the server cannot be reached
	 */
	public Object invoke(String method, String targetClass, Object targetObject, Class[] argTypes, Object[] args)
		throws RemoteException, InvocationTargetException
	{
		for (int attempt = 1; ; attempt++)
		{
			MethodAuthenticator auth = getAuthenticator();
			// An authenticator may return null here, and plain MethodArgs are used then.
			MethodArgs methodArgs = (auth != null) ? auth.newMethodArgs() : null;
			if (methodArgs == null)
				methodArgs = new MethodArgs();
			methodArgs.method = method;
			methodArgs.targetClass = targetClass;
			methodArgs.targetObject = targetObject;
			methodArgs.argTypes = argTypes;
			methodArgs.args = args;
			if (auth != null)
				methodArgs = auth.endorse(methodArgs);

			MethodResult result = call(methodArgs);
			// Feedback runs on every attempt, including ones later repeated after authentication.
			if (result.feedback != null)
				for (Object item : result.feedback)
				{
					if (logger.isDebugEnabled())
						logger.debug("Feedback from " + methodArgs + ": " + item);
					if (item instanceof MethodFeedback)
						((MethodFeedback) item).execute();
				}
			if (result.exception == null)
				return result.result;
			AuthenticationException ae = authenticationCause(result.exception);
			// On the last attempt an authentication request is thrown to the caller like any other
			// exception.
			if (ae != null && attempt < MAX_AUTHENTICATION_ATTEMPTS)
			{
				MethodAuthenticator next = ae.getAuthenticator();
				// With no current authenticator the new one is taken; otherwise failure decides
				// whether it may be replaced.
				if (next != null && (auth == null || auth.failure(methodArgs, ae)))
				{
					next.setServer(this);
					if (next.init())
					{
						// Kept, so later calls are endorsed by it without asking again.
						setAuthenticator(next);
						continue;
					}
				}
			}
			throw new InvocationTargetException(result.exception);
		}
	}

	/** The authentication asked for by the exception, or by one that it wraps; null if none. */
	private static AuthenticationException authenticationCause(Throwable exception)
	{
		// Walks the causes and stops at one that names itself as its cause.
		for (Throwable t = exception; t != null; t = (t.getCause() == t) ? null : t.getCause())
			if (t instanceof AuthenticationException)
				return (AuthenticationException) t;
		return null;
	}

	/**
	 * Checks that the method server answers a call, and returns its status.
	 */
	public static String ping() throws RemoteException
	{
		try
		{
			// A static method with no arguments, so the target is null.
			return (String) getDefault().invoke("getStatus", MethodServerStatus.class.getName(), null, new Class[0], new Object[0]);
		}
		catch (InvocationTargetException e)
		{
			throw new RemoteException("Method server call failed", e.getTargetException());
		}
	}

	/**
	 * Command line call of the method server: with no arguments, pings it and prints its status;
	 * otherwise invokes the static method args[1] of class args[0] (which implements RemoteAccess)
	 * with the remaining arguments as strings, and prints the result.
	 */
	public static void main(String[] args) throws Exception
	{
		if (args.length == 0)
		{
			System.out.println(ping());
			return;
		}
		if (args.length < 2)
		{
			System.err.println("Usage: RemoteMethodServer [<class> <static method> [<string argument>...]]");
			// Exits before the argument arrays would be built with a negative size.
			System.exit(2);
		}
		// For example, "C m a b" calls C.m("a", "b").
		Object[] values = new Object[args.length - 2];
		Class[] types = new Class[values.length];
		for (int i = 0; i < values.length; i++)
		{
			values[i] = args[i + 2];
			types[i] = String.class;
		}
		try
		{
			System.out.println(getDefault().invoke(args[1], args[0], null, types, values));
		}
		catch (InvocationTargetException e)
		{
			// Prints the method's exception, not the wrapper.
			e.getTargetException().printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Makes the remote call, looking the server up again once if the connection was lost.
	 */
	private MethodResult call(MethodArgs methodArgs) throws RemoteException
	{
		try
		{
			return getServer().invoke(methodArgs);
		}
		catch (ConnectException e)
		{
			synchronized (this)
			{
				// Locked so that getServer does not hand out the stale stub meanwhile.
				server = null;
			}
			return getServer().invoke(methodArgs);
		}
	}

	private synchronized MethodServer getServer() throws RemoteException
	{
		if (server == null)
		{
			int port;
			try
			{
				port = WTProperties.getLocalProperties().getProperty(PORT_PROPERTY, DEFAULT_PORT);
			}
			catch (IOException e)
			{
				throw new RemoteException("Cannot read wt.properties", e);
			}
			try
			{
				// Looked up on loopback, where the server binds its sockets.
				server = (MethodServer) LocateRegistry.getRegistry(InetAddress.getLoopbackAddress().getHostName(), port).lookup(BINDING_NAME);
			}
			catch (NotBoundException e)
			{
				throw new RemoteException("Method server not bound at port " + port, e);
			}
		}
		// Runs on every call, also with a cached stub, so a subclass can choose each time.
		return getMethodServer(server, null);
	}

	/**
	 * Chooses the server a call goes to: the one looked up, unless a subclass picks another.
	 * @param e the failure of the previous attempt, or null
	 */
	protected MethodServer getMethodServer(MethodServer server, Exception e) throws RemoteException
	{
		return server;
	}
}
